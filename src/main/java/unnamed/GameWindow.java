package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An off-screen image that can be drawn into through its Graphics and then drawn to the screen,
 * as the tile map does with its ring buffer of tiles.
 */
public final class GameWindow {
    public final Image image;

    GameWindow(int width, int height) {
        // The image is mutable, so it can be drawn into. Width and height must both be above zero.
        image = Image.createImage(width, height);
    }
}
