/*
 * The launcher's network entry points and the records they return. Most members hand on to the
 * code that already talks to each service: weather to MapSupport.currentWeather (met.no, then
 * Open-Meteo), place search to MapSupport.search (Photon, with NearbyPlaces for amenity words),
 * routing to MapSupport.route (OSRM, Valhalla, then the OSRM car profile), the desert radar to
 * MapSupport.desert (Overpass) and its offline table, and the reverse city name to Nominatim read
 * by CityLocation.reverseName. Speed limits ask Overpass for the motor roads around a fix and read
 * the nearest way's posted limit for the direction of travel through OsmLimits, and the IP place
 * comes from ipapi.co. Every network call blocks, so callers run them off the main thread. A
 * failure throws (weather), gives null or an empty list, or, for the desert radar, the offline
 * table's answer. MapSupport builds Weather, RouteData, DesertRadar and Place by reflection, so
 * their constructors and field names stay as they are.
 */
package com.brarifen.pro;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Net {
    private Net() {}

    /** A search result or located city; sub is the district, street or region under its name. */
    static final class Place {
        String name;
        String sub;
        double lat;
        double lon;
        String tz;

        Place(String name, String sub, double lat, double lon, String tz) {
            this.name = name;
            this.sub = sub;
            this.lat = lat;
            this.lon = lon;
            this.tz = tz;
        }
    }

    /** A driving route: {lat, lon} points in order, its totals and the destination. */
    static final class RouteData {
        String destName = "";
        double destLat, destLon;
        double distanceKm;
        int durationMin;
        final List<double[]> points = new ArrayList<>();
        /** Road names along the route with the limit of each at the same index. */
        final List<String> roadNames = new ArrayList<>();
        final List<Integer> roadLimits = new ArrayList<>();
    }

    /** The road under a fix: its posted limit in km/h (-1 when none) and its name. */
    static final class RoadInfo {
        final int limitKmh;
        final String roadName;

        RoadInfo(int limitKmh, String roadName) {
            this.limitKmh = limitKmh;
            this.roadName = roadName;
        }
    }

    /** Current weather: temperature in °C, a WMO weather code and whether it is daytime. */
    static final class Weather {
        float tempC;
        int code;
        boolean day;
    }

    /**
     * The nearest communications tower and natural landmark: name, position, distance in km,
     * initial bearing in degrees and a compass label for each.
     */
    static final class DesertRadar {
        String towerName = "", landmarkName = "";
        double towerLat, towerLon, towerDistKm;
        double landmarkLat, landmarkLon, landmarkDistKm;
        float towerBearing, landmarkBearing;
        String towerDir = "", landmarkDir = "";
    }

    /** Overpass mirrors, in the order MapSupport.desert tries them. */
    static final String[] OVERPASS = {"https://overpass-api.de/api/interpreter?data=",
            "https://overpass.private.coffee/api/interpreter?data="};

    /** Throws when both weather sources fail or their replies are stale or out of range. */
    static Weather weather(double lat, double lon) throws Exception {
        return (Weather) MapSupport.currentWeather(lat, lon);
    }

    /**
     * national widens the search from 15 km around the origin to 400 km; an empty list means no
     * match or no answer.
     */
    static List<Place> searchPlaces(String query, boolean national, double lat, double lon) {
        List<Place> places = new ArrayList<>();
        for (Object found : MapSupport.search(query, national, lat, lon)) places.add((Place) found);
        return places;
    }

    static RouteData fetchRoute(double fromLat, double fromLon, double toLat, double toLon, String name) {
        return (RouteData) MapSupport.route(fromLat, fromLon, toLat, toLon, name);
    }

    static DesertRadar fetchDesertRadar(double lat, double lon) {
        return (DesertRadar) MapSupport.desert(lat, lon);
    }

    /** Works offline from MapSupport's fixed table of desert landmarks and towers. */
    static DesertRadar buildInstantDesertRadar(double lat, double lon) {
        return (DesertRadar) MapSupport.buildRealDesertRadar(lat, lon);
    }

    /** Five decimals (about a metre) with a dot whatever the device language. */
    static String formatCoords(double lat, double lon) {
        return MapSupport.clean(String.format(Locale.US, "%.5f, %.5f", lat, lon));
    }

    /**
     * Asks Nominatim for the city, town, village or hamlet at the point, in Arabic; null when the
     * answer is missing, far from the point or unreachable.
     */
    static String reverseGeocodeCity(double lat, double lon) {
        if (!MapSupport.point(lat, lon)) return null;
        try {
            return CityLocation.reverseName(MapSupport.json(String.format(Locale.US,
                    "https://nominatim.openstreetmap.org/reverse?format=json&lat=%.5f&lon=%.5f"
                            + "&zoom=10&accept-language=ar", lat, lon)), lat, lon);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An Arabic name is kept. Any other name (an English one from a network lookup, or none) gives
     * way to the Arabic name of a listed city within 25 km of the point.
     */
    static String localizeCityName(String name, double lat, double lon) {
        String given = name == null ? "" : name.trim();
        if (given.matches(".*[\\u0600-\\u06FF].*") || !MapSupport.point(lat, lon)) return given;
        Data.City near = Data.nearest(lat, lon);
        return MapSupport.distance(lat, lon, near.lat, near.lon) <= 25_000 ? near.name : given;
    }

    /** The approximate place of the device's internet address; null when it cannot be had. */
    static Place fetchIpPlace() {
        try {
            return parseIpPlace(MapSupport.json("https://ipapi.co/json/"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads an ipapi.co reply: city, region, latitude, longitude and timezone. An error reply, a
     * blank city or an invalid point gives null; an unknown zone gives the device's zone.
     */
    static Place parseIpPlace(String body) throws Exception {
        JSONObject reply = new JSONObject(body);
        String city = reply.optString("city").trim();
        double lat = reply.optDouble("latitude", Double.NaN), lon = reply.optDouble("longitude", Double.NaN);
        if (reply.optBoolean("error") || city.isEmpty() || !MapSupport.point(lat, lon)) return null;
        String zone = reply.optString("timezone");
        if (!CityDirectory.ZONES.contains(zone)) zone = TimeZone.getDefault().getID();
        return new Place(city, reply.optString("region", reply.optString("country_name")), lat, lon, zone);
    }

    /**
     * Looks up the motor roads within reach of the fix (twice its accuracy, 25 to 80 m) on each
     * Overpass mirror in turn; null when no mirror gives a road with a posted limit.
     */
    static RoadInfo roadInfo(double lat, double lon, float bearing, float accuracy) {
        if (!MapSupport.point(lat, lon)) return null;
        int radius = Math.round(Float.isFinite(accuracy) ? Math.max(25f, Math.min(80f, accuracy * 2f)) : 25f);
        String query = String.format(Locale.US, "[out:json][timeout:8];way(around:%d,%.6f,%.6f)"
                + "[highway~\"^(motorway|trunk|primary|secondary|tertiary|unclassified|residential"
                + "|living_street|service|road|motorway_link|trunk_link|primary_link|secondary_link"
                + "|tertiary_link)$\"];out tags geom;", radius, lat, lon);
        for (String endpoint : OVERPASS) {
            try {
                return parseRoad(MapSupport.json(endpoint + URLEncoder.encode(query, "UTF-8")), lat, lon, bearing);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Reads an Overpass "out tags geom" reply, which OsmLimits must accept as holding a posted
     * limit. The way with the segment nearest to the fix is the road. Travel is forward along it
     * when the bearing is within 90° of that segment's direction, or always one way on a one-way
     * road; the limit for that direction comes from OsmLimits.posted, the name from name:ar, then
     * name, then ref.
     */
    static RoadInfo parseRoad(String body, double lat, double lon, float bearing) throws Exception {
        JSONObject response = new JSONObject(body);
        OsmLimits.requirePostedLimit(response);
        JSONArray elements = response.getJSONArray("elements");
        JSONObject road = null;
        double nearest = Double.MAX_VALUE;
        boolean forward = true;
        double scale = Math.cos(Math.toRadians(lat));
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            JSONArray geometry = element == null ? null : element.optJSONArray("geometry");
            if (geometry == null || element.optJSONObject("tags") == null) continue;
            for (int node = 1; node < geometry.length(); node++) {
                JSONObject a = geometry.getJSONObject(node - 1), b = geometry.getJSONObject(node);
                // A flat frame around the fix, as in MapSupport.progress: longitude shrunk by
                // cos(lat), the nearest point clamped to the segment.
                double px = (a.getDouble("lon") - lon) * scale, py = a.getDouble("lat") - lat;
                double vx = (b.getDouble("lon") - a.getDouble("lon")) * scale, vy = b.getDouble("lat") - a.getDouble("lat");
                double lengthSq = vx * vx + vy * vy;
                double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, -(px * vx + py * vy) / lengthSq));
                double distance = Math.hypot(px + vx * t, py + vy * t);
                if (distance < nearest) {
                    nearest = distance;
                    road = element;
                    float along = MapSupport.bearing(a.getDouble("lat"), a.getDouble("lon"), b.getDouble("lat"), b.getDouble("lon"));
                    float turn = Math.abs(((bearing - along) % 360f + 540f) % 360f - 180f);
                    forward = !Float.isFinite(bearing) || turn <= 90f;
                }
            }
        }
        if (road == null) return null;
        JSONObject tags = road.getJSONObject("tags");
        String oneway = tags.optString("oneway");
        if ("yes".equals(oneway) || "1".equals(oneway) || "true".equals(oneway)) forward = true;
        else if ("-1".equals(oneway)) forward = false;
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, tags.optString(key));
        }
        String name = tags.optString("name:ar", tags.optString("name", tags.optString("ref")));
        return new RoadInfo(OsmLimits.posted(values, forward), name);
    }
}
