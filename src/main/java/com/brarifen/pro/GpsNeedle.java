/*
 * Moves a displayed speed one frame toward a target by exponential easing, limited to a fixed
 * speed change per second.
 */
package com.brarifen.pro;

final class GpsNeedle {
    // Eases the shown speed toward the target, with the step per frame capped.
    static float step(float current, float target, long wallMillis) {
        if (!Float.isFinite(target) || target < 0f) target = 0f;
        if (!Float.isFinite(current) || current < 0f) current = 0f;
        float direction = target - current;
        if (Math.abs(direction) <= 0.12f) return target;
        if (wallMillis <= 0L) return current;
        // A gap over 500 ms counts as one 16 ms frame, so a long pause does not produce one large
        // jump.
        long elapsed = wallMillis > 500L ? 16L : wallMillis;
        float seconds = Math.min(elapsed, 180L) / 1000f;
        float rate = 8f + 3f * Math.min(Math.abs(direction) / 18f, 1f);
        float factor = -(float) Math.expm1(-rate * seconds);
        float distance = Math.abs(direction) * factor;
        // Example: current 0, target 36 and 16 ms give rate 11, factor about 0.161 and distance
        // about 5.8, but the cap is 0.016 × 54 = 0.864, so 0.864 is returned.
        float maxDistance = seconds * (target == 0f ? 75f : direction < 0f ? 58f : 54f);
        return current + Math.copySign(Math.min(distance, maxDistance), direction);
    }
}
