/*
 * Stand-in part of the playback engine behind RadioPlayer: seeks a player's engine.
 */
package unnamed;

import com.brarifen.radio.RadioPlayer;

public final class SeekTask implements Runnable {
    private final RadioPlayer player;
    private final long positionMs;

    public SeekTask(RadioPlayer player, long positionMs) {
        this.player = player;
        this.positionMs = positionMs;
    }

    @Override
    public void run() {
        player.internalPlayer.seekTo(positionMs);
    }
}
