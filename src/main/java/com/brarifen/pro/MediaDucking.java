/*
 * Keeps one shared gain for the media player. The gain drops to a ducked level while an alert or a
 * lost audio focus is active, and it returns to full once both have cleared. Both entry points go
 * through set on the main thread, which starts a ramp. STEP then reposts itself, recomputes the
 * gain along an eased curve and pushes it to the radio player until the ramp ends.
 */
package com.brarifen.pro;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * One smooth media-volume owner for every alert. An alert and a lost audio
 * focus can overlap; either one keeps the player ducked, and volume changes
 * are ramped instead of stepped.
 */
final class MediaDucking {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final float DUCKED = .28f;
    private static boolean alert;
    private static boolean system;
    private static float gain = 1f;
    private static float from = 1f;
    private static float target = 1f;
    private static long started;
    private static long duration;
    private static Context owner;
    private static final Runnable STEP = new Runnable() {
        @Override public void run() {
            long e = SystemClock.uptimeMillis() - started;
            gain = ramp(from, target, e, duration);
            apply(AudioCenter.player(AudioCenter.radio(owner)));
            if (e < duration) MAIN.postDelayed(this, 24L);
        }
    };

    private MediaDucking() {}

    static void alert(Context context, boolean dead) { set(context, dead, false); }
    static void focus(Context context, boolean lost) { set(context, lost, true); }
    /**
     * Smoothstep easing from a to b. For example, halfway through a 110 ms duck from 1 to .28, k
     * is .5 and the result is 1 - .72 × .5 = .64.
     */
    static float ramp(float a, float b, long e, long d) {
        if (d <= 0L || e >= d) return b;
        float k = Math.max(0f, (float) e / (float) d);
        k = k * k * (3f - 2f * k); // no derivative step at either end
        return a + (b - a) * k;
    }

    public static void apply(MediaPlayer p) {
        if (p == null) return;
        // setVolume can throw in some player states; the value is applied again on the next step
        // or set.
        try { p.setVolume(gain, gain); } catch (IllegalStateException ignored) {}
    }

    private static void set(Context context, boolean active, boolean focusSource) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> set(context, active, focusSource));
            return;
        }
        owner = context.getApplicationContext();
        if (focusSource) system = active; else alert = active;
        float t = alert || system ? DUCKED : 1f;
        // An unchanged target means the other source already holds this level, so any ramp already
        // running is left alone.
        if (t == target) return;
        MAIN.removeCallbacks(STEP);
        // The ramp starts from the current gain, even mid-ramp, so the volume never jumps. Ducking
        // takes 110 ms and restoring takes 760 ms.
        from = gain; target = t; started = SystemClock.uptimeMillis();
        duration = t < from ? 110L : 760L;
        STEP.run();
    }
}
