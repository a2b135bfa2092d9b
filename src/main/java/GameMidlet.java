import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game screen and runs its loop.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every pause; this check keeps one screen and one loop thread.
        if (this.screen == null) {
            this.screen = new GameScreen();
            this.screen.midlet = this;
            this.screen.version = this.getAppProperty("MIDlet-Version");
            Display.getDisplay(this).setCurrent(this.screen);
            // Runs before the loop thread starts, so the first tick comes after it.
            this.screen.start();
            new Thread(this.screen).start();
        }
    }

    protected void pauseApp() {
        this.screen.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        this.screen.onStop();
    }
}
