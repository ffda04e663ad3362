package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Texts, the bitmap font and the save record. Each language is one line of the language table
 * (resource 1): the resource that holds its texts, its locale code and its name. A text resource
 * is UTF-8 with one text per line, line N being text id N. The font (resources 2 and 3) is one
 * row of glyphs in an image and a table of where each character stands in it.
 */
public final class Renderer {
    /**
     * All save slots are records in this one store, numbered from 1.
     */
    private static final String RECORD_STORE = "shooter";

    private static String[] languages;
    /**
     * Empty until a language loads, so before then every text id reads as an empty text.
     */
    private static String[] texts = new String[0];
    private static GameCanvas graphics;
    private static ObjectTile fontImage;
    // The font's height, then a character, its x in the font image and its width, per glyph.
    private static short[] glyphs;
    private static int lineSpacing;

    /** Keeps the entries of the language table and returns how many there are. */
    static int countEntries(byte[] table) {
        languages = splitLines(table);
        return languages.length;
    }

    /**
     * The saved language when there is one; otherwise -1-n, which asks the player to choose and
     * offers language n, the phone's own where the table has it.
     */
    static int resolveLanguage(int saved) {
        if (saved >= 0 && saved < languages.length) {
            return saved;
        }
        String locale = System.getProperty("microedition.locale");
        // A table code is matched as a prefix of the phone's locale, so "fr" matches "fr-FR". The
        // first matching entry wins, and a phone with no locale gets -1.
        for (int i = 0; locale != null && i < languages.length; i++) {
            if (locale.startsWith(field(languages[i], 1))) {
                return -1 - i;
            }
        }
        // No match offers language 0.
        return -1;
    }

    /** Sets the gap in pixels that wrapped text leaves between its lines. */
    static void initialize(int spacing) {
        lineSpacing = spacing;
    }

    /** Loads the texts of a language; a negative index -1-n stands for language n. */
    static void loadLanguage(int language) {
        if (language < 0) {
            // Turns -1-n back into n: -1 gives 0 and -3 gives 2.
            language = -1 - language;
        }
        try {
            // Field 0 is the number of the text resource. If the read fails, the texts loaded
            // before stay.
            texts = splitLines(DataReader.loadBytes(Integer.parseInt(field(languages[language], 0))));
        } catch (IOException exception) {
            ErrorLogger.log(exception, "loadLanguage");
        }
    }

    static TextBuffer getText(int id, TextBuffer reuse) {
        // An id out of range gives an empty text instead of failing.
        String text = id >= 0 && id < texts.length ? texts[id] : "";
        if (reuse == null) {
            reuse = new TextBuffer(text.length(), 0);
        }
        reuse.setLength(0);
        reuse.appendString(text);
        return reuse;
    }

    static TextBuffer getLanguageName(int language, int style, TextBuffer buffer) {
        String entry = languages[language];
        // The name is everything after the second space, so a name may hold spaces: "4 fr Le
        // Français" gives "Le Français".
        String name = entry.substring(entry.indexOf(' ', entry.indexOf(' ') + 1) + 1);
        if (buffer == null) {
            buffer = new TextBuffer(name.length(), style);
        }
        buffer.setLength(0);
        buffer.appendString(name);
        return buffer;
    }

    /** Makes a font from the glyph image and the glyph table of resource 2. */
    static Object createFont(ObjectTile image, byte[] data) {
        // Byte 0 is the font height and bytes 1 and 2 are skipped. Then come 5 bytes per glyph:
        // the character and its x, each in two big-endian bytes, then its width. 203 bytes give 1
        // + 40 * 3 = 121 shorts, and a trailing partial glyph is dropped.
        short[] table = new short[1 + (data.length - 3) / 5 * 3];
        table[0] = (short) (data[0] & 0xff);
        for (int i = 3, j = 1; j < table.length; i += 5) {
            table[j++] = (short) ((data[i] & 0xff) << 8 | data[i + 1] & 0xff);
            table[j++] = (short) ((data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff);
            table[j++] = (short) (data[i + 4] & 0xff);
        }
        return new Object[]{image, table};
    }

    static void setFont(Object font) {
        fontImage = (ObjectTile) ((Object[]) font)[0];
        glyphs = (short[]) ((Object[]) font)[1];
    }

    static int getLineHeight() {
        return glyphs[0] + lineSpacing;
    }

    static void setGraphics(GameCanvas g) {
        graphics = g;
    }

    static int getWidth(TextBuffer text) {
        return getWidth(text, 0, text.length);
    }

    /**
     * Draws one line of text. The anchor bits are MIDP's: HCENTER and RIGHT place x, VCENTER and
     * BOTTOM place y; 0 is the top-left corner.
     */
    static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawLine(text, 0, text.length, x, y, anchor);
    }

    /**
     * Breaks a text into lines no wider than width, at spaces where it can, and always at
     * breakChar, so that two break characters leave an empty line. The table holds the line count
     * in [0], then the start and end of line k in [2k-1] and [2k]; it is made anew when the one
     * given is null or too small.
     */
    static short[] wrapText(TextBuffer text, short[] lines, int width, short breakChar) {
        int count = 0;
        for (int start = 0; start < text.length; ) {
            int end = text.length;
            int next = end;
            int lineWidth = 0;
            int lastSpace = -1;
            for (int i = start; i < text.length; i++) {
                char c = text.chars[i];
                if (c == breakChar) {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                lineWidth += getWidth(text, i, i + 1);
                // The i > start check keeps at least one character on each line, so a glyph wider
                // than width still moves the text on.
                if (lineWidth > width && i > start) {
                    // The line breaks at the last space after its start and drops that space. With
                    // no such space, the character that overflowed begins the next line.
                    end = lastSpace > start ? lastSpace : i;
                    next = lastSpace > start ? lastSpace + 1 : i;
                    break;
                }
            }
            // Line count+1 needs indices up to 2(count+1), so the length must reach 3 + 2 * count.
            // Growing to 5 + 4 * count keeps the lines already made: count 1 needs 5 and gets 9.
            if (lines == null || lines.length < 3 + (count << 1)) {
                short[] larger = new short[5 + (count << 2)];
                if (lines != null) {
                    System.arraycopy(lines, 0, larger, 0, lines.length);
                }
                lines = larger;
            }
            lines[++count * 2 - 1] = (short) start;
            lines[count * 2] = (short) end;
            start = next;
        }
        // An empty text has no lines and gets a table that holds only the count 0.
        if (lines == null) {
            lines = new short[1];
        }
        lines[0] = (short) count;
        return lines;
    }

    /**
     * Draws lines first to first+count-1 of a wrapped text, one line height apart. HCENTER centres
     * each line on x; VCENTER and BOTTOM place the whole block on y.
     */
    static void drawWrapped(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        int height = getLineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * height;
        }
        for (int line = first; line < first + count; line++, y += height) {
            // Only the horizontal bits are passed on, so each line hangs from its own y.
            drawLine(text, lines[line * 2 - 1], lines[line * 2], x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    static GameWindow createWindow(int width, int height) {
        return new GameWindow(width, height);
    }

    /** True when the save slot has never been written. */
    static boolean isRecordEmpty(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE, false);
            // A missing store throws and so reads as empty, as does a slot past the last record or
            // a zero-length record.
            return store.getNumRecords() < slot || store.getRecordSize(slot) == 0;
        } catch (Exception exception) {
            return true;
        } finally {
            close(store);
        }
    }

    static byte[] readRecord(int slot) {
        RecordStore store = null;
        try {
            // Does not create the store. A missing store or slot logs the error and gives an empty
            // array.
            store = RecordStore.openRecordStore(RECORD_STORE, false);
            return store.getRecord(slot);
        } catch (Exception exception) {
            ErrorLogger.log(exception, "readRecord");
            return new byte[0];
        } finally {
            close(store);
        }
    }

    static void writeRecord(int slot, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE, true);
            // Empty records are added until the store holds slot records, so that setRecord has a
            // record to replace.
            while (store.getNumRecords() < slot) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot, data, 0, data.length);
        } catch (Exception exception) {
            ErrorLogger.log(exception, "writeRecord");
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            // The record is already read or written; a store that fails to close changes nothing.
        }
    }

    private static void drawLine(TextBuffer text, int start, int end, int x, int y, int anchor) {
        int height = glyphs[0];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getWidth(text, start, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= getWidth(text, start, end);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = start; i < end; i++) {
            int glyph = findGlyph(text.chars[i]);
            // A character the font lacks draws nothing and takes no width.
            if (glyph > 0) {
                if (glyphs[glyph + 2] > 0) {
                    // Copies the glyph's column, its width wide and the font's height tall,
                    // untransformed, with its top-left at x, y.
                    graphics.drawRegion(fontImage.image, glyphs[glyph + 1], 0, glyphs[glyph + 2], height, 0, x, y);
                }
                x += glyphs[glyph + 2];
            }
        }
    }

    private static int getWidth(TextBuffer text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int glyph = findGlyph(text.chars[i]);
            if (glyph > 0) {
                width += glyphs[glyph + 2];
            }
        }
        return width;
    }

    /** The index of the character's entry in the glyph table, or 0 when the font lacks it. */
    private static int findGlyph(char c) {
        // Entries start at 1, 4, 7 and so on, and the search is linear for each character drawn or
        // measured.
        for (int i = 1; i < glyphs.length; i += 3) {
            if (glyphs[i] == (short) c) {
                return i;
            }
        }
        return 0;
    }

    /** The lines of a UTF-8 resource, line N at index N. */
    private static String[] splitLines(byte[] data) {
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (Exception exception) {
            // Falls back to the phone's default encoding where UTF-8 is not supported.
            all = new String(data);
        }
        int count = 0;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
        }
        // A last line without a newline still counts, and a final newline adds no empty line: both
        // "a\nb" and "a\nb\n" give 2 lines. A "\r" before the newline stays in the line.
        if (all.length() > 0 && !all.endsWith("\n")) {
            count++;
        }
        String[] lines = new String[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            lines[i] = all.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    /** The n-th space-separated field of a language table entry. */
    private static String field(String entry, int n) {
        int start = 0;
        for (int i = 0; i < n; i++) {
            start = entry.indexOf(' ', start) + 1;
        }
        int end = entry.indexOf(' ', start);
        return entry.substring(start, end < 0 ? entry.length() : end);
    }
}
