/*
 * Stand-in part of the playback engine behind RadioPlayer: sets a player's volume. The engine has
 * one volume for both channels: their mean.
 */
package unnamed;

import com.brarifen.radio.RadioPlayer;

public final class VolumeTask implements Runnable {
    private final RadioPlayer player;
    private final float left, right;

    public VolumeTask(RadioPlayer player, float left, float right) {
        this.player = player;
        this.left = left;
        this.right = right;
    }

    @Override
    public void run() {
        player.internalPlayer.setVolume((left + right) / 2f);
    }
}
