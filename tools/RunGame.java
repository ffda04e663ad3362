import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's phone window (the README's start command runs it). The
 * emulator's Exit and its window's close button end the Java process without calling the
 * MIDlet's destroyApp, which a phone calls when it closes a game; this launcher calls it as the
 * process ends, so that the game saves as it does on a phone.
 */
public class RunGame {
    public static void main(String[] args) throws Exception {
        // Registered before the emulator starts, because its Exit may end the process at any point
        // after that.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // No MIDlet may be running yet, leaving nothing to save.
            if (midlet != null) {
                try {
                    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }));
        org.microemu.app.Main.main(args);
    }
}
