/*
 * Accumulates the count, sum and peak of GPS speed samples for the trip in progress. The values
 * are kept in memory and checkpointed to the TripArchive preferences so a restarted process can
 * resume them. sample() feeds the accumulator, checkpoint() persists it after changes, and close()
 * returns the finished accumulator while starting a new generation. addToLatest appends its speeds
 * to the newest archived trip, and clearFinished drops the stored copy unless a newer generation
 * replaced it. The archive helpers read the "last5" JSON list and keep at most five trips from the
 * last 24 hours.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/** Recoverable active-trip accumulator. */
final class DrivingTripStats {
    /**
     * The stored generation lets clearFinished tell a finished trip's saved data from a newer
     * trip's data.
     */
    private static final String TOKEN = "driving_active_generation";
    private static final String COUNT = "driving_active_count";
    private static final String SUM = "driving_active_sum_kph";
    private static final String PEAK = "driving_active_peak_kph";
    private static final long HISTORY_WINDOW_MILLIS = 24L * 60L * 60L * 1000L;
    static final class Stats {
        final long generation; long count; double sum, peak;
        int archiveOverride = -1;
        Stats(long g, long c, double s, double p) { generation = g; count = c; sum = s; peak = p; }
        boolean hasSpeed(){ return count > 0 && Double.isFinite(sum) && sum > 0
                && Double.isFinite(peak) && peak > 0; }
    }
    /**
     * current is loaded lazily. dirty is set by sample() and cleared by checkpoint() and close().
     */
    private static Stats current; private static boolean dirty;

    /**
     * The old accumulator stays in preferences until clearFinished removes it. dirty is reset, so
     * the empty new generation is not written until a sample arrives.
     */
    static synchronized Stats close(Context context) {
        SharedPreferences p = prefs(context); Stats old = active(p);
        current = new Stats(old.generation + 1, 0, 0, 0); dirty = false; return old;
    }

    /** Persists the active accumulator tagged with its generation. */
    static synchronized void checkpoint(Context context) {
        if (!dirty) return; SharedPreferences p = prefs(context);
        // The sum is stored as raw double bits in a long to keep full precision. The peak is
        // stored only as a float.
        p.edit().putLong(TOKEN, current.generation).putLong(COUNT, current.count)
                .putLong(SUM, Double.doubleToRawLongBits(current.sum))
                .putFloat(PEAK, (float) current.peak)
                .apply(); dirty = false;
    }

    /** Removes the persisted accumulator only if it still belongs to the given generation. */
    static void clearFinished(SharedPreferences p, SharedPreferences.Editor e, Stats s) {
        if (p.contains(TOKEN) && p.getLong(TOKEN, 0) == s.generation)
            e.remove(TOKEN).remove(COUNT).remove(SUM).remove(PEAK);
    }

    /** Appends the average and peak speed to the newest archived trip. */
    static void addToLatest(JSONArray trips, Stats s) {
        JSONArray t = trips.optJSONArray(0);
        if(t == null || !s.hasSpeed()) return;
        // put only fails on non-finite numbers, which hasSpeed together with count > 0 rules out.
        try { t.put(s.sum / s.count); t.put(s.peak); } catch (JSONException e) {
            throw new IllegalStateException("Validated trip speed was invalid", e); }
    }

    /** Lazily loads the active accumulator from preferences. */
    private static Stats active(SharedPreferences p) {
        // When nothing is stored, the accumulator starts at generation 0 with zero values.
        if (current == null) current = new Stats(p.getLong(TOKEN, 0), p.getLong(COUNT, 0),
                Double.longBitsToDouble(p.getLong(SUM, 0)), p.getFloat(PEAK, 0f));
        return current;
    }
    private static SharedPreferences prefs(Context context) { return TripArchive.prefs(context); }
    /**
     * The archive is rewritten only when filtering removed entries.
     */
    static void prune(SharedPreferences p) {
        JSONArray old = readArchive(p), keep = retained(old, System.currentTimeMillis());
        if (keep.length() != old.length()) p.edit().putString("last5", keep.toString()).apply();
    }
    static JSONArray completed(SharedPreferences p) {
        return retained(readArchive(p), System.currentTimeMillis()); }
    static JSONArray readArchive(SharedPreferences p) {
        // Unparseable stored text is treated as an empty archive.
        try { return new JSONArray(p.getString("last5", "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }
    /**
     * Keeps entries with at least three fields and a positive timestamp newer than the cutoff; a
     * trip saved 25 hours ago is dropped. The kept trips are sorted newest first and cut to five.
     */
    static JSONArray retained(JSONArray trips, long now) {
        long cutoff = now - HISTORY_WINDOW_MILLIS; ArrayList<JSONArray> keep = new ArrayList<>();
        for (int i = 0; i < trips.length(); i++) { JSONArray trip = trips.optJSONArray(i);
            if (trip == null || trip.length() < 3) continue;
            long saved = trip.optLong(0, 0); if (saved > 0 && saved > cutoff) keep.add(trip); }
        keep.sort((a, b) -> Long.compare(b.optLong(0), a.optLong(0)));
        JSONArray result = new JSONArray();
        for (int i = 0; i < Math.min(keep.size(), 5); i++) result.put(keep.get(i));
        return result;
    }

    /** Adds a GPS speed sample to the active accumulator, ignoring inaccurate or implausible readings. */
    static synchronized void sample(Context context, Location l) {
        // Rejects fixes with accuracy worse than 25 m or with no speed. Speed is converted from
        // m/s to kph (10 m/s gives 36), and values below 3 or above 300 are ignored.
        if(!l.hasAccuracy()||l.getAccuracy()>25||!l.hasSpeed()) return;
        float kph = l.getSpeed()*3.6f; if(!Float.isFinite(kph)||kph<3||kph>300) return;
        Stats s = current != null ? current : active(prefs(context));
        s.count++; s.sum += kph; s.peak = Math.max(s.peak, kph); dirty = true;
    }
}
