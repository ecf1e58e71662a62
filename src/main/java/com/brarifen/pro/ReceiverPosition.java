/*
 * Keeps one location feed per activity and forwards filtered fused fixes to the activity's own
 * LocationListener while GPS is absent or stale. start registers the feed, starts a passive
 * listener after 320 ms and schedules the first fallback check. nativeFix records fresh, real GPS
 * fixes and suspends fused updates for GPS_PRIORITY_MS. requestFallback keeps re-arming itself
 * until that window lapses, then requests fused updates. Both listeners feed receive, which drops
 * fixes while GPS holds priority and passes the rest through mapFix. pause removes the feed, its
 * pending checks and its requests.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.WeakHashMap;

final class ReceiverPosition {

    private static final long FALLBACK_INTERVAL_MS = 2500L;
    private static final long GPS_PRIORITY_MS = 20_000L;
    private static final long FIRST_WAIT_MS = 4000L;
    private static final long FUSED_AGE_MS = 10_000L;
    private static final String FUSED = "fused";
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Activities are weak keys, so this map alone does not keep an activity reachable.
     */
    private static final WeakHashMap<Activity, ReceiverPosition> feeds = new WeakHashMap<>();
    private final LocationManager location;
    private final LocationListener dashboard;
    /**
     * Active means the fused request is currently registered. Closed is set by pause so that
     * callbacks already queued do nothing.
     */
    private boolean active;
    private boolean closed;
    /**
     * Stops whenNeeded from being posted twice; it is cleared when the check runs.
     */
    private boolean checkScheduled;
    /**
     * Elapsed-realtime nanos of the last forwarded fix, 0 before any. latestGps is in milliseconds
     * and is -1 until the first accepted GPS fix.
     */
    private long latestFusedNanos;
    private long latestGps = -1L;

    private ReceiverPosition(LocationManager location, LocationListener dashboard) {
        this.location = location;
        this.dashboard = dashboard;
    }

    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly what schedule posted.
     */
    private final Runnable whenNeeded = this::requestFallback;

    /**
     * Separate instances, so the passive and fused registrations can be removed independently.
     */
    private final Listener passive = new Listener();
    private final Listener fused = new Listener();

    private final class Listener implements LocationListener {
        @Override
        public void onLocationChanged(Location value) {
            receive(value);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private final Runnable startPassive = () -> listen("passive", passive);

    /**
     * Registers only when the provider is currently enabled, with a 2500 ms interval and a 2 m
     * minimum distance, delivering on the main looper. Returns false when the provider is missing
     * or the request is rejected.
     */
    private boolean listen(String provider, LocationListener listener) {
        try {
            if (!location.getProviders(true).contains(provider)) {
                return false;
            }
            location.requestLocationUpdates(provider, FALLBACK_INTERVAL_MS, 2f, listener,
                    Looper.getMainLooper());
            return true;
        } catch (IllegalArgumentException | SecurityException ignored) {
            return false;
        }
    }

    private boolean locationEnabled() {
        try {
            // Before API 28 the location-enabled query does not exist, so location is treated as
            // on.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || location.isLocationEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private static final long FUSED_AGE_NANOS = FUSED_AGE_MS * 1_000_000L;
    private static final float FUSED_ACCURACY_METRES = 30f;

    // Accepts only a real, accurate, recent and newer fused fix with plausible
    // coordinates, and returns a copy of it.
    static Location mapFix(Location value, long nowNanos, long lastAcceptedNanos) {
        // Each check yields null. Example: a fused fix 12 s old, or one with 40 m accuracy, is
        // rejected, as is any fix not newer than lastAcceptedNanos or lying exactly at 0,0.
        if (value == null || !FUSED.equals(value.getProvider()) || mock(value)
                || !value.hasAccuracy()) {
            return null;
        }
        float accuracy = value.getAccuracy();
        long fixNanos = value.getElapsedRealtimeNanos();
        if (!Float.isFinite(accuracy) || accuracy <= 0f
                || accuracy > FUSED_ACCURACY_METRES
                || fixNanos <= lastAcceptedNanos || fixNanos > nowNanos
                || nowNanos - fixNanos > FUSED_AGE_NANOS) {
            return null;
        }
        double latitude = value.getLatitude();
        double longitude = value.getLongitude();
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90d || Math.abs(longitude) > 180d
                || (latitude == 0d && longitude == 0d)) {
            return null;
        }

        // The copy is changed instead of the caller's Location.
        Location forwarded = new Location(value);
        // Speed and bearing are not forwarded with the fused copy.
        forwarded.removeSpeed();
        forwarded.removeBearing();
        return forwarded;
    }

    private static boolean mock(Location value) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? value.isMock()
                : value.isFromMockProvider();
    }

    static void nativeFix(Activity activity, Location value) {
        ReceiverPosition feed = feeds.get(activity);
        if (feed == null || value == null || !"gps".equals(value.getProvider())) {
            return;
        }
        if (mock(value)) {
            return;
        }
        // Example: a fix stamped 100000 ms when the clock reads 105000 ms is 5 s old and accepted.
        // A fix more than 20 s old, from the future, or not newer than the last one is ignored.
        long gpsMillis = value.getElapsedRealtimeNanos() / 1_000_000L;
        long age = SystemClock.elapsedRealtime() - gpsMillis;
        if (gpsMillis <= 0L || gpsMillis <= feed.latestGps || age < 0L
                || age > GPS_PRIORITY_MS) {
            return;
        }
        feed.latestGps = gpsMillis;
        // A fresh GPS fix takes priority: fused updates stop until GPS goes stale.
        if (feed.active) {
            feed.active = false;
            feed.remove(feed.fused);
        }
        // If a check is already pending, nothing new is posted; requestFallback reschedules for
        // whatever GPS priority time remains.
        feed.schedule(GPS_PRIORITY_MS);
    }

    /**
     * A later start for the same activity builds a fresh feed, since this one is removed from the
     * map and stays closed.
     */
    static void pause(Activity activity) {
        ReceiverPosition feed = feeds.remove(activity);
        if (feed == null) {
            return;
        }
        feed.closed = true;
        main.removeCallbacks(feed.startPassive);
        main.removeCallbacks(feed.whenNeeded);
        feed.remove(feed.passive);
        if (feed.active) {
            feed.remove(feed.fused);
        }
    }

    /**
     * Tells the caller a network fix should give way when a fused fix was forwarded less than 10 s
     * ago.
     */
    static boolean preferFused(Activity activity, Location value) {
        if (value == null || !"network".equals(value.getProvider())) {
            return false;
        }
        ReceiverPosition feed = feeds.get(activity);
        return feed != null && feed.latestFusedNanos > 0L
                && SystemClock.elapsedRealtimeNanos() - feed.latestFusedNanos < FUSED_AGE_NANOS;
    }

    private void receive(Location value) {
        if (closed || !locationEnabled()) {
            return;
        }
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        // Compared in milliseconds, matching how latestGps is stored.
        if (latestGps >= 0L && nowNanos / 1_000_000L - latestGps < GPS_PRIORITY_MS) {
            return;
        }
        Location forwarded = mapFix(value, nowNanos, latestFusedNanos);
        if (forwarded == null) {
            return;
        }
        latestFusedNanos = forwarded.getElapsedRealtimeNanos();
        dashboard.onLocationChanged(forwarded);
    }

    private void remove(LocationListener listener) {
        try {
            location.removeUpdates(listener);
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
    }

    private void requestFallback() {
        checkScheduled = false;
        if (closed || active) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime();
        // Example: latestGps 100000 and now 112000 leave 8000 ms, so the check is posted again for
        // that delay. With no GPS fix (-1) the guard skips this.
        long remaining = GPS_PRIORITY_MS - (elapsed - latestGps);
        if (latestGps >= 0L && remaining > 0L) {
            schedule(remaining);
            return;
        }
        if (!locationEnabled()) {
            return;
        }
        active = listen(FUSED, fused);
        if (!active) {
            return;
        }
        try {
            // Pushes the cached fused fix through the same filter, so a recent one reaches the
            // dashboard without waiting for an update.
            receive(location.getLastKnownLocation(FUSED));
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
    }

    private void schedule(long delay) {
        if (!checkScheduled) {
            checkScheduled = main.postDelayed(whenNeeded, delay);
        }
    }

    static void start(Activity activity, LocationManager manager) {
        // The activity must itself be the LocationListener that receives fixes; a second start
        // while a feed exists is ignored.
        if (manager == null || !(activity instanceof LocationListener)
                || feeds.containsKey(activity)) {
            return;
        }
        ReceiverPosition feed = new ReceiverPosition(manager, (LocationListener) activity);
        feeds.put(activity, feed);
        // Passive listening starts shortly; the fused listener is requested only
        // if no recent GPS fix has arrived when the first wait expires.
        main.postDelayed(feed.startPassive, 320L);
        feed.schedule(FIRST_WAIT_MS);
    }
}
