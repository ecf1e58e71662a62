/*
 * Builds the location and prayer-time part of the settings screen: a live GPS status strip on top,
 * then a location panel and a prayer panel that balancedColumns lays out last. Every control
 * writes to the preferences from UnifiedSettings.prefs through ServiceSettingsUi.save, and then
 * calls CityOfflineSync.sync, CityOfflineSync.selectionChanged or UnifiedSettings.refresh. Two
 * self-updating views poll LocationState or CityOfflineSync on a handler timer, and they
 * reschedule only while attached to a window. Rows in the prayer panel open dialogs for the
 * calculation method and for per-prayer minute offsets.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import static com.brarifen.pro.ServiceSettingsUi.balancedColumns;
import static com.brarifen.pro.ServiceSettingsUi.choices;
import static com.brarifen.pro.ServiceSettingsUi.dp;
import static com.brarifen.pro.ServiceSettingsUi.note;
import static com.brarifen.pro.ServiceSettingsUi.paintChoice;
import static com.brarifen.pro.ServiceSettingsUi.panel;
import static com.brarifen.pro.ServiceSettingsUi.row;
import static com.brarifen.pro.ServiceSettingsUi.save;
import static com.brarifen.pro.ServiceSettingsUi.surface;
import static com.brarifen.pro.ServiceSettingsUi.toggle;
import static com.brarifen.pro.ServiceSettingsUi.value;

final class LocationSettingsUi {
    private LocationSettingsUi() {}

    /**
     * The status strip is added first at full width and 64 dp high. The two panels are then filled
     * in order and passed to balancedColumns only at the end.
     */
    static void add(Activity a, LinearLayout root) {
        root.addView(new Status(a), new LinearLayout.LayoutParams(-1, dp(a, 64)));
        LinearLayout locationPanel = panel(a, "الموقع والخدمات", "Location & services", "pin");
        LinearLayout prayerPanel = panel(a, "مواقيت الصلاة", "Prayer times", "clock");
        SharedPreferences p = UnifiedSettings.prefs(a);

        // Any stored city other than the literal "auto" counts as a fixed city, and a missing key
        // reads as "auto". The flag picks the initially lit source button and hides the hint on
        // the city row.
        boolean fixed = !"auto".equals(p.getString("city", "auto"));
        // This one-slot array lets the picker callback reach the choices layout, which is only
        // returned after the lambda is built. The callback returns early if it runs before the
        // slot is filled below.
        LinearLayout[] sourceButtons = new LinearLayout[1];
        LinearLayout source = choices(a, "location_source", new String[]{
                tr(a, "موقعي الحالي", "My location"),
                tr(a, "مدينة ثابتة", "Fixed city")
        }, fixed ? 1 : 0, index -> {
            // Index 0 stores "auto" at once. Index 1 saves nothing here and leaves the choice to
            // CityPicker, whose callback repaints the buttons from whatever city value is stored
            // afterwards.
            if (index == 0) {
                save(a, () -> p.edit().putString("city", "auto").apply());
                CityOfflineSync.selectionChanged(a);
                UnifiedSettings.refresh(a);
            } else CityPicker.show(a, () -> {
                if (sourceButtons[0] == null) return;
                boolean fix = !"auto".equals(p.getString("city", "auto"));
                // Child i is lit when fix == (i == 1). For example, fix true lights child 1
                // ("Fixed city") and fix false lights child 0.
                for (int i = 0; i < sourceButtons[0].getChildCount(); i++)
                    paintChoice(a, (TextView) sourceButtons[0].getChildAt(i), fix == (i == 1));
            });
        });
        sourceButtons[0] = source;
        source.setMinimumWidth(dp(a, 240));
        row(a, locationPanel, "location_source", tr(a, "مصدر الموقع", "Location source"), null, source, null);
        // Tapping the city row opens CityPicker with no callback. The CityName view picks up the
        // new name by polling.
        row(a, locationPanel, "location_city", tr(a, "المدينة", "City"),
                fixed ? null : tr(a, "تتغير تلقائيًا مع موقعك", "Changes with your location"),
                new CityName(a), () -> CityPicker.show(a));

        // The offline cache is on when the key is absent.
        Switch cache = toggle(a, p.getBoolean("location_offline_cache", true),
                tr(a, "حفظ البيانات دون اتصال", "Save offline data"));
        cache.setContentDescription("location_offline_cache");
        // Turning the cache on saves and then starts a forced sync. Turning it off only saves.
        cache.setOnCheckedChangeListener((b, checked) -> {
            save(a, () -> p.edit().putBoolean("location_offline_cache", checked).apply());
            if (checked) CityOfflineSync.sync(a, true);
        });
        // A row tap calls Switch.toggle, which changes the checked state and so fires the same
        // listener as a direct tap.
        row(a, locationPanel, "offline_cache_row", tr(a, "حفظ البيانات دون اتصال", "Save offline data"),
                tr(a, "تُجدّد عند توفر الإنترنت", "Refreshed when internet is available"), cache, cache::toggle);
        SpeedSourceUi.add(a, locationPanel);
        row(a, locationPanel, "location_diagnostics", tr(a, "اختبار ومعايرة GPS", "GPS test and calibration"),
                null, value(a, tr(a, "‹", "›")), () -> diagnostics(a));
        note(a, locationPanel, "المواقيت · الطقس · الأماكن القريبة · السرعة والرحلة",
                "Prayer times · Weather · Nearby places · Speed & trip");

        // The method label is computed once, when the panel is built.
        row(a, prayerPanel, "prayer_method", tr(a, "طريقة الحساب", "Calculation method"), null,
                value(a, PrayerOptions.methodName(a) + " ‹"), () -> methods(a));
        // This row has no tap action, and its text is resolved once by zone().
        row(a, prayerPanel, "prayer_timezone", tr(a, "المنطقة الزمنية", "Time zone"), null, value(a, zone(a)), null);
        LinearLayout school = choices(a, "prayer_school", new String[]{
                tr(a, "الجمهور", "Standard"), tr(a, "حنفي", "Hanafi")
        }, PrayerOptions.school(a), index -> {
            // The tapped index is stored by array order (0 Standard, 1 Hanafi), and each change
            // forces a sync.
            save(a, () -> p.edit().putInt("prayer_school", index).apply());
            CityOfflineSync.sync(a, true);
        });
        school.setMinimumWidth(dp(a, 180));
        row(a, prayerPanel, "prayer_school_row", tr(a, "حساب العصر", "Asr calculation"), null, school, null);
        row(a, prayerPanel, "prayer_offsets", tr(a, "تعديل الدقائق", "Adjust minutes"),
                tr(a, "لكل صلاة عند الحاجة", "For each prayer when needed"),
                value(a, tr(a, "تعديل ‹", "Adjust ›")), () -> offsets(a));
        note(a, prayerPanel, "موقعك الحالي أو المدينة المختارة يحددان المواقيت. تبقى المواقيت المحفوظة متاحة دون اتصال.",
                "Your location or selected city determines prayer times. Saved calendars remain available offline.");
        PrayerSound.settings(a, prayerPanel);

        balancedColumns(a, root, locationPanel, prayerPanel);
    }

    /**
     * Returns the base status, adds an accuracy line only when LocationState.usable accepts the
     * fix with 6000 and 100f, and adds a satellites line only when the count is above zero. For
     * example, an accuracy of 12.6 rounds to "± 13 m", and 7 of 12 satellites gives "7 / 12".
     */
    static String detail(Activity a) {
        String text = LocationState.status(a);
        Location fix = LocationState.gps;
        if (LocationState.usable(fix, 6000, 100f))
            text += "\n" + tr(a, "دقة الموقع: ± ", "Accuracy: ± ")
                    + Math.round(fix.getAccuracy()) + tr(a, " م", " m");
        if (LocationState.satellites > 0)
            text += "\n" + tr(a, "الأقمار المستخدمة: ", "Satellites used: ")
                    + LocationState.used + " / " + LocationState.satellites;
        return text;
    }

    static void diagnostics(Activity a) {
        GpsTestUi.show(a);
    }

    static void methods(Activity a) {
        LinearLayout root = CarUi.column(a);
        ScrollView scroller = new ScrollView(a);
        AppsUi.hideIndicator(scroller);
        LinearLayout list = CarUi.column(a);
        scroller.addView(list);
        // Button callbacks dismiss the dialog through this slot. It is filled when the dialog is
        // created after the loop, before any button can be tapped.
        Dialog[] holder = new Dialog[1];
        // Only an exact "en" picks English names, and the default is "ar". Names come from EN or
        // AR at the same index as METHODS, so these arrays must stay aligned.
        boolean english = "en".equals(UnifiedSettings.prefs(a).getString("lang", "ar"));
        for (int index = 0; index < PrayerOptions.METHODS.length; index++) {
            int method = PrayerOptions.METHODS[index];
            TextView item = ServiceSettingsUi.button(a, (english ? PrayerOptions.EN : PrayerOptions.AR)[index],
                    "prayer_method_" + method, method == PrayerOptions.method(a), () -> {
                        // The order is save, close the dialog, force a sync, then refresh the
                        // settings.
                        save(a, () -> UnifiedSettings.prefs(a).edit().putInt("prayer_method", method).apply());
                        holder[0].dismiss();
                        CityOfflineSync.sync(a, true);
                        UnifiedSettings.refresh(a);
                    });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(a, 7);
            list.addView(item, lp);
        }
        // The list height is the smaller of 420 dp and the screen height minus 160 dp. At density
        // 1 on a 480-px-high screen, this is min(420, 320) = 320 px.
        int wanted = dp(a, 420), screen = a.getResources().getDisplayMetrics().heightPixels - dp(a, 160);
        root.addView(scroller, new LinearLayout.LayoutParams(-1, Math.min(wanted, screen)));
        holder[0] = UnifiedSettings.dialog(a, tr(a, "طريقة حساب المواقيت", "Prayer calculation method"), root);
    }

    static void offsets(Activity a) {
        LinearLayout root = CarUi.column(a);
        SharedPreferences p = UnifiedSettings.prefs(a);
        // Each PrayerCard.KEYS entry gets one minus/value/plus row. The Arabic label comes from
        // PrayerCard.AR at the same index, and the English label is the key itself.
        for (int index = 0; index < PrayerCard.KEYS.length; index++) {
            String key = PrayerCard.KEYS[index];
            LinearLayout stepper = new LinearLayout(a);
            stepper.setGravity(Gravity.CENTER);
            // "%+d" with Locale.US always prints a sign and ASCII digits, so 0 shows as "+0" and
            // -5 as "-5".
            TextView amount = value(a, String.format(Locale.US, "%+d", PrayerOptions.offset(a, key)));
            amount.setGravity(Gravity.CENTER);
            Runnable refresh = null;
            TextView minus = ServiceSettingsUi.button(a, "−", "prayer_minus_" + key, false, () -> {
                // Each tap re-reads the stored offset before stepping and clamps the new value to
                // -60..60. At -60, minus stores -60 again.
                save(a, () -> p.edit().putInt("prayer_offset_" + key,
                        Math.max(-60, PrayerOptions.offset(a, key) - 1)).apply());
                amount.setText(String.format(Locale.US, "%+d", PrayerOptions.offset(a, key)));
            });
            TextView plus = ServiceSettingsUi.button(a, "+", "prayer_plus_" + key, false, () -> {
                save(a, () -> p.edit().putInt("prayer_offset_" + key,
                        Math.min(60, PrayerOptions.offset(a, key) + 1)).apply());
                amount.setText(String.format(Locale.US, "%+d", PrayerOptions.offset(a, key)));
            });
            stepper.addView(minus, new LinearLayout.LayoutParams(dp(a, 50), -2));
            stepper.addView(amount, new LinearLayout.LayoutParams(dp(a, 60), -2));
            stepper.addView(plus, new LinearLayout.LayoutParams(dp(a, 50), -2));
            row(a, root, "prayer_offset_" + key, tr(a, PrayerCard.AR[index], key), null, stepper, null);
        }
        // Sync runs once when the dialog closes, not on every step.
        UnifiedSettings.dialog(a, tr(a, "تعديل دقائق المواقيت", "Adjust prayer minutes"), root)
                .setOnDismissListener(d -> CityOfflineSync.sync(a, true));
    }

    static String tr(Context c, String ar, String en) { return CarUi.tr(c, ar, en); }
    /**
     * Returns the ID of the time zone on the calendar that PrayerOptions builds for the current
     * point. Any exception on that path shows the "Automatic by location" text instead.
     */
    static String zone(Activity a) {
        try {
            return PrayerOptions.calendar(a, PrayerOptions.point(a), PrayerCard.calendar(a))
                    .getTimeZone().getID();
        } catch (Exception ignored) {
            return tr(a, "تلقائي حسب الموقع", "Automatic by location");
        }
    }

    /**
     * A bold accent-coloured city label, at most 210 dp wide and three lines tall, that keeps
     * itself current.
     */
    static final class CityName extends TextView {
        final Activity activity;
        /**
         * Polls the city name every 1500 ms and calls setText only when the name differs. It stops
         * rescheduling once the view is detached.
         */
        final Runnable tick = new Runnable() {
            public void run() {
                String name = CityOfflineSync.cityName(activity);
                if (!getText().toString().equals(name)) setText(name);
                if (isAttachedToWindow()) postDelayed(this, 1500);
            }
        };

        CityName(Activity activity) {
            super(activity);
            this.activity = activity;
            setTextSize(16);
            setTextColor(ServiceSettingsUi.accent());
            setTypeface(Typeface.DEFAULT_BOLD);
            setMaxWidth(CarUi.dp(activity, 210));
            setMaxLines(3);
            setText(CityOfflineSync.cityName(activity));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Cancelling first keeps a single polling chain even if the view is attached more than
            // once.
            removeCallbacks(tick);
            tick.run();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Detaching drops the pending poll, so a removed label stops reading the city name.
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }
    }

    /**
     * The status label takes the remaining width through weight 1, and the accuracy text wraps to
     * its content at the end.
     */
    static final class Status extends LinearLayout {
        final Activity activity;
        final TextView label, accuracy;
        /**
         * Refreshes every 2000 ms. The accuracy text is blank whenever LocationState.usable
         * rejects the current fix.
         */
        final Runnable tick = new Runnable() {
            public void run() {
                label.setText(LocationState.status(activity));
                Location fix = LocationState.gps;
                accuracy.setText(LocationState.usable(fix, 6000, 100f)
                        ? tr(activity, "دقة الموقع: ± ", "Accuracy: ± ") + Math.round(fix.getAccuracy())
                        + tr(activity, " م", " m") : "");
                if (isAttachedToWindow()) postDelayed(this, 2000);
            }
        };

        Status(Activity activity) {
            super(activity);
            this.activity = activity;
            // The layout direction is copied from a throwaway CarUi.column, so the strip follows
            // the same direction as the other settings columns.
            setLayoutDirection(CarUi.column(activity).getLayoutDirection());
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
            setBackground(surface(activity, true));
            setContentDescription("gps_live_status");
            label = UnifiedSettings.text(activity, "", 18, true);
            // The label reads left to right only when the language preference is exactly "en", and
            // right to left otherwise.
            label.setTextDirection("en".equals(UnifiedSettings.prefs(activity).getString("lang", "ar"))
                    ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            accuracy = UnifiedSettings.text(activity, "", 16, false);
            accuracy.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            addView(accuracy, new LinearLayout.LayoutParams(-2, -2));
            // Running tick once here fills both texts before the first layout. The view is not
            // attached yet, so this call does not reschedule.
            tick.run();
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            removeCallbacks(tick);
            // Posting instead of running directly makes the first attached refresh happen on the
            // next pass of the message loop, and that run starts the 2000 ms chain.
            post(tick);
        }
        @Override protected void onDetachedFromWindow() {
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }
    }
}
