/*
 * Builds two service-settings rows. The speed calibration row has minus, plus and reset buttons
 * that store "gps_speed_offset" within -15..15. The alert row has a tone choice and a volume
 * slider storing "alert_chime_volume" within 0..100. Every write goes through save, which
 * delegates to ServiceSettingsUi.save. Each control then redraws its value label.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

final class ApprovedServiceControls {
    static void balance(Activity activity, LinearLayout panel) {
        LinearLayout controls = new LinearLayout(activity);
        // Forced left-to-right so minus stays left of plus in right-to-left locales.
        controls.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        TextView value = ServiceSettingsUi.value(activity, "");
        value.setGravity(Gravity.CENTER);
        value.setContentDescription("gps_balance_value");
        Runnable render = () -> {
            // The isolate marks keep the signed number in order inside right-to-left text. %+d
            // always prints a sign, as in +3, -2 or +0, and Locale.US keeps ASCII digits.
            value.setText("\u2066" + String.format(Locale.US, "%+d",
                    DistanceUnits.speed(activity,
                            SpeedBalance.offset(activity))) + "\u2069" + DistanceUnits.label(
                                    activity, " كم/س", " km/h"));
            activity.getWindow().getDecorView().invalidate();
        };
        TextView minus = ServiceSettingsUi.button(activity, "\u2212",
                "gps_balance_minus", false, () -> {
                    // The offset is read inside the write, so each tap steps one from the stored
                    // value. At -15 it stays -15.
                    save(activity, () -> UnifiedSettings.prefs(activity).edit()
                            .putInt("gps_speed_offset",
                                    Math.max(-15, SpeedBalance.offset(activity) - 1))
                            .apply());
                    render.run();
                });
        TextView plus = ServiceSettingsUi.button(activity, "+", "gps_balance_plus",
                false, () -> {
                    save(activity, () -> UnifiedSettings.prefs(activity).edit()
                            .putInt("gps_speed_offset",
                                    Math.min(15, SpeedBalance.offset(activity) + 1))
                            .apply());
                    render.run();
                });
        // Buttons are a fixed 48dp wide, and the value label takes the remaining width through
        // weight 1.
        controls.addView(minus, new LinearLayout.LayoutParams(CarUi.dp(activity, 48),
                -2));
        controls.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(plus, new LinearLayout.LayoutParams(CarUi.dp(activity, 48),
                -2));
        controls.addView(ServiceSettingsUi.button(activity,
                DistanceUnits.label(activity, "إعادة تعيين", "Reset"),
                "gps_balance_reset", false, () -> {
                    save(activity, () -> UnifiedSettings.prefs(activity).edit()
                            .putInt("gps_speed_offset", 0).apply());
                    render.run();
                }), new LinearLayout.LayoutParams(-2, -2));
        // Fills the label before the row is shown.
        render.run();
        ServiceSettingsUi.row(activity, panel, "gps_balance",
                DistanceUnits.label(activity, "موازنة السرعة", "Speed calibration"),
                DistanceUnits.label(activity, "تعديل العرض فقط؛ المسافة تعتمد على GPS",
                        "Adjusts display only; distance uses GPS"), controls, null);
    }

    static void save(Activity screen, Runnable write) {
        ServiceSettingsUi.save(screen, write);
    }

    static void sounds(Activity activity, LinearLayout panel) {
        VehicleReminders.toneChoice(activity, panel, null);
        LinearLayout slider = CarUi.column(activity);
        TextView value = ServiceSettingsUi.value(activity,
                ReminderCalendar.digits(activity,
                        CarChimes.volume(activity)) + "%");
        value.setContentDescription("alert_volume_value");
        slider.addView(value);
        // Registers a refresh that rewrites the percentage through ReminderCalendar.digits.
        ReminderCalendar.onFormatChanged(value, () -> value.setText(
                ReminderCalendar.digits(activity, CarChimes.volume(activity)) + "%"));
        SeekBar control = new SeekBar(activity);
        AppStyle.tintSlider(control, AppStyle.accent(activity));
        control.setMax(100);
        // Set before the listener is attached, so the initial value is not written back.
        control.setProgress(CarChimes.volume(activity));
        control.setContentDescription("alert_chime_volume");
        slider.addView(control,
                new LinearLayout.LayoutParams(-1, CarUi.dp(activity, 48)));
        control.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar source, int progress,
                    boolean user) {
                // Saves on every progress step, whether or not the user moved the thumb.
                save(activity, () -> UnifiedSettings.prefs(activity).edit()
                        .putInt("alert_chime_volume", progress).apply());
                value.setText(
                        ReminderCalendar.digits(activity, progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar source) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar source) {
            }
        });
        ServiceSettingsUi.row(activity, panel, "alert_volume",
                DistanceUnits.label(activity, "مستوى الصوت",
                        "Alert volume"), null, slider, null);
    }

    static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }
}
