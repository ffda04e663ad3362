package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One loaded image. MIDP's Image class is final, so the game keeps its images in this holder.
 */
public final class ObjectTile {
    final Image image;

    ObjectTile(Image image) {
        this.image = image;
    }
}
