/*
 * Chooses a reading's text color from per-vehicle warning limits. Only pids 5, 47 and 66 have
 * limits, and any other pid gets the theme ink. The rules are cached and reloaded only when the
 * session's VIN changes, so session.vin must not be null. Each severity level has a separate day
 * and night color.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

final class SensorReadingStyle {
    private static String currentVin;
    private static SharedPreferences currentRules;

    static int color(Context context, ObdSession session, int pid, double value) {
        String name;
        switch (pid) {
            case 5: name = "limit_5"; break;
            case 47: name = "limit_47"; break;
            case 66: name = "limit_66"; break;
            default: return ThemeProfiles.ink(context);
        }
        String vin = session.vin;
        if (!vin.equals(currentVin) || currentRules == null) {
            currentRules = ObdLimits.rules(context, vin);
            currentVin = vin;
        }
        int level = severity(pid, value, currentRules.getFloat(name, ObdLimits.initial(pid)));
        boolean day = ThemeProfiles.day(context);
        if (level == 2) return day ? 0xFFA52736 : 0xFFFF9196;
        if (level == 1) return day ? 0xFF795000 : 0xFFFFCF70;
        return day ? 0xFF176349 : 0xFF8CE5BB;
    }

    /**
     * For pid 5, higher values are worse: with a warning of 105, 106 gives 2, 103 gives 1 and 101
     * gives 0. For the other pids, lower values are worse. Pid 66 uses a 0.3 margin, so with 11.8,
     * 12.0 gives 1 and 12.2 gives 0.
     */
    static int severity(int pid, double value, double warning) {
        double caution;
        if (pid == 5) {
            caution = 3;
            if (value >= warning) return 2;
            return value >= warning - caution ? 1 : 0;
        }
        caution = pid == 66 ? .3 : 3;
        if (value <= warning) return 2;
        return value <= warning + caution ? 1 : 0;
    }
}
