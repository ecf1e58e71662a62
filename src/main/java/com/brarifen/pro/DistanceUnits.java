/*
 * Converts between stored kilometre values and what the user sees or types when the "mph"
 * preference is on. Display methods divide by the mile factor and round. edit() records the metric
 * value behind each EditText so read() can return it unchanged when the shown number was not
 * edited, which avoids round-trip drift. inputSpeed and label keep the speed-alert input range and
 * its message consistent in both units.
 */
package com.brarifen.pro;

import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.WeakHashMap;

/**
 * Converts kilometre values for display and input when the MPH preference
 * is on.
 */
public final class DistanceUnits {
    private static final double KM_PER_MILE = 1.609344;
    /**
     * Weak keys let the remembered values disappear along with their fields.
     */
    private static final WeakHashMap<EditText, Long> originals =
            new WeakHashMap<>();

    public static boolean miles(Context context) {
        return UnifiedSettings.prefs(context).getBoolean("mph", false);
    }

    public static long display(Context context, long metric) {
        // Rounds to the nearest whole unit; 100 km shows as 62 mi.
        return miles(context) ? Math.round(metric / KM_PER_MILE) : metric;
    }

    /**
     * metric must be a Number; any other object fails the cast.
     */
    public static String digits(Context context, Object metric) {
        return ReminderCalendar.digits(context,
                Long.valueOf(display(context, ((Number) metric).longValue())));
    }

    public static int speed(Context context, int metric) {
        return (int) display(context, metric);
    }

    public static float speedFloat(Context context, float metric) {
        return miles(context) ? (float) (metric / KM_PER_MILE) : metric;
    }

    public static String sensor(Context context, int id, double metric) {
        boolean miles = miles(context);
        String unit = SensorCard.unit(id);
        // Only km and km/h convert, and the new unit label comes from tr so it matches the UI
        // language; other units pass through unchanged.
        if (miles && ("km/h".equalsIgnoreCase(unit)
                || "km".equalsIgnoreCase(unit))) {
            metric /= KM_PER_MILE;
            unit = CarUi.tr(context,
                    "km".equalsIgnoreCase(unit) ? "ميل" : "ميل/س",
                    "km".equalsIgnoreCase(unit) ? "mi" : "mph");
        }
        return SensorCard.display(id, metric) + " " + unit;
    }

    /** Prefixes the script with the current miles setting. */
    public static String mapScript(WebView view, String script) {
        // Defines a global JavaScript flag, true or false, that the script can read when it runs.
        return "window.mycarMiles=" + miles(view.getContext()) + ";" + script;
    }

    public static String odometer(EditText field, long kilometers) {
        return edit(field, kilometers);
    }

    public static String edit(EditText field, Object metric) {
        originals.put(field, ((Number) metric).longValue());
        return digits(field.getContext(), metric);
    }

    public static boolean unedited(EditText field) {
        Long original = originals.get(field);
        // read() returns the original while the displayed number still matches it, so this stays
        // true until the user types a different value.
        return original != null && read(field) == original;
    }

    public static int inputSpeed(Context context, int metric) {
        if (!miles(context)) return metric;
        // The accepted mph range is display(5) = 3 to display(260) = 162, which matches the
        // message in label.
        if (metric < display(context, 5) || metric > display(context, 260)) {
            return -1;
        }
        int stored = UnifiedSettings.prefs(context)
                .getInt("speed_alert_custom", 0);
        // Reuses the stored km/h value when it displays as the entered number. With 52 stored, 32
        // mph maps back to 52, while converting 32 would give 51.
        if (stored >= 5 && stored <= 260 && display(context, stored) == metric) {
            return stored;
        }
        // Caps the result because 162 mph converts to 261 km/h.
        return Math.min(260, (int) Math.round(metric * KM_PER_MILE));
    }

    public static long read(EditText field) {
        try {
            long displayed = Long.parseLong(field.getText().toString().trim());
            // Negative or int-overflowing input returns -1, the same as non-numeric text.
            if (displayed < 0 || displayed > Integer.MAX_VALUE) return -1;
            Context context = field.getContext();
            Long original = originals.get(field);
            // If the field is untouched, do not introduce MPH/KPH rounding.
            if (original != null && display(context, original) == displayed) {
                return original;
            }
            // Otherwise the value converts back with rounding; in miles mode, 32 becomes 51.
            return miles(context) ? Math.round(displayed * KM_PER_MILE)
                    : displayed;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String label(Context context, String arabic, String english) {
        if (miles(context) && (english.contains("km")
                || english.contains("between 5 and 260"))) {
            arabic = arabic.replace("بالكيلومتر", "بالميل")
                    .replace("كم/س", "ميل/س").replace("كم", "ميل");
            // km/h is replaced before km so speeds read "mph" rather than "mi/h".
            english = english.replace("km/h", "mph").replace("km", "mi");
            // This message is rewritten with converted bounds, since replacing the units alone
            // would leave 5 and 260.
            if (english.equals("Enter a speed between 5 and 260")) {
                arabic = "أدخل سرعة بين ٣ و١٦٢ ميل/س";
                english = "Enter a speed between 3 and 162 mph";
            }
        }
        return CarUi.tr(context, arabic, english);
    }
}
