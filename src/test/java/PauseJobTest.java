/*
 * Draws a trail that claims four cells, then checks that the right soft key pauses and stops the
 * clock. Next it checks that the phone's own pause sets the same flag. Saving with the left soft
 * key writes the board to the store, and continuing from the menu restores cells, lives, score and
 * position.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

/** Job 7: pause, resume, save to the store, continue from the menu; the phone's pause. */
public class PauseJobTest extends GameHost {

    @Test
    public void pauseResumesOrSavesAndContinueRestores() {
        toMenu();
        Level level = newGame();
        freeze(level);
        walk(level, UP, 2);
        walk(level, RIGHT, 2);
        walk(level, DOWN, 2);
        assertEquals(4, level.claimedCells);
        press(SOFT_RIGHT);
        assertTrue((Boolean) get(screen, "paused"));
        // The time is read before and after a 200 ms sleep; while paused it must not change.
        int time = level.timeRemaining;
        sleep(200);
        assertEquals(time, level.timeRemaining);
        press(SOFT_RIGHT);
        assertFalse((Boolean) get(screen, "paused"));
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue((Boolean) get(screen, "paused"));
        // These are captured before saving so the continued level can be compared against them.
        int playerX = (Integer) get(level, "playerX");
        int score = level.totalScore + level.levelBonus;
        press(SOFT_LEFT);
        waitFor(8);
        assertEquals(1, screen.rsGet(7));
        // Slots 8 to 328 hold the 321 ints that saveState returns, one per slot.
        int[] board = level.saveState();
        for (int i = 0; i < 321; ++i) {
            assertEquals(board[i], screen.rsGet(8 + i));
        }
        choose(1);
        waitFor(13);
        assertEquals(4, level.claimedCells);
        assertEquals(5, level.lives);
        assertEquals(score, level.totalScore + level.levelBonus);
        assertEquals(playerX, get(level, "playerX"));
    }
}
