/*
 * Keeps one hourly forecast record per 0.05-degree grid cell and paints the row for the current
 * hour onto a host activity through MapSupport fields. refresh shows what is already in memory,
 * then queues work on a single-thread executor: it reads the cell from the mycar_forecast_v1
 * preferences once per process and fetches from the network at throttled intervals. Results come
 * back to the main handler through deliver, which keeps only the newest record per key and applies
 * it if the host still shows weather for that cell. tick limits refresh to once a minute per host,
 * and status returns the label apply last wrote.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline hourly forecast: Open-Meteo with a MET Norway fallback, kept in
 * memory and, when allowed, in shared preferences. A saved hour is used for
 * up to three hours and only within 20 km of where it was fetched.
 */
public final class OfflineForecast {
    /**
     * Runs disk reads and network fetches one at a time, in submission order, so a disk record is
     * always delivered before a fresh fetch queued in the same task.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * In-memory records by grid key. Each record holds lat, lon, fetched, source and rows, and
     * every row is [startMillis, tempC, code, isDay 0 or 1, humidity, wind].
     */
    static final Map<String, JSONObject> records = new HashMap<>();
    /**
     * elapsedRealtime of the last network attempt per key. It is set when a fetch is queued, so
     * failed fetches are throttled too.
     */
    static final Map<String, Long> attempts = new HashMap<>();
    /**
     * Keys with a task in flight. A key is removed through the main handler when its task ends.
     */
    static final Set<String> busy = new HashSet<>();
    /**
     * Per-host wall-clock time of the last tick that called refresh. Weak keys let finished hosts
     * be collected.
     */
    static final WeakHashMap<Object, Long> painted = new WeakHashMap<>();
    static final WeakHashMap<Object, String> labels = new WeakHashMap<>();
    private static final Set<String> loadedFromDisk = new HashSet<>();

    /**
     * rowAt is evaluated before the distance check, so a record with missing rows throws and is
     * only logged. A record saved for a far cell returns without touching the host or its label.
     */
    static void apply(Activity a, JSONObject record, double[] point) {
        try {
            final JSONArray row = rowAt(record, System.currentTimeMillis());
            // Skip records saved for a place more than 20 km away.
            final double distance = MapSupport.distance(point[0], point[1],
                    record.getDouble("lat"), record.getDouble("lon")) / 1000d;
            if (distance > 20) { return; }
            // No row covers the present time, so the host's weather is cleared and the label
            // records that the saved forecast has expired.
            if (row == null) {
                labels.put(a, CarUi.tr(a,
                        "انتهت التوقعات المحفوظة", "Saved forecast expired"));
                MapSupport.set(a, "weather", null);
                return;
            }
            final Object weather = MapSupport.create("Weather");
            MapSupport.set(weather, "tempC", (float) row.getDouble(1));
            MapSupport.set(weather, "code", row.getInt(2));
            MapSupport.set(weather, "day", row.getInt(3) == 1);
            // Slot 0 is always NaN. Slots 1 and 2 carry row fields 4 and 5, which may be NaN when
            // the source lacked them.
            MapSupport.weatherExtras.put(weather, new float[] {
                    Float.NaN,
                    (float) row.optDouble(4, Double.NaN),
                    (float) row.optDouble(5, Double.NaN)});
            MapSupport.set(a, "weather", weather);
            MapSupport.set(a, "weatherAt", record.getLong("fetched"));
            // Storing the current weather identity lets refresh later recognise that the shown
            // weather still belongs to this place.
            MapSupport.set(a, "weatherKey", MapSupport.weatherIdentity(a));
            MapSupport.set(a, "weatherLoading", false);
            // The label shows the fetch time in the device locale and time zone, for example
            // "07/03 14:30".
            final SimpleDateFormat time = new SimpleDateFormat(
                    "dd/MM HH:mm", Locale.getDefault());
            labels.put(a, CarUi.tr(a,
                    "توقع محفوظ · ", "Saved forecast · ")
                    + time.format(new Date(record.getLong("fetched"))));
        } catch (final Exception e) {
            Log.e("MyCarForecast", "apply", e);
        }
    }

    private static void deliver(Activity a, String key,
            JSONObject record, boolean cacheOnly) {
        try {
            final JSONObject current;
            // A disk record is dropped if the user turned the offline cache off after the read was
            // queued. Fresh network records are not subject to this check.
            if (cacheOnly && !UnifiedSettings.prefs(a).getBoolean(
                    "location_offline_cache", true)) {
                return;
            }
            // An existing record is replaced only if it is not newer by fetch time and does not
            // reach further ahead by last row time. Equal values let the incoming record win.
            current = records.get(key);
            if (current != null && current.getLong("fetched")
                    > record.getLong("fetched")) {
                return;
            }
            if (current != null && last(current) > last(record)) {
                return;
            }
            // The record is stored even when the host can no longer show it, so a later refresh
            // finds it in memory.
            records.put(key, record);
            if (a.isDestroyed() || a.isFinishing()
                    || !(Boolean) MapSupport.get(a, "showWeather")) {
                return;
            }
            final double[] now = MapSupport.weatherPoint(a);
            // The host may have moved since the request. The record is applied only if the current
            // point still falls in the same grid cell.
            if (!key(now[0], now[1]).equals(key)) { return; }
            apply(a, record, now);
            a.getWindow().getDecorView().invalidate();
        } catch (final Exception ignored) { }
    }

    /**
     * Tries Open-Meteo first. If its response fails validation, or anything else throws, MET
     * Norway is tried with a new timestamp. Returns null when both fail.
     */
    private static JSONObject fetch(double[] p) {
        try {
            return validate(MapSupport.json(url(p[0], p[1])),
                    p[0], p[1], System.currentTimeMillis());
        } catch (final Exception ignored) { }
        try {
            return met(
                    MapSupport.json(WeatherForecast.url(p[0], p[1])),
                    p[0], p[1], System.currentTimeMillis());
        } catch (final Exception ignored) { return null; }
    }

    /**
     * Rounds to twentieths of a degree, so a cell is about 0.05 degrees on each side. For example,
     * 24.7136, 46.6753 gives 494.272 and 933.506, which round to the key "494_934".
     */
    static String key(double la, double lo) {
        return Math.round(la * 20d) + "_" + Math.round(lo * 20d);
    }

    /**
     * Returns the start time of the final row. A record with no rows throws here, and callers
     * catch that.
     */
    static long last(JSONObject r) throws Exception {
        final JSONArray rows = r.getJSONArray("rows");
        return rows.getJSONArray(rows.length() - 1).getLong(0);
    }

    static JSONObject met(String response, double lat,
            double lon, long fetched) throws Exception {
        // Builds one row per MET timeseries entry.
        final JSONArray series = new JSONObject(response)
                .getJSONObject("properties").getJSONArray("timeseries");
        final JSONArray rows = new JSONArray();
        for (int i = 0; i < series.length(); i++) {
            final JSONObject item = series.getJSONObject(i);
            final long start = WeatherForecast.time(item.getString("time"));
            // The instant is one second past the slot start, so WeatherForecast.parse is asked for
            // a time strictly inside that hour.
            final long at = start + 1_000L;
            try {
                // The whole response is parsed again for every entry.
                final Object forecast = WeatherForecast.parse(response, at);
                final float[] extras = MapSupport.weatherExtra(forecast);
                rows.put(new JSONArray()
                        .put(start).put(((Number)
                                MapSupport.get(forecast, "tempC"))
                                .doubleValue())
                        .put(MapSupport.get(forecast, "code"))
                        .put(((Boolean) MapSupport.get(forecast, "day"))
                                .booleanValue() ? 1 : 0)
                        .put(extras[1]).put(extras[2]));
            } catch (final Exception ignored) { /* skip hours that fail to parse */ }
        }
        // Fewer than two usable hours is treated as a failed fetch, and fetch returns null.
        if (rows.length() < 2) {
            throw new Exception("No fallback forecast");
        }
        return record(lat, lon, fetched, "MET Norway", rows);
    }

    static JSONObject record(double lat, double lon, long fetched,
        String source, JSONArray rows) throws Exception {
        return new JSONObject().put("lat", lat).put("lon", lon)
                .put("fetched", fetched).put("source", source)
                .put("rows", rows);
    }

    /**
     * The announce flag shortens the network throttle from 10 minutes to 30 seconds. Any
     * exception, including a host that is not an Activity or has no usable point yet, ends in the
     * debug log below.
     */
    public static void refresh(Object settingsHost, boolean announce) {
        try {
            final Activity a = (Activity) settingsHost;
            if (!(Boolean) MapSupport.get(settingsHost, "showWeather")) {
                return;
            }
            final double[] point =
                    MapSupport.weatherPoint(settingsHost);
            final String key = key(point[0], point[1]);
            final boolean persist = UnifiedSettings.prefs(a).getBoolean(
                    "location_offline_cache", true);
            final boolean online = WeatherNetwork.online(a);
            final JSONObject cached = records.get(key);
            // A memory record is shown only if the offline cache is enabled or the device is
            // online. With neither, the shown weather and label are cleared.
            if (cached != null && (persist || online)) {
                apply(a, cached, point);
            } else if (
                    MapSupport.weatherIdentity(settingsHost).equals(
                            MapSupport.get(settingsHost, "weatherKey"))
                    && (persist || online)) {
                // Same place and weather still allowed: keep what is shown.
            } else {
                // Clears what is shown because it belongs to another place, or because weather may
                // not be kept at all.
                MapSupport.set(settingsHost, "weather", null);
                labels.remove(settingsHost);
            }
            // A task already running for this cell covers both the disk read and the fetch, so
            // none is queued twice.
            if (busy.contains(key)) { return; }
            // The disk is read at most once per key per process, and only when memory has nothing
            // for the cell.
            final boolean needsDisk = persist && cached == null
                    && !loadedFromDisk.contains(key);
            final long now = SystemClock.elapsedRealtime();
            final Long began = attempts.get(key);
            // For example, a tick 5 minutes after the last attempt does not fetch, but a refresh
            // with announce set does, because 300000 ms is at least 30000 ms.
            final boolean fetch = online
                    && (began == null || now - began
                    >= (announce ? 30_000L : 600_000L));
            if (!needsDisk && !fetch) { return; }
            if (fetch) { attempts.put(key, now); }
            // Marked busy on the calling thread before the task is queued. Only the posted cleanup
            // below removes the mark.
            busy.add(key);
            io.execute(() -> {
                try {
                    final SharedPreferences p = a.getSharedPreferences(
                            "mycar_forecast_v1", Context.MODE_PRIVATE);
                    if (needsDisk) {
                        final String raw = p.getString(key, "");
                        if (!raw.isEmpty()) {
                            final JSONObject stored = new JSONObject(raw);
                            // Delivered with cacheOnly true, so the preference is checked again on
                            // the main thread before the record is used.
                            main.post(() -> deliver(a, key, stored, true));
                        }
                    }
                } catch (final Exception ignored) { }
                if (fetch) {
                    try {
                        final JSONObject fresh = fetch(point);
                        if (fresh != null) {
                            // A fresh record is written to disk only while the offline cache is
                            // enabled. It is delivered to memory either way.
                            if (UnifiedSettings.prefs(a).getBoolean(
                                    "location_offline_cache",
                                    true)) {
                                a.getSharedPreferences("mycar_forecast_v1",
                                        Context.MODE_PRIVATE).edit().putString(
                                                key, fresh.toString())
                                        .apply();
                            }
                            main.post(() -> deliver(a, key, fresh, false));
                        }
                    } finally {
                        // The cleanup runs even if the fetch throws. busy and loadedFromDisk are
                        // updated on the main looper, the same thread deliver runs on.
                        main.post(() -> {
                            busy.remove(key);
                            if (needsDisk) {
                                loadedFromDisk.add(key);
                            }
                        });
                    }
                } else {
                    // Disk-only path: the same cleanup, since no fetch was queued.
                    main.post(() -> {
                        busy.remove(key);
                        if (needsDisk) {
                            loadedFromDisk.add(key);
                        }
                    });
                }
            });
        } catch (final Exception ignored) {
            // Reached when the host is not ready, for example when it has no weather point yet.
            Log.d("MyCarForecast", "Waiting for a usable weather location");
        }
    }

    /**
     * Rows are assumed to be in ascending start order. Returns the last row that has started, if
     * it started no more than 3 hours ago. With rows at 10:00, 11:00 and 12:00, now 11:40 returns
     * the 11:00 row, while now 09:00 or 15:30 returns null.
     */
    static JSONArray rowAt(JSONObject record, long now) throws Exception {
        final JSONArray rows = record.getJSONArray("rows");
        JSONArray active = null;
        for (int i = 0; i < rows.length(); i++) {
            final JSONArray r = rows.getJSONArray(i);
            if (r.getLong(0) > now) { break; }
            active = r;
        }
        return active != null && now - active.getLong(0)
                <= 10_800_000L ? active : null;
    }

    public static String status(Object settingsHost) {
        // The label is written by apply, and refresh removes it when it clears the weather.
        final String remembered = labels.get(settingsHost);
        return remembered == null ? CarUi.tr(((Context) settingsHost),
                "بانتظار تحميل التوقعات",
                "Waiting for forecast") : remembered;
    }

    public static void tick(Object settingsHost) {
        final long now = System.currentTimeMillis();
        final Long last = painted.get(settingsHost);
        // Uses wall-clock time, so a clock change can shorten or lengthen the one-minute gap.
        if (last != null && now - last < 60_000L) { return; }
        painted.put(settingsHost, now);
        refresh(settingsHost, false);
    }

    /**
     * Asks for 10 days of hourly values in UTC with Unix-second timestamps, which is what validate
     * expects: at least 240 rows, each time multiplied by 1000.
     */
    static String url(double lat, double lon) {
        return String.format(Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.5f"
                        + "&longitude=%.5f&hourly=temperature_2m,"
                        + "relative_humidity_2m,wind_speed_10m,weather_code,is_day"
                        + "&forecast_days=10&timezone=UTC"
                        + "&timeformat=unixtime", lat, lon);
    }

    static JSONObject validate(String response, double lat, double lon,
        long fetched) throws Exception {
        final JSONObject hourly = new JSONObject(response).getJSONObject("hourly");
        final JSONArray times = hourly.getJSONArray("time");
        final JSONArray temperature = hourly.getJSONArray(
                "temperature_2m");
        // Ten days of hourly data is 240 entries. Fewer entries, or a temperature array of a
        // different length, rejects the whole response, so fetch falls back to MET Norway.
        if (times.length() < 240
                || temperature.length() != times.length()) {
            throw new Exception("Incomplete ten-day forecast");
        }
        long previous = 0L;
        final JSONArray rows = new JSONArray();
        for (int i = 0; i < times.length(); i++) {
            final long at = times.getLong(i) * 1_000L;
            // Times must strictly increase, which rowAt's early break depends on. The first time
            // must also be after the epoch, because previous starts at 0.
            if (at <= previous) {
                throw new Exception("Unordered forecast");
            }
            final double value = temperature.getDouble(i);
            // Temperatures must be finite and within -90 to 65 °C.
            if (!Double.isFinite(value) || value < -90d || value > 65d) {
                throw new Exception("Invalid temperature");
            }
            // Weather code and day flag are required for every hour, and a missing one throws.
            // Humidity and wind are stored as null when absent and read back as NaN.
            rows.put(new JSONArray().put(at).put(value)
                    .put(hourly.getJSONArray("weather_code").getInt(i))
                    .put(hourly.getJSONArray("is_day").getInt(i))
                    .put(orNull(hourly.getJSONArray("relative_humidity_2m")
                            .optDouble(i, Double.NaN)))
                    .put(orNull(hourly.getJSONArray("wind_speed_10m").optDouble(
                            i, Double.NaN))));
            previous = at;
        }
        return record(lat, lon, fetched, "Open-Meteo", rows);
    }

    private static Object orNull(double v) {
        return Double.isNaN(v) ? JSONObject.NULL : v;
    }
}
