/*
 * Keeps weather and prayer data in step with the chosen city. Lifecycle calls track the foreground
 * activity, while location updates, network recovery and picker changes all lead into sync. sync
 * refreshes the prayer window, picks a coordinate for auto, custom or preset mode, and fetches a
 * forecast on one background thread. Forecasts are cached per location key and refetched after six
 * hours, or after 30 s when forced. Results land in OfflineForecast.records on the main thread
 * before the foreground activity repaints, and active and dashboard are shared static weak
 * references.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class CityOfflineSync {
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static WeakReference<Activity> active = new WeakReference<>(null);
    private static WeakReference<Activity> dashboard = new WeakReference<>(null);

    /**
     * Custom mode returns the manual name for the current language when it isn't blank, falling
     * back to city_custom_name. Other non-auto modes ask UnifiedSettings when given an Activity.
     * Everything else, including failures, uses CityLocation's automatic name.
     */
    static String cityName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mycar_pro", 0);
        String mode = prefs.getString("city", "auto");
        if ("custom".equals(mode)) {
            boolean english = "en".equals(prefs.getString("lang", "ar"));
            String manual = prefs.getString(english ? "city_custom_name_en" : "city_custom_name_ar",
                    prefs.getString("city_custom_name", ""));
            if (!manual.trim().isEmpty()) return manual;
        }
        if (!"auto".equals(mode) && context instanceof Activity) {
            try { return UnifiedSettings.cityLabel((Activity) context); }
            catch (Exception ignored) { }
        }
        return CityLocation.currentName(context);
    }

    /**
     * Last fix that triggered a sync and its elapsed-realtime time, used to throttle
     * location-driven syncs.
     */
    private static Location lastLive;
    private static long lastLiveSync;
    /**
     * Location keys with a fetch under way; they block duplicate fetches and cap concurrent ones
     * at four.
     */
    private static final Set<String> weatherInFlight = new HashSet<>();
    private static final long WEATHER_REFRESH_MS = 6L * 60L * 60L * 1000L;

    /**
     * Every fix reaches LocationState and the city resolver, but a sync follows only in auto mode
     * for a usable fix. There is never a sync within 30 s of the last one, and within 5 min only
     * after moving at least 10 km. For example, a fix 2 min later and 3 km away is skipped, while
     * one 12 km away syncs.
     */
    static void locationChanged(Activity activity, Location location) {
        LocationState.accept(location);
        CityLocation.resolve(activity, false);
        SharedPreferences prefs = activity.getSharedPreferences("mycar_pro", 0);
        if (!"auto".equals(prefs.getString("city", "auto"))) return;
        if (!LocationState.usable(location, 30_000L, 100f)) return;
        long currentTime = SystemClock.elapsedRealtime();
        if (lastLive != null && currentTime - lastLiveSync < 30_000L) return;
        if (lastLive != null && currentTime - lastLiveSync < 300_000L
                && location.distanceTo(lastLive) < 10_000f) return;
        lastLive = new Location(location);
        lastLiveSync = currentTime;
        sync(activity, false);
    }

    /**
     * Forces a sync and a release check on the foreground activity; nothing happens if no activity
     * is resumed.
     */
    static void networkRestored() {
        Activity activity = active.get();
        if (activity == null) return;
        sync(activity, true);
        ReleaseUpdates.check(activity, false, null);
    }

    static void pause(Activity activity) {
        // Clears only if the paused activity is the stored one, so a pause arriving after another
        // activity's resume keeps that newer reference.
        if (active.get() == activity) active = new WeakReference<>(null);
        LocationState.pause(activity);
    }

    static void resume(Activity activity) {
        active = new WeakReference<>(activity);
        // dashboard is not cleared on pause, so selectionChanged can still reach the home screen
        // while the picker is in front.
        dashboard = new WeakReference<>(activity);
        ReleaseUpdates.resume(activity);
        LocationState.observe(activity, activity.getSystemService(LocationManager.class));
        CityLocation.resolve(activity, false);
        sync(activity, false);
    }

    /**
     * If the home screen is gone, the sync runs through the picker. Otherwise home's
     * resolveAutoCity(true) is invoked by reflection when it declares one, its painted forecast is
     * dropped and refreshed, and a forced sync follows.
     */
    static void selectionChanged(Activity picker) {
        AudioCenter.call(picker, "loadPrefs");
        StyledCards.invalidate();
        Activity home = dashboard.get();
        if (home == null || home.isFinishing() || home.isDestroyed()) {
            sync(picker, true);
            return;
        }
        AudioCenter.call(home, "loadPrefs");
        try {
            Method resolve = home.getClass()
                    .getDeclaredMethod("resolveAutoCity", boolean.class);
            resolve.setAccessible(true);
            resolve.invoke(home, true);
        } catch (Exception ignored) { }
        try {
            OfflineForecast.painted.remove(home);
            OfflineForecast.refresh(home, true);
        } catch (Exception ignored) { }
        sync(home, true);
        home.getWindow().getDecorView().invalidate();
    }

    static void sync(Activity activity, boolean force) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        SharedPreferences prefs = activity.getSharedPreferences("mycar_pro", 0);
        boolean auto = "auto".equals(prefs.getString("city", "auto"));
        try {
            // The prayer refresh runs first, and its failures never stop the weather part.
            double[] prayerPoint = PrayerOptions.point(activity);
            PrayerCard.refreshWindow(activity, prayerPoint,
                    PrayerOptions.calendar(activity, prayerPoint, PrayerCard.calendar(activity)), force);
        } catch (Exception ignored) { }
        double latitude;
        double longitude;
        try {
            // Auto mode returns silently without an anchored point, and unparsable custom
            // coordinates also return through the catch.
            if (auto) {
                double[] fused = PrayerOptions.anchoredPoint(activity,
                        LocationState.servicesPoint(activity, null));
                if (fused == null) return;
                latitude = fused[0];
                longitude = fused[1];
            } else if ("custom".equals(prefs.getString("city", ""))) {
                latitude = Double.parseDouble(prefs.getString("city_custom_lat", ""));
                longitude = Double.parseDouble(prefs.getString("city_custom_lon", ""));
            } else {
                double[] point = MapSupport.weatherPoint(activity);
                latitude = point[0];
                longitude = point[1];
            }
        } catch (Exception ignored) { return; }
        // Custom and preset coordinates arrive here unchecked, so out-of-range or non-finite
        // values stop the sync.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90d || Math.abs(longitude) > 180d) return;
        // Being offline or having four fetches pending skips the fetch, leaving cached records as
        // they are.
        if (!WeatherNetwork.online(activity) || weatherInFlight.size() >= 4) return;
        Context appContext = activity.getApplicationContext();
        final String locationKey = OfflineForecast.key(latitude, longitude);
        // add is false when this key is already being fetched, so the duplicate request is
        // dropped.
        if (!weatherInFlight.add(locationKey)) return;
        IO.execute(() -> {
            JSONObject saved = null;
            try {
                SharedPreferences store = appContext.getSharedPreferences(
                        "mycar_forecast_v1", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                // With the offline cache off, the stored body is ignored and nothing is written,
                // so fetched stays 0 and every sync fetches.
                String body = prefs.getBoolean("location_offline_cache", true)
                        ? store.getString(locationKey, "") : "";
                if (!body.isEmpty()) try { saved = new JSONObject(body); }
                catch (JSONException ignored) { }
                long fetched = saved == null ? 0L : saved.optLong("fetched");
                long refreshAge = force ? 30_000L : WEATHER_REFRESH_MS;
                // Fetches when there is no timestamp, when the saved time is in the future, or
                // when the age reaches the limit. For example, a 7-hour-old forecast is always
                // refetched, but a 1-minute-old one only when forced.
                if (fetched <= 0L || now < fetched || now - fetched >= refreshAge) {
                    JSONObject fresh = OfflineForecast.validate(MapSupport.json(OfflineForecast.url(latitude, longitude)),
                            latitude, longitude, now);
                    if (prefs.getBoolean("location_offline_cache", true))
                        store.edit().putString(locationKey, fresh.toString()).apply();
                    saved = fresh;
                }
            } catch (Exception ignored) {
                Log.d("MyCarWeather", "Using saved forecast when available");
            }
            JSONObject result = saved;
            UI.post(() -> {
                // The key is released even after a failure, so later syncs can retry.
                weatherInFlight.remove(locationKey);
                if (result != null) {
                    // Keep at most 24 cached forecasts by evicting the first key
                    if (OfflineForecast.records.size() >= 24
                            && !OfflineForecast.records.containsKey(locationKey)) {
                        Iterator<String> iterator = OfflineForecast.records.keySet().iterator();
                        OfflineForecast.records.remove(iterator.next());
                    }
                    OfflineForecast.records.put(locationKey, result);
                }
                // Repaints the current foreground activity, which may differ from the one that
                // started the sync.
                Activity owner = active.get();
                if (owner == null || owner.isDestroyed() || owner.isFinishing()) return;
                OfflineForecast.refresh(owner, false);
                owner.getWindow().getDecorView().postInvalidateOnAnimation();
            });
        });
    }
}
