package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test run in MicroEmulator's headless mode, then stops its
 * frame loop so that the tests run frames themselves, with a clock of their own, pressing keys
 * through the canvas as the phone does and painting each frame.
 */
final class Phone {
    /**
     * Key codes as the canvas receives them.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameMIDlet midlet;
    static MainCanvas canvas;
    private static long now;
    private static Image screen;

    /**
     * Runs once per test run: later calls return at once, so every test shares the MIDlet and its
     * statics.
     */
    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[]{"--usesystemclassloader", "unnamed.GameMIDlet", "--propertiesjad", "game.jad"});
        // Waits up to 100 × 50 ms, 5 s, for the canvas to show and the game state to leave 0.
        for (int i = 0; i < 100 && (canvas == null || state() == 0); i++) {
            Thread.sleep(50);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof MainCanvas) {
                canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        // The loop has run the first frame, which loads the font; from here the tests run frames.
        set(MainCanvas.class, canvas, "running", Boolean.FALSE);
        // Gives the loop thread time to see running set to false before the tests drive frames.
        Thread.sleep(200);
        screen = Image.createImage(352, 416);
        // From here the clock moves only through frames(), 50 ms a frame, so timing does not
        // depend on the machine.
        now = System.currentTimeMillis();
    }

    /** Starts the phone and, unless a test has done so already, goes through the first start. */
    static void boot() throws Exception {
        start();
        // scenes[0] stays null until the first start has been passed.
        if (GameMain.scenes[0] == null) {
            press(FIRE, 5);
            frames(6);
        }
    }

    /** Runs frames 50 ms apart, painting each. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            now += 50;
            canvas.frame(now);
            canvas.paint(screen.getGraphics());
        }
    }

    /** Presses and releases a key, one frame apart. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        // Released a frame later, so the press is an edge seen on a frame of its own.
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Closes the game as the phone does, then starts it again past the four splashes. The
     * statics that a new process would have fresh are reset by hand.
     */
    static void reopen() throws Exception {
        midlet.destroyApp(true);
        GameMain.currentLevel = -1;
        set(GameMain.class, null, "menuWidgetCount", new Integer(0));
        set(GameMain.class, null, "powerupClassCount", new Integer(0));
        set(GameMain.class, null, "splashImages", new ObjectTile[4]);
        canvas.game.restart();
        frames(1);
        press(FIRE, 4);
    }

    /** Starts a level as level select does and runs its loading and intro. */
    static void playLevel(int level) throws Exception {
        GameMain.levelIndex = level;
        GameMain.startLevel(false);
        frames(6);
        press(FIRE);
        // Gives the intro at most 30 frames to hand over to play, which is playState 0.
        for (int i = 0; i < 30 && GameMain.playState != 0; i++) {
            frames(1);
        }
    }

    static int state() throws Exception {
        return ((Integer) get(GameMain.class, null, "state")).intValue();
    }

    static Object get(Class owner, Object target, String name) throws Exception {
        // getDeclaredField finds only fields the owner itself declares, not inherited ones;
        // setAccessible reaches private ones, and statics take a null target.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The last error the game logged, or null. */
    static String lastError() throws Exception {
        return (String) get(ErrorLogger.class, null, "lastError");
    }
}
