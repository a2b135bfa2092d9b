import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 1 from a fresh store: splash, loading, store seeded, then the language screen. */
public class StartTest extends GameHost {

    @Test
    public void freshStoreIsSeededAndOpensTheLanguageScreen() {
        start();
        // State 1 comes first, then the language screen, state 2.
        assertEquals(1, screen.state);
        waitFor(2);
        assertEquals(1, screen.rsGet(0));
        assertEquals(0, screen.rsGet(5));
        assertEquals(0, screen.rsGet(7));
        // Both high-score tables follow the board: 8 entries of a score and five letters, best first.
        for (int table = 0; table < 2; ++table) {
            // Each table takes 48 slots, 8 entries of 6, starting at 329 = 8 + 321.
            int base = 329 + table * 48;
            assertEquals(10000, screen.rsGet(base));
            assertEquals('M', screen.rsGet(base + 1));
            // The last entry, at base + 42, holds 3000.
            assertEquals(3000, screen.rsGet(base + 7 * 6));
        }
        assertEquals("English", ((String[]) get(screen, "labels"))[0]);
        assertNotNull(get(screen, "iconsImage"));
        // -1 means no language has been chosen yet.
        assertEquals(-1, get(screen, "previousLanguage"));
    }
}
