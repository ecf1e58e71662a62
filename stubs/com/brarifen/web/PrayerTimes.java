/*
 * Stands in for Aladhan's monthly prayer calendar (api.aladhan.com/v1/calendar/{year}/{month}) as
 * the prayer card asks for it: every day of the month worked out with the adhan prayer-time
 * library from latitude and longitude, Aladhan's method number (none: Umm al-Qura for a Saudi
 * point, else Muslim World League), school (1 Hanafi) and tune (Aladhan's nine minute offsets), in
 * the zone timezonestring names or else the nearest place's; times in the iso8601=true form.
 */
package com.brarifen.web;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerAdjustments;
import com.batoulapps.adhan.data.DateComponents;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers Aladhan's monthly calendar path by working out each day with the adhan library; any
 * other path returns null, which the server turns into a 404.
 */
final class PrayerTimes {
    private static final Pattern PATH = Pattern.compile("/v1/calendar/(\\d{4})/(\\d{1,2})");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.US);

    private PrayerTimes() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        Matcher path = PATH.matcher(request.path);
        if (!path.matches()) return null;
        YearMonth month = YearMonth.of(Integer.parseInt(path.group(1)), Integer.parseInt(path.group(2)));
        double lat = request.number("latitude"), lon = request.number("longitude");
        String near = Places.zone(lat, lon);
        ZoneId zone = ZoneId.of(request.get("timezonestring", near));
        int method = Integer.parseInt(request.get("method", "Asia/Riyadh".equals(near) ? "4" : "3"));
        CalculationParameters parameters = parameters(method);
        parameters.madhab = "1".equals(request.get("school", "0")) ? Madhab.HANAFI : Madhab.SHAFI;
        int[] tune = new int[9];
        String[] given = request.get("tune", "").split(",");
        for (int i = 0; i < tune.length && i < given.length; i++) tune[i] = given[i].isEmpty() ? 0 : Integer.parseInt(given[i].trim());
        parameters.adjustments = new PrayerAdjustments(tune[1], tune[2], tune[3], tune[4], tune[5], tune[7]);
        JSONArray data = new JSONArray();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            com.batoulapps.adhan.PrayerTimes times = new com.batoulapps.adhan.PrayerTimes(new Coordinates(lat, lon),
                    new DateComponents(month.getYear(), month.getMonthValue(), day), parameters);
            // Only these five timings are given, while Aladhan also returns Imsak, Sunrise,
            // Sunset, Midnight and more, so tune offsets 0, 6 and 8 change nothing here.
            JSONObject timings = new JSONObject().put("Fajr", iso(times.fajr, zone)).put("Dhuhr", iso(times.dhuhr, zone))
                    .put("Asr", iso(times.asr, zone)).put("Maghrib", iso(times.maghrib, zone)).put("Isha", iso(times.isha, zone));
            // Aladhan's date also carries a hijri object and more gregorian fields, which this
            // reply lacks.
            JSONObject gregorian = new JSONObject()
                    .put("date", String.format(Locale.US, "%02d-%02d-%04d", day, month.getMonthValue(), month.getYear()))
                    .put("year", String.valueOf(month.getYear())).put("month", new JSONObject().put("number", month.getMonthValue()));
            data.put(new JSONObject().put("timings", timings).put("date", new JSONObject().put("gregorian", gregorian))
                    .put("meta", new JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", zone.getId())
                            .put("method", new JSONObject().put("id", method))));
        }
        return WebStandIn.Reply.json(new JSONObject().put("code", 200).put("status", "OK").put("data", data));
    }

    private static String iso(Date time, ZoneId zone) { return ISO.format(time.toInstant().atZone(zone)); }

    /** Aladhan's method number as the library's parameters; those it lacks by their fajr and isha angles (or isha minutes). */
    private static CalculationParameters parameters(int method) {
        switch (method) {
            case 1: return CalculationMethod.KARACHI.getParameters();
            case 2: return CalculationMethod.NORTH_AMERICA.getParameters();
            case 3: return CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
            case 4: return CalculationMethod.UMM_AL_QURA.getParameters();
            case 5: return CalculationMethod.EGYPTIAN.getParameters();
            case 7: return new CalculationParameters(17.7, 14.0);
            case 8: return new CalculationParameters(19.5, 90);
            case 9: return CalculationMethod.KUWAIT.getParameters();
            case 10: return CalculationMethod.QATAR.getParameters();
            case 11: return CalculationMethod.SINGAPORE.getParameters();
            case 12: return new CalculationParameters(12.0, 12.0);
            case 13: case 19: return new CalculationParameters(18.0, 17.0);
            case 14: return new CalculationParameters(16.0, 15.0);
            case 15: return CalculationMethod.MOON_SIGHTING_COMMITTEE.getParameters();
            case 16: return CalculationMethod.DUBAI.getParameters();
            case 17: case 20: return new CalculationParameters(20.0, 18.0);
            case 18: case 23: return new CalculationParameters(18.0, 18.0);
            case 21: return new CalculationParameters(19.0, 17.0);
            case 22: return new CalculationParameters(18.0, 77);
            // Method 0 and the custom method 99, which Aladhan accepts, throw here, and the server
            // answers 400.
            default: throw new IllegalArgumentException("Unknown method " + method);
        }
    }
}
