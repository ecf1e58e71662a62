/*
 * Brings onboarding back after the user leaves for system settings to grant a permission. arm
 * starts polling every 350 ms, for up to 90 s, until the requested mode is allowed. poll then
 * brings the activity to the front, and resumed waits for window focus before re-rendering it and
 * advancing once everything is ready. All state is static and shared across calls: arm starts a
 * cycle, clear ends it, and the generation counter makes callbacks from older cycles stop.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class SetupPermissionReturn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    /**
     * -2 means nothing is armed; -1 makes allowed check whether GPS is enabled instead of asking
     * PermissionSettings.
     */
    private static int expected = -2;
    private static long deadline;
    /**
     * arm and clear both increment this, so a poll carrying an older value returns at once and
     * only the latest cycle keeps rescheduling.
     */
    private static int generation;
    private static boolean granted;

    private SetupPermissionReturn() {}

    static boolean allowed(Activity owner, int mode) {
        if (mode == -1) return FirstRunSetup.gpsEnabled(owner);
        return PermissionSettings.allowed(owner, mode);
    }

    static boolean allReady(Activity owner) {
        if (!FirstRunSetup.locationReady(owner)) return false;
        for (int mode : new int[]{0, 2, 3, 4}) {
            if (!PermissionSettings.allowed(owner, mode)) return false;
        }
        // Mode 1 is required only on API 31 and above; older devices pass once the other modes are
        // allowed.
        return Build.VERSION.SDK_INT < 31 || PermissionSettings.allowed(owner, 1);
    }

    static void arm(Activity a, int mode) {
        // Nothing is armed outside the eligible setup step, or when the permission is already
        // allowed, so no poll is scheduled in those cases.
        if (!setup(a) || allowed(a, mode)) return;
        owner = new WeakReference<>(a);
        expected = mode;
        deadline = SystemClock.elapsedRealtime() + 90_000L;
        granted = false;
        final int current = ++generation;
        MAIN.postDelayed(() -> poll(current), 350L);
    }

    private static void clear() {
        generation++;
        owner.clear();
        expected = -2;
        granted = false;
    }

    private static void poll(int current) {
        if (current != generation) return;
        Activity a = owner.get();
        // The cycle also ends if the activity is gone, has left the eligible step, or the 90 s
        // deadline has passed.
        if (!setup(a) || SystemClock.elapsedRealtime() > deadline) {
            clear();
            return;
        }
        if (!allowed(a, expected)) {
            MAIN.postDelayed(() -> poll(current), 350L);
            return;
        }
        granted = true;
        // Without focus the user is still in another screen. SINGLE_TOP with REORDER_TO_FRONT
        // raises the existing instance instead of stacking a new one.
        if (!a.hasWindowFocus()) {
            try {
                a.startActivity(new Intent(a, a.getClass()).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } catch (RuntimeException e) {
                Log.i("MyCarSetup", "Use Back to return from device settings");
            }
        }
        // poll does not reschedule itself after a grant; from here on, resumed drives the rest of
        // the cycle.
        MAIN.postDelayed(() -> resumed(a), 220L);
    }

    public static void resumed(Activity a) {
        // Acts only for the armed activity and only after poll has seen the grant; any other call
        // returns without effect.
        if (!setup(a) || owner.get() != a || !granted) return;
        if (!a.hasWindowFocus()) {
            MAIN.postDelayed(() -> {
                // Retries every 220 ms until focus arrives, but stops if the cycle was cleared or
                // re-armed for another activity, or the deadline passed.
                if (owner.get() == a && SystemClock.elapsedRealtime() < deadline) {
                    resumed(a);
                }
            }, 220L);
            return;
        }
        // Clearing before rendering makes later resumed calls return early, so render and next run
        // once per grant.
        clear();
        try {
            Method render = a.getClass().getDeclaredMethod("render");
            render.setAccessible(true);
            render.invoke(a);
            // Advancing happens only when every permission is ready; the stored location_skipped
            // flag is dropped first so the next step does not treat location as skipped.
            if (allReady(a)) {
                a.getSharedPreferences("setup_progress", Activity.MODE_PRIVATE)
                        .edit().remove("location_skipped").apply();
                Method next = a.getClass().getDeclaredMethod("next");
                next.setAccessible(true);
                next.invoke(a);
            }
        } catch (ReflectiveOperationException e) {
            Log.w("MyCarSetup", "Permission return refresh", e);
        }
    }

    private static boolean setup(Activity a) {
        if (a == null || a.isDestroyed() || a.isFinishing()
                || !a.getClass().getName().endsWith(".OnboardingActivity")
                || a.getIntent().getBooleanExtra("setup_editor", false)) return false;
        try {
            Field step = a.getClass().getDeclaredField("step");
            step.setAccessible(true);
            // Eligible only while the activity's step field equals 1; a missing or inaccessible
            // field counts as not eligible.
            return step.getInt(a) == 1;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
