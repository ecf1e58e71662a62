/*
 * Builds the first-run summary screen: six numbered step cards, two per row, with each title and
 * hint chosen between Arabic and English by CarUi.tr. Padding, minimum height and text sizes
 * shrink on narrow or short screens. A separate helper adds a wallpaper action row whose tap opens
 * the wallpaper chooser through UnifiedSettings.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SetupOverview {
    /**
     * Each entry is {Arabic title, English title, Arabic hint, English hint}; indices 0/1 and 2/3
     * go to CarUi.tr as pairs. The count must stay even, because make reads two entries per row
     * and STEPS[j] would go out of bounds on an odd length.
     */
    private static final String[][] STEPS = {
            {"اللغة", "Language", "العربية أو English", "Arabic or English"},
            {"السيارة واللون", "Car & color", "اختر الموديل واللون", "Choose your model and color"},
            {"النمط والخلفية", "Mode & wallpaper", "رياضي أو تركيز أو ثيم جاهز", "Sport, Focus or a ready theme"},
            {"المدينة والبطاقات", "City & cards", "المدينة وما تريد عرضه", "City and what to display"},
            {"الأذونات والتنبيهات", "Permissions & alerts", "الموقع وإعدادات التنبيه", "Location and alert settings"},
            {"مراجعة وبدء", "Review & start", "راجع اختياراتك وافتح الواجهة", "Review your choices and start"}
    };

    static View make(Activity a) {
        LinearLayout root = CarUi.column(a);
        root.setContentDescription("setup_overview");
        Configuration c = a.getResources().getConfiguration();
        // The compact layout applies when the width is under 540dp or the height is at most 480dp;
        // for example, 600x480dp is compact while 600x481dp is not.
        boolean compact = c.screenWidthDp < 540 || c.screenHeightDp <= 480;
        for (int i = 0; i < STEPS.length; i += 2) {
            LinearLayout row = new LinearLayout(a);
            for (int j = i; j < i + 2; j++) {
                String[] s = STEPS[j];
                LinearLayout card = CarUi.column(a);
                card.setGravity(Gravity.CENTER_VERTICAL);
                int pad = CarUi.dp(a, compact ? 6 : 9);
                card.setPadding(pad, pad, pad, pad);
                card.setMinimumHeight(CarUi.dp(a, compact ? 47 : 64));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(CarUi.color("CARD_BOT", 0xFF052025));
                bg.setCornerRadius(CarUi.dp(a, 10));
                bg.setStroke(CarUi.dp(a, 1), 0xFF3D847F);
                card.setBackground(bg);
                // Numbering is j + 1, so the cards read 1 to 6 in array order, left to right and
                // then down.
                TextView num = CarUi.text(a, (j + 1) + "  " + CarUi.tr(a, s[0], s[1]),
                        compact ? 13 : 15, true);
                TextView sub = CarUi.text(a, CarUi.tr(a, s[2], s[3]),
                        compact ? 11 : 12, false);
                card.addView(num);
                card.addView(sub);
                // Width 0 with weight 1 splits the row equally between its two cards, and height
                // -1 (match parent) lets both cards stretch to the taller one's height.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
                p.setMargins(CarUi.dp(a, 3), CarUi.dp(a, 3), CarUi.dp(a, 3), CarUi.dp(a, 3));
                row.addView(card, p);
            }
            root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        return root;
    }

    static void wallpaper(Activity a, LinearLayout root) {
        // The row shows the current wallpaper label as its value; tapping it runs
        // UnifiedSettings.wallpapers.
        UnifiedSettings.action(a, root, "setup_wallpaper",
                CarUi.tr(a, "الخلفية", "Wallpaper"), "image",
                UnifiedSettings.wallpaperLabel(a),
                () -> UnifiedSettings.wallpapers(a));
    }
}
