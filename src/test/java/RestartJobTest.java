/*
 * Picks the second language, turns the sound state to 2 and saves a board with two claimed cells.
 * After a restart it checks that the language text, the sound state and the saved board all come
 * back. Continuing then restores the two cells.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 15: the language, the sound setting and the saved board last across a restart. */
public class RestartJobTest extends GameHost {

    @Test
    public void settingsAndSavedBoardLastAcrossARestart() throws Exception {
        start();
        waitFor(2);
        // On the language screen, right moves to the second language and fire confirms it.
        press(RIGHT);
        press(FIRE);
        waitFor(6);
        press(SOFT_LEFT);
        waitFor(8);
        choose(3);
        waitFor(10);
        press(FIRE);
        press(SOFT_RIGHT);
        waitFor(8);
        Level level = newGame();
        freeze(level);
        walk(level, UP, 1);
        walk(level, RIGHT, 2);
        walk(level, DOWN, 1);
        assertEquals(2, level.claimedCells);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitFor(8);
        int[] saved = (int[]) get(screen, "savedBoard");
        exitAndRestart();
        // With a language already stored, the restart goes to state 6 rather than the language
        // screen.
        waitFor(6);
        assertEquals("Neues Spiel", screen.getText(23));
        assertEquals(2, screen.soundState);
        assertArrayEquals(saved, (int[]) get(screen, "savedBoard"));
        press(FIRE);
        waitFor(8);
        choose(1);
        waitFor(13);
        assertEquals(2, level().claimedCells);
    }
}
