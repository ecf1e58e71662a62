/*
 * Keeps vehicle inspection and insurance expiry reminders in the "maintenance_dates" preferences,
 * builds the settings panel and dialogs that edit them and the alert sounds, and raises their
 * notifications. For each key the stored expiry date, lead days, repeat days, last
 * acknowledgement, snooze time and last posted due time feed next(), which gives the moment an
 * alert is due. schedule() arms one alarm for the earliest unposted due time, and onReceive()
 * posts notifications and then re-arms. Saving, removing or acknowledging a reminder clears the
 * posted and snooze state and reschedules, so each change restarts the cycle.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Registered as the alarm's receiver; the static helpers around it share state only through the
 * preferences returned by prefs().
 */
public final class VehicleReminders extends BroadcastReceiver {

    /**
     * Position matters: the index picks the notification id (index + 4108) and is what
     * acknowledge() receives, so reordering would mismatch ids already posted.
     */
    static final String[] TYPES = {"inspection", "insurance"};

    /**
     * Returns a notice for the first type whose due time has passed, or null if none has. Unlike
     * onReceive it ignores "_posted", so an already notified reminder still shows here until it is
     * acknowledged or snoozed.
     */
    static DriveAlerts.Notice pending(Context c) {
        for (int i = 0; i < TYPES.length; i++) {
            String key = TYPES[i];
            long due = next(c, key);
            // A zero from next() means no date is set or repeating is off, so it is skipped like a
            // future time.
            if (due <= 0 || due > System.currentTimeMillis()) continue;
            String label = key.equals("inspection")
                    ? CarUi.tr(c, "الفحص الدوري", "Periodic inspection")
                    : CarUi.tr(c, "تأمين السيارة", "Vehicle insurance");
            // The notice shows the saved expiry date, not the due time from next(), which may be
            // days earlier because of the lead.
            return new DriveAlerts.Notice(label, ReminderCalendar.displayDate(c,
                            prefs(c).getLong(key, 0)), "calendar", 0xFF77DFCB, i + 3);
        }
        return null;
    }

    /**
     * Builds the reminders card: one row per type, an oil row, a personal reminders row, and a
     * hook that rewrites dates when the date format changes.
     */
    static void add(Activity a, LinearLayout root) {
        LinearLayout group = ServiceSettingsUi.panel(
                a, "تذكيرات السيارة",
                "Vehicle reminders", "calendar");
        for (String key : TYPES) {
            long d = prefs(a).getLong(key, 0);
            TextView value = ServiceSettingsUi.value(a,
                    d == 0 ? CarUi.tr(a, "تحديد التاريخ ‹", "Set date ›")
                            : ReminderCalendar.displayDate(a, d) + " ‹");
            // The type key set here as the content description is the string refreshDates and the
            // remove action later pass to OilServiceUi.find.
            value.setContentDescription(key);
            reminderRow(a, group, key + "_row", label(a, key),
                    key.equals("inspection") ? "calendar" : "bell", value,
                    () -> edit(a, key, group));
        }
        // Kept in a local so the oil dialog's dismiss listener and the format hook can update the
        // same view.
        TextView oil = ServiceSettingsUi.value(a, oilLabel(a));
        reminderRow(a, group, "oil_reminder", CarUi.tr(a, "تذكير الزيت", "Oil reminder"),
                "oil", oil, () -> {
                    LinearLayout content = CarUi.column(a);
                    UnitOilService.add(a, content);
                    LinearLayout panel = (LinearLayout) OilServiceUi.find(
                            content, "oil_service_panel");
                    AlertSettingsUi.deliveryControls(a, panel, "oil", null);
                    tones(a, panel, "oil");
                    Dialog dialog = MaintenancePanel.dialog(a, content, 600);
                    // Recomputes the distance text after the dialog closes, since the oil settings
                    // inside it may have changed the interval.
                    dialog.setOnDismissListener(v -> oil.setText(oilLabel(a)));
                });
        reminderRow(a, group, "personal_reminders_settings",
                CarUi.tr(a, "التذكيرات الخاصة", "Personal reminders"), "bell",
                ServiceSettingsUi.value(a, CarUi.tr(a, "عرض وإضافة ‹", "View and add ›")),
                () -> {
                    LinearLayout content = CarUi.column(a);
                    PersonalReminderSettings.add(a, content);
                    MaintenancePanel.dialog(a, content);
                });
        ReminderCalendar.onFormatChanged(group, () -> {
            refreshDates(a, group);
            oil.setText(oilLabel(a));
        });
        group.setContentDescription("vehicle_reminders_panel");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.bottomMargin = CarUi.dp(a, 14);
        root.addView(group, gp);
    }

    /**
     * Same label choice as pending() and onReceive(), which repeat it because they hold only a
     * Context.
     */
    static String label(Activity a, String key) {
        return key.equals("inspection")
                ? CarUi.tr(a, "الفحص الدوري", "Periodic inspection")
                : CarUi.tr(a, "تأمين السيارة", "Vehicle insurance");
    }

    /**
     * Example: interval 5000 and distance 5300 gives left = -300, shown as "Overdue 300 km";
     * distance 4200 gives "Remaining 800 km".
     */
    private static String oilLabel(Activity a) {
        int interval = OilDistance.interval(a);
        if (interval <= 0) return CarUi.tr(a, "ضبط ‹", "Set up ›");
        long left = interval - OilDistance.distanceKm(a);
        return (left >= 0 ? CarUi.tr(a, "باقي ", "Remaining ")
                : CarUi.tr(a, "تجاوز ", "Overdue ")) + DistanceUnits.digits(a, Math.abs(left))
                + DistanceUnits.label(a, " كم", " km");
    }

    /**
     * Reads the stored date, not any unsaved value from an open edit dialog.
     */
    private static void refreshDates(Activity a, LinearLayout group) {
        for (String key : TYPES) {
            View child = OilServiceUi.find(group, key);
            // Skips keys whose view is missing or is not a TextView instead of failing the cast.
            if (!(child instanceof TextView)) continue;
            long saved = prefs(a).getLong(key, 0);
            ((TextView) child).setText(saved == 0
                    ? CarUi.tr(a, "تحديد التاريخ ‹", "Set date ›")
                    : ReminderCalendar.displayDate(a, saved) + " ‹");
        }
    }

    /**
     * Adds a one-pixel-high divider before every row, so the first row is also separated from the
     * panel heading.
     */
    private static void reminderRow(Activity a, LinearLayout group, String id,
            String label, String iconName, TextView value, Runnable action) {
        View divider = new View(a);
        divider.setBackgroundColor(ThemeProfiles.day(a) ? 0xFFBFD2CD : 0xFF29494F);
        group.addView(divider, -1, CarUi.dp(a, 1));
        LinearLayout row = new LinearLayout(a);
        row.setLayoutDirection(group.getLayoutDirection());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(CarUi.dp(a, 55));
        row.setContentDescription(id);
        row.setFocusable(true);
        ActionInk.bind(row);
        // The row itself takes the click, so tapping the title, icon or value all run the action.
        row.setOnClickListener(v -> action.run());
        row.addView(new ReminderIcon(a, iconName),
                CarUi.dp(a, 39), CarUi.dp(a, 39));
        TextView title = UnifiedSettings.text(a, label, 18, true);
        title.setPaddingRelative(CarUi.dp(a, 10), 0, CarUi.dp(a, 5), 0);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(value, new LinearLayout.LayoutParams(-2, -2));
        group.addView(row, -1, -2);
    }

    /**
     * The one-element value array is a mutable holder: picks write into it, and the caller reads
     * it later when saving.
     */
    static void choice(Activity a, LinearLayout box, String title, int[] value,
            int[] days, String unit) {
        TextView b = ServiceSettingsUi.button(a, title + "   " + choiceLabel(a, title,
                value[0], unit), title, false, () -> {
        });
        box.addView(b);
        ActionInk.bind(b);
        // The button is created with an empty action and then given its real listener here.
        b.setOnClickListener(v -> {
            String[] labels = new String[days.length];
            for (int i = 0; i < days.length; i++) labels[i] = choiceLabel(a, title, days[i], unit);
            int current = 0;
            // No break, so the last matching entry wins; if the stored number is not among the
            // options the checkmark falls on the first one.
            for (int i = 0; i < days.length; i++) if (days[i] == value[0]) current = i;
            choose(a, title, labels, current, index -> {
                value[0] = days[index];
                b.setText(title + "   " + labels[index]);
            }, null);
        });
    }

    /**
     * Zero has two meanings, chosen by comparing the title with the translated "Notify before":
     * lead 0 alerts on the expiry day, repeat 0 alerts once.
     */
    static String choiceLabel(Activity a, String title, int days, String unit) {
        return days == 0
                ? (title.equals(CarUi.tr(a, "نبّهني قبل", "Notify before"))
                ? CarUi.tr(a, "يوم الانتهاء", "On the expiry date")
                : CarUi.tr(a, "مرة واحدة", "Once"))
                : ReminderCalendar.digits(a, days) + " " + unit;
    }

    /**
     * Shows a list dialog, marks the current index with a check, and passes the picked index to
     * save; a current of -1 marks nothing.
     */
    private static void choose(Activity a, String title, String[] labels,
            int current, IntConsumer save, String[] tones) {
        LinearLayout content = ServiceSettingsUi.panel(a, title, title, "bell");
        // The dialog only exists after the rows are built, so the row actions read it through this
        // holder; rows cannot be tapped before it is filled at the end.
        Dialog[] holder = new Dialog[1];
        for (int i = 0; i < labels.length; i++) {
            int option = i;
            TextView listen = ServiceSettingsUi.button(a,
                    CarUi.tr(a, "استمع", "Listen"), "listen_" + i, false,
                    tones == null ? () -> {
                    } : () -> CarChimes.play(a, tones[option], 1));
            ServiceSettingsUi.row(a, content, "alert_option_" + i,
                    labels[i] + (i == current ? "  ✓" : ""),
                    null, tones == null ? null : listen, () -> {
                        save.accept(option);
                        holder[0].dismiss();
                    });
        }
        holder[0] = MaintenancePanel.dialog(a, content);
    }

    /**
     * Edits one type in a dialog; the date, lead and repeat live in local arrays until Save writes
     * them all at once.
     */
    static void edit(Activity a, String key, LinearLayout group) {
        SharedPreferences p = prefs(a);
        // With nothing stored the picker starts at the current time, and lead and repeat both
        // default to 7 days, matching next().
        long[] date = {p.getLong(key, System.currentTimeMillis())};
        int[] before = {p.getInt(key + "_lead", 7)};
        int[] repeat = {p.getInt(key + "_repeat", 7)};
        String label = label(a, key);
        LinearLayout box = MaintenancePanel.create(
                a, label, label, key.equals("inspection") ? "calendar" : "bell");
        TextView date2 = ServiceSettingsUi.button(a, ReminderCalendar.displayDate(a, date[0]),
                "expiry", false, () -> {
                });
        box.addView(date2);
        ActionInk.bind(date2);
        date2.setOnClickListener(v -> ReminderCalendar.show(a, label, date[0], selected -> {
            date[0] = selected;
            date2.setText(ReminderCalendar.displayDate(a, selected));
            refreshDates(a, group);
        }));
        choice(a, box, CarUi.tr(a, "نبّهني قبل", "Notify before"), before, new int[]{0, 1, 7, 14, 30},
                CarUi.tr(a, "يوم", "days"));
        choice(a, box, CarUi.tr(a, "تكرار التذكير", "Repeat reminder"), repeat, new int[]{0, 1, 7, 14, 30},
                CarUi.tr(a, "يوم", "days"));
        tones(a, box, key);
        Dialog[] holder = new Dialog[1];
        Runnable save = () -> {
            // Clearing "_last", "_posted" and "_snooze" restarts the cycle, so next() counts again
            // from expiry minus lead rather than from an old acknowledgement.
            p.edit().putLong(key, date[0]).putInt(key + "_lead", before[0])
                    .putInt(key + "_repeat", repeat[0]).remove(key + "_last")
                    .remove(key + "_posted").remove(key + "_snooze").apply();
            ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(Arrays.asList(TYPES).indexOf(key) + 4108);
            schedule(a);
            refreshDates(a, group);
            holder[0].dismiss();
        };
        TextView b = ServiceSettingsUi.button(a, CarUi.tr(a, "حفظ", "Save"), "save_date", true, save);
        box.addView(b);
        // The remove action is offered only when a date is stored; it keeps the lead and repeat
        // settings for reuse.
        if (p.contains(key))
            box.addView(ServiceSettingsUi.button(a, CarUi.tr(a, "إلغاء التذكير", "Remove reminder"),
                    "clear_date", false, () -> {
                        p.edit().remove(key).remove(key + "_last").remove(key + "_posted")
                                .remove(key + "_snooze").apply();
                        ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                                .cancel(Arrays.asList(TYPES).indexOf(key) + 4108);
                        schedule(a);
                        ((TextView) OilServiceUi.find(group, key)).setText(
                                CarUi.tr(a, "تحديد التاريخ ‹", "Set date ›"));
                        holder[0].dismiss();
                    }));
        // Relies on the save button built above having "save_date" as its lookup id.
        MaintenancePanel.prominent(a, (TextView) OilServiceUi.find(box, "save_date"), true);
        holder[0] = MaintenancePanel.dialog(a, box, 600);
    }

    /**
     * Adds sound settings for one alert: tone or spoken mode, tone and chime count for tone mode,
     * a repeat interval for some alerts, and a preview.
     */
    static void tones(Activity a, LinearLayout box, String alert) {
        SharedPreferences p = AlertDelivery.prefs(a);
        TextView heading = UnifiedSettings.text(a,
                CarUi.tr(a, "نوع الصوت", "Sound type"), 17, true);
        heading.setPadding(0, CarUi.dp(a, 12), 0, CarUi.dp(a, 6));
        box.addView(heading);
        LinearLayout chimePanel = CarUi.column(a);
        toneChoice(a, chimePanel, alert);
        TextView count = ServiceSettingsUi.button(a,
                CarUi.tr(a, "عدد مرات الصوت", "Chime count") + "   " + ReminderCalendar.digits(a,
                        p.getInt("tones_" + alert, 1)), "tones_" + alert, false, () -> {
                });
        chimePanel.addView(count);
        // times and timeLabels line up by index, so the stored count 1 to 3 maps back to index
        // count - 1 when the picker opens.
        int[] times = {1, 2, 3};
        String[] timeLabels = {
                CarUi.tr(a, "مرة واحدة", "Once"), CarUi.tr(a, "مرتان", "Twice"),
                CarUi.tr(a, ReminderCalendar.digits(a, 3) + " مرات", "Three times")};
        ActionInk.bind(count);
        count.setOnClickListener(v -> choose(a,
                CarUi.tr(a, "عدد مرات الصوت", "Chime count"), timeLabels,
                p.getInt("tones_" + alert, 1) - 1, index -> {
                    p.edit().putInt("tones_" + alert, times[index]).apply();
                    count.setText(CarUi.tr(a, "عدد مرات الصوت", "Chime count") + "   "
                            + ReminderCalendar.digits(a, times[index]));
                }, null));
        TextView spoken = UnifiedSettings.text(a,
                AlertSpeech.forAlert(alert, null).text(a), 16, false);
        spoken.setContentDescription("spoken_phrase_" + alert);
        spoken.setPaddingRelative(CarUi.dp(a, 10), CarUi.dp(a, 14),
                CarUi.dp(a, 10), CarUi.dp(a, 14));
        spoken.setBackground(SettingsStyle.surface(a, false));
        // Only one of the tone panel or the spoken phrase is visible, set here from the saved mode
        // and toggled by the choice below.
        boolean fixedSpoken = CarChimes.spoken(a, alert);
        View soundType = ServiceSettingsUi.choices(a, "alert_sound_type_" + alert,
                new String[]{CarUi.tr(a, "نغمة", "Tone"),
                        CarUi.tr(a, "صوت منطوق", "Spoken alert")}, fixedSpoken ? 1 : 0, mode -> {
                    boolean spokenMode = mode == 1;
                    CarChimes.setSpoken(a, alert, spokenMode);
                    chimePanel.setVisibility(spokenMode ? View.GONE : View.VISIBLE);
                    spoken.setVisibility(spokenMode ? View.VISIBLE : View.GONE);
                });
        box.addView(soundType);
        chimePanel.setVisibility(fixedSpoken ? View.GONE : View.VISIBLE);
        spoken.setVisibility(fixedSpoken ? View.VISIBLE : View.GONE);
        CarUi.add(box, chimePanel);
        CarUi.add(box, spoken);
        // Only these alert names get a minute-based repeat setting stored as "repeat_min_" plus
        // the name.
        if (java.util.Arrays.asList("gps", "oil", "speed", "road", "navigation").contains(alert)) {
            int[] repeatValues = {0, 1, 5, 15, 30};
            String[] repeatLabels = {CarUi.tr(a, "مرة عند حدوثه", "Once per event"), "1 min", "5 min",
                    "15 min", "30 min"};
            for (int i = 1; i < repeatValues.length; i++) repeatLabels[i] = ReminderCalendar.digits(a, repeatValues[i]) + CarUi.tr(a, " دقائق", " min");
            String title = CarUi.tr(a, "تكرار التذكير", "Repeat reminder");
            // repeatValues is sorted, as binarySearch needs; an unlisted stored value gives a
            // negative result, which max clamps to show the first label.
            int index = Math.max(0, java.util.Arrays.binarySearch(repeatValues, p.getInt("repeat_min_" + alert, 0)));
            TextView repeat = ServiceSettingsUi.button(a, title + "   " + repeatLabels[index],
                    "repeat_" + alert, false, () -> {
                    });
            box.addView(repeat);
            ActionInk.bind(repeat);
            repeat.setOnClickListener(v -> choose(a, title, repeatLabels,
                    java.util.Arrays.binarySearch(repeatValues, p.getInt("repeat_min_" + alert, 0)),
                    pick -> {
                        p.edit().putInt("repeat_min_" + alert, repeatValues[pick]).apply();
                        repeat.setText(title + "   " + repeatLabels[pick]);
                    }, null));
        }
        CarUi.add(box, ServiceSettingsUi.button(a,
                CarUi.tr(a, "معاينة الصوت", "Preview sound"), "preview_" + alert, false,
                () -> CarChimes.forAlert(a, alert)));
    }

    /**
     * A null alert edits the default chime under "alert_chime"; otherwise the alert's own tone
     * under "tone_" plus the name.
     */
    static void toneChoice(Activity a, LinearLayout box, String alert) {
        SharedPreferences p = AlertDelivery.prefs(a);
        String[] names = toneNames(a);
        String key = alert == null ? "alert_chime" : "tone_" + alert;
        String title = alert == null ? CarUi.tr(a, "النغمة الافتراضية", "Default chime") : CarUi.tr(a, "النغمة", "Tone");
        String[] values = CarChimes.TONES;
        TextView button = ServiceSettingsUi.value(a, "");
        Runnable label = () -> {
            // names from toneNames must line up position by position with CarChimes.TONES, since
            // both are looked up by the same index.
            int index = java.util.Arrays.asList(values).indexOf(alert == null
                    ? CarChimes.selected(a) : CarChimes.tone(a, alert));
            button.setText(names[index] + CarUi.tr(a, "  ‹", "  ›"));
        };
        label.run();
        ServiceSettingsUi.row(a, box, key + "_picker", title, null, button, () -> {
            String current = alert == null
                    ? CarChimes.selected(a) : CarChimes.tone(a, alert);
            // Passing values as the tones list turns on the Listen buttons in choose().
            choose(a, title, names, java.util.Arrays.asList(values).indexOf(current),
                    index -> {
                        p.edit().putString(key, values[index]).apply();
                        label.run();
                    }, values);
        });
    }

    private static String[] toneNames(Activity a) {
        return new String[]{
                CarUi.tr(a, "جرس الطائرة", "Cabin chime"),
                CarUi.tr(a, "صدى المقصورة", "Cabin echo"),
                CarUi.tr(a, "نبض ثلاثي", "Triple pulse"),
                CarUi.tr(a, "نغمة الوصول", "Arrival tone"),
                CarUi.tr(a, "جرس هادئ", "Soft chime")
        };
    }

    /**
     * Every action first refreshes MaintenanceAlerts; the maintenance action stops there and
     * the personal action only delivers, so neither re-arms the alarms below.
     */
    @Override
    public void onReceive(Context c, Intent intent) {
        boolean notification = "com.mycar.MAINTENANCE_REMINDER".equals(intent.getAction());
        MaintenanceAlerts.refresh(c);
        if (notification) return;
        if ("com.mycar.PERSONAL_REMINDER".equals(intent.getAction())) {
            PersonalReminders.deliver(c);
            return;
        }
        if ("com.mycar.REMIND".equals(intent.getAction())) {
            for (int i = 0; i < TYPES.length; i++) {
                String key = TYPES[i];
                long due = next(c, key);
                long now = System.currentTimeMillis();
                // "_posted" equal to this due time means this alert was already raised, so a later
                // broadcast does not post it again.
                if (due <= 0 || due > now
                        || prefs(c).getLong(key + "_posted", 0) == due) continue;
                String label = key.equals("inspection")
                        ? CarUi.tr(c, "الفحص الدوري", "Periodic inspection")
                        : CarUi.tr(c, "تأمين السيارة", "Vehicle insurance");
                NotificationManager nm = (NotificationManager) c.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                Notification.Builder b;
                // Channels exist only from API 26; creating the same channel again on each alert
                // leaves it as is.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationChannel ch = new NotificationChannel(
                            "vehicle_dates", "تنبيهات السيارة",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    // The channel is silent because the chime is played separately by
                    // CarChimes.forAlert below.
                    ch.setSound(null, null);
                    nm.createNotificationChannel(ch);
                    b = new Notification.Builder(c, "vehicle_dates");
                } else b = new Notification.Builder(c);
                b.setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(label).setContentText(
                                CarUi.tr(c, "تاريخ الانتهاء ", "Expires ")
                                        + ReminderCalendar.displayDate(c,
                                        prefs(c).getLong(key, now)))
                        .setAutoCancel(false).setOngoing(true);
                // Ongoing and not auto-cancelled, so it stays until acknowledge(), a save or a
                // removal cancels the same id.
                nm.notify(i + 4108, b.build());
                CarChimes.forAlert(c, key);
                // Recording the due time makes schedule() skip this type, so the alarm moves to
                // the next reminder rather than firing again at once.
                prefs(c).edit().putLong(key + "_posted", due).apply();
            }
        }
        // Reached for REMIND and for any other action, so both reminder alarms are re-armed.
        schedule(c);
        PersonalReminders.schedule(c);
    }

    /**
     * Returns the due time in millis, or 0 when none is due: unset date, or a handled one-time
     * reminder.
     */
    static long next(Context c, String key) {
        SharedPreferences p = prefs(c);
        long saved = p.getLong(key, 0);
        if (saved == 0) return 0;
        long snooze = p.getLong(key + "_snooze", 0);
        // A pending snooze overrides everything else until acknowledge() or a save clears it.
        if (snooze > 0) return snooze;
        Calendar warnFrom = day(saved);
        // Example: expiry on day D with lead 7 gives 9:00 on day D-7.
        warnFrom.add(Calendar.DATE, -p.getInt(key + "_lead", 7));
        long last = p.getLong(key + "_last", 0);
        // After an acknowledgement with repeat 0 the reminder stays quiet until the date is saved
        // again.
        if (last != 0) {
            int repeat = p.getInt(key + "_repeat", 7);
            if (repeat == 0) return 0;
            Calendar next = day(last);
            next.add(Calendar.DATE, repeat);
            // Example: expiry on day D, lead 7, acknowledged on day D-5 with repeat 7 gives
            // max(9:00 on D-7, 9:00 on D+2), so 9:00 on D+2.
            return Math.max(warnFrom.getTimeInMillis(), next.getTimeInMillis());
        }
        return warnFrom.getTimeInMillis();
    }

    /**
     * Index must be within TYPES. Snoozing pushes the alert one hour ahead; otherwise the
     * acknowledgement time starts the repeat interval.
     */
    static void acknowledge(Context c, int index, boolean snooze) {
        String key = TYPES[index];
        SharedPreferences.Editor e = prefs(c).edit().remove(key + "_posted")
                .remove(key + "_snooze");
        long now = System.currentTimeMillis();
        // 60 * 60000 ms is one hour; the long literal keeps the product in long arithmetic.
        e.putLong(snooze ? key + "_snooze" : key + "_last",
                snooze ? now + 60L * 60000L : now);
        e.apply();
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Same id formula as onReceive, so the right notification is removed.
        nm.cancel(index + 4108);
        schedule(c);
    }

    /**
     * One alarm serves both types, set for the earliest due time not yet posted; with none left it
     * is cancelled.
     */
    static void schedule(Context c) {
        long due = Long.MAX_VALUE;
        for (String key : TYPES) {
            long value = next(c, key);
            // Posted types are left out, or an overdue alert already shown would re-arm the alarm
            // one second ahead again and again.
            if (value > 0 && prefs(c).getLong(key + "_posted", 0)
                    != value) due = Math.min(due, value);
        }
        AlarmManager alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The fixed request code and action make each call replace the previous alarm rather than
        // add another.
        PendingIntent intent = PendingIntent.getBroadcast(c, 4107,
                new Intent(c, VehicleReminders.class).setAction("com.mycar.REMIND"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A due time already past fires about a second later, since the time is raised to now +
        // 1000 ms.
        if (due == Long.MAX_VALUE) alarm.cancel(intent);
        else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Math.max(System.currentTimeMillis() + 1000, due), intent);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("maintenance_dates", Context.MODE_PRIVATE);
    }

    /**
     * Moves a time to 9:00:00.000 on the same local day, so due times always fall at that hour.
     */
    static Calendar day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Fixed pattern with Locale.US, so the digits and order do not follow the device language.
     */
    static String date(long time) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US)
                .format(new Date(time));
    }
}
