/*
 * Polls the maintenance profile, posts a system notification when an open entry's reminder stage
 * rises, and keeps a short-lived in-memory notice for the dashboard. dashboard() triggers
 * refresh() at most once every 15 s of uptime. refresh() loads the profile, asks stage() for each
 * open entry, calls post() and records the stage, then arms one alarm for the earliest upcoming
 * instant. The preview fields and lastPoll are static, shared by every caller in the process.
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
import android.os.SystemClock;
import android.util.Log;

final class MaintenanceAlerts {
    static final String ACTION = "com.mycar.MAINTENANCE_REMINDER";
    private static final String CHANNEL = "mycar_maintenance_reminders";
    private static final int ID = 4588;
    /**
     * The preview, its vehicle and its expiry are always written together by post(), so
     * dashboard() only shows a notice for the vehicle it was raised for.
     */
    private static DriveAlerts.Notice preview;
    private static String previewVehicle;
    private static long previewUntil;
    /**
     * Elapsed-realtime stamp of the last poll; it starts at 0, so the first dashboard() call
     * refreshes once uptime has passed 15 s.
     */
    private static long lastPoll;

    private MaintenanceAlerts() {
    }

    static DriveAlerts.Notice dashboard(Context context, boolean dashboard) {
        long uptime = SystemClock.elapsedRealtime();
        // For example, with lastPoll at 100000 a call at 112000 skips the refresh and one at
        // 115000 runs it.
        if (uptime - lastPoll >= 15_000L) {
            lastPoll = uptime;
            refresh(context);
        }
        // The notice is returned only when the caller asks for the dashboard, the 30 s window from
        // post() has not ended, and the current vehicle matches the one it was posted for;
        // otherwise null.
        return dashboard && uptime < previewUntil
                && MaintenanceStore.vehicle(context).equals(previewVehicle) ? preview : null;
    }

    private static String icon(String kind) {
        switch (kind) {
            case "oil":
                return "oil";
            case "tires":
                return "tire";
            case "brakes":
                return "brakes";
            case "air":
            case "cabin":
                return "filter";
            case "insurance":
                return "shield";
            case "custom":
                return "bell";
            default:
                // Any kind not listed, including null-free unknown strings, falls back to the
                // calendar icon.
                return "calendar";
        }
    }

    /**
     * Builds the title and text once and uses them for both the system notification and the
     * dashboard preview; the preview is set even when notifications are disabled or posting fails.
     */
    private static void post(
            Context context, MaintenanceStore.Profile profile, MaintenanceStore.Entry entry, int stage) {
        String title = MaintenanceUi.title(context, entry);
        String text = MaintenanceUi.detail(context, entry, profile.reading());
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager != null && manager.areNotificationsEnabled()) {
            Notification.Builder built;
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel that already exists leaves the importance the user chose
                // unchanged, so repeating this on every post is harmless.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        CarUi.tr(context, "تذكيرات الصيانة", "Maintenance reminders"),
                        NotificationManager.IMPORTANCE_LOW));
                built = new Notification.Builder(context, CHANNEL);
            } else {
                @SuppressWarnings("deprecation")
                Notification.Builder legacy = new Notification.Builder(context).setPriority(-1);
                built = legacy;
            }
            // Tapping the notification opens the settings activity; SINGLE_TOP reuses an instance
            // already on top instead of stacking another.
            PendingIntent open = PendingIntent.getActivity(context, ID,
                    new Intent().setClassName(context.getPackageName(),
                            "com.brarifen.pro.SettingsActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // The entry id is the tag and ID the number, so each entry keeps its own
                // notification and a later stage replaces the earlier one for that entry.
                manager.notify(entry.id, ID, built
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build());
            } catch (SecurityException e) {
                Log.w("MyCarMaintenance", "Notification permission unavailable");
            }
        }
        preview = new DriveAlerts.Notice(
                title, text, icon(entry.kind), 0xFFFFA27C);
        previewVehicle = profile.vehicle;
        previewUntil = SystemClock.elapsedRealtime() + 30_000L;
    }

    static void refresh(Context context) {
        long now = System.currentTimeMillis();
        MaintenanceStore.Profile profile = MaintenanceStore.load(context);
        // Long.MAX_VALUE means no future instant was found; it is checked below to cancel the
        // alarm instead of setting one.
        long next = Long.MAX_VALUE;
        for (MaintenanceStore.Entry entry : profile.entries) {
            if (entry.done != 0L) {
                continue;
            }
            int stage = stage(profile, entry, now);
            // An entry is posted only when its stage is higher than the one already recorded and
            // any snooze has ended; markNotified stores the new stage so the same stage is not
            // posted twice.
            if (stage > entry.notified && entry.snooze <= now) {
                post(context, profile, entry, stage);
                MaintenanceStore.markNotified(context, profile.vehicle, entry.id, stage);
            }
            if (entry.snooze > now) {
                next = Math.min(next, entry.snooze);
            }
            if (entry.date > now) {
                next = Math.min(next, entry.date);
            }
            // The warning instant from dateLead is the date minus the entry's lead days, and it
            // counts only while still in the future, like the snooze end and due date above.
            if (entry.date > 0L) {
                long warning = MaintenanceStore.dateLead(entry.date, entry.leadDays);
                if (warning > now) {
                    next = Math.min(next, warning);
                }
            }
        }
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        if (alarm == null) {
            return;
        }
        // Same request code and intent each time, so the alarm set here replaces the previous one
        // and cancel() matches it.
        PendingIntent intent = PendingIntent.getBroadcast(context, ID,
                new Intent(context, VehicleReminders.class).setAction(ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (next == Long.MAX_VALUE) {
            alarm.cancel(intent);
        } else {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent);
        }
    }

    /**
     * Maps entry.state() to a notification stage: state 0 gives stage 2, state 1 gives stage 1,
     * anything else gives 0; done or snoozed entries always give 0. So an entry recorded at stage
     * 1 that reaches state 0 is posted a second time.
     */
    static int stage(MaintenanceStore.Profile profile, MaintenanceStore.Entry entry, long now) {
        if (entry.done > 0L || entry.snooze > now) {
            return 0;
        }
        int urgency = entry.state(profile.reading(), now);
        return urgency == 0 ? 2 : urgency == 1 ? 1 : 0;
    }
}
