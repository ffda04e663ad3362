package unnamed;

/**
 * Keeps the last error that the game caught, prints it, and draws it over the screen so that a
 * fault on a phone without a console can still be read.
 */
public final class ErrorLogger {
    private static String lastError;

    public static void log(Exception exception, String where) {
        // Only the latest error is kept. An earlier one is overwritten and is no longer drawn.
        lastError = where + ": " + exception;
        System.out.println(lastError);
        exception.printStackTrace();
    }

    public static void paint(GameCanvas g) {
        if (lastError != null) {
            // Widens the clip to 352 by 416, so a clip left by earlier drawing cannot hide the
            // message.
            g.setClip(0, 0, 352, 416);
            g.setColor(0xff0000);
            g.drawString(lastError, 2, 2);
        }
    }
}
