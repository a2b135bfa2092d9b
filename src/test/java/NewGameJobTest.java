/*
 * Saves a board and restarts with two pictures unlocked, so fire on the first menu row opens a
 * question in state 9. Declining returns to the menu with everything kept. Accepting starts afresh
 * at difficulty 0, score 0 and five lives, and zeroes the picture and saved-board slots.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Job 5, and job 1 with saved progress: new game with and without unlocked pictures. */
public class NewGameJobTest extends GameHost {

    @Test
    public void newGameAsksFirstOnlyWhenPicturesAreUnlocked() throws Exception {
        toMenu();
        press(FIRE);
        waitFor(13);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitFor(8);
        assertEquals(1, screen.rsGet(7));
        restartWithPictures(2);
        assertEquals(2, get(screen, "pictureCount"));
        assertNotNull(get(screen, "savedBoard"));
        press(FIRE);
        waitFor(9);
        // The right soft key declines, so the picture count stays at 2.
        press(SOFT_RIGHT);
        waitFor(8);
        assertEquals(2, get(screen, "pictureCount"));
        press(FIRE);
        waitFor(9);
        // The left soft key accepts, clearing the pictures and the saved board.
        press(SOFT_LEFT);
        waitFor(13);
        assertEquals(0, get(screen, "pictureCount"));
        assertNull(get(screen, "savedBoard"));
        assertEquals(0, screen.rsGet(5));
        assertEquals(0, screen.rsGet(7));
        Level level = level();
        assertEquals(0, level.difficulty);
        assertEquals(0, level.totalScore);
        assertEquals(5, level.lives);
    }
}
