/*
 * Keeps the last good GPS position in private preferences so a map can open centred where the car
 * last was. remember filters and throttles fixes before storing them as a "lat,lng" string, and
 * centre parses that string back, falling back to the caller's coordinates when nothing valid is
 * stored.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

/** Locally stored last accurate GPS fix. */
public final class MapLastFix {
    private static final String KEY = "last_map_fix_v1";
    /**
     * previous and savedAt live only in memory, so after a process restart the first qualifying
     * fix is always written.
     */
    private static Location previous;
    private static long savedAt;

    public static double[] centre(Context context, double fallbackLat, double fallbackLng) {
        SharedPreferences prefs = prefs(context);
        String saved = prefs.getString(KEY, "");
        int comma = saved.indexOf(',');
        // comma > 0 rejects an empty value and one starting with a comma; a malformed number also
        // drops to the fallback.
        if (comma > 0) try {
            double lat = Double.parseDouble(saved.substring(0, comma));
            double lng = Double.parseDouble(saved.substring(comma + 1));
            if (valid(lat, lng)) return new double[] { lat, lng };
        } catch (NumberFormatException ignored) {
        }
        return new double[] { fallbackLat, fallbackLng };
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_map_local", Context.MODE_PRIVATE);
    }

    public static synchronized void remember(Context context, Location fix) {
        if (fix == null || !"gps".equals(fix.getProvider()) || !fix.hasAccuracy()
                || !Float.isFinite(fix.getAccuracy()) || fix.getAccuracy() < 0f
                || fix.getAccuracy() > 100f || !valid(fix.getLatitude(), fix.getLongitude()))
            return;
        long now = SystemClock.elapsedRealtime();
        // The fix time in nanoseconds since boot is turned into milliseconds to compare with
        // elapsedRealtime; a fix older than 6 s or dated in the future is ignored.
        long age = now - fix.getElapsedRealtimeNanos() / 1_000_000L;
        if (age < 0 || age > 6_000) return;
        // Writes at most once every 5 s, and only for newer fixes that moved at least 8 m.
        if (previous != null && (fix.getElapsedRealtimeNanos() <= previous.getElapsedRealtimeNanos()
                || now - savedAt < 5_000 || previous.distanceTo(fix) < 8f)) return;
        previous = new Location(fix);
        savedAt = now;
        prefs(context).edit().putString(KEY, fix.getLatitude() + "," + fix.getLongitude()).apply();
    }

    private static boolean valid(double lat, double lng) {
        return Double.isFinite(lat) && Double.isFinite(lng)
                && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }
}
