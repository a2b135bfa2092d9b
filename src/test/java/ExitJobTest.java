/*
 * Checks that the menu's exit row stops the playing music and leaves the host's launcher as the
 * current MIDlet. It also checks that the exit writes the in-memory slots to the store.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Job 13: exit stops the music, saves the store and ends the MIDlet. */
public class ExitJobTest extends GameHost {

    @Test
    public void exitStopsMusicSavesAndEnds() throws Exception {
        toMenu();
        Track music = ((Track[]) get(screen, "tracks"))[0];
        assertNotNull(get(music, "player"));
        // Set only in memory, so finding it in the stored record shows that the exit saved.
        screen.rsSet(4, 'Z');
        choose(5);
        waitFor(14);
        // Goes back from the about page to the menu, where six downs reach the exit row.
        press(SOFT_RIGHT);
        waitFor(8);
        for (int i = 0; i < 6; ++i) {
            press(DOWN);
        }
        hold(FIRE, 200);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertNull(get(music, "player"));
        assertEquals(-1, get(screen, "currentTrack"));
        assertEquals('Z', OptionsJobTest.storedSlot(4));
    }
}
