/*
 * Smooths compass heading changes for display by easing from the current value to a new target
 * over 480 ms with a smoothstep curve along the shortest arc. `update` runs once per frame;
 * `reset` or a change in the movement flag makes the next call snap straight to the heading.
 */
package com.brarifen.pro;

final class CompassMotion {
    private static final long DURATION_MS = 480L;
    private static final float JITTER_DEGREES = 1f;

    private boolean initialized;
    private boolean traveling;
    private float from;
    private float target;
    private long startedAt;
    long nextFrame;

    static float shortest(float from, float to) {
        // Wraps the difference into [-180, 180): from 350 to 10 gives ((20+180)%360+360)%360-180 =
        // 20.
        return ((to - from + 180f) % 360f + 360f) % 360f - 180f;
    }

    private float value(long now) {
        float progress = Math.min(1f, (now - startedAt) / (float) DURATION_MS);
        return from + (target - from) * (progress * progress * (3f - 2f * progress));
    }

    boolean active(long now) {
        return initialized && Math.abs(target - from) > .05f && now - startedAt < DURATION_MS;
    }

    void reset() {
        initialized = false;
        nextFrame = 0L;
    }

    float update(float heading, boolean movement, long now) {
        if (!initialized || traveling != movement) {
            initialized = true;
            traveling = movement;
            from = heading;
            target = heading;
            // Backdating the start marks the animation finished, so `active` is false after a
            // snap.
            startedAt = now - DURATION_MS;
            return heading;
        }
        float current = value(now);
        // Changes under one degree are ignored as jitter; the target may drift outside 0–360
        // because it is current plus the wrapped step.
        if (Math.abs(shortest(target, heading)) >= JITTER_DEGREES) {
            from = current;
            target = current + shortest(current, heading);
            startedAt = now;
        }
        return current;
    }
}
