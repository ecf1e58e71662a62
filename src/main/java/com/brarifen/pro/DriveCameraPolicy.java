/*
 * Stateless helpers for a driving map camera: a gate on fix validity, heading choice and
 * smoothing, and a look-ahead distance scaled by speed and map height. The heading results are
 * normalized to [0, 360).
 */
package com.brarifen.pro;

public final class DriveCameraPolicy {

    /**
     * A fix is accepted only when the camera is on, the fix is 0 to 6 seconds old, speed is finite
     * and in (0, 35] m/s, and the coordinates are finite and within ±90 and ±180.
     */
    public static boolean usable(boolean cameraEnabled, long ageMillis, float speedMetresPerSecond,
            double latitude, double longitude) {
        return cameraEnabled
                && ageMillis >= 0L
                && ageMillis <= 6_000L
                && Float.isFinite(speedMetresPerSecond)
                && speedMetresPerSecond > 0f
                && speedMetresPerSecond <= 35f
                && Double.isFinite(latitude)
                && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90.0
                && Math.abs(longitude) <= 180.0;
    }

    public static double heading(double previousHeadingDegrees, float bearingDegrees,
            float bearingAccuracyDegrees) {
        // Non-finite values and bearing accuracy above 8 degrees keep the previous heading.
        if (!Float.isFinite(bearingDegrees) || !Float.isFinite(bearingAccuracyDegrees)
                || bearingAccuracyDegrees > 8f) {
            return normalize(previousHeadingDegrees);
        }
        return normalize(bearingDegrees);
    }

    public static double interpolateHeading(double fromDegrees, double toDegrees, double fraction) {
        // Shortest signed turn: from 350 to 10 gives (10-350+540)%360-180 = 20. The fraction is
        // then clamped to [0, 1].
        double delta = (toDegrees - fromDegrees + 540.0) % 360.0 - 180.0;
        double bounded = Math.max(0.0, Math.min(1.0, fraction));
        return normalize(fromDegrees + delta * bounded);
    }

    /**
     * Look-ahead starts at 700 and grows 12 per m/s. It is scaled by sqrt(480/height) with height
     * floored at 240, then clamped to 650–3400, so 20 m/s on a 480 px map gives 940.
     */
    public static double distance(float speedMetresPerSecond, int mapHeightPixels) {
        double speed = Float.isFinite(speedMetresPerSecond)
                ? Math.max(0f, Math.min(140f, speedMetresPerSecond)) : 0.0;
        double forward = 700.0 + speed * 12.0;
        double phoneScale = Math.sqrt(480.0 / Math.max(240, mapHeightPixels));
        return Math.max(650.0, Math.min(3_400.0, forward * phoneScale));
    }

    public static double normalize(double heading) {
        return (heading % 360.0 + 360.0) % 360.0;
    }
}
