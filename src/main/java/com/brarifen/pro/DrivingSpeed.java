/*
 * Picks the speed figure to use from a stored source choice of auto, OBD or GPS. target prefers a
 * fresh OBD vehicle-speed reading and otherwise uses the GPS speed adjusted by SpeedBalance.
 */
package com.brarifen.pro;

import android.content.Context;

final class DrivingSpeed {
    /**
     * OBD readings older than three seconds are ignored.
     */
    private static final long OBD_MAX_AGE_MS = 3_000L;
    static final int AUTO = 0, OBD = 1, GPS = 2;
    private static final String SOURCE = "speed_source";

    private DrivingSpeed() {}

    static float target(Context context, float gpsKph) {
        float obd = vehicle(context);
        return Float.isFinite(obd) ? obd : gpsTarget(context, gpsKph);
    }

    static float vehicle(Context context) {
        // In GPS mode OBD is never used; in OBD mode gpsTarget returns 0, so target falls to 0
        // whenever no usable OBD reading exists.
        if (source(context) == GPS) return Float.NaN;
        ObdSession session = ObdMonitorService.session();
        if (session == null || !session.connected || !VipFeatureAccess.existingFeature(context)) return Float.NaN;
        // PID 0x0D: vehicle speed
        ObdSession.Reading reading = session.values.get(0x0d);
        // connected is checked again after the lookup, and values outside 0 to 255 count as
        // missing.
        if (!session.connected || reading == null || !reading.fresh(OBD_MAX_AGE_MS) ||
                reading.value < 0 || reading.value > 255) return Float.NaN;
        return (float) reading.value;
    }

    static boolean gpsAllowed(Context context) { return source(context) != OBD; }

    static float gpsTarget(Context context, float gpsKph) {
        return gpsAllowed(context) ? SpeedBalance.apply(context, gpsKph) : 0f;
    }

    static int source(Context context) {
        int value = UnifiedSettings.prefs(context).getInt(SOURCE, AUTO);
        // Any unknown stored number, including one written by setSource, is treated as AUTO.
        return value == OBD || value == GPS ? value : AUTO;
    }

    static void setSource(Context context, int value) {
        UnifiedSettings.prefs(context).edit().putInt(SOURCE, value).apply();
    }
}
