/*
 * Builds a forecast request URL and turns the JSON reply into a Weather object through MapSupport.
 * parse rejects a stale model, picks the latest time step not in the future, range-checks the
 * readings, and maps the symbol text to a numeric weather code. Any missing field, parse error or
 * failed check throws instead of returning partial data.
 */
package com.brarifen.pro;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherForecast {
    /**
     * Locale.US guarantees a decimal point in any device locale; coordinates are rounded to four
     * decimals, so 24.7 becomes "24.7000".
     */
    public static String url(double latitude, double longitude) {
        return String.format(Locale.US,
                "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f",
                latitude, longitude);
    }

    /**
     * A new formatter is made on every call. Non-lenient parsing requires whole seconds and a
     * literal Z, so fractional seconds or numeric offsets fail.
     */
    static long time(String isoUtc) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(isoUtc).getTime();
    }


    public static Object parse(String json, long now) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject properties = root.getJSONObject("properties");
        long updated = time(properties.getJSONObject("meta").getString("updated_at"));
        long age = now - updated;
        // The update time may be up to 5 minutes after now, to allow for clock differences, and at
        // most 12 hours before it.
        if (age < -5 * 60_000L || age > 12 * 60 * 60_000L) {
            throw new IOException("Expired forecast model");
        }
        JSONArray timeseries = properties.getJSONArray("timeseries");
        JSONObject bestObject = null;
        long bestAge = Long.MAX_VALUE;
        // Picks the step with the smallest non-negative age. With now at 10:20 and steps at 10:00
        // and 11:00, 10:00 wins with 20 minutes. Future steps are never chosen, and a best step
        // older than 90 minutes is rejected.
        for (int i = 0; i < timeseries.length(); i++) {
            JSONObject candidate = timeseries.getJSONObject(i);
            long candidateAge = now - time(candidate.getString("time"));
            if (candidateAge >= 0 && candidateAge < bestAge) {
                bestObject = candidate;
                bestAge = candidateAge;
            }
        }
        if (bestObject == null || bestAge > 90 * 60_000L) {
            throw new IOException("No current forecast hour");
        }
        JSONObject data = bestObject.getJSONObject("data");
        JSONObject details = data.getJSONObject("instant").getJSONObject("details");
        double temperature = details.getDouble("air_temperature");
        double humidity = details.getDouble("relative_humidity");
        double windSpeed = details.getDouble("wind_speed");
        if (!Double.isFinite(temperature) || temperature < -90 || temperature > 65
                || !Double.isFinite(humidity) || humidity < 0 || humidity > 100
                || !Double.isFinite(windSpeed) || windSpeed < 0 || windSpeed > 140) {
            throw new IOException("Invalid forecast values");
        }
        // The symbol is read from next_1_hours, so a time step without that block throws.
        String symbol = data.getJSONObject("next_1_hours").getJSONObject("summary")
                .getString("symbol_code");
        int code;
        // Order matters: the contains checks run first, so a symbol mentioning both rain and
        // thunder maps to 95, not 63. Precipitation is tested before the sky-cover prefixes.
        if (symbol.contains("thunder")) code = 95;
        else if (symbol.contains("snow")) code = 73;
        else if (symbol.contains("sleet")) code = 69;
        else if (symbol.contains("rain")) code = 63;
        else if (symbol.startsWith("fog")) code = 45;
        else if (symbol.startsWith("partlycloudy")) code = 2;
        else if (symbol.startsWith("cloudy")) code = 3;
        else if (symbol.startsWith("fair")) code = 1;
        else if (symbol.startsWith("clearsky")) code = 0;
        else throw new IOException("Unknown forecast symbol");
        Object weather = MapSupport.create("Weather");
        MapSupport.set(weather, "tempC", (float) temperature);
        MapSupport.set(weather, "code", code);
        // Day or night comes only from the "_night" suffix of the symbol.
        MapSupport.set(weather, "day", !symbol.endsWith("_night"));
        // The first slot is always NaN here. Multiplying by 3.6 converts metres per second to
        // kilometres per hour, so 8 becomes 28.8.
        MapSupport.weatherExtras.put(weather, new float[]{
                Float.NaN, (float) humidity, (float) (windSpeed * 3.6)});
        return weather;
    }
}
