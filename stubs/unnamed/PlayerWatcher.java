/*
 * Stand-in part of the playback engine behind RadioPlayer: a watcher RadioPlayer keeps for itself
 * (tag 1); it is not attached to the engine, so it is told nothing.
 */
package unnamed;

import com.brarifen.radio.RadioPlayer;

public final class PlayerWatcher {
    public final RadioPlayer player;

    public PlayerWatcher(RadioPlayer player, byte tag) {
        this.player = player;
    }
}
