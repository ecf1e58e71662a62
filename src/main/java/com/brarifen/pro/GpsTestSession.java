/*
 * Runs a timed GPS diagnostic. start registers for GPS fixes and satellite status on the main
 * looper, and the callbacks record the newest fix, the fix count, the time to first fix and the
 * satellites used. tick must be called repeatedly, because only tick ends the run after thirty
 * seconds or when permission or the provider goes away. The result is kept in outcome. The speed
 * and state queries read either this run's fix or the system-wide one from LocationState.
 */
package com.brarifen.pro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class GpsTestSession implements LocationListener {
    /**
     * Milliseconds, compared against elapsedRealtime in tick.
     */
    static final long DURATION = 30 * 1000;
    private static final float DIAGNOSTIC_MAX_ACCURACY_METERS = 1_000f;

    boolean running;
    boolean registered;
    boolean gnssRegistered;

    long started;
    /**
     * Milliseconds from start to the first accepted fix; -1 until one arrives.
     */
    long firstFix = -1L;
    long satelliteAt;

    /**
     * -1 means no satellite status has arrived since start; the callback sets both on every
     * status.
     */
    int satellites = -1;
    int used = -1;
    int samples;

    /**
     * Holds idle, running, permission, unsupported, off, unavailable, done or no_fix; only start
     * and stop write it.
     */
    String outcome = "idle";

    /**
     * Before the first start this holds the system fix from LocationState; start clears it so that
     * only this run's fixes count.
     */
    Location latest;

    final Context context;
    final LocationManager manager;

    GpsTestSession(Context context) {
        this.context = context;
        manager = context.getSystemService(LocationManager.class);
        latest = LocationState.gps;
    }

    void start() {
        // Stopping first removes any earlier registration, so a restart never leaves two
        // listeners.
        stop("idle");
        latest = null;
        firstFix = -1L;
        satellites = -1;
        used = -1;
        samples = 0;

        String current = state();

        // These states end the attempt before it begins: running stays false and nothing is
        // registered.
        if (current.equals("permission")
                || current.equals("unsupported")
                || current.equals("off")) {
            outcome = current;
            return;
        }

        started = SystemClock.elapsedRealtime();
        running = true;
        outcome = "running";

        try {
            // Asks for fixes every second with no minimum distance, delivered on the main looper.
            manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1_000L,
                    0f,
                    this,
                    Looper.getMainLooper());

            registered = true;
        } catch (RuntimeException ignored) {
            // A refused registration, such as a SecurityException, ends the run as unavailable.
            stop("unavailable");
            return;
        }

        try {
            gnssRegistered = manager.registerGnssStatusCallback(
                    gnss,
                    new Handler(Looper.getMainLooper()));
        } catch (RuntimeException ignored) {
            // Satellite counts are optional, so the run continues with fixes only.
            gnssRegistered = false;
        }
    }

    /**
     * Can be called at any time: the flags limit removal to registrations that exist, and errors
     * from the manager are ignored.
     */
    void stop(String finalOutcome) {
        running = false;

        if (manager != null) {
            if (registered) {
                try {
                    manager.removeUpdates(this);
                } catch (RuntimeException ignored) {
                }
            }

            if (gnssRegistered) {
                try {
                    manager.unregisterGnssStatusCallback(gnss);
                } catch (RuntimeException ignored) {
                }
            }
        }

        gnssRegistered = false;
        registered = false;
        outcome = finalOutcome;
    }

    void tick() {
        if (!running) {
            return;
        }

        // Permission or the provider can change during a run, and state reports which one failed.
        if (!permission() || !enabled()) {
            stop(state());
            return;
        }

        if (SystemClock.elapsedRealtime() - started >= DURATION) {
            // Thirty seconds with at least one accepted fix ends as done, otherwise as no_fix.
            stop(samples > 0 ? "done" : "no_fix");
        }
    }

    @Override
    public void onLocationChanged(Location value) {
        // Ignores fixes from other providers and fixes that LocationState.usable rejects when
        // given 6000 and the 1000 m diagnostic limit.
        if (!running
                || value == null
                || !LocationManager.GPS_PROVIDER.equals(value.getProvider())
                || !LocationState.usable(
                value,
                6_000L,
                DIAGNOSTIC_MAX_ACCURACY_METERS)) {
            return;
        }

        // Nanoseconds become milliseconds on the same elapsed-realtime clock as started, so fixes
        // older than the run are dropped.
        long locationTime = value.getElapsedRealtimeNanos() / 1_000_000L;

        if (locationTime < started) {
            return;
        }

        // Only strictly newer fixes are kept, so a repeated delivery is not counted twice in
        // samples.
        if (latest != null
                && value.getElapsedRealtimeNanos()
                <= latest.getElapsedRealtimeNanos()) {
            return;
        }

        // Stores a copy, so later changes to the delivered object cannot alter the stored fix.
        latest = new Location(value);
        samples += 1;

        if (firstFix < 0L) {
            // Measured when the callback runs rather than from the fix time, and clamped at zero.
            firstFix = Math.max(
                    0L,
                    SystemClock.elapsedRealtime() - started);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Stops and sets outcome to off even when no run is active.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            stop("off");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    final GnssStatus.Callback gnss =
            new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    if (!running) {
                        return;
                    }

                    SystemHealth.sample(GpsTestSession.this, status);
                    satelliteAt = SystemClock.elapsedRealtime();
                    satellites = status.getSatelliteCount();
                    // Recounted from zero on every status, so used always matches the latest
                    // satellites value.
                    used = 0;

                    for (int index = 0; index < satellites; index++) {
                        if (status.usedInFix(index)) {
                            used += 1;
                        }
                    }
                }
            };

    /**
     * While running, only this run's fix counts. Otherwise the fix with the smaller
     * LocationState.ageMillis wins, and a tie goes to latest.
     */
    Location current() {
        if (running) {
            return latest;
        }

        Location systemGps = LocationState.gps;

        return LocationState.ageMillis(systemGps)
                >= LocationState.ageMillis(latest)
                ? latest
                : systemGps;
    }

    /**
     * Returns km/h straight from the fix, or NaN when any check fails; unlike GpsSpeedPolicy.kmh
     * it applies no 2.5 km/h floor. Accuracy is first limited to 100 m here, then to 30 m by the
     * policy.
     */
    float rawSpeed() {
        Location value = current();

        if (!enabled()
                || !permission()
                || !LocationState.usable(
                value,
                6_000L,
                100f)
                || !value.hasSpeed()) {
            return Float.NaN;
        }

        boolean metadata =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && value.hasSpeedAccuracy();

        if (!GpsSpeedPolicy.usable(
                true,
                value.getSpeed(),
                value.getAccuracy(),
                metadata,
                metadata ? value.getSpeedAccuracyMetersPerSecond() : 0f)) {
            return Float.NaN;
        }

        return value.getSpeed() * 3.6f;
    }

    float calibratedSpeed() {
        if (!enabled() || !permission()) {
            return Float.NaN;
        }

        // A NaN from SatelliteSpeed is passed on without calibration.
        float resolved = SatelliteSpeed.kmh(current());

        return Float.isFinite(resolved)
                ? SpeedBalance.apply(context, resolved)
                : Float.NaN;
    }

    /**
     * Any runtime error from the manager counts as unsupported.
     */
    boolean supported() {
        try {
            return manager != null
                    && manager.getAllProviders()
                    .contains(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    boolean enabled() {
        try {
            return supported()
                    && manager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    boolean permission() {
        return context.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The checks run in order, so missing permission is reported before hardware or provider
     * state. A usable fix with accuracy over 50 m is weak; otherwise it is connected.
     */
    String state() {
        if (!permission()) {
            return "permission";
        }

        if (!supported()) {
            return "unsupported";
        }

        if (!enabled()) {
            return "off";
        }

        Location value = current();

        if (!LocationState.usable(
                value,
                6_000L,
                DIAGNOSTIC_MAX_ACCURACY_METERS)) {
            return "waiting";
        }

        return value.getAccuracy() > 50f
                ? "weak"
                : "connected";
    }
}
