/*
 * Checks the screen's helpers directly on a running GameScreen held at the language screen. The
 * checks cover text wrapping and version tokens, font measuring against drawing, store
 * persistence, high-score order and language stepping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The rules that the screens rest on: texts, fonts, the store, high scores, languages. */
public class GameRulesTest extends GameHost {

    @BeforeClass
    public static void toLanguageScreen() {
        start();
        waitFor(2);
    }

    /** Wraps a text of its own, put in a free text slot with spacing 1. */
    static String[] wrap(String text, int maxWidth) {
        ((String[]) get(screen, "texts"))[250] = text;
        ((int[]) get(screen, "textInfo"))[250] = 0x111;
        // Each call overwrites text slot 250, so every wrap sees only its own text.
        return screen.wrapText(250, maxWidth, 16);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndForcedBreaks() {
        int word = screen.measureText("word", 1, false) + 1;
        // Width 2 * word + 4 holds two words but not three; 3 * word + 8 holds all three.
        assertArrayEquals(new String[] {"word word", "word"}, wrap("word word word", 2 * word + 4));
        assertArrayEquals(new String[] {"word word word"}, wrap("word word word", 3 * word + 8));
        // The two characters backslash and N force a break, even where the line has room.
        assertArrayEquals(new String[] {"wo", "rd"}, wrap("wo\\Nrd", 200));
        // A word wider than the line is not split but gets a line of its own.
        assertArrayEquals(new String[] {"wordwordword", "word"}, wrap("wordwordword word", word));
        assertEquals(0, wrap("", 100).length);
    }

    @Test
    public void versionIsPutForItsToken() throws Exception {
        screen.version = "9.8";
        assertArrayEquals(new String[] {"v9.8 <b>"}, wrap("v<VER> <b>", 200));
        call(screen, "loadTexts", false);
        assertEquals("Version 9.8", screen.getText(203));
    }

    @Test
    public void measureTextIsWhereDrawTextEnds() {
        final int[] pen = new int[1];
        Graphics recorder = new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                pen[0] = x;
            }

            public void setClip(int x, int y, int width, int height) {
            }
        };
        String text = "Wm.\u00e4";
        byte[] widths = (byte[]) get(screen, "charWidths");
        byte[] boldWidths = (byte[]) get(screen, "altCharWidths");
        screen.drawText(recorder, text, 0, 0, 2, 16, 0, 0);
        // The recorder keeps the x of the last glyph drawn, so adding that glyph's width gives the
        // point where drawing ends.
        assertEquals(screen.measureText(text, 2, false), pen[0] + widths[0xe4]);
        // Given 100 minus its measured width as its position, the text must end at 100 when
        // measured with the second width table.
        screen.drawText(recorder, text, 0, 0, 1, 0, 2, 100 - screen.measureText(text, 1, true));
        assertEquals(100, pen[0] + boldWidths[0xe4]);
    }

    @Test
    public void storeKeepsItsSlotsAcrossAStart() {
        screen.rsSet(300, 1234);
        screen.rsSave();
        // A new GameScreen reads the store in its constructor, so the value has to come from the
        // saved record.
        assertEquals(1234, new GameScreen().rsGet(300));
    }

    @Test
    public void highScoresStayBestFirst() {
        screen.addHighScore(9500, "NEW  ", 1);
        screen.addHighScore(20000, "TOP  ", 1);
        screen.addHighScore(100, "LOW  ", 1);
        int[] expected = {20000, 10000, 9500, 9000, 8000, 7000, 6000, 5000};
        for (int i = 0; i < 8; ++i) {
            // Table 1 starts at slot 329 + 48. 20000 goes to the top, 9500 sits third, and 100 is
            // too low to enter.
            assertEquals(expected[i], screen.rsGet(329 + 48 + i * 6));
        }
        assertEquals('N', screen.rsGet(329 + 48 + 2 * 6 + 1));
        // Table 0 keeps its first entry.
        assertEquals(10000, screen.rsGet(329));
    }

    @Test
    public void languageStepsOnlyOverEnglishAndGerman() {
        int[] keys = {RIGHT, RIGHT, LEFT, UP, DOWN, DOWN};
        int[] languages = {2, 0, 2, 0, 2, 0};
        for (int i = 0; i < keys.length; ++i) {
            press(keys[i]);
            // Right, left, up and down step only between languages 0 and 2.
            assertEquals(languages[i], get(screen, "language"));
        }
    }
}
