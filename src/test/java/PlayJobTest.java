import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: the start banner, the time bar, drawing and closing a trail, and a life lost. */
public class PlayJobTest extends GameHost {

    @Test
    public void aClosedTrailClaimsGroundAndTheBallCostsALife() {
        toMenu();
        press(FIRE);
        waitFor(13);
        Level level = level();
        // The time holds while the start banner waits, and fire ends the banner.
        waitUntil(level, "introHold", true);
        assertEquals("Target 64%", get(level, "statusText"));
        int time = level.timeRemaining;
        sleep(300);
        assertEquals(time, level.timeRemaining);
        press(FIRE);
        waitUntil(level, "introActive", false);
        sleep(300);
        assertTrue(level.timeRemaining < time);
        freeze(level);
        // The ball is moved to cell 2,2, away from the trail.
        ballTo(level, 2, 2);
        walk(level, UP, 2);
        assertTrue((Boolean) get(level, "drawingLine"));
        // An edge reads 2 while the trail is open and 1 once it is closed.
        assertEquals(2, ((byte[][]) get(level, "verticalEdges"))[9][17]);
        walk(level, RIGHT, 3);
        walk(level, DOWN, 2);
        assertFalse((Boolean) get(level, "drawingLine"));
        // Up 2, right 3, down 2 encloses 3 by 2, 6 cells.
        assertEquals(6, level.claimedCells);
        assertTrue(((boolean[][]) get(level, "filledCells"))[11][18]);
        assertEquals(1, ((byte[][]) get(level, "verticalEdges"))[9][17]);
        // A new trail, then the ball on the player: the life is lost and the trail is gone.
        walk(level, RIGHT, 1);
        walk(level, UP, 1);
        set(level, "effectTimer", 1);
        sleep(100);
        ballOnPlayer(level);
        waitUntil(level, "deathPending", true);
        // Lives go from 5 to 4, and the open trail's edge returns to 0.
        waitUntil(level, "lives", 4);
        assertFalse((Boolean) get(level, "drawingLine"));
        assertEquals(0, ((byte[][]) get(level, "verticalEdges"))[13][18]);
    }
}
