package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the frame loop: it restarts the game once, then each frame hands
 * the keys pressed since the last frame to InputHandler and the game, updates the game and
 * paints it. Key events come from the phone's thread and wait in a queue until the next frame.
 */
final class MainCanvas extends Canvas implements Runnable {
    // 20 frames a second.
    private static final int FRAME_MILLIS = 50;

    final GameMain game = new GameMain();
    private final GameCanvas screen = new GameCanvas();
    // Bits of pressed keys, and negated bits of released keys, in the order they came.
    private final int[] keyEvents = new int[32];
    private int keyEventCount;
    private volatile boolean running;

    MainCanvas() {
        setFullScreenMode(true);
    }

    void start() {
        synchronized (game) {
            game.restart();
        }
        running = true;
        new Thread(this).start();
    }

    /** Ends the frame loop and saves the game, as the phone closes it. */
    void stop() {
        running = false;
        synchronized (game) {
            game.saveGame();
        }
    }

    void pause() {
        synchronized (game) {
            game.onPause();
        }
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            frame(now);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /** One frame: the queued keys, then the game's update for the time now. */
    void frame(long now) {
        synchronized (game) {
            synchronized (keyEvents) {
                for (int i = 0; i < keyEventCount; i++) {
                    if (keyEvents[i] > 0) {
                        InputHandler.keyDown(keyEvents[i]);
                        game.keyPressed(keyEvents[i]);
                    } else {
                        InputHandler.keyUp(-keyEvents[i]);
                        game.keyReleased(-keyEvents[i]);
                    }
                }
                keyEventCount = 0;
            }
            game.update(now);
            InputHandler.endFrame();
        }
    }

    protected void paint(Graphics g) {
        synchronized (game) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            screen.setGraphics(g);
            game.paint(screen);
        }
    }

    protected void keyPressed(int keyCode) {
        queue(toBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        queue(-toBit(keyCode));
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        synchronized (game) {
            game.onResume();
        }
    }

    private void queue(int event) {
        synchronized (keyEvents) {
            if (event != 0 && keyEventCount < keyEvents.length) {
                keyEvents[keyEventCount++] = event;
            }
        }
    }

    /**
     * The InputHandler bit of a MIDP key code: digits 0-9 are bits 7-16, star and pound 17 and
     * 18, the soft keys 5 and 6, and the game actions up, down, left, right and fire 0-4.
     */
    private int toBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0 + 7;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 131072;
            case KEY_POUND:
                return 262144;
            case -6:
                return 32;
            case -7:
                return 64;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }
}
