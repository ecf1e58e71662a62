/*
 * Watches the main thread for stalls and crashes and keeps the latest one as a single JSON record
 * in local preferences. A background thread runs check every two seconds: it posts a no-op to the
 * main looper and records a stall if that post has not run after seven seconds. The current screen
 * name comes from resume and pause callbacks, and checks are skipped while no screen is showing. A
 * chained uncaught-exception handler saves crashes on the UI thread, and recent reads the stored
 * record back.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class FreezeDiagnostics implements Application.ActivityLifecycleCallbacks {
    private static final String PREFS = "mycar_local_diagnostics";
    private static final long FREEZE_MS = 7_000L;
    private static FreezeDiagnostics instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Thread uiThread = Looper.getMainLooper().getThread();
    /**
     * True while a probe posted to the main looper has not yet run; the posted runnable clears it.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    private volatile String screen = "";
    private volatile long sentAt;
    /**
     * Limits saving to one record per stall; it is reset whenever a new probe is posted.
     */
    private volatile boolean captured;

    private FreezeDiagnostics(Application context) { this.context = context; }

    private void check() {
        try {
            if (screen.isEmpty()) return;
            long now = SystemClock.uptimeMillis();
            // No probe is outstanding, so this starts a new one and resets the stall state.
            if (pending.compareAndSet(false, true)) {
                sentAt = now;
                captured = false;
                main.post(() -> pending.set(false));
                return;
            }
            // With two-second polling, a probe posted at 0 ms is checked at 2000, 4000 and 6000 ms
            // and skipped each time, then captured at 8000 ms.
            if (captured || now - sentAt < FREEZE_MS) return;
            PowerManager power = context.getSystemService(PowerManager.class);
            // A non-interactive screen can hold up the looper without any fault in the app, so no
            // stall is recorded then.
            if (power != null && !power.isInteractive()) return;
            StackTraceElement[] frames = uiThread.getStackTrace();
            // These conditions are checked again after taking the stack, because the probe may
            // have run or the screen may have paused in the meantime.
            if (pending.get() && frames.length != 0 && !screen.isEmpty()) {
                captured = true;
                save("stall", frames, "");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Keeps at most 8 frames as Class#method strings. Frames outside the listed package prefixes,
     * longer than 130 characters or with other characters are skipped and do not count toward the
     * limit.
     */
    static JSONArray frames(StackTraceElement[] elements) {
        JSONArray result = new JSONArray();
        for (StackTraceElement element : elements) {
            if (result.length() >= 8) break;
            String className = element.getClassName();
            if (!className.startsWith("com.brarifen.pro.")
                    && !className.startsWith("android.")
                    && !className.startsWith("java.")
                    && !className.startsWith("dalvik.")) continue;
            String frame = className + "#" + element.getMethodName();
            if (frame.length() <= 130 && frame.matches("[A-Za-z0-9_.$<>#-]+")) result.put(frame);
        }
        return result;
    }

    static JSONObject recent(Context context, long now) {
        try {
            JSONObject value = new JSONObject(context.getSharedPreferences(PREFS, 0).getString("last", ""));
            long at = value.getLong("at");
            // Returns the record only if it is at most seven days old and not in the future; a
            // missing or unparsable record gives null.
            return at <= now && now - at <= 7L * 24 * 60 * 60 * 1000 ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void save(String kind, StackTraceElement[] frames, String error) throws Exception {
        JSONObject value = new JSONObject()
                .put("kind", kind)
                .put("at", System.currentTimeMillis())
                .put("app", ReleaseUpdates.installed(context))
                .put("screen", screen)
                .put("error", error)
                .put("frames", frames(frames));
        // commit writes synchronously, so a crash record is stored before the previous handler
        // ends the process.
        context.getSharedPreferences(PREFS, 0).edit()
                .putString("last", value.toString())
                .commit();
    }

    static void start(Activity activity) {
        SystemHealth.start(activity);
        // Installs only once, and only from a focused activity that is not finishing.
        if (instance != null || activity.isFinishing() || !activity.hasWindowFocus()) return;
        Application application = activity.getApplication();
        FreezeDiagnostics diagnostics = new FreezeDiagnostics(application);
        // The activity is already resumed when callbacks are registered, so its name is set
        // directly.
        diagnostics.onActivityResumed(activity);
        application.registerActivityLifecycleCallbacks(diagnostics);
        instance = diagnostics;
        ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor(job -> {
            Thread thread = new Thread(job, "MyCar UI diagnostics");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        background.scheduleWithFixedDelay(diagnostics::check, 2, 2, TimeUnit.SECONDS);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // When there is no default handler, no crash hook is installed.
        if (previous != null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    if (thread == diagnostics.uiThread) {
                        diagnostics.save("crash", error.getStackTrace(), error.getClass().getSimpleName());
                    }
                } catch (Exception ignored) {
                } finally {
                    // Always hands the error on, even if saving failed.
                    previous.uncaughtException(thread, error);
                }
            });
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) { screen = activity.getClass().getSimpleName(); }
    /**
     * Clearing the name pauses stall checks until another activity resumes.
     */
    @Override public void onActivityPaused(Activity activity) { screen = ""; }
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
