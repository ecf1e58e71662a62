/*
 * Adds a user speed offset, clamped to ±15, ramped in linearly below 5; non-finite or non-positive
 * input returns 0.
 */
package com.brarifen.pro;

import android.content.Context;

final class SpeedBalance {

    static float apply(Context context, float meters) {
        if (!Float.isFinite(meters) || meters <= 0f) return 0f;
        // The configured offset is phased in over the lowest speeds.
        float trust = Math.min(1f, meters / 5f);
        return Math.max(0f, meters + offset(context) * trust);
    }

    static int offset(Context context) {
        return Math.max(-15, Math.min(15,
                UnifiedSettings.prefs(context).getInt("gps_speed_offset", 0)));
    }
}
