/*
 * Keeps running trip totals in private preferences and closes trips into a newest-first list of at
 * most five entries under "last5". Absolute metres, stored as raw double bits, and driving
 * milliseconds are saved on each checkpoint. A trip is the difference from BASE_METRES and
 * BASE_MILLIS, which finish() moves to the totals when a trip closes. Trips close on a reboot seen
 * in beforeLoad(), a PARKED_MS gap between movements, shutdown, reset or the editor. finish()
 * writes on TripSession.io from values copied on the calling thread.
 */
package com.brarifen.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;


import org.json.JSONArray;

public final class TripArchive {
    /**
     * Guards register() so the receiver is added once per process.
     */
    private static boolean listening;
    private static final String LAST_ELAPSED = "archive_last_elapsed";
    private static final String BASE_METRES = "archive_base_metres";
    private static final String BASE_MILLIS = "archive_base_millis";
    // Elapsed realtime of the last movement; a gap of 15 min or more since then is
    // treated as parked and the current trip is finalised.
    private static volatile long lastMovement = -1;
    private static final long PARKED_MS = 15L * 60L * 1000L;

    /**
     * A boot count differing from the saved one means the stored trip belongs to an earlier boot,
     * so it is finished from stored totals. If either count is -1, nothing is finished and only
     * the current count is recorded.
     */
    static void beforeLoad(Context context) {
        SharedPreferences prefs = prefs(context);
        int current = boot(context);
        int saved = prefs.getInt("trip_boot", current);
        if (current >= 0 && saved >= 0 && saved != current) {
            finish(context, storedMetres(prefs), prefs.getLong("driving_ms", 0), current,
                    prefs.getBoolean("reset_at_power", false), DrivingTripStats.close(context));
        } else if (!prefs.contains("trip_boot") || current != saved) {
            prefs.edit().putInt("trip_boot", current).apply();
        }
    }

    static int boot(Context context) {
        // Returns -1 when the setting is absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * metreBits is Double.doubleToRawLongBits of the absolute distance. Nothing is written when
     * both totals are unchanged; otherwise commit() writes synchronously.
     */
    public static void checkpoint(Context context, long metreBits, long drivenMillis) {
        DrivingCard.checkpoint(context);
        DrivingTripStats.checkpoint(context);
        SharedPreferences prefs = prefs(context);
        long metres = prefs.getLong("metres", 0);
        long millis = prefs.getLong("driving_ms", 0);
        if (metres == metreBits && millis == drivenMillis) return;
        SharedPreferences.Editor edit = prefs.edit().putLong("metres", metreBits)
                .putLong("driving_ms", drivenMillis);
        double metresDriven = Double.longBitsToDouble(metreBits);
        // trip_last_active is refreshed while any distance or time exists and removed when both
        // are zero.
        if (hasTrip(metresDriven, drivenMillis)) {
            edit.putLong("trip_last_active", System.currentTimeMillis());
            if (lastMovement > 0) edit.putLong(LAST_ELAPSED, lastMovement);
            // When archiving is on and the current trip is non-empty, a stored list longer than
            // five is cut to its first five entries.
            if (enabled(prefs) && hasTrip(tripMetres(prefs, metresDriven), tripMillis(prefs, drivenMillis))) {
                JSONArray entries = DrivingTripStats.readArchive(prefs);
                if (entries.length() > 5) {
                    while (entries.length() > 5) entries.remove(5);
                    edit.putString("last5", entries.toString());
                }
            }
        } else {
            edit.remove("trip_last_active");
        }
        edit.commit();
    }

    private static void closeCurrent(Context context, boolean reset) {
        closeCurrent(context, reset, -1);
    }

    /**
     * archiveOverride -1 follows the archive5 setting, 0 never archives and 1 always archives.
     * Totals are copied before a reset zeroes TripSession, and finish() later runs on io with the
     * copies.
     */
    private static void closeCurrent(Context context, boolean reset, int archiveOverride) {
        if (context == null || !TripSession.loaded) return;
        DrivingCard.close(context);
        final double metres = TripSession.metres;
        final long driving = TripSession.drivingMillis;
        if (reset) {
            lastMovement = 0;
            TripSession.last = null;
            TripDrivingClock.reset();
            TripSession.metres = 0;
            TripSession.drivingMillis = 0;
        }
        Context app = context.getApplicationContext();
        DrivingTripStats.Stats close = DrivingTripStats.close(app);
        close.archiveOverride = archiveOverride;
        TripSession.io.execute(() -> finish(app, metres, driving, boot(app), reset, close));
        if (reset) OilDistance.save();
    }

    private static JSONArray completed(SharedPreferences prefs) {
        return DrivingTripStats.completed(prefs);
    }

    static boolean enabled(SharedPreferences prefs) { return prefs.getBoolean("archive5", true); }

    /**
     * Always resets the session; the argument only chooses whether the trip is archived,
     * overriding the setting.
     */
    static void endFromEditor(Context context, boolean reset) {
        closeCurrent(context, true, reset ? 1 : 0);
    }

    /**
     * Saves the totals, or zero on reset, as both the counters and the new bases, so the next trip
     * counts from here. Reads below still see the old bases and trip_last_active, since the
     * editor's changes apply only at commit. For example, base 1000 m and metres 4500 give a 3500
     * m trip, and the base becomes 4500.
     */
    private static void finish(Context context, double metres, long drivenMillis,
                               int currentBoot, boolean reset, DrivingTripStats.Stats stats) {
        SharedPreferences prefs = prefs(context);
        long metreBits = Double.doubleToRawLongBits(reset ? 0 : metres);
        long millisValue = reset ? 0 : drivenMillis;
        SharedPreferences.Editor edit = prefs.edit().putLong("metres", metreBits)
                .putLong("driving_ms", millisValue)
                .putLong(BASE_METRES, metreBits).putLong(BASE_MILLIS, millisValue)
                .putInt("trip_boot", currentBoot).remove("trip_last_active").remove(LAST_ELAPSED);
        DrivingTripStats.clearFinished(prefs, edit, stats);
        double trip = tripMetres(prefs, metres);
        long duration = tripMillis(prefs, drivenMillis);
        boolean archive = stats.archiveOverride < 0
                ? enabled(prefs) : stats.archiveOverride != 0;
        if (archive && hasTrip(trip, duration)) {
            long lastActive = prefs.getLong("trip_last_active", System.currentTimeMillis());
            JSONArray entries = withTrip(completed(prefs), lastActive, trip, duration);
            DrivingTripStats.addToLatest(entries, stats);
            edit.putString("last5", entries.toString());
        }
        edit.commit();
    }

    /**
     * NaN or infinite distance counts as none; positive driving time alone makes a trip.
     */
    private static boolean hasTrip(double metres, long driving) {
        return (Double.isFinite(metres) && metres > 0) || driving > 0;
    }

    /**
     * Returns stored trips, with the trip in progress in front when archiving is on. That trip
     * comes from the live session if loaded, otherwise from stored totals.
     */
    static JSONArray history(Context context) {
        SharedPreferences prefs = prefs(context);
        JSONArray result = completed(prefs);
        double rawMetres = TripSession.loaded ? TripSession.metres : storedMetres(prefs);
        long rawDriving = TripSession.loaded ? TripSession.drivingMillis
                : prefs.getLong("driving_ms", 0);
        double metres = tripMetres(prefs, rawMetres);
        long driving = tripMillis(prefs, rawDriving);
        if (enabled(prefs) && hasTrip(metres, driving)) {
            result = withTrip(result, prefs.getLong("trip_last_active", System.currentTimeMillis()),
                    metres, driving);
        }
        return result;
    }

    /**
     * -1 means not yet read in this process, so the persisted value is used; 0, set by shutdown
     * and reset, skips the gap check. For example, last 1,000,000 ms and now 1,900,000 ms give a
     * gap of 900,000 ms, which is 15 min, so the trip closes without reset. elapsedRealtime
     * restarts at boot, so a persisted value above now gives a negative gap and no close.
     */
    public static void onDriving(Context context) {
        long now = SystemClock.elapsedRealtime();
        long last = lastMovement >= 0 ? lastMovement
                : prefs(context).getLong(LAST_ELAPSED, 0L);
        lastMovement = now;
        if (last > 0 && now - last >= PARKED_MS) { closeCurrent(context, false); TripSession.lastSaved = 0; }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_trip_session", Context.MODE_PRIVATE);
    }

    static void register(Context launcher) {
        if (listening) return;
        Context app = launcher.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // Screen-off only saves; shutdown closes the trip, resetting it when reset_at_power is
        // set. goAsync() keeps the broadcast open until io runs result.finish.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final PendingResult result = goAsync();
                if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                    lastMovement = 0;
                    closeCurrent(context, prefs(context).getBoolean("reset_at_power", false));
                } else {
                    TripSession.save();
                }
                TripSession.io.execute(result::finish);
            }
        }, filter);
        listening = true;
    }

    public static void reset(Context context) { closeCurrent(context, true); }

    private static double storedMetres(SharedPreferences prefs) {
        return Double.longBitsToDouble(prefs.getLong("metres", 0));
    }

    /**
     * Distance since the last closed trip, clamped at 0 if the total is below the base.
     */
    private static double tripMetres(SharedPreferences prefs, double absolute) {
        double base = Double.longBitsToDouble(prefs.getLong(BASE_METRES, 0));
        return Math.max(0, absolute - base);
    }

    private static long tripMillis(SharedPreferences prefs, long absolute) {
        return Math.max(0, absolute - prefs.getLong(BASE_MILLIS, 0));
    }

    /**
     * Puts [start, rounded metres, millis] first, then copies older array entries until five are
     * held, so a full list drops its last, oldest entry.
     */
    private static JSONArray withTrip(JSONArray previous, long start, double metres, long millis) {
        JSONArray result = new JSONArray();
        result.put(new JSONArray().put(start).put(Math.round(metres)).put(millis));
        for (int index = 0; index < previous.length() && result.length() < 5; index++) {
            JSONArray entry = previous.optJSONArray(index);
            if (entry != null) result.put(entry);
        }
        return result;
    }
}
