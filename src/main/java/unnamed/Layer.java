package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A sprite: modules are rectangles of its image, frames place modules around an origin, and
 * animations are runs of frames. Transform flags: 1 mirrors across the origin's vertical line, 2
 * across its horizontal line, and 4 then turns the result a quarter clockwise about the origin.
 * All sprites draw to one target, set once per paint and by the tile map for its buffer.
 */
public final class Layer {
    // The MIDP Sprite transform for each combination of the flags above.
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * This is shared by every sprite, so setting it for one sprite redirects all of them.
     */
    private static GameCanvas target;
    /** The box that measureFrame found: left, top, right, bottom. */
    static int[] bounds = new int[4];

    int flags;
    ObjectTile[] images;
    // Per module: x, y, width and height in the image.
    private short[] modules;
    // Per frame part: module, x and y offset. Frame f has the parts frameStart[f] to
    // frameStart[f+1]-1.
    private short[] parts;
    private short[] frameStart;
    // The frames of animation a stand at animStart[a] to animStart[a+1]-1.
    private short[] animFrames;
    private short[] animStart;

    /**
     * Reads the flags, the module count and modules, the frame count and the frameStart table
     * (one more entry than frames), the parts, then the animations in the same way.
     */
    public void load(DataReader data) throws IOException {
        // The byte is masked so that flags read as 0 to 255.
        flags = data.read() & 0xff;
        // Each module takes four shorts.
        modules = GameMain.readShorts(data, data.nextShort() << 2, null);
        frameStart = GameMain.readShorts(data, data.nextShort() + 1, null);
        // The last frameStart entry is the total part count. Each part takes three shorts.
        parts = GameMain.readShorts(data, frameStart[frameStart.length - 1] * 3, null);
        animStart = GameMain.readShorts(data, data.nextShort() + 1, null);
        animFrames = GameMain.readShorts(data, animStart[animStart.length - 1], null);
    }

    /** Reads the images from a stream: a count, then each image as a length and PNG bytes. */
    public void loadImages(DataReader data) throws IOException {
        // The count is read unsigned, from 0 to 255. Only images[0] is ever drawn.
        images = new ObjectTile[data.read() & 0xff];
        for (int i = 0; i < images.length; i++) {
            byte[] png = GameMain.readBytes(data, data.nextInt(), null);
            images[i] = new ObjectTile(Image.createImage(png, 0, png.length));
        }
    }

    public void release() {
        // Drawing after this needs loadImages to be called again.
        images = null;
    }

    static void setGraphics(GameCanvas g) {
        target = g;
    }

    int getFrameCount(int anim) {
        // anim must be less than animStart.length - 1.
        return animStart[anim + 1] - animStart[anim];
    }

    /** The frame that stands at position index of an animation. */
    int getFrameModule(int anim, int index) {
        return animFrames[animStart[anim] + index];
    }

    void drawFrame(int anim, int index, int x, int y, int flags) {
        drawFrame(getFrameModule(anim, index), x, y, flags);
    }

    void drawFrame(int frame, int x, int y, int flags) {
        // frameStart counts parts, and each part is three shorts, hence the factor of 3.
        for (int p = frameStart[frame] * 3; p < frameStart[frame + 1] * 3; p += 3) {
            drawPart(parts[p], parts[p + 1], parts[p + 2], x, y, flags);
        }
    }

    void drawModule(int module, int x, int y, int flags) {
        drawPart(module, 0, 0, x, y, flags);
    }

    /** Draws a frame so that its box stands on x,y as the MIDP anchor bits say. */
    void drawAligned(int frame, int x, int y, int flags, int anchor) {
        measureFrame(frame, 0, 0, flags);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // Anchor bit 8 is right and bit 1 is horizontal centre, otherwise left. Bit 32 is bottom
        // and bit 2 is vertical centre, otherwise top. For example, a box from -5 to 15 centred on
        // x gives x -= -5 + 20/2 = 5.
        x -= (anchor & 8) != 0 ? bounds[2] : (anchor & 1) != 0 ? bounds[0] + width / 2 : bounds[0];
        y -= (anchor & 32) != 0 ? bounds[3] : (anchor & 2) != 0 ? bounds[1] + height / 2 : bounds[1];
        drawFrame(frame, x, y, flags);
    }

    /** Puts the box of a frame drawn at x,y into bounds. */
    void measureFrame(int frame, int x, int y, int flags) {
        // The box starts inverted, so the first part sets it.
        bounds[0] = bounds[1] = Integer.MAX_VALUE;
        bounds[2] = bounds[3] = Integer.MIN_VALUE;
        for (int p = frameStart[frame] * 3; p < frameStart[frame + 1] * 3; p += 3) {
            int m = parts[p] << 2;
            // Mirroring can swap which corner is top-left, so both corners are transformed and
            // then min and max are taken.
            int x1 = transformX(parts[p + 1], parts[p + 2], flags);
            int y1 = transformY(parts[p + 1], parts[p + 2], flags);
            int x2 = transformX(parts[p + 1] + modules[m + 2], parts[p + 2] + modules[m + 3], flags);
            int y2 = transformY(parts[p + 1] + modules[m + 2], parts[p + 2] + modules[m + 3], flags);
            bounds[0] = Math.min(bounds[0], x + Math.min(x1, x2));
            bounds[1] = Math.min(bounds[1], y + Math.min(y1, y2));
            bounds[2] = Math.max(bounds[2], x + Math.max(x1, x2));
            bounds[3] = Math.max(bounds[3], y + Math.max(y1, y2));
        }
        // A frame without parts leaves the box inverted. It becomes the single point x,y.
        if (bounds[0] > bounds[2]) {
            bounds[0] = bounds[2] = x;
            bounds[1] = bounds[3] = y;
        }
    }

    private void drawPart(int module, int dx, int dy, int x, int y, int flags) {
        int m = module << 2;
        int x1 = transformX(dx, dy, flags);
        int y1 = transformY(dx, dy, flags);
        int x2 = transformX(dx + modules[m + 2], dy + modules[m + 3], flags);
        int y2 = transformY(dx + modules[m + 2], dy + modules[m + 3], flags);
        // For example, a module 10 wide at dx 2 with flag 1 has corners at -2 and -12, so it is
        // drawn from x-12.
        target.drawRegion(images[0].image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3], TRANSFORMS[flags & 7],
                x + Math.min(x1, x2), y + Math.min(y1, y2));
    }

    private static int transformX(int x, int y, int flags) {
        if ((flags & 4) != 0) {
            // A quarter turn clockwise, with y pointing down, maps x,y to -y,x. When flag 2 is
            // also set, the earlier mirror turns this into y,x.
            return (flags & 2) != 0 ? y : -y;
        }
        return (flags & 1) != 0 ? -x : x;
    }

    private static int transformY(int x, int y, int flags) {
        if ((flags & 4) != 0) {
            return (flags & 1) != 0 ? -x : x;
        }
        return (flags & 2) != 0 ? -y : y;
    }
}
