/*
 * Keeps a delivery mode per alert type in SharedPreferences and plays alert chimes. The mode is a
 * bit mask of VISUAL and SOUND. mode returns the stored value, or derives one from older
 * per-feature settings and OBD settings when none is stored. set writes the mode and keeps the
 * older road keys in step. active skips unchanged values and can repeat them after a set number of
 * minutes, calling event. event moves to the main thread, then plays a chime only if sound is
 * enabled, the volume is not zero, and the speed/road throttle allows it.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

final class AlertDelivery {
    /**
     * VISUAL and SOUND are separate bits, and BOTH is their union, which is why callers test modes
     * with &.
     */
    static final int OFF = 0, VISUAL = 1, SOUND = 2, BOTH = 3;
    static final String SPEED = "speed", ROAD = "road", NAVIGATION = "navigation",
            TEMPERATURE = "temperature", BATTERY = "battery", FUEL = "fuel",
            OIL = "oil", FAULT = "fault", GPS = "gps";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * announced holds the last value seen per type, and repeated holds when that type last
     * triggered an event. Only active uses them.
     */
    private static final Map<String, String> announced = new HashMap<>();
    private static final Map<String, Long> repeated = new HashMap<>();
    /**
     * Shared by speed and road, so one of those chimes can suppress the other. It is touched only
     * on the main thread because event posts itself there first.
     */
    private static long lastRoadAudio;
    private AlertDelivery() {}
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }
    static String key(String type) { return "alert_delivery_" + type; }
    static boolean enabled(Context context, String type) {
        return mode(context, type) != OFF;
    }
    static boolean visual(Context context, String type) {
        return (mode(context, type) & VISUAL) != 0;
    }
    static boolean sound(Context context, String type) {
        return (mode(context, type) & SOUND) != 0;
    }
    static void set(Context context, String type, int mode) {
        SharedPreferences.Editor edit = prefs(context).edit()
                .putInt(key(type), mode);
        // Any mode with the visual bit also turns focus_show_alerts on; no mode turns it off.
        if ((mode & VISUAL) != 0)
            edit.putBoolean("focus_show_alerts", true);
        // Mirrors the road mode into the older keys. OFF becomes 3, VISUAL 1, SOUND 2 and BOTH 0;
        // entry_alert is 0 whenever the sound bit is set. BOTH therefore writes over_mode 0 and
        // entry_alert 0.
        if (ROAD.equals(type))
            edit.putInt("over_mode", mode == OFF ? 3 : mode == VISUAL ? 1
                            : mode == SOUND ? 2 : 0)
                    .putInt("entry_alert", (mode & SOUND) != 0 ? 0 : 1);
        edit.apply();
    }
    static int mode(Context context, String type) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains(key(type))) {
            int mode = prefs.getInt(key(type), VISUAL);
            // Out-of-range stored values such as -1 or 7 fall back to VISUAL.
            return mode < 0 || mode > BOTH ? VISUAL : mode;
        }
        // No explicit mode stored yet: derive it from the older per-feature settings.
        switch (type) {
            case SPEED:
                return prefs.getBoolean("speed_alert_enabled", true)
                        ? VISUAL : OFF;
            case ROAD:
                return legacyRoad(prefs.getInt("over_mode", 0));
            case NAVIGATION:
                return prefs.getBoolean("drive_navigation_alerts", false)
                        ? VISUAL : OFF;
            case GPS:
                return prefs.getBoolean("gps_off_alert", true) ? VISUAL : OFF;
            case OIL:
                return prefs.getBoolean("oil_distance_alert", true)
                        ? VISUAL : OFF;
            default:
                SharedPreferences obd = context.getSharedPreferences(
                        "mycar_obd", Context.MODE_PRIVATE);
                // Temperature, fuel and battery first check a per-vehicle rule, using the current
                // session's VIN when a session exists. Fault and unknown types get -1 and skip
                // that check.
                int alarm = TEMPERATURE.equals(type) ? 5
                        : FUEL.equals(type) ? 47
                        : BATTERY.equals(type) ? 66 : -1;
                ObdSession vehicle = ObdMonitorService.session();
                if (alarm > 0 && !ObdLimits.rules(context,
                        vehicle == null ? "" : vehicle.vin).getBoolean(
                                "alarm_" + alarm, true)) return OFF;
                // For example, visual true with sound true gives VISUAL|SOUND = BOTH.
                return (obd.getBoolean("visual", true) ? VISUAL : 0)
                        | (obd.getBoolean("sound", false) ? SOUND : 0);
        }
    }
    /**
     * A null value clears both maps, so the next value counts as new. Otherwise an event fires
     * when the value changes, or when repeat_min_type is above zero and that many minutes have
     * passed. With a 5-minute repeat, the same value reported at 0 and 4 minutes fires only once;
     * reported again at 5 minutes, it fires a second time.
     */
    static void active(Context context, String type, String value) {
        if (value == null) {
            announced.remove(type);
            repeated.remove(type);
            return;
        }
        String previous = announced.put(type, value);
        long now = SystemClock.elapsedRealtime();
        int minutes = prefs(context).getInt("repeat_min_" + type, 0);
        Long last = repeated.get(type);
        // && binds tighter than ||, so the repeat timer only matters when the value is unchanged.
        if (!value.equals(previous) || minutes > 0 && last != null
                && now - last >= minutes * 60000L) {
            repeated.put(type, now);
            event(context, type, value);
        }
    }
    static void event(Context context, String type) {
        event(context, type, null);
    }
    private static void event(Context context, String type, String detail) {
        // Calls from other threads are re-posted, so the throttle field and the chimes always run
        // on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> event(context, type, detail));
            return;
        }
        if (!sound(context, type)
                || CarChimes.volume(context) == 0) return;
        if (SPEED.equals(type) || ROAD.equals(type)) {
            long now = SystemClock.elapsedRealtime();
            // Zero means nothing has played yet. A speed or road chime within 1200 ms of the last
            // one that played is dropped; for example, a road alert 1000 ms after a speed chime
            // stays silent and does not reset the timer.
            if (lastRoadAudio != 0 && now - lastRoadAudio < 1200) return;
            lastRoadAudio = now;
        }
        CarChimes.forAlert(context, type, detail);
    }
    private static int legacyRoad(int mode) {
        if (mode == 3) return OFF;
        // Only 3 maps to OFF. Every other old value gives VISUAL, so the sound bit is never
        // derived.
        return VISUAL;
    }
}
