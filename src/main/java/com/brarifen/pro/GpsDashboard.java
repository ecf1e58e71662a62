/*
 * Feeds satellite fixes to the dashboard. MainActivity asks the location manager only for network
 * updates; start adds GPS updates every second, delivered on the main looper straight to the
 * activity's own LocationListener, which turns them into the speed, trail and route progress.
 * pause removes that registration again. One registration per activity is kept in a weak map.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.WeakHashMap;

final class GpsDashboard {
    /**
     * One second and no minimum distance, so the speed keeps updating while the car creeps along.
     */
    private static final long INTERVAL_MS = 1000L;
    /**
     * The manager each activity registered with; weak keys let a finished activity go.
     */
    private static final WeakHashMap<Activity, LocationManager> feeds = new WeakHashMap<>();

    private GpsDashboard() {
    }

    /**
     * Does nothing when the activity is not a LocationListener, already has a feed, or the device
     * has no GPS provider; a refused request leaves no feed, so a later start tries again.
     */
    static void start(Activity activity, LocationManager manager) {
        if (manager == null || !(activity instanceof LocationListener) || feeds.containsKey(activity)) return;
        try {
            if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) return;
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f,
                    (LocationListener) activity, Looper.getMainLooper());
            feeds.put(activity, manager);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    static void pause(Activity activity) {
        LocationManager manager = feeds.remove(activity);
        if (manager == null) return;
        try {
            manager.removeUpdates((LocationListener) activity);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }
}
