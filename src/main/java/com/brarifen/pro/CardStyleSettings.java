/*
 * Builds the clock and weather appearance dialog. addSection adds a button that calls open, which
 * stacks choice rows and toggle rows in one column and shows it in a dialog. Each control reads
 * and writes one string or boolean in the mycar_pro preferences and calls StyledCards.invalidate
 * after every change, so cards redraw with the new setting. A choice button opens a second dialog
 * of options, and for clock_style and weather_style each option row carries a drawn preview.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Appearance controls for the clock and weather cards. */
public final class CardStyleSettings {
    /**
     * Stored values for clock_style; the _AR and _EN arrays are parallel by index, which label()
     * and the option rows rely on.
     */
    static final String[] CLOCK = {"native", "digital", "arabic", "analog", "analog_ar", "wide"};
    static final String[] CLOCK_AR = {"الأصلي", "رقمية هادئة", "رقمية عربية", "عقارب كلاسيكية", "عقارب عربية", "الوقت والتاريخ"};
    static final String[] CLOCK_EN = {"Original", "Clean digital", "Arabic digital", "Classic analog", "Arabic analog", "Time and date"};
    /**
     * Stored values for weather_style, with parallel label arrays.
     */
    static final String[] WEATHER = {"native", "compact", "balanced", "details"};
    static final String[] WEATHER_AR = {"الأصلي", "مختصر", "متوازن", "تفصيلي"};
    static final String[] WEATHER_EN = {"Original", "Compact", "Balanced", "Detailed"};

    /**
     * Adds the entry button to an existing settings column; the dialog itself is built on each
     * tap.
     */
    public static void addSection(Activity activity, LinearLayout root) {
        CarUi.add(root, CarUi.button(activity, CarUi.tr(activity,
                "أشكال الساعة والطقس", "Clock and weather styles"),
                () -> open(activity)));
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    static String label(Activity activity, String[] values, String[] ar,
            String[] en, String value) {
        // A linear scan by index; an unknown stored value such as "x" falls back to the first
        // label.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value))
            return CarUi.tr(activity, ar[i], en[i]);
        return CarUi.tr(activity, ar[0], en[0]);
    }

    private static void choice(Activity activity, LinearLayout root, String title,
            String key, String fallback, String[] values, String[] ar, String[] en) {
        // The placeholder action is empty; clicks are handled by the listener set below.
        Button button = CarUi.button(activity, "", () -> {
        });
        // Rebuilds the button text as "title · option" from the currently stored value; it runs
        // once now and again after each pick.
        Runnable refresh = () -> button.setText(title + " · "
                + label(activity, values, ar, en, prefs(activity).getString(key, fallback)));
        refresh.run();
        ActionInk.bind(button);
        button.setOnClickListener(v -> {
            LinearLayout box = CarUi.column(activity);
            // A one-element array lets the row lambdas reach a dialog that is created only after
            // the loop; it is assigned before any row can be clicked.
            Dialog[] dialogs = new Dialog[1];
            for (int i = 0; i < values.length; i++) {
                int index = i;
                Runnable choose = () -> {
                    // Order: store the value, invalidate styled cards, update the button text,
                    // then close the option dialog.
                    prefs(activity).edit().putString(key, values[index]).apply();
                    StyledCards.invalidate();
                    refresh.run();
                    dialogs[0].dismiss();
                };
                // Keys without previews get plain text buttons.
                if (!"clock_style".equals(key) && !"weather_style".equals(key)) {
                    CarUi.add(box, CarUi.button(activity,
                            CarUi.tr(activity, ar[i], en[i]), choose));
                    continue;
                }
                LinearLayout row = new LinearLayout(activity);
                row.setLayoutDirection(box.getLayoutDirection());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(CarUi.dp(activity, 12), CarUi.dp(activity, 8),
                        CarUi.dp(activity, 12), CarUi.dp(activity, 8));
                // Compared against the stored value each time the dialog opens, so the mark
                // follows the latest choice.
                boolean selected = values[i].equals(prefs(activity).getString(key, fallback));
                row.setBackground(CarUi.selectable(activity, selected));
                // Only clock_style and weather_style reach here, so a key that is not clock_style
                // always gets a weather preview.
                View preview = "clock_style".equals(key) ? new ClockChoicePreview(activity, values[i])
                        : new WeatherChoicePreview(activity, values[i]);
                // Fixed 136×92 dp preview, with the label taking the remaining width through
                // weight 1.
                row.addView(preview, new LinearLayout.LayoutParams(
                        CarUi.dp(activity, 136), CarUi.dp(activity, 92)));
                TextView label = CarUi.text(activity, CarUi.tr(activity, ar[i], en[i])
                        + (selected ? "  ✓" : ""), 16, selected);
                label.setPadding(CarUi.dp(activity, 12), 0, CarUi.dp(activity, 12), 0);
                row.addView(label, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The plain option name without the check mark, for accessibility services.
                row.setContentDescription(CarUi.tr(activity, ar[i], en[i]));
                row.setFocusable(true);
                View.OnClickListener rowClick = x -> choose.run();
                ActionInk.bind(row);
                row.setOnClickListener(rowClick);
                CarUi.add(box, row);
            }
            // The dialog title reuses the button's title.
            dialogs[0] = CarUi.dialog(activity, title, box);
        });
        CarUi.add(root, button);
    }

    /**
     * Changes take effect on every flip, with no confirmation step.
     */
    private static void toggle(Activity activity, LinearLayout root, String label,
            String key, boolean fallback) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(CarUi.bg(activity, false));
        row.setPadding(CarUi.dp(activity, 12), CarUi.dp(activity, 8),
                CarUi.dp(activity, 12), CarUi.dp(activity, 8));
        row.addView(CarUi.text(activity, label, 14, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch control = new LabelInkSwitch(activity);
        control.setChecked(prefs(activity).getBoolean(key, fallback));
        control.setContentDescription(label);
        control.setThumbTintList(ColorStateList.valueOf(CarUi.color("TEXT", 0xffe8f3ff)));
        // ColorStateList uses the first matching state set, so the empty set, which matches
        // everything, must come after the checked one.
        control.setTrackTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}
        }, new int[]{CarUi.color("BLUE", 0xff438bff),
                CarUi.color("CARD_BORDER", 0xff294757)}));
        control.setOnCheckedChangeListener((view, checked) -> {
            prefs(activity).edit().putBoolean(key, checked).apply();
            StyledCards.invalidate();
        });
        row.addView(control, new LinearLayout.LayoutParams(CarUi.dp(activity, 64),
                CarUi.dp(activity, 48)));
        CarUi.add(root, row);
    }

    /**
     * Rows appear in call order; each choice and toggle passes its preference key and the default
     * used when nothing is stored.
     */
    public static void open(Activity activity) {
        LinearLayout root = CarUi.column(activity);
        CarUi.add(root, CarUi.text(activity, CarUi.tr(activity, "الساعة", "Clock"), 18, true));
        choice(activity, root, CarUi.tr(activity, "شكل الساعة", "Clock style"),
                "clock_style", "native", CLOCK, CLOCK_AR, CLOCK_EN);
        choice(activity, root, CarUi.tr(activity, "الأرقام", "Numerals"),
                "clock_digits", "auto", new String[]{"auto", "arabic", "latin"},
                new String[]{"حسب الشكل", "١٢٣ عربية", "123 لاتينية"},
                new String[]{"Match style", "Arabic ١٢٣", "Latin 123"});
        choice(activity, root, CarUi.tr(activity, "الحجم", "Size"), "clock_scale",
                "normal", new String[]{"small", "normal", "large"},
                new String[]{"صغير", "متوازن", "كبير"}, new String[]{"Small", "Balanced", "Large"});
        choice(activity, root, CarUi.tr(activity, "توقيت الساعة", "Clock time zone"),
                "clock_zone", "city", new String[]{"city", "device"},
                new String[]{"حسب المدينة", "حسب الجهاز"},
                new String[]{"Selected city", "Device time zone"});
        // h24 and clock_seconds default off, while show_date defaults on.
        toggle(activity, root, CarUi.tr(activity, "نظام 24 ساعة", "24-hour format"), "h24", false);
        toggle(activity, root, CarUi.tr(activity, "عرض التاريخ", "Show date"), "show_date", true);
        toggle(activity, root, CarUi.tr(activity, "عرض الثواني", "Show seconds"), "clock_seconds", false);
        CarUi.add(root, CarUi.text(activity, CarUi.tr(activity, "الطقس", "Weather"), 18, true));
        choice(activity, root, CarUi.tr(activity, "شكل الطقس", "Weather style"),
                "weather_style", "native", WEATHER, WEATHER_AR, WEATHER_EN);
        // The root column holds both the clock and weather sections in a single dialog.
        CarUi.dialog(activity, CarUi.tr(activity, "الساعة والطقس", "Clock and weather"), root);
    }
}
