/*
 * Supports a car launcher's map screen. It covers desert-mode radar, position fallback, weather
 * fetching, address search, routing with rerouting, pinch zoom, and breadcrumb and waypoint files.
 * Almost every method reaches the host activity or view through reflection on named private fields
 * (get, set, city, create), so a missing or renamed field raises an exception. Most public entry
 * points catch that and silently do nothing. Position data moves in one direction: GPS fields on
 * the host, then a recent network position in the map_location preferences, then a remembered
 * city. Network work is blocking and is done on the caller's thread, except for rerouting, which
 * runs on its own thread and posts back to the main looper.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapSupport {
    /**
     * Weak keys so a request record disappears once its host object is unreachable. The map is not
     * synchronized, so it is only consistent when accessed from one thread.
     */
    static final WeakHashMap<Object, WeatherRequest> weatherRequests = new WeakHashMap<>();
    /**
     * Holds feels-like temperature, humidity and wind for each parsed weather object, in that
     * order, with NaN for unknown values. The keys are weak, so an entry goes away with its
     * weather object. The synchronized wrapper serializes single put and get calls.
     */
    static final Map<Object, float[]> weatherExtras =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A fixed table of name, type label, latitude and longitude that buildRealDesertRadar scans in
     * full. Only entries whose type equals the tower label compete for the tower slot; every other
     * type competes for the landmark slot. Adding a row here changes the offline radar result with
     * no other edits.
     */
    static final DesertPoi[] SAUDI_DESERT_LANDMARKS = new DesertPoi[]{new DesertPoi("روضة خريم — رئة نجد", "روضة", 25.3783000, 47.2833000), new DesertPoi("روضة التنهات — واحة سدير الكبرى", "روضة", 26.0467000, 46.5050000), new DesertPoi("روضة الخفس الشمالية", "روضة", 25.5667000, 46.4500000), new DesertPoi("روضة الخفس الجنوبية", "روضة", 25.5167000, 46.4833000), new DesertPoi("روضة نورة — ربيع المجمعة", "روضة", 25.7000000, 46.2167000), new DesertPoi("روضة أم الشقوق", "روضة", 25.4167000, 45.8833000), new DesertPoi("روضة سدير والمجمعة", "روضة", 25.6167000, 45.6833000), new DesertPoi("روضة مهنا — القصيم", "روضة", 26.4000000, 44.2500000), new DesertPoi("فيضة أم العصافير", "فيضة", 25.8500000, 46.1000000), new DesertPoi("فيضة البريكة — الصمان", "فيضة", 26.1500000, 45.9167000), new DesertPoi("فيضة حسناء — الدهناء", "فيضة", 26.3333000, 45.7500000), new DesertPoi("فيضة دسمان", "فيضة", 27.1167000, 44.8500000), new DesertPoi("فيضة الأداة", "فيضة", 25.2167000, 46.1833000), new DesertPoi("روضة المحلية — المزاحمية", "روضة", 24.5167000, 46.2500000), new DesertPoi("روضة الهباس — الشمال", "روضة", 29.1333000, 44.0333000), new DesertPoi("حافة العالم (Edge of the World) — جبل فهرين", "معلم طبيعي", 24.9458000, 45.9928000), new DesertPoi("وادي حنيفة — محمية طبيعية", "وادي", 24.5900000, 46.7100000), new DesertPoi("شعيب دقله — غابات السدر", "شعيب", 25.2667000, 46.3333000), new DesertPoi("شعيب حريملاء — مجرى السيول", "شعيب", 25.1333000, 46.1333000), new DesertPoi("شعيب صلبوخ — متنزّه صلبوخ البري", "شعيب", 25.0667000, 46.3500000), new DesertPoi("شعيب الطوقي والكسارة", "شعيب", 25.4500000, 46.5500000), new DesertPoi("وادي نساح البري", "وادي", 24.1833000, 46.6833000), new DesertPoi("شعيب الحيسية — العيينة", "شعيب", 24.9500000, 46.2000000), new DesertPoi("وادي الرمة — القصيم", "وادي", 26.1000000, 43.8000000), new DesertPoi("وادي الدواسر البري", "وادي", 20.4833000, 44.8167000), new DesertPoi("وادي الباطن — حفر الباطن", "وادي", 28.4333000, 45.9667000), new DesertPoi("نفود الثمامة — متنزه الثمامة البري", "نفود", 25.1000000, 46.7500000), new DesertPoi("خشم العان — المرتفعات الشرقية", "خشم", 24.7500000, 46.9000000), new DesertPoi("خشم خزام البري", "خشم", 25.0833000, 46.8500000), new DesertPoi("عروق الدهناء الحمراء", "رمال", 25.8000000, 47.1000000), new DesertPoi("جبال طويق الصخرية", "جبال", 24.3000000, 46.4000000), new DesertPoi("نفود قنيفذة — شقراء", "نفود", 25.3500000, 45.6000000), new DesertPoi("جبل اللوز — تبوك", "جبل", 28.6533000, 35.3633000), new DesertPoi("النفود الكبير — حائل", "رمال", 27.8000000, 41.5000000), new DesertPoi("محطة ساسكو البرية — طريق القصيم", "محطة وقود برية", 25.3833000, 46.0167000), new DesertPoi("محطة خزام — طريق المطار والثمامة", "محطة وقود برية", 25.0500000, 46.8000000), new DesertPoi("محطة العتش — طريق المجمعة السريع", "محطة وقود برية", 25.7500000, 45.8500000), new DesertPoi("محطة رماح البرية", "محطة وقود برية", 25.5833000, 47.1667000), new DesertPoi("محطة هجرة سعد — طريق الدمام السريع", "محطة وقود برية", 25.1500000, 47.7000000), new DesertPoi("محطة الدريس البرية — طريق الخرج", "محطة وقود برية", 24.4000000, 46.9500000), new DesertPoi("محطة ساسكو المزاحمية — طريق الطائف", "محطة وقود برية", 24.1500000, 45.8000000), new DesertPoi("برج اتصالات طريق صلبوخ البري (STC/Mobily)", "برج اتصالات", 25.0850000, 46.3620000), new DesertPoi("برج اتصالات مفرق الطوقي (STC)", "برج اتصالات", 25.4320000, 46.5410000), new DesertPoi("برج اتصالات روضة خريم (تغطية الشبكة)", "برج اتصالات", 25.3650000, 47.2650000), new DesertPoi("برج اتصالات التنهات وسدير (STC)", "برج اتصالات", 26.0350000, 46.4890000), new DesertPoi("برج اتصالات حافة العالم والعيينة", "برج اتصالات", 24.9620000, 46.0120000), new DesertPoi("برج اتصالات الثمامة وميدان الرماية", "برج اتصالات", 25.1250000, 46.7350000), new DesertPoi("برج اتصالات الخفس والعتش", "برج اتصالات", 25.5320000, 46.4680000), new DesertPoi("برج اتصالات طريق المجمعة السريع", "برج اتصالات", 25.6850000, 45.7420000), new DesertPoi("برج اتصالات طريق رماح البري", "برج اتصالات", 25.5120000, 47.1230000), new DesertPoi("برج اتصالات طريق سعد والدمام", "برج اتصالات", 25.1820000, 47.6450000), new DesertPoi("برج اتصالات طريق الخرج السريع", "برج اتصالات", 24.4500000, 47.0120000)};
    /**
     * A single shared Paint that drawSource recolors and resizes on every call, so it must only be
     * used from the drawing thread.
     */
    static final Paint sourcePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * One scale detector for each view, created lazily in touch and kept only while the view is
     * reachable.
     */
    static final Map<Object, ScaleGestureDetector> scales = new WeakHashMap<>();
    /**
     * Marks views whose pinch has ended but whose remaining pointers have not yet all lifted.
     */
    static final Map<Object, Boolean> pinching = new WeakHashMap<>();

    /**
     * Search cache keyed by mode, query and rounded origin. Insertion order lets search evict the
     * oldest entry first once the cache holds 30 entries.
     */
    static final LinkedHashMap<String, List<Object>> searches = new LinkedHashMap<>();
    /**
     * Elapsed-realtime timestamp of the last search that passed the 500 ms spacing check. It is
     * only read and written inside the synchronized search method.
     */
    static long lastSearch;
    /**
     * Elapsed-realtime timestamp of the last reroute start, used for the 25 s spacing in
     * recalculate.
     */
    static long lastRecalculation;
    /**
     * Count of consecutive position samples at least 75 m from the route. It is shared by every
     * host, because it is static.
     */
    static int offRouteSamples;
    /**
     * True from the moment a reroute thread starts until its result has been handled on the main
     * thread, so only one reroute is in flight at a time.
     */
    static boolean recalculating;

    /**
     * Leaves desert mode. The desert style is replaced with classic both in the field and in the
     * mycar_pro preferences, so the change survives a restart. Recording and backtracking are
     * turned off even when the style was already something else.
     */
    public static void normalMode(Object a) {
        try {
            // The style is compared before writing, so a user's non-desert style is left as it
            // was.
            if ("desert".equals(MapSupport.get(a, "style"))) {
                MapSupport.set(a, "style", "classic");
                ((Context) a).getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit()
                        .putString("style", "classic").apply();
            }
            MapSupport.set(a, "desertRec", false);
            MapSupport.set(a, "desertBacktrack", false);
        } catch (Exception ignored) {
        }
    }

    // Parses the Overpass response; only OSM landmark and tower records are accepted.
    public static Object parseDesert(String response, double lat, double lon) throws Exception {
        // The result starts as the offline radar for the given point, so any slot the network does
        // not fill keeps that offline value instead of staying empty.
        Object r = buildRealDesertRadar(lat, lon);
        JSONArray elements = new JSONObject(response).getJSONArray("elements");
        // Best distance so far for each slot. A later element replaces an earlier one only when it
        // is strictly closer.
        double tower = Double.MAX_VALUE, landmark = Double.MAX_VALUE;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            JSONObject tags = element.optJSONObject("tags");
            // Nodes carry lat/lon directly, while ways and relations only have them under center,
            // which the query requests with "out center".
            JSONObject point = element.has("lat") ? element : element.optJSONObject("center");
            if (tags == null || point == null) continue;
            double pLat = point.optDouble("lat", Double.NaN), pLon = point.optDouble("lon", Double.NaN);
            if (!point(pLat, pLon)) continue;
            double distance = distance(lat, lon, pLat, pLon);
            // Items more than 25 km away are dropped even though the query already asked for a 25
            // km radius. This keeps the result to the same range when a server returns a little
            // extra.
            if (distance > 25_000) continue;
            boolean towerRecord = "communications_tower".equals(tags.optString("man_made"))
                    || "communication".equals(tags.optString("tower:type"));
            String natural = tags.optString("natural");
            boolean landmarkRecord = Arrays.asList("peak", "valley", "spring", "saddle", "dune", "rock").contains(natural)
                    || "wadi".equals(tags.optString("waterway"));
            if (!towerRecord && !landmarkRecord) continue;
            String prefix = towerRecord ? "tower" : "landmark";
            // The comparison is against the best distance for this element's own slot, so towers
            // and landmarks are chosen independently.
            if (distance >= (towerRecord ? tower : landmark)) continue;
            // Uses the Arabic name if present, then the plain name, then a generic label for the
            // slot.
            String name = tags.optString("name:ar", tags.optString("name", towerRecord ? "برج اتصالات" : "معلم طبيعي"));
            float[] bearing = new float[3];
            Location.distanceBetween(lat, lon, pLat, pLon, bearing);
            // distanceBetween puts the initial bearing in index 1, within -180..180. Adding 360
            // and taking the remainder maps it to 0..360, for example -90 becomes 270.
            float b = (bearing[1] + 360f) % 360f;
            String[] dirs = {"شمال", "شمال شرق", "شرق", "جنوب شرق", "جنوب", "جنوب غرب", "غرب", "شمال غرب"};
            MapSupport.set(r, prefix + "Name", name);
            MapSupport.set(r, prefix + "Lat", pLat);
            MapSupport.set(r, prefix + "Lon", pLon);
            MapSupport.set(r, prefix + "DistKm", distance / 1000d);
            MapSupport.set(r, prefix + "Bearing", b);
            // Rounds to the nearest 45° sector. For example, 350° / 45 = 7.78, which rounds to 8,
            // and 8 % 8 = 0, the first direction. The modulo folds 360° back onto north.
            MapSupport.set(r, prefix + "Dir", dirs[Math.round(b / 45f) % 8]);
            if (towerRecord) tower = distance;
            else landmark = distance;
        }
        return r;
    }

    /**
     * Asks Overpass for towers and natural landmarks within 25 km, trying two endpoints in order
     * and taking the first that parses. If the point is invalid, the fixed-point offline radar is
     * returned; if both endpoints fail, the offline radar for the given point is returned. The
     * call blocks on network I/O.
     */
    public static Object desert(double lat, double lon) {
        if (!point(lat, lon)) return emptyRadar();
        // Locale.US keeps a dot as the decimal separator whatever the device language, because
        // Overpass would reject a comma.
        String around = String.format(Locale.US, "(around:25000,%.6f,%.6f)", lat, lon);
        // The tag filters match exactly the tower and landmark tests in parseDesert, so every
        // element returned can be classified there.
        String query = "[out:json][timeout:10];(nwr" + around
                + "[man_made=communications_tower];nwr" + around
                + "[\"tower:type\"=communication];nwr" + around
                + "[natural~\"^(peak|valley|spring|saddle|dune|rock)$\"];way" + around
                + "[waterway=wadi];);out center;";
        String[] endpoints = {"https://overpass-api.de/api/interpreter?data=", "https://overpass.private.coffee/api/interpreter?data="};
        // Any failure, whether HTTP, timeout or JSON, moves on to the next endpoint.
        for (String endpoint : endpoints) {
            try {
                return parseDesert(json(endpoint + URLEncoder.encode(query, "UTF-8")), lat, lon);
            } catch (Exception ignored) {
            }
        }
        return buildRealDesertRadar(lat, lon);
    }

    /**
     * Recording happens only when all four conditions hold: desert style, recording switched on, a
     * live GPS fix, and no simulation running.
     */
    public static boolean shouldRecord(String style, boolean recording, boolean live, boolean simulating) {
        return "desert".equals(style) && recording && live && !simulating;
    }

    public static boolean canRecord(Object a) {
        try {
            // Any missing field or a null Boolean (which throws on unboxing) makes this return
            // false, so recording stays off.
            return shouldRecord((String) get(a, "style"), (Boolean) get(a, "desertRec"), (Boolean) get(a, "gpsLive"), (Boolean) get(a, "simActive"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null for weather objects that were not built by parseWeather.
     */
    public static float[] weatherExtra(Object a) { return weatherExtras.get(a); }
    /**
     * Uses the device time zone when the clock_zone preference is "device". In every other case,
     * including the default "city", it uses the active city's tz field. If that field is empty or
     * unreadable, it falls back to the device zone.
     */
    public static Calendar selectedCalendar(Object a) {
        try {
            String source = ((Context) a).getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("clock_zone", "city");
            if (!"device".equals(source)) {
                String timezone = (String) get(city(a), "tz");
                if (timezone != null && !timezone.isEmpty()) return Calendar.getInstance(TimeZone.getTimeZone(timezone));
            }
        } catch (Exception ignored) {}
        return Calendar.getInstance();
    }

    /**
     * Builds a standard z/x/y tile path on the OpenStreetMap tile server. It always returns a
     * single-element array.
     */
    public static String[] tileUrls(int z, int x, int y, boolean hiDpi) {
        return new String[]{"https://tile.openstreetmap.org/" + z + "/" + x + "/" + y + ".png"};
    }


    /**
     * Draws the OpenStreetMap attribution in the bottom-left corner of bounds, as dark text on a
     * mostly opaque white box. All sizes are multiples of the host's u field, so the credit scales
     * with the rest of the layout.
     */
    public static void mapCredit(Object arg, RectF bounds) {
        try {
            Canvas canvas = (Canvas) get(arg, "canvas");
            float density = (float) get(arg, "u");
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(9f * density);
            paint.setColor(0xff152432);
            paint.setTextAlign(Paint.Align.LEFT);
            String credit = "© OpenStreetMap contributors";
            float width = paint.measureText(credit);
            float left = bounds.left + 5f * density, baseline = bounds.bottom - 6f * density;
            paint.setColor(0xddffffff);
            // The box extends 2u to the left of the text, 3u past its right end, 10u above the
            // baseline and 3u below it. This is enough to cover a 9u font.
            canvas.drawRect(left - 2f * density, baseline - 10f * density, left + width + 3f * density, baseline + 3f * density, paint);
            // The color is reset after the background fill because the same Paint is used for the
            // text.
            paint.setColor(0xff152432);
            CardStyle.text(canvas, credit, left, baseline, paint);
        } catch (Exception ignored) {
        }
    }


    // In auto mode weather follows the live position; otherwise the selected city.
    static double[] legacyWeatherPoint(Object a) throws Exception {
        // In auto mode, HereBridge gets the first chance. Live GPS is next, and then the city.
        // Outside auto mode only the city is used.
        if ("auto".equals(get(a, "cityPref")) && a instanceof android.app.Activity) {
            double[] coordinate = HereBridge.weatherCoordinates((android.app.Activity) a);
            if (coordinate != null) return coordinate;
        }
        // Stored GPS coordinates are used only while the fix is still live, so a stale last
        // position does not drive weather.
        if ("auto".equals(get(a, "cityPref")) && (boolean) get(a, "hasPos") && (boolean) get(a, "gpsLive"))
            return new double[]{(double) get(a, "lat"), (double) get(a, "lon")};
        Object city = city(a);
        return new double[]{(double) get(city, "lat"), (double) get(city, "lon")};
    }

    /**
     * Tracks a weather fetch for one host: the identity key it was made for, whether it is still
     * in flight, when it was tried, and when it last succeeded.
     */
    static class WeatherRequest {
        String key = "";
        boolean busy;
        long attempted;
        long successfulAt;
    }

    /**
     * Builds the identity from the city preference and the coordinates on a 0.05° grid. For
     * example, lat 24.7136 × 20 = 494.27 rounds to 494. Moving within the same grid cell keeps the
     * key, so weather is not refetched for small moves.
     */
    static String weatherIdentity(Object a) throws Exception {
        double[] point = weatherPoint(a);
        return get(a, "cityPref") + ":" + Math.round(point[0] * 20) + ":" + Math.round(point[1] * 20);
    }

    /**
     * Exact match only. A result fetched for an older location or city preference is never shown.
     */
    public static boolean acceptsWeather(String requestKey, String currentKey) {
        return requestKey.equals(currentKey);
    }

    public static void refreshWeather(final Object a, final boolean force) {
        OfflineForecast.refresh(a, force);
    }

    /**
     * Clears busy first, so a later refresh is possible even if the rest of the method throws.
     */
    private static void finishWeather(Object a, WeatherRequest request, String key, Object result) {
        request.busy = false;
        try {
            set(a, "weatherLoading", false);
            // A destroyed activity gets no state changes and no redraw.
            if (((android.app.Activity) a).isDestroyed()) return;
            // When the host has moved to another grid cell or preference while the fetch ran, the
            // result is thrown away and a new, non-forced fetch is started for the current
            // identity.
            if (!acceptsWeather(key, weatherIdentity(a))) {
                refreshWeather(a, false);
                return;
            }
            if (result != null) {
                // successfulAt is recorded only for results that were accepted.
                request.successfulAt = System.currentTimeMillis();
                set(a, "weather", result);
                set(a, "weatherKey", key);
                set(a, "weatherAt", System.currentTimeMillis());
                ((android.app.Activity) a).getWindow().getDecorView().invalidate();
            } else {
                // On failure the last fetch time is back-dated by 14 minutes.
                set(a, "weatherAt", System.currentTimeMillis() - 840_000L);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the current block from an Open-Meteo style reply. The time field is in Unix seconds,
     * so it is multiplied by 1000 to compare with now in milliseconds. Anything stamped more than
     * 5 minutes ahead or more than 45 minutes old is rejected. Temperatures outside -90..65 °C and
     * is_day values other than 0 or 1 are also rejected.
     */
    public static Object parseWeather(String json, long now) throws Exception {
        JSONObject current = new JSONObject(json).getJSONObject("current");
        long age = now - current.getLong("time") * 1000L;
        double temperature = current.getDouble("temperature_2m");
        int code = current.getInt("weather_code"), day = current.getInt("is_day");
        if (age < -5 * 60_000L || age > 45 * 60_000L || !Double.isFinite(temperature)
                || temperature < -90 || temperature > 65 || (day != 0 && day != 1))
            throw new IOException("Invalid or expired weather");
        // The Weather object is created by reflection from a nested class of Net. That class must
        // keep a no-argument constructor.
        Object weather = create("Weather");
        set(weather, "tempC", (float) temperature);
        set(weather, "code", code);
        set(weather, "day", day == 1);
        // Optional values default to NaN. Because comparisons with NaN are false, the range checks
        // below leave a missing value as NaN instead of turning it into 0.
        float feelsLike = (float) current.optDouble("apparent_temperature", Double.NaN);
        float humidity = (float) current.optDouble("relative_humidity_2m", Double.NaN);
        float wind = (float) current.optDouble("wind_speed_10m", Double.NaN);
        if (humidity < 0 || humidity > 100) humidity = Float.NaN;
        if (wind < 0 || wind > 500) wind = Float.NaN;
        // The extras are stored apart from the Weather object and keyed by its identity, so
        // weatherExtra only finds them for this exact instance.
        weatherExtras.put(weather, new float[]{feelsLike, humidity, wind});
        return weather;
    }

    /**
     * Tries the WeatherForecast source first and falls back to the plain Open-Meteo current query.
     * The fallback's exception is the one that propagates. Both paths block on network I/O.
     */
    public static Object currentWeather(double latitude, double longitude) throws Exception {
        if (!point(latitude, longitude)) throw new IOException("Invalid location");
        try {
            String primary = json(WeatherForecast.url(latitude, longitude));
            return WeatherForecast.parse(primary, System.currentTimeMillis());
        } catch (Exception ignored) {
            return parseWeather(json(weatherUrl(latitude, longitude)), System.currentTimeMillis());
        }
    }

    public static String weatherUrl(double latitude, double longitude) {
        // Asks for unixtime in UTC, which matches the seconds-based age check in parseWeather.
        return String.format(Locale.US, "https://api.open-meteo.com/v1/forecast?latitude=%.5f&longitude=%.5f&current=temperature_2m,weather_code,is_day,relative_humidity_2m,wind_speed_10m,apparent_temperature&models=best_match&timezone=UTC&timeformat=unixtime&forecast_days=1", latitude, longitude);
    }

    /**
     * Draws one centered status line naming the position source. There are four possible labels:
     * live GPS within 30 s, with rounded accuracy in metres; the last GPS position; a network
     * position no older than 15 minutes (auto mode only); or the selected city's center. The
     * view's activity field is the launcher that owns the location state.
     */
    public static void drawSource(Object a, Canvas canvas) {
        try {
            Object launcher = get(a, "activity");
            long gpsAge = System.currentTimeMillis() - (Long) get(launcher, "gpsAt");
            String source;
            // A negative age, which happens if the clock moves back, is not treated as live.
            if ((Boolean) get(launcher, "gpsLive") && gpsAge >= 0 && gpsAge <= 30_000L)
                source = "GPS · ±" + Math.round((float) get(launcher, "accuracy")) + " م";
            else if ((Boolean) get(launcher, "hasPos")) source = "GPS (آخر موقع)";
            else {
                SharedPreferences prefs = locationPrefs(launcher);
                source = "auto".equals(get(launcher, "cityPref")) && prefs.contains("networkAt")
                        && System.currentTimeMillis() - prefs.getLong("networkAt", 0) <= 900_000
                        ? "موقع تقريبي عبر الإنترنت" : "مركز المدينة المختارة";
            }
            android.view.View view = (android.view.View) a;
            Paint paint = sourcePaint;
            paint.setColor(0xffa1b7c8);
            // The font is 13 px on a 1280×720 reference and scales with the tighter axis. For
            // example, a 1920×720 view gives min(1.5, 1.0) × 13 = 13 px.
            paint.setTextSize(Math.min(view.getWidth() / 1280f, view.getHeight() / 720f) * 13f);
            paint.setTextAlign(Paint.Align.CENTER);
            CardStyle.text(canvas, source, view.getWidth() * .5f, view.getHeight() * .065f, paint);
        } catch (Exception ignored) {
        }
    }
    /**
     * The shared store for the network position and the remembered fallback city that
     * browseCenter, rememberCity, networkCity and stale read or write.
     */
    static SharedPreferences locationPrefs(Object a) { return ((Context) a).getSharedPreferences("map_location", Context.MODE_PRIVATE); }

    /**
     * Chooses where the map centers when there is no GPS. In auto mode it tries a network position
     * no older than 15 minutes, then the remembered fallback. After that it always tries the
     * active city. If nothing is valid, it returns null.
     */
    public static double[] browseCenter(Object a) {
        try {
            SharedPreferences prefs = locationPrefs(a);
            if ("auto".equals(get(a, "cityPref"))) {
                long age = System.currentTimeMillis() - prefs.getLong("networkAt", 0);
                // A missing key parses as NaN from the "NaN" default, which point rejects, so
                // absent values fall through.
                double lat = Double.parseDouble(prefs.getString("networkLat", "NaN")), lon = Double.parseDouble(prefs.getString("networkLon", "NaN"));
                if (age >= 0 && age <= 900_000 && point(lat, lon)) return new double[]{lat, lon};
                double fallbackLat = Double.parseDouble(prefs.getString("fallbackLat", "NaN")), fallbackLon = Double.parseDouble(prefs.getString("fallbackLon", "NaN"));
                if (point(fallbackLat, fallbackLon)) return new double[]{fallbackLat, fallbackLon};
            }
            Object city = city(a); double lat = (double) get(city, "lat"), lon = (double) get(city, "lon");
            if (point(lat, lon)) return new double[]{lat, lon};
        } catch (Exception ignored) {
        }
        return null;
    }
    /**
     * Calls the host's private activeCity method by reflection. Exceptions from that method arrive
     * wrapped by invoke.
     */
    static Object city(Object a) throws Exception { java.lang.reflect.Method m = a.getClass().getDeclaredMethod("activeCity"); m.setAccessible(true); return m.invoke(a); }

    /**
     * Saves the active city only while a city is chosen by hand. This way the auto mode fallback
     * remembers the last city the user picked.
     */
    public static void rememberCity(Object a) {
        try {
            if (!"auto".equals(get(a, "cityPref"))) {
                Object city = city(a);
                locationPrefs(a).edit().putString("fallbackLat", String.valueOf(get(city, "lat")))
                        .putString("fallbackLon", String.valueOf(get(city, "lon"))).putString("fallbackName", String.valueOf(get(city, "name"))).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores the host's auto-located position with a timestamp. Positions outside 16–33° latitude
     * or 34–56° longitude are ignored, and the previous value is kept.
     */
    public static void networkCity(Object a) {
        try {
            double lat = (double) get(a, "autoLat"), lon = (double) get(a, "autoLon");
            if (lat < 16 || lat > 33 || lon < 34 || lon > 56) return;
            locationPrefs(a).edit().putString("networkLat", String.valueOf(lat)).putString("networkLon", String.valueOf(lon)).putLong("networkAt", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    public static double[] center(boolean live, long gpsAge, double gpsLat, double gpsLon, long networkAge, double networkLat, double networkLon, double fallbackLat, double fallbackLon) {
        // Third value: 2 = live GPS, 1 = recent network position, 0 = fallback.
        if (live && gpsAge >= 0 && gpsAge <= 6_000 && point(gpsLat, gpsLon) && Math.abs(gpsLat) > .001) return new double[]{gpsLat, gpsLon, 2};
        // A network position is used for up to 15 minutes (900,000 ms). Long.MAX_VALUE passed as
        // the age always fails this check.
        if (networkAge >= 0 && networkAge <= 900_000 && point(networkLat, networkLon)) return new double[]{networkLat, networkLon, 1};
        return new double[]{fallbackLat, fallbackLon, 0};
    }

    // Returns the fix only if it passes the plausibility checks.
    public static Location currentFix(Location fix) {
        return valid(fix) ? fix : null;
    }

    public static boolean valid(Location fix) {
        // null counts as invalid, so currentFix returns null for it.
        if (fix == null) return false;
        double lat = fix.getLatitude(), lon = fix.getLongitude();
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) return false;
        // Reject "null island" and stationary fixes inside the 30-42 N, 110-122 E box.
        if (Math.abs(lat) < .0001 && Math.abs(lon) < .0001) return false;
        // A fix that reports no speed is treated as stationary.
        if (lat >= 30 && lat <= 42 && lon >= 110 && lon <= 122 && (!fix.hasSpeed() || fix.getSpeed() < .5f)) return false;
        // Fixes with an accuracy of up to 100 m are accepted.
        return !fix.hasAccuracy() || !(fix.getAccuracy() > 100);
    }


    public static boolean point(double lat, double lon) {
        // Rejects non-finite or out-of-range values, and points where both coordinates are within
        // 0.0001° of zero.
        return Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && (Math.abs(lat) > .0001 || Math.abs(lon) > .0001);
    }
    /**
     * Replaces any text containing NaN or Infinity with a dash so that formatted numbers never
     * show those words. null is returned as is.
     */
    public static String clean(String value) { return value != null && (value.contains("NaN") || value.contains("Infinity")) ? "—" : value; }

    /**
     * Starts a route to the first result only, through the host's startRouteTo, which is looked up
     * by the result's runtime class. An empty list shows a "no match" toast instead.
     */
    public static void choose(Object arg, List<?> results) {
        try {
            if (results.isEmpty()) { Toast.makeText((Context)arg, "لم يتم العثور على وجهة مطابقة", Toast.LENGTH_SHORT).show(); return; }
            java.lang.reflect.Method method = arg.getClass().getDeclaredMethod("startRouteTo", results.get(0).getClass());
            method.setAccessible(true); method.invoke(arg, results.get(0));
        } catch (Exception ignored) {}
    }

    /**
     * Keeps the host's position state consistent when GPS goes quiet. It does nothing during
     * simulation.
     */
    public static void stale(Object arg) {
        try {
            if ((Boolean) get(arg, "simActive")) return;
            long now = System.currentTimeMillis(), gpsAge = now - (Long) get(arg, "gpsAt");
            boolean live = (Boolean) get(arg, "gpsLive"), hasPosition = (Boolean) get(arg, "hasPos");
            double currentLat = (double) get(arg, "lat"), currentLon = (double) get(arg, "lon"), gpsLat = currentLat, gpsLon = currentLon;
            // When a valid position is held, only the live flag changes. It stays true only while
            // the last fix is at most 30 s old, and the coordinates are kept.
            if (hasPosition && point(gpsLat, gpsLon)) { set(arg, "gpsLive", live && gpsAge <= 30_000); return; }

            Object city = city(arg);
            SharedPreferences prefs = locationPrefs(arg);
            boolean auto = "auto".equals(get(arg, "cityPref"));
            // In auto mode the fallback is the remembered city, with fixed defaults if none has
            // been saved. Otherwise it is the active city.
            double fallbackLat = auto ? Double.parseDouble(prefs.getString("fallbackLat", "24.7136")) : (double) get(city, "lat");
            double fallbackLon = auto ? Double.parseDouble(prefs.getString("fallbackLon", "46.6753")) : (double) get(city, "lon");
            // Outside auto mode the network age is set to Long.MAX_VALUE so that center never
            // picks the network position.
            long networkAge = auto && prefs.contains("networkAt") ? now - prefs.getLong("networkAt", 0) : Long.MAX_VALUE;
            double networkLat = Double.parseDouble(prefs.getString("networkLat", "NaN")), networkLon = Double.parseDouble(prefs.getString("networkLon", "NaN"));
            double[] center = center(live, gpsAge, gpsLat, gpsLon, networkAge, networkLat, networkLon, fallbackLat, fallbackLon);
            // A live GPS result means there is nothing to override. In every other case the chosen
            // center is written, and position, live state, speed limit (-1) and the over flag are
            // all cleared.
            if (center[2] == 2) return;
            set(arg, "lat", center[0]); set(arg, "lon", center[1]); set(arg, "hasPos", false); set(arg, "gpsLive", false); set(arg, "limitKmh", -1); set(arg, "over", false);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the same bitmap it was given.
     */
    public static Bitmap processTile(Bitmap tile, boolean hiDpi) {
        return tile;
    }
    /**
     * Takes the legacy choice and, for a Context host, lets LocationState.servicesPoint adjust it.
     * Checked exceptions are rethrown unchanged through sneakyThrow, so weatherIdentity sees the
     * original exception.
     */
    static double[] weatherPoint(Object launcher) {
        try {
            double[] point = legacyWeatherPoint(launcher);
            return launcher instanceof android.content.Context
                    ? LocationState.servicesPoint((android.content.Context) launcher, point) : point;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure means the cast is not checked at run time, so the original Throwable is
        // thrown without being wrapped. The declared RuntimeException return is only there so
        // callers can write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Works fully offline, with a linear scan of the fixed table that keeps the nearest tower and
     * the nearest other entry. It returns null only if reflection on DesertRadar fails.
     */
    public static Object buildRealDesertRadar(double lat, double lon) {
        try {
            Object radar = create("DesertRadar");
            DesertPoi nearestTower = null;
            DesertPoi nearestLandmark = null;
            double nearestTowerDistance = Double.MAX_VALUE;
            double nearestLandmarkDistance = Double.MAX_VALUE;

            for (DesertPoi poi : SAUDI_DESERT_LANDMARKS) {
                double distance = distance(lat, lon, poi.lat, poi.lon);
                if ("برج اتصالات".equals(poi.type)) {
                    if (distance < nearestTowerDistance) {
                        nearestTowerDistance = distance;
                        nearestTower = poi;
                    }
                } else if (distance < nearestLandmarkDistance) {
                    nearestLandmarkDistance = distance;
                    nearestLandmark = poi;
                }
            }

            if (nearestTower != null) {
                set(radar, "towerName", nearestTower.name);
                set(radar, "towerLat", nearestTower.lat);
                set(radar, "towerLon", nearestTower.lon);
                set(radar, "towerDistKm", Math.round(nearestTowerDistance / 100.0) / 10.0);
                float bearing = bearing(lat, lon, nearestTower.lat, nearestTower.lon);
                set(radar, "towerBearing", bearing);
                set(radar, "towerDir", compassDir(bearing));
            }
            if (nearestLandmark != null) {
                set(radar, "landmarkName", nearestLandmark.name);
                set(radar, "landmarkLat", nearestLandmark.lat);
                set(radar, "landmarkLon", nearestLandmark.lon);
                set(radar, "landmarkDistKm", Math.round(nearestLandmarkDistance / 100.0) / 10.0);
                float bearing = bearing(lat, lon, nearestLandmark.lat, nearestLandmark.lon);
                set(radar, "landmarkBearing", bearing);
                set(radar, "landmarkDir", compassDir(bearing));
            }
            return radar;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Always fills both slots from the table, measured from a fixed point. desert returns this
     * when its point is invalid.
     */
    public static Object emptyRadar() { return buildRealDesertRadar(24.7136, 46.6753); }

    /**
     * Returns the initial great-circle bearing, clockwise from north in 0..360. For example, a
     * point due east at the same latitude gives atan2(positive, 0) = 90°.
     */
    static float bearing(double fromLat, double fromLon, double toLat, double toLon) {
        double deltaLon = Math.toRadians(toLon - fromLon), startLat = Math.toRadians(fromLat), endLat = Math.toRadians(toLat);
        double y = Math.sin(deltaLon) * Math.cos(endLat);
        double x = Math.cos(startLat) * Math.sin(endLat) - Math.sin(startLat) * Math.cos(endLat) * Math.cos(deltaLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }

    /**
     * Eight 45° sectors centered on the compass points. For example, 30° is below 67.5 but not
     * below 22.5, so it maps to north-east. The double remainder maps negative input into 0..360
     * first.
     */
    static String compassDir(float bearing) {
        double normalized = ((bearing % 360.0) + 360.0) % 360.0;
        if (normalized < 22.5 || normalized >= 337.5) return "شمال ↑";
        if (normalized < 67.5) return "شمال شرق ↗";
        if (normalized < 112.5) return "شرق →";
        if (normalized < 157.5) return "جنوب شرق ↘";
        if (normalized < 202.5) return "جنوب ↓";
        if (normalized < 247.5) return "جنوب غرب ↙";
        if (normalized < 292.5) return "غرب ←";
        return "شمال غرب ↖";
    }

    /**
     * One row of the offline table. The values are immutable and are read directly by field.
     */
    static final class DesertPoi {
        final String name;
        final String type;
        final double lat;
        final double lon;
        DesertPoi(String name, String type, double lat, double lon) { this.name = name; this.type = type; this.lat = lat; this.lon = lon; }
    }

    /**
     * The host's desertTrack list. Callers lock on it because load and save may run while points
     * are being added.
     */
    static List<double[]> track(Object a) throws Exception { return (List<double[]>) get(a, "desertTrack"); }

    // Desert breadcrumbs are kept in an atomic JSON file in app storage.
    public static void load(Object a) {
        try {
            Object launcher = a;
            // Clearing and refilling inside the lock means no reader sees a half-loaded track.
            List<double[]> points = track(launcher);
            synchronized (points) {
                points.clear();
                AtomicFile file = new AtomicFile(new File(((Context) launcher).getFilesDir(), "desert-track.json"));
                // A missing file leaves the track empty. AtomicFile reads also pick up a backup
                // from a write that was interrupted.
                if (!file.getBaseFile().exists()) return;
                JSONArray saved = new JSONArray(new String(file.readFully(), "UTF-8"));
                // At most the first 20,000 saved points are loaded. Invalid entries are skipped
                // instead of failing the whole load.
                for (int i = 0; i < Math.min(saved.length(), 20000); i++) {
                    JSONArray point = saved.getJSONArray(i);
                    double lat = point.getDouble(0), lon = point.getDouble(1);
                    if (point(lat, lon)) points.add(new double[]{lat, lon});
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Copies the track to JSON while holding the lock, then writes outside the lock, so recording
     * is only blocked while the snapshot is taken.
     */
    public static void save(Object a) {
        try {
            Object launcher = a;
            JSONArray saved = new JSONArray();
            List<double[]> points = track(launcher);
            synchronized (points) { for (double[] point : points) saved.put(new JSONArray().put(point[0]).put(point[1])); }
            AtomicFile file = new AtomicFile(new File(((Context) launcher).getFilesDir(), "desert-track.json"));
            FileOutputStream output = null;
            // finishWrite commits the new file. failWrite discards the partial write and keeps the
            // previous file. Either way a crash never leaves a truncated track.
            try { output = file.startWrite(); output.write(saved.toString().getBytes("UTF-8")); file.finishWrite(output); }
            catch (Exception error) { if (output != null) file.failWrite(output); }
        } catch (Exception ignored) { /* Loss of persistence must not interrupt map recording. */ }
    }

    // Appends the current position to a local JSON waypoint file.
    public static void saveCurrentWaypoint(Object source) {
        // Reads the whole waypoint list, appends one entry and writes the list back through
        // AtomicFile. The cost grows with the file size, and a corrupt file makes every later save
        // fail with the error toast.
        try {
            Context context = (Context)source;
            double lat = (double)get(source, "lat"), lon = (double)get(source, "lon");
            if (!point(lat, lon)) return;
            Calendar now = Calendar.getInstance();
            // The label uses the device's local time in HH:mm and coordinates to 4 decimals.
            // Locale.US keeps the digits and decimal point in ASCII.
            String time = String.format(java.util.Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            String label = String.format(java.util.Locale.US, "موقعي (%s) • %.4f, %.4f", time, lat, lon);
            File fileObj = new File(context.getFilesDir(), "saved-waypoints.json");
            org.json.JSONArray list = fileObj.exists() ? new org.json.JSONArray(new String(new AtomicFile(fileObj).readFully(), "UTF-8")) : new org.json.JSONArray();
            org.json.JSONObject item = new org.json.JSONObject();
            item.put("name", label); item.put("lat", lat); item.put("lon", lon); item.put("time", System.currentTimeMillis());
            list.put(item);
            AtomicFile storage = new AtomicFile(fileObj); FileOutputStream out = storage.startWrite(); out.write(list.toString().getBytes("UTF-8")); storage.finishWrite(out);
            Toast.makeText(context, "تم حفظ إحداثية موقعك الحالي بنجاح ⌖", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { Toast.makeText((Context)source, "تعذر حفظ الإحداثية", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * An equirectangular approximation on a 6,371 km sphere, with longitude scaled by the cosine
     * of the mean latitude. It is accurate for short distances but drifts over long ones. For
     * example, 0.01° of latitude is about 1,112 m.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double factor = Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.hypot(Math.toRadians(lat2 - lat1) * 6371000, Math.toRadians(lon2 - lon1) * 6371000 * factor);
    }

    // Projects the position onto the active route, then updates the remaining distance and time.
    public static void progress(Object a) {
        // Needs a route with at least two points. Off-route checking runs before the remaining
        // distance is computed, so a reroute started here has no effect on this call's numbers.
        try {
            Object activeRoute = get(a, "activeRoute");
            if (activeRoute == null) return;
            List<double[]> points = (List<double[]>) get(activeRoute, "points");
            if (points.size() < 2) return;
            double lat = (double) get(a, "lat");
            double lon = (double) get(a, "lon");
            double offRouteMeters = Double.MAX_VALUE; int nearest = 0; double t = 0;
            for (int index = 1; index < points.size(); index++) {
                double[] start = points.get(index - 1), end = points.get(index);
                // Works in a local flat frame with the host at the origin. Longitude differences
                // are shrunk by cos(lat) so that one unit means about the same ground distance on
                // both axes.
                double scale = Math.cos(Math.toRadians(lat));
                double px = (start[1] - lon) * scale, py = start[0] - lat;
                double vx = (end[1] - start[1]) * scale, vy = end[0] - start[0];
                double lengthSq = vx * vx + vy * vy;
                // t is the projection parameter clamped to 0..1, so the closest point stays within
                // the segment. A zero-length segment uses its start point.
                double segmentT = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, -(px * vx + py * vy) / lengthSq));
                double dx = px + vx * segmentT, dy = py + vy * segmentT;
                // Degrees are converted to metres at 111,195 m per degree, which is one degree of
                // arc on the 6,371 km sphere used by distance.
                double candidate = Math.hypot(dx, dy) * 111_195;
                // Records the segment's end index and the position along it. A tie keeps the
                // earlier segment.
                if (candidate < offRouteMeters) { offRouteMeters = candidate; nearest = index; t = segmentT; }
            }
            recalculate(a, activeRoute, offRouteMeters, lat, lon);
            double meters = 0;
            // Counts the unfinished part of the nearest segment plus every later segment. For
            // example, with nearest = 3, t = 0.4 and a 500 m segment 3, that segment adds 300 m
            // before the rest.
            for (int index = Math.max(1, nearest); index < points.size(); index++) {
                double[] start = points.get(index - 1), end = points.get(index);
                meters += distance(start[0], start[1], end[0], end[1]) * (index == nearest ? (1 - t) : 1);
            }
            double remainingKm = meters / 1000;
            set(a, "remainKm", remainingKm);
            // The time estimate is scaled by the fraction of distance left. For example, a 30
            // minute, 10 km route with 4 km left gives 12 minutes. The floor of 0.001 avoids
            // dividing by a zero route length.
            double originalKm = (double) get(activeRoute, "distanceKm");
            set(a, "remainMin", Math.max(0, (int) Math.round((int) get(activeRoute, "durationMin") * remainingKm / Math.max(.001, originalKm))));
        } catch (Exception ignored) {}
    }

    static void recalculate(Object host, Object current, double offsetMeters, double lat, double lon) {
        try {
            // Rerouting is skipped in desert style, while backtracking, without a live fix, or
            // when accuracy is worse than 30 m. In those cases the sample counter is left
            // untouched.
            if ("desert".equals(get(host, "style")) || (boolean) get(host, "desertBacktrack") || !(boolean) get(host, "gpsLive") || (float) get(host, "accuracy") > 30f) return;
            // Reroute after three consecutive off-route samples, at most once every 25 s.
            if (offsetMeters < 75) { offRouteSamples = 0; return; }
            // The counter keeps rising while a reroute is in flight or still within the 25 s
            // spacing, so the next eligible sample triggers right away.
            if (++offRouteSamples < 3 || recalculating || SystemClock.elapsedRealtime() - lastRecalculation < 25_000) return;
            lastRecalculation = SystemClock.elapsedRealtime();
            recalculating = true;
            // The destination is read on the calling thread, before the worker starts.
            final double destinationLat = (double) get(current, "destLat"), destinationLon = (double) get(current, "destLon");
            final String destinationName = (String) get(current, "destName");
            new Thread(() -> {
                // The blocking network call runs off the main thread. A null result leaves the
                // current route as it is.
                Object replacement = route(lat, lon, destinationLat, destinationLon, destinationName);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // The route is replaced only if the host still holds the same route object
                        // that started this reroute. A route the user chose in the meantime is
                        // never overwritten.
                        if (get(host, "activeRoute") == current && replacement != null) {
                            set(host, "activeRoute", replacement); set(host, "remainKm", get(replacement, "distanceKm"));
                            set(host, "remainMin", get(replacement, "durationMin")); offRouteSamples = 0;
                        }
                    } catch (Exception ignored) {} finally { recalculating = false; }
                });
            }, "route-recalculation").start();
        } catch (Exception ignored) { recalculating = false; }
    }

    /**
     * Lets a two-finger pinch change the map zoom in whole steps. It returns true when the event
     * belongs to a pinch and pan or tap handling should ignore it.
     */
    public static boolean touch(Object a, MotionEvent event) {
        try {
            android.view.View owner = (android.view.View)a;
            ScaleGestureDetector detector = scales.get(a);
            if (detector == null) {
                detector = new ScaleGestureDetector(owner.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    private float carryFactor = 1f;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector gesture) {
                        carryFactor = 1f;
                        // A pinch starts only while the host's downId field equals 20. Otherwise
                        // the detector does not track the gesture.
                        try { return (int)get(a, "downId") == 20; }
                        catch (Exception thrown) { return false; }
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector gesture) {
                        // Scale factors are multiplied together across events. One zoom step is
                        // taken each time the product passes 1.25 or falls below 0.80, and then
                        // the product resets. For example, 1.1 × 1.15 = 1.265 zooms in once.
                        carryFactor *= gesture.getScaleFactor();
                        if (carryFactor > 1.25f || carryFactor < .80f) {
                            zoom(a, carryFactor > 1f ? 1 : -1);
                            carryFactor = 1f;
                        }
                        return true;
                    }
                });
                // The detector is kept per view, so its listener's running factor survives between
                // touch events.
                scales.put(a, detector);
            }

            detector.onTouchEvent(event);
            if (detector.isInProgress()) {
                // Setting dragged marks the gesture as a drag, so lifting the fingers is not read
                // as a tap.
                pinching.put(a, true);
                set(a, "dragged", true);
                return true;
            }
            if (Boolean.TRUE.equals(pinching.get(a))) {
                // Keep pan/tap disabled for straggler pointers after a pinch.
                // The final pointer lift or a cancel releases the gesture.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // The pinch state ends only on the final lift or a cancel. downId is reset so
                    // that no stale pointer id starts a pan.
                    pinching.remove(a);
                    set(a, "downId", -1);
                }
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Changes the saved map_zoom preference by delta through Prefs, whose methods are reached by
     * reflection. The default is 15 and the result is clamped to 6..18. At either limit the call
     * returns without changing anything.
     */
    public static void zoom(Object launcher, int delta) {
        try {
            Context context = ((View) launcher).getContext();
            Class<?> prefs = Class.forName("com.brarifen.pro.Prefs");
            java.lang.reflect.Method read = prefs.getDeclaredMethod("i", Context.class, String.class, int.class);
            java.lang.reflect.Method write = prefs.getDeclaredMethod("put", Context.class, String.class, int.class);
            read.setAccessible(true); write.setAccessible(true);
            int previous = (int) read.invoke(null, context, "map_zoom", 15);
            int next = Math.max(6, Math.min(18, previous + delta));
            if (next == previous) return;

            // The map scale doubles or halves on each zoom step, so the existing
            // pan is scaled by the same factor.
            float factor = (float) Math.pow(2, next - previous);
            set(launcher, "mapPanDx", (float) get(launcher, "mapPanDx") * factor);
            set(launcher, "mapPanDy", (float) get(launcher, "mapPanDy") * factor);
            // The zoom is saved only after both pan offsets have been rescaled, so the next draw
            // sees matching values. For example, going from 15 to 16 turns a 40 px pan into 80 px.
            write.invoke(null, context, "map_zoom", next);
            ((android.view.View)launcher).invalidate();
        } catch (Exception ignored) {}
    }

    /**
     * getDeclaredField only searches the runtime class itself, not its superclasses. A field
     * declared in a parent class throws NoSuchFieldException, and callers treat that as failure.
     */
    static Object get(Object object, String name) throws Exception { Field field = object.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(object); }
    static void set(Object object, String name, Object value) throws Exception { Field field = object.getClass().getDeclaredField(name); field.setAccessible(true); field.set(object, value); }
    /**
     * Looks up a nested class of Net by simple name and calls its no-argument constructor, which
     * may be private.
     */
    static Object create(String name) throws Exception { Class<?> type = Class.forName("com.brarifen.pro.Net$" + name); Constructor<?> ctor = type.getDeclaredConstructor(); ctor.setAccessible(true); return ctor.newInstance(); }
    /**
     * Blocking GET with an 8 s connect timeout and a 10 s read timeout. Any status other than 200
     * throws. The body is read in 8 KB chunks and aborted once it goes past 4,000,000 bytes. It is
     * decoded as UTF-8, and the connection is always closed.
     */
    static String json(String url) throws Exception { HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setRequestProperty("User-Agent", "MyCarPro/2.3 (com.brarifen.pro.trial; Android car launcher)"); try { if (c.getResponseCode()!=200) throw new IOException("HTTP "+c.getResponseCode()); ByteArrayOutputStream o=new ByteArrayOutputStream(); try(InputStream in=c.getInputStream()){byte[] b=new byte[8192]; int r; while ((r=in.read(b))!=-1){o.write(b,0,r); if(o.size()>4_000_000)throw new IOException("Response too large");}} return o.toString("UTF-8"); } finally { c.disconnect(); } }
    /**
     * Builds a Net Place. The fifth constructor argument is always the Asia/Riyadh time zone.
     */
    static Object place(String name, String city, double lat, double lon) throws Exception { Class<?> type = Class.forName("com.brarifen.pro.Net$Place"); Constructor<?> ctor = type.getDeclaredConstructor(String.class, String.class, double.class, double.class, String.class); ctor.setAccessible(true); return ctor.newInstance(name, city, lat, lon, "Asia/Riyadh"); }
    /**
     * Turns Photon GeoJSON features into places. It keeps only country code SA and valid
     * coordinates, where GeoJSON puts longitude first. Names fall back from name to street to
     * city, and nameless features are skipped. The place's city falls back from city to county to
     * state to a generic label.
     */
    public static List<Object> parseSaudi(String json, double originLat, double originLon) throws Exception {
        List<Object> result = new ArrayList<>();
        JSONArray features = new JSONObject(json).getJSONArray("features"); Set<String> seen = new HashSet<>();
        // Duplicates are detected by name plus coordinates rounded to 4 decimals. For example,
        // 24.71364 becomes 247136, so repeats within about 10 m are dropped.
        for (int i=0;i<features.length();i++){JSONObject feature=features.getJSONObject(i), p=feature.getJSONObject("properties"); if(!"SA".equalsIgnoreCase(p.optString("countrycode"))) continue; JSONArray c=feature.getJSONObject("geometry").getJSONArray("coordinates"); double lat=c.getDouble(1), lon=c.getDouble(0); if(!point(lat,lon)) continue; String name=p.optString("name", p.optString("street", p.optString("city",""))); if(name.isEmpty()) continue; String key=name+Math.round(lat*10000)+"/"+Math.round(lon*10000); if(seen.add(key)) result.add(place(name,p.optString("city",p.optString("county",p.optString("state","السعودية"))),lat,lon));}
        // Results are sorted by distance from the origin only when the origin is valid. If
        // reflection fails, the comparator reports a tie.
        if(point(originLat,originLon)) result.sort((a,b)->{try{return Double.compare(distance(originLat,originLon,(double)get(a,"lat"),(double)get(a,"lon")),distance(originLat,originLon,(double)get(b,"lat"),(double)get(b,"lon")));}catch(Exception e){return 0;}});
        return result;
    }
    /**
     * Synchronized on the class, so searches run one at a time, and the 500 ms spacing sleep holds
     * the lock. Queries shorter than 2 characters, and local searches without a valid origin,
     * return an empty list. Every result is a fresh copy, so callers cannot change the cache.
     */
    public static synchronized List<Object> search(String query,boolean national,double originLat,double originLon){
        List<Object> result=new ArrayList<>(); if(query==null||query.trim().length()<2||(!national&&!point(originLat,originLon))) return result;
        try{
            // The cache key rounds the origin to 0.001°, about 110 m. Searching again after a
            // small move reuses the cached list.
            query=query.trim(); String key=national+":"+query+"/"+Math.round(originLat*1000)+"/"+Math.round(originLon*1000); if(searches.containsKey(key)) return new ArrayList<>(searches.get(key));
            // Successive searches are spaced at least 500 ms apart, even when the answer later
            // comes from NearbyPlaces instead of the network.
            long wait=500-(SystemClock.elapsedRealtime()-lastSearch); if(wait>0) Thread.sleep(wait); lastSearch=SystemClock.elapsedRealtime();
            // The bounding box is 400 km for national search and 15 km for local search. The
            // longitude half-width is widened by 1/cos(lat), limited at a cosine of 0.2. For
            // example, at lat 24.7, dLon = 15 / (111 × 0.908) ≈ 0.149°.
            double radiusKm=national?400:15; double dLat=radiusKm/111.0, dLon=radiusKm/(111.0*Math.max(.2,Math.cos(Math.toRadians(originLat))));
            String url="https://photon.komoot.io/api/?limit=30&bbox="+String.format(Locale.US,"%.5f,%.5f,%.5f,%.5f",originLon-dLon,originLat-dLat,originLon+dLon,originLat+dLat)+"&q="+URLEncoder.encode(query,"UTF-8"); if(point(originLat,originLon)) url+=String.format(Locale.US,"&lat=%.5f&lon=%.5f",originLat,originLon);
            // For local queries that NearbyPlaces.filter recognizes, its own search is tried
            // first. If that returns null or throws, the Photon reply is parsed by
            // NearbyPlaces.photon. Every other query is parsed by parseSaudi.
            List<Object> local=null; if(!national&&NearbyPlaces.filter(query)!=null){try{local=NearbyPlaces.search(query,originLat,originLon);}catch(Exception ignored){local=null;}} if(local==null){ String body=json(url); local=!national&&NearbyPlaces.filter(query)!=null?NearbyPlaces.photon(body,query,originLat,originLon):parseSaudi(body,originLat,originLon); }
            // Local results farther than 15 km are removed, and so is any item whose coordinates
            // cannot be read.
            if(!national)local.removeIf(item->{try{return distance(originLat,originLon,(double)get(item,"lat"),(double)get(item,"lon"))>15_000;}catch(Exception e){return true;}});
            // The oldest entry is evicted before a new one is added, so the cache never holds more
            // than 30 entries.
            if(searches.size()>=30){ searches.remove(searches.keySet().iterator().next()); }
            // Empty results are not cached, so the same query goes to the network again next time.
            if(!local.isEmpty()) searches.put(key,local); result=new ArrayList<>(local);
        }catch(Exception ignored){}
        return result;
    }

    /**
     * Decodes an encoded polyline with six-decimal precision. Each value is a zig-zag signed
     * delta, split into 5-bit chunks with 63 added to each. Bit 0x20 means another chunk follows.
     * The result is a list of {lat, lon} pairs, with latitude first.
     */
    static List<double[]> decodePolyline6(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0, lat = 0, lon = 0, length = encoded.length();
        while (index < length) {
            int shift = 0, result = 0, chunk;
            do { chunk = encoded.charAt(index++) - 63; result |= (chunk & 0x1F) << shift; shift += 5; } while (chunk >= 0x20);
            // Zig-zag decoding: an odd raw value is negative, so 3 gives ~1 = -2, and an even raw
            // value halves, so 4 gives 2. The decoded value is added to the running total.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            shift = 0; result = 0;
            do { chunk = encoded.charAt(index++) - 63; result |= (chunk & 0x1F) << shift; shift += 5; } while (chunk >= 0x20);
            lon += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            points.add(new double[]{lat / 1_000_000.0, lon / 1_000_000.0});
        }
        return points;
    }

    /**
     * Tries three routing services in order and returns the first route that has at least two
     * points, or null if all fail. Every call blocks on the network, so this must run off the main
     * thread, as recalculate does.
     */
    public static Object route(double originLat, double originLon, double destinationLat, double destinationLon, String destinationName) {
        if (!point(originLat, originLon) || !point(destinationLat, destinationLon)) return null;
        try {
            String url = String.format(Locale.US, "https://router.project-osrm.org/route/v1/driving/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson&steps=true",
                    originLon, originLat, destinationLon, destinationLat);
            JSONObject response = new JSONObject(json(url));
            if ("Ok".equals(response.optString("code"))) {
                JSONObject first = response.getJSONArray("routes").getJSONObject(0);
                JSONArray coordinates = first.getJSONObject("geometry").getJSONArray("coordinates");
                if (coordinates.length() >= 2) {
                    Object result = create("RouteData");
                    set(result, "destName", destinationName); set(result, "destLat", destinationLat); set(result, "destLon", destinationLon);
                    set(result, "distanceKm", first.getDouble("distance") / 1000.0);
                    set(result, "durationMin", Math.max(1, (int) Math.round(first.getDouble("duration") / 60.0)));
                    List<double[]> points = (List<double[]>) get(result, "points");
                    for (int index = 0; index < coordinates.length(); index++) {
                        JSONArray pair = coordinates.getJSONArray(index);
                        // GeoJSON pairs are [lon, lat] and are swapped here to the {lat, lon}
                        // order used elsewhere.
                        points.add(new double[]{pair.getDouble(1), pair.getDouble(0)});
                    }
                    return result;
                }
            }
        } catch (Exception primary) {
            android.util.Log.w("MyCarRoute", "OSRM: " + primary.getClass().getSimpleName() + ": " + primary.getMessage());
        }

        // Fallback: Valhalla, with Arabic maneuver directions.
        try {
            String url = "https://valhalla1.openstreetmap.de/route?json=" + URLEncoder.encode(String.format(Locale.US,
                    "{\"locations\":[{\"lat\":%.6f,\"lon\":%.6f},{\"lat\":%.6f,\"lon\":%.6f}],\"costing\":\"auto\",\"directions_options\":{\"language\":\"ar-SA\"}}",
                    originLat, originLon, destinationLat, destinationLon), "UTF-8");
            JSONObject response = new JSONObject(json(url));
            if (response.has("trip")) {
                JSONObject trip = response.getJSONObject("trip");
                // The summary length is used directly as kilometres. Unlike the OSRM paths, it is
                // not divided by 1000.
                double distanceKm = trip.getJSONObject("summary").getDouble("length");
                int durationMin = Math.max(1, (int) Math.round(trip.getJSONObject("summary").getDouble("time") / 60.0));
                // Only the first leg's shape is used. With just two locations, the request
                // produces a single leg.
                List<double[]> points = decodePolyline6(trip.getJSONArray("legs").getJSONObject(0).getString("shape"));
                if (points.size() >= 2) {
                    Object result = create("RouteData"); set(result, "destName", destinationName); set(result, "destLat", destinationLat); set(result, "destLon", destinationLon);
                    set(result, "distanceKm", distanceKm); set(result, "durationMin", durationMin); ((List<double[]>) get(result, "points")).addAll(points);
                    return result;
                }
            }
        } catch (Exception fallback) {
            android.util.Log.w("MyCarRoute", "Valhalla: " + fallback.getClass().getSimpleName() + ": " + fallback.getMessage());
        }

        // Last fallback: the OSRM car profile on routing.openstreetmap.de.
        try {
            // Steps are not requested here, unlike the first OSRM request. Only geometry, distance
            // and duration are read.
            String url = String.format(Locale.US, "https://routing.openstreetmap.de/routed-car/route/v1/driving/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson",
                    originLon, originLat, destinationLon, destinationLat);
            JSONObject response = new JSONObject(json(url));
            if ("Ok".equals(response.optString("code"))) {
                JSONObject first = response.getJSONArray("routes").getJSONObject(0);
                JSONArray coordinates = first.getJSONObject("geometry").getJSONArray("coordinates");
                if (coordinates.length() >= 2) {
                    Object result = create("RouteData"); set(result, "destName", destinationName); set(result, "destLat", destinationLat); set(result, "destLon", destinationLon);
                    set(result, "distanceKm", first.getDouble("distance") / 1000.0); set(result, "durationMin", Math.max(1, (int) Math.round(first.getDouble("duration") / 60.0)));
                    List<double[]> points = (List<double[]>) get(result, "points");
                    for (int index = 0; index < coordinates.length(); index++) { JSONArray pair=coordinates.getJSONArray(index); points.add(new double[]{pair.getDouble(1), pair.getDouble(0)}); }
                    return result;
                }
            }
        } catch (Exception ignored) { }
        return null;
    }
    /**
     * Makes a computed route active. The remaining distance and time start from the route totals,
     * classic style is forced both in the field and in Prefs, and simulation is stopped. A null
     * route only shows an error toast. If the host has a dash view, its resetMapPan is called so
     * the map recenters on the route.
     */
    public static void applyRoute(Object activity, Object route, Object ignoredPlace) {
        android.app.Activity host = (android.app.Activity)activity;
        try {
            if (route == null) { Toast.makeText(host, "تعذر حساب مسار على الطرق المسجلة", Toast.LENGTH_SHORT).show(); return; }
            set(activity, "activeRoute", route); set(activity, "remainKm", get(route, "distanceKm"));
            set(activity, "remainMin", get(route, "durationMin")); set(activity, "style", "classic"); set(activity, "simActive", false);
            java.lang.reflect.Method save = Class.forName("com.brarifen.pro.Prefs").getDeclaredMethod("put", Context.class, String.class, String.class);
            save.setAccessible(true); save.invoke(null, host, "style", "classic");
            // resetMapPan is looked up on the dash object's runtime class. If it is missing, the
            // catch below shows the failure toast.
            Object launcher = get(activity, "dash"); if (launcher != null) { java.lang.reflect.Method reset = launcher.getClass().getDeclaredMethod("resetMapPan"); reset.setAccessible(true); reset.invoke(launcher);}
            Toast.makeText(host, "تم حساب المسار الفعلي إلى " + get(route, "destName"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(host, "تعذر بدء المسار", Toast.LENGTH_SHORT).show(); }
    }
}
