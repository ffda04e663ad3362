package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/**
 * The MIDlet: shows the game's canvas and passes the phone's pause, resume and exit on to the
 * game.
 */
public final class GameMIDlet extends SDKMIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again on resume after pauseApp. This guard keeps the one canvas and does
        // not start it twice.
        if (canvas == null) {
            SoundManager.display = Display.getDisplay(this);
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        // The canvas exists here, since startApp has already run.
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
