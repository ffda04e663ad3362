package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the MIDP Graphics that the game draws with: the screen's in paint, or an off-screen
 * image's. Anchor 0 means top-left, as the game passes it; MIDP itself wants the explicit bits.
 */
public final class GameCanvas {
    /**
     * This is null until setGraphics is called, and every method here draws through it.
     */
    private Graphics g;

    public void setGraphics(Graphics graphics) {
        g = graphics;
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    public void drawImage(ObjectTile tile, int x, int y, int anchor) {
        // Any non-zero anchor is passed through to MIDP unchanged as its own anchor bits.
        g.drawImage(tile.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawWindow(GameWindow window, int x, int y, int anchor) {
        g.drawImage(window.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws part of an image with its top-left corner at x,y, turned by a MIDP Sprite transform.
     */
    void drawRegion(Image image, int sx, int sy, int width, int height, int transform, int x, int y) {
        // The anchor is always top-left, so x,y is the corner of the region after the transform.
        // Layer works out that corner itself.
        g.drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text in the phone's own font; used for the error overlay, which must not depend on
     * the game's bitmap font having loaded.
     */
    void drawString(String text, int x, int y) {
        // The anchor is always top-left, so the text's top-left corner sits at x,y.
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
