/*
 * Plays a level into a loss twice. First the time runs out and the left soft key retries with the
 * score reset. Then the last life goes to the ball, and the right soft key gives up to the menu,
 * dropping the saved board and its store flag.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 9: a level lost to the time and to the lives; retry, or give up to the menu. */
public class LossJobTest extends GameHost {

    @Test
    public void retryStartsFromZeroAndGivingUpClearsTheSavedBoard() {
        toMenu();
        Level level = newGame();
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitFor(8);
        choose(1);
        waitFor(13);
        play();
        level.totalScore = 99;
        // With one tick left the time runs out on its own, which leads to state 20 with the score
        // at 99.
        level.timeRemaining = 1;
        waitFor(20);
        press(SOFT_LEFT);
        waitFor(13);
        assertEquals(0, level.totalScore);
        play();
        level.lives = 1;
        freeze(level);
        walk(level, UP, 1);
        set(level, "effectTimer", 1);
        sleep(100);
        ballOnPlayer(level);
        waitFor(20);
        // The last life is lost mid-trail, so the page shows text 47 wrapped ten pixels narrower
        // than the screen.
        assertArrayEquals(screen.wrapText(47, screen.screenWidth - 10, 20), (String[]) get(screen, "pageLines"));
        press(SOFT_RIGHT);
        waitFor(8);
        assertNull(get(screen, "savedBoard"));
        assertEquals(0, screen.rsGet(7));
        assertEquals(0, screen.rsGet(8 + 238));
    }
}
