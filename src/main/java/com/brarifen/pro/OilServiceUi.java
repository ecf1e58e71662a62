/*
 * Builds the oil-reminder settings panel and wires it to OilDistance. add prefills the fields from
 * the stored last-change reading and the accumulated distance. It shows a remaining or overdue
 * distance, recomputed from the field text on every edit. It saves through OilDistance.record,
 * either with the typed values or, after confirmation, with both readings set to the current one.
 * The current-odometer field keeps refreshing from the tracked distance on a 700 ms timer until
 * the user edits it, and content descriptions double as identifiers for finding views again.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.WeakHashMap;

/**
 * Settings panel for the oil-change reminder.
 */
final class OilServiceUi {
    static final WeakHashMap<Activity, Dialog> customDialogs =
            new WeakHashMap<>();

    /**
     * Adds the reminder to the same control surface used by the other maintenance
     * items. One action stores the last-change reading, the current reading, the
     * distance interval and the advance warning together. A second action records
     * a completed oil change at the current reading.
     */
    static void add(Activity activity, LinearLayout root) {
        LinearLayout panel = MaintenancePanel.create(activity,
                "تذكير الزيت", "Oil reminder", "oil");
        panel.setContentDescription("oil_service_panel");
        long previous = OilDistance.lastChange(activity);
        // The live reading is the last-change reading plus the whole kilometres counted since
        // then.
        long current = previous + OilDistance.distanceKm(activity);
        EditText last = number(activity, panel,
                "العداد عند آخر تغيير", "Last change odometer",
                "oil_last", previous);
        EditText currentOdometer = number(activity, panel,
                "العداد الحالي", "Current odometer", "oil_current", current);
        // The tag holds the text that was last written automatically. trackCurrentOdometer
        // compares against it to tell an untouched field from a user edit, so it must be set
        // before the first refresh.
        currentOdometer.setTag(ReminderCalendar.digits(activity, current));
        trackCurrentOdometer(activity, currentOdometer);
        // Falls back to 5000 when no interval has been saved yet.
        EditText interval = number(activity, panel, "فترة التغيير", "Change interval",
                "oil_interval", OilDistance.interval(activity) > 0
                        ? OilDistance.interval(activity) : 5_000);
        LinearLayout presets = new LinearLayout(activity);
        panel.addView(presets);
        // Each preset button only fills the interval field; nothing is stored until Save.
        for (int preset : new int[]{5_000, 10_000}) {
            presets.addView(ServiceSettingsUi.button(activity,
                    ReminderCalendar.digits(activity, preset) + " " + tr(activity, "كم", "km"),
                    "oil_interval_" + preset, false,
                    () -> interval.setText(ReminderCalendar.digits(activity, preset))),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        TextView dueDistance = UnifiedSettings.text(activity, "", 24, true);
        dueDistance.setGravity(Gravity.CENTER);
        dueDistance.setPadding(0, CarUi.dp(activity, 10), 0, CarUi.dp(activity, 10));
        MaintenancePanel.prominent(activity, dueDistance, false);
        panel.addView(dueDistance);
        Runnable refreshDue = () -> {
            try {
                long lastValue = value(last);
                long currentValue = value(currentOdometer);
                long intervalValue = value(interval);
                // Half-typed input also lands in the catch, because Long.parseLong throws
                // NumberFormatException, a subclass of IllegalArgumentException, on empty or
                // non-numeric text.
                if (currentValue < lastValue || intervalValue < 1)
                    throw new IllegalArgumentException();
                // With last 10000, interval 5000 and current 13200, this gives 1800 remaining; a
                // current reading of 15500 gives -500, which is shown as overdue by 500.
                long remaining = lastValue + intervalValue - currentValue;
                dueDistance.setText((remaining >= 0 ? tr(activity, "المتبقي", "Remaining")
                        : tr(activity, "تجاوز الموعد", "Overdue")) + "   "
                        + ReminderCalendar.digits(activity, Math.abs(remaining))
                        + tr(activity, " كم", " km"));
            } catch (IllegalArgumentException stillEditing) {
                dueDistance.setText("—");
            }
        };
        EditText[] readings = {last, currentOdometer, interval};
        TextWatcher dueWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int q, int c) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int c) {}
            @Override public void afterTextChanged(Editable s) { refreshDue.run(); }
        };
        // One watcher serves all three fields, so automatic updates to the current reading refresh
        // the banner too.
        for (EditText field : readings) field.addTextChangedListener(dueWatcher);
        refreshDue.run();
        // The advance field is not watched because it does not affect the remaining distance.
        EditText advance = number(activity, panel, "نبّهني قبل", "Notify before",
                "oil_advance", OilDistance.lead(activity));
        String saveLabel = tr(activity, "حفظ", "Save");
        panel.addView(ServiceSettingsUi.button(activity, saveLabel, "oil_save", true, () -> {
            try {
                // toIntExact throws ArithmeticException for values beyond int range, and record
                // throws IllegalArgumentException for out-of-range combinations; both end in the
                // single RuntimeException toast.
                OilDistance.record(activity, value(last), value(currentOdometer),
                        Math.toIntExact(value(interval)), Math.toIntExact(value(advance)));
                Toast.makeText(activity, tr(activity, "تم حفظ تذكير الزيت",
                        "Oil reminder saved"), Toast.LENGTH_SHORT).show();
            } catch (RuntimeException invalid) {
                Toast.makeText(activity, tr(activity,
                        "تحقق من الممشى والفترة ومسافة التنبيه",
                        "Check the odometers, interval and advance distance"),
                        Toast.LENGTH_LONG).show();
            }
        }));
        // Finds the save button again by its content description to style it, since the button was
        // added without keeping a reference.
        MaintenancePanel.prominent(activity, (TextView) find(panel, "oil_save"), true);
        panel.addView(ServiceSettingsUi.button(activity,
                tr(activity, "تم تغيير الزيت", "Oil changed"),
                "oil_service_completed", false,
                () -> CarUi.confirm(activity,
                        tr(activity, "تسجيل تغيير الزيت", "Record oil change"),
                        tr(activity, "تسجيل تغيير الزيت عند الممشى الحالي؟",
                                "Record an oil change at the current odometer?"),
                        tr(activity, "تسجيل", "Record"), () -> {
                            try {
                                long odometer = value(currentOdometer);
                                // Passing the current reading as both last and current records
                                // zero distance since the change, which resets the counter and
                                // clears the alert state inside record.
                                OilDistance.record(activity, odometer, odometer,
                                        Math.toIntExact(value(interval)),
                                        Math.toIntExact(value(advance)));
                                // Only the last-change field is updated, so the banner then shows
                                // the full interval as remaining.
                                last.setText(ReminderCalendar.digits(activity, odometer));
                            } catch (RuntimeException invalid) {
                                currentOdometer.setError(tr(activity,
                                        "تحقق من القيم", "Check values"));
                            }
                        })));
        root.addView(panel);
    }

    /**
     * Depth-first search that returns the first view, starting with the given one, whose content
     * description equals the text, or null when none matches.
     */
    static View find(View view, String description) {
        if (description.equals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Adds a labelled numeric field row to the panel. */
    static EditText number(Activity activity, LinearLayout panel, String arabic,
                           String english, String description, long initial) {
        EditText field = InputBehavior.editor(activity);
        ReminderCalendar.numeric(field, 8);
        field.setTextColor(ThemeProfiles.ink(activity));
        field.setMinWidth(CarUi.dp(activity, 110));
        field.setGravity(Gravity.CENTER);
        field.setBackground(MaintenancePanel.shape(activity,
                ThemeProfiles.day(activity) ? 0xFFEFF7F3 : 0xFF0D2D32,
                0xFF456567));
        field.setText(ReminderCalendar.digits(activity, initial));
        // The description identifies the field for find and also prefixes its row's description.
        field.setContentDescription(description);
        ServiceSettingsUi.row(activity, panel, description + "_row",
                tr(activity, arabic, english), null, field, null);
        return field;
    }

    /**
     * Throws NumberFormatException on empty or non-numeric text, and every caller relies on
     * catching it.
     */
    static long value(EditText field) {
        return Long.parseLong(field.getText().toString().trim());
    }

    static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }

    /**
     * Refreshes the current-odometer field from the stored distance every 700 ms
     * while it is attached, unless it has focus or the user has edited it.
     */
    private static void trackCurrentOdometer(Activity activity, EditText current) {
        Runnable refresh = new Runnable() {
            @Override public void run() {
                // Updates only while the field lacks focus and still shows the last automatic
                // text, so a user edit stops updates until the text matches the tag again.
                if (!current.hasFocus() && current.getText().toString()
                        .equals(current.getTag())) {
                    String now = ReminderCalendar.digits(activity,
                            OilDistance.lastChange(activity)
                                    + OilDistance.distanceKm(activity));
                    // Skipping setText when the value is unchanged avoids firing the due watcher
                    // and resetting the cursor on every tick.
                    if (!now.equals(current.getTag())) {
                        current.setTag(now);
                        current.setText(now);
                    }
                }
                // Reposts itself on each tick, so the loop runs until the detach listener removes
                // it.
                current.postDelayed(this, 700);
            }
        };
        current.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Starting on attach and stopping on detach ties the timer to the field's time in
                // a window, so a detached panel stops polling OilDistance.
                current.postDelayed(refresh, 700);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                current.removeCallbacks(refresh);
            }
        });
    }
}
