package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Makes a player for a numbered sound resource; the sounds are WAV files.
 */
public final class SoundLoader {
    Player createPlayer(int resourceId) throws Exception {
        Player player = Manager.createPlayer(new ByteArrayInputStream(DataReader.loadBytes(resourceId)), "audio/x-wav");
        // Realizing and prefetching here keeps the loading delay out of play. A failure throws to
        // SoundManager.load, which keeps no player.
        player.realize();
        player.prefetch();
        return player;
    }
}
