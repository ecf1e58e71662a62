/*
 * Foreground service that takes a GPS fix every second while the app may be in the background and
 * passes each fix to TripSession and the driving statistics. The static tracking flag is shared
 * between the service and the dashboard path, so only one of them feeds fixes, and record drops
 * repeats by timestamp. The trip_background_auto preference gates the service, and the
 * notification's stop action turns it off. Activities call resume, which schedules the reminder
 * work and starts the service once setup is done. start, enable and stop are the entry points that
 * change the preference and the service.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

public final class TripTrackingService extends Service implements LocationListener {
    private static final String CHANNEL = "mycar_trip_tracking";
    private static final String STOP = "com.brarifen.pro.STOP_TRIP_TRACKING";
    private static final String ENABLED = "trip_background_auto";
    private static final int NOTIFICATION_ID = 49;
    /**
     * True from a successful location request until onDestroy. start, acceptDashboard and
     * onLocationChanged all read it.
     */
    private static boolean tracking;
    private LocationManager location;
    /**
     * Newest elapsedRealtimeNanos recorded from either source, the service or the dashboard.
     */
    private static long lastTripFix;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Both a STOP intent and a disabled preference end the service, but only STOP writes
        // false, because the other case is already false.
        if ((intent != null && STOP.equals(intent.getAction())) || !enabled(this)) {
            if (intent != null && STOP.equals(intent.getAction())) disable(this);
            stopSelf(); return START_NOT_STICKY;
        }
        // Repeated start commands while tracking keep the existing request and post no new
        // notification.
        if (tracking) return START_STICKY;

        Notification notification = buildNotification();
        try {
            // startForeground comes first, because a service started with startForegroundService
            // must promote itself promptly. The overload with a service type exists from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            location = getSystemService(LocationManager.class);
            if (location == null || !location.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                stopSelf(); return START_NOT_STICKY;
            }
            // The load is queued before updates begin, so it is under way when the first fix
            // arrives.
            TripSession.init(this);
            // Fixes come every 1000 ms with no minimum distance, and they are delivered on the
            // main looper.
            location.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            tracking = true;
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            stopSelf();
        }
        return tracking ? START_STICKY : START_NOT_STICKY;
    }

    @Override public void onLocationChanged(Location current) {
        // Ignores a callback that arrives after onDestroy has cleared tracking.
        if (!tracking) return;
        LocationState.accept(current);
        MapLastFix.remember(this, current);
        record(this, current);
     }

    static void acceptDashboard(Context context, Location current) {
        // While the service is tracking it is the only source, so dashboard fixes are dropped.
        if (tracking) return;
        record(context, current);
    }

    private static void record(Context context, Location current) {
        if (current != null && "gps".equals(current.getProvider())) {
            // Skip a fix that was already processed, so the same sample is
            // never counted twice.
            long nanos = current.getElapsedRealtimeNanos();
            // Example: if lastTripFix is 5_000_000_000, a fix with the same or an earlier
            // timestamp returns here. A fix with nanos 0 skips the check and does not move
            // lastTripFix.
            if (nanos > 0 && nanos <= lastTripFix) return;
            if (nanos > 0) lastTripFix = nanos;
            TripSession.accept(context, current);
            DrivingCard.sample(current);
            DrivingTripStats.sample(context, current);
        }
    }

    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            // Forget the last fix so measuring restarts from fresh samples.
            TripSession.last = null;
            LocationState.gps = null;
            LocationState.used = 0;
            LocationState.satellites = 0;
        }
    }

    @Override public void onDestroy() {
        if (location != null) {
            try { location.removeUpdates(this); } catch (SecurityException ignored) { }
        }
        // The save and the checkpoint run once, and only if tracking had actually started.
        if (tracking) {
            tracking = false;
            TripSession.save();
            MaintenanceStore.checkpoint();
        }
        super.onDestroy();
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    CarUi.tr(this, "تسجيل الرحلة", "Trip tracking"),
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }

        // Despite its name, the value also carries FLAG_UPDATE_CURRENT. Both intents use
        // NOTIFICATION_ID as the request code, but one targets a service and the other an
        // activity.
        int immutable = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent stop = PendingIntent.getService(this, NOTIFICATION_ID,
                new Intent(this, TripTrackingService.class).setAction(STOP), immutable);
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent().setClassName(getPackageName(), "com.brarifen.pro.MainActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), immutable);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(CarUi.tr(this,
                        "MyCar Pro · تسجيل الرحلة", "MyCar Pro · Trip tracking"))
                .setContentText(CarUi.tr(this,
                        "يستمر حساب المسافة أثناء استخدام تطبيق آخر",
                        "Trip distance is recorded while using another app"))
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null,
                        CarUi.tr(this, "إيقاف التسجيل", "Stop tracking"), stop).build())
                .build();
    }

    /**
     * Defaults to true, so tracking stays on until the user stops it.
     */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("mycar_pro", MODE_PRIVATE).getBoolean(ENABLED, true);
    }

    static void resume(Activity activity) {
        // Trip recording starts once setup is done.
        TripArchive.register(activity);
        VehicleReminders.schedule(activity);
        PersonalReminders.schedule(activity);
        MaintenanceAlerts.refresh(activity);
        VipRecoveryLink.resume(activity);
        // Starting automatically needs both the enabled preference and setup_done.
        if (enabled(activity)
                && activity.getSharedPreferences("mycar_pro", MODE_PRIVATE)
                        .getBoolean("setup_done", false)) {
            start(activity);
        }
    }

    static void enable(Activity activity) {
        activity.getSharedPreferences("mycar_pro", MODE_PRIVATE).edit()
                .putBoolean(ENABLED, true).apply();
        start(activity);
    }

    static void stop(Context context) {
        // The preference is cleared before the service stops, so a later resume does not start it
        // again.
        disable(context);
        context.stopService(new Intent(context, TripTrackingService.class));
    }

    private static void disable(Context context) {
        context.getSharedPreferences("mycar_pro", MODE_PRIVATE).edit()
                .putBoolean(ENABLED, false).apply();
    }

    /**
     * Returns true when already tracking or when the start request was accepted. It returns false
     * when permission is missing, when there is no GPS provider, or when the platform refuses the
     * start. The provider check matches onStartCommand, so the service is not started only to stop
     * itself.
     */
    static boolean start(Activity activity) {
        if (tracking) return true;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return false;
        LocationManager manager = activity.getSystemService(LocationManager.class);
        if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        Intent intent = new Intent(activity, TripTrackingService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
            else activity.startService(intent);
            return true;
        } catch (IllegalStateException | SecurityException ignored) {
            return false;
        }
    }

    static boolean tracking() { return tracking; }
}
