/*
 * Holds the newest acceptable GPS and network fixes and the satellite counts in static fields
 * shared by all callers. accept filters fixes by provider, accuracy and age. observe registers,
 * once per activity, a GNSS status callback. When the city setting is auto, it also registers a
 * network listener that feeds accept and starts a city sync. pause, called with the same activity,
 * undoes both. servicesPoint and status read this state to choose a coordinate and to report GPS
 * readiness.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class LocationState {
    /**
     * Newest accepted GPS fix, held as a copy; onStopped clears it.
     */
    static volatile Location gps;
    static volatile Location network;
    static volatile int satellites;
    static volatile int used;
    /**
     * Keys are weak references to activities. A key's presence marks that activity as already
     * registered in observe. The network listener reaches its activity only through a
     * WeakReference, so the map values never keep their keys reachable.
     */
    private static final WeakHashMap<Activity, GnssStatus.Callback> callbacks = new WeakHashMap<>();
    private static final WeakHashMap<Activity, LocationListener> networkListeners = new WeakHashMap<>();

    private LocationState() {
    }

    static void accept(Location value) {
        if (value == null) return;
        // A GPS fix must be at most 30 s old and within 100 m accuracy; a network fix, 120 s and
        // 3000 m. A fix with an equal timestamp still replaces the stored one. Anything else,
        // including other providers, is dropped.
        if ("gps".equals(value.getProvider()) && usable(value, 30_000L, 100f)) {
            if (gps == null || value.getElapsedRealtimeNanos() >= gps.getElapsedRealtimeNanos()) gps = new Location(value);
        } else if ("network".equals(value.getProvider()) && usable(value, 120_000L, 3_000f)
                && (network == null || value.getElapsedRealtimeNanos() >= network.getElapsedRealtimeNanos())) {
            network = new Location(value);
        }
    }

    static long ageMillis(Location value) {
        // A null, missing or future timestamp gives Long.MAX_VALUE, so every age check fails.
        // Example: a fix at 10_000_000_000 ns with the clock at 12_500_000_000 ns gives 2500 ms.
        if (value == null || value.getElapsedRealtimeNanos() <= 0) return Long.MAX_VALUE;
        long age = (SystemClock.elapsedRealtimeNanos() - value.getElapsedRealtimeNanos()) / 1_000_000L;
        return age >= 0 ? age : Long.MAX_VALUE;
    }

    static void observe(Activity owner, LocationManager manager) {
        if (!callbacks.containsKey(owner) && manager != null) {
            GnssStatus.Callback callback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    int fixed = 0;
                    for (int index = 0; index < status.getSatelliteCount(); index++) if (status.usedInFix(index)) fixed++;
                    satellites = status.getSatelliteCount();
                    used = fixed;
                }
                @Override
                public void onStopped() {
                    // When the GNSS engine stops, the stored GPS fix and the counts are discarded,
                    // so status reports waiting until a new fix arrives.
                    satellites = 0;
                    used = 0;
                    gps = null;
                }
            };
            try {
                // Callbacks run on the main thread. The activity is recorded only if registration
                // succeeded; a missing permission just leaves it unregistered.
                if (manager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()))) callbacks.put(owner, callback);
            } catch (SecurityException | IllegalArgumentException ignored) {}
            // Network fixes are only tracked while the city follows the current location.
            if (!"auto".equals(owner.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE).getString("city", "auto"))) return;
            if (!networkListeners.containsKey(owner)) {
                try {
                    if (providerEnabled(manager, "network")) {
                        accept(manager.getLastKnownLocation("network"));
                        WeakReference<Activity> reference = new WeakReference<>(owner);
                        LocationListener listener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location value) {
                                accept(value);
                                Activity active = reference.get();
                                // The sync runs on every update, even one that accept rejected,
                                // but only while the activity is neither destroyed nor finishing.
                                if (active != null && !active.isDestroyed() && !active.isFinishing()) CityOfflineSync.sync(active, false);
                            }
                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {}
                            @Override
                            public void onProviderEnabled(String provider) {}
                            @Override
                            public void onProviderDisabled(String provider) {}
                        };
                        // Updates come at most every 30 s and after 1000 m of movement, on the
                        // main looper. The listener is stored only if the request did not throw.
                        manager.requestLocationUpdates("network", 30_000L, 1_000f, listener, Looper.getMainLooper());
                        networkListeners.put(owner, listener);
                    }
                } catch (SecurityException | IllegalArgumentException ignored) {}
            }
        }
    }

    static void pause(Activity owner) {
        GnssStatus.Callback callback = callbacks.remove(owner);
        if (callback != null) try { owner.getSystemService(LocationManager.class).unregisterGnssStatusCallback(callback); } catch (Exception ignored) {}
        LocationListener listener = networkListeners.remove(owner);
        if (listener != null) try { owner.getSystemService(LocationManager.class).removeUpdates(listener); } catch (Exception ignored) {}
    }

    private static boolean providerEnabled(LocationManager manager, String provider) {
        try { return manager != null && manager.isProviderEnabled(provider); } catch (SecurityException | IllegalArgumentException ignored) {}
        return false;
    }

    static double[] servicesPoint(Context owner, double[] fallback) {
        // With a fixed city, the fallback comes back unchanged, even if null. In auto mode the
        // order is live fix, cached point, selected point, saved auto point. The fallback value
        // itself is never returned there, and a null fallback means only a live fix is used.
        if (!"auto".equals(owner.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("city", "auto"))) return fallback;
        Location live = CityLocation.live(owner);
        if (live != null) return new double[]{live.getLatitude(), live.getLongitude()};
        if (fallback == null) return null;
        double[] cached = CityLocation.cachedPoint(owner);
        if (cached != null) return cached;
        double[] selected = PrayerOptions.selectedPoint(owner);
        if (selected != null) return selected;
        double[] automatic = PrayerOptions.savedAutoPoint(owner);
        if (automatic != null) return automatic;
        // In auto mode with a non-null fallback and no stored point yet, callers must handle this
        // exception.
        throw new IllegalStateException("Waiting for a measured or selected location");
    }

    static String status(Context owner) {
        // Checks run in order: fine-location permission, GPS provider enabled, then a fix. Each
        // message is built by CarUi.tr from an Arabic and an English text.
        if (owner.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return CarUi.tr(owner, "يلزم إذن الموقع الدقيق", "Precise location permission required");
        LocationManager manager = owner.getSystemService(LocationManager.class);
        boolean enabled;
        try { enabled = manager != null && manager.isProviderEnabled("gps"); } catch (Exception ignored) { enabled = false; }
        if (!enabled) return CarUi.tr(owner, "GPS متوقف", "GPS is off");
        // The 6 s limit is tighter than the 30 s that accept keeps, so a stored fix 10 s old still
        // reports waiting.
        if (!usable(gps, 6_000L, 100f)) return CarUi.tr(owner, "بانتظار إشارة GPS", "Waiting for GPS signal");
        return CarUi.tr(owner, "GPS متصل", "GPS connected");
    }

    static boolean usable(Location value, long maxAgeMillis, float maxAccuracyMeters) {
        // Rejects non-finite or out-of-range coordinates and points within 0.0001 degrees of 0,0
        // on both axes. Also rejects missing, negative or too large accuracy, and stale fixes.
        // Example: 0.00005, 0.00003 is rejected, while 0.00005, 12.0 passes the position test.
        return value != null && Double.isFinite(value.getLatitude()) && Double.isFinite(value.getLongitude())
                && Math.abs(value.getLatitude()) <= 90 && Math.abs(value.getLongitude()) <= 180
                && (Math.abs(value.getLatitude()) > 0.0001 || Math.abs(value.getLongitude()) > 0.0001)
                && value.hasAccuracy() && Float.isFinite(value.getAccuracy()) && value.getAccuracy() >= 0
                && value.getAccuracy() <= maxAccuracyMeters && ageMillis(value) <= maxAgeMillis;
    }

}
