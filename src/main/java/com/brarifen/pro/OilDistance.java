/*
 * Keeps the running distance since the last oil change, both in SharedPreferences and in static
 * fields shared by every caller. Distance samples arrive through accept and build up in
 * millimetres, and save writes them back. The settings screen replaces the reading, interval and
 * advance warning through record and configure. due compares the distance in kilometres with the
 * interval minus the advance. Every entry point except save calls init first, which loads the
 * store once per process.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the distance counter used for the oil reminder.
 */
final class OilDistance {
    private static final String PREFS = "mycar_oil_service";
    private static SharedPreferences store;
    /**
     * Distance since the last change in millimetres, where 1 km is 1,000,000.
     */
    private static long millimetres;
    private static int intervalKm;

    /**
     * Integer division drops the partial kilometre, so 1,999,999 mm reads as 1 km.
     */
    static long distanceKm(Context context) { init(context); return millimetres / MaintenanceStore.MM_PER_KM; }
    static int interval(Context context) { init(context); return intervalKm; }
    static int lead(Context context) { init(context); return store.getInt("advance_km", 0); }
    static long lastChange(Context context) { init(context); return store.getLong("last_odometer", 0); }

    static void configure(Context context, int intervalKm) {
        if (intervalKm < 1 || intervalKm > 100_000) throw new IllegalArgumentException("interval");
        init(context);
        OilDistance.intervalKm = intervalKm;
        store.edit().putInt("interval_km", intervalKm).putLong("distance_mm", millimetres).apply();
    }

    static void record(Context context, long lastOdometer, long currentOdometer,
                       int intervalKm, int advanceKm) {
        if (lastOdometer < 0 || currentOdometer < lastOdometer || currentOdometer > MaintenanceStore.MAX_KM
                || intervalKm < 1 || intervalKm > 100_000 || advanceKm < 0 || advanceKm >= intervalKm) {
            throw new IllegalArgumentException();
        }
        init(context);
        OilDistance.intervalKm = intervalKm;
        // The result is exact from whole-kilometre readings: 12000 to 15000 gives 3,000,000,000
        // mm, and the 9,999,999 cap keeps the product well within a long.
        millimetres = (currentOdometer - lastOdometer) * MaintenanceStore.MM_PER_KM;
        store.edit()
                .putLong("last_odometer", lastOdometer)
                .putLong("distance_mm", millimetres)
                .putInt("interval_km", intervalKm)
                .putInt("advance_km", advanceKm)
                .apply();
        // Clearing the snooze and dismissed-stage keys lets the oil alert start over for the new
        // reading.
        com.brarifen.pro.AlertDelivery.prefs(context).edit()
                .remove("oil_snooze").remove("oil_dismissed_stage").apply();
        com.brarifen.pro.DashboardAlerts.oilChanged();
        com.brarifen.pro.AlertDelivery.active(context, "oil", null);
    }

    static void serviceCompleted(Context context) {
        init(context);
        // Advances the stored reading by whole kilometres only, so 12000 plus 4800.6 km driven
        // becomes 16800, and then the counter restarts at zero.
        store.edit().putLong("last_odometer", lastChange(context) + distanceKm(context)).apply();
        millimetres = 0;
        store.edit().putLong("distance_mm", 0).apply();
    }

    static boolean due(Context context) {
        // With an interval of 5000 and an advance of 500, this turns true at 4500 km; an unset
        // interval of 0 never counts as due.
        return interval(context) > 0 && distanceKm(context) >= intervalKm - lead(context);
    }

    static void save() {
        com.brarifen.pro.MaintenanceStore.checkpoint();
        // Nothing is written until init has run and an interval exists.
        if (store != null && intervalKm > 0) store.edit().putLong("distance_mm", millimetres).apply();
    }

    /** Adds a distance sample in metres; samples outside 3..1200 m are ignored. */
    static void accept(Context context, float metres) {
        if (!Float.isFinite(metres) || metres < 3.0f || metres > 1200.0f) return;
        com.brarifen.pro.MaintenanceStore.accept(context, metres);
        init(context);
        // Samples are dropped until an interval has been set, so distance only counts once the
        // reminder is configured.
        if (intervalKm > 0) {
            // A 250.4 m sample adds 250,400 mm.
            millimetres += (long) Math.round(metres * 1000.0f);
        }
    }

    static void init(Context context) {
        // Loads only once; after that the in-memory values take precedence over the stored ones.
        if (store != null) return;
        store = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A negative stored value is clamped to zero.
        millimetres = Math.max(0, store.getLong("distance_mm", 0));
        intervalKm = store.getInt("interval_km", 0);
    }
}
