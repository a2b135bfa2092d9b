/*
 * Unlocks two pictures in the store and starts the third picture from the menu. It wins that
 * picture with a trail walked past a parked ball, then checks the stored progress slots and that
 * state 22 shows text 150 wrapped to the screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 8, the last picture: winning the level of G03 leads to the ending page. */
public class EndingJobTest extends GameHost {

    @Test
    public void winningTheLastPictureShowsTheEndingPage() throws Exception {
        toMenu();
        newGame();
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitFor(8);
        // With slot 5 stored as 2, choose(1) opens picture index 2.
        restartWithPictures(2);
        choose(1);
        waitFor(13);
        assertEquals(2, get(screen, "pictureIndex"));
        Level level = play();
        freeze(level);
        ballTo(level, 2, 2);
        walk(level, LEFT, 3);
        walk(level, UP, 18);
        waitFor(22);
        assertEquals(3, screen.rsGet(5));
        assertEquals(1, screen.rsGet(6));
        assertEquals(0, screen.rsGet(7));
        assertArrayEquals(screen.wrapText(150, screen.screenWidth - 10, 16), (String[]) get(screen, "pageLines"));
        press(FIRE);
        waitFor(8);
    }
}
