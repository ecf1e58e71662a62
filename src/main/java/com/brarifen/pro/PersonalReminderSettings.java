/*
 * The personal reminders panel: a form with the reminder text, a date and a time, and the list of
 * saved reminders, each with a remove button. The form keeps its choice in local holders until
 * Add saves it through PersonalReminders, which also arms the alarm.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

final class PersonalReminderSettings {
    private PersonalReminderSettings() {}

    /**
     * Builds the reminders panel and appends it to content. The text field, the date and time rows
     * and the Add button all share one moment, when[0], and the list below is redrawn from
     * PersonalReminders after every add or remove.
     */
    static void add(Activity a, LinearLayout content) {
        LinearLayout panel = ServiceSettingsUi.panel(a, "التذكيرات الخاصة",
                "Personal reminders", "bell");
        panel.setContentDescription("personal_reminders_panel");
        EditText text = new EditText(a);
        text.setContentDescription("personal_reminder_text");
        text.setHint(CarUi.tr(a, "نص التذكير", "Reminder text"));
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setSingleLine(true);
        text.setTextColor(ThemeProfiles.ink(a));
        text.setHintTextColor(ThemeProfiles.sub(a));
        panel.addView(text, new LinearLayout.LayoutParams(-1, -2));

        // The moment starts one hour ahead, on the minute; date and time edit it separately.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // A one-element array so the date, time and Add lambdas can all read and replace the same
        // moment.
        long[] when = {start.getTimeInMillis()};
        TextView date = ServiceSettingsUi.value(a, "");
        TextView time = ServiceSettingsUi.value(a, "");
        // Reads when[0] afresh on each run, so it must be run after every change to keep both
        // labels in step with the stored moment.
        Runnable labels = () -> {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(when[0]);
            date.setText(ReminderCalendar.displayDate(a, when[0]) + CarUi.tr(a, " ‹", " ›"));
            time.setText(ReminderCalendar.digits(a, String.format(Locale.US, "%02d:%02d",
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))) + CarUi.tr(a, " ‹", " ›"));
        };
        // Fills the labels with the starting moment before the user picks anything.
        labels.run();
        ServiceSettingsUi.row(a, panel, "personal_reminder_date",
                CarUi.tr(a, "التاريخ", "Date"), null, date,
                () -> ReminderCalendar.show(a, CarUi.tr(a, "التاريخ", "Date"), when[0], selected -> {
                    // Only the day changes; the chosen time of day is kept.
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(selected);
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(when[0]);
                    // Setting year, month and day leaves hour, minute and the zeroed seconds
                    // alone. For example, 3 May 18:30 with 10 May picked becomes 10 May 18:30.
                    c.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                            day.get(Calendar.DAY_OF_MONTH));
                    when[0] = c.getTimeInMillis();
                    labels.run();
                }));
        ServiceSettingsUi.row(a, panel, "personal_reminder_time",
                CarUi.tr(a, "الوقت", "Time"), null, time, () -> {
                    // Copied from when[0] at tap time, so the picker opens on the current choice
                    // and the date already chosen is kept when only hour and minute are set.
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(when[0]);
                    // The last argument true shows a 24-hour picker, matching the %02d:%02d label.
                    new TimePickerDialog(a, (picker, hour, minute) -> {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        when[0] = c.getTimeInMillis();
                        labels.run();
                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
                });

        LinearLayout list = CarUi.column(a);
        list.setContentDescription("personal_reminders_list");
        // Held in an array so a remove button's lambda can call the same renderer that created it.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // Cleared first so each render shows the stored list once rather than appending to the
            // old rows.
            list.removeAllViews();
            for (PersonalReminders.Entry entry : PersonalReminders.entries(a)) {
                TextView remove = ServiceSettingsUi.value(a, CarUi.tr(a, "حذف", "Remove"));
                ServiceSettingsUi.row(a, list, "personal_reminder_" + entry.id, entry.text,
                        PersonalReminders.displayTime(a, entry.when), remove, () -> {
                            // false closes the reminder rather than snoozing it, which also
                            // cancels its notification and re-arms the alarm.
                            PersonalReminders.resolve(a, entry.id, false);
                            render[0].run();
                        });
            }
        };
        panel.addView(ServiceSettingsUi.button(a, CarUi.tr(a, "إضافة التذكير", "Add reminder"),
                "personal_reminder_add", true, () -> {
                    String value = text.getText().toString().trim();
                    // Blank or whitespace-only text is refused with a toast and nothing is saved.
                    if (value.isEmpty()) {
                        Toast.makeText(a, CarUi.tr(a, "اكتب نص التذكير", "Type the reminder text"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A moment already past is refused. For example, a form left open past its
                    // one-hour default start must be given a new time first.
                    if (when[0] <= System.currentTimeMillis()) {
                        Toast.makeText(a, CarUi.tr(a, "اختر وقتًا قادمًا", "Choose a future time"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Saving also re-arms the alarm. when[0] is left as it is, so a following
                    // reminder starts from the same moment, while the text field is cleared.
                    PersonalReminders.add(a, value, when[0]);
                    text.setText("");
                    render[0].run();
                }), new LinearLayout.LayoutParams(-1, -2));
        // Renders the saved reminders once up front, so they show as soon as the panel opens.
        render[0].run();
        panel.addView(list, new LinearLayout.LayoutParams(-1, -2));
        content.addView(panel, new LinearLayout.LayoutParams(-1, -2));
    }
}
