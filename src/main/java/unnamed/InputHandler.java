package unnamed;

/**
 * Key state as bit masks: bits 0-6 are up, down, left, right, fire and the two soft keys, bits
 * 7-16 the digit keys 0-9, and bits 17 and 18 the star and pound keys. A check with a mask is
 * true when any key of the mask matches. The frame loop records presses and releases before it
 * calls update, and ends each frame with endFrame.
 */
public final class InputHandler {
    // Frames a key must be held before it starts repeating, and the frames between repeats.
    private static final int REPEAT_DELAY = 8;
    private static final int REPEAT_RATE = 3;

    private static int held;
    private static int pressed;
    private static int released;
    private static int repeated;
    /**
     * One counter is shared by all keys, so any new press restarts the repeat delay for every held
     * key.
     */
    private static int heldFrames;

    static void keyDown(int bit) {
        held |= bit;
        pressed |= bit;
        heldFrames = 0;
    }

    static void keyUp(int bit) {
        held &= ~bit;
        released |= bit;
    }

    /** True in the frame in which a key of the mask went down. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** True in the frames in which a key of the mask, held down, repeats. */
    public static boolean isRepeated(int mask) {
        return (repeated & mask) != 0;
    }

    /** True in the frame in which a key of the mask came up. */
    public static boolean isReleased(int mask) {
        return (released & mask) != 0;
    }

    /** True while a key of the mask is down. */
    static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /**
     * Drops the edges of this frame, so that no later check sees them, and restarts the repeat
     * delay. GameMain calls it with 1 once a soft key has been handled.
     */
    public static void reset(int mode) {
        // mode does not change what is cleared.
        pressed = 0;
        released = 0;
        repeated = 0;
        heldFrames = 0;
    }

    /**
     * Clears this frame's edges and works out which held keys repeat in the next frame.
     */
    static void endFrame() {
        // This frame's edges are cleared before the repeats are worked out, so the repeats belong
        // to the next frame only.
        pressed = 0;
        released = 0;
        repeated = 0;
        // With a delay of 8 and a rate of 3, repeats fall when heldFrames reaches 8, 11, 14 and so
        // on. Every key held at that moment repeats.
        if (held != 0 && ++heldFrames >= REPEAT_DELAY && (heldFrames - REPEAT_DELAY) % REPEAT_RATE == 0) {
            repeated = held;
        }
    }
}
