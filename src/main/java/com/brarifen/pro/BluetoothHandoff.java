/*
 * Arms one app-wide handoff when the configured Bluetooth helper activity is launched, and returns
 * the user to the origin activity once the phone audio link is up. launch stores the new instance
 * in the static pending field, registers lifecycle callbacks and posts an expiry. A connection
 * edge from phoneConnection, or a link that is already up, calls connected, which posts complete
 * after a warm-up delay. complete re-checks the link and closes the handoff. It then either
 * finishes a helper that was started for result or brings MainActivity forward. close is the only
 * teardown path and acts only while its instance is still pending.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * One-shot return to MyCar after the configured Bluetooth helper has been
 * opened and the phone audio connection comes up.
 */
final class BluetoothHandoff implements Application.ActivityLifecycleCallbacks {
    /**
     * complete runs this long after the first connection edge and re-checks that the phone audio
     * link is still up before returning.
     */
    private static final long WARMUP_MS = 750L;
    /**
     * If no completion happens within 90 seconds, expire closes the handoff, so a stale launch
     * never pulls the user back later.
     */
    private static final long PAIRING_WINDOW_MS = 90_000L;
    /**
     * Request code for startActivityForResult, so complete can later close that same helper with
     * finishActivity.
     */
    private static final int REQUEST_HELPER = 1351;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one handoff; a new launch closes the previous one, and close clears this only
     * while it still points at the closing instance.
     */
    private static BluetoothHandoff pending;

    private final Activity origin;
    private final boolean separateTask;
    /**
     * These are kept as fields so close can remove the very Runnable instances that were posted to
     * MAIN.
     */
    private final Runnable expire = this::close;
    private final Runnable returnToMyCar = this::complete;
    /**
     * Set once the origin has been paused, meaning the helper took the screen. complete and
     * onActivityResumed both act only after this.
     */
    private boolean leftOrigin;
    private boolean scheduled;

    private BluetoothHandoff(Activity origin, boolean separateTask) {
        this.origin = origin;
        this.separateTask = separateTask;
    }

    /** Launches the configured Bluetooth helper from an activity. */
    static boolean open(Context context) {
        // Only an Activity can host the lifecycle tracking and the result request. A repeat call
        // for the activity that already owns the pending handoff returns true without relaunching.
        if (!(context instanceof Activity)) return false;
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        if (pending != null && pending.origin == activity) return true;
        ComponentName component = BluetoothAudio.configured(context);
        if (component == null) return false;
        try {
            // launch turns a missing component into ActivityNotFoundException, which is reported
            // here as false.
            launch(activity, Intent.makeMainActivity(component));
            return true;
        } catch (ActivityNotFoundException | SecurityException failed) {
            return false;
        }
    }

    /** Launches the helper intent and arms a single pending handoff. */
    static void launch(Activity activity, Intent intent) {
        ActivityInfo info;
        try {
            info = activity.getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException unavailable) {
            throw new ActivityNotFoundException("Bluetooth helper is unavailable");
        }
        // Launch modes at or above LAUNCH_SINGLE_TASK, and document modes that open a new or
        // existing document task, put the helper in its own task. Such helpers are started
        // plainly, and complete returns by bringing MainActivity forward.
        boolean separateTask = info.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK
                || info.documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS
                || info.documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING;
        if (pending != null) pending.close();
        BluetoothHandoff handoff = new BluetoothHandoff(activity, separateTask);
        pending = handoff;
        // Callbacks and the expiry are armed before starting, so the pause of the origin caused by
        // this launch is already observed.
        activity.getApplication().registerActivityLifecycleCallbacks(handoff);
        MAIN.postDelayed(handoff.expire, PAIRING_WINDOW_MS);
        try {
            if (separateTask) {
                activity.startActivity(intent);
            } else {
                // setFlags(0) on a copy clears any flags the caller's intent carries, keeping the
                // helper in this task for finishActivity. The caller's intent is left unchanged.
                activity.startActivityForResult(
                        new Intent(intent).setFlags(0), REQUEST_HELPER);
            }
        } catch (RuntimeException failure) {
            // The helper did not start; disarm this handoff before rethrowing.
            handoff.close();
            throw failure;
        }
        // A link that is already up produces no new edge, so the warm-up starts at once.
        if (ExternalAudio.audioPhoneConnected()) handoff.connected();
    }

    /** Opens the helper in Bluetooth mode, otherwise drops any pending handoff. */
    static void selectedMode(Context context) {
        if (PlaybackSourceMode.mode(context) == 1)
            open(context);
        else if (pending != null) pending.close();
    }

    /** Starts the warm-up after a known phone transport connection edge. */
    static void phoneConnection(boolean connected) {
        if (!connected) return;
        // Calls from other threads are re-posted to the main thread, where pending and the flags
        // are read and written.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> phoneConnection(true));
            return;
        }
        if (pending != null) pending.connected();
    }

    private void connected() {
        // A second edge before complete runs does not restart the warm-up.
        if (scheduled) return;
        scheduled = true;
        MAIN.postDelayed(returnToMyCar, WARMUP_MS);
    }

    private void complete() {
        scheduled = false;
        // If the link dropped during the warm-up, the handoff stays armed for a later edge until
        // it expires.
        if (!ExternalAudio.audioPhoneConnected()) return;
        close();
        // No return if the origin never left, is going away, or has focus again.
        if (!leftOrigin || origin.isFinishing() || origin.isDestroyed()
                || origin.hasWindowFocus()) return;
        PowerManager power = origin.getSystemService(PowerManager.class);
        if (power != null && !power.isInteractive()) return;
        if (!separateTask) {
            origin.finishActivity(REQUEST_HELPER);
            return;
        }
        // The helper runs in its own task; bring MainActivity back to the front.
        Intent launcher = new Intent(origin, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            origin.startActivity(launcher);
        } catch (ActivityNotFoundException | SecurityException failed) {
            // Return is best-effort.
        }
    }

    private void close() {
        if (pending != this) return;
        pending = null;
        MAIN.removeCallbacks(expire);
        MAIN.removeCallbacks(returnToMyCar);
        origin.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == origin) leftOrigin = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (leftOrigin) close(); // Manual return disarms the pending warm-up.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == origin) close();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity,
                                                      Bundle state) { }
}
