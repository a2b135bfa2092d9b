/*
 * Opens help from the menu and scrolls its wrapped lines both ways to their limits. It then checks
 * that the about page starts with the version line.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: the help and about pages, wrapped, scrolling with up and down. */
public class HelpAboutJobTest extends GameHost {

    @Test
    public void pagesScrollAndGoBack() {
        toMenu();
        choose(4);
        waitFor(15);
        String[] lines = (String[]) get(screen, "pageLines");
        // The lines are taller than the screen, so scrolling has room to move.
        assertTrue((lines.length * (screen.fontHeight + 3)) > screen.screenHeight);
        hold(DOWN, 2000);
        int last = (Integer) get(screen, "selectedOption");
        assertTrue(last > 0);
        hold(DOWN, 300);
        // Holding down past the end leaves the scroll where it stopped.
        assertEquals(last, get(screen, "selectedOption"));
        hold(UP, 2000);
        assertEquals(0, get(screen, "selectedOption"));
        press(SOFT_RIGHT);
        waitFor(8);
        choose(5);
        waitFor(14);
        assertTrue(((String[]) get(screen, "pageLines"))[0].startsWith("Version"));
        press(SOFT_RIGHT);
        waitFor(8);
    }
}
