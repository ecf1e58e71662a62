/*
 * Stand-in part of the playback engine behind RadioPlayer: a command posted to the main looper
 * for a player; it is dropped if the player was released before it ran.
 */
package unnamed;

import com.brarifen.radio.RadioPlayer;

public final class BoundTask implements Runnable {
    private final RadioPlayer player;
    private final Runnable action;

    public BoundTask(RadioPlayer player, Runnable action, byte tag) {
        this.player = player;
        this.action = action;
    }

    @Override
    public void run() {
        if (!player.released) action.run();
    }
}
