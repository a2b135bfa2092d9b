/*
 * Chooses German on the first run and checks the stored slots and the German menu text. It then
 * opens the language screen from the options, moves off German and backs out, which puts German
 * back.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 2: the language screen on the first run, and again from the options. */
public class LanguageJobTest extends GameHost {

    @Test
    public void languageIsChosenStoredAndRestoredOnBack() {
        start();
        waitFor(2);
        // The first run offers no way back.
        assertEquals("", get(screen, "rightText"));
        // Soft right has no effect here, and the state stays 2.
        press(SOFT_RIGHT);
        assertEquals(2, screen.state);
        press(RIGHT);
        assertEquals(2, get(screen, "language"));
        press(FIRE);
        waitFor(6);
        // Slot 2 keeps the chosen language; slot 1 reads 1 once a language has been chosen.
        assertEquals(1, screen.rsGet(1));
        assertEquals(2, screen.rsGet(2));
        assertEquals("Neues Spiel", screen.getText(23));
        press(SOFT_LEFT);
        waitFor(8);
        choose(3);
        waitFor(10);
        press(DOWN);
        press(FIRE);
        waitFor(2);
        assertEquals("Zur\u00fcck", get(screen, "rightText"));
        press(LEFT);
        assertEquals(0, get(screen, "language"));
        press(SOFT_RIGHT);
        waitFor(10);
        assertEquals(2, get(screen, "language"));
        assertEquals("Deutsch", screen.getText(26));
    }
}
