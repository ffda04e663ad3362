package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds through MMAPI and vibrates through the Display. Sounds that start on
 * a channel replace what the channel plays. Where the phone has no sound device a player that
 * fails to load or start is skipped, and the game goes on without it.
 */
public final class SoundManager {
    private static SoundManager instance;
    /** The display of the running MIDlet, set when it starts. */
    static Display display;

    /**
     * One player per sound id, ids 0 to 31.
     */
    private final Player[] players = new Player[32];
    /**
     * The player each channel last started, channels 0 to 3.
     */
    private final Player[] channels = new Player[4];
    private SoundLoader loader;
    private int channel;
    private int volume = 100;
    private int loopCount = 1;
    private boolean enabled = true;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public static boolean isVibrationSupported() {
        // vibrate(0) switches vibration off and returns false where the phone cannot control it.
        return display != null && display.vibrate(0);
    }

    public void vibrate(int milliseconds) {
        if (display != null) {
            display.vibrate(milliseconds);
        }
    }

    /** The channel that the next sounds play on. */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    /** The volume of the next sounds, 0 to 100. */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setLoader(SoundLoader loader) {
        this.loader = loader;
    }

    /** How often the next sound plays; -1 repeats it until it is stopped. */
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void load(int id) {
        try {
            players[id] = loader.createPlayer(id);
        } catch (Exception exception) {
            // A sound that fails to load leaves its slot empty, so play skips it.
            players[id] = null;
        }
    }

    public void play(int id) {
        if (!enabled || players[id] == null) {
            return;
        }
        // Stops the channel's current sound first. Replaying the same sound on its channel
        // therefore restarts it from the beginning.
        stop(channels[channel]);
        try {
            Player player = players[id];
            player.setLoopCount(loopCount);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
            // A channel records a player only once it has started.
            channels[channel] = player;
        } catch (Exception exception) {
            channels[channel] = null;
        }
    }

    public void stopAll() {
        for (int i = 0; i < channels.length; i++) {
            stop(channels[i]);
            channels[i] = null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Turning sound back on does not restart what was stopped.
        if (!enabled) {
            stopAll();
        }
    }

    private static void stop(Player player) {
        try {
            if (player != null) {
                player.stop();
                // Rewinds the player so that its next start plays from the beginning.
                player.setMediaTime(0);
            }
        } catch (Exception exception) {
            // A player that cannot stop has already ended.
        }
    }
}
