/*
 * Lets the user filter live radio stations by country and shows the choice on the radio screen.
 * The choice is stored under one preference key as "location", "all" or a two-letter country code;
 * explicit turns that into null, an empty string or the code. mount adds the selector button,
 * which opens a dialog built by show. Picking an option saves it, closes the dialog and runs the
 * caller's refresh, and update rewrites the button text and visibility. subtitle adds a country
 * line under a live station's name.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Region selector for the radio station list. */
final class RadioRegionPicker {
    private RadioRegionPicker() {}

    private static final String KEY = "radio_list_region";
    private static final String LOCATION = "location";
    private static final String ALL = "all";

    /** Region filter only. Null is location-following; "" means all regions. */
    static String explicit(SharedPreferences preferences) {
        if (preferences == null) return null;
        String value = preferences.getString(KEY, LOCATION);
        if (ALL.equals(value)) return "";
        return value.matches("[A-Z]{2}") ? value : null;
    }

    /**
     * Country codes other than SA are named through Locale, in the interface language. For
     * example, "AE" with language "en" gives the English country name.
     */
    private static String label(Context context, String value) {
        if (LOCATION.equals(value)) return CarUi.tr(context, "حسب إعداد الموقع",
                "Follow location setting");
        if (ALL.equals(value)) return CarUi.tr(context, "كل المناطق", "All regions");
        if ("SA".equals(value)) return CarUi.tr(context, "السعودية", "Saudi Arabia");
        Locale locale = new Locale(UnifiedSettings.prefs(context)
                .getString("lang", "ar"));
        return new Locale("", value).getDisplayCountry(locale);
    }

    /**
     * The label is the row's first child, which must be a TextView. Filter 0 (LIVE) shows the
     * regional wording.
     */
    static void labelFilter(LinearLayout row, boolean visible, int filter) {
        if (!visible || row == null) return;
        TextView label = (TextView) row.getChildAt(0);
        Context context = label.getContext();
        label.setText(filter == 0 ? CarUi.tr(context, "محطات المنطقة",
                "Regional stations") : CarUi.tr(context, "الكل", "All"));
    }

    /**
     * Starts with LIVE so the button is visible. The returned button is meant to be passed to
     * update later.
     */
    static TextView mount(Activity activity, LinearLayout parent, SharedPreferences preferences,
                          Runnable refresh) {
        TextView button = ServiceSettingsUi.button(activity, "", "radio_region_selector", true,
                () -> show(activity, preferences, refresh));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinHeight(CarUi.dp(activity, 48f));
        update(button, preferences, RadioProgramming.LIVE);
        CarUi.add(parent, button);
        return button;
    }

    /**
     * Ordering: "location", "all", then the fixed list of codes that have live stations, then any
     * other countries in catalogue order. For example, countries {EG, SA, LB} give location, all,
     * SA, EG, LB.
     */
    private static Set<String> options() {
        Set<String> values = new LinkedHashSet<>();
        values.add(LOCATION);
        values.add(ALL);
        List<RadioSupport.Station> live = RadioProgramming.stations();
        Set<String> countries = new LinkedHashSet<>();
        for (int i = 0; i < live.size(); i++) {
            // An empty region admits live entries from every country, and duplicate URLs are still
            // skipped.
            if (RadioProgramming.eligible(i, RadioProgramming.LIVE, "")) {
                String country = RegionalRadio.country(live.get(i).url);
                if (!country.isEmpty()) countries.add(country);
            }
        }
        for (String country : new String[] {"SA", "AE", "KW", "QA", "BH", "OM",
                "EG", "JO"}) {
            if (countries.remove(country)) values.add(country);
        }
        values.addAll(countries);
        return values;
    }

    private static void show(Activity activity, SharedPreferences preferences, Runnable refresh) {
        LinearLayout container = CarUi.column(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(container);
        LinearLayout body = CarUi.column(activity);
        // The list is at most half the display high.
        body.addView(scroll, new LinearLayout.LayoutParams(-1, Math.min(
                CarUi.dp(activity, 465f), activity.getResources()
                        .getDisplayMetrics().heightPixels / 2)));
        // A one-slot array lets the click handlers reach a dialog that is created only after all
        // options exist.
        Dialog[] dialog = new Dialog[1];
        for (String value : options()) {
            // Compares the raw stored value, so "location" is marked when nothing has been chosen.
            boolean selected = value.equals(preferences.getString(KEY, LOCATION));
            String text = label(activity, value);
            TextView option = ServiceSettingsUi.button(activity,
                    text + (selected ? "  ✓" : ""), "radio_region_" + value, selected, () -> {
                preferences.edit().putString(KEY, value).apply();
                dialog[0].dismiss();
                refresh.run();
            });
            option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            option.setMinHeight(CarUi.dp(activity, 44f));
            CarUi.add(container, option);
        }
        dialog[0] = UnifiedSettings.dialog(activity,
                CarUi.tr(activity, "اختر منطقة الراديو", "Choose radio region"), body);
    }

    /**
     * Only the live filter shows regions. Entries without a country are left unchanged.
     */
    static void subtitle(TextView target, String url, int filter) {
        if (filter != RadioProgramming.LIVE) return;
        String value = RegionalRadio.country(url);
        if (value.isEmpty()) return;
        CharSequence base = target.getText();
        String label = label(target.getContext(), value);
        SpannableString text = new SpannableString(base + "\n" + label);
        // The +1 skips the newline, so only the region line is shrunk to 76% and recolored.
        int start = base.length() + 1;
        text.setSpan(new RelativeSizeSpan(.76f), start, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ThemeProfiles.sub(target.getContext())),
                start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Leave room for the added region line.
        target.setMaxLines(3);
        target.setText(text);
    }

    /**
     * The selector is hidden for every filter except LIVE.
     */
    static void update(TextView button, SharedPreferences preferences, int filter) {
        if (button == null) return;
        button.setVisibility(filter == RadioProgramming.LIVE ? View.VISIBLE : View.GONE);
        Context context = button.getContext();
        String selected = preferences.getString(KEY, LOCATION);
        String detected = RegionalRadio.selected(preferences);
        String value = label(context, selected);
        // When following location and a region is detected, both are shown, for example "Follow
        // location setting · Saudi Arabia".
        if (LOCATION.equals(selected) && !detected.isEmpty()) {
            value += " · " + label(context, detected);
        }
        button.setText(CarUi.tr(context, "منطقة الراديو",
                "Radio region") + "   ·   " + value + "  ▾");
    }
}
