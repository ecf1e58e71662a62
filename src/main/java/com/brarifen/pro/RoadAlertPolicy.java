/*
 * Road speed-limit rules shared by the map lookups and the background road monitor. limit reads a
 * posted limit from a map tag value, tolerance turns the stored tolerance choice into km/h above
 * the limit, and Gate follows one speed stream to decide when overspeed is confirmed and when a
 * repeat beep is due.
 */
package com.brarifen.pro;

import java.util.Locale;

final class RoadAlertPolicy {
    /** Continuous excess needed before overspeed counts, so brief spikes do not trigger it. */
    static final long CONFIRM_MS = 1800L;
    /** Shortest gap between two overspeed beeps while the excess lasts. */
    static final long REPEAT_MS = 3800L;

    private RoadAlertPolicy() {}

    /**
     * Reads a maxspeed value in km/h: a plain number, or a number with a km/h, mph or knots unit.
     * "50 mph" gives 80 and "80;100" the lower 80. Anything else ("none", "signals", a zone code
     * such as "SA:urban"), a missing value or a value below 1 gives -1.
     */
    static int limit(Object value) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number >= 1 && Double.isFinite(number) ? (int) Math.round(number) : -1;
        }
        if (value == null) return -1;
        int lowest = -1;
        for (String part : value.toString().split(";")) {
            int parsed = single(part.trim().toLowerCase(Locale.ROOT));
            if (parsed > 0 && (lowest < 0 || parsed < lowest)) lowest = parsed;
        }
        return lowest;
    }

    private static int single(String text) {
        int end = 0;
        while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) end++;
        if (end == 0) return -1;
        double number;
        try { number = Double.parseDouble(text.substring(0, end)); }
        catch (NumberFormatException error) { return -1; }
        String unit = text.substring(end).trim();
        double kmh;
        if (unit.isEmpty() || unit.equals("km/h") || unit.equals("kmh") || unit.equals("kph")) kmh = number;
        else if (unit.equals("mph")) kmh = number * 1.609344;
        else if (unit.equals("knots")) kmh = number * 1.852;
        else return -1;
        return kmh >= 1 ? (int) Math.round(kmh) : -1;
    }

    /**
     * Margin above the limit for the limit_tol_mode choices: 0 at the limit, 1 +3, 2 +5, 3 +10,
     * 4 +5% and 5 +10% of the limit; any other mode gives +3. With no positive limit it is 0.
     */
    static float tolerance(int mode, int limit) {
        if (limit <= 0) return 0;
        switch (mode) {
            case 0: return 0;
            case 2: return 5;
            case 3: return 10;
            case 4: return limit * 0.05f;
            case 5: return limit * 0.10f;
            default: return 3;
        }
    }

    /**
     * Overspeed state for one speed stream. active turns on once the speed has stayed above limit
     * plus tolerance for CONFIRM_MS, and off at the first sample that is not over.
     */
    static final class Gate {
        boolean active;
        private long overSince = -1;
        private long lastBeep;

        /**
         * Feeds one sample. over_mode 3 (off), a missing limit or a sample that is not live counts
         * as not over. Returns true when a beep is due: at the moment overspeed is confirmed and
         * then every REPEAT_MS while it lasts, in the modes with sound (0 and 2).
         */
        boolean update(float speed, int limit, float tolerance, int mode, long now, boolean live) {
            boolean over = live && mode != 3 && limit > 0 && Float.isFinite(speed)
                    && speed > limit + tolerance;
            if (!over) {
                overSince = -1;
                active = false;
                return false;
            }
            if (overSince < 0) overSince = now;
            boolean wasActive = active;
            active = now - overSince >= CONFIRM_MS;
            if (!active || (mode != 0 && mode != 2)) return false;
            if (!wasActive || now - lastBeep >= REPEAT_MS) {
                lastBeep = now;
                return true;
            }
            return false;
        }
    }
}
