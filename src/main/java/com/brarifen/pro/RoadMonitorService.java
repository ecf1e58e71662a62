/*
 * Runs a foreground location service that, while background road alerts are turned on, matches
 * each GPS fix to a nearby road segment to learn its speed limit and name, then keeps a
 * notification and beeps in step with that. Fixes arrive on the main thread in onLocationChanged,
 * which filters them, matches them against the cached segment list, publishes an immutable
 * Snapshot in the static latest field and runs the alert checks. When the cache is stale or too
 * far away, a hidden WebView page is asked for nearby roads through a single-thread worker. The
 * page answers through a JavaScript bridge, the worker parses the reply, and the main thread
 * installs it only if the request token still matches. A two-second tick refreshes the
 * notification, and onDestroy sets closed so that late callbacks do nothing.
 */
package com.brarifen.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the LocationListener, so all fixes reach onLocationChanged on the main
 * looper.
 */
public final class RoadMonitorService extends Service implements LocationListener {
    private static final String CHANNEL = "mycar_road_monitor";
    private static final String STOP = "mycar.road.STOP";
    private static final int ID = 216;
    /**
     * While true, alerts stays silent and feeds the overspeed gate an inactive sample, so no beeps
     * come from here.
     */
    public static volatile boolean dashboardVisible;
    /**
     * Replaced whole and never changed in place, so readers on any thread see a consistent fix,
     * limit and road; a limit of -1 means no known limit.
     */
    public static volatile Snapshot latest = new Snapshot(null, -1, "");

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread means at most one fetch hand-off or JSON parse runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final RoadMatchPolicy matcher = new RoadMatchPolicy();
    private final RoadAlertPolicy.Gate overspeed = new RoadAlertPolicy.Gate();
    private final LocationFixPolicy fixes = new LocationFixPolicy();
    /**
     * Set first in onDestroy and checked by every posted callback, so work queued before shutdown
     * ends without effect.
     */
    private volatile boolean closed;
    /**
     * True from the moment a road request is queued until its reply is applied or abandoned; while
     * it is set, no new request starts.
     */
    private volatile boolean busy;
    private LocationManager manager;
    private WebView roadWeb;
    private boolean roadWebReady;
    /**
     * Incremented for every request; replies carrying an older token are dropped.
     */
    private int roadToken;
    /**
     * cacheOrigin is where the current segments were fetched, pendingOrigin where the outstanding
     * request was made.
     */
    private Location location, cacheOrigin, pendingOrigin;
    private long cacheAt, lastRequest, lastNotification, overSince, lastBeep;
    private List<RoadMatchPolicy.Segment> segments = Collections.emptyList();
    private ToneGenerator tone;
    private String announced = "";
    private boolean showOver;

    public static boolean enabled(Context context) {
        return context.getSharedPreferences("mycar_pro", MODE_PRIVATE)
                .getBoolean("road_background", false);
    }

    /**
     * Stops a running instance when the feature is off; otherwise it starts only with fine
     * location and, from Android 13, notification permission, and any RuntimeException from the
     * start is logged instead of thrown.
     */
    public static void ensure(Activity activity) {
        if (!enabled(activity))
            activity.stopService(new Intent(activity, RoadMonitorService.class));
        else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            try {
                Intent intent = new Intent(activity, RoadMonitorService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    activity.startForegroundService(intent);
                else activity.startService(intent);
            } catch (RuntimeException error) {
                Log.w("MyCarRoadMonitor", "Service start: " + error);
            }
        }
    }

    /**
     * Adds one settings button that opens the onboarding screen at step 4.
     */
    public static void addSettings(Activity activity, LinearLayout page) {
        CarUi.add(page, CarUi.button(activity, CarUi.tr(activity, "تنبيهات الخلفية والصلاحيات",
                        "Background road alerts and permissions"),
                () -> OnboardingActivity.openAt(activity, 4)));
    }

    private String tr(String ar, String en) {
        return CarUi.tr(this, ar, en);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has low importance and no sound, so the ongoing notification updates
        // silently; audible alerts go through beep instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    tr("تنبيهات الطريق", "Road alerts"), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // The STOP action comes from the notification's Stop button, and it also clears the
        // preference so ensure will not start the service again.
        if (intent != null && STOP.equals(intent.getAction())) {
            getSharedPreferences("mycar_pro", MODE_PRIVATE)
                    .edit().putBoolean("road_background", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any start while the feature is off or without fine location stops the service at once.
        if (!enabled(this) || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // startForeground runs on every start command, before the one-time setup, because a
            // service started with startForegroundService must promote itself promptly.
            Notification notification = notification(
                    tr("متابعة القيادة مفعّلة", "Driving monitoring enabled"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(ID, notification);
            // The null check keeps repeated start commands from registering the listener twice or
            // posting a second tick loop.
            if (manager == null) {
                initRoadTransport();
                manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Requests GPS fixes about once a second with no minimum distance.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, this);
                main.post(tick);
            }
        } catch (RuntimeException error) {
            Log.w("MyCarRoadMonitor", "Service setup: " + error);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(String text) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent open = new Intent(this, OnboardingActivity.class)
                .setClassName(getPackageName(), "com.brarifen.pro.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, ID, open, flags);
        PendingIntent stop = PendingIntent.getService(this, ID,
                new Intent(this, RoadMonitorService.class).setAction(STOP), flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_road_notice)
                .setContentTitle(tr("MyCar • تنبيهات الطريق", "MyCar • Road alerts"))
                .setContentText(text)
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, tr("إيقاف", "Stop"), stop).build())
                .build();
    }

    /**
     * Runs every 2 s on the main thread. Once the snapshot goes stale it is swapped for a
     * limitless one so readers never see an old limit, and the notification is rebuilt at most
     * every 5 s: ticks at 0, 2, 4 and 6 s notify at 0 and 6 s.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (!latest.fresh()) latest = new Snapshot(location, -1, "");
            if (SystemClock.elapsedRealtime() - lastNotification >= 5000L) {
                lastNotification = SystemClock.elapsedRealtime();
                Snapshot current = latest;
                // The limit is shown only for a fresh snapshot with a limit of at least 5 and
                // limit_sign on; with overspeed, limit 80 and road "X" the text reads "Overspeed •
                // 80 km/h • X".
                String text = current.fresh() && current.limit >= 5 && getSharedPreferences(
                        "mycar_pro", MODE_PRIVATE).getBoolean("limit_sign", true)
                        ? (showOver ? tr("تجاوز السرعة • ", "Overspeed • ") : "")
                        + current.limit + tr(" كم/س • ", " km/h • ") + current.road
                        : tr("متابعة القيادة مفعّلة", "Driving monitoring enabled");
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(ID, notification(text));
            }
            main.postDelayed(this, 2000L);
        }
    };

    public static final class Snapshot {
        public final Location fix;
        public final int limit;
        public final String road;

        Snapshot(Location fix, int limit, String road) {
            // Keeps its own copy of the fix, so later changes to the caller's Location cannot
            // alter a published snapshot.
            this.fix = fix == null ? null : new Location(fix);
            this.limit = limit;
            this.road = road == null ? "" : road;
        }

        public boolean fresh() {
            if (fix == null) return false;
            long ageMs = (SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()) / 1_000_000L;
            // A fix counts as fresh only if it is 0 to 6000 ms old and reports an accuracy of 20 m
            // or better; a fix 7000 ms old, or one with a future timestamp and so a negative age,
            // is stale.
            return ageMs >= 0 && ageMs <= 6000 && fix.hasAccuracy() && fix.getAccuracy() <= 20;
        }
    }

    @Override
    public void onLocationChanged(Location next) {
        if (next == null || closed) return;
        // Age is measured on the elapsed-realtime clock, so wall-clock changes do not affect it.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - next.getElapsedRealtimeNanos()) / 1_000_000L;
        // Only fixes inside the supported coordinate bounds are used.
        if (!Double.isFinite(next.getLatitude()) || !Double.isFinite(next.getLongitude())
                || next.getLatitude() < 16 || next.getLatitude() > 33
                || next.getLongitude() < 34 || next.getLongitude() > 56
                || !fixes.accept(next.getProvider(), next.getElapsedRealtimeNanos(), ageMs,
                next.hasAccuracy(), next.getAccuracy())) return;
        location = new Location(next);
        long now = SystemClock.elapsedRealtime();
        // The cache is usable only if it was fetched under 3 minutes ago and within 250 m of this
        // fix; 60 s after a fetch but 300 m away it is dropped, and the matcher is reset so it
        // cannot keep matching the old road.
        boolean usable = cacheOrigin != null && now - cacheAt < 180_000
                && cacheOrigin.distanceTo(next) <= 250;
        if (!usable) {
            segments = Collections.emptyList();
            matcher.reset();
        }
        float heading = next.hasBearing() ? next.getBearing() : Float.NaN;
        // Converts m/s to km/h; a missing speed counts as 0 and a missing bearing as NaN.
        float speedKmh = next.hasSpeed() ? next.getSpeed() * 3.6f : 0;
        RoadMatchPolicy.Segment match = matcher.match(segments, next.getLatitude(), next.getLongitude(),
                next.getAccuracy(), ageMs, next.getElapsedRealtimeNanos(), heading, speedKmh);
        latest = new Snapshot(next, match == null ? -1 : match.limit,
                match == null ? "" : match.road);
        alerts(latest, speedKmh, now);
        // A new request needs an unusable cache, nothing in flight, over 30 s since the last
        // attempt and an accuracy of 20 m or better; until segments arrive, snapshots carry no
        // limit.
        if (!usable && !busy && now - lastRequest > 30_000 && next.getAccuracy() <= 20) {
            lastRequest = now;
            busy = true;
            // The worker gets its own copy of the fix, separate from the object handed to the
            // listener.
            Location origin = new Location(next);
            worker.execute(() -> fetch(origin));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initRoadTransport() {
        try {
            // Builds a hidden WebView with JavaScript on, file and content access off, images
            // blocked and all navigation refused, which loads the bundled road_monitor.html page.
            roadWeb = new WebView(this);
            WebSettings settings = roadWeb.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkImage(true);
            roadWeb.addJavascriptInterface(new Object() {
                // Bridge calls arrive off the main thread, so the reply hops to the main thread
                // before reading roadToken and pendingOrigin, which only the main thread changes.
                @JavascriptInterface public void result(int token, String data) {
                    main.post(() -> {
                        if (closed || token != roadToken || pendingOrigin == null) return;
                        Location origin = new Location(pendingOrigin);
                        // Parsing runs on the worker to keep the main thread free, and the result
                        // is checked again on the main thread because closing or a newer request
                        // may have happened meanwhile.
                        worker.execute(() -> {
                            List<RoadMatchPolicy.Segment> parsed = parseRoads(data);
                            main.post(() -> {
                                // busy is cleared even when the reply is discarded, so the next
                                // fix can start another request.
                                busy = false;
                                // A reply is dropped if the vehicle has moved more than 250 m from
                                // where it was requested.
                                if (closed || token != roadToken || location == null
                                        || location.distanceTo(origin) > 250) return;
                                segments = parsed;
                                cacheOrigin = origin;
                                cacheAt = SystemClock.elapsedRealtime();
                                Log.i("MyCarRoadMonitor", "Road segments cached: " + parsed.size());
                            });
                        });
                    });
                }
            }, "RoadBridge");
            roadWeb.setWebViewClient(new WebViewClient() {
                // fetch refuses to run until the page has finished loading.
                @Override public void onPageFinished(WebView view, String url) { roadWebReady = true; }
                @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                                  WebResourceRequest request) { return true; }
            });
            String html;
            try (InputStream in = getAssets().open("road_monitor.html")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int size; (size = in.read(chunk)) != -1; ) buffer.write(chunk, 0, size);
                html = buffer.toString("UTF-8");
            }
            roadWeb.loadDataWithBaseURL("https://mycar.invalid/road-monitor/", html,
                    "text/html", "UTF-8", null);
        } catch (RuntimeException | IOException error) {
            // With the transport unavailable, every later fetch bails out and clears the throttle.
            roadWebReady = false;
            Log.w("MyCarRoadMonitor", "Road transport unavailable");
        }
    }

    private void fetch(Location origin) {
        // Called on the worker, but it posts to the main thread because WebView may only be used
        // there.
        main.post(() -> {
            if (closed || !roadWebReady || roadWeb == null) {
                busy = false;
                // Zeroing lastRequest removes the 30 s throttle, so the next fix with an unusable
                // cache tries again at once.
                lastRequest = 0;
                return;
            }
            // Set before the script call so the bridge reply can find the origin it belongs to.
            pendingOrigin = new Location(origin);
            int token = ++roadToken;
            // Locale.US always formats coordinates with a decimal point, whatever the device
            // language, with seven decimal places.
            roadWeb.evaluateJavascript(String.format(Locale.US,
                    "requestRoads(%d,%.7f,%.7f)", token, origin.getLatitude(),
                    origin.getLongitude()), null);
        });
    }

    // Accepts either a "locate" response with encoded edge shapes or an element list with tagged geometry.
    private List<RoadMatchPolicy.Segment> parseRoads(String json) {
        // Null input or input over 3,000,000 characters gives an empty list; a parse error
        // part-way through keeps the segments already added, because the broad catch below still
        // returns them.
        List<RoadMatchPolicy.Segment> parsed = new ArrayList<>();
        if (json == null || json.length() > 3_000_000) return parsed;
        try {
            JSONObject root = new JSONObject(json);
            if ("locate".equals(root.optString("kind"))) {
                // Only the first row's edges are read.
                JSONArray edges = root.getJSONArray("rows").getJSONObject(0)
                        .getJSONArray("edges");
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject info = edges.getJSONObject(i).optJSONObject("edge_info");
                    if (info == null) continue;
                    JSONObject conditional = info.optJSONObject("conditional_speed_limits");
                    // Any conditional speed limit gives -1, so no limit is shown rather than a
                    // possibly wrong one.
                    int limit = conditional != null && conditional.length() > 0
                            ? -1 : limit(info.optString("speed_limit", ""));
                    JSONArray names = info.optJSONArray("names");
                    String road = names == null ? "" : names.optString(0, "");
                    List<double[]> shape = MapSupport.decodePolyline6(
                            info.optString("shape", ""));
                    // Each pair of shape points becomes two segments, one for each direction, with
                    // the same limit; a three-point shape yields four segments.
                    for (int p = 1; p < shape.size(); p++) {
                        double[] a = shape.get(p - 1), b = shape.get(p);
                        parsed.add(new RoadMatchPolicy.Segment(a[0], a[1], b[0], b[1],
                                limit, road));
                        parsed.add(new RoadMatchPolicy.Segment(b[0], b[1], a[0], a[1],
                                limit, road));
                    }
                }
                return parsed;
            }
            JSONArray elements = root.getJSONArray("elements");
            for (int i = 0; i < elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                JSONObject tags = element.optJSONObject("tags");
                JSONArray geometry = element.optJSONArray("geometry");
                if (tags == null || geometry == null || geometry.length() < 2) continue;
                // The Arabic name tag is preferred over the plain name.
                String road = tags.optString("name:ar", tags.optString("name", ""));
                boolean conditional = false;
                // Any key starting with maxspeed and ending in :conditional marks the whole
                // element as conditional.
                for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.startsWith("maxspeed") && key.endsWith(":conditional"))
                        conditional = true;
                }
                int base = conditional ? -1 : limit(tags.optString("maxspeed", ""));
                // A direction-specific tag overrides the base limit: maxspeed=100 with
                // maxspeed:backward=80 gives 100 forward and 80 backward.
                int forward = conditional ? -1 : tags.has("maxspeed:forward")
                        ? limit(tags.optString("maxspeed:forward")) : base;
                int backward = conditional ? -1 : tags.has("maxspeed:backward")
                        ? limit(tags.optString("maxspeed:backward")) : base;
                // oneway yes, 1 or true keeps only the forward segment, -1 only the backward one,
                // and any other value both; a two-way element with 4 nodes yields 6 segments.
                String oneway = tags.optString("oneway", "");
                boolean oneWay = "yes".equals(oneway) || "1".equals(oneway)
                        || "true".equals(oneway);
                boolean reversed = "-1".equals(oneway);
                for (int node = 1; node < geometry.length(); node++) {
                    JSONObject a = geometry.getJSONObject(node - 1);
                    JSONObject b = geometry.getJSONObject(node);
                    double latitude = a.getDouble("lat"), longitude = a.getDouble("lon");
                    double nextLatitude = b.getDouble("lat");
                    double nextLongitude = b.getDouble("lon");
                    // Pairs with non-finite coordinates are skipped one by one, but a missing lat
                    // or lon key throws and ends the whole parse.
                    if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                            || !Double.isFinite(nextLatitude)
                            || !Double.isFinite(nextLongitude)) continue;
                    if (!reversed) parsed.add(new RoadMatchPolicy.Segment(latitude, longitude,
                            nextLatitude, nextLongitude, forward, road));
                    if (!oneWay) parsed.add(new RoadMatchPolicy.Segment(nextLatitude,
                            nextLongitude, latitude, longitude, backward, road));
                }
            }
        } catch (Exception ignored) {}
        return parsed;
    }

    static int limit(Object value) { return RoadAlertPolicy.limit(value); }

    /**
     * Called for every accepted fix. An entry beep plays when the road-and-limit key changes and
     * entry_alert is 0, so going from "X:80" to "X:100" beeps once; the overspeed gate decides
     * repeat beeps, and the banner shows only in over_mode 0 or 1.
     */
    private void alerts(Snapshot snapshot, float speed, long now) {
        SharedPreferences prefs = getSharedPreferences("mycar_pro", MODE_PRIVATE);
        if (!dashboardVisible && snapshot.fresh() && snapshot.limit >= 5
                && prefs.getBoolean("limit_sign", true)) {
            String key = snapshot.road + ":" + snapshot.limit;
            int entry = prefs.getInt("entry_alert", 0);
            int mode = prefs.getInt("over_mode", 0);
            if (!key.equals(announced)) {
                announced = key;
                if (entry == 0) beep();
            }
            float tolerance = RoadAlertPolicy.tolerance(
                    prefs.getInt("limit_tol_mode", 0), snapshot.limit);
            if (overspeed.update(speed, snapshot.limit, tolerance, mode, now, true)) beep();
            showOver = overspeed.active && (mode == 0 || mode == 1);
        } else {
            // Feeds the gate an inactive sample so it leaves its overspeed state; announced is
            // kept, so returning to the same road and limit does not beep again.
            overspeed.update(0, -1, 0, 3, now, false);
            showOver = false;
        }
    }

    /**
     * Removing the app's task stops the service.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }

    @Override public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        // Clears the match state and the published snapshot; the location request stays
        // registered, so fixes resume when the provider returns.
        matcher.reset();
        latest = new Snapshot(null, -1, "");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and does not allow binding.
        return null;
    }

    @Override
    public void onDestroy() {
        closed = true;
        // Removes the tick loop and all pending main-thread posts, and shutdownNow then interrupts
        // the worker.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (manager != null) {
            try { manager.removeUpdates(this); } catch (SecurityException ignored) {}
        }
        if (tone != null) tone.release();
        if (roadWeb != null) {
            roadWeb.stopLoading();
            // The bridge is removed before destroy, so the page cannot call into the service
            // during teardown.
            roadWeb.removeJavascriptInterface("RoadBridge");
            roadWeb.destroy();
        }
        // Clears the static snapshot so readers do not keep showing the last limit after the
        // service stops.
        latest = new Snapshot(null, -1, "");
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Every beep, for entry and overspeed alike, goes through AlertDelivery as a "road" event.
     */
    private void beep() { AlertDelivery.event(this, "road"); }
}
