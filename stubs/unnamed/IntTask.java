/*
 * Stand-in part of the playback engine behind RadioPlayer: a player command with a number; the one
 * used (tag 3) seeks to that many milliseconds.
 */
package unnamed;

import com.brarifen.radio.RadioPlayer;

public final class IntTask implements Runnable {
    private final RadioPlayer player;
    private final int value;

    public IntTask(RadioPlayer player, int value, byte tag) {
        this.player = player;
        this.value = value;
    }

    @Override
    public void run() {
        player.internalPlayer.seekTo(value);
    }
}
