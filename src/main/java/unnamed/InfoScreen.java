/*
 * Shows a scrolling text page: loadData decodes the bytes and drops any earlier wrapping, paint
 * wraps the text lazily with fonts[0] (so setFonts must come first), and update feeds held up and
 * down repeats into keyPressed.
 */
package unnamed;

/**
 * The information page: the UTF-8 text of resource 13, where '|' breaks a line, wrapped to the
 * screen. Up and down scroll it; fire or a soft key closes it.
 */
public final class InfoScreen extends Screen {
    private final int width;
    private final int height;
    private TextBuffer text = new TextBuffer();
    private short[] lines;
    private Object[] fonts;
    private int top;
    private boolean running;

    public InfoScreen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void loadData(byte[] data) {
        try {
            text = new TextBuffer(new String(data, "UTF-8").trim());
        } catch (Exception exception) {
            ErrorLogger.log(exception, "InfoScreen");
        }
        // Clearing lines makes the next paint wrap the new text again; if decoding fails, the old
        // text stays.
        lines = null;
    }

    public void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    public boolean hasContent() {
        return text.length > 0;
    }

    public void start() {
        running = true;
        // top counts from 1 because lines[0] holds the line count, which bounds scrolling below.
        top = 1;
    }

    public boolean isRunning() {
        return running;
    }

    public void update() {
        if (InputHandler.isRepeated(513)) {
            keyPressed(1);
        } else if (InputHandler.isRepeated(32770)) {
            keyPressed(2);
        }
    }

    public void keyPressed(int key) {
        // Bit 4 is fire, bits 5 and 6 the soft keys, and bit 12 the digit 5.
        if ((key & (16 | 4096 | 32 | 64)) != 0) {
            running = false;
        } else if ((key & 513) != 0 && top > 1) {
            top--;
        } else if ((key & 32770) != 0 && lines != null && top < lines[0]) {
            top++;
        }
    }

    public void paint(GameCanvas g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Renderer.setFont(fonts[0]);
        Renderer.setGraphics(g);
        if (lines == null) {
            lines = Renderer.wrapText(text, null, width - 20, (short) '|');
        }
        // With 30 lines, top 25, height 200 and line height 18, this gives min(6, 10), so 6 lines
        // are drawn.
        int visible = Math.min(lines[0] - top + 1, (height - 20) / Renderer.getLineHeight());
        Renderer.drawWrapped(text, lines, top, visible, 10, 10, 0);
    }
}
