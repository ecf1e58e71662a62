/*
 * Finds nearby amenities for a short list of query keywords and returns them as place objects.
 * filter maps the query to an Overpass tag filter; search first asks the Photon reverse endpoint
 * through photon, and if that request or its parsing throws, it asks two Overpass mirrors in order
 * and parses their reply with parse. Both paths keep only the requested amenity type near the
 * given coordinates.
 */
package com.brarifen.pro;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NearbyPlaces {

    /**
     * Returns null for any query outside the listed keywords, so search returns null and makes no
     * request. The gas and restaurant forms must match the whole lowercased query.
     */
    static String filter(String q) {
        q = q.toLowerCase(Locale.ROOT);
        if (q.contains("مسجد") || q.contains("mosque")) return "[amenity=place_of_worship][religion=muslim]";
        if (q.contains("وقود") || q.contains("fuel") || q.equals("gas")) return "[amenity=fuel]";
        if (q.contains("مستشفى") || q.contains("hospital")) return "[amenity=hospital]";
        if (q.equals("مطعم") || q.equals("restaurant")) return "[amenity=restaurant]";
        return null;
    }

    static List<Object> search(String query, double lat, double lon) throws Exception {
        String f = filter(query);
        if (f == null) return null;
        String amenity = f.contains("fuel") ? "fuel"
                : f.contains("hospital") ? "hospital"
                : f.contains("restaurant") ? "restaurant" : "place_of_worship";
        try {
            // A tighter radius is tried first. An empty result at 15 is still returned, so
            // Overpass is reached only when a Photon request or parse throws.
            for (int radius : new int[]{5, 15}) {
                List<Object> direct = photon(MapSupport.json(String.format(Locale.US,
                        "https://photon.komoot.io/reverse?lat=%.6f&lon=%.6f&radius=%d&limit=30&osm_tag=amenity:%s",
                        lat, lon, radius, amenity)), query, lat, lon);
                if (!direct.isEmpty() || radius == 15) return direct;
            }
        } catch (Exception ignored) {
            // Falls through to Overpass.
        }
        // Overpass searches nodes, ways and relations within 15000 m; "out center" gives non-point
        // elements a center used by parse.
        String encoded = URLEncoder.encode(String.format(Locale.US,
                "[out:json][timeout:8];nwr%s(around:15000,%.6f,%.6f);out center tags;", f, lat, lon), "UTF-8");
        Exception last = null;
        for (String endpoint : new String[]{
                "https://overpass-api.de/api/interpreter?data=",
                "https://overpass.kumi.systems/api/interpreter?data="}) {
            try { return parse(MapSupport.json(endpoint + encoded), lat, lon); }
            catch (Exception e) { last = e; }
        }
        // When both mirrors fail, the second mirror's error is thrown.
        throw last;
    }

    /**
     * Filters the feature list by amenity key and value, then hands the reduced document to
     * MapSupport.parseSaudi. Places of worship are kept only when their name contains one of the
     * listed words.
     */
    static List<Object> photon(String json, String query, double lat, double lon) throws Exception {
        JSONObject data = new JSONObject(json);
        JSONArray all = data.getJSONArray("features");
        JSONArray kept = new JSONArray();
        String f = filter(query);
        String amenity = f.contains("fuel") ? "fuel"
                : f.contains("hospital") ? "hospital"
                : f.contains("restaurant") ? "restaurant" : "place_of_worship";
        for (int i = 0; i < all.length(); i++) {
            JSONObject feature = all.getJSONObject(i);
            JSONObject props = feature.getJSONObject("properties");
            if (!"amenity".equals(props.optString("osm_key")) || !amenity.equals(props.optString("osm_value")))
                continue;
            if (amenity.equals("place_of_worship")) {
                String name = props.optString("name", "").toLowerCase(Locale.ROOT);
                if (!name.contains("مسجد") && !name.contains("جامع") && !name.contains("mosque") && !name.contains("masjid"))
                    continue;
            }
            kept.put(feature);
        }
        data.put("features", kept);
        return MapSupport.parseSaudi(data.toString(), lat, lon);
    }

    static List<Object> parse(String json, double lat, double lon) throws Exception {
        JSONArray el = new JSONObject(json).getJSONArray("elements");
        List<Object> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < el.length(); i++) {
            JSONObject item = el.getJSONObject(i);
            JSONObject tags = item.optJSONObject("tags");
            // Nodes carry their own lat and lon; other elements use the center object.
            JSONObject point = item.has("lat") ? item : item.optJSONObject("center");
            if (tags == null || point == null) continue;
            double plat = point.optDouble("lat", Double.NaN), plon = point.optDouble("lon", Double.NaN);
            if (!Double.isFinite(plat) || !Double.isFinite(plon) || MapSupport.distance(lat, lon, plat, plon) > 15_000)
                continue;
            // The name:ar tag is preferred over name; entries without a usable name are dropped.
            String name = tags.optString("name:ar", tags.optString("name", ""));
            if (name.trim().isEmpty()) continue;
            // Rounding to four decimals merges duplicates; 24.71234, 46.67567 gives the key parts
            // 247123 and 466757.
            String key = name + ":" + Math.round(plat * 10000) + ":" + Math.round(plon * 10000);
            if (!seen.add(key)) continue;
            String address = tags.optString("addr:street", tags.optString("addr:city", ""));
            out.add(MapSupport.place(name, address, plat, plon));
        }
        // Sorts nearest first; a comparison that throws counts as equal.
        out.sort((a, b) -> {
            try {
                return Double.compare(
                        MapSupport.distance(lat, lon, (double) MapSupport.get(a, "lat"), (double) MapSupport.get(a, "lon")),
                        MapSupport.distance(lat, lon, (double) MapSupport.get(b, "lat"), (double) MapSupport.get(b, "lon")));
            } catch (Exception e) { return 0; }
        });
        // At most 30 places are returned.
        return out.size() > 30 ? new ArrayList<>(out.subList(0, 30)) : out;
    }
}
