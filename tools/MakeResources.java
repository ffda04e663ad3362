import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into src/main/resources/res, one file per resource id.
 * Run it from the project root with: java tools/MakeResources.java
 *
 * The record layouts are the ones the game reads: Entity.load for entity records, Layer.load
 * for sprites, TileMapRenderer.loadTileMap for the map, Renderer.createFont for the font. The
 * texts (resources 1, 9, 10 and 13) are written by hand; the font covers every character in them.
 * Art is placeholder: every image is one plain colour, and every sound is silence.
 */
public class MakeResources {
    private static final Path DIR = Paths.get("src/main/resources/res");

    // Menu action codes, as Entity reads them.
    private static final int BACK = 1;
    private static final int SHOW = 2;
    private static final int CONTINUE = 3;
    private static final int INFO = 4;
    private static final int BUY = 6;
    private static final int SOUND = 7;
    private static final int VIBRATION = 8;
    private static final int ONE_HAND = 9;
    private static final int LANGUAGE = 10;
    private static final int YES = 11;
    private static final int RESUME = 12;
    private static final int RETRY = 13;
    private static final int NEXT_LEVEL = 14;
    private static final int MENU = 15;

    public static void main(String[] args) throws Exception {
        // Headless mode lets the AWT image and font calls run with no display attached.
        System.setProperty("java.awt.headless", "true");
        // The font step reads texts 1, 9, 10 and 13 from the output folder, so those files must
        // already exist, or readAllBytes throws and nothing after it is written.
        sineTable();
        font();
        for (int i = 0; i < 4; i++) {
            image(4 + i, 200, 120, new int[]{0x203060, 0x602030, 0x206030, 0x505050}[i]);
        }
        image(8, 60, 40, 0x3050c0);
        for (int id = 21; id <= 25; id++) {
            silence(id);
        }
        sprites();
        tiles();
        scenes();
        objectives();
        common();
        for (int level = 0; level < 8; level++) {
            level(level);
        }
    }

    // ------------------------------------------------------------------ plain data

    private static void sineTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int degree = 0; degree <= 90; degree++) {
            // This writes a quarter wave in 16.16 fixed point, with 91 entries for 0 to 90
            // degrees: sin 30 gives 32768 and sin 90 gives 65536.
            out.writeInt((int) Math.round(Math.sin(Math.toRadians(degree)) * 65536));
        }
        write(0, bytes.toByteArray());
    }

    /** The glyphs of every character the texts use, white in one row, and where each stands. */
    private static void font() throws IOException {
        TreeSet<Character> chars = new TreeSet<>();
        // Printable ASCII is always included, so the font covers it even when no text uses it.
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        for (int id : new int[]{1, 9, 10, 13}) {
            for (char c : new String(Files.readAllBytes(DIR.resolve(String.valueOf(id))), StandardCharsets.UTF_8).toCharArray()) {
                // Control characters such as line breaks get no glyph.
                if (c >= 32) {
                    chars.add(c);
                }
            }
        }
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = measure.getFontMetrics(font);
        int width = 0;
        for (char c : chars) {
            width += metrics.charWidth(c);
        }
        int height = metrics.getAscent() + metrics.getDescent();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the height as one byte, the glyph count, then for each glyph its char, its x in
        // the strip and its width. writeByte and writeShort keep only the low 8 and 16 bits, so a
        // height above 255 or a strip wider than 65535 would wrap.
        out.writeByte(height);
        out.writeShort(chars.size());
        int x = 0;
        // The TreeSet iterates in ascending char order without duplicates, so glyphs sit left to
        // right by code and each x is the sum of the widths before it.
        for (char c : chars) {
            // Drawing at the ascent puts the top of every glyph on row 0 of the strip.
            g.drawString(String.valueOf(c), x, metrics.getAscent());
            out.writeShort(c);
            out.writeShort(x);
            out.writeByte(metrics.charWidth(c));
            x += metrics.charWidth(c);
        }
        write(2, bytes.toByteArray());
        writePng(3, image);
    }

    private static void image(int id, int width, int height, int color) throws IOException {
        writePng(id, bands(width, height, new int[]{0, 0, width, height, color}));
    }

    /** An image made of plain rectangles: x, y, width, height and colour each. */
    private static BufferedImage bands(int width, int height, int[] rectangles) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The array holds groups of five; a length that is not a multiple of five reads past its
        // end.
        for (int i = 0; i < rectangles.length; i += 5) {
            g.setColor(new Color(rectangles[i + 4]));
            g.fillRect(rectangles[i], rectangles[i + 1], rectangles[i + 2], rectangles[i + 3]);
        }
        return image;
    }

    /** A tenth of a second of silence: 8 kHz, 8-bit mono WAV. */
    private static void silence(int id) throws IOException {
        // 800 samples at 8000 per second make a tenth of a second, and the whole file is 44 + 800
        // = 844 bytes.
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after these eight bytes: 4 for "WAVE", 24 for the fmt
        // chunk, 8 for the data header, then the samples.
        littleInt(bytes, 36 + samples);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        littleInt(bytes, 16);
        // This packs two shorts into one int, low one first: format 1 (PCM) and 1 channel.
        littleInt(bytes, 1 | 1 << 16);
        littleInt(bytes, 8000);
        // The byte rate equals the sample rate because each sample is one byte in one channel.
        littleInt(bytes, 8000);
        // Block align 1 and 8 bits per sample.
        littleInt(bytes, 1 | 8 << 16);
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        littleInt(bytes, samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned, so 128 is the zero line.
            bytes.write(128);
        }
        write(id, bytes.toByteArray());
    }

    private static void littleInt(ByteArrayOutputStream bytes, int value) {
        for (int i = 0; i < 4; i++) {
            // write(int) keeps the low eight bits, so this emits the value least significant byte
            // first.
            bytes.write(value >> i * 8);
        }
    }

    // ------------------------------------------------------------------ sprites

    /**
     * All sprites. Modules are given as width and height and all start at the image's top-left
     * corner, since each image is one colour; frames are centred on their origin unless they
     * are menu or HUD pieces drawn from their corner.
     */
    private static void sprites() throws IOException {
        // 0 player: the ship.
        sprite(29, 30, 0x3060ff, wh(20, 24), frames(centred(0)), anims(a(0)));
        // 1 explosions: a burst of three shrinking frames, and a small puff for trails.
        sprite(33, 34, 0xff8000, wh(24, 24, 16, 16, 8, 8), frames(centred(0), centred(1), centred(2)), anims(a(0, 1, 2), a(2, 2)));
        // 2 bullets: player shell, enemy shot, heavy enemy shot.
        sprite(31, 32, 0xffff40, wh(4, 10, 6, 6, 8, 8), frames(centred(0), centred(1), centred(2)), anims(a(0), a(1), a(1), a(2)));
        // 11 menu: logo, level pictures 10-17, help icons 20-29, soft-key marks 50 and 51,
        // trophy mark 52, medal 53 and missing medal 54, loading bar steps 64-68.
        int[] menu = new int[69 * 2];
        // Every module defaults to 1 x 1, so indices with no piece still read as a valid module.
        for (int i = 0; i < 69; i++) {
            menu[i * 2] = 1;
            menu[i * 2 + 1] = 1;
        }
        setModule(menu, 0, 160, 40);
        for (int i = 10; i <= 17; i++) {
            setModule(menu, i, 40, 40);
        }
        for (int i = 20; i <= 29; i++) {
            setModule(menu, i, 12, 12);
        }
        setModule(menu, 50, 20, 8);
        setModule(menu, 51, 20, 8);
        setModule(menu, 52, 28, 3);
        setModule(menu, 53, 12, 12);
        setModule(menu, 54, 6, 6);
        for (int i = 0; i < 5; i++) {
            setModule(menu, 64 + i, 20 * (i + 1), 6);
        }
        sprite(14, 15, 0xc0c0c0, menu, frames(), anims());
        // 12 HUD: frame 6 the powerup slot, 10 a special, 19 the combo mark, and from 20 on
        // the powerup icons, two frames each (the second for a shield's higher level).
        int[][] hudFrames = new int[44][];
        for (int f = 0; f < hudFrames.length; f++) {
            // Frames 20 to 43 come in pairs, even ones on module 3 and odd ones on module 4; every
            // other frame not named here is a centred module 3.
            hudFrames[f] = f == 6 ? centred(0) : f == 10 ? corner(1) : f == 19 ? centred(2) : f >= 20 && f % 2 == 1 ? centred(4) : centred(3);
        }
        int[][] icons = new int[12][];
        for (int i = 0; i < icons.length; i++) {
            // Each icon animation shows only the first frame of its pair: animation 0 is frame 20
            // and animation 11 is frame 42.
            icons[i] = a(20 + i * 2);
        }
        sprite(16, 17, 0x40c040, wh(20, 20, 8, 8, 10, 10, 14, 14, 16, 16), hudFrames, icons);
        // 14 companion and summon helper; 15 message portrait.
        sprite(37, 38, 0x40e0e0, wh(12, 12, 24, 24), frames(centred(0), centred(1)), anims(a(0), a(1)));
        sprite(35, 36, 0xc0a080, wh(36, 36), frames(corner(0)), anims(a(0)));
        // Levels 1-4: 3 small enemies, 4 large enemies and guns, 5 boss body and its parts,
        // 6 small ground targets and their wrecks, 9 large ground targets.
        sprite(40, 41, 0xe03030, wh(20, 20), frames(centred(0)), anims(a(0)));
        sprite(42, 43, 0xa02020, wh(36, 30, 10, 10), frames(centred(0), centred(1)), anims(a(0), a(1)));
        sprite(48, 49, 0x8040c0, wh(120, 50, 20, 20, 24, 16), frames(centred(0), centred(1), centred(2)), anims(a(0), a(1), a(2)));
        sprite(44, 45, 0x806040, wh(20, 20, 14, 14), frames(centred(0), centred(1)), anims(a(0), a(1)));
        sprite(46, 47, 0x707070, wh(36, 36, 20, 20), frames(centred(0), centred(1)), anims(a(0), a(1)));
        // Levels 5-8: 7 small enemies, 8 large enemies and guns, 10 boss core, 13 ground targets.
        sprite(54, 55, 0xe030c0, wh(20, 20), frames(centred(0)), anims(a(0)));
        sprite(56, 57, 0xa020a0, wh(36, 30, 10, 10), frames(centred(0), centred(1)), anims(a(0), a(1)));
        sprite(58, 59, 0x6040e0, wh(60, 40), frames(centred(0)), anims(a(0)));
        sprite(60, 61, 0x608060, wh(24, 24, 16, 16), frames(centred(0), centred(1)), anims(a(0), a(1)));
    }

    private static void setModule(int[] modules, int index, int width, int height) {
        modules[index * 2] = width;
        modules[index * 2 + 1] = height;
    }

    private static int[] wh(int... sizes) {
        return sizes;
    }

    private static int[][] frames(int[]... frames) {
        return frames;
    }

    private static int[][] anims(int[]... anims) {
        return anims;
    }

    private static int[] a(int... frames) {
        return frames;
    }

    // A frame of one module, centred on the origin or hanging from it; the size is filled in by
    // sprite() once the module sizes are known.
    private static int[] centred(int module) {
        // MIN_VALUE marks an offset that writeLayer replaces with minus half the module size, so a
        // 20 x 24 module is drawn from -10, -12; odd sizes round toward zero, so 15 gives -7.
        return new int[]{module, Integer.MIN_VALUE, Integer.MIN_VALUE};
    }

    private static int[] corner(int module) {
        return new int[]{module, 0, 0};
    }

    /** A sprite's data as Layer.load reads it, and its one-colour image. */
    private static void sprite(int dataId, int imageId, int color, int[] sizes, int[][] frames, int[][] anims) throws IOException {
        // The image is as large as the biggest module in each direction, so every module placed at
        // 0, 0 fits; wh(24, 24, 16, 16, 8, 8) gives a 24 x 24 image.
        int width = 1;
        int height = 1;
        for (int i = 0; i < sizes.length; i += 2) {
            width = Math.max(width, sizes[i]);
            height = Math.max(height, sizes[i + 1]);
        }
        // Each module is written as x, y, width and height, and x and y stay 0.
        int[] modules = new int[sizes.length * 2];
        for (int i = 0; i < sizes.length / 2; i++) {
            modules[i * 4 + 2] = sizes[i * 2];
            modules[i * 4 + 3] = sizes[i * 2 + 1];
        }
        writeLayer(dataId, modules, frames, anims, sizes);
        image(imageId, width, height, color);
    }

    private static void writeLayer(int dataId, int[] modules, int[][] frames, int[][] anims, int[] sizes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a zero byte, the module count and modules, the frame count, count + 1 running
        // part offsets from 0, the parts as module and offset, then the same offset scheme for
        // animations.
        out.writeByte(0);
        out.writeShort(modules.length / 4);
        for (int value : modules) {
            out.writeShort(value);
        }
        out.writeShort(frames.length);
        int parts = 0;
        out.writeShort(0);
        for (int[] frame : frames) {
            parts += frame.length / 3;
            // These are running totals rather than counts: three one-part frames give 0, 1, 2, 3.
            out.writeShort(parts);
        }
        for (int[] frame : frames) {
            for (int p = 0; p < frame.length; p += 3) {
                int module = frame[p];
                out.writeShort(module);
                // sizes is looked up by module index, so it must hold a width and height for every
                // module a centred frame uses.
                out.writeShort(frame[p + 1] == Integer.MIN_VALUE ? -sizes[module * 2] / 2 : frame[p + 1]);
                out.writeShort(frame[p + 2] == Integer.MIN_VALUE ? -sizes[module * 2 + 1] / 2 : frame[p + 2]);
            }
        }
        out.writeShort(anims.length);
        int count = 0;
        out.writeShort(0);
        for (int[] anim : anims) {
            count += anim.length;
            // anims(a(0, 1, 2), a(2, 2)) gives offsets 0, 3, 5.
            out.writeShort(count);
        }
        for (int[] anim : anims) {
            for (int frame : anim) {
                out.writeShort(frame);
            }
        }
        write(dataId, bytes.toByteArray());
    }

    /** The tile set (26, 27): two 40 px tiles in two shades; the map (28): 7 x 24 tiles in bands. */
    private static void tiles() throws IOException {
        // Tile 0 is the top 40 px of the image and tile 1 the bottom 40, matching the two bands
        // drawn into resource 27.
        writeLayer(26, new int[]{0, 0, 40, 40, 0, 40, 40, 40}, frames(corner(0), corner(1)), anims(), new int[]{40, 40, 40, 40});
        writePng(27, bands(40, 80, new int[]{0, 0, 40, 40, 0x103020, 0, 40, 40, 40, 0x204830}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(1);
        out.writeByte(7);
        out.writeByte(24);
        for (int row = 0; row < 24; row++) {
            for (int column = 0; column < 7; column++) {
                // Rows go in groups of three. Rows 0-2, 6-8 and so on are all tile 0. The others
                // use tile 1, except where row + column is a multiple of five, so row 3, column 2
                // takes tile 0.
                out.writeByte(row / 3 % 2 == 0 || (row + column) % 5 == 0 ? 0 : 1);
                // Each cell is two bytes: the tile index and a zero.
                out.writeByte(0);
            }
        }
        write(28, bytes.toByteArray());
    }

    // ------------------------------------------------------------------ entity records

    /**
     * One record: kind, class id, sprite slot, x, y, the params and values given as index and
     * value pairs, and nested records.
     */
    private static byte[] rec(int kind, int classId, int sprite, int x, int y, int[] params, int[] values, byte[]... children)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeByte(classId);
        out.writeByte(sprite);
        out.writeShort(x);
        out.writeShort(y);
        int[] p = spread(params);
        // Params are written as single bytes and values as shorts, so a param outside a byte or a
        // value outside 16 bits loses its high bits. The counts are bytes too, so more than 255
        // params, values or children would wrap.
        out.writeByte(p.length);
        for (int value : p) {
            out.writeByte(value);
        }
        int[] v = spread(values);
        out.writeByte(v.length);
        for (int value : v) {
            out.writeShort(value);
        }
        out.writeByte(children.length);
        for (byte[] child : children) {
            // Children are written whole inside their parent, after its own fields.
            out.write(child);
        }
        return bytes.toByteArray();
    }

    /** Index and value pairs into an array long enough for the highest index. */
    private static int[] spread(int[] pairs) {
        // An empty list gives an empty array and a count of 0.
        int length = 0;
        for (int i = 0; i < pairs.length; i += 2) {
            length = Math.max(length, pairs[i] + 1);
        }
        int[] array = new int[length];
        for (int i = 0; i < pairs.length; i += 2) {
            // Indices that are not named stay 0, and a repeated index keeps its last value; p(1,
            // rowHeight, 2, width) gives {0, rowHeight, width}.
            array[pairs[i]] = pairs[i + 1];
        }
        return array;
    }

    private static int[] p(int... pairs) {
        return pairs;
    }

    private static byte[] join(List<byte[]> records) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // No count or separator is added, so each record's own counts must carry the reader to the
        // next one.
        for (byte[] record : records) {
            bytes.write(record, 0, record.length);
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ menus

    private static byte[] scene(int number, int painted, int marks, int back, int fire, int argument, byte[]... children)
            throws IOException {
        return rec(45, 0, 0, 0, 0, p(0, number, 1, painted, 2, 0, 3, marks, 4, back, 5, fire, 6, argument), p(), children);
    }

    private static byte[] list(int x, int y, int rowHeight, int width, byte[]... items) throws IOException {
        return rec(47, 0, 0, x, y, p(), p(1, rowHeight, 2, width), items);
    }

    private static byte[] item(int row, int rowHeight, int text, int action, int argument) throws IOException {
        // y steps by the row height, so items stack downward inside their list.
        return rec(48, 0, 0, 0, row * rowHeight, p(0, 0, 1, action, 2, argument), p(0, text));
    }

    private static byte[] label(int text, int x, int y, int anchor) throws IOException {
        return rec(51, 0, 0, x, y, p(0, anchor), p(0, text));
    }

    private static byte[] graphic(int kind, int module, int x, int y, int slide, int index) throws IOException {
        return rec(46, 0, 0, x, y, p(0, kind, 1, module, 2, slide, 3, index), p());
    }

    private static byte[] textBox(int source, int icons, int text, int rows, int width, int x, int y) throws IOException {
        return rec(50, 0, 0, x, y, p(0, source, 1, icons, 2, 0), p(0, text, 1, rows, 2, width));
    }

    private static byte[] panel(int kind, int x, int y) throws IOException {
        return rec(52, 0, 0, x, y, p(0, kind), p());
    }

    /** Scenes 0-8 in resource 18 and 9-16 in 19. Soft-key marks: 1 forward, 2 back. */
    private static void scenes() throws IOException {
        List<byte[]> first = new ArrayList<>();
        int row = 26;
        first.add(scene(0, 1, 1, 0, 0, 0,
                graphic(0, 0, 96, 20, 0, 0),
                list(176, 100, row, 200,
                        item(0, row, 2, SHOW, 7), item(1, row, 3, CONTINUE, 0), item(2, row, 4, SHOW, 6), item(3, row, 5, SHOW, 4),
                        item(4, row, 6, SHOW, 13), item(5, row, 7, INFO, 0), item(6, row, 9, SHOW, 14), item(7, row, 10, SHOW, 2),
                        item(8, row, 11, SHOW, 3))));
        first.add(scene(1, 2, 0, 0, SHOW, 0, graphic(0, 0, 40, 120, 0, 0), label(8, 120, 300, 1)));
        first.add(scene(2, 1, 2, BACK, 0, 0, label(10, 120, 10, 1), textBox(1, 20, 0, 22, 180, 14, 40)));
        first.add(scene(3, 1, 2, BACK, 0, 0, label(11, 120, 10, 1), textBox(1, 0, 90, 22, 210, 15, 40)));
        first.add(scene(4, 1, 2, BACK, 0, 0, label(5, 120, 10, 1)));
        first.add(scene(5, 0, 3, BACK, 0, 0, textBox(0, 0, 84, 5, 200, 20, 120),
                list(120, 220, row, 120, item(0, row, 20, BACK, 0), item(1, row, 19, YES, 0))));
        first.add(scene(6, 1, 3, BACK, 0, 0, label(4, 120, 10, 1), textBox(0, 0, 92, 3, 210, 15, 36),
                list(120, 110, 24, 200, item(0, 24, 93, BUY, 0), item(1, 24, 94, BUY, 0), item(2, 24, 95, BUY, 0), item(3, 24, 96, BUY, 0)),
                panel(2, 0, 220)));
        byte[][] levelSelect = new byte[11][];
        levelSelect[0] = label(86, 120, 10, 1);
        for (int i = 0; i < 8; i++) {
            // The eight level pictures are modules 10-17, placed 60 px apart from x 100; the last
            // argument is the level number 0-7.
            levelSelect[1 + i] = graphic(15, 10 + i, 100 + i * 60, 40, 0, i);
        }
        levelSelect[9] = textBox(1, 1, 0, 12, 200, 20, 100);
        levelSelect[10] = panel(4, 120, 380);
        first.add(scene(7, 1, 3, BACK, 0, 0, levelSelect));
        first.add(scene(8, 1, 1, 0, 0, 0, label(83, 120, 100, 1), panel(3, 80, 160)));
        write(18, join(first));

        List<byte[]> second = new ArrayList<>();
        second.add(scene(9, 1, 3, RESUME, 0, 0, label(33, 120, 100, 1),
                list(120, 180, row, 160, item(0, row, 17, RESUME, 0), item(1, row, 6, SHOW, 13), item(2, row, 18, SHOW, 5))));
        second.add(scene(10, 2, 1, 0, 0, 0, label(42, 120, 10, 1), graphic(0, 68, 70, 28, 1, 0), panel(0, 0, 40),
                list(120, 350, row, 160, item(0, row, 23, NEXT_LEVEL, 0), item(1, row, 22, MENU, 0))));
        second.add(scene(11, 1, 1, 0, 0, 0, label(32, 120, 140, 1),
                list(120, 220, row, 160, item(0, row, 21, RETRY, 0), item(1, row, 22, MENU, 0))));
        second.add(scene(12, 0, 1, 0, SHOW, 0, textBox(0, 0, 91, 22, 210, 15, 40)));
        second.add(scene(13, 1, 3, BACK, 0, 0, label(6, 120, 10, 1),
                list(120, 100, 28, 220, item(0, 28, 12, SOUND, 0), item(1, 28, 13, VIBRATION, 0), item(2, 28, 14, ONE_HAND, 0),
                        item(3, 28, 15, LANGUAGE, 0), item(4, 28, 16, SHOW, 5))));
        second.add(scene(14, 1, 2, BACK, 0, 0, label(9, 120, 10, 1), panel(1, 0, 60)));
        second.add(scene(16, 0, 1, 0, MENU, 0, textBox(2, 0, 0, 20, 135, 52, 100)));
        write(19, join(second));
    }

    /**
     * Resource 20: the 16 objectives, two per level (kind, threshold, stage, and the text id that
     * is also the sub-kind), and the powerup classes.
     */
    private static void objectives() throws IOException {
        int[][] all = {
                {0, 50, 0, 45}, {5, 0, 0, 53},
                {1, 10, 0, 47}, {6, 0, 0, 57},
                {3, 4, 0, 55}, {5, 0, 0, 52},
                {2, 0, 0, 50}, {4, 50, 2, 56},
                {0, 50, 0, 46}, {6, 0, 0, 57},
                {0, 50, 0, 48}, {5, 0, 0, 49},
                {2, 0, 0, 54}, {0, 75, 0, 51},
                {3, 6, 0, 55}, {1, 15, 0, 47}};
        List<byte[]> records = new ArrayList<>();
        for (int[] objective : all) {
            records.add(rec(23, 0, 0, 0, 0, p(0, objective[0], 1, objective[1], 2, objective[2]), p(0, 0, 1, objective[3])));
        }
        // Powerup classes 20-31: kind and amount (health units, ticks, or shield strength).
        // GameMain keeps them from the start on, so they load once, here, and not with a level.
        int[][] powerups = {{0, 3}, {1, 0}, {2, 0}, {13, 0}, {3, 200}, {4, 300}, {5, 300}, {6, 300}, {7, 300}, {8, 300}, {9, 5},
                {11, 10}};
        for (int i = 0; i < powerups.length; i++) {
            // Sprite slot 12 is the HUD, and param 7 is i, the HUD animation showing this
            // powerup's icon. The twelve classes match its twelve icon animations.
            records.add(rec(9, 20 + i, 12, 0, 0, p(0, 3, 1, -8, 2, -8, 3, 16, 4, 16, 5, powerups[i][0], 6, -1, 7, i), p(3, powerups[i][1])));
        }
        write(20, join(records));
    }

    // ------------------------------------------------------------------ play

    /**
     * Resource 39, loaded with every level: the bullet classes, the paths and the player.
     */
    private static void common() throws IOException {
        List<byte[]> records = new ArrayList<>();
        // Bullet classes: id, shape, animation, damage, pattern, speed, fire interval.
        records.add(bullet(1, 1, 0, 0, 0, 0, 1, 8, 5));
        records.add(bullet(5, 1, 0, 0, 0, 0, 2, 9, 5));
        records.add(bullet(6, 1, 0, 0, 0, 0, 2, 10, 4));
        records.add(bullet(7, 1, 0, 0, 0, 0, 3, 10, 4));
        records.add(bullet(8, 2, -3, -3, 6, 2, 1, 3, 0));
        records.add(bullet(9, 2, -4, -4, 8, 3, 2, 4, 0));
        // Paths: point count, whether it loops, then the points in pixels.
        records.add(path(1, 0, 120, -20, 120, 440));
        records.add(path(2, 0, 40, -20, 200, 440));
        records.add(path(3, 0, 200, -20, 40, 440));
        records.add(path(4, 0, 60, -20, 180, 120, 60, 260, 180, 440));
        records.add(path(5, 0, 120, -30, 120, 100, 60, 120, 180, 120, 120, 440));
        records.add(path(6, 0, 50, -20, 50, 440));
        records.add(path(7, 0, 190, -20, 190, 440));
        records.add(path(8, 0, 120, -40, 120, 460));
        records.add(path(9, 1, 120, 90, 60, 100, 180, 100));
        // The player: hit box, speed, shot pattern, first bullet class; health 10 units.
        records.add(rec(3, 0, 0, 120, 360, p(1, -8, 2, -10, 3, 16, 4, 20, 5, 4, 6, 4, 9, 0, 10, 1), p(0, 10 << 8, 1, 10 << 8, 2, 0)));
        write(39, join(records));
    }

    private static byte[] bullet(int id, int shape, int x, int y, int size, int anim, int damage, int speed, int interval)
            throws IOException {
        // Bullet classes draw from sprite slot 2, and size is used for both width and height.
        return rec(7, id, 2, 0, 0, p(0, shape, 1, x, 2, y, 3, size, 4, size, 6, -1, 7, anim, 8, damage, 9, 0, 11, speed), p(0, interval));
    }

    private static byte[] path(int id, int loop, int... points) throws IOException {
        int[] values = new int[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            values[i * 2] = i;
            values[i * 2 + 1] = points[i];
        }
        // Points come as x, y pairs, so the count is half their number: path 4 has four points.
        // Value i holds the i-th number.
        return rec(11, id, 0, 0, 0, p(0, points.length / 2, 1, loop), values);
    }

    /**
     * One level (50-53 for levels 1-4, 62-65 for 5-8): its settings, its enemy classes, and
     * three stages, the second one a checkpoint; levels 4 and 8 end with a boss stage.
     */
    private static void level(int level) throws IOException {
        // Levels 0-3 form group 0 and levels 4-7 group 1, which picks the sprite slots of the
        // matching set; group 1 uses slot 13 for both ground kinds.
        int group = level / 4;
        int small = group == 0 ? 3 : 7;
        int large = group == 0 ? 4 : 8;
        int ground = group == 0 ? 6 : 13;
        int bigGround = group == 0 ? 9 : 13;
        List<byte[]> records = new ArrayList<>();
        // Settings: health bar, camera, health bonuses 2 and 3, bullet classes 5-7, patterns 1
        // and 2, speed bonus 1.
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(settings);
        // The settings block is raw bytes, not an entity record, and it goes first in the level
        // file.
        out.writeByte(0);
        out.writeShort(100);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        out.write(new byte[]{2, 3, 0, 0, 5, 6, 7, 1, 2, 0});
        out.writeShort(1);
        records.add(settings.toByteArray());
        // Enemy classes: id, sprite, animation, half size, health, bullet, aim, points, drop,
        // objective category, fire interval, first shot, speed.
        records.add(enemyClass(10, small, 0, 10, 2, 8, 0, 1, 0, 54, 40, 10, 512));
        records.add(enemyClass(11, small, 0, 10, 4, 8, 0, 2, 0, 48, 30, 5, 384));
        records.add(enemyClass(12, large, 0, 16, 8, 9, 1, 4, 0, 46, 25, 15, 256));
        records.add(enemyClass(2, small, 0, 10, 3, 0, 0, 1, 0, 0, 1, 0, 384));
        records.add(enemyClass(4, large, 0, 16, 6, 8, 2, 3, 0, 0, 45, 20, 320));
        records.add(enemyClass(35, large, 0, 16, 12, 0, 0, 5, 29, 0, 1, 0, 256));
        records.add(enemyClass(32, large, 1, 5, 3, 8, 1, 1, 0, 0, 35, 20, 0));
        records.add(enemyClass(46, group == 0 ? 5 : 10, 0, 28, 60, 9, 2, 50, 0, 0, 20, 10, 256));
        // This table holds one pickup class per level, indexed by level, so it needs eight
        // entries, all among powerup classes 20-31.
        int[] stagePickups = {21, 30, 26, 24, 22, 28, 23, 27};

        List<byte[]> stage = new ArrayList<>();
        stage.add(message(0, 4, 100 + level, 2));
        for (int i = 0; i < 4; i++) {
            // Paths alternate between 2 and 3, with wake times 10, 25, 40 and 55.
            stage.add(enemy(i % 2 == 0 ? 2 : 3, 10, 10 + i * 15, -1, 0));
        }
        stage.add(enemy(1, 2, 30, -1, 0));
        stage.add(rec(10, 0, 0, 120, -10, p(0, stagePickups[level]), p(10, 40)));
        addStage(records, stage, 20, 0, 0, 0, 0);

        // addStage has already copied these records into records, so clearing and reusing the list
        // leaves earlier stages intact.
        stage.clear();
        stage.add(message(1, 1, 110, 1));
        stage.add(enemy(6, 11, 5, -1, 0));
        stage.add(enemy(7, 11, 20, -1, 0));
        stage.add(enemy(4, 12, 30, -1, 0));
        stage.add(enemy(8, 35, 40, -1, 0));
        // Parent 4 is the stage child at index 4, the class 35 enemy; adding or removing a child
        // before it changes which enemy the guns ride.
        stage.add(gun(4, 32, 0, -12, 0, 2));
        stage.add(gun(4, 32, 0, 12, 0, 2));
        stage.add(enemy(5, 4, 50, -1, 0));
        stage.add(rec(36, 0, ground, 60, -20, p(5, 3, 8, 8, 10, 1), p(0, 40, 1, 20, 10, 0)));
        stage.add(rec(40, 0, bigGround, 180, -30, p(5, 10), p(10, 30)));
        stage.add(rec(24, 0, 0, 0, 0, p(), p(1, 60)));
        // This is the checkpoint stage, and its spawn point 120, 360 is the player's start
        // position in resource 39.
        addStage(records, stage, 20, 0, 0, 120, 360);

        stage.clear();
        // Level 0 gets three enemies and level 7 six, cycling paths 2, 3 and 4 with wake times 5,
        // 25, 45 and so on.
        for (int i = 0; i < 3 + level / 2; i++) {
            stage.add(enemy(new int[]{2, 3, 4}[i % 3], 10, 5 + i * 20, -1, 0));
        }
        stage.add(enemy(6, 11, 15, -1, 0));
        stage.add(enemy(7, 11, 35, -1, 0));
        // Class 20 in levels 1-4 and class 31 in levels 5-8.
        stage.add(rec(10, 0, 0, 60, -10, p(0, level < 4 ? 20 : 31), p(10, 30)));
        addStage(records, stage, 20, 0, 0, 0, 0);

        if (level == 3) {
            // Boss body (type 6) with two weak points (18) and two armour plates (41).
            stage.clear();
            stage.add(message(0, 4, 111, 1));
            stage.add(rec(6, 0, 5, 120, -60, p(0, 4, 3, 80, 7, 0), p(10, 20, 11, 90),
                    rec(2, 0, 0, 0, 0, p(0, 3, 1, -60, 2, -25, 3, 120, 4, 50), p())));
            for (int side = -1; side <= 1; side += 2) {
                // Side -1 and 1 place the weak points at x -40 and 40 and the plates at -20 and
                // 20.
                stage.add(rec(18, 0, 5, side * 40, 20, p(0, 2, 1, -10, 2, -10, 3, 20, 7, 1, 8, 8, 10, 1, 15, 1), p(0, 30, 1, 10)));
                stage.add(rec(41, 0, 5, side * 20, 30, p(0, 3, 1, -12, 2, -8, 3, 24, 4, 16, 5, 10, 7, 2, 8, 8, 15, 1), p(0, 40, 1, 25)));
            }
            addBossStage(records, stage);
        } else if (level == 7) {
            // Boss core (kind 46) with four guns that open it when they are gone.
            stage.clear();
            stage.add(message(0, 4, 111, 1));
            stage.add(enemy(9, 46, 20, -1, 0));
            for (int i = 0; i < 4; i++) {
                // Parent 1 is the core, and the offsets run -45, -15, 15 and 45.
                stage.add(gun(1, 32, (i - 1) * 30 - 15, 26, 60, 2));
            }
            addBossStage(records, stage);
        }
        // Levels 0-3 go to 50-53 and levels 4-7 to 62-65.
        write(level < 4 ? 50 + level : 62 + level - 4, join(records));
    }

    private static void addBossStage(List<byte[]> records, List<byte[]> stage) throws IOException {
        List<byte[]> boss = new ArrayList<>();
        // Value 7 is the number of children that follow this header flat, taken before they are
        // added.
        boss.add(rec(1, 0, 0, 0, 0, p(0, 1), p(0, 40, 4, 96, 7, stage.size())));
        boss.addAll(stage);
        records.addAll(boss);
    }

    /** A stage: the wait after it ends, when specials and shooting start, the map speed, the spawn point. */
    private static void addStage(List<byte[]> records, List<byte[]> children, int wait, int shooting, int specials, int spawnX,
            int spawnY) throws IOException {
        // Children follow the header flat rather than nested, and value 7 tells how many belong to
        // this stage.
        records.add(rec(1, 0, 0, 0, 0, p(0, 0), p(0, wait, 2, shooting, 3, specials, 4, 128, 5, spawnX, 6, spawnY, 7, children.size())));
        records.addAll(children);
    }

    private static byte[] enemyClass(int id, int sprite, int anim, int half, int health, int bullet, int aim, int points, int drop,
            int category, int interval, int first, int speed) throws IOException {
        return rec(4, id, sprite, 0, 0,
                p(0, 3, 1, -half, 2, -half, 3, half * 2, 4, half * 2, 5, health, 7, anim, 8, bullet, 10, aim, 12, points, 13, drop,
                        14, category),
                p(0, interval, 1, first, 2, speed));
    }

    /** An enemy on a path that wakes at its time, or with flags bit 2 when its parent wakes. */
    private static byte[] enemy(int path, int enemyClass, int time, int parent, int flags) throws IOException {
        return rec(8, 0, 0, 0, 0, p(0, path, 3, flags, 4, enemyClass, 15, parent), p(10, time));
    }

    /** A gun riding on the stage child at index parent, at an offset, open to fire after a delay. */
    private static byte[] gun(int parent, int enemyClass, int x, int y, int delay, int flags) throws IOException {
        return rec(8, 0, 0, x, y, p(0, 0, 3, flags, 4, enemyClass, 15, parent), p(13, delay));
    }

    private static byte[] message(int style, int align, int text, int time) throws IOException {
        return rec(30, 0, 15, 0, 0, p(0, style, 1, align), p(1, text, 2, 80, 10, time));
    }

    // ------------------------------------------------------------------ files

    private static void writePng(int id, BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        write(id, bytes.toByteArray());
    }

    private static void write(int id, byte[] data) throws IOException {
        Files.createDirectories(DIR);
        // This overwrites any earlier file with the same id.
        Files.write(DIR.resolve(String.valueOf(id)), data);
    }
}
