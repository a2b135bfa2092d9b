/*
 * Follows the current track through the screens with music on: 0 in the menu, 3 in a level and 1
 * after a time loss. One fire in options moves the sound state to 2, where no track plays. In that
 * state the select, bonus, right and wrong effects still play. Another fire turns sound off, and
 * then neither effects nor music start.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Job 14: music per screen with music on, effects with effects on, nothing with sound off. */
public class SoundJobTest extends GameHost {

    @Test
    public void eachSettingPlaysItsSounds() {
        toMenu();
        assertEquals(0, get(screen, "currentTrack"));
        assertNotNull(player(((Track[]) get(screen, "tracks"))[0]));
        Level level = newGame();
        assertEquals(3, get(screen, "currentTrack"));
        // One tick left makes the time run out, which switches the music to track 1.
        level.timeRemaining = 1;
        waitFor(20);
        assertEquals(1, get(screen, "currentTrack"));
        press(SOFT_RIGHT);
        waitFor(8);
        assertEquals(0, get(screen, "currentTrack"));
        choose(3);
        waitFor(10);
        SoundEffect select = (SoundEffect) get(screen, "selectSound");
        // Fire moves the sound state from 1 to 2: the music stops (track -1) and the select effect
        // plays.
        press(FIRE);
        assertEquals(-1, get(screen, "currentTrack"));
        assertNotNull(player(select));
        press(SOFT_RIGHT);
        waitFor(8);
        level = newGame();
        assertEquals(-1, get(screen, "currentTrack"));
        freeze(level);
        assertNotNull(player(screen.bonusSound));
        walk(level, UP, 1);
        walk(level, RIGHT, 1);
        walk(level, DOWN, 1);
        // Closing a one-cell trail plays the right sound.
        assertNotNull(player(screen.rightSound));
        // The freeze runs out, and so does the time.
        set(level, "effectTimer", 1);
        level.timeRemaining = 1;
        waitFor(20);
        assertNotNull(player(screen.wrongSound));
        press(SOFT_RIGHT);
        waitFor(8);
        choose(3);
        waitFor(10);
        press(FIRE);
        assertEquals(false, screen.soundOn);
        // Stopping the effect first means a player found later could only come from a new sound;
        // moving between rows with sound off starts none.
        select.stop();
        press(DOWN);
        press(UP);
        press(SOFT_RIGHT);
        waitFor(8);
        assertNull(player(select));
        assertEquals(-1, get(screen, "currentTrack"));
    }

    /**
     * Reads the private player field of a track; the effect asserts pass SoundEffect here, so it
     * is a Track.
     */
    static Object player(Track track) {
        return get(track, "player");
    }
}
