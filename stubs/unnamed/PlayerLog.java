/*
 * Stand-in part of the playback engine behind RadioPlayer: the engine's log.
 */
package unnamed;

import android.util.Log;

public final class PlayerLog {
    private PlayerLog() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
