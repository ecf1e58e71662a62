/*
 * Finds places within 15 km of a location. search builds a Photon request: a reverse lookup when
 * the query is empty, otherwise a forward search limited to a box. It fetches the request through
 * fetchJson and parses it with parsePhoton. With an empty query, if Photon fails or yields
 * nothing, it retries with an Overpass query over the same radius and category. Both parsers pass
 * candidates through add, which filters by coordinates, category and distance, and then through
 * finish, which sorts by distance and drops duplicates. cancel may run on another thread; it sets
 * a flag that every step checks and disconnects the connection currently open.
 */
package com.brarifen.pro;

import android.location.Location;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Nearby place search against Photon, with an Overpass fallback for category browsing. */
final class PlaceSearchData {
    /**
     * The category argument indexes this array. Category 0 means all amenities, so the empty first
     * entry is never used as a tag. Category 2 also gets extra name or religion filtering in the
     * parsers.
     */
    static final String[] TAGS = {"", "fuel", "place_of_worship", "hospital", "restaurant"};

    static final class Place {
        final String name;
        final String detail;
        final String kind;
        final double lat;
        final double lon;

        Place(String name, String detail, String kind, double lat, double lon) {
            this.name = name;
            this.detail = detail;
            this.kind = kind;
            this.lat = lat;
            this.lon = lon;
        }

        /**
         * Straight-line distance in metres from here, used both for the 15000 m cutoff in add and
         * for sorting in finish.
         */
        float distance(Location here) {
            float[] out = new float[1];
            Location.distanceBetween(here.getLatitude(), here.getLongitude(), lat, lon, out);
            return out[0];
        }
    }

    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    /**
     * The flag is set first, so fetchJson refuses to start even when no connection exists yet. The
     * field is read once into a local because fetchJson may clear it concurrently. Disconnecting
     * makes a blocked connect or read fail.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    /**
     * A failed query search, or any failure after cancel, is rethrown. With an empty query, a
     * Photon failure is swallowed and Overpass is tried. category must be a valid index into TAGS.
     * For the box, the half-span is 15000/111320 ≈ 0.1347 degrees of latitude; at latitude 60 the
     * cosine is 0.5, so the longitude half-span doubles to about 0.2695.
     */
    @SuppressWarnings("JdkObsolete")
    List<Place> search(String query, int category, Location here) throws Exception {
        String near = String.format(Locale.US, "lat=%.7f&lon=%.7f", here.getLatitude(), here.getLongitude());
        String tag = category == 0 ? "" : "&osm_tag=amenity:" + TAGS[category];
        String url;
        if (query.isEmpty()) {
            // With no query and no category, every amenity tag is appended, so the reverse lookup
            // returns any of the four kinds.
            if (category == 0) for (int i = 1; i < TAGS.length; i++) tag += "&osm_tag=amenity:" + TAGS[i];
            url = "https://photon.komoot.io/reverse?" + near + "&radius=15&limit=30" + tag;
        } else {
            // 15 km in degrees of latitude; the longitude span is widened by latitude.
            double degrees = 15000.0 / 111_320.0;
            // The cosine is floored at 0.1, so near the poles the longitude span stays finite (at
            // most ten times the latitude span). Each edge is clamped to valid coordinate ranges.
            String box = String.format(Locale.US, "&bbox=%.7f,%.7f,%.7f,%.7f",
                    Math.max(-180, here.getLongitude() - degrees / Math.max(0.1, Math.cos(Math.toRadians(here.getLatitude())))),
                    Math.max(-90, here.getLatitude() - degrees),
                    Math.min(180, here.getLongitude() + degrees / Math.max(0.1, Math.cos(Math.toRadians(here.getLatitude())))),
                    Math.min(90, here.getLatitude() + degrees));
            url = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(query, "UTF-8") + "&" + near + box + "&limit=30" + tag;
        }
        List<Place> results;
        try {
            results = parsePhoton(fetchJson(url), here, category);
        } catch (Exception failure) {
            // Without a query, a Photon failure falls through to Overpass below.
            if (!query.isEmpty() || cancelled) throw failure;
            results = Collections.emptyList();
        }
        // Runs only for empty queries that produced no usable places, including after a swallowed
        // Photon failure; a cancel skips it.
        if (query.isEmpty() && results.isEmpty() && !cancelled) {
            String filter = category == 0
                    ? "[amenity~\"^(fuel|place_of_worship|hospital|restaurant)$\"]"
                    : "[amenity=\"" + TAGS[category] + "\"]";
            // nwr covers nodes, ways and relations within 15000 m. "out center" gives non-node
            // elements a center point, which parseOverpass reads.
            String data = String.format(Locale.US,
                    "[out:json][timeout:8];nwr%s(around:15000,%.7f,%.7f);out center tags;",
                    filter, here.getLatitude(), here.getLongitude());
            results = parseOverpass(fetchJson("https://overpass-api.de/api/interpreter?data="
                    + URLEncoder.encode(data, "UTF-8")), here, category);
        }
        return results;
    }

    /**
     * The connection is published so cancel can disconnect it, and the finally block clears it
     * only if no newer connection replaced it. Cancellation is checked before opening, before
     * waiting for the status, and after every read chunk. Any non-200 status becomes an
     * IOException, and bodies over 2 MiB are rejected.
     */
    private String fetchJson(String url) throws Exception {
        if (cancelled) throw new java.io.InterruptedIOException();
        HttpURLConnection next = (HttpURLConnection) new URL(url).openConnection();
        connection = next;
        next.setConnectTimeout(5000);
        next.setReadTimeout(10000);
        next.setRequestProperty("User-Agent", "MyCarPro/2.4.11 nearby-search");
        try {
            if (cancelled) throw new java.io.InterruptedIOException();
            int status = next.getResponseCode();
            if (status != 200) throw new java.io.IOException("Search unavailable");
            try (InputStream input = next.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int r;
                // The deadline is only checked after a read returns, so a single stalled read is
                // bounded by the 10 s read timeout instead.
                long deadline = SystemClock.elapsedRealtime() + 12000L;
                while ((r = input.read(buffer)) != -1) {
                    if (cancelled || Thread.currentThread().isInterrupted()
                            || SystemClock.elapsedRealtime() > deadline) {
                        throw new java.io.InterruptedIOException();
                    }
                    if (out.size() + r > 2 * 1024 * 1024) throw new java.io.IOException("Search response too large");
                    out.write(buffer, 0, r);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            next.disconnect();
            if (connection == next) connection = null;
        }
    }

    /**
     * Falls back from district to street to city, and yields an empty string when none is present.
     */
    private static String detail(JSONObject properties) {
        return properties.optString("district", properties.optString("street",
                properties.optString("city", "")));
    }

    /**
     * Photon coordinates are in GeoJSON order, longitude first, so index 1 is latitude. For
     * category 2 a name must also match the pattern after lowercasing, on top of the tag check in
     * add.
     */
    @SuppressWarnings("JdkObsolete")
    static List<Place> parsePhoton(String body, Location here, int category) throws Exception {
        org.json.JSONArray features = new JSONObject(body).getJSONArray("features");
        List<Place> results = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject properties = feature.getJSONObject("properties");
            org.json.JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
            String kind = properties.optString("osm_value");
            if (category != 2 || properties.optString("name").toLowerCase(Locale.ROOT)
                    .matches(".*(مسجد|جامع|mosque|masjid|muslim).*")) {
                add(results, properties.optString("name"), detail(properties), kind,
                        coordinates.getDouble(1), coordinates.getDouble(0), here, category);
            }
        }
        return finish(results, here);
    }

    @SuppressWarnings("JdkObsolete")
    static List<Place> parseOverpass(String body, Location here, int category) throws Exception {
        org.json.JSONArray elements = new JSONObject(body).getJSONArray("elements");
        List<Place> results = new ArrayList<>();
        for (int i = 0; i < elements.length(); i++) {
            JSONObject item = elements.getJSONObject(i), tags = item.optJSONObject("tags");
            // Nodes carry lat and lon directly, while ways and relations use their center object.
            // Elements lacking tags or any point are skipped.
            JSONObject point = item.has("lat") ? item : item.optJSONObject("center");
            if (tags == null || point == null) continue;
            String religion = tags.optString("religion");
            // For category 2, elements with a religion tag other than muslim are dropped; elements
            // without a religion tag are kept.
            if (category == 2 && !religion.isEmpty() && !religion.equals("muslim")) continue;
            add(results, tags.optString("name:ar", tags.optString("name")),
                    tags.optString("addr:suburb", tags.optString("addr:street", tags.optString("addr:city"))),
                    tags.optString("amenity"), point.optDouble("lat"), point.optDouble("lon"), here, category);
        }
        return finish(results, here);
    }

    /**
     * Rejects non-finite or out-of-range coordinates, kinds that differ from the chosen category's
     * tag, unnamed places when browsing all categories, and anything farther than 15000 m.
     */
    private static void add(List<Place> output, String name, String detail, String kind,
                            double lat, double lon, Location here, int category) {
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) return;
        if (category != 0 && !TAGS[category].equals(kind)) return;
        if (category == 0 && name.isEmpty()) return;
        Place place = new Place(name, detail, kind, lat, lon);
        if (place.distance(here) <= 15000f) output.add(place);
    }

    /**
     * Sorts in place by distance, then keeps the first place for each name plus coordinates
     * rounded to five decimals (about a metre of latitude), so the nearest copy survives.
     */
    @SuppressWarnings("JdkObsolete")
    private static List<Place> finish(List<Place> input, Location here) {
        Collections.sort(input, (a, b) -> Float.compare(a.distance(here), b.distance(here)));
        HashSet<String> seen = new HashSet<>();
        List<Place> cleaned = new ArrayList<>();
        for (Place place : input) {
            String key = place.name + String.format(Locale.US, "%.5f,%.5f", place.lat, place.lon);
            if (seen.add(key)) cleaned.add(place);
        }
        return cleaned;
    }
}
