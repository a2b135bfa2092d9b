/*
 * Checks that soft right on the intro page turns sound off. After a restart on the same store,
 * fire on the intro page turns it on again.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: the intro page's sound question, then the main menu. */
public class IntroJobTest extends GameHost {

    @Test
    public void rightTurnsSoundOffAndFireTurnsItOn() throws Exception {
        start();
        waitFor(2);
        press(FIRE);
        waitFor(6);
        assertEquals(1, screen.soundState);
        press(SOFT_RIGHT);
        waitFor(8);
        assertFalse(screen.soundOn);
        exitAndRestart();
        waitFor(6);
        press(FIRE);
        waitFor(8);
        assertTrue(screen.soundOn);
    }
}
