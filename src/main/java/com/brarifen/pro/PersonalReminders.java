/*
 * Keeps the user's own dated reminders (a text and a moment) as a JSON list under "personal" in
 * the "maintenance_dates" preferences that VehicleReminders uses. schedule arms one alarm for the
 * earliest reminder not yet delivered; VehicleReminders receives it and calls deliver, which posts
 * a notification and a chime for each reminder that has come due and re-arms. A due reminder also
 * shows on the dashboard banner (due) until resolve closes it or snoozes it for an hour.
 */
package com.brarifen.pro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PersonalReminders {
    private static final String KEY = "personal";
    static final String ACTION = "com.mycar.PERSONAL_REMINDER";
    private static final String CHANNEL = "personal_reminders";
    private static final long SNOOZE_MS = 60L * 60_000L;

    /**
     * The list parsed from the stored string it came from. due runs on every dashboard frame, so
     * the string is parsed again only when the stored one is a different object.
     */
    private static String parsedFrom;
    private static List<Entry> parsed = Collections.emptyList();

    private PersonalReminders() {}

    /** One reminder; replaced whole on every change, so a shown entry never changes under a reader. */
    static final class Entry {
        final String id;
        final String text;
        final long when;
        /** True once its notification has been posted. */
        final boolean delivered;

        Entry(String id, String text, long when, boolean delivered) {
            this.id = id;
            this.text = text;
            this.when = when;
            this.delivered = delivered;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("text", text).put("when", when)
                    .put("delivered", delivered);
        }

        /** Notification id, stable for one reminder. */
        int notification() { return 4300 + (id.hashCode() & 0x3FF); }
    }

    /** All reminders, earliest first. */
    static synchronized List<Entry> entries(Context context) {
        String raw = VehicleReminders.prefs(context).getString(KEY, "[]");
        if (raw == parsedFrom) return parsed;
        List<Entry> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null || item.optString("text").trim().isEmpty()) continue;
                list.add(new Entry(item.optString("id", UUID.randomUUID().toString()),
                        item.optString("text").trim(), item.optLong("when"),
                        item.optBoolean("delivered")));
            }
        } catch (JSONException ignored) {
            // A damaged list reads as empty rather than breaking every frame.
        }
        list.sort((a, b) -> Long.compare(a.when, b.when));
        parsedFrom = raw;
        parsed = Collections.unmodifiableList(list);
        return parsed;
    }

    private static void store(Context context, List<Entry> list) {
        JSONArray array = new JSONArray();
        try {
            for (Entry entry : list) array.put(entry.json());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        VehicleReminders.prefs(context).edit().putString(KEY, array.toString()).commit();
        schedule(context);
        DriveAlerts.refreshReminders();
    }

    /** Adds a reminder with trimmed text at the given moment and re-arms the alarm. */
    static Entry add(Context context, String text, long when) {
        Entry entry = new Entry(UUID.randomUUID().toString(), text.trim(), when, false);
        List<Entry> list = new ArrayList<>(entries(context));
        list.add(entry);
        store(context, list);
        return entry;
    }

    /** The earliest reminder whose moment has passed, or null when none is due. */
    static Entry due(Context context) {
        List<Entry> list = entries(context);
        return !list.isEmpty() && list.get(0).when <= System.currentTimeMillis() ? list.get(0) : null;
    }

    /**
     * Closes a reminder, or with snooze moves it one hour from now, and removes its notification.
     * An unknown id changes nothing.
     */
    static void resolve(Context context, String id, boolean snooze) {
        List<Entry> list = new ArrayList<>(entries(context));
        for (int i = 0; i < list.size(); i++) {
            Entry entry = list.get(i);
            if (!entry.id.equals(id)) continue;
            if (snooze) list.set(i, new Entry(entry.id, entry.text,
                    System.currentTimeMillis() + SNOOZE_MS, false));
            else list.remove(i);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.cancel(entry.notification());
            store(context, list);
            return;
        }
    }

    /** Date and time of a reminder as the user reads them, for example "2025/03/01 · 09:30". */
    static String displayTime(Context context, long when) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(when);
        String time = String.format(Locale.US, "%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        return ReminderCalendar.displayDate(context, when) + " · " + ReminderCalendar.digits(context, time);
    }

    /**
     * Arms one alarm for the earliest reminder not yet delivered, or cancels it when there is none.
     * The fixed request code and action make each call replace the previous alarm.
     */
    static void schedule(Context context) {
        long next = Long.MAX_VALUE;
        for (Entry entry : entries(context)) if (!entry.delivered) next = Math.min(next, entry.when);
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        if (alarm == null) return;
        PendingIntent intent = PendingIntent.getBroadcast(context, 4110,
                new Intent(context, VehicleReminders.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (next == Long.MAX_VALUE) alarm.cancel(intent);
        else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Math.max(System.currentTimeMillis() + 1000, next), intent);
    }

    /** Posts each due, undelivered reminder once, with a chime, then re-arms for the next one. */
    static void deliver(Context context) {
        long now = System.currentTimeMillis();
        List<Entry> list = new ArrayList<>(entries(context));
        boolean changed = false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (int i = 0; i < list.size(); i++) {
            Entry entry = list.get(i);
            if (entry.delivered || entry.when > now) continue;
            if (manager != null) {
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL,
                            CarUi.tr(context, "التذكيرات الخاصة", "Personal reminders"),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    // Silent channel: the chime below is the sound.
                    channel.setSound(null, null);
                    manager.createNotificationChannel(channel);
                    builder = new Notification.Builder(context, CHANNEL);
                } else builder = new Notification.Builder(context);
                manager.notify(entry.notification(), builder
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setContentTitle(entry.text)
                        .setContentText(displayTime(context, entry.when))
                        .build());
            }
            list.set(i, new Entry(entry.id, entry.text, entry.when, true));
            changed = true;
        }
        if (changed) {
            CarChimes.forAlert(context, "personal");
            store(context, list);
        } else schedule(context);
    }
}
