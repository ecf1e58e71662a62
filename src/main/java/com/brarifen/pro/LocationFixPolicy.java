/*
 * Filters location updates by age, accuracy and order, remembering the newest accepted fix time
 * for each provider.
 */
package com.brarifen.pro;

import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

/** Accepts only fresh, newer fixes, with provider-specific age bounds. */
public final class LocationFixPolicy {
    private final Map<String, Long> last = new HashMap<>();

    public boolean accept(String provider, long timeMs, long ageMs, boolean hasAccuracy, float accuracyMeters) {
        // GPS fixes may be up to 6 s old, other providers 15 s. A fix 7,000 ms old is rejected
        // from GPS but accepted from network.
        long maxAge = LocationManager.GPS_PROVIDER.equals(provider) ? 6_000L : 15_000L;
        // Accuracy must be reported, finite, and within (0, 100] metres.
        if (provider == null || timeMs <= 0 || ageMs < 0 || ageMs > maxAge
                || !hasAccuracy || !Float.isFinite(accuracyMeters)
                || accuracyMeters <= 0f || accuracyMeters > 100f) {
            return false;
        }
        long previous = last.getOrDefault(provider, 0L);
        // Equal times are rejected too, so a repeated fix is dropped; the map changes only on
        // acceptance.
        if (timeMs <= previous) return false;
        last.put(provider, timeMs);
        return true;
    }
}
