/*
 * Decides whether the appearance is day or night. Mode "day" or "night" is fixed, while "auto"
 * compares the local minute of day against a day start and night start. The static day reads
 * preferences on every call and defaults to "night". read falls back to "ready_appearance" for the
 * mode, which day does not. An instance holds an editable copy that save writes back. The current
 * minute is cached per wall-clock minute, and clockChanged clears that cache.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

final class AppearanceSchedule {
    private static final String DAY_START = "appearance_day_start_minute";
    private static final int DEFAULT_DAY = 6 * 60;
    private static final int DEFAULT_NIGHT = 18 * 60;

    private static int localMinute;
    private static final String NIGHT_START = "appearance_night_start_minute";

    /**
     * Long.MIN_VALUE never equals a real epoch minute, so it forces the next now to recompute.
     */
    private static long clockMinute = Long.MIN_VALUE;

    String mode;

    int dayStart;

    int nightStart;

    static synchronized void clockChanged() {
        clockMinute = Long.MIN_VALUE;
    }

    static boolean day(Context context) {
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        String mode = prefs.getString("app_appearance", "night");
        if (!"auto".equals(mode)) {
            return "day".equals(mode);
        }
        return dayAt("auto", now(),
                prefs.getInt(DAY_START, DEFAULT_DAY),
                prefs.getInt(NIGHT_START, DEFAULT_NIGHT));
    }

    /**
     * Bounds outside 0..1439 use the defaults, and equal bounds fall back to both defaults. With
     * 360 and 1080, minute 1080 is night because the end is exclusive. With 1200 and 360 the
     * window wraps midnight, so minute 100 is day.
     */
    static boolean dayAt(String mode, int minuteOfDay, int dayStart, int nightStart) {
        if (!"auto".equals(mode)) return "day".equals(mode);
        dayStart = valid(dayStart, DEFAULT_DAY);
        nightStart = valid(nightStart, DEFAULT_NIGHT);
        if (dayStart == nightStart) {
            dayStart = DEFAULT_DAY;
            nightStart = DEFAULT_NIGHT;
        }
        return dayStart < nightStart
                ? minuteOfDay >= dayStart && minuteOfDay < nightStart
                : minuteOfDay >= dayStart || minuteOfDay < nightStart;
    }

    // Local minute of day, recomputed only when the wall-clock minute changes.
    private static synchronized int now() {
        // Epoch minutes change once per minute, so the Calendar is built at most once per minute
        // unless clockChanged resets the key.
        long minute = System.currentTimeMillis() / 60000L;
        if (clockMinute != minute) {
            Calendar calendar = Calendar.getInstance();
            localMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60
                    + calendar.get(Calendar.MINUTE);
            clockMinute = minute;
        }
        return localMinute;
    }

    /**
     * Bounds are validated here as well, so the saved fields are always in range and never equal.
     */
    static AppearanceSchedule read(Context context) {
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        AppearanceSchedule schedule = new AppearanceSchedule();
        schedule.mode = prefs.getString("app_appearance",
                prefs.getString("ready_appearance", "night"));
        schedule.dayStart = valid(prefs.getInt(DAY_START, DEFAULT_DAY), DEFAULT_DAY);
        schedule.nightStart = valid(prefs.getInt(NIGHT_START, DEFAULT_NIGHT),
                DEFAULT_NIGHT);
        if (schedule.dayStart == schedule.nightStart) {
            schedule.dayStart = DEFAULT_DAY;
            schedule.nightStart = DEFAULT_NIGHT;
        }
        return schedule;
    }

    private static int valid(int minuteOfDay, int fallback) {
        return minuteOfDay < 0 || minuteOfDay >= 1440 ? fallback : minuteOfDay;
    }

    boolean dayNow() { return dayAt(mode, now(), dayStart, nightStart); }

    void save(Context context) {
        UnifiedSettings.prefs(context).edit()
                .putString("app_appearance", mode)
                .putInt(DAY_START, dayStart)
                .putInt(NIGHT_START, nightStart)
                .apply();
    }
}
