/*
 * Opens the pictures screen twice. With none unlocked it shows wrapped text 160 and a white pixel.
 * With two unlocked, the left and right keys page through them, and the counter wraps at both
 * ends.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: the pictures screen, with none unlocked and with two. */
public class PicturesJobTest extends GameHost {

    @Test
    public void picturesPageRoundWithACounter() throws Exception {
        toMenu();
        choose(2);
        waitFor(16);
        assertArrayEquals(screen.wrapText(160, screen.screenWidth - 10, 16), (String[]) get(screen, "pageLines"));
        assertTrue(MenuJobTest.shows(0xFFFFFF));
        press(SOFT_RIGHT);
        waitFor(8);
        restartWithPictures(2);
        choose(2);
        waitFor(16);
        assertEquals("1/2", get(screen, "centerText"));
        // Starting from 1/2, right gives 2/2, then wraps back to 1/2; left from 1/2 wraps to 2/2.
        String[] counters = {"2/2", "1/2"};
        for (int i = 0; i < counters.length; ++i) {
            press(RIGHT);
            waitFor(16);
            assertEquals(counters[i], get(screen, "centerText"));
        }
        press(LEFT);
        waitFor(16);
        assertEquals("2/2", get(screen, "centerText"));
        press(SOFT_RIGHT);
        waitFor(8);
    }
}
