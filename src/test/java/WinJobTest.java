/*
 * Wins the first level by claiming more cells than its 187-cell target. It checks that the
 * difficulty rises, that the picture count in the store and on screen becomes one, and that fire
 * starts a new level with a larger target.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: a level won unlocks its picture and shows it; fire starts the next level. */
public class WinJobTest extends GameHost {

    @Test
    public void winningUnlocksThePictureAndStartsTheNextLevel() {
        toMenu();
        Level level = newGame();
        assertEquals(187, level.targetCells);
        freeze(level);
        ballTo(level, 2, 2);
        // Three columns left and 18 rows up close an area of 11 by 18, which is 198 cells, past
        // the target of 187.
        walk(level, LEFT, 3);
        walk(level, UP, 18);
        assertEquals(11 * 18, level.claimedCells);
        waitFor(19);
        assertEquals(1, level.difficulty);
        waitFor(21);
        assertEquals(1, screen.rsGet(5));
        assertEquals(1, get(screen, "pictureCount"));
        press(FIRE);
        waitFor(13);
        assertEquals(0, level.claimedCells);
        assertTrue(level.targetCells > 187);
    }
}
