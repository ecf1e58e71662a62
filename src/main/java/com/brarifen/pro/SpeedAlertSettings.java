/*
 * Builds the speed alert section of a settings card: a title row with a help entry, then one row
 * of chips for the preset limits 80, 100 and 120 plus a custom limit. Preset choices live as a bit
 * mask in "speed_alert_presets", and the custom limit lives in "speed_alert_custom", where 0 means
 * none is set. Every click writes the preference first, repaints the chip through
 * SpeedControls.choice, then calls DriveAlerts.reloadLimits so alerts see the new limits. A
 * format-change hook repaints chip digits while keeping each chip's selection.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SpeedAlertSettings {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SpeedAlertSettings() {
    }

    /**
     * Adds the finished section to the end of card with a 10dp bottom margin; prefs are read once
     * here, and each listener rereads the stored values on click.
     */
    static void add(Activity activity, LinearLayout card) {
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        LinearLayout layout = CarUi.column(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(0, CarUi.dp(activity, 8), 0, CarUi.dp(activity, 8));
        TextView title = UnifiedSettings.text(activity, DistanceUnits.label(activity,
                "\u0646\u0628\u0651\u0647\u0646\u064a \u0639\u0646\u062f \u062a\u062c\u0627\u0648\u0632 \u00b7 \u0643\u0645/\u0633",
                "Alert above \u00b7 km/h"), 18, true);
        // The content description doubles as a fixed identifier for the title, independent of the
        // shown language.
        title.setContentDescription("speed_alert_limits");
        title.setPadding(0, CarUi.dp(activity, 6), 0, CarUi.dp(activity, 6));
        LinearLayout labelRow = CarUi.column(activity);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        labelRow.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertGuide.help(activity, labelRow, "speed_limits_help", title.getText().toString(),
                DistanceUnits.label(activity, "\u062a\u0642\u062f\u0631 \u062a\u062e\u062a\u0627\u0631 "
                        + "\u0623\u0643\u062b\u0631 \u0645\u0646 \u0633\u0631\u0639\u0629\u060c \u0623\u0648 "
                        + "\u062a\u062f\u062e\u0644 \u0633\u0631\u0639\u0629 \u0645\u0646 \u0627\u062e\u062a\u064a\u0627\u0631\u0643. "
                        + "\u0627\u0636\u063a\u0637 \u0627\u0644\u0631\u0642\u0645 \u0645\u0631\u0629 "
                        + "\u062b\u0627\u0646\u064a\u0629 \u0644\u0625\u0644\u063a\u0627\u0621 \u0627\u062e\u062a\u064a\u0627\u0631\u0647.",
                "Select any number of limits, or enter a custom speed. Tap a selected speed again to remove it."));
        layout.addView(labelRow);
        LinearLayout row = new LinearLayout(activity);
        // The chip row copies the card's layout direction so chip order follows the card in either
        // reading direction.
        row.setLayoutDirection(card.getLayoutDirection());
        // A preset's bit is its index in this array, so reordering or inserting values would
        // reinterpret masks already saved.
        int[] values = {80, 100, 120};
        TextView[] options = new TextView[values.length];
        for (int index = 0; index < values.length; index++) {
            TextView option = AlertSettingsUi.option(activity,
                    DistanceUnits.digits(activity, values[index]), "speed_limit_" + values[index]);
            // Selected presets are stored as a bit mask, one bit per preset.
            SpeedControls.choice(activity, option, DistanceUnits.digits(activity, values[index]),
                    (prefs.getInt("speed_alert_presets", 0) & (1 << index)) != 0);
            // The lambda needs an effectively final copy of the loop index.
            int position = index;
            ActionInk.bind(option);
            option.setOnClickListener(view -> {
                // Rereads the stored mask on every click instead of caching it, then flips this
                // chip's bit; with 80 and 120 selected (mask 5), tapping 100 (bit 2) gives 7, and
                // tapping it again returns 5.
                int mask = prefs.getInt("speed_alert_presets", 0) ^ (1 << position);
                prefs.edit().putInt("speed_alert_presets", mask).apply();
                // The chip is reached through options, which is filled at the end of each loop
                // pass, before any click can arrive.
                SpeedControls.choice(activity, options[position],
                        DistanceUnits.digits(activity, values[position]),
                        (mask & (1 << position)) != 0);
                DriveAlerts.reloadLimits(activity);
            });
            options[index] = option;
            add(activity, row, option);
        }
        // Zero or a negative stored value means no custom limit, and the chip then shows its label
        // instead of digits.
        int custom = prefs.getInt("speed_alert_custom", 0);
        TextView customOption = AlertSettingsUi.option(activity,
                custom > 0 ? DistanceUnits.digits(activity, Integer.valueOf(custom))
                        : DistanceUnits.label(activity, "\u0645\u062e\u0635\u0635", "Custom"),
                "speed_limit_custom");
        SpeedControls.choice(activity, customOption, customOption.getText(), custom > 0);
        ActionInk.bind(customOption);
        customOption.setOnClickListener(view -> custom(activity, prefs, customOption));
        add(activity, row, customOption);
        // On a format change the preset chips are repainted with their current isSelected state,
        // so no stored value is reread for them; the custom chip is repainted only when a limit is
        // stored, since its plain label needs no digits.
        ReminderCalendar.onFormatChanged(row, () -> {
            for (int index = 0; index < values.length; index++) {
                SpeedControls.choice(activity, options[index],
                        DistanceUnits.digits(activity, values[index]), options[index].isSelected());
            }
            int storedCustom = prefs.getInt("speed_alert_custom", 0);
            if (storedCustom > 0) {
                SpeedControls.choice(activity, customOption,
                        DistanceUnits.digits(activity, storedCustom), true);
            }
        });
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Group styling is applied before the row joins the section.
        SpeedControls.group(activity, row);
        layout.addView(row, rowParams);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, CarUi.dp(activity, 10));
        card.addView(layout, layoutParams);
    }

    /**
     * Delegates to SpeedControls.add so every chip gets the same weight and margins.
     */
    private static void add(Activity activity, LinearLayout row, TextView option) {
        SpeedControls.add(row, option);
    }

    /**
     * Opens a dialog to set or clear the custom limit; both actions update the chip passed in and
     * reload alert limits before closing.
     */
    private static void custom(Activity activity, SharedPreferences prefs, TextView option) {
        LinearLayout content = CarUi.column(activity);
        EditText input = InputBehavior.editor(activity);
        ReminderCalendar.numeric(input, 3);
        input.setGravity(Gravity.CENTER);
        input.setTextColor(ThemeProfiles.ink(activity));
        input.setHintTextColor(ThemeProfiles.sub(activity));
        input.setHint(DistanceUnits.label(activity,
                "\u0627\u0644\u0633\u0631\u0639\u0629 \u0628\u0627\u0644\u0643\u064a\u0644\u0648\u0645\u062a\u0631/\u0633\u0627\u0639\u0629",
                "Speed in km/h"));
        input.setContentDescription("speed_custom_value");
        input.setMinHeight(CarUi.dp(activity, 48));
        // Prefills the field only when a limit is stored, so an unset limit shows just the hint.
        int custom = prefs.getInt("speed_alert_custom", 0);
        if (custom > 0) {
            input.setText(DistanceUnits.digits(activity, Integer.valueOf(custom)));
        }
        content.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DistanceUnits.label(activity, "\u062d\u062f \u0645\u062e\u0635\u0635", "Custom limit");
        Dialog dialog = new Dialog(activity);
        TextView save = CarUi.button(activity,
                DistanceUnits.label(activity, "\u062d\u0641\u0638", "Save"), () -> {
                    try {
                        // Empty or non-numeric text makes parseInt throw NumberFormatException,
                        // which lands in the same error path as an out-of-range speed.
                        int entered = Integer.parseInt(input.getText().toString().trim());
                        // The range check below runs on the value returned by
                        // DistanceUnits.inputSpeed, not on the typed number.
                        int speed = DistanceUnits.inputSpeed(activity, entered);
                        // Accepts 5 to 260 inclusive; outside that the exception is thrown on
                        // purpose so one catch shows the range error and the dialog stays open
                        // with nothing saved.
                        if (speed < 5 || speed > 260) throw new NumberFormatException();
                        prefs.edit().putInt("speed_alert_custom", speed).apply();
                        option.setText(DistanceUnits.digits(activity, Integer.valueOf(speed)));
                        SpeedControls.choice(activity, option,
                                DistanceUnits.digits(activity, speed), true);
                        DriveAlerts.reloadLimits(activity);
                        dialog.dismiss();
                    } catch (NumberFormatException error) {
                        input.setError(DistanceUnits.label(activity,
                                "\u0623\u062f\u062e\u0644 \u0633\u0631\u0639\u0629 \u0628\u064a\u0646 5 \u0648260",
                                "Enter a speed between 5 and 260"));
                    }
                });
        save.setContentDescription("speed_custom_save");
        content.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView remove = CarUi.button(activity, DistanceUnits.label(activity,
                "\u0625\u0632\u0627\u0644\u0629 \u0627\u0644\u062d\u062f \u0627\u0644\u0645\u062e\u0635\u0635",
                "Remove custom limit"), () -> {
            // Writing 0 rather than removing the key keeps the "no custom limit" value that every
            // reader checks with custom > 0.
            prefs.edit().putInt("speed_alert_custom", 0).apply();
            option.setText(DistanceUnits.label(activity, "\u0645\u062e\u0635\u0635", "Custom"));
            // The chip text was just reset to the bare label, so passing getText here does not
            // stack a second mark.
            SpeedControls.choice(activity, option, option.getText(), false);
            DriveAlerts.reloadLimits(activity);
            dialog.dismiss();
        });
        remove.setContentDescription("speed_custom_remove");
        content.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog and content are handed to LimitCard.show to display.
        LimitCard.show(activity, dialog, content);
    }
}
