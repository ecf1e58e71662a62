/*
 * Stand-in part of the playback engine behind RadioPlayer: time units and the device line of the
 * engine's log.
 */
package unnamed;

import android.os.Build;

public final class MediaUtil {
    /** A time that is not known. */
    public static final long TIME_UNSET = -9223372036854775807L;
    public static final String DEVICE_INFO = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    private MediaUtil() {
    }

    public static long msToUs(long ms) {
        return ms == TIME_UNSET ? ms : ms * 1000L;
    }

    static long usToMs(long us) {
        return us == TIME_UNSET ? us : us / 1000L;
    }
}
