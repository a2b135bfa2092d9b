/*
 * Runs the game's screens as a state machine on top of GameBase. start builds the Level and opens
 * the loading screen. tick then advances the current state from the key flags each frame, and
 * renderScreen paints that state. changeScreen is the common way into a new state: it frees the
 * previous screen's images, resets per-screen fields and loads what the new state needs, or first
 * detours through a short transition state when resumePending is set. Bitmap fonts and localized
 * texts loaded during the load steps feed drawText, wrapText and the measuring helpers, and
 * progress, settings and a saved board persist through numbered rsGet/rsSet slots followed by
 * rsSave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameBase {
    public boolean soundOn;
    /**
     * Sound mode used with soundOn: 1 lets playTrack start music, 2 enables the select click
     * instead. It is stored in record slot 3 when leaving the options screen.
     */
    public int soundState;
    /**
     * Index into tracks of the track now started, or -1 when none; playTrack and stopTrack keep it
     * in step with the Track objects.
     */
    private int currentTrack;
    /**
     * Filled at load step 5 with four tracks, indices 0 to 3, which playTrack selects by index.
     */
    private Track[] tracks;
    private SoundEffect selectSound;
    public SoundEffect bonusSound;
    public SoundEffect rightSound;
    public SoundEffect wrongSound;
    /**
     * Target state remembered while the transition state 7 is shown; tick re-enters it through
     * changeScreen after a few ticks.
     */
    private int savedState;
    /**
     * When true, the next changeScreen call does not build its target but shows state 7 and stores
     * the target in savedState; the flag is cleared by that call, so the later re-entry builds the
     * screen.
     */
    private boolean resumePending;
    private Image fontPrimary;
    private Image fontSecondary;
    /**
     * Per-character advance widths of the regular font, indexed by the low byte of a char;
     * characters not listed in the font data keep width 0.
     */
    private byte[] charWidths;
    private byte spaceWidth;
    public byte fontHeight;
    /**
     * Vertical position of each glyph in the regular font strip, one row of fontHeight per listed
     * glyph in file order; drawText subtracts it from y.
     */
    private short[] charOffsets;
    private Image boldFontA;
    private Image boldFontB;
    /**
     * Same layout as charWidths and charOffsets, for the bold font used by styles 0 to 4.
     */
    private byte[] altCharWidths;
    private short[] altCharOffsets;
    private byte altSpaceWidth;
    public byte altFontHeight;
    /**
     * Localized strings indexed by text id (0 to 255); loadTexts fills them and the screens fetch
     * them through getText, drawTextById and wrapText.
     */
    private String[] texts;
    /**
     * Four labels per language, 24 in all: base + 0 is the language name, + 1 the title, + 2 and +
     * 3 the soft key labels, where base is language times 4.
     */
    private String[] labels;
    private int language;
    /**
     * Language in force when the language screen was opened from options, or -1 on the first run;
     * it decides whether that screen offers a way back and plays clicks.
     */
    private int previousLanguage;
    /**
     * Packed drawing info per text id: bits 0 and 1 give the alignment mode, bits 2 to 7 the
     * style, and the bits above 8 the letter spacing.
     */
    private int[] textInfo;
    private DataReader textReader;
    private Image backgroundImage;
    private Image pictureImage;
    private Image overlayImage;
    private Image iconsImage;
    public int accentColor;
    private int bannerColor;
    private int frameColor;
    private int highlightColor;
    public int backdropColor;
    public int gradientEndColor;
    private int panelColor;
    public int auxColor;
    public int reserveCount;
    public int extraValue;
    public int spareScale;
    /**
     * Cursor of the menu and options lists; on the scrolling text screens it also serves as the
     * index of the first visible line.
     */
    private int selectedOption;
    /**
     * Counts ticks since the last screen change; states 1, 7, 19 and 22 use it as a timer.
     */
    public int idleTicks;
    /**
     * Current step of the staged loading done in state 1, also used to draw the progress bar.
     */
    private int loadStep;
    public int barHeight;
    private String leftText;
    private String rightText;
    private String centerText;
    private boolean showSoftKeys;
    /**
     * Five-character player name loaded from or saved to the record slots starting at NAME_SLOT.
     */
    private StringBuffer nameBuffer;
    public int selectionStep;
    private int spareIndex;
    private boolean spareFlag;
    /**
     * Wrapped lines of the text shown by the current screen; changeScreen clears it and each text
     * screen fills it with wrapText.
     */
    private String[] pageLines;
    /**
     * Number of unlocked pictures, persisted in record slot 5; 0 means none unlocked yet.
     */
    private int pictureCount;
    /**
     * Zero-based index of the picture shown; picture files are named "G0" followed by index + 1.
     */
    private int pictureIndex;
    /**
     * True while the pause banner is up in gameplay or on the win screen; tick then handles the
     * soft keys as resume and quit.
     */
    private boolean paused;
    /**
     * Picks which text the pause banner shows (37 when true, 27 otherwise); pausing always resets
     * it to false.
     */
    private boolean confirmSelected;
    /**
     * Top-left corner of the picture frame on state 22, moved to random positions every 20 ticks.
     */
    private int overlayX;
    private int overlayY;
    private Level logic;
    /**
     * Level state of 321 ints saved from logic.saveState and mirrored in record slots 8 to 328;
     * null means no saved game to resume.
     */
    private int[] savedBoard;

    /**
     * currentTrack starts at -1 so the first playTrack call is not treated as a repeat. The Level
     * is built before changeScreen because changeScreen clears logic.hudImage.
     */
    public void start() {
        this.currentTrack = -1;
        this.logic = new Level(this);
        changeScreen(1);
    }

    /**
     * Sets the soft key captions from text ids, where -1 means an empty caption. A center label
     * takes over the whole bar and blanks both side labels; for example setLabels(-1, 6, -1)
     * leaves only text 6 on the right.
     */
    public void setLabels(int left, int right, int center) {
        if (center == -1) {
            this.centerText = "";
            if (left == -1) {
                this.leftText = "";
            } else {
                this.leftText = this.getText(left);
            }
            if (right == -1) {
                this.rightText = "";
            } else {
                this.rightText = this.getText(right);
            }
        } else {
            this.centerText = this.getText(center);
            this.leftText = "";
            this.rightText = "";
        }

    }

    /**
     * Builds the regular and bold bitmap fonts. Each data file starts with the space width and
     * glyph height, followed by code and width byte pairs that end at code byte -1; the images
     * come from the same strip with a second palette variant for the alternate color.
     */
    private void loadFonts() {
        this.fontPrimary = this.loadImage("FS1");
        this.fontSecondary = this.loadImageWithPalette("FS1", "FS2");
        DataReader reader = this.openData("FS");
        this.spaceWidth = reader.readByte();
        this.fontHeight = reader.readByte();
        this.charWidths = new byte[256];
        this.charOffsets = new short[256];

        // Clearing every width first leaves characters absent from the font data at width 0, so
        // they advance nothing.
        for (int i = 0; i < 256; ++i) {
            this.charWidths[i] = 0;
        }

        int ch = 0;
        int offset = 0;

        // Glyphs are stacked in file order, so with a fontHeight of 10 the first listed glyph sits
        // at offset 0, the second at 10 and the third at 20.
        while (ch != -1) {
            byte code = reader.readByte();
            if (code == -1) {
                break;
            }

            // The byte is masked to 0..255 so codes above 127 index the table correctly instead of
            // going negative.
            ch = code & 255;
            this.charWidths[ch] = reader.readByte();
            this.charOffsets[ch] = (short) offset;
            offset += this.fontHeight;
        }

        // Space has no glyph row of its own: it gets the width from the file header and an offset
        // of 8000, which drawText subtracts from y when placing the strip.
        this.charWidths[32] = this.spaceWidth;
        this.charOffsets[32] = 8000;
        // The bold font follows exactly the same format and loop, writing into the alt tables.
        this.boldFontA = this.loadImage("FB1");
        this.boldFontB = this.loadImageWithPalette("FB1", "FB2");
        reader = this.openData("FB");
        this.altSpaceWidth = reader.readByte();
        this.altFontHeight = reader.readByte();
        this.altCharWidths = new byte[256];
        this.altCharOffsets = new short[256];

        for (int i = 0; i < 256; ++i) {
            this.altCharWidths[i] = 0;
        }

        int altCh = 0;
        int altOffset = 0;

        while (altCh != -1) {
            byte code = reader.readByte();
            if (code == -1) {
                break;
            }

            altCh = code & 255;
            this.altCharWidths[altCh] = reader.readByte();
            this.altCharOffsets[altCh] = (short) altOffset;
            altOffset += this.altFontHeight;
        }

        this.altCharWidths[32] = this.altSpaceWidth;
        this.altCharOffsets[32] = 8000;
    }

    /**
     * Loads localized strings. A full load allocates the tables and reads the 24 language labels;
     * either way the file for the current language is then read as a count followed by records of
     * info low byte, id, spacing byte and string.
     */
    private void loadTexts(boolean full) {
        if (full) {
            this.texts = new String[256];
            this.textInfo = new int[256];
            this.labels = new String[24];
            DataReader reader = this.openData("L");

            // Labels come from one shared file so the language screen can show every language's
            // name before any text file is loaded.
            for (int i = 0; i < 24; ++i) {
                this.labels[i] = reader.readString();
            }
        } else {
            this.textReader = null;
        }

        // Only languages 0 and 2 have a text file to open; the language screen accepts only those
        // two values.
        if (this.language == 0) {
            this.textReader = this.openData("T_EN");
        }

        if (this.language == 2) {
            this.textReader = this.openData("T_DE");
        }

        // A partial reload (full == false) keeps the existing texts and textInfo arrays and
        // overwrites entries by id, so the language file must list every id the screens use. Only
        // languages 0 and 2 open a file here.
        int count = this.textReader.readByte() & 255;

        for (int n = 0; n < count; ++n) {
            int low = this.textReader.readByte() & 255;
            int id = this.textReader.readByte() & 255;
            // The first byte of a record becomes the low byte and the third the high byte, so
            // bytes 0x11, 27 and 0x01 store info 0x0111 for text 27: mode 1, style 16, spacing 1.
            this.textInfo[id] = (this.textReader.readByte() & 255) << 8 | low;
            this.texts[id] = this.textReader.readString();
            // Text 203 has its <VER> marker replaced by the version field once at load time, so
            // the stored string already contains the version.
            if (id == 203) {
                // replace the <VER> placeholder with the version
                String source = this.texts[id];
                String result = "";

                for (int i = 0; i < source.length(); ++i) {
                    char ch = source.charAt(i);
                    if (ch == '<') {
                        if (source.charAt(i + 1) == 'V' && source.charAt(i + 2) == 'E' && source.charAt(i + 3) == 'R' && source.charAt(i + 4) == '>') {
                            result = result + this.version;
                            i += 4;
                        } else {
                            result = result + ch;
                        }
                    } else {
                        result = result + ch;
                    }
                }

                this.texts[id] = result;
            }
        }

    }

    /**
     * Returns the string stored by loadTexts; ids not listed in the language file are null.
     */
    public String getText(int i) {
        return this.texts[i];
    }

    /**
     * Draws a string glyph by glyph from a font strip. Style 0 to 4 uses the bold metrics, with
     * style 0 on boldFontA and the rest on boldFontB; higher styles use the regular metrics, with
     * 12 and 20 on the second palette. Align 0 keeps x, 1 adds half of space, 2 adds all of space,
     * and 3 spreads space across the gaps between letters.
     */
    public void drawText(Graphics g, String text, int x, int y, int spacing, int style, int align, int space) {
        Image fontImage = this.fontPrimary;
        byte height = this.fontHeight;
        byte[] widths = this.charWidths;
        short[] offsets = this.charOffsets;
        int length = text.length();
        // An empty string returns before the clip is changed.
        if (length <= 0) {
            return;
        }
        if (style > 4) {
            if (style == 12 || style == 20) {
                fontImage = this.fontSecondary;
            }
        } else {
            height = this.altFontHeight;
            widths = this.altCharWidths;
            offsets = this.altCharOffsets;
            if (style == 0) {
                fontImage = this.boldFontA;
            } else {
                fontImage = this.boldFontB;
            }
        }

        // positions are kept in 20.12 fixed point
        int step = spacing << 12;
        // For align 1 and 2 the caller passes space as the free room, usually screenWidth minus
        // the measured width, so adding it centers or right-aligns the text.
        if (align == 1) {
            x += space >> 1;
        } else if (align == 2) {
            x += space;
        } else if (align == 3 && length > 1) {
            // Justify example: space 10 over a five-letter string adds (10 << 12) / 4 to the step,
            // i.e. 2.5 pixels per gap, which the fixed-point position keeps without rounding
            // drift. Negative room is clamped so letters never step backwards.
            step += (space << 12) / (length - 1);
            if (step < 0) {
                step = 0;
            }
        }

        int pos = x << 12;
        // The clip is one glyph row tall, so drawing the whole strip shifted up by the glyph's
        // offset shows only that glyph's row at y.
        g.setClip(0, y, this.screenWidth, height);

        for (int i = 0; i < length; ++i) {
            int ch = text.charAt(i) & 255;
            g.drawImage(fontImage, pos >> 12, y - offsets[ch], Graphics.TOP | Graphics.LEFT);
            // Each glyph advances by its width plus the step; the pixel x is taken from the
            // integer part of pos.
            pos += (widths[ch] << 12) + step;
        }
    }

    /**
     * Draws a text by id using the packed info from textInfo. A style of -1 takes the stored
     * style; mode 0 draws at x as is, otherwise the room left on the full screen width is passed
     * so the mode centers, right-aligns or justifies the text.
     */
    public void drawTextById(Graphics g, int id, int x, int y, int style) {
        int info = this.textInfo[id];
        int mode = info & 3;
        if (style == -1) {
            style = info & 252;
        }

        int spacing = info >> 8;
        byte[] widths = this.charWidths;
        String text = this.texts[id];
        // Styles below 8 are drawn with the bold metrics, so the width used for alignment must
        // come from the bold table too.
        if (style < 8) {
            widths = this.altCharWidths;
        }

        if (mode == 0) {
            this.drawText(g, text, x, y, spacing, style, 0, 0);
        } else {
            int length = text.length();
            // Example: a 60-pixel text on a 176-pixel screen in mode 1 gets room 116, so drawText
            // starts it 58 pixels right of x.
            int width = spacing * (length - 1);

            for (int i = 0; i < length; ++i) {
                width += widths[text.charAt(i) & 255];
            }

            this.drawText(g, text, x, y, spacing, style, mode, this.screenWidth - width);
        }

    }

    /**
     * Splits text id into lines no wider than maxWidth, breaking at spaces and at a backslash
     * followed by N. The first pass only counts lines so the result array can be sized, the second
     * repeats the same decisions while building the strings, so both passes must stay identical in
     * their break logic.
     */
    public String[] wrapText(int id, int maxWidth, int style) {
        int info = this.textInfo[id];
        int mode = info & 3;
        if (style == -1) {
            style = info & 252;
        }

        int spacing = info >> 8;
        byte[] widths = this.charWidths;
        String source = this.texts[id];
        if (style < 8) {
            widths = this.altCharWidths;
        }

        String text = "";

        // The <VER> marker is expanded here again because widths must be measured on the text as
        // it will be shown.
        for (int i = 0; i < source.length(); ++i) {
            char ch = source.charAt(i);
            if (ch == '<') {
                if (source.charAt(i + 1) == 'V' && source.charAt(i + 2) == 'E' && source.charAt(i + 3) == 'R' && source.charAt(i + 4) == '>') {
                    text = text + this.version;
                    i += 4;
                } else {
                    text = text + ch;
                }
            } else {
                text = text + ch;
            }
        }

        int length = text.length();

        // first pass counts the lines
        int lineWidth = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        int breakLine = 0;

        // Widths include the letter spacing after each character. On overflow the scan jumps back
        // to the last space and the loop's increment resumes after it, so that space starts no
        // line.
        for (int pos = 0; pos < length; ++pos) {
            char ch = text.charAt(pos);
            byte charWidth = widths[ch & 255];
            // A space is where overflow is checked: if the width up to here already passes
            // maxWidth and an earlier space exists, the line is cut at that earlier space;
            // otherwise this space becomes the new break candidate.
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = 1;
                        pos = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = lineWidth;
                }
            } else if (pos == length - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakLine = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakLine = 1;
                    ++pos;
                    lastSpace = -1;
                }
            }

            int nextWidth;
            if (breakLine == 0 && pos != length - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                // Example with 4-pixel letters, a 3-pixel space, spacing 1 and maxWidth 12: "AB
                // CD" overflows at D, falls back to the space and counts "AB", then counts "CD" on
                // the rescan, giving two lines.
                ++lineCount;
                nextWidth = 0;
                breakLine = 0;
            }

            lineWidth = nextWidth + spacing;
        }

        // second pass fills the lines
        String[] lines = new String[lineCount];
        int width = 0;
        int lineMode = mode;
        int lineStart = 0;
        int nextStart = 0;
        int spaceAt = -1;
        int widthBeforeSpace = 0;
        int lineIndex = 0;
        String line = "";
        int split = 0;

        for (int pos = 0; pos < length; ++pos) {
            char ch = text.charAt(pos);
            byte charWidth = widths[ch & 255];
            if (ch == ' ') {
                if (spaceAt != -1) {
                    if (width > maxWidth) {
                        split = 1;
                        int lineEnd = spaceAt - 1;
                        nextStart = spaceAt + 1;
                        pos = spaceAt;
                        width = widthBeforeSpace;
                        spaceAt = -1;
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        spaceAt = pos;
                        widthBeforeSpace = width;
                    }
                } else {
                    spaceAt = pos;
                    widthBeforeSpace = width;
                }
            } else if (pos == length - 1) {
                if (spaceAt != -1 && width + charWidth > maxWidth) {
                    split = 1;
                    int lineEnd = spaceAt - 1;
                    nextStart = spaceAt + 1;
                    pos = spaceAt;
                    width = widthBeforeSpace;
                    spaceAt = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
                if (width > maxWidth && spaceAt != -1) {
                    split = 1;
                    int lineEnd = spaceAt - 1;
                    nextStart = spaceAt + 1;
                    pos = spaceAt;
                    width = widthBeforeSpace;
                    spaceAt = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    // For a forced break the next line starts after the N; split set to 1 keeps
                    // the backslash out of the current line.
                    split = 1;
                    nextStart = pos + 2;
                    ++pos;
                    spaceAt = -1;
                    if (lineMode == 3) {
                        lineMode = 0;
                    }
                }
            }

            int nextWidth;
            // Characters are appended only while no split is pending; a split stores the line and
            // resets the width so the next character starts a fresh one.
            if (split == 0 && pos != length - 1) {
                line = line + ch;
                nextWidth = width + charWidth;
            } else {
                if (split == 0) {
                    line = line + ch;
                }

                lines[lineIndex] = line;
                ++lineIndex;
                lineMode = mode;
                nextWidth = 0;
                split = 0;
                lineStart = nextStart;
                line = "";
            }

            width = nextWidth + spacing;
        }

        return lines;
    }

    /**
     * Returns the pixel width of a text id with its stored spacing: widths of each character plus
     * spacing times (length - 1), using the bold table for styles below 8.
     */
    public int measureTextById(int id) {
        int info = this.textInfo[id];
        int style = info & 252;
        int spacing = info >> 8;
        String text = this.texts[id];
        int length = text.length();
        byte[] widths = this.charWidths;
        if (style < 8) {
            widths = this.altCharWidths;
        }

        int width = spacing * (length - 1);

        for (int i = 0; i < length; ++i) {
            width += widths[text.charAt(i) & 255];
        }

        return width;
    }

    /**
     * Enters screen index. It drops the previous screen's images and wrapped lines, clears keys
     * and runs the garbage collector twice around a short sleep so memory is freed before the new
     * screen loads its images. Per-screen fields are reset here, which is why tick often sets
     * state directly instead of calling this when a screen's data must survive.
     */
    public void changeScreen(int index) {
        this.screenReady = false;
        this.state = index;
        this.logic.hudImage = null;
        this.backgroundImage = null;
        this.pictureImage = null;
        this.overlayImage = null;
        this.pageLines = null;
        clearKeys();
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        runtime.gc();
        this.showSoftKeys = true;
        this.idleTicks = 0;
        this.loadStep = 0;
        this.selectedOption = 0;
        this.paused = false;
        // With resumePending set the target is deferred: state 7 shows only the bar and center
        // label 11, and tick calls changeScreen(savedState) after more than 4 ticks, when the flag
        // is already clear.
        if (this.resumePending) {
            this.resumePending = false;
            this.savedState = index;
            this.state = 7;
            this.setLabels(-1, -1, 11);
            this.screenReady = true;
            return;
        }
        // Gameplay: starts track 3, loads the picture for the next unlock as the level background
        // and hands the piece images, fonts, ball images and any savedBoard to logic.loadLevel.
        if (this.state == 13) {
            this.playTrack(3);
            int picture = this.pictureCount + 1;
            if (this.rsGet(6) == 1) {
                this.backgroundImage = this.loadImage("G0" + picture);
            } else {
                this.backgroundImage = this.loadImage("G0" + picture);
            }

            // pictureIndex becomes pictureCount, i.e. the picture the current level will reveal.
            this.pictureIndex = picture - 1;
            Image[] images = new Image[]{this.loadImage("BS"), this.loadImage("BF"), this.loadImage("B!"), this.loadImage("BL"), this.loadImage("BP"), this.loadImage("BI")};
            this.logic.loadLevel(this.screenWidth, this.screenHeight, this.loadImage("P"), this.backgroundImage, images, this.loadImage("SMALL_M"), this.loadImage("BIG_M"), this.loadImage("BIG_M2"), this.savedBoard, this.loadImage("BG"), this.loadImage("BALL1"), this.loadImage("BALL2"), this.loadImage("BALL3"), this.loadImage("BALL4"));
            this.setLabels(-1, 6, -1);
        } else if (this.state == 1) {
            this.showSoftKeys = false;
            this.backgroundImage = this.loadImage("LG");
        } else if (this.state == 2) {
            // The soft key captions come from the labels of the highlighted language, so they
            // switch as the player changes language; there is no right caption on the first run.
            int base = this.language << 2;
            this.leftText = this.labels[base + 2];
            if (this.previousLanguage != -1) {
                this.rightText = this.labels[base + 3];
            } else {
                this.rightText = "";
            }

            this.centerText = "";
        } else if (this.state == 6) {
            // Sound prompt: slot 3 holds the saved sound mode, and 0 there means never set, so
            // mode 1 is stored as the default.
            if (this.rsGet(3) == 0) {
                this.soundState = 1;
                this.rsSet(3, this.soundState);
            } else {
                this.soundState = this.rsGet(3);
            }

            this.pageLines = this.wrapText(0, this.screenWidth - 40, 16);
            this.showSoftKeys = false;
            this.pictureImage = this.loadImage("MI");
        } else if (this.state == 8) {
            this.backgroundImage = this.loadImage("MI");
            this.setLabels(4, -1, -1);
            this.playTrack(0);
        } else if (this.state == 10) {
            this.backgroundImage = this.loadImage("ML2");
            this.setLabels(3, 6, -1);
        } else if (this.state == 16) {
            if (this.pictureCount != 0) {
                this.backgroundImage = this.loadImage("G0" + (this.pictureIndex + 1));
                this.pictureImage = this.loadImage("AR");
                if (this.pictureCount <= 1) {
                    this.centerText = "";
                } else {
                    this.centerText = Integer.toString(this.pictureIndex + 1) + "/" + Integer.toString(this.pictureCount);
                }
            } else {
                this.pageLines = this.wrapText(160, this.screenWidth - 10, 16);
                this.setLabels(-1, 6, -1);
            }
        } else if (this.state == 21) {
            this.backgroundImage = this.loadImage("G0" + (this.pictureIndex + 1));
            this.setLabels(-1, -1, 10);
        } else if (this.state == 17) {
            if (this.rsGet(6) == 0) {
                ++this.pictureCount;
                this.pictureIndex = this.pictureCount - 1;
                this.backgroundImage = this.loadImage("G0" + (this.pictureIndex + 2));
                if (this.backgroundImage != null) {
                    this.rsSet(5, this.pictureCount);
                    this.rsSave();
                    this.changeScreen(21);
                } else {
                    this.backgroundImage = this.loadImage("G0" + (this.pictureIndex + 1));
                    if (this.backgroundImage == null) {
                        --this.pictureCount;
                        this.pictureIndex = this.pictureCount - 1;
                    }

                    this.rsSet(5, this.pictureCount);
                    this.changeScreen(21);
                    if (this.rsGet(6) == 0) {
                        this.state = 22;
                        this.pageLines = this.wrapText(150, this.screenWidth - 10, 16);
                        if (this.pictureImage != null) {
                            // The nested changeScreen(21) has already cleared pictureImage, so
                            // this placement and the state 22 code both handle the case where it
                            // is null.
                            this.overlayX = this.screenWidth - this.pictureImage.getWidth() >> 1;
                            this.overlayY = this.screenHeight - this.pictureImage.getHeight() >> 1;
                        }

                        this.rsSet(7, 0);
                        this.rsSet(6, 1);
                    }

                    this.rsSave();
                }
            } else {
                // Once slot 6 is set, wins only show the current picture without counting a new
                // one.
                this.changeScreen(21);
            }
        } else if (this.state == 18) {
            this.pictureCount = 0;
            this.rsSet(5, this.pictureCount);
            this.rsSave();
            this.changeScreen(8);
        } else if (this.state == 14) {
            this.backgroundImage = this.loadImage("ML2");
            this.setLabels(-1, 6, -1);
            this.pageLines = this.wrapText(25, this.screenWidth - 10, 16);
        } else if (this.state == 15) {
            this.backgroundImage = this.loadImage("ML2");
            // Chooses between help texts 131 and 130 based on the width of the "B!" image, so the
            // help matches the graphics set in use.
            if (this.loadImage("B!").getWidth() == 8) {
                this.pageLines = this.wrapText(131, this.screenWidth - 10, 16);
            } else {
                this.pageLines = this.wrapText(130, this.screenWidth - 10, 16);
            }

            this.setLabels(-1, 6, -1);
        }

        this.screenReady = true;
    }

    /**
     * Stops the playing track, if any, and marks none as current.
     */
    private void stopTrack() {
        if (this.currentTrack != -1) {
            this.tracks[this.currentTrack].stop();
            this.currentTrack = -1;
        }

    }

    /**
     * Starts track index unless it is already the current one; -1 just stops the music. Music
     * starts only when sound is on and in mode 1, so in mode 2 or with sound off the call only
     * stops the current track.
     */
    public void playTrack(int index) {
        if (index != this.currentTrack || index == -1) {
            this.stopTrack();
            if (this.currentTrack == -1 && this.soundState == 1 && index != -1 && this.soundOn) {
                // Index 0 or 4 is passed -1 as the play argument and every other track 1.
                if (index == 0 || index == 4) {
                    this.tracks[index].play(-1);
                } else {
                    this.tracks[index].play(1);
                }

                this.currentTrack = index;
            }

        }
    }

    /**
     * Switches to the win state 19 or the loss state 20 without changeScreen, so the level's
     * images drawn behind the result stay loaded. The loss screen prepares text 47, plays track 1
     * and shows soft keys 1 and 2.
     */
    private void showResultScreen(boolean won) {
        this.idleTicks = 0;
        if (won) {
            this.state = 19;
        } else {
            this.state = 20;
            this.pageLines = this.wrapText(47, this.screenWidth - 10, 20);
            this.playTrack(1);
            this.setLabels(1, 2, -1);
        }

    }

    /**
     * Pixel width of text at the given spacing: widths of each character plus spacing times
     * (length - 1). For example "AB" with widths 5 and 6 and spacing 1 gives 12; alt selects the
     * bold table.
     */
    public int measureText(String text, int spacing, boolean alt) {
        int len = text.length();
        int total = (len - 1) * spacing;
        if (alt) {
            for (int i = 0; i < len; ++i) {
                total += this.altCharWidths[text.charAt(i) & 255];
            }
        } else {
            for (int i = 0; i < len; ++i) {
                total += this.charWidths[text.charAt(i) & 255];
            }
        }

        return total;
    }

    /**
     * Called when the application is interrupted; during gameplay it raises the pause banner so
     * play does not continue unseen.
     */
    public void onPause() {
        clearKeys();
        if (this.state == 13) {
            this.paused = true;
            this.confirmSelected = false;
            this.setLabels(1, 2, -1);
        }

    }

    public void onStop() {
    }

    /**
     * Advances the current state one frame from the key flags. Most branches end in changeScreen,
     * which clears keys; branches that stay in their state clear the keys they consumed themselves
     * so a held key is not handled twice.
     */
    public void tick() {
        ++this.idleTicks;
        // actionFlag is set from fire, left soft key or 5 before any state handling, so the level
        // sees the press even when the gameplay branch then clears keys.
        this.logic.actionFlag = 0;
        if (this.keyFire || this.softLeft || this.key5) {
            this.logic.actionFlag = 2;
        }

        if (this.state == 13) {
            if (!this.paused) {
                // Left soft key has no gameplay meaning; its flag is cleared so it cannot trigger
                // the pause menu's quit on the next tick.
                if (this.softLeft) {
                    clearKeys();
                }

                if (this.softRight) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.confirmSelected = false;
                    this.paused = true;
                    clearKeys();
                    this.setLabels(1, 2, -1);
                } else {
                    this.logic.handleInput(this.keyLeft, this.keyRight, this.keyUp, this.keyDown, this.keyFire, this.key1, this.key2, this.key3, this.key4, this.key5, this.key6, this.key7, this.key8, this.key9);
                    // checkLevelEnd: 0 means still playing, 1 means won and any other value means
                    // lost. Difficulty goes up before releaseImages, so the level sees the new
                    // value.
                    int result = this.logic.checkLevelEnd();
                    if (result != 0) {
                        if (result == 1) {
                            ++this.logic.difficulty;
                            this.logic.releaseImages();
                            this.showResultScreen(true);
                        } else {
                            this.logic.releaseImages();
                            this.showResultScreen(false);
                        }

                        clearKeys();
                        return;
                    }
                }
            } else if (this.confirmSelected) {
                if (this.softRight) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.paused = false;
                    clearKeys();
                    this.setLabels(-1, 6, -1);
                }
            } else if (this.softLeft) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.savedBoard = this.logic.saveState();
                this.rsSet(7, 1);

                for (int i = 0; i < 321; ++i) {
                    this.rsSet(8 + i, this.savedBoard[i]);
                }

                this.rsSave();
                System.out.println("saved \n");
                this.resumePending = true;
                this.changeScreen(8);
            } else if (this.softRight) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.paused = false;
                clearKeys();
                this.setLabels(-1, 6, -1);
            }
        } else if (this.state == 19) {
            if (!this.paused) {
                if (this.softRight) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.paused = true;
                    this.softRight = false;
                    this.setLabels(1, 2, -1);
                } else if (this.idleTicks > 50) {
                    this.resumePending = true;
                    this.changeScreen(17);
                }
            } else {
                // Decrementing idleTicks here undoes the increment at the top of tick, so the
                // 50-tick countdown freezes while paused.
                --this.idleTicks;
                if (this.softLeft) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.changeScreen(8);
                } else if (this.softRight) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.paused = false;
                    this.softRight = false;
                    this.setLabels(-1, 6, -1);
                }
            }
        } else if (this.state == 20) {
            if (this.softRight) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.resumePending = true;
                this.stopTrack();
                this.changeScreen(8);
                this.savedBoard = null;
                this.rsSet(7, 0);

                for (int i = 0; i < 321; ++i) {
                    this.rsSet(8 + i, 0);
                }

                this.rsSave();
            }

            if (this.softLeft) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.resumePending = true;
                this.logic.totalScore = 0;
                this.savedBoard = null;
                this.changeScreen(13);
            }
        } else if (this.state == 1) {
            int delay = 2;
            if (this.loadStep == 11) {
                delay = 60;
            }

            if (this.idleTicks > delay) {
                this.idleTicks = 0;
                if (this.loadStep == 0) {
                    this.language = 0;
                    this.nameBuffer = new StringBuffer("A");
                    this.nameBuffer.setLength(5);
                    // Slot 0 = 0 marks a first run: two high-score tables get eight default
                    // entries each, the name becomes "A" followed by four spaces, and the picture
                    // count, slot 6 and the saved-game flag start at 0.
                    if (this.rsGet(0) == 0) {
                        this.rsSet(0, 1);

                        for (int table = 0; table < 2; ++table) {
                            this.addHighScore(10000, "MIKE ", table);
                            this.addHighScore(9000, "ANNE ", table);
                            this.addHighScore(8000, "TIM  ", table);
                            this.addHighScore(7000, "TERRY", table);
                            this.addHighScore(6000, "KATE ", table);
                            this.addHighScore(5000, "PAUL ", table);
                            this.addHighScore(4000, "PETER", table);
                            this.addHighScore(3000, "LUCY ", table);
                        }

                        for (int i = 1; i < 5; ++i) {
                            this.nameBuffer.setCharAt(i, ' ');
                        }

                        for (int i = 0; i < 5; ++i) {
                            this.rsSet(NAME_SLOT + i, this.nameBuffer.charAt(i));
                        }

                        this.pictureCount = 0;
                        this.rsSet(5, this.pictureCount);
                        this.rsSet(6, 0);
                        this.savedBoard = null;
                        this.rsSet(7, 0);
                        this.rsSave();
                    } else {
                        // Later runs restore the picture count, the saved board when slot 7 is 1,
                        // and the name from its slots.
                        this.pictureCount = this.rsGet(5);
                        if (this.rsGet(7) == 0) {
                            this.savedBoard = null;
                        } else {
                            this.savedBoard = new int[321];

                            for (int i = 0; i < 321; ++i) {
                                this.savedBoard[i] = this.rsGet(8 + i);
                            }
                        }

                        for (int i = 0; i < 5; ++i) {
                            this.nameBuffer.setCharAt(i, (char) this.rsGet(NAME_SLOT + i));
                        }
                    }
                }

                if (this.loadStep == 1) {
                    this.loadFonts();
                }

                if (this.loadStep == 2) {
                    this.loadTexts(true);
                }

                // Colors are read as ints in a fixed order shared between this screen and the
                // level, so the order of these reads must match the data file.
                if (this.loadStep == 3) {
                    DataReader reader = this.openData("C");
                    this.accentColor = reader.readInt();
                    this.bannerColor = reader.readInt();
                    this.frameColor = reader.readInt();
                    this.highlightColor = reader.readInt();
                    this.backdropColor = reader.readInt();
                    this.panelColor = reader.readInt();
                    this.auxColor = reader.readInt();
                    this.logic.lowTimeColor = reader.readInt();
                    this.logic.bannerColor = reader.readInt();
                    this.logic.floorColor = reader.readInt();
                    this.logic.backgroundColor = reader.readInt();
                    this.logic.trailColor = reader.readInt();
                    this.logic.highTimeColor = reader.readInt();
                    this.logic.lineColor = reader.readInt();
                    this.gradientEndColor = reader.readInt();
                    this.setLabels(-1, -1, -1);
                    this.barHeight = 13;
                }

                if (this.loadStep == 4) {
                    this.iconsImage = this.loadImage("ICONS");
                }

                // Track indices 0 to 3 are the ones playTrack uses for the menu, loss, win and
                // in-game music.
                if (this.loadStep == 5) {
                    this.tracks = new Track[4];
                    this.tracks[0] = this.loadTrack("MMENU");
                    this.tracks[1] = this.loadTrack("MLOSE");
                    this.tracks[2] = this.loadTrack("MWIN");
                    this.tracks[3] = this.loadTrack("INGAME");
                }

                if (this.loadStep == 7) {
                    this.bonusSound = this.loadSound("WBONUS", 0);
                }

                if (this.loadStep == 8) {
                    this.selectSound = this.loadSound("WSEL", 0);
                }

                if (this.loadStep == 9) {
                    this.rightSound = this.loadSound("WRIGHT", 0);
                }

                if (this.loadStep == 10) {
                    this.wrongSound = this.loadSound("WWRONG", 0);
                }

                // Slot 1 = 0 means no language chosen yet, so the language screen opens with no
                // way back (previousLanguage -1). Otherwise the stored language's texts are loaded
                // over the English ones.
                if (this.loadStep == 12) {
                    if (this.rsGet(1) == 0) {
                        this.previousLanguage = -1;
                        this.changeScreen(2);
                        return;
                    }

                    this.language = this.rsGet(2);
                    this.loadTexts(false);
                    this.changeScreen(6);
                }

                ++this.loadStep;
            }
        } else if (this.state == 2) {
            int languageCount = 6;
            if (this.keyRight || this.keyDown) {
                this.keyRight = false;
                this.keyDown = false;
                // The click plays only when the screen was opened from options (previousLanguage
                // set). On first run, sound has not been chosen yet.
                if (this.soundState == 2 && this.soundOn && this.previousLanguage != -1) {
                    this.selectSound.play();
                }

                boolean found = false;

                do {
                    ++this.language;
                    if (this.language >= languageCount) {
                        this.language = 0;
                    }

                    if (this.language == 0) {
                        found = true;
                    }

                    if (this.language == 2) {
                        found = true;
                    }
                } while (!found);

                // The soft key captions are taken from the newly shown language's labels.
                int base = this.language << 2;
                this.leftText = this.labels[base + 2];
                if (this.previousLanguage != -1) {
                    this.rightText = this.labels[base + 3];
                } else {
                    this.rightText = "";
                }
            }

            if (this.keyLeft || this.keyUp) {
                if (this.soundState == 2 && this.soundOn && this.previousLanguage != -1) {
                    this.selectSound.play();
                }

                this.keyLeft = false;
                this.keyUp = false;
                boolean found = false;

                do {
                    --this.language;
                    if (this.language < 0) {
                        this.language = languageCount - 1;
                    }

                    if (this.language == 0) {
                        found = true;
                    }

                    if (this.language == 2) {
                        found = true;
                    }
                } while (!found);

                int base = this.language << 2;
                this.leftText = this.labels[base + 2];
                if (this.previousLanguage != -1) {
                    this.rightText = this.labels[base + 3];
                } else {
                    this.rightText = "";
                }
            }

            // Confirming stores the choice in slots 1 and 2 and reloads the texts over the current
            // tables. On the first run it goes on to the sound prompt, otherwise back to options.
            if (this.keyFire || this.softLeft) {
                if (this.soundState == 2 && this.soundOn && this.previousLanguage != -1) {
                    this.selectSound.play();
                }

                this.rsSet(1, 1);
                this.rsSet(2, this.language);
                this.rsSave();
                this.loadTexts(false);
                if (this.previousLanguage == -1) {
                    this.resumePending = true;
                    this.changeScreen(6);
                } else {
                    this.changeScreen(10);
                }
            }

            // Back restores the language from before the screen opened, without reloading texts,
            // and returns to options.
            if (this.softRight && this.previousLanguage != -1) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.language = this.previousLanguage;
                this.changeScreen(10);
            }
        } else if (this.state == 6) {
            if (this.softLeft || this.keyFire || this.softRight) {
                if (this.softRight) {
                    this.soundOn = false;
                } else {
                    this.soundOn = true;
                }

                this.resumePending = true;
                this.changeScreen(8);
            }
        } else if (this.state == 7) {
            if (this.idleTicks > 4) {
                this.changeScreen(this.savedState);
            }
        } else if (this.state == 16) {
            if (this.pictureCount > 1) {
                if (this.keyRight) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    ++this.pictureIndex;
                    if (this.pictureIndex >= this.pictureCount) {
                        this.pictureIndex = 0;
                    }

                    this.resumePending = true;
                    this.changeScreen(16);
                    return;
                }

                if (this.keyLeft) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    --this.pictureIndex;
                    if (this.pictureIndex < 0) {
                        this.pictureIndex = this.pictureCount - 1;
                    }

                    this.resumePending = true;
                    this.changeScreen(16);
                    return;
                }
            }

            if (this.softRight) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.resumePending = true;
                this.changeScreen(8);
            }
        } else if (this.state == 21) {
            if (this.keyFire || this.key5) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.resumePending = true;
                this.savedBoard = null;
                this.changeScreen(13);
            }
        } else if (this.state == 22) {
            if (this.idleTicks > 20) {
                this.idleTicks = 0;
                if (this.pictureImage != null) {
                    this.overlayX = this.randomInt(this.screenWidth - this.pictureImage.getWidth());
                    this.overlayY = this.randomInt(this.screenHeight - this.pictureImage.getHeight());
                } else {
                    this.overlayX = 0;
                    this.overlayY = 0;
                }
            }

            if (this.keyFire || this.key5) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.resumePending = true;
                this.changeScreen(8);
            }
        } else if (this.state == 8) {
            if (this.keyUp || this.key2) {
                if (this.soundState == 2 && this.soundOn && this.selectedOption != 0) {
                    this.selectSound.play();
                }

                clearKeys();
                --this.selectedOption;
                if (this.selectedOption == 3) {
                    this.selectedOption = 2;
                }

                if (this.selectedOption < 0) {
                    this.selectedOption = 0;
                }
            }

            if (this.keyDown || this.key8) {
                if (this.soundState == 2 && this.soundOn && this.selectedOption != 7) {
                    this.selectSound.play();
                }

                clearKeys();
                ++this.selectedOption;
                if (this.selectedOption == 3) {
                    this.selectedOption = 4;
                }

                if (this.selectedOption >= 8) {
                    this.selectedOption = 7;
                }
            }

            // Item 1 is continue: without a saved game in slot 7 its select caption is blanked and
            // selecting it does nothing.
            if (this.selectedOption == 1 && this.rsGet(7) != 1) {
                this.leftText = "";
            } else {
                this.leftText = this.getText(4);
            }

            if (this.keyFire || this.key5 || this.softLeft) {
                clearKeys();
                if (this.selectedOption == 0) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    System.out.println("activePictures " + this.pictureCount + " rsGet(7) " + this.rsGet(7));
                    // With no pictures unlocked a new game starts at once and any saved game is
                    // dropped; otherwise confirmation state 9 warns that progress will be lost,
                    // entered directly so the menu screen's images stay loaded.
                    if (this.pictureCount == 0) {
                        this.resumePending = true;
                        if (this.rsGet(7) == 1) {
                            this.savedBoard = null;
                            this.rsSet(7, 0);
                            this.rsSave();
                        }

                        this.changeScreen(13);
                    } else {
                        this.setLabels(1, 2, -1);
                        this.pageLines = this.wrapText(140, this.screenWidth - 10, 16);
                        this.state = 9;
                    }
                } else if (this.selectedOption == 1 && this.rsGet(7) == 1) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.resumePending = true;
                    this.changeScreen(13);
                } else if (this.selectedOption == 2) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.resumePending = true;
                    this.pictureIndex = 0;
                    this.changeScreen(16);
                } else if (this.selectedOption == 4) {
                    this.resumePending = true;
                    this.changeScreen(10);
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }
                } else if (this.selectedOption == 5) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.resumePending = true;
                    this.changeScreen(15);
                } else if (this.selectedOption == 6) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    this.resumePending = true;
                    this.changeScreen(14);
                } else if (this.selectedOption == 7) {
                    this.stopTrack();
                    this.rsSave();
                    this.quit();
                }
                return;
            }
        } else if (this.state == 9) {
            if (this.softLeft) {
                this.pictureCount = 0;
                this.rsSet(5, this.pictureCount);
                this.rsSet(6, 0);
                this.logic.difficulty = 0;
                this.logic.totalScore = 0;
                this.logic.lives = 0;
                this.savedBoard = null;
                this.rsSet(7, 0);
                this.rsSave();
                this.resumePending = true;
                this.changeScreen(13);
            } else if (this.softRight) {
                this.setLabels(4, -1, -1);
                clearKeys();
                this.state = 8;
            }
        } else if (this.state == 10) {
            if (this.keyUp) {
                if (this.soundState == 2 && this.soundOn && this.selectedOption != 0) {
                    this.selectSound.play();
                }

                this.keyUp = false;
                --this.selectedOption;
                if (this.selectedOption < 0) {
                    this.selectedOption = 0;
                }
            }

            if (this.keyDown) {
                if (this.soundState == 2 && this.soundOn && this.selectedOption != 1) {
                    this.selectSound.play();
                }

                this.keyDown = false;
                ++this.selectedOption;
                if (this.selectedOption >= 2) {
                    this.selectedOption = 1;
                }
            }

            if (this.keyFire || this.key5 || this.softLeft) {
                this.keyFire = false;
                this.softLeft = false;
                this.key5 = false;
                // The sound item cycles off, music (mode 1) and clicks (mode 2): off turns on in
                // mode 1 and starts the menu track, mode 1 stops music and switches to 2, and mode
                // 2 turns sound off.
                if (this.selectedOption == 0) {
                    if (!this.soundOn) {
                        this.soundOn = true;
                        this.soundState = 1;
                        this.playTrack(0);
                    } else if (this.soundState == 1) {
                        this.stopTrack();
                        this.soundState = 2;
                    } else {
                        this.soundOn = false;
                        this.soundState = 1;
                        this.playTrack(0);
                    }

                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }
                }

                if (this.selectedOption == 1) {
                    if (this.soundState == 2 && this.soundOn) {
                        this.selectSound.play();
                    }

                    // The language screen is entered with previousLanguage set, so it offers a back
                    // key and the click sound.
                    this.previousLanguage = this.language;
                    this.changeScreen(2);
                }
            }

            // Leaving options saves the sound mode to slot 3.
            if (this.softRight) {
                if (this.soundState == 2 && this.soundOn) {
                    this.selectSound.play();
                }

                this.softRight = false;
                this.rsSet(3, this.soundState);
                this.rsSave();
                this.resumePending = true;
                this.changeScreen(8);
            }
        } else if ((this.state == 14 || this.state == 15) && this.softRight) {
            if (this.soundState == 2 && this.soundOn) {
                this.selectSound.play();
            }

            this.resumePending = true;
            this.changeScreen(8);
        }

    }

    /**
     * Fills a gradient in 2-pixel bands across size pixels from start, rows when horizontal and
     * columns otherwise. Channels are held in 8.8 fixed point: from 0x000000 to 0xFF0000 over 100
     * pixels gives 50 bands, each adding 65280 / 50 = 1305 to red, about 5 levels per band.
     */
    private void fillGradient(Graphics g, int start, int size, int fromColor, int toColor, boolean horizontal) {
        // color channels are kept in 8.8 fixed point
        int sumR = (fromColor & 0xFF0000) >> 8;
        int sumG = fromColor & 0xFF00;
        int sumB = (fromColor & 255) << 8;
        int endR = (toColor & 0xFF0000) >> 8;
        int endG = toColor & 0xFF00;
        int endB = (toColor & 255) << 8;
        int dr = endR - sumR;
        int dg = endG - sumG;
        int db = endB - sumB;
        int step = 2;
        int count = size >> 1;
        int stepR = dr / count;
        int stepG = dg / count;
        int stepB = db / count;
        int end = size + start;
        if (horizontal) {
            for (; start < end; start += step) {
                g.setColor(sumR >> 8, sumG >> 8, sumB >> 8);
                g.fillRect(0, start, this.screenWidth, step);
                sumR += stepR;
                sumG += stepG;
                sumB += stepB;
            }

            // When size is even the loop stops exactly at end, and one more 1-pixel line is drawn
            // there in the final color.
            if (start == end) {
                g.setColor(sumR >> 8, sumG >> 8, sumB >> 8);
                g.fillRect(0, start, this.screenWidth, 1);
            }
        } else {
            for (; start < end; start += step) {
                g.setColor(sumR >> 8, sumG >> 8, sumB >> 8);
                g.fillRect(start, 0, step, this.screenHeight);
                sumR += stepR;
                sumG += stepG;
                sumB += stepB;
            }

            if (start == end) {
                g.setColor(sumR >> 8, sumG >> 8, sumB >> 8);
                g.fillRect(start, 0, 1, this.screenHeight);
            }
        }

    }

    /**
     * Paints the current state, then the soft key bar. The clip is reset at the start because
     * drawText leaves it narrowed to one text row.
     */
    public void renderScreen(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.state == 13) {
            this.logic.paint(g);
            if (this.paused) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(this.highlightColor);
                int centerY = this.screenHeight - this.logic.hudHeight >> 1;
                g.setColor(this.logic.lineColor);
                g.fillRect(0, centerY - 15, this.screenWidth, 1);
                g.fillRect(0, centerY + 15, this.screenWidth, 1);
                g.setColor(this.logic.bannerColor - 0x222222);
                g.fillRect(0, centerY - 15 + 1, this.screenWidth, 29);
                if (!this.confirmSelected) {
                    this.drawTextById(g, 27, 0, centerY - (this.logic.hudHeight >> 3), -1);
                } else {
                    this.drawTextById(g, 37, 0, centerY, -1);
                }
            }
        } else if (this.state == 19) {
            if (this.softLeft && !this.paused) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.backgroundImage, this.screenWidth - this.backgroundImage.getWidth() >> 1, this.screenHeight - this.backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                return;
            }
            this.logic.drawBackground(g);
            if (this.paused) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(this.highlightColor);
                int y = this.screenHeight - this.fontHeight - this.barHeight >> 1;
                g.fillRect(0, y - 6, this.screenWidth, this.fontHeight + 12);
                this.drawTextById(g, 27, 0, y, -1);
            }
        } else if (this.state == 20) {
            this.logic.drawBackground(g);
            int centerY = this.screenHeight - this.logic.hudHeight >> 1;
            // The loss banner grows to 39 pixels when the wrapped message takes more than one
            // line.
            if (this.pageLines.length > 1) {
                g.setColor(this.logic.lineColor);
                g.fillRect(0, centerY - 15, this.screenWidth, 1);
                g.fillRect(0, centerY + 25, this.screenWidth, 1);
                g.setColor(this.logic.bannerColor - 0x222222);
                g.fillRect(0, centerY - 15 + 1, this.screenWidth, 39);
            } else {
                g.setColor(this.logic.lineColor);
                g.fillRect(0, centerY - 15, this.screenWidth, 1);
                g.fillRect(0, centerY + 15, this.screenWidth, 1);
                g.setColor(this.logic.bannerColor - 0x222222);
                g.fillRect(0, centerY - 15 + 1, this.screenWidth, 29);
            }
            int y = centerY - (this.fontHeight + 1);
            // With no lives left the wrapped text 47 is drawn line by line, each centered by hand;
            // otherwise the single text 32 is shown.
            if (this.logic.lives <= 0) {
                for (int i = 0; i < this.pageLines.length; ++i) {
                    this.drawText(g, this.pageLines[i], this.screenWidth / 2 - this.measureText(this.pageLines[i], 1, false) / 2, y, 1, 20, 0, 0);
                    y += this.fontHeight + 1;
                }
            } else {
                this.drawTextById(g, 32, 0, y, -1);
                y += this.fontHeight + 1;
            }
            this.drawTextById(g, 37, 0, y + 1, -1);
        } else if (this.state == 1) {
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xF2E5D7);
            // Progress bar: at loadStep 5 the progress is 6 of 12, so the bar covers half the
            // screen width; it is capped at full width.
            int progress = this.loadStep + 1;
            if (progress > 12) {
                progress = 12;
            }
            g.fillRect(0, this.screenHeight - 4, this.screenWidth * progress / 12, 4);
        } else if (this.state == 2) {
            int base = this.language << 2;
            g.setColor(this.backdropColor);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            String title = this.labels[base + 1];
            int spacing = 1;
            boolean bold = true;
            // Fitting rule shared with the menu: try bold at spacing 1, then bold at spacing 0,
            // then regular at spacing 2, falling back to regular at spacing 1 if that is still
            // wider than the screen minus 4.
            if (this.measureText(title, spacing, true) > this.screenWidth - 4) {
                spacing = 0;
                if (this.measureText(title, spacing, true) > this.screenWidth - 4) {
                    spacing = 2;
                    bold = false;
                    if (this.measureText(title, spacing, false) > this.screenWidth - 4) {
                        spacing = 1;
                    }
                }
            }
            if (bold) {
                this.drawText(g, title, 0, 2, spacing, 0, 1, this.screenWidth - this.measureText(title, spacing, bold));
            } else {
                this.drawText(g, title, 0, 2, spacing, 16, 1, this.screenWidth - this.measureText(title, spacing, bold));
            }
            // The language name is placed at a height scaled from a 208-pixel screen, so a
            // 208-high screen puts it at y 100.
            int y = this.screenHeight * 100 / 208;
            String name = this.labels[base];
            this.drawText(g, name, this.screenWidth - this.measureText(name, 1, true) >> 1, y - 1, 1, 0, 0, 0);
        } else if (this.state == 6) {
            g.setColor(this.backdropColor);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.pictureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int lineHeight = this.fontHeight;
            lineHeight += 4;
            int total = this.pageLines.length * lineHeight;
            // The wrapped text starts about a quarter down the screen, but never above 5 and moved
            // up when it would run into the prompt captions at the bottom.
            int y = this.screenHeight - lineHeight >> 2;
            if (y < 5) {
                y = 5;
            }
            int overflow = y + total + 5 - (this.screenHeight - this.fontHeight - 6);
            if (overflow > 0) {
                y -= overflow;
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            for (int i = 0; i < this.pageLines.length; ++i) {
                String line = this.pageLines[i];
                this.drawText(g, line, 0, y, 1, 16, 1, this.screenWidth - this.measureText(line, 1, false));
                y += lineHeight;
            }
            this.drawText(g, this.getText(1), 2, this.screenHeight - this.fontHeight - 2, 1, 16, 0, 0);
            String right = this.getText(2);
            this.drawText(g, right, this.screenWidth - 2 - this.measureText(right, 1, false), this.screenHeight - this.fontHeight - 2, 1, 16, 0, 0);
        } else if (this.state == 8) {
            int top = 0;
            if (this.pictureImage != null) {
                top = this.pictureImage.getHeight();
            }
            int contentHeight = this.screenHeight;
            if (this.backgroundImage != null) {
                contentHeight = this.backgroundImage.getHeight() + top;
            }
            if (contentHeight < this.screenHeight) {
                top += this.screenHeight - contentHeight;
            }
            if (top < 25) {
                top = 25;
            }
            g.setColor(this.panelColor);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.pictureImage != null) {
                g.drawImage(this.pictureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            int maxWidth = 0;
            for (int item = 0; item < 8; ++item) {
                if (item == 3) {
                    item = 4;
                }
                int textId = 23;
                if (item == 1) {
                    textId = 24;
                }
                if (item == 2) {
                    textId = 31;
                }
                if (item == 4) {
                    textId = 14;
                }
                if (item == 5) {
                    textId = 120;
                }
                if (item == 6) {
                    textId = 22;
                }
                if (item == 7) {
                    textId = 5;
                }
                String text = this.getText(textId);
                int spacing = 1;
                boolean bold = true;
                if (this.measureText(text, spacing, true) > this.screenWidth - 4) {
                    spacing = 0;
                    if (this.measureText(text, spacing, true) > this.screenWidth - 4) {
                        spacing = 2;
                        bold = false;
                        if (this.measureText(text, spacing, false) > this.screenWidth - 4) {
                            spacing = 1;
                        }
                    }
                }
                int width = this.measureText(text, spacing, bold);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            maxWidth += 10;
            if (this.backgroundImage != null) {
                g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            int x = 20;
            int columnWidth = this.screenWidth >> 1;
            int margin = 16;
            int rowGap = 5;
            if (this.iconsImage != null) {
                rowGap = this.iconsImage.getWidth() + 2;
            }
            int bottom = this.screenHeight - margin;
            // Each row holds a bold caption plus an icon of the strip's width and 2 pixels of gap,
            // with at least 2 pixels between captions.
            int rowHeight = this.altFontHeight + rowGap;
            if (rowHeight < this.altFontHeight + 2) {
                rowHeight = this.altFontHeight + 2;
            }
            int y = this.screenHeight >> 2;
            int item = 0;
            int visibleRows = (bottom - y) / rowHeight;
            // Scroll example: on a 208-high screen with 30-pixel rows the list spans 52 to 192, so
            // 4 rows fit; selected item 5 gives last row 7, rows 7, 6 and 5 fall below 192, and
            // the list starts at item 3, which the loop turns into 4.
            int lastRow = this.selectedOption + (visibleRows >> 1);
            if (lastRow >= 8) {
                lastRow = 7;
            }
            // skip items that would fall below the list
            for (int rowY = y + lastRow * rowHeight; rowY >= bottom; rowY -= rowHeight) {
                ++item;
            }
            if (item > this.selectedOption) {
                item = this.selectedOption;
            }
            // "{" is drawn above the first row as a marker that items are hidden above.
            if (item != 0) {
                this.drawText(g, "{", x, y - rowHeight, 0, 4, 1, columnWidth - this.measureText("{", 0, true));
            }
            for (; item < 8; ++item) {
                if (item == 3) {
                    item = 4;
                }
                int textId = 23;
                if (item == 1) {
                    textId = 24;
                }
                if (item == 2) {
                    textId = 31;
                }
                if (item == 3) {
                    textId = 12;
                }
                if (item == 4) {
                    textId = 14;
                }
                if (item == 5) {
                    textId = 120;
                }
                if (item == 6) {
                    textId = 22;
                }
                if (item == 7) {
                    textId = 5;
                }
                // Icons are square frames stacked vertically in one strip whose width is the frame
                // size; the clip shows frame number frame, centered over the caption.
                if (this.iconsImage != null) {
                    int iconSize = this.iconsImage.getWidth();
                    int iconX = x + (columnWidth - iconSize >> 1);
                    int iconY = y - iconSize - 1;
                    int frame = 0;
                    if (item == 1) {
                        frame = 1;
                    }
                    if (item == 2) {
                        frame = 2;
                    }
                    if (item == 4) {
                        frame = 3;
                    }
                    if (item == 5) {
                        frame = 4;
                    }
                    if (item == 6) {
                        frame = 5;
                    }
                    if (item == 7) {
                        frame = 6;
                    }
                    g.setClip(iconX, iconY, iconSize, iconSize);
                    g.drawImage(this.iconsImage, iconX, iconY - frame * iconSize, Graphics.TOP | Graphics.LEFT);
                }
                String text = this.getText(textId);
                int spacing = 1;
                boolean bold = true;
                int yOffset = 0;
                if (this.measureText(text, spacing, true) > this.screenWidth - 4) {
                    spacing = 0;
                    if (this.measureText(text, spacing, true) > this.screenWidth - 4) {
                        spacing = 2;
                        bold = false;
                        yOffset = 1;
                        if (this.measureText(text, spacing, false) > this.screenWidth - 4) {
                            spacing = 1;
                        }
                    }
                }
                int style = 0;
                if (item == this.selectedOption) {
                    style = 4;
                }
                if (bold) {
                    // showSoftKeys is updated while painting: it is false when the gallery item is
                    // selected and no picture is unlocked, hiding the select caption in that case.
                    if (this.pictureCount == 0 && this.selectedOption == 2) {
                        this.showSoftKeys = false;
                    } else {
                        this.showSoftKeys = true;
                    }
                    this.drawText(g, text, x, y + yOffset, spacing, style, 1, columnWidth - this.measureText(text, spacing, bold));
                } else {
                    style += 16;
                    this.drawText(g, text, x, y + yOffset, spacing, style, 1, columnWidth - this.measureText(text, spacing, bold));
                }
                y += rowHeight;
                if (y >= bottom) {
                    break;
                }
            }
            // "}" appears below the last drawn row when items remain after it; y is moved back by
            // the icon height so the marker sits under that row.
            if (this.iconsImage != null) {
                y -= this.iconsImage.getWidth() + 2;
            }
            if (++item < 8) {
                this.drawText(g, "}", x, y, 0, 4, 1, columnWidth - this.measureText("}", 0, true));
            }
        } else if (this.state == 9) {
            g.setColor(this.backdropColor);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int lineHeight = this.fontHeight;
            lineHeight += 4;
            int total = this.pageLines.length * lineHeight;
            int y = (this.screenHeight - lineHeight >> 1) - this.fontHeight;
            if (y < 5) {
                y = 5;
            }
            int overflow = y + total + 5 - (this.screenHeight - this.fontHeight - 6);
            if (overflow > 0) {
                y -= overflow;
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            for (int i = 0; i < this.pageLines.length; ++i) {
                String line = this.pageLines[i];
                this.drawText(g, line, 0, y, 1, 16, 1, this.screenWidth - this.measureText(line, 1, false));
                y += lineHeight;
            }
        } else if (this.state != 14 && this.state != 15) {
            // Options screen: rows start at a height scaled from a 208-pixel screen, 60 on a
            // 208-high screen, with the same scroll scheme as the menu over two items.
            if (this.state == 10) {
                g.setColor(this.backdropColor);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.backgroundImage != null) {
                    g.drawImage(this.backgroundImage, this.screenWidth - this.backgroundImage.getWidth() >> 1, this.screenHeight - this.backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                int minTop = 20;
                int bottomMargin = 40;
                int topRef = 60;
                int gap = 4;
                int top = topRef * this.screenHeight / 208;
                if (top < minTop) {
                    top = minTop;
                }
                int bottom = this.screenHeight - bottomMargin;
                int rowHeight = (this.altFontHeight + gap) * this.screenHeight / 208;
                if (rowHeight < this.altFontHeight + 2) {
                    rowHeight = this.altFontHeight + 2;
                }
                g.setClip(0, 29 + 1, this.screenWidth, this.screenHeight);
                g.setColor(this.highlightColor);
                // Drawing is clipped below y 30, so the top band of the background stays
                // uncovered.
                int y = top + rowHeight;
                int item = 0;
                int visibleRows = (bottom - y) / rowHeight;
                int lastRow = this.selectedOption + (visibleRows >> 1);
                if (lastRow >= 2) {
                    lastRow = 1;
                }
                // skip items that would fall below the list
                for (int rowY = y + lastRow * rowHeight; rowY >= bottom; rowY -= rowHeight) {
                    ++item;
                }
                if (item > this.selectedOption) {
                    item = this.selectedOption;
                }
                if (item != 0) {
                    this.drawText(g, "{", 0, y - rowHeight, 0, 4, 1, this.screenWidth - this.measureText("{", 0, true));
                }
                for (; item < 2; ++item) {
                    int textId = 15;
                    int valueId = -1;
                    if (item == 0) {
                        if (!this.soundOn) {
                            valueId = 18;
                        } else if (this.soundState == 1) {
                            valueId = 16;
                        } else {
                            valueId = 17;
                        }
                    }
                    if (item == 1) {
                        textId = 19;
                        valueId = 26;
                    }
                    String label = this.getText(textId);
                    String value = "";
                    if (valueId != -1) {
                        value = this.getText(valueId);
                    }
                    String text = label;
                    if (value != "") {
                        text = text + " " + value;
                    }
                    int splitLine = 0;
                    int spacing = 1;
                    boolean bold = true;
                    // Caption and value share one row when they fit; if even the regular font at
                    // spacing 1 is too wide, the value moves to its own row below the label.
                    if (this.measureText(text, spacing, true) > this.screenWidth - 4) {
                        spacing = 0;
                        if (this.measureText(text, spacing, true) > this.screenWidth - 4) {
                            spacing = 1;
                            bold = false;
                            if (this.measureText(text, spacing, false) > this.screenWidth - 4 && value != "") {
                                splitLine = 1;
                                text = label;
                            }
                        }
                    }
                    int style = 0;
                    if (item == this.selectedOption) {
                        style = 4;
                    }
                    if (bold) {
                        this.drawText(g, text, 0, y, spacing, style, 1, this.screenWidth - this.measureText(text, spacing, bold));
                    } else {
                        style += 16;
                        this.drawText(g, text, 0, y, spacing, style, 1, this.screenWidth - this.measureText(text, spacing, bold));
                    }
                    if (splitLine == 1) {
                        y += rowHeight;
                        if (bold) {
                            this.drawText(g, value, 0, y, spacing, style, 1, this.screenWidth - this.measureText(value, spacing, bold));
                        } else {
                            style += 16;
                            this.drawText(g, value, 0, y, spacing, style, 1, this.screenWidth - this.measureText(value, spacing, bold));
                        }
                    }
                    y += rowHeight;
                    if (y >= bottom) {
                        break;
                    }
                }
                if (++item < 2) {
                    this.drawText(g, "}", 0, y, 0, 4, 1, this.screenWidth - this.measureText("}", 0, true));
                }
            } else if (this.state == 7) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(this.bannerColor);
                g.fillRect(0, this.screenHeight - this.barHeight, this.screenWidth, this.barHeight);
                g.setColor(this.highlightColor);
                g.fillRect(0, this.screenHeight - this.barHeight - 1, this.screenWidth, 1);
            } else if (this.state == 16) {
                // Empty gallery: two gradients meet at mid-height, the images are centered with
                // pictureImage offset by five-eighths of the background's size, and text 160 is
                // drawn from three quarters of the height down.
                if (this.pictureCount == 0) {
                    int half = this.screenHeight >> 1;
                    this.fillGradient(g, 0, half, this.gradientEndColor, this.backdropColor, true);
                    this.fillGradient(g, half, half, this.backdropColor, this.gradientEndColor, true);
                    int imageX;
                    int imageY;
                    if (this.backgroundImage != null) {
                        imageX = this.screenWidth - this.backgroundImage.getWidth() >> 1;
                        imageY = this.screenHeight - this.backgroundImage.getHeight() >> 1;
                        int overlayLeft = imageX + (this.backgroundImage.getWidth() * 5 >> 3);
                        int overlayTop = imageY + (this.backgroundImage.getHeight() * 5 >> 3);
                        g.drawImage(this.pictureImage, overlayLeft, overlayTop, Graphics.TOP | Graphics.LEFT);
                    } else if (this.pictureImage != null) {
                        imageX = this.screenWidth - this.pictureImage.getWidth() >> 1;
                        imageY = this.screenHeight - this.pictureImage.getHeight() >> 1;
                        g.drawImage(this.pictureImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        imageX = 0;
                        imageY = 0;
                    }
                    if (this.backgroundImage != null) {
                        g.drawImage(this.backgroundImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    }
                    int textY = this.screenHeight - (this.screenHeight >> 2);
                    for (int i = 0; i < this.pageLines.length; ++i) {
                        this.drawText(g, this.pageLines[i], 0, textY, 1, 16, 1, this.screenWidth - this.measureText(this.pageLines[i], 1, false));
                        textY += this.fontHeight + 3;
                    }
                } else {
                    // While the left soft key is held only the picture is shown, without arrows or
                    // captions.
                    g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (this.softLeft) {
                        return;
                    }
                    if (this.pictureCount > 1) {
                        // pictureImage holds both arrows side by side: the left half is clipped at
                        // the left edge, and the image is shifted left by a half width so its
                        // right half shows at the right edge.
                        int arrowWidth = this.pictureImage.getWidth() >> 1;
                        int arrowHeight = this.pictureImage.getHeight();
                        int arrowX = 2;
                        int arrowY = this.screenHeight - arrowHeight >> 1;
                        g.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                        g.drawImage(this.pictureImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                        int rightX = this.screenWidth - arrowX - arrowWidth;
                        g.setClip(rightX, arrowY, arrowWidth, arrowHeight);
                        g.drawImage(this.pictureImage, rightX - arrowWidth, arrowY, Graphics.TOP | Graphics.LEFT);
                    }
                    boolean bold = true;
                    int margin = 5;
                    int y = this.screenHeight - this.fontHeight - 1 - 6;
                    int style;
                    if (bold) {
                        style = 0;
                    } else {
                        style = 16;
                    }
                    int spacing = 2;
                    this.drawText(g, this.getText(28), margin, y, spacing, style, 0, 0);
                    this.drawText(g, this.getText(6), -margin, y, spacing, style, 2, this.screenWidth - this.measureText(this.getText(6), spacing, bold));
                }
            } else if (this.state == 21) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (this.state == 22) {
                g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(this.backdropColor);
                if (this.pictureImage != null) {
                    g.fillRect(this.overlayX, this.overlayY, this.pictureImage.getWidth(), this.pictureImage.getHeight());
                    g.drawImage(this.pictureImage, this.overlayX, this.overlayY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xFFFFFF);
                    g.drawRect(this.overlayX, this.overlayY, this.pictureImage.getWidth(), this.pictureImage.getHeight());
                } else {
                    g.setColor(0xFFFFFF);
                    g.drawRect(this.overlayX, this.overlayY, this.screenWidth, this.screenHeight);
                }
                int y = this.fontHeight + 2;
                int lineHeight = this.fontHeight + 3;
                int end = this.pageLines.length;
                int textHeight = end * lineHeight - 3;
                int available = this.screenHeight - (y << 1);
                int line;
                // Text taller than the screen minus a line margin at top and bottom scrolls: up
                // and down move the first visible line, held between 0 and the line count minus
                // the rows that fit. Shorter text is centered vertically.
                if (textHeight > available) {
                    if (this.keyUp) {
                        --this.selectedOption;
                        if (this.selectedOption < 0) {
                            this.selectedOption = 0;
                        }
                    }
                    int rows = available / lineHeight;
                    if (this.keyDown) {
                        ++this.selectedOption;
                        if (this.selectedOption >= this.pageLines.length - rows) {
                            this.selectedOption = this.pageLines.length - rows;
                        }
                    }
                    end = rows + this.selectedOption;
                    line = this.selectedOption;
                } else {
                    line = 0;
                    y = this.screenHeight - textHeight >> 1;
                }
                if (this.selectedOption > 0) {
                    this.drawText(g, "{", 0, y - this.fontHeight - 1, 0, 16, 1, this.screenWidth - this.measureText("{", 0, false));
                }
                for (; line < end; ++line) {
                    this.drawText(g, this.pageLines[line], 0, y, 1, 16, 1, this.screenWidth - this.measureText(this.pageLines[line], 1, false));
                    y += lineHeight;
                }
                if (line != this.pageLines.length) {
                    this.drawText(g, "}", 0, y, 0, 16, 1, this.screenWidth - this.measureText("}", 0, false));
                }
            }
        } else {
            g.setColor(this.backdropColor);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.backgroundImage != null) {
                g.drawImage(this.backgroundImage, this.screenWidth - this.backgroundImage.getWidth() >> 1, this.screenHeight - this.backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            int y = this.fontHeight + 2;
            int lineHeight = this.fontHeight + 3;
            int end = this.pageLines.length;
            int textHeight = end * lineHeight - 3;
            int available = this.screenHeight - (y << 1);
            int line;
            if (textHeight > available) {
                if (this.keyUp) {
                    --this.selectedOption;
                    if (this.selectedOption < 0) {
                        this.selectedOption = 0;
                    }
                }
                int rows = available / lineHeight;
                if (this.keyDown) {
                    ++this.selectedOption;
                    if (this.selectedOption >= this.pageLines.length - rows) {
                        this.selectedOption = this.pageLines.length - rows;
                    }
                }
                end = rows + this.selectedOption;
                line = this.selectedOption;
            } else {
                line = 0;
                y = this.screenHeight - textHeight >> 1;
            }
            if (this.selectedOption > 0) {
                this.drawText(g, "{", 0, y - this.fontHeight - 1, 0, 16, 1, this.screenWidth - this.measureText("{", 0, false));
            }
            for (; line < end; ++line) {
                this.drawText(g, this.pageLines[line], 0, y, 1, 16, 1, this.screenWidth - this.measureText(this.pageLines[line], 1, false));
                y += lineHeight;
            }
            if (line != this.pageLines.length) {
                this.drawText(g, "}", 0, y, 0, 16, 1, this.screenWidth - this.measureText("}", 0, false));
            }
        }
        // Soft key bar: a center caption is drawn alone in bold, otherwise left and right captions
        // are drawn, the right one aligned to the right edge with a 2-pixel margin.
        if (this.showSoftKeys) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.centerText == "") {
                boolean bold = false;
                int x = 2;
                int y = this.screenHeight - this.fontHeight - 3;
                // The captions are compared by reference, so the bold layout is used only when
                // leftText holds the very string returned for text 28, and it sits 5 pixels
                // higher.
                if (this.leftText == this.getText(28)) {
                    bold = true;
                    ++y;
                }
                int spacing = 1;
                int style;
                if (!bold) {
                    // Regular captions use style 20 on the second palette, except when the right
                    // caption is text 6 or on the confirmation screen, which use style 16.
                    if (this.rightText != this.getText(6) && this.state != 9) {
                        style = 20;
                    } else {
                        style = 16;
                    }
                } else {
                    style = 0;
                    y -= 6;
                }
                if (this.leftText != "") {
                    this.drawText(g, this.leftText, x, y, spacing, style, 0, 0);
                }
                if (this.rightText != "") {
                    this.drawText(g, this.rightText, -x, y, spacing, style, 2, this.screenWidth - this.measureText(this.rightText, spacing, bold));
                }
            } else {
                int y = this.screenHeight - this.fontHeight - 3;
                int spacing = 1;
                int width = this.measureText(this.centerText, spacing, true);
                this.drawText(g, this.centerText, this.screenWidth - width >> 1, y - 1, spacing, 0, 0, 0);
            }
        }
    }
}
