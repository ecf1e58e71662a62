/*
 * Stands in for the place services the app asks: Open-Meteo's geocoding search (the city picker's
 * world search), Nominatim's reverse lookup (the automatic city name), Photon's search and reverse
 * (the nearby-place dialog) and the Overpass interpreter on its two mirrors (the road limit under
 * the car, the place-search fallback). Every answer is worked out from the request against
 * places.json beside this class: cities, named roads with their geometry, and amenity points.
 */
package com.brarifen.web;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Places {
    /** The two Overpass QL forms the app sends: `way(around:R,LAT,LON)[filters];out tags geom;` and `nwr[filters](around:R,LAT,LON);out center tags;`. */
    private static final Pattern QUERY = Pattern.compile(
            "(way|nwr)((?:\\[[^\\]]*\\])*)\\(around:([0-9.]+),(-?[0-9.]+),(-?[0-9.]+)\\)((?:\\[[^\\]]*\\])*);out [a-z ]+;");
    /** One tag filter: [key="value"], [key=value] or [key~"regex"]. */
    private static final Pattern FILTER = Pattern.compile("\\[\"?([\\w:]+)\"?(=|~)\"?([^\"\\]]*)\"?\\]");
    /** Nominatim finds nothing farther than this from a place of the data. */
    private static final double NEAR = 50_000;
    private static final JSONObject DATA = load();

    private Places() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        switch (request.host) {
            case "geocoding-api.open-meteo.com": return "/v1/search".equals(request.path) ? geocode(request) : null;
            case "nominatim.openstreetmap.org": return "/reverse".equals(request.path) ? reverse(request) : null;
            case "photon.komoot.io":
                return "/reverse".equals(request.path) || request.path.matches("/api/?") ? photon(request) : null;
            default: return "/api/interpreter".equals(request.path) ? overpass(request.get("data", "")) : null;
        }
    }

    /** The zone id of the place in places.json nearest to the point (the prayer calendar's zone when none is asked for). */
    static String zone(double lat, double lon) {
        return nearest(lat, lon).optString("zone", "Asia/Riyadh");
    }

    /** Cities whose name in either language holds the typed name, up to count, in the language asked. */
    private static WebStandIn.Reply geocode(WebStandIn.Request request) throws Exception {
        String name = request.get("name", "").trim().toLowerCase(Locale.ROOT);
        boolean ar = "ar".equals(request.get("language", "en"));
        int count = request.query.containsKey("count") ? (int) Math.min(100, request.number("count")) : 10;
        JSONArray cities = DATA.getJSONArray("cities"), results = new JSONArray();
        for (int i = 0; i < cities.length() && results.length() < count && !name.isEmpty(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (!(city.getString("name") + "\n" + city.optString("name_ar")).toLowerCase(Locale.ROOT).contains(name)) continue;
            results.put(new JSONObject().put("id", city.getLong("id")).put("name", local(city, "name", ar))
                    .put("latitude", city.getDouble("lat")).put("longitude", city.getDouble("lon"))
                    .put("feature_code", city.getString("feature")).put("country_code", city.getString("code"))
                    .put("timezone", city.getString("zone")).put("country", local(city, "country", ar))
                    .put("admin1", local(city, "region", ar)));
        }
        JSONObject reply = new JSONObject().put("generationtime_ms", 0.4);
        return WebStandIn.Reply.json(results.length() == 0 ? reply : reply.put("results", results));
    }

    /** The place nearest to lat/lon, named in the language accepted; Nominatim's error when none is near. */
    private static WebStandIn.Reply reverse(WebStandIn.Request request) throws Exception {
        double lat = request.number("lat"), lon = request.number("lon");
        JSONObject city = nearest(lat, lon);
        if (metres(lat, lon, city.getDouble("lat"), city.getDouble("lon")) > NEAR)
            return WebStandIn.Reply.json(new JSONObject().put("error", "Unable to geocode"));
        boolean ar = request.get("accept-language", "en").startsWith("ar");
        String name = local(city, "name", ar);
        return WebStandIn.Reply.json(new JSONObject().put("place_id", city.getLong("id"))
                .put("lat", String.valueOf(city.getDouble("lat"))).put("lon", String.valueOf(city.getDouble("lon")))
                .put("display_name", name + ", " + local(city, "region", ar) + ", " + local(city, "country", ar))
                .put("address", new JSONObject().put("city", name).put("state", local(city, "region", ar))
                        .put("country", local(city, "country", ar)).put("country_code", city.getString("code").toLowerCase(Locale.ROOT))));
    }

    /**
     * Photon: amenity points as GeoJSON features, kept by the osm_tag filters (any of them), the
     * query's words, the box or the reverse radius (km), nearest to lat/lon first, up to limit.
     */
    private static WebStandIn.Reply photon(WebStandIn.Request request) throws Exception {
        boolean reverse = "/reverse".equals(request.path);
        boolean near = request.query.containsKey("lat") && request.query.containsKey("lon");
        double lat = near ? request.number("lat") : 0, lon = near ? request.number("lon") : 0;
        double radius = reverse ? 1000 * Double.parseDouble(request.get("radius", "1")) : Double.MAX_VALUE;
        String[] box = request.get("bbox", "-180,-90,180,90").split(",");
        String[] words = request.get("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<String> tags = new ArrayList<>();
        if (request.rawQuery != null)
            for (String pair : request.rawQuery.split("&"))
                if (pair.startsWith("osm_tag=")) tags.add(URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8));
        List<Integer> found = new ArrayList<>();
        JSONArray amenities = DATA.getJSONArray("amenities");
        for (int i = 0; i < amenities.length(); i++) {
            JSONObject place = amenities.getJSONObject(i);
            double plat = place.getDouble("lat"), plon = place.getDouble("lon");
            String text = String.join("\n", place.getString("name"), place.optString("name:ar"), place.optString("street"),
                    place.optString("district"), place.optString("city")).toLowerCase(Locale.ROOT);
            boolean tagged = tags.isEmpty();
            for (String tag : tags) {
                String[] kv = tag.split(":", 2);
                tagged |= (kv[0].isEmpty() || kv[0].equals("amenity")) && (kv.length == 1 || kv[1].equals(place.getString("amenity")));
            }
            boolean said = true;
            for (String word : words) said &= text.contains(word);
            boolean inside = plon >= Double.parseDouble(box[0]) && plat >= Double.parseDouble(box[1])
                    && plon <= Double.parseDouble(box[2]) && plat <= Double.parseDouble(box[3]);
            if (tagged && said && inside && (!reverse || metres(lat, lon, plat, plon) <= radius)) found.add(i);
        }
        if (near) found.sort(Comparator.comparingDouble(i -> metres(lat, lon,
                amenities.optJSONObject(i).optDouble("lat"), amenities.optJSONObject(i).optDouble("lon"))));
        int limit = (int) Double.parseDouble(request.get("limit", reverse ? "1" : "15"));
        JSONArray features = new JSONArray();
        for (int i : found.subList(0, Math.min(limit, found.size()))) {
            JSONObject place = amenities.getJSONObject(i);
            double plat = place.getDouble("lat"), plon = place.getDouble("lon");
            features.put(new JSONObject().put("type", "Feature")
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(plon).put(plat)))
                    .put("properties", new JSONObject().put("osm_type", "N").put("osm_id", 7_000_001 + i)
                            .put("osm_key", "amenity").put("osm_value", place.getString("amenity"))
                            .put("type", "house").put("name", place.getString("name"))
                            .put("street", place.optString("street")).put("district", place.optString("district"))
                            .put("city", place.optString("city"))
                            .put("countrycode", nearest(plat, plon).getString("code"))));
        }
        return WebStandIn.Reply.json(new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    /**
     * Overpass: roads within R metres of the point (to their nearest segment) with tags and
     * geometry, or amenity points within R metres with their tags, each kept by the query's tag
     * filters; any other query is refused as Overpass refuses one it cannot parse.
     */
    private static WebStandIn.Reply overpass(String query) throws Exception {
        Matcher form = QUERY.matcher(query);
        if (!form.find()) return WebStandIn.Reply.status(400);
        boolean ways = form.group(1).equals("way");
        double around = Double.parseDouble(form.group(3)), lat = Double.parseDouble(form.group(4)), lon = Double.parseDouble(form.group(5));
        List<String[]> filters = new ArrayList<>();
        for (Matcher filter = FILTER.matcher(form.group(2) + form.group(6)); filter.find(); )
            filters.add(new String[] {filter.group(1), filter.group(2), filter.group(3)});
        JSONArray elements = new JSONArray(), items = DATA.getJSONArray(ways ? "roads" : "amenities");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i), tags = new JSONObject();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.matches("geometry|lat|lon"))
                    tags.put(key.matches("street|district|city") ? "addr:" + key.replace("district", "suburb") : key, item.get(key));
            }
            boolean kept = true;
            for (String[] filter : filters) {
                String value = tags.optString(filter[0], null);
                kept &= value != null && (filter[1].equals("=") ? value.equals(filter[2]) : Pattern.compile(filter[2]).matcher(value).find());
            }
            if (!kept) continue;
            if (ways) {
                JSONArray points = item.getJSONArray("geometry"), geometry = new JSONArray();
                double closest = Double.MAX_VALUE;
                for (int p = 0; p < points.length(); p++) {
                    JSONArray point = points.getJSONArray(p);
                    geometry.put(new JSONObject().put("lat", point.getDouble(0)).put("lon", point.getDouble(1)));
                    if (p > 0) closest = Math.min(closest, toSegment(lat, lon, points.getJSONArray(p - 1), point));
                }
                if (closest <= around)
                    elements.put(new JSONObject().put("type", "way").put("id", 4_000_001 + i).put("geometry", geometry).put("tags", tags));
            } else if (metres(lat, lon, item.getDouble("lat"), item.getDouble("lon")) <= around) {
                elements.put(new JSONObject().put("type", "node").put("id", 7_000_001 + i)
                        .put("lat", item.getDouble("lat")).put("lon", item.getDouble("lon")).put("tags", tags));
            }
        }
        return WebStandIn.Reply.json(new JSONObject().put("version", 0.6).put("generator", "Overpass API").put("elements", elements));
    }

    /** Metres from the point to the segment a-b ([lat, lon] each), in a flat frame around the point. */
    private static double toSegment(double lat, double lon, JSONArray a, JSONArray b) throws Exception {
        double scale = Math.cos(Math.toRadians(lat)), metresPerDegree = 111_195;
        double ax = (a.getDouble(1) - lon) * scale, ay = a.getDouble(0) - lat;
        double vx = (b.getDouble(1) - a.getDouble(1)) * scale, vy = b.getDouble(0) - a.getDouble(0);
        double lengthSq = vx * vx + vy * vy;
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, -(ax * vx + ay * vy) / lengthSq));
        return Math.hypot(ax + vx * t, ay + vy * t) * metresPerDegree;
    }

    /** Great-circle metres between two points. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static JSONObject nearest(double lat, double lon) {
        JSONArray cities = DATA.optJSONArray("cities");
        JSONObject best = null;
        double bestMetres = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.optJSONObject(i);
            double away = metres(lat, lon, city.optDouble("lat"), city.optDouble("lon"));
            if (away < bestMetres) { bestMetres = away; best = city; }
        }
        return best;
    }

    /** The field in Arabic when asked and given, else as it is. */
    private static String local(JSONObject item, String key, boolean ar) {
        return ar && item.has(key + "_ar") ? item.optString(key + "_ar") : item.optString(key);
    }

    private static JSONObject load() {
        try {
            return WebStandIn.data("places.json");
        } catch (Exception e) {
            throw new IllegalStateException("places.json", e);
        }
    }
}
