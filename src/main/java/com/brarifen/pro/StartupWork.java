/*
 * Schedules the embedded map loader and the library catalogue refresh behind StartupGate, so
 * neither runs until the startup cover has released. Each job is posted to the activity's decor
 * view for a later animation frame and is dropped if the activity is finishing or destroyed.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.WeakHashMap;

/** Defers non-essential startup work until the startup gate has released. */
final class StartupWork {
    private static final WeakHashMap<Activity, Runnable> catalogueJobs = new WeakHashMap<>();

    static void map(Activity activity, Runnable loader) {
        StartupGate.after(activity, () -> activity.getWindow().getDecorView()
                .postOnAnimationDelayed(() -> {
                    // Map loader runtime and linkage errors are logged and swallowed. The delay is
                    // 160 ms on light systems and 64 ms otherwise.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        loader.run();
                    } catch (RuntimeException | LinkageError ignored) {
                        Log.w("MyCarStartup", "Embedded map unavailable", ignored);
                    }
                }, SystemHealth.light(activity) ? 160 : 64));
    }

    static void pause(Activity activity) {
        // Removing the map entry also cancels a job still queued in the gate, because the identity
        // check in resume() then fails.
        Runnable job = catalogueJobs.remove(activity);
        if (job != null) activity.getWindow().getDecorView().removeCallbacks(job);
    }

    static void resume(Activity activity) {
        pause(activity);
        View decor = activity.getWindow().getDecorView();
        // The one-element array lets the lambda be stored and later compared by identity. When it
        // runs, the job removes its own map entry.
        Runnable[] holder = new Runnable[1];
        holder[0] = () -> {
            catalogueJobs.remove(activity);
            if (activity.isFinishing() || activity.isDestroyed()) return;
            RemoteLibrary.start(activity);
            AssetLibrary.preserveSelected(activity);
        };
        catalogueJobs.put(activity, holder[0]);
        StartupGate.after(activity, () -> {
            // Posts only if this job is still current, so a job replaced by a later resume() or
            // cancelled by pause() is never posted. The delay is 600 ms on light systems and 300
            // ms otherwise.
            if (catalogueJobs.get(activity) == holder[0])
                decor.postOnAnimationDelayed(holder[0],
                        SystemHealth.light(activity) ? 600 : 300);
        });
    }

    static long logoDuration(Context context) {
        return SystemHealth.light(context) ? 100 : 210;
    }
}
