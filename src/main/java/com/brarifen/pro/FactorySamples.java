/*
 * Caches the latest tire pressure per wheel: receive() takes an area id, a value and a millisecond
 * timestamp on the elapsedRealtime clock, and live() or receiving() read it back. Both maps share
 * one class lock. times keeps a timestamp even when values holds no reading, so an invalid sample
 * still moves the clock forward and blocks older ones.
 */
package com.brarifen.pro;

import android.os.SystemClock;

import java.util.EnumMap;

final class FactorySamples {
    /**
     * A reading stays live for under 15 seconds: stored at 10_000 and read at 24_999 it is live,
     * but read at 25_000 it is stale.
     */
    static final long STALE_MS = 15_000L;

    private static final EnumMap<Tpms007Frames.Wheel, Tpms007Frames.Reading> values = new EnumMap<>(Tpms007Frames.Wheel.class);

    private static final EnumMap<Tpms007Frames.Wheel, Long> times = new EnumMap<>(Tpms007Frames.Wheel.class);

    static synchronized void clear() {
        values.clear();
        times.clear();
    }

    static synchronized Tpms007Frames.Reading live(Tpms007Frames.Wheel wheel, long now) {
        Long at = times.get(wheel);
        // A stored time later than now also yields null, so a reading never counts as live before
        // its own timestamp.
        return at != null && now >= at && now - at < STALE_MS
                ? values.get(wheel) : null;
    }

    static synchronized void receive(int areaId, float value, long elapsed) {
        Tpms007Frames.Wheel wheel = wheel(areaId);

        // Timestamps that are zero, negative or ahead of the current elapsedRealtime are dropped
        // before they can touch the stored times.
        if (wheel == null
                || elapsed <= 0L
                || elapsed > SystemClock.elapsedRealtime()) {
            return;
        }

        Long previous = times.get(wheel);
        // Equal timestamps pass, so a repeated sample replaces the reading; only strictly older
        // ones are ignored.
        if (previous != null && elapsed < previous) {
            return;
        }

        times.put(wheel, elapsed);
        if (Float.isFinite(value) && value >= 0f) {
            values.put(wheel, new Tpms007Frames.Reading(wheel, value));
        } else {
            values.remove(wheel);
        }
    }

    static boolean receiving() {
        synchronized (FactorySamples.class) {
            long now = SystemClock.elapsedRealtime();
            for (Tpms007Frames.Wheel wheel : values.keySet()) {
                if (live(wheel, now) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the single-bit ids 1, 2, 4 and 8 map to a wheel; any other id, including a combination
     * such as 3, returns null and receive() ignores the sample.
     */
    private static Tpms007Frames.Wheel wheel(int areaId) {
        return switch (areaId) {
            case 1 -> Tpms007Frames.Wheel.FRONT_LEFT;
            case 2 -> Tpms007Frames.Wheel.FRONT_RIGHT;
            case 4 -> Tpms007Frames.Wheel.REAR_LEFT;
            case 8 -> Tpms007Frames.Wheel.REAR_RIGHT;
            default -> null;
        };
    }
}
