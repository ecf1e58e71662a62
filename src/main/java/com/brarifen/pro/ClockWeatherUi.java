/*
 * Decides where the clock and the weather sit and builds their settings. The header widget slot
 * normally shows the weather and the body's clock card the clock; "swapped" trades them. Each
 * dashboard mode may also pin one of the two into the header (header_widget_<placement key>):
 * then the other one is the card, and swapped simply says the header holds the clock. Rows are
 * built with ServiceSettingsUi and every change goes through save, which writes the preference as
 * the activity's own change and redraws clocks, the settings preview and the dashboard. Rows that
 * CardTouchActions.widgetRowHidden names are left out of the card's quick menu.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.Arrays;

final class ClockWeatherUi {
    static final String SWAPPED = "clock_weather_swapped";
    private static final String COLOR = "clock_custom_color";
    private static final String[] DETAILS = {"condition", "humidity", "wind", "city"};

    private ClockWeatherUi() {
    }

    /**
     * The key is built from the current mode's placement key, so each dashboard mode keeps its own
     * header pin, and the same call can read a different key after the mode changes.
     */
    static String headerKey(Context context) {
        return "header_widget_" + CardPlacement.key(context);
    }

    /**
     * "clock" or "weather" when the current mode pinned one into the header, otherwise "".
     */
    private static String header(Context context) {
        // Any other stored text, such as a leftover or unknown value, counts as no pin, just like
        // a missing key.
        String value = UnifiedSettings.prefs(context).getString(headerKey(context), "");
        return "clock".equals(value) || "weather".equals(value) ? value : "";
    }

    static boolean headerChosen(Context context) {
        return !header(context).isEmpty();
    }

    static boolean swapped(Context context) {
        String header = header(context);
        // A pin decides on its own: "clock" gives true and "weather" gives false, whatever SWAPPED
        // holds. Only with no pin is the plain flag read, defaulting to false.
        return header.isEmpty() ? UnifiedSettings.prefs(context).getBoolean(SWAPPED, false)
                : "clock".equals(header);
    }

    /**
     * The saved clock colour, forced opaque, or the theme's text colour.
     */
    static int tint(Context context) {
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        // The contains check keeps a missing entry apart from a stored 0, which would otherwise
        // become opaque black. A saved 0x2F7BFF comes back as 0xFF2F7BFF.
        return prefs.contains(COLOR) ? prefs.getInt(COLOR, 0) | 0xff000000 : ThemeProfiles.ink(context);
    }

    /**
     * write runs as the activity's own settings change; dashboard, when given, runs last.
     */
    static void save(Activity activity, Runnable write, Runnable dashboard) {
        // The preference is written first, so that the redraw steps below read the new value.
        ServiceSettingsUi.save(activity, write);
        StyledCards.invalidate();
        SettingsLayout.requestPreview(activity);
        SettingsDashboardSnapshot.redraw();
        activity.getWindow().getDecorView().invalidate();
        if (dashboard != null) dashboard.run();
    }

    /**
     * Opened by a long press on the clock or weather and from the settings rows.
     */
    static void show(Activity activity, boolean forClock) {
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription(forClock ? "clock_settings" : "weather_settings");
        // A null done means nothing extra runs after each save in this dialog.
        headerChoice(activity, content, null);
        if (forClock) clock(activity, content, null);
        else weather(activity, content, null);
        UnifiedSettings.dialog(activity, CardPlacement.label(activity, forClock ? "clock" : "weather"), content);
    }

    /**
     * The clock and weather settings page.
     */
    static void settings(Activity activity, LinearLayout parent) {
        headerChoice(activity, parent, null);
        heading(activity, parent, "الساعة", "Clock");
        clock(activity, parent, null);
        heading(activity, parent, "الطقس", "Weather");
        rows(activity, parent, null, false);
    }

    /**
     * None, weather or clock in the header for the current mode; "none" removes the key, which
     * brings back the swap switch's own choice.
     */
    static void headerChoice(Activity activity, LinearLayout parent, Runnable done) {
        // The empty string stands for None. header returns "" when nothing is pinned, so indexOf
        // finds 0 then, and 2 for a "clock" pin.
        String[] values = {"", "weather", "clock"};
        String[] labels = {tr(activity, "بدون", "None"), tr(activity, "الطقس", "Weather"),
                tr(activity, "الساعة", "Clock")};
        String key = headerKey(activity);
        ServiceSettingsUi.row(activity, parent, "header_widget", tr(activity, "أعلى الشاشة", "In the header"),
                tr(activity, "يظهر بجانب أزرار الشريط العلوي", "Shown beside the header buttons"),
                ServiceSettingsUi.choices(activity, "header_widget", labels,
                        Arrays.asList(values).indexOf(header(activity)), index -> save(activity, () -> {
                            SharedPreferences.Editor editor = UnifiedSettings.prefs(activity).edit();
                            // The key is removed rather than stored as "", so swapped falls back
                            // to the SWAPPED flag.
                            if (values[index].isEmpty()) editor.remove(key);
                            else editor.putString(key, values[index]);
                            editor.apply();
                        }, done)), null);
    }

    static void clock(Activity activity, LinearLayout content, Runnable done) {
        String style = StyledCards.style(activity);
        View face = new ClockChoicePreview(activity, style);
        content.addView(face, new LinearLayout.LayoutParams(-1, CarUi.dp(activity, 96)));
        // The preview is added first and then handed over, so the quick menu can hide it.
        CardTouchActions.hideClockFaceForQuickMenu(content, face);
        // Math.max turns an unknown style's -1 into 0, so the CLOCK_AR and CLOCK_EN lookups below
        // stay in range and show the first style's name.
        int current = Math.max(0, Arrays.asList(CardStyleSettings.CLOCK).indexOf(style));
        ServiceSettingsUi.row(activity, content, "clock_face", tr(activity, "شكل الساعة", "Clock style"), "",
                ServiceSettingsUi.value(activity, tr(activity, CardStyleSettings.CLOCK_AR[current],
                        CardStyleSettings.CLOCK_EN[current])),
                () -> UnifiedSettings.choose(activity, tr(activity, "شكل الساعة", "Clock style"),
                        CardStyleSettings.CLOCK, CardStyleSettings.CLOCK_AR, CardStyleSettings.CLOCK_EN, style,
                        value -> save(activity, () -> UnifiedSettings.prefs(activity).edit()
                                .putString(StyledCards.styleKey(activity), value).apply(), done)));
        choice(activity, content, done, "clock_digits", "auto", tr(activity, "الأرقام", "Numerals"),
                new String[]{"auto", "arabic", "latin"}, new String[]{"حسب الشكل", "١٢٣", "123"},
                new String[]{"Match style", "١٢٣", "123"});
        // The default depends on the style: the wide face shows both dates and the others only the
        // Gregorian one, until the user saves a choice.
        choice(activity, content, done, "clock_date_mode", "wide".equals(style) ? "both" : "gregorian",
                tr(activity, "التاريخ", "Date"), new String[]{"none", "gregorian", "hijri", "both"},
                new String[]{"بدون", "ميلادي", "هجري", "الاثنان"}, new String[]{"None", "Gregorian", "Hijri", "Both"});
        choice(activity, content, done, "clock_date_format", "written", tr(activity, "صيغة التاريخ", "Date format"),
                new String[]{"written", "numeric"}, new String[]{"مكتوب", "أرقام"}, new String[]{"Written", "Numeric"});
        choice(activity, content, done, "clock_zone", "city", tr(activity, "توقيت الساعة", "Clock time zone"),
                new String[]{"city", "device"}, new String[]{"حسب المدينة", "حسب الجهاز"},
                new String[]{"Selected city", "Device"});
        choice(activity, content, done, "clock_scale", "normal", tr(activity, "حجم الساعة", "Clock size"),
                new String[]{"small", "normal", "large"}, new String[]{"صغير", "متوازن", "كبير"},
                new String[]{"Small", "Balanced", "Large"});
        toggle(activity, content, done, UnifiedSettings.prefs(activity), "clock_seconds",
                tr(activity, "عرض الثواني", "Show seconds"), false);
        ClockFormat.settings(activity, content);
        color(activity, content, done);
        toggle(activity, content, done, UnifiedSettings.prefs(activity), StyledCards.CLOCK_BACKGROUND,
                tr(activity, "خلفية بطاقة الساعة", "Clock card background"), true);
        ClockOffsetUi.add(activity, content, done);
        swap(activity, content, done);
    }

    static void weather(Activity activity, LinearLayout content, Runnable done) {
        rows(activity, content, done, true);
    }

    /**
     * The detail switches show only while the detail level is custom; changing the level rebuilds
     * the rows in place.
     */
    private static void rows(Activity activity, LinearLayout content, Runnable done, boolean withSwap) {
        LinearLayout box = CarUi.column(activity);
        content.addView(box, new LinearLayout.LayoutParams(-1, -2));
        // A one-element array lets the lambda refer to itself, so the detail choice can schedule
        // another render.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            box.removeAllViews();
            SharedPreferences prefs = UnifiedSettings.prefs(activity);
            choice(activity, box, () -> {
                // Posting the rebuild runs it after this callback returns, so the views are
                // cleared after the handler that fired has finished, not while it runs.
                box.post(render[0]);
                if (done != null) done.run();
            }, "weather_detail_mode", "compact", tr(activity, "تفاصيل الطقس", "Weather details"),
                    new String[]{"compact", "full", "custom"}, new String[]{"مختصر", "كامل", "مخصص"},
                    new String[]{"Compact", "Full", "Custom"});
            // The mode is read anew on every render, so a just-saved "custom" brings up the four
            // switches on the next pass.
            if ("custom".equals(prefs.getString("weather_detail_mode", "compact"))) {
                String[] ar = {"الحالة", "الرطوبة", "الرياح", "المدينة"};
                String[] en = {"Condition", "Humidity", "Wind", "City"};
                for (int i = 0; i < DETAILS.length; i++) {
                    // DETAILS, ar and en are read by the same index, so the three arrays must stay
                    // in the same order and length.
                    toggle(activity, box, done, prefs, "weather_detail_" + DETAILS[i], tr(activity, ar[i], en[i]), true);
                }
            }
            toggle(activity, box, done, prefs, "temp_f", tr(activity, "فهرنهايت °F", "Fahrenheit °F"), false);
        };
        render[0].run();
        // The swap row is added to content, outside box, so the rebuild that clears box leaves it
        // in place.
        if (withSwap) swap(activity, content, done);
    }

    /**
     * With a header choice, swapping moves the other one into the header; otherwise it flips the
     * plain swap flag.
     */
    private static void swap(Activity activity, LinearLayout content, Runnable done) {
        // Rows the quick menu hides are skipped whole, including their listener.
        if (CardTouchActions.widgetRowHidden(content, "header_clock_weather")) return;
        // The starting state comes from swapped, which already accounts for a header pin.
        Switch control = ServiceSettingsUi.toggle(activity, swapped(activity), "header_clock_weather");
        ServiceSettingsUi.row(activity, content, "header_clock_weather",
                tr(activity, "تبديل مكان الساعة والطقس", "Swap clock and weather"), "", control, control::toggle);
        // The listener is attached after the switch gets its starting state, so building the row
        // saves nothing; only a later flip does.
        control.setOnCheckedChangeListener((button, checked) -> save(activity, () -> {
            SharedPreferences prefs = UnifiedSettings.prefs(activity);
            // With a pin, on puts the clock in the header and off puts the weather there; the
            // SWAPPED flag stays as it was.
            if (headerChosen(activity)) prefs.edit().putString(headerKey(activity), checked ? "clock" : "weather").apply();
            else prefs.edit().putBoolean(SWAPPED, checked).apply();
        }, done));
    }

    /**
     * The theme colour or one of the six accents; the theme choice removes the saved colour.
     */
    private static void color(Activity activity, LinearLayout content, Runnable done) {
        if (CardTouchActions.widgetRowHidden(content, "clock_color")) return;
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        // Slot 0 is the theme choice and slot i + 1 holds COLORS[i], so the seven labels in ar and
        // en line up with the values.
        String[] values = new String[UnifiedSettings.COLORS.length + 1];
        String[] ar = {"لون الثيم", "أزرق", "سماوي", "ليموني", "كهرماني", "وردي", "بنفسجي"};
        String[] en = {"Theme", "Blue", "Cyan", "Lime", "Amber", "Rose", "Purple"};
        values[0] = "theme";
        for (int i = 0; i < UnifiedSettings.COLORS.length; i++) values[i + 1] = Integer.toString(UnifiedSettings.COLORS[i]);
        // Colours are compared as decimal strings of the opaque value. A saved colour that matches
        // no accent gives index -1, and the row shows "Custom".
        String current = prefs.contains(COLOR) ? Integer.toString(prefs.getInt(COLOR, 0) | 0xff000000) : "theme";
        int index = Arrays.asList(values).indexOf(current);
        ServiceSettingsUi.row(activity, content, "clock_color", tr(activity, "لون الساعة", "Clock color"), "",
                ServiceSettingsUi.value(activity, index < 0 ? tr(activity, "مخصص", "Custom") : tr(activity, ar[index], en[index])),
                () -> UnifiedSettings.choose(activity, tr(activity, "لون الساعة", "Clock color"), values, ar, en, current,
                        value -> save(activity, () -> {
                            // Removing the key lets tint fall back to the theme's ink colour.
                            if ("theme".equals(value)) prefs.edit().remove(COLOR).apply();
                            else prefs.edit().putInt(COLOR, Integer.parseInt(value)).apply();
                        }, done)));
    }

    private static void choice(Activity activity, LinearLayout content, Runnable done, String key, String fallback,
                               String title, String[] values, String[] ar, String[] en) {
        // A row hidden in the quick menu is not built at all, so its preference cannot change from
        // there.
        if (CardTouchActions.widgetRowHidden(content, key)) return;
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = tr(activity, ar[i], en[i]);
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        // The stored value is looked up among values, with fallback standing in when nothing is
        // saved; each pick writes values[index] and then runs save's redraws.
        ServiceSettingsUi.row(activity, content, key, title, "", ServiceSettingsUi.choices(activity, key, labels,
                Arrays.asList(values).indexOf(prefs.getString(key, fallback)),
                index -> save(activity, () -> prefs.edit().putString(key, values[index]).apply(), done)), null);
    }

    private static void toggle(Activity activity, LinearLayout content, Runnable done, SharedPreferences prefs,
                               String key, String title, boolean fallback) {
        if (CardTouchActions.widgetRowHidden(content, key)) return;
        Switch control = ServiceSettingsUi.toggle(activity, prefs.getBoolean(key, fallback), key);
        ServiceSettingsUi.row(activity, content, key, title, "", control, control::toggle);
        // Every flip writes the new state and redraws through save, with done run last.
        control.setOnCheckedChangeListener((button, checked) ->
                save(activity, () -> prefs.edit().putBoolean(key, checked).apply(), done));
    }

    private static void heading(Activity activity, LinearLayout parent, String ar, String en) {
        // The heading uses UnifiedSettings.text and is added with CarUi.add, which places it at
        // full width 8 dp below the previous row.
        CarUi.add(parent, UnifiedSettings.text(activity, tr(activity, ar, en), 18, true));
    }

    private static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }
}
