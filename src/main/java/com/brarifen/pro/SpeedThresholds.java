/*
 * Tracks tier crossings in a bitmask, so at most 32 thresholds are supported, one bit per index.
 */
package com.brarifen.pro;

/** Reports a configured speed tier once when speed climbs above it; the
 *  three-unit dead band must be passed downward before the tier re-arms.
 *  On the first update, a speed already above a tier announces it. */
final class SpeedThresholds {
    private int armed;
    private boolean initialized;

    void reset() {
        armed = 0;
        initialized = false;
    }

    int update(int[] thresholds, float speed) {
        if (!Float.isFinite(speed) || speed < 0F) return 0;
        int announced = 0;
        for (int i = 0; i < thresholds.length; i++) {
            int limit = thresholds[i];
            int bit = 1 << i;
            if (limit <= 0) continue;
            // Example with a limit of 60: a first update at 70 announces 60. The speed must then
            // drop to 57 or below to re-arm, after which 61 announces again.
            if (speed <= limit - 3 || (!initialized && speed <= limit)) {
                armed |= bit;
            } else if (speed > limit && (!initialized || (armed & bit) != 0)) {
                // Only the highest crossed tier is announced.
                armed &= ~bit;
                announced = Math.max(announced, limit);
            }
        }
        initialized = true;
        return announced;
    }
}
