/*
 * Turns GPS fixes into km/h, holds back implausible jumps and eases a displayed value toward the
 * latest reading. kmh validates and converts one fix. sample passes that result to a Feed kept per
 * Activity in a WeakHashMap, so the history goes away with the activity or on clear. A Feed
 * accepts only strictly newer timestamps and records when it last accepted one. fresh and
 * resumeDisplay compare that time with SystemClock.elapsedRealtimeNanos, the clock the fix
 * timestamps come from.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.WeakHashMap;

// Filters GPS speed samples per activity and smooths the displayed speed.
final class SatelliteSpeed {
    private static final long MAX_AGE_MS = 4000L;
    private static final long MAX_AGE_NS = MAX_AGE_MS * 1_000_000L;

    private static final WeakHashMap<Activity, Feed> feeds = new WeakHashMap<>();

    private SatelliteSpeed() {}

    static float kmh(Location l) {
        // A fix whose reported speed accuracy is within 2 m/s gets the looser limit of 100 instead
        // of 50 passed to LocationState.usable.
        final float minimumAccuracy = Build.VERSION.SDK_INT >= 26
                && l != null && l.hasSpeedAccuracy()
                && l.getSpeedAccuracyMetersPerSecond() >= 0f
                && l.getSpeedAccuracyMetersPerSecond() <= 2f ? 100f : 50f;
        if (!LocationState.usable(l, MAX_AGE_MS, minimumAccuracy)
                || !LocationManager.GPS_PROVIDER.equals(l.getProvider()) || !l.hasSpeed()) {
            return Float.NaN;
        }
        float metersPerSecond = l.getSpeed();
        // The upper bound of 120 m/s is 432 km/h.
        if (!Float.isFinite(metersPerSecond) || metersPerSecond < 0f || metersPerSecond > 120f) {
            return Float.NaN;
        }
        float threshold;
        if (Build.VERSION.SDK_INT >= 26 && l.hasSpeedAccuracy()) {
            float accuracy = l.getSpeedAccuracyMetersPerSecond();
            if (!Float.isFinite(accuracy) || accuracy < 0f || accuracy > 3.5f) {
                return Float.NaN;
            }
            // The noise floor is the speed accuracy clamped to 0.5 to 1.2 m/s; fixes without an
            // accuracy use 0.6 m/s.
            threshold = Math.max(0.5f, Math.min(accuracy, 1.2f));
        } else {
            threshold = 0.6f;
        }
        // Speeds at or below the floor read as standstill. With accuracy 0.8, 1.0 m/s gives 3.6
        // km/h, but with accuracy 1.5 the floor is 1.2 and the same speed gives 0.
        float kmh = metersPerSecond > threshold ? metersPerSecond * 3.6f : 0f;
        return kmh;
    }

    static void clear(Activity activity) {
        feeds.remove(activity);
    }

    public static boolean fresh(Activity activity) {
        Feed f = feeds.get(activity);
        return f != null && f.fresh(SystemClock.elapsedRealtimeNanos());
    }

    public static void providerDisabled(Activity activity, String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) clear(activity);
    }

    public static float sample(Activity activity, Location l) {
        final float speed = kmh(l);
        // Rejected fixes return before a Feed exists, so they never make an activity count as
        // fresh.
        if ((!Float.isFinite(speed))) return Float.NaN;
        Feed f = feeds.get(activity);
        if (f == null) {
            f = new Feed();
            feeds.put(activity, f);
        }
        return f.accept(speed, l.getElapsedRealtimeNanos());
    }

    public static float approach(float displayed, float target, float fraction) {
        target = Math.max(0f, Float.isFinite(target) ? target : 0f);
        if ((!Float.isFinite(displayed))) return target;
        displayed = Math.max(0f, displayed);

        // Moves toward the target on every frame: the step grows with the distance
        // but is capped per frame.
        final float difference = target - displayed;
        final float distance = Math.abs(difference);
        if (!Float.isFinite(fraction) || (fraction <= 0f)) return displayed;
        // Gaps of 0.12 km/h or less snap straight to the target.
        if (distance <= 0.12f) return target;
        final float frameFraction = Math.min(0.08f, fraction);
        final float relaxation = 1f - (float) Math.exp(-frameFraction
                * (7.5f + 3.8f * Math.min(distance / 18f, 1f)));
        // With fraction 1/60, frameFraction is 0.0167, the cap is 2 and the rate step is 54 ×
        // 0.0167 ≈ 0.9. A 20 km/h gap gives a relaxed step of 20 × (1 − e^−0.188) ≈ 3.4, so the
        // value rises 0.9 per frame. Falling uses a rate of 59 instead of 54.
        float cap = fraction < 0.1f ? Math.min(3f, Math.max(2f, 40f * frameFraction)) : 2f;
        float rate = difference < 0f ? 59f : 54f;
        if (target == 0f && fraction > 0.05f && fraction < 0.1f) {
            // Settling to a standstill uses a larger cap that grows with the frame time.
            cap = Math.min(6f, 2f + (fraction - 0.05f) * 130f);
            // For example, fraction 0.07 gives a cap of 2 + 0.02 × 130 = 4.6 and a rate step of 80
            // × 0.07 = 5.6, so the value drops at most 4.6 per frame.
            rate = 80f;
        }
        return displayed + Math.copySign(Math.min(Math.min(cap, rate * frameFraction), distance * relaxation),
                difference);
    }

    public static float resumeDisplay(Activity activity, float displayed, float target) {
        Feed feed = feeds.get(activity);
        // The recovery flag is consumed here once, even when the reading turns out not to be
        // fresh.
        if (feed == null || !feed.recovering) return displayed;
        feed.recovering = false;
        if ((!fresh(activity))) return displayed;
        // Keep the displayed speed within 10 km/h of the renewed reading; a zero
        // reading is shown at once.
        if (target == 0f) return target;
        // For example, displayed 30 with target 60 gives 50.
        return Math.min(Math.max(displayed, target - 10f), target + 10f);
    }

    /**
     * Per-activity history. pendingAt and pendingSpeed hold one held-back jump until a later
     * sample confirms it.
     */
    static final class Feed {
        private long seenAt;
        private long acceptedAt;
        private float acceptedSpeed;
        private long pendingAt;
        private float pendingSpeed;
        boolean recovering;

        float accept(float speed, long timestampNanos) {
            // Repeated or older timestamps return NaN without being recorded.
            if ((timestampNanos <= seenAt)) return Float.NaN;
            seenAt = timestampNanos;
            final float seconds = (timestampNanos - acceptedAt) / 1_000_000_000f;
            // Jumps are only checked when the last accepted reading is under 4 s old, and the
            // allowance is 30 km/h per elapsed second plus 12. With 50 accepted, 100 one second
            // later differs by 50 > 42 and is held back; a sample of 102 within 2 s lies in 88 to
            // 128 and is accepted.
            final boolean jump = fresh(timestampNanos)
                    && (Math.abs(speed - acceptedSpeed) > seconds * 30f + 12f);
            // A jump is accepted only when it agrees with a recent pending sample.
            final boolean pendingAgrees = pendingAt > acceptedAt
                    && timestampNanos - pendingAt <= 2_000_000_000L
                    && speed >= pendingSpeed - 12f && speed <= pendingSpeed + 28f;
            if (jump && !pendingAgrees) {
                pendingAt = timestampNanos;
                pendingSpeed = speed;
                return Float.NaN;
            }
            pendingAt = 0L;
            // A sample arriving after the previous one went stale starts a recovery.
            recovering = acceptedAt > 0L && !fresh(timestampNanos);
            acceptedAt = timestampNanos;
            acceptedSpeed = speed;
            return speed;
        }

        boolean fresh(long nowNanos) {
            // The ordering check stops an earlier nowNanos from counting as fresh.
            return acceptedAt > 0L && nowNanos >= acceptedAt
                    && nowNanos - acceptedAt <= MAX_AGE_NS;
        }
    }
}
