package unnamed;

/**
 * A page that takes over the whole screen (game state 17) until it stops running.
 */
public abstract class Screen {
    /**
     * Screen.java
     */
    public abstract void loadData(byte[] data);

    public abstract void setFonts(Object[] fonts);

    public abstract boolean hasContent();

    /** Starts the page; it runs until the player closes it. */
    public abstract void start();

    /**
     * While this is true the page keeps the whole screen; false hands it back to the game.
     */
    public abstract boolean isRunning();

    public abstract void update();

    public abstract void paint(GameCanvas g);

    public abstract void keyPressed(int key);
}
