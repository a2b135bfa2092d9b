import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: the main menu's rows, icons and scroll markers; continue needs a saved board. */
public class MenuJobTest extends GameHost {

    @Test
    public void rowsStepOverRowThreeAndContinueNeedsASavedBoard() {
        toMenu();
        assertTrue(shows(0x40A0FF));
        // Down skips row 3 and stops at row 7 without wrapping.
        int[] down = {1, 2, 4, 5, 6, 7, 7};
        for (int i = 0; i < down.length; ++i) {
            // Odd presses use key 8, so both keys must move down.
            press(i % 2 == 0 ? DOWN : Canvas.KEY_NUM8);
            assertEquals(down[i], get(screen, "selectedOption"));
        }
        // The list has scrolled: the exit row's icon shows, the first row's does not.
        assertTrue(shows(0xFF4040));
        assertFalse(shows(0x40A0FF));
        int[] up = {6, 5, 4, 2, 1};
        for (int i = 0; i < up.length; ++i) {
            // Odd presses use key 2, so both keys must move up.
            press(i % 2 == 0 ? UP : Canvas.KEY_NUM2);
            assertEquals(up[i], get(screen, "selectedOption"));
        }
        // Continue without a saved board: no select label, and fire stays in the menu.
        assertEquals("", get(screen, "leftText"));
        // Two fires on continue keep the state at 8, the menu, because no board is saved.
        press(FIRE);
        press(FIRE);
        assertEquals(8, screen.state);
        press(UP);
        press(UP);
        // Up stops at row 0, and that row shows the select label, text 4.
        assertEquals(0, get(screen, "selectedOption"));
        assertEquals(screen.getText(4), get(screen, "leftText"));
    }

    /** Whether the menu, drawn as the phone draws it, holds a pixel of the colour. */
    static boolean shows(int color) {
        Image image = Image.createImage(screen.screenWidth, screen.screenHeight);
        screen.renderScreen(image.getGraphics());
        int[] pixels = new int[screen.screenWidth * screen.screenHeight];
        image.getRGB(pixels, 0, screen.screenWidth, 0, 0, screen.screenWidth, screen.screenHeight);
        for (int i = 0; i < pixels.length; ++i) {
            // Alpha is masked off so only the RGB part is compared.
            if ((pixels[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }
}
