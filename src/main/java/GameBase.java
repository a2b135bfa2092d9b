/*
 * Keeps the game's loop and shared services in one abstract canvas. The constructor loads every
 * int slot from record 1 of the record store. A separate thread calls run, which ticks the
 * subclass and paints it through renderScreen about every 50 ms until quit. Key events only set
 * boolean flags that tick reads. The slots change only in memory, through rsSet and addHighScore,
 * until rsSave writes them all back as one record. Nothing is drawn until the subclass sets
 * screenReady.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under GameScreen: the tick loop, the keys, resources, sound, random
 * numbers and the record store.
 */
public abstract class GameBase extends Canvas implements Runnable {
    /**
     * Slots 0-328 hold the settings and the saved board; the two high-score tables follow, then
     * the five letters of the player's name.
     */
    private static final int BOARD_END = 329;
    /** A high-score entry is the score and the five letters of the name. */
    private static final int ENTRY_SIZE = 6;
    private static final int TABLE_ENTRIES = 8;
    /**
     * With 8 entries of 6 slots, table 0 starts at 329 and table 1 at 377, and NAME_SLOT comes to
     * 329 + 96 = 425; SLOT_COUNT is then 430, a record of 1720 bytes.
     */
    public static final int NAME_SLOT = BOARD_END + 2 * TABLE_ENTRIES * ENTRY_SIZE;
    private static final int SLOT_COUNT = NAME_SLOT + 5;
    private static final String STORE_NAME = "game";

    public MIDlet midlet;
    public String version;
    public int screenWidth;
    public int screenHeight;
    public int state;
    public boolean screenReady;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyFire;
    public boolean softLeft;
    public boolean softRight;
    public boolean key1;
    public boolean key2;
    public boolean key3;
    public boolean key4;
    public boolean key5;
    public boolean key6;
    public boolean key7;
    public boolean key8;
    public boolean key9;
    /**
     * Cleared only by quit; run checks it once a frame, so the frame under way still finishes.
     */
    private boolean running = true;
    private int[] slots;
    private Random random;

    public GameBase() {
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.random = new Random();
        this.slots = new int[SLOT_COUNT];
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store leaves every slot at zero; a record shorter than SLOT_COUNT ints
            // makes readInt throw, and the slots read before that keep their values.
            if (store.getNumRecords() > 0) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < SLOT_COUNT; ++i) {
                    this.slots[i] = input.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("store not read: " + e);
        }
    }

    public abstract void start();

    public abstract void tick();

    public abstract void renderScreen(Graphics g);

    public abstract void onPause();

    public abstract void onStop();

    /**
     * Ticks the game, then paints it and waits for the paint, once every 50 ms until quit.
     */
    public void run() {
        while (this.running) {
            long begin = System.currentTimeMillis();
            this.tick();
            this.repaint();
            // serviceRepaints returns only once the pending paint has run, so the next tick never
            // overlaps the paint of the last one.
            this.serviceRepaints();
            // The time left in the 50 ms frame: a frame that took 65 ms gives -15, and the sleep
            // falls back to 1 ms rather than skipping the pause.
            long rest = 50 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // A repaint that comes before the subclass has set up its screen paints nothing.
        if (this.screenReady) {
            this.renderScreen(g);
        }
    }

    protected void keyPressed(int keyCode) {
        this.setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        this.setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        // Soft keys and number keys are matched on the raw code and return at once, so a number
        // key sets only its own flag and never a direction, even where the device maps it to a
        // game action.
        switch (keyCode) {
            case -6:
                this.softLeft = down;
                return;
            case -7:
                this.softRight = down;
                return;
            case KEY_NUM1:
                this.key1 = down;
                return;
            case KEY_NUM2:
                this.key2 = down;
                return;
            case KEY_NUM3:
                this.key3 = down;
                return;
            case KEY_NUM4:
                this.key4 = down;
                return;
            case KEY_NUM5:
                this.key5 = down;
                return;
            case KEY_NUM6:
                this.key6 = down;
                return;
            case KEY_NUM7:
                this.key7 = down;
                return;
            case KEY_NUM8:
                this.key8 = down;
                return;
            case KEY_NUM9:
                this.key9 = down;
                return;
        }
        // Every other code goes through getGameAction; a code with no game action changes no flag.
        switch (this.getGameAction(keyCode)) {
            case UP:
                this.keyUp = down;
                break;
            case DOWN:
                this.keyDown = down;
                break;
            case LEFT:
                this.keyLeft = down;
                break;
            case RIGHT:
                this.keyRight = down;
                break;
            case FIRE:
                this.keyFire = down;
                break;
        }
    }

    public void clearKeys() {
        this.keyLeft = false;
        this.keyRight = false;
        this.keyUp = false;
        this.keyDown = false;
        this.keyFire = false;
        this.softLeft = false;
        this.softRight = false;
        this.key1 = false;
        this.key2 = false;
        this.key3 = false;
        this.key4 = false;
        this.key5 = false;
        this.key6 = false;
        this.key7 = false;
        this.key8 = false;
        this.key9 = false;
    }

    /**
     * The image "/" + name + ".png", or null where there is none.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The image with its colours swapped. The palette file holds a count byte, then that many
     * pairs of RGB ints: the colour to find and the colour to put in its place.
     */
    public Image loadImageWithPalette(String name, String palette) {
        Image image = this.loadImage(name);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        DataReader reader = this.openData(palette);
        // The count byte sizes both arrays, and pair n swaps colour from[n] for to[n].
        int count = reader.readByte();
        int[] from = new int[count];
        int[] to = new int[count];
        for (int n = 0; n < count; ++n) {
            from[n] = reader.readInt();
            to[n] = reader.readInt();
        }
        for (int i = 0; i < pixels.length; ++i) {
            for (int n = 0; n < count; ++n) {
                // Only the low 24 RGB bits are compared and the alpha byte is kept, so the pair
                // 0xFF0000 to 0x00FF00 turns pixel 0x80FF0000 into 0x8000FF00. The break stops a
                // swapped pixel from being matched again by a later pair.
                if ((pixels[i] & 0xFFFFFF) == from[n]) {
                    pixels[i] = pixels[i] & 0xFF000000 | to[n];
                    break;
                }
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    public DataReader openData(String name) {
        return new DataReader(this.getClass().getResourceAsStream("/" + name));
    }

    /**
     * Reads only the in-memory copy; slot must lie in 0 to 429.
     */
    public int rsGet(int slot) {
        return this.slots[slot];
    }

    /**
     * The store sees the value only at the next rsSave.
     */
    public void rsSet(int slot, int value) {
        this.slots[slot] = value;
    }

    /**
     * Writes every slot into the store's one record.
     */
    public void rsSave() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < SLOT_COUNT; ++i) {
                output.writeInt(this.slots[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Record 1 is rewritten once it exists. In a store with no records, addRecord creates
            // the record that the constructor reads back as record 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("store not saved: " + e);
        }
    }

    /**
     * Puts the score into its place in the table, best first; the lowest entry drops out.
     */
    public void addHighScore(int score, String name, int table) {
        // Table 0 starts at slot 329 and table 1 at 329 + 48 = 377.
        int base = BOARD_END + table * TABLE_ENTRIES * ENTRY_SIZE;
        int place = 0;
        // The score goes before the first entry that is strictly lower, so an equal score lands
        // after the ones already there. A score no better than all eight reaches place 8 and is
        // dropped.
        while (place < TABLE_ENTRIES && this.slots[base + place * ENTRY_SIZE] >= score) {
            ++place;
        }
        if (place == TABLE_ENTRIES) {
            return;
        }
        int at = base + place * ENTRY_SIZE;
        // Moves the entries from place onward down one entry and overwrites entry 7: for place 2
        // this moves 30 ints from at to at + 6, and for place 7 it moves none.
        System.arraycopy(this.slots, at, this.slots, at + ENTRY_SIZE, (TABLE_ENTRIES - 1 - place) * ENTRY_SIZE);
        this.slots[at] = score;
        // Stores the char codes of the first five characters, so name needs at least five.
        for (int i = 0; i < ENTRY_SIZE - 1; ++i) {
            this.slots[at + 1 + i] = name.charAt(i);
        }
    }

    /**
     * A value from 0 to n - 1; n must be positive.
     */
    public int randomInt(int n) {
        return this.random.nextInt(n);
    }

    public Track loadTrack(String name) {
        return new Track(name + ".mid", "audio/midi");
    }

    /**
     * Type 0 is the WAV "/" + name + ".wav", the only type the game loads.
     */
    public SoundEffect loadSound(String name, int type) {
        // type is not read, so every call builds a WAV effect.
        return new SoundEffect(name + ".wav", "audio/x-wav");
    }

    public void quit() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }
}
