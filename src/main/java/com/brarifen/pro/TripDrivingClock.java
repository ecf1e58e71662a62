/*
 * Adds driving time to TripSession from the timestamps of successive GPS fixes. The previous fix
 * time and moving flag are static and shared by all callers, and reset() clears them so the next
 * fix starts fresh. Intervals count only when at least one end is moving at 5 km/h or more.
 */
package com.brarifen.pro;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

/** Converts only monotonic GPS intervals into driving time. */
public final class TripDrivingClock {
    private static final long MAX_INTERVAL_NS = 15L * 1_000_000_000L;

    private static final float MOVING_KMH = 5f;

    private static long previousAt;
    private static boolean previousMoving;

    private TripDrivingClock() {}

    public static void accept(Context context, Location location) {
        float kmh = SatelliteSpeed.kmh(location);
        if (!Float.isFinite(kmh)) return;
        long at = location.getElapsedRealtimeNanos();
        // Fixes that are not newer than the previous one are dropped without changing the stored
        // state.
        if (at <= previousAt) return;
        boolean moving = kmh >= MOVING_KMH;
        long delta = elapsed(previousAt, previousMoving, at, moving);
        // The state updates even when delta is 0, so a long gap or a stop starts a fresh interval.
        previousAt = at; previousMoving = moving;
        if (delta <= 0L) return;
        TripArchive.onDriving(context);
        boolean first = TripSession.drivingMillis == 0L;
        TripSession.drivingMillis += delta;
        // The session is saved on the first accumulated time and then at most once every 30
        // seconds.
        if (first || SystemClock.elapsedRealtime() - TripSession.lastSaved >= 30_000L)
            TripSession.save();
    }

    /**
     * For example, a moving fix at 10 s followed by a stopped fix at 12 s returns 2000 ms. The
     * result is 0 for the first fix, a gap over 15 s, or two stopped ends.
     */
    static long elapsed(long previousNs, boolean previousMoving, long currentNs, boolean currentMoving) {
        long delta = currentNs - previousNs;
        return previousNs <= 0L || delta <= 0L || delta > MAX_INTERVAL_NS
                || (!previousMoving && !currentMoving) ? 0L : delta / 1_000_000L;
    }

    static void reset() {
        previousAt = 0L;
        previousMoving = false;
    }
}
