/*
 * Chooses colors for player control buttons and lines from the active theme accent and the
 * controls_color preference. buttons gives a saved FullColorSettings color priority, otherwise a
 * named preference color or, for auto, a contrast color picked from the accent's hue, and
 * buttonInk then picks dark or white ink for the result. KEYS, AR and EN are parallel arrays
 * indexed together by label and the settings chooser.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;

/** منتقي واحد لألوان أزرار التحكم؛ يراعي شارات الثيمات تلقائياً ويتيح لون المستخدم ضمن الإعداد الشمولي. */
final class ControlColors {
    static final String[] KEYS = {"auto", "amber", "blue", "coral", "cyan", "white"};
    static final String[] AR = {"متباينة تلقائيًا", "كهرماني", "أزرق", "مرجاني", "سماوي", "أبيض"};
    static final String[] EN = {"Automatic contrast", "Amber", "Blue", "Coral", "Cyan", "White"};
    /**
     * Scratch array shared by buttons and line; each call overwrites it through colorToHSV before
     * reading.
     */
    static final float[] hsv = new float[3];

    /**
     * Uses the ready theme's accent when one is active, otherwise CarUi.color for BLUE with the
     * given default.
     */
    static int theme(Context context) { return ReadyThemes.active(context) ? ReadyThemes.accent(context) : CarUi.color("BLUE", 0xFF00C59B); }
    /**
     * Any key not listed, including auto, returns fallback.
     */
    static int named(String key, int fallback) {
        if (key.equals("amber")) return 0xFFFFB547;
        if (key.equals("blue")) return 0xFF4F9DFF;
        if (key.equals("coral")) return 0xFFFF684A;
        if (key.equals("cyan")) return 0xFF43DCEC;
        if (key.equals("white")) return 0xFFF3F7F9;
        return fallback;
    }

    static int buttons(Context context) {
        // الإعداد الكامل يحفظ لوناً خاصاً؛ محدد الألوان المختصر يبقى خياراً سريعاً بسيطاً.
        int custom = FullColorSettings.buttons(context);
        // Zero means no custom color has been saved.
        if (custom != 0) return custom;
        int accent = theme(context);
        Color.colorToHSV(accent, hsv);
        // Saturated accents with a hue of 15 to 65 degrees get blue and all others amber; hue 40
        // with saturation 0.8 gives 0xFF4F9DFF.
        int fallback = hsv[1] > 0.30f && hsv[0] >= 15f && hsv[0] <= 65f ? 0xFF4F9DFF : 0xFFFFB547;
        String key = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getString("controls_color", "auto");
        // In day appearance white is swapped for a dark color.
        if (key.equals("white") && AppAppearance.day(context)) return 0xFF24454F;
        return named(key, fallback);
    }

    static int line(Context context) {
        int accent = theme(context);
        Color.colorToHSV(accent, hsv);
        // Saturated accents in the 15–65 or 260–330 degree hue ranges get cyan lines, everything
        // else coral.
        if (hsv[1] > 0.30f && ((hsv[0] >= 15f && hsv[0] <= 65f) || (hsv[0] >= 260f && hsv[0] <= 330f)))
            return 0xFF43DCEC;
        return 0xFFFF684A;
    }

    static int buttonInk(int color) {
        // Weighted luminance from 0 to 1; 0xFF24454F gives about 0.25 and white ink, while
        // 0xFF4F9DFF gives about 0.58 and dark ink.
        double luminance = (0.2126 * Color.red(color) + 0.7152 * Color.green(color) +
                0.0722 * Color.blue(color)) / 255;
        return luminance > 0.46 ? 0xFF081C24 : Color.WHITE;
    }

    static String label(Context context) {
        String key = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getString("controls_color", "auto");
        // A stored key missing from KEYS gives -1, which Math.max turns into index 0 so the
        // automatic label shows.
        int index = Arrays.asList(KEYS).indexOf(key);
        return CarUi.tr(context, AR[Math.max(0, index)], EN[Math.max(0, index)]);
    }

    static void settings(Activity activity) {
        UnifiedSettings.choose(activity, CarUi.tr(activity, "ألوان الأزرار", "Button colors"),
                KEYS, AR, EN, activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                        .getString("controls_color", "auto"), value -> {
            // Saves the chosen key and refreshes the settings screen; buttons reads the new value
            // on its next call.
            activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit()
                    .putString("controls_color", value).apply();
            UnifiedSettings.refresh(activity);
        });
    }
}
