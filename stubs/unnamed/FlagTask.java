/*
 * Stand-in part of the playback engine behind RadioPlayer: a player setting that is on or off;
 * the one used (tag 1) is looping.
 */
package unnamed;

import com.brarifen.radio.RadioPlayer;

public final class FlagTask implements Runnable {
    private final RadioPlayer player;
    private final boolean on;

    public FlagTask(RadioPlayer player, boolean on, byte tag) {
        this.player = player;
        this.on = on;
    }

    @Override
    public void run() {
        player.internalPlayer.setLooping(on);
    }
}
