/*
 * Holds city records and the ways to find them: a bundled Saudi list loaded once and cached, a
 * world search through an HTTP geocoding service, and filter for matching in memory. Every City is
 * checked when built and keeps a normalized search string, and normalize is applied to queries
 * too, so matching ignores case, accents and common Arabic letter variants. select stores the
 * chosen city in the mycar_pro preferences as the custom city.
 */
package com.brarifen.pro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** City data, search and selection. */
public final class CityDirectory {

    /**
     * Every term must appear as a substring of the city's search text: "al ula" splits into "al"
     * and "ula", and a city matches only if it contains both. An empty query returns the same list
     * instance.
     */
    static List<City> filter(List<City> source, String query) {
        String needle = normalize(query);
        if (needle.isEmpty()) return source;
        // Terms are split on whitespace, the Arabic comma and the Latin comma.
        String[] terms = needle.split("[\\s،,]+");
        ArrayList<City> result = new ArrayList<>();
        for (City city : source) {
            boolean match = true;
            for (String term : terms) {
                if (!city.search.contains(term)) {
                    match = false;
                    break;
                }
            }
            if (match) result.add(city);
        }
        return result;
    }

    /**
     * Only the first 50 results are looked at and only feature codes starting with PPL are kept;
     * rows rejected by City are dropped, repeated ids are ignored, and a row missing name,
     * latitude or longitude throws from the whole call.
     */
    static List<City> parseWorld(String body) throws Exception {
        JSONArray rows = new JSONObject(body).optJSONArray("results");
        ArrayList<City> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (rows == null) return result;
        for (int i = 0; i < Math.min(50, rows.length()); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!row.optString("feature_code").startsWith("PPL")) continue;
            JSONObject city = new JSONObject()
                    .put("id", String.valueOf(row.optLong("id")))
                    .put("name", row.getString("name"))
                    .put("en", row.getString("name"))
                    .put("lat", row.getDouble("latitude"))
                    .put("lon", row.getDouble("longitude"))
                    .put("tz", row.optString("timezone"))
                    .put("country", row.optString("country_code"))
                    .put("region", row.optString("admin1") + " · " + row.optString("country"));
            try {
                City parsed = new City(city);
                if (seen.add(parsed.id)) result.add(parsed);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static final class City {
        final String id;
        final String name;
        final String en;
        final String region;
        final String zone;
        final String country;
        final double lat;
        final double lon;
        final String search;

        /**
         * Construction throws when the name is blank, coordinates are non-finite or out of range,
         * or the time zone isn't a known TimeZone id; a missing id becomes "" and a missing
         * English name falls back to name.
         */
        City(JSONObject row) throws Exception {
            id = row.optString("id");
            name = row.getString("name");
            en = row.optString("en", name);
            region = row.optString("region");
            zone = row.getString("tz");
            country = row.getString("country");
            lat = row.getDouble("lat");
            lon = row.getDouble("lon");
            if (name.trim().isEmpty() || !Double.isFinite(lat) || !Double.isFinite(lon)
                    || lat < -90 || lat > 90 || lon < -180 || lon > 180
                    || !ZONES.contains(zone)) {
                throw new Exception("Invalid city");
            }
            // Aliases take part only in search, not in any stored field.
            search = normalize(name + " " + en + " " + region + " "
                    + country + " " + row.optString("aliases"));
        }

        /**
         * The language preference is read on every call, so the label follows a language change
         * without rebuilding the city.
         */
        String label(Context context) {
            return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                    .getString("lang", "ar").equals("en") ? en : name;
        }
    }
    /**
     * Volatile so the unlocked read in saudi(context) sees a fully built list.
     */
    static volatile List<City> saudi;

    static final Set<String> ZONES = new HashSet<>(
            Arrays.asList(TimeZone.getAvailableIDs()));

    /**
     * NFD plus removing combining marks strips Latin accents and Arabic diacritics; alef forms
     * become bare alef, alef maqsura becomes ya, ta marbuta becomes ha, and tatweel is removed, so
     * "أبها" and "ابها" match.
     */
    static String normalize(String value) {
        String text = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
                .replace('ى', 'ي').replace('ة', 'ه').replace("ـ", "");
        return text.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Throws before writing any chunk that would push the total past limit, always closes input,
     * and decodes the bytes as UTF-8.
     */
    static String read(InputStream input, int limit) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream out =
                new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (out.size() + read > limit) throw new IOException("Response too large");
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Checked once without locking and again inside the lock so only one thread parses the asset;
     * an invalid row throws, nothing is cached, and the next call tries again.
     */
    static List<City> saudi(Context context) throws Exception {
        List<City> cached = saudi;
        if (cached != null) return cached;
        synchronized (CityDirectory.class) {
            if (saudi != null) return saudi;
            JSONArray rows = new JSONArray(read(
                    context.getAssets().open("saudi_places_v1.json"), 3_145_728));
            ArrayList<City> result = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) result.add(new City(rows.getJSONObject(i)));
            saudi = Collections.unmodifiableList(result);
            return saudi;
        }
    }

    /**
     * Stores the label in the current language plus both names, so the city can be shown in either
     * language later; coordinates are saved as strings.
     */
    static void select(Context context, City city) {
        context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit()
                .putString("city", "custom").putString("manual_weather_city", "custom")
                .putString("city_custom_name", city.label(context))
                .putString("city_custom_name_ar", city.name)
                .putString("city_custom_name_en", city.en)
                .putString("city_custom_lat", Double.toString(city.lat))
                .putString("city_custom_lon", Double.toString(city.lon))
                .putString("city_custom_tz", city.zone)
                .putString("city_custom_country", city.country)
                .putString("city_custom_id", city.id).apply();
    }

    /**
     * Blocking network call, so it belongs off the main thread; a trimmed query outside 2 to 120
     * characters throws IllegalArgumentException, any status other than 200 throws IOException,
     * and the response body is capped at 1 MiB.
     */
    static List<City> world(String query) throws Exception {
        String text = query.trim();
        if (text.length() < 2 || text.length() > 120) {
            throw new IllegalArgumentException("City query length");
        }
        URL url = new URL("https://geocoding-api.open-meteo.com/v1/search?count=50&language=ar"
                + "&format=json&name=" + URLEncoder.encode(text, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(6_000);
        connection.setRequestProperty("User-Agent", "MyCarPro/2.4.9");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("City service unavailable");
            }
            return parseWorld(read(connection.getInputStream(), 1_048_576));
        } finally {
            // The connection is always released, even when reading or parsing throws.
            connection.disconnect();
        }
    }
}
