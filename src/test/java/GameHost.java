import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;

/**
 * Starts GameMidlet in MicroEmulator's in-process host, as the phone does, and drives its screen
 * with key presses. Each test class runs in a JVM of its own, so each starts on an empty store.
 */
public class GameHost {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * Key codes passed straight to keyPressed; FIRE and the directions reach the game through
     * getGameAction.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Shared by every test in a class and set once per JVM; exitAndRestart replaces it.
     */
    static GameScreen screen;

    static GameScreen start() {
        if (screen == null) {
            // Runs the host in this JVM, so the game's fields can be read directly.
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            screen = current();
        }
        return screen;
    }

    static GameScreen current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** From the first start: English, sound on (music), the main menu. */
    static void toMenu() {
        start();
        waitFor(2);
        press(FIRE);
        waitFor(6);
        press(SOFT_LEFT);
        waitFor(8);
    }

    /** Picks a main menu row, counted from the top row with row 3 skipped, with down and fire. */
    static void choose(int steps) {
        for (int i = 0; i < steps; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Chooses exit in the menu and starts the game again, once it has ended, on the same store. */
    static void exitAndRestart() throws Exception {
        // Six rows down from the top row is exit.
        for (int i = 0; i < 6; ++i) {
            press(DOWN);
        }
        // The game stops ticking once it quits, so fire is held for a time.
        hold(FIRE, 200);
        // One 20-second limit covers both waits.
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // The host's launcher lists no MIDlet for one started by class name, so its start command
        // is given to the host directly.
        ((CommonInterface) get(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // The restarted MIDlet has a new GameScreen; the old reference still points to the ended
        // one.
        screen = current();
    }

    /** Holds a key until the game has ticked twice with it, or has changed screen. */
    static void press(int key) {
        // idleTicks counts the ticks on the current screen and falls when the screen changes. The
        // wait ends when it has risen by two or has fallen.
        int ticks = screen.idleTicks;
        screen.keyPressed(key);
        long end = System.currentTimeMillis() + 20000;
        while (screen.idleTicks >= ticks && screen.idleTicks < ticks + 2 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        screen.keyReleased(key);
        // 60 ms is more than one 50 ms pass, so the release is seen before the next key.
        sleep(60);
    }

    static void hold(int key, long millis) {
        screen.keyPressed(key);
        sleep(millis);
        screen.keyReleased(key);
        sleep(60);
    }

    /** Waits for the screen to be shown and ticked once. */
    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        // All three must hold: the state, a screen ready to paint, and at least one tick on it.
        while (!(screen.state == state && screen.screenReady && screen.idleTicks > 0) && System.currentTimeMillis() < end) {
            sleep(5);
        }
        assertEquals(state, screen.state);
    }

    static Level level() {
        return (Level) get(screen, "logic");
    }

    /** Starts a new game from the menu and lets the start banner go. */
    static Level newGame() {
        press(FIRE);
        waitFor(13);
        return play();
    }

    /** Lets the start banner of the level go with fire, once it holds. */
    static Level play() {
        Level level = level();
        waitUntil(level, "introHold", true);
        press(FIRE);
        waitUntil(level, "introActive", false);
        return level;
    }

    /** Leaves pictures unlocked in the store, as an earlier session would, and starts again. */
    static void restartWithPictures(int count) throws Exception {
        screen.rsSet(5, count);
        screen.rsSave();
        exitAndRestart();
        waitFor(6);
        press(FIRE);
        waitFor(8);
    }

    /** Holds the ball and the enemies still, and speeds the player up. */
    static void freeze(Level level) {
        level.applyBonus(0);
        level.applyBonus(1);
    }

    /** Puts the ball at a board cell. */
    static void ballTo(Level level, int cellX, int cellY) {
        // Ball positions are in 1/32 pixel. + binds before <<, so the whole sum is shifted.
        // Example: originX 10, cellSize 8, cell 2 gives (10 + 16 + 4) << 5 = 960.
        int cellSize = (Integer) get(level, "cellSize");
        ((int[]) get(level, "ballXs"))[0] = (Integer) get(level, "originX") + cellX * cellSize + cellSize / 2 << 5;
        ((int[]) get(level, "ballYs"))[0] = (Integer) get(level, "originY") + cellY * cellSize + cellSize / 2 << 5;
    }

    /** Puts the ball on the player, so that it meets the open trail whichever way it heads. */
    static void ballOnPlayer(Level level) {
        ((int[]) get(level, "ballXs"))[0] = (Integer) get(level, "playerX") >> 2 << 5;
        ((int[]) get(level, "ballYs"))[0] = (Integer) get(level, "playerY") >> 2 << 5;
    }

    /** Walks the player cell by cell, one key press a cell. */
    static void walk(Level level, int key, int cells) {
        for (int i = 0; i < cells; ++i) {
            screen.keyPressed(key);
            // Holds the key until a tick has taken it, so that a short press is not missed.
            waitUntil(level, "moving", true);
            screen.keyReleased(key);
            waitUntil(level, "moving", false);
            // The tick that arrived may go on to claim ground: it ends when the next one starts.
            int ticks = screen.idleTicks;
            while (screen.idleTicks == ticks) {
                sleep(2);
            }
        }
    }

    static void waitUntil(Object owner, String name, Object value) {
        long end = System.currentTimeMillis() + 20000;
        // equals compares the boxed values, so value must have the field's boxed type, for example
        // Integer 0 and not Long.
        while (!value.equals(get(owner, name)) && System.currentTimeMillis() < end) {
            sleep(5);
        }
        assertEquals(name, value, get(owner, name));
    }

    static Object get(Object owner, String name) {
        try {
            // Superclasses are searched too, so GameBase fields can be read through screen.
            Field field = field(owner.getClass(), name);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            // Climbs to Object; a name that no class declares throws there.
            return field(type.getSuperclass(), name);
        }
    }

    static Object call(Object owner, String name, Object... args) {
        try {
            for (Method method : owner.getClass().getDeclaredMethods()) {
                // Only methods declared on the owner's own class are searched. The first one with
                // this name and argument count is called, whatever its parameter types.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
        } catch (Exception e) {
            // An exception thrown by the called method arrives here wrapped in
            // InvocationTargetException.
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of shortening the wait.
            throw new RuntimeException(e);
        }
    }
}
