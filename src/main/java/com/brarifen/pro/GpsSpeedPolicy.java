/*
 * Decides whether a GPS speed reading can be shown and converts it to km/h, returning zero when it
 * cannot.
 */
package com.brarifen.pro;

public final class GpsSpeedPolicy {
    private GpsSpeedPolicy() {}

    public static boolean usable(
            boolean hasFix,
            float speedMetersPerSecond,
            float accuracyMeters,
            boolean hasSpeedAccuracy,
            float speedAccuracyMetersPerSecond
    ) {
        // Requires a fix, a finite speed of 0 to 100 m/s, and a position accuracy above 0 and at
        // most 30 m. A speed accuracy of 0 to 3 m/s is also required, but only when one is
        // reported. NaN fails every comparison.
        return hasFix
                && Float.isFinite(speedMetersPerSecond)
                && speedMetersPerSecond >= 0f
                && speedMetersPerSecond <= 100f
                && Float.isFinite(accuracyMeters)
                && accuracyMeters > 0f
                && accuracyMeters <= 30f
                && (!hasSpeedAccuracy
                || Float.isFinite(speedAccuracyMetersPerSecond)
                && speedAccuracyMetersPerSecond >= 0f
                && speedAccuracyMetersPerSecond <= 3f);
    }

    public static float kmh(
            boolean hasFix,
            float speedMetersPerSecond,
            float accuracyMeters,
            boolean hasSpeedAccuracy,
            float speedAccuracyMetersPerSecond
    ) {
        if (!usable(hasFix, speedMetersPerSecond, accuracyMeters, hasSpeedAccuracy, speedAccuracyMetersPerSecond)) {
            return 0f;
        }
        float kilometresPerHour = speedMetersPerSecond * 3.6f;
        // Readings below 2.5 km/h are forced to zero: 0.6 m/s gives 2.16 km/h and returns 0, while
        // 1 m/s returns 3.6.
        return kilometresPerHour < 2.5f ? 0f : kilometresPerHour;
    }
}
