/*
 * Computes the initial great-circle bearing from a position to the Kaaba, in degrees clockwise
 * from north in [0, 360). It returns NaN for invalid input, the poles, or when no direction
 * exists.
 */
package com.brarifen.pro;

final class QiblaBearing {
    private static final double KAABA_LATITUDE = Math.toRadians(21.422487);
    private static final double KAABA_LONGITUDE = Math.toRadians(39.826206);
    private QiblaBearing() {}

    static double from(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) >= 90 || Math.abs(longitude) > 180) return Double.NaN;
        double lat = Math.toRadians(latitude), delta = KAABA_LONGITUDE - Math.toRadians(longitude);
        double y = Math.sin(delta) * Math.cos(KAABA_LATITUDE);
        double x = Math.cos(lat) * Math.sin(KAABA_LATITUDE)
                - Math.sin(lat) * Math.cos(KAABA_LATITUDE) * Math.cos(delta);
        // At the Kaaba itself both components vanish, and atan2 would give an arbitrary angle.
        if (Math.hypot(x, y) < 1e-9) return Double.NaN;
        return normalize(Math.toDegrees(Math.atan2(y, x)));
    }

    /**
     * Maps any angle into [0, 360); -30 gives 330.
     */
    static double normalize(double value) { return ((value % 360) + 360) % 360; }
}
