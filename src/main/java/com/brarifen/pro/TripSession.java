/*
 * Accumulates trip distance and driving time from location fixes and persists them. init loads the
 * saved values on the single-thread executor and publishes them on the main thread. accept ignores
 * fixes until that load is done, keeps only plausible steps between consecutive accurate GPS
 * fixes, adds them to metres and OilDistance, and triggers save about every 30 s. save snapshots
 * the fields and queues a checkpoint on the same executor, so checkpoints run after the load, in
 * order. The static fields are shared, and TripTrackingService clears last directly.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TripSession {
    /**
     * A single thread keeps the load, the checkpoints and other queued work in order, and
     * TripQuickMenu relies on this to run after earlier tasks.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * requested is set synchronously, so the load is queued at most once per process. loaded turns
     * true only after the saved values are published.
     */
    static boolean requested, loaded;
    static Context context;
    static double metres;

    static void init(Context context) {
        if (requested) return;
        requested = true;
        // Cache the Application context so no Activity or Service is retained.
        TripSession.context = context.getApplicationContext();
        io.execute(() -> {
            Context owner = TripSession.context;
            TripArchive.beforeLoad(owner);
            SharedPreferences prefs = owner.getSharedPreferences("mycar_trip_session", Context.MODE_PRIVATE);
            // SharedPreferences has no double type, so the distance is stored as raw long bits,
            // with the bits of 0 as the default.
            double saved = Double.longBitsToDouble(
                    prefs.getLong("metres", Double.doubleToRawLongBits(0d)));
            long savedDrive = prefs.getLong("driving_ms", 0L);
            // The fields are assigned on the main thread, not on the executor thread that read
            // them.
            main.post(() -> {
                // A negative, infinite or NaN stored distance starts from zero.
                metres = Double.isFinite(saved) && saved >= 0d ? saved : 0d;
                drivingMillis = Math.max(0L, savedDrive);
                loaded = true;
            });
        });
    }

    static Location last;
    static long lastSaved;
    static long drivingMillis;

    public static void accept(Context context, Location location) {
        init(context);
        // Fixes arriving before the load are dropped without setting last, so measuring starts
        // from the first pair of fixes after loading.
        if (!loaded) return;
        TripDrivingClock.accept(TripSession.context, location);
        // Only accurate GPS fixes that carry a speed are measured; any other
        // sample breaks the chain of fixes.
        if (!"gps".equals(location.getProvider())
                || !location.hasAccuracy() || location.getAccuracy() > 25f
                || !location.hasSpeed() || !Float.isFinite(location.getSpeed())) {
            last = null;
            return;
        }

        if (last != null) {
            long elapsed = (location.getElapsedRealtimeNanos()
                    - last.getElapsedRealtimeNanos()) / 1_000_000L;
            float distance = last.distanceTo(location);
            // 1.4 m/s is about 5 km/h, and at least one of the two fixes must reach it for the
            // step to count as movement.
            boolean moving = location.getSpeed() >= 1.4f || last.getSpeed() >= 1.4f;
            // The larger of both speeds over the interval, plus both fixes'
            // accuracy, caps the distance that is accepted.
            float maximumDistance = Math.max(location.getSpeed(), last.getSpeed())
                    * elapsed / 1_000f + Math.max(10f, location.getAccuracy() + last.getAccuracy());
            // The step also needs an interval of 1 ms to 15 s and a length of 3 to 1200 m. A
            // rejected step still moves last forward.
            if (elapsed > 0L && elapsed <= 15_000L && moving && distance <= maximumDistance
                    && distance <= 1_200f && distance >= 3f) {
                metres += distance;
                OilDistance.accept(TripSession.context, distance);
            }
        }
        // A copy is stored, so later changes to the caller's Location do not alter the reference
        // fix.
        last = new Location(location);
        if (SystemClock.elapsedRealtime() - lastSaved > 30_000L) save();
    }

    public static void save() {
        // OilDistance is saved even before loading finishes. The trip fields are only written once
        // they hold loaded values.
        OilDistance.save();
        if (!loaded || context == null) return;
        lastSaved = SystemClock.elapsedRealtime();
        // Snapshot the values now; later fixes may change the fields before
        // the checkpoint runs on the executor.
        long metresBits = Double.doubleToRawLongBits(metres);
        long milliseconds = drivingMillis;
        io.execute(() -> TripArchive.checkpoint(context, metresBits, milliseconds));
    }

    /**
     * Only TripArchive is reset here, and the in-memory metres is left unchanged.
     */
    public static void reset() { TripArchive.reset(context); }
}
