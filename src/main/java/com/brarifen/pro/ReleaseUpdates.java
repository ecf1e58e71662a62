/*
 * Checks the published release list and keeps what it found in the "mycar_updates" preferences:
 * latest (the published version name), release (that release's JSON), checked (time of the last
 * good check) and error (the last check failed). check fetches the list on IO, validates it,
 * records it and then, on MAIN, tells the observers and the caller. A check on opening and a
 * periodic one run while the app is open; when update notifications are on, a newer release is
 * announced once per version with a notification that opens the updates page.
 */
package com.brarifen.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReleaseUpdates {
    /** The published release list: {"latest": version, "releases": [release, ...]}. */
    private static final String MANIFEST = "https://launcher-updates.example/releases.json";
    /** Automatic checks wait this long after the last good one; a manual check always runs. */
    static final long INTERVAL_MS = 6L * 60 * 60 * 1000;
    private static final String CHANNEL = "mycar_updates";
    private static final int NOTIFICATION = 5120;

    /** One background thread for checks and downloads. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Run on MAIN after every check, successful or not. */
    static final List<Runnable> observers = new CopyOnWriteArrayList<>();

    /** Callbacks of the check in flight, or null while none runs; touched only on MAIN. */
    private static List<Runnable> waiting;
    private static Context periodicContext;
    private static final Runnable PERIODIC = () -> {
        Context context = periodicContext;
        if (context == null || !enabled(context)) return;
        check(context, false, null);
        schedule(context);
    };

    private ReleaseUpdates() {}

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("mycar_updates", Context.MODE_PRIVATE);
    }

    /** The installed version name, or "" when the package cannot be read. */
    static String installed(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException error) {
            return "";
        }
    }

    /** Notifications about new releases are on unless the user turned them off. */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getBoolean("update_notifications", true);
    }

    /** True when the recorded published version is newer than the installed one. */
    static boolean newer(Context context) {
        String latest = state(context).getString("latest", "");
        return !latest.isEmpty() && ReleaseVersion.compare(latest, installed(context)) > 0;
    }

    /**
     * Starts a check unless an automatic one is not due yet; done (may be null) runs on MAIN when
     * it ends, or at once when it is skipped. A check already in flight is joined, not repeated.
     */
    static void check(Context context, boolean manual, Runnable done) {
        Context app = context.getApplicationContext();
        if (!manual && System.currentTimeMillis() - state(app).getLong("checked", 0) < INTERVAL_MS) {
            if (done != null) MAIN.post(done);
            return;
        }
        MAIN.post(() -> {
            if (waiting != null) {
                if (done != null) waiting.add(done);
                return;
            }
            waiting = new ArrayList<>();
            if (done != null) waiting.add(done);
            IO.execute(() -> {
                try {
                    record(app, new JSONObject(fetch()));
                } catch (Exception error) {
                    Log.w("MyCarUpdates", "Update check failed: " + error);
                    state(app).edit().putBoolean("error", true).apply();
                }
                MAIN.post(() -> {
                    List<Runnable> callbacks = waiting;
                    waiting = null;
                    if (!manual) announce(app);
                    for (Runnable observer : observers) observer.run();
                    for (Runnable callback : callbacks) callback.run();
                });
            });
        });
    }

    /** Checks on opening, and keeps the periodic check going. */
    static void resume(Context context) {
        check(context, false, null);
        schedule(context);
    }

    /** Arms the next periodic check while notifications are on; otherwise stops it. */
    static void schedule(Context context) {
        periodicContext = context.getApplicationContext();
        MAIN.removeCallbacks(PERIODIC);
        if (!enabled(context)) return;
        long since = System.currentTimeMillis() - state(context).getLong("checked", 0);
        MAIN.postDelayed(PERIODIC, Math.max(60_000L, INTERVAL_MS - since));
    }

    /** The notification switch moved: rearm or stop the periodic check and drop a stale notice. */
    static void changed(Context context) {
        schedule(context);
        if (!enabled(context)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.cancel(NOTIFICATION);
        }
    }

    /**
     * Returns the release that the list names as latest. It needs a version, an https or
     * site-relative url, a positive size and a 64-digit SHA-256; otherwise it throws.
     */
    static JSONObject validate(JSONObject manifest) throws JSONException {
        String latest = manifest.getString("latest").trim();
        if (latest.isEmpty()) throw new JSONException("No published version");
        JSONArray releases = manifest.getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (!latest.equals(release.optString("version").trim())) continue;
            String url = release.getString("url");
            if (!url.startsWith("/") && !url.startsWith("https://"))
                throw new JSONException("Unsafe download url");
            if (release.getLong("bytes") <= 0) throw new JSONException("No download size");
            if (!release.getString("sha256").matches("[0-9a-fA-F]{64}"))
                throw new JSONException("No download hash");
            return release;
        }
        throw new JSONException("Latest release missing");
    }

    /** Stores a validated list as the current state and clears the error flag. */
    static void record(Context context, JSONObject manifest) throws JSONException {
        JSONObject release = validate(manifest);
        state(context).edit()
                .putString("latest", manifest.getString("latest").trim())
                .putString("release", release.toString())
                .putLong("checked", System.currentTimeMillis())
                .putBoolean("error", false)
                .apply();
    }

    private static String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Release list unavailable");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                    // A release list is a few kilobytes; anything far larger is not one.
                    if (body.size() > 512 * 1024) throw new IOException("Release list too large");
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Posts the new-release notification once per published version, when notifications are on. */
    private static void announce(Context context) {
        String latest = state(context).getString("latest", "");
        if (!enabled(context) || !newer(context)
                || latest.equals(state(context).getString("announced", ""))) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, CarUi.tr(context, "تحديثات التطبيق", "App updates"),
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION,
                new Intent(context, UpdateOpenActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        manager.notify(NOTIFICATION, builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(CarUi.tr(context, "يتوفر تحديث جديد", "New update available"))
                .setContentText(CarUi.tr(context, "الإصدار ", "Version ") + latest)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
        state(context).edit().putString("announced", latest).apply();
    }
}
