/*
 * Keeps a dashboard vehicle size percentage in preferences, clamped to 85–150. It also remembers
 * which preferences each vehicle bitmap should take its drawing scale from.
 */
package com.brarifen.pro;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.WeakHashMap;

final class VehicleSizing {
    static final int MIN = 85, DEFAULT = 100, MAX = 150;
    static final String KEY = "dashboard_vehicle_size";
    /**
     * Weak keys let an entry disappear once its bitmap is no longer referenced elsewhere. No
     * explicit untrack is needed for discarded bitmaps.
     */
    private static final WeakHashMap<Bitmap, SharedPreferences> VEHICLES = new WeakHashMap<>();
    private VehicleSizing() {}
    static int clamp(int size) { return Math.max(MIN, Math.min(MAX, size)); }
    static int read(SharedPreferences preferences) {
        return clamp(preferences.getInt(KEY, DEFAULT));
    }
    /**
     * An untracked bitmap always scales by 1. For a tracked one, a stored 200 clamps to 150 and
     * gives 1.5.
     */
    static synchronized float scale(Bitmap vehicle) {
        SharedPreferences preferences = VEHICLES.get(vehicle);
        return preferences == null ? 1f : read(preferences) / 100f;
    }
    /**
     * Passing null preferences untracks the bitmap, so later scale calls fall back to 1.
     */
    static synchronized void track(Bitmap vehicle, SharedPreferences preferences) {
        if (preferences == null) VEHICLES.remove(vehicle);
        else VEHICLES.put(vehicle, preferences);
    }
}
