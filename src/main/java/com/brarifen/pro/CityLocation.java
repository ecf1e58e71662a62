/*
 * Resolves a display city name for the device's position and caches it in a private preferences
 * store. resolve reads a live GPS fix or the last saved GPS point and records it. Unless a
 * matching name is already saved or a recent attempt was nearby, it runs a lookup on one
 * background thread: first the nearest directory city within 25 km, then, when online, a
 * reverse-geocoding request. Results are posted to the main thread and written only if the request
 * is still current and the device hasn't moved over 2 km. The other helpers read back the saved
 * name, point and prayer centre.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CityLocation {
    /**
     * The single-thread executor serialises lookups, so directory scans and network requests never
     * overlap.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final String STORE = "mycar_location_v2";
    /**
     * Maps each activity to the token of its pending lookup. While a key is present, no new lookup
     * starts for that activity, and entries vanish once the activity is collected.
     */
    private static final WeakHashMap<Activity, Long> requests = new WeakHashMap<>();
    /**
     * Holds the fix used for each activity's last lookup, so repeats within 60 s and 2 km are
     * throttled.
     */
    private static final WeakHashMap<Activity, Location> attempts = new WeakHashMap<>();
    /**
     * Counter giving each lookup a distinct token, so a callback whose token no longer matches is
     * ignored.
     */
    private static long sequence;

    static boolean automatic(Context context) {
        return "auto".equals(context.getSharedPreferences("mycar_pro", 0).getString("city", "auto"));
    }

    /**
     * A saved name counts only if it was stored with coordinates within 10 km of the given point.
     * A blank name or missing or unparsable coordinates yield false.
     */
    static boolean nameMatches(SharedPreferences prefs, double lat, double lon) {
        try {
            if (prefs.getString("name", "").trim().isEmpty()) return false;
            double savedLat = Double.parseDouble(prefs.getString("name_lat", ""));
            double savedLon = Double.parseDouble(prefs.getString("name_lon", ""));
            return distance(lat, lon, savedLat, savedLon) <= 10_000f;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Returns the waiting text unless the live or cached point matches the saved name. The English
     * name is used when lang is "en", falling back to "name". With no live fix the name comes from
     * the cached point, so the saved suffix is appended.
     */
    static String currentName(Context context) {
        SharedPreferences prefs = saved(context);
        double[] point = point(context);
        if (point == null || !nameMatches(prefs, point[0], point[1])) return CarUi.tr(context, "بانتظار تحديد المدينة", "Waiting for city location");
        boolean english = "en".equals(context.getSharedPreferences("mycar_pro", 0).getString("lang", "ar"));
        String name = prefs.getString(english ? "name_en" : "name", prefs.getString("name", ""));
        return live(context) == null ? name + CarUi.tr(context, " · محفوظ", " · saved") : name;
    }

    /**
     * Linear scan keeping the closest city strictly under 25 km. For example, cities at 8 km and
     * 30 km give the 8 km one, and an empty list or all cities at 25 km or more gives null.
     */
    static CityDirectory.City nearest(List<CityDirectory.City> cities, double lat, double lon) {
        CityDirectory.City best = null;
        float bestDistance = 25_000f;
        for (CityDirectory.City candidate : cities) {
            float distance = distance(lat, lon, candidate.lat, candidate.lon);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns the saved city centre only when the saved name matches point and the centre is valid
     * and within 25 km. Names from the worldwide lookup remove the centre keys, so they always
     * give null here.
     */
    static double[] prayerCenter(Context context, double[] point) {
        SharedPreferences prefs = saved(context);
        if (!nameMatches(prefs, point[0], point[1])) return null;
        try {
            double lat = Double.parseDouble(prefs.getString("center_lat", ""));
            double lon = Double.parseDouble(prefs.getString("center_lon", ""));
            return validPoint(lat, lon) && distance(point[0], point[1], lat, lon) <= 25_000f
                    ? new double[]{lat, lon} : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns at once unless the activity is alive and the city mode is "auto". The current point
     * and name are published even without a live fix, and the rest runs only with one.
     */
    static void resolve(Activity activity, boolean force) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing() || !automatic(activity)) return;
        Location live = live(activity);
        double[] location = point(activity);
        if (location != null) { set(activity, "autoLat", location[0]); set(activity, "autoLon", location[1]); }
        set(activity, "autoCityName", currentName(activity));
        if (live == null) return;
        double lat = live.getLatitude();
        double lon = live.getLongitude();
        SharedPreferences prefs = saved(activity);
        double[] stored = cachedPoint(activity);
        // The stored GPS point is rewritten if the fix moved over 1 km or the point is older than
        // 60 s. Otherwise saved_at is left alone, so its age keeps growing.
        boolean moved = stored == null || distance(lat, lon, stored[0], stored[1]) > 1_000f;
        if (moved || System.currentTimeMillis() - prefs.getLong("saved_at", 0L) > 60_000L) {
            prefs.edit().putString("source", "gps").putString("lat", Double.toString(lat))
                    .putString("lon", Double.toString(lon)).putLong("saved_at", System.currentTimeMillis()).apply();
        }
        // A pending lookup always wins; even force never starts a second one for the same
        // activity.
        if (requests.containsKey(activity)) return;
        // Without force, skip when the saved name already covers this fix and it hasn't moved more
        // than 1 km.
        if (!force && nameMatches(prefs, lat, lon) && !moved) return;
        Location previous = attempts.get(activity);
        // Without force, also skip when the last attempt was under 60 s ago and within 2 km, which
        // stops repeated lookups that find nothing. Elapsed-realtime nanoseconds keep this check
        // independent of wall-clock changes.
        if (!force && previous != null && SystemClock.elapsedRealtimeNanos()
                - previous.getElapsedRealtimeNanos() < 60_000_000_000L
                && live.distanceTo(previous) < 2_000f) return;
        // Stores a copy, so later changes to the live object can't shift the throttle baseline.
        attempts.put(activity, new Location(live));
        long token = ++sequence;
        requests.put(activity, token);
        // The background task keeps only a weak reference and the application context, so a
        // finishing activity can still be collected.
        WeakReference<Activity> reference = new WeakReference<>(activity);
        Context appContext = activity.getApplicationContext();
        IO.execute(() -> {
            CityDirectory.City match = null;
            String worldwide = null;
            // Directory errors are swallowed. The network request runs only when no directory city
            // is within 25 km and the device is online.
            try { match = nearest(CityDirectory.saudi(appContext), lat, lon); } catch (Exception ignored) { }
            if (match == null && WeatherNetwork.online(appContext)) try {
                String language = "en".equals(appContext.getSharedPreferences("mycar_pro", 0).getString("lang", "ar")) ? "en" : "ar";
                // Locale.US keeps a dot as the decimal separator in the five-decimal coordinates.
                String response = MapSupport.json(String.format(Locale.US,
                        "https://nominatim.openstreetmap.org/reverse?format=json&lat=%.5f&lon=%.5f"
                                + "&zoom=10&accept-language=%s", lat, lon, language));
                worldwide = reverseName(response, lat, lon);
            } catch (Exception ignored) { }
            // Effectively final copies for capture by the main-thread lambda.
            CityDirectory.City found = match;
            String worldName = worldwide;
            UI.post(() -> {
                Activity owner = reference.get();
                if (owner == null) return;
                Long current = requests.get(owner);
                // A missing or different token means this result is stale, so it is dropped
                // without touching any state.
                if (current == null || current != token) return;
                requests.remove(owner);
                Location latest = live(owner);
                // The result is discarded if the activity ended, the mode left auto, or the live
                // fix is gone or now over 2 km from the looked-up point.
                if (owner.isDestroyed() || owner.isFinishing() || !automatic(owner)
                        || latest == null || distance(lat, lon, latest.getLatitude(), latest.getLongitude()) > 2_000f) return;
                // A directory match stores both names, the zone and the city centre, and records
                // the zone for the prayer options.
                if (found != null) {
                    saved(owner).edit().putString("name", found.name).putString("name_en", found.en)
                            .putString("name_lat", Double.toString(lat)).putString("name_lon", Double.toString(lon))
                            .putString("zone", found.zone).putString("center_lat", Double.toString(found.lat))
                            .putString("center_lon", Double.toString(found.lon)).apply();
                    set(owner, "autoTz", found.zone);
                    PrayerOptions.rememberZone(owner, new double[]{found.lat, found.lon}, found.zone);
                } else if (worldName != null) {
                    // A worldwide name serves both languages and clears the old centre, so
                    // prayerCenter can't pair it with a previous city.
                    saved(owner).edit().putString("name", worldName).putString("name_en", worldName)
                            .putString("name_lat", Double.toString(lat)).putString("name_lon", Double.toString(lon))
                            .remove("center_lat").remove("center_lon").apply();
                }
                set(owner, "autoCityName", currentName(owner));
                // Refreshes an open picker list and the cards so the new name shows at once.
                CityPicker.Session session = CityPicker.sessions.get(owner);
                if (session != null && !session.closed) session.rows.notifyDataSetChanged();
                StyledCards.invalidate();
                owner.getWindow().getDecorView().postInvalidateOnAnimation();
            });
        });
    }

    /**
     * The response is accepted only if its own coordinates are valid and within 25 km of the
     * query. It then returns the first non-blank city, town, village or hamlet of up to 200
     * characters, else null. Malformed JSON throws, and the caller swallows it.
     */
    static String reverseName(String body, double lat, double lon) throws Exception {
        JSONObject root = new JSONObject(body);
        double foundLat = root.optDouble("lat", Double.NaN);
        double foundLon = root.optDouble("lon", Double.NaN);
        if (!validPoint(foundLat, foundLon) || distance(lat, lon, foundLat, foundLon) > 25_000f) return null;
        JSONObject address = root.optJSONObject("address");
        if (address == null) return null;
        for (String key : new String[]{"city", "town", "village", "hamlet"}) {
            String value = address.optString(key, "").trim();
            if (!value.isEmpty() && value.length() <= 200) return value;
        }
        return null;
    }

    /**
     * Only points that resolve wrote with source "gps" count; any other source or unparsable
     * coordinates give null.
     */
    static double[] cachedPoint(Context context) {
        SharedPreferences prefs = saved(context);
        if (!"gps".equals(prefs.getString("source", ""))) return null;
        try {
            double lat = Double.parseDouble(prefs.getString("lat", ""));
            double lon = Double.parseDouble(prefs.getString("lon", ""));
            return validPoint(lat, lon) ? new double[]{lat, lon} : null;
        } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Returns a copy of LocationState.gps only with fine-location permission, the GPS provider
     * enabled, and a fix accepted by LocationState.usable with the 120 000 and 100 limits.
     * Otherwise, or on a security or argument exception, it returns null.
     */
    static Location live(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return null;
        try {
            LocationManager manager = context.getSystemService(LocationManager.class);
            Location location = LocationState.gps;
            return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && LocationState.usable(location, 120_000L, 100f)
                    ? new Location(location) : null;
        } catch (SecurityException | IllegalArgumentException ignored) { return null; }
    }

    /**
     * Live fix first, then the last saved GPS point, else null.
     */
    static double[] point(Context context) {
        Location current = live(context);
        if (current != null) return new double[]{current.getLatitude(), current.getLongitude()};
        return cachedPoint(context);
    }

    /**
     * Distance in metres from Location.distanceBetween.
     */
    static float distance(double firstLat, double firstLon, double secondLat, double secondLon) {
        float[] result = new float[1];
        Location.distanceBetween(firstLat, firstLon, secondLat, secondLon, result);
        return result[0];
    }

    static SharedPreferences saved(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Exceptions from MapSupport.set are swallowed, so a failing field update never interrupts
     * resolve or its callback.
     */
    private static void set(Activity activity, String name, Object value) {
        try { MapSupport.set(activity, name, value); } catch (Exception ignored) { }
    }

    /**
     * Also rejects points within 0.0001 degrees of 0,0 on both axes; for example (0.00005, 0)
     * fails, while (0.0002, 0) passes.
     */
    static boolean validPoint(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 90d
                && Math.abs(lon) <= 180d && (Math.abs(lat) > 0.0001d || Math.abs(lon) > 0.0001d);
    }

    private CityLocation() { }
}
