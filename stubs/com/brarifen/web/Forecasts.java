/*
 * Stands in for Open-Meteo's hourly forecast (api.open-meteo.com/v1/forecast) as the weather card
 * asks for it: hourly rows in UTC with unix times, from the current hour for forecast_days days,
 * of the keys hourly= names. No weather is forecast: each value is worked out from the point and
 * the hour (warmer nearer the equator and in the afternoon of local solar time, day between solar
 * six and eighteen, a sky that changes with the place and the day).
 */
package com.brarifen.web;

import org.json.JSONArray;
import org.json.JSONObject;

final class Forecasts {
    private static final int[] SKIES = {0, 1, 2, 3, 45, 61, 63, 80, 95};

    private Forecasts() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        if (!request.path.equals("/v1/forecast")) return null;
        double lat = request.number("latitude"), lon = request.number("longitude");
        int days = Integer.parseInt(request.get("forecast_days", "7"));
        long first = System.currentTimeMillis() / 3_600_000L;
        JSONObject hourly = new JSONObject();
        JSONArray time = new JSONArray();
        for (int i = 0; i < days * 24; i++) time.put((first + i) * 3600L);
        hourly.put("time", time);
        for (String key : request.get("hourly", "").split(",")) {
            if (key.isEmpty()) continue;
            JSONArray values = new JSONArray();
            for (int i = 0; i < days * 24; i++) values.put(value(key, lat, lon, first + i));
            hourly.put(key, values);
        }
        return WebStandIn.Reply.json(new JSONObject().put("latitude", lat).put("longitude", lon)
                .put("timezone", "UTC").put("utc_offset_seconds", 0).put("hourly", hourly));
    }

    /** One hour's value of key at the point; hour counts hours since 1970 (UTC). */
    private static Object value(String key, double lat, double lon, long hour) {
        double solar = ((hour % 24 + lon / 15) % 24 + 24) % 24;
        double afternoon = Math.cos(2 * Math.PI * (solar - 15) / 24);
        switch (key) {
            case "temperature_2m":
                return Math.round(10 * (32 - 0.45 * Math.max(0, Math.abs(lat) - 10) + 6 * afternoon)) / 10d;
            case "relative_humidity_2m":
                return Math.round(Math.max(5, Math.min(100, 45 + Math.abs(lat) / 3 - 20 * afternoon)));
            case "wind_speed_10m":
                return Math.round(10 * (12 + 8 * Math.abs(Math.sin(lat + lon + hour / 6d)))) / 10d;
            case "weather_code":
                return SKIES[(int) (Math.abs(Math.sin(lat * 12.9898 + lon * 78.233 + hour / 24)) * 1000) % SKIES.length];
            case "is_day":
                return solar >= 6 && solar < 18 ? 1 : 0;
            default:
                throw new IllegalArgumentException("Unknown hourly variable " + key);
        }
    }
}
