/*
 * Runs a foreground service that owns one ObdSession, connects it to an OBD adapter and keeps
 * retrying while VipFeatureAccess still allows the feature. Callers use the static start methods,
 * which store a factory, label and method in static fields under the class lock and then start the
 * service. onStartCommand takes that request once, or falls back to the adapter saved by ObdAuto,
 * then posts the ongoing notification and schedules the reconnect loop on the main handler. Alerts
 * raised by the session come back through alert. Other classes read the live session, label and
 * method through the static running reference, which is null outside onCreate to onDestroy.
 */
package com.brarifen.pro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public final class ObdMonitorService extends Service {
    private static final String ALERT_CHANNEL = "mycar_obd_alerts_visual_v2";
    private static final String DASHBOARD_ALERT_CHANNEL = "mycar_obd_dashboard_alerts";
    /**
     * Pending request passed from start to onStartCommand; guarded by the class lock, consumed
     * once (set to null when read) and also cleared in onDestroy.
     */
    private static ObdConnections.Factory requested;
    private static String requestedLabel;
    private static boolean requestedManual;
    /**
     * Volatile so the static getters, which may run on other threads, see the current instance;
     * set in onCreate and cleared in onDestroy.
     */
    private static volatile ObdMonitorService running;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ObdSession session;
    private ObdPickerUi.Method adapterMethod;

    private static ObdPickerUi.Method requestedMethod;

    private String adapterLabel;
    /**
     * elapsedRealtime in milliseconds before which the reconnect loop will not try again; 0 means
     * no wait.
     */
    private long nextAttempt;
    /**
     * Backoff in seconds; it doubles after each attempt and is capped at 60, giving 5, 10, 20, 40,
     * 60, 60.
     */
    private int retrySeconds = 5;

    /**
     * Ticks every 5 s on the main thread, so the real gap between attempts is the backoff rounded
     * up to the next tick. Losing feature access disconnects and stops the service without
     * rescheduling.
     */
    private final Runnable reconnect = new Runnable() {
        @Override public void run() {
            if (!VipFeatureAccess.existingFeature(ObdMonitorService.this)) {
                session.disconnect();
                stopSelf();
                return;
            }
            // A live connection resets the backoff, so a later drop is retried after 5 s rather
            // than 60.
            if (session.connected) {
                retrySeconds = 5;
                nextAttempt = 0;
            } else if (!session.busy && SystemClock.elapsedRealtime() >= nextAttempt) {
                try {
                    // Only the adapter saved in ObdAuto is retried here, not a manually requested
                    // factory; a null factory means no attempt, but the backoff still advances.
                    ObdConnections.Factory factory = ObdAuto.factory(ObdMonitorService.this);
                    if (factory != null) {
                        session.connect(factory);
                    }
                } catch (RuntimeException error) {
                    Log.w("MyCarOBD", "Waiting for the saved adapter", error);
                }
                // Reached whether connect ran, threw or was skipped, so failures and missing
                // adapters both slow the retries down.
                nextAttempt = SystemClock.elapsedRealtime() + retrySeconds * 1000L;
                retrySeconds = Math.min(60, retrySeconds * 2);
            }
            // Reschedules itself every time; the loop ends only through the early return above or
            // removeCallbacksAndMessages in onDestroy.
            main.postDelayed(this, 5000);
        }
    };

    /**
     * Reads running once into a local, so a concurrent onDestroy cannot null it between the check
     * and the field access.
     */
    static String adapterLabel() {
        ObdMonitorService value = running;
        return value == null ? null : value.adapterLabel;
    }

    static ObdPickerUi.Method adapterMethod() {
        ObdMonitorService value = running;
        return value == null ? null : value.adapterMethod;
    }

    /**
     * Callback handed to ObdSession; it is posted to the main thread. AlertDelivery.visual decides
     * whether a notification is shown, while AlertDelivery.event is recorded in either case.
     */
    private void alert(String key, String title, String text) {
        main.post(() -> {
            if (AlertDelivery.visual(this, key)) {
                String message = title + " · " + text;
                DriveAlerts.vehicle(key, title, text);
                // getMyMemoryState fills in this process's importance; a value at or below
                // IMPORTANCE_FOREGROUND means the app is on screen, so the alert goes to the
                // low-importance dashboard channel (or low priority before API 26), otherwise to
                // the high one.
                ActivityManager.RunningAppProcessInfo age = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(age);
                boolean foreground = age.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(this, foreground ? DASHBOARD_ALERT_CHANNEL : ALERT_CHANNEL)
                        : new Notification.Builder(this).setPriority(foreground ? Notification.PRIORITY_LOW
                        : Notification.PRIORITY_HIGH);
                // Fixed id 48, so each new alert replaces the previous one instead of stacking.
                getSystemService(NotificationManager.class).notify(48, builder
                        .setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle("تنبيه صحة السيارة")
                        .setContentText(message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setSound(null).setDefaults(0).setContentIntent(dashboard())
                        .setAutoCancel(true).build());
            }
            AlertDelivery.event(this, key);
        });
    }

    /**
     * Used for startForeground; its action sends an intent with the "stop" action back to
     * onStartCommand, which stops ObdAuto and the service.
     */
    private Notification connectionNotification() {
        PendingIntent stop = PendingIntent.getService(this, 47, new Intent(this, ObdMonitorService.class)
                .setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "mycar_obd_connection") : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("MyCar Pro · صحة السيارة")
                .setContentText("مراقبة القطعة · " + (adapterLabel == null ? "OBD" : adapterLabel))
                .setOngoing(true).setContentIntent(dashboard()).addAction(new Notification.Action.Builder(
                        null, "إيقاف المراقبة", stop).build()).build();
    }

    /**
     * Opens MainActivity by class name; SINGLE_TOP reuses an instance already on top. Request code
     * 46 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent.
     */
    private PendingIntent dashboard() {
        Intent open = new Intent().setClassName(getPackageName(), "com.brarifen.pro.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 46, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static ObdSession session() {
        ObdMonitorService value = running;
        return value == null ? null : value.session;
    }

    static void start(Context context, ObdConnections.Factory factory, String label) {
        start(context, factory, label, null);
    }

    static void start(Context context, ObdConnections.Factory factory, String label,
                      ObdPickerUi.Method method) {
        start(context, factory, label, method, true);
    }

    /**
     * manual is true from start and false from startAutomatic. If called twice before
     * onStartCommand runs, only the last request survives.
     */
    private static void start(Context context, ObdConnections.Factory factory, String label,
                              ObdPickerUi.Method method, boolean manual) {
        if (!VipFeatureAccess.existingFeature(context)) return;
        synchronized (ObdMonitorService.class) {
            requestedManual = manual;
            requested = factory;
            requestedLabel = label;
            requestedMethod = method;
        }
        Intent service = new Intent(context, ObdMonitorService.class);
        // On API 26+ startForegroundService requires startForeground soon after, which
        // onStartCommand does before any stopSelf.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
        else context.startService(service);
    }

    static void startAutomatic(Context context, ObdConnections.Factory factory, String label,
                               ObdPickerUi.Method method) {
        start(context, factory, label, method, false);
    }

    static void stop(Context context) {
        ObdAuto.stop(context);
        context.stopService(new Intent(context, ObdMonitorService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // The session is created before running is published, so session() never sees a running
        // instance with a null session.
        session = new ObdSession(this, this::alert);
        running = this;
        getSharedPreferences("mycar_pro", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(cardChanged);
        SensorCard.updateSession(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("mycar_obd_connection",
                    "اتصال قطعة السيارة", NotificationManager.IMPORTANCE_LOW));
            // The high-importance channel has its sound cleared, and the builder also sets no
            // sound and no defaults, so alerts appear silently.
            NotificationChannel visible = new NotificationChannel(ALERT_CHANNEL, "تنبيهات صحة السيارة",
                    NotificationManager.IMPORTANCE_HIGH);
            visible.setSound(null, null);
            manager.createNotificationChannel(visible);
            NotificationChannel dashboard = new NotificationChannel(DASHBOARD_ALERT_CHANNEL,
                    CarUi.tr(this, "تنبيهات السيارة أثناء فتح التطبيق", "Vehicle alerts while MyCar is open"),
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(dashboard);
        }
    }

    /**
     * Refreshes SensorCard when a preference that affects the dashboard cards changes; a null key,
     * which Android sends after clear() on newer releases, also triggers a refresh.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener cardChanged =
            (preferences, key) -> {
                if (key == null || "style".equals(key) || "custom_layout".equals(key)
                        || "ready_show_prayer".equals(key) || "dashboard_cards_enabled".equals(key)
                        || key.startsWith("obd_sensor_") || key.startsWith("card_placement_")) {
                    SensorCard.updateSession(this);
                }
            };

    @Override public void onDestroy() {
        DriveAlerts.clearVehicle();
        // running is cleared first so the getters stop returning this instance while it is being
        // torn down; requested is cleared so a later instance cannot pick up a stale request.
        running = null;
        getSharedPreferences("mycar_pro", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(cardChanged);
        synchronized (ObdMonitorService.class) { requested = null; }
        if (session != null) session.close();
        // Drops the reconnect loop and any queued alert posts so nothing runs against the closed
        // session.
        main.removeCallbacksAndMessages(null);
        stopForeground(true);
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            ObdAuto.stop(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!VipFeatureAccess.existingFeature(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        ObdConnections.Factory factory;
        // Takes and clears the request under the same lock start writes with. A new diagnostic run
        // starts only for user-initiated requests.
        synchronized (ObdMonitorService.class) {
            factory = requested;
            requested = null;
            if (factory != null) {
                if (requestedManual) session.newDiagnosticRun();
                adapterLabel = requestedLabel;
                adapterMethod = requestedMethod;
            }
        }
        // With no fresh request, falls back to the saved adapter; a failure is logged and leaves
        // factory null, while the label comes from prefs with "OBD" as default.
        if (factory == null && ObdAuto.method(this) != null) {
            try {
                factory = ObdAuto.factory(this);
            } catch (RuntimeException error) {
                Log.w("MyCarOBD", "Saved adapter is not ready", error);
            }
            adapterLabel = getSharedPreferences("mycar_obd", MODE_PRIVATE).getString("auto_label", "OBD");
            adapterMethod = ObdAuto.method(this);
        }
        Notification notification = connectionNotification();
        // startForeground runs before the stopSelf branch below, so the foreground requirement is
        // met even when the service exits at once.
        if (Build.VERSION.SDK_INT >= 29) startForeground(46, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(46, notification);
        if (factory != null) {
            session.connect(factory);
        } else if (!session.connected && !session.busy && ObdAuto.method(this) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing first keeps a single reconnect loop across repeated starts; its first tick
        // comes 5 s later.
        main.removeCallbacks(reconnect);
        nextAttempt = SystemClock.elapsedRealtime() + 5000L;
        main.postDelayed(reconnect, 5000L);
        // Sticky only with a saved adapter: a system restart delivers a null intent, and the
        // fallback above then reconnects.
        return ObdAuto.method(this) != null ? START_STICKY : START_NOT_STICKY;
    }
}
