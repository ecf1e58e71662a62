/*
 * Reads the prayer settings from the mycar_pro preferences and turns them into a monthly calendar
 * request for the aladhan API, clamping or defaulting any value outside its allowed set. The
 * coordinates for that request come from point(). It tries the live service location, the custom
 * city, a cached city point and a remembered automatic point, then the weather location, and snaps
 * nearby fixes to a stored anchor. A separate mycar_prayer_zones store holds that anchor and the
 * time zone learned for each rounded point. calendar() reads that zone back when times are
 * computed.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

// User-selected prayer source, method, school, and per-prayer adjustments.
final class PrayerOptions {
    /**
     * Parallel to AR and EN: the label at index i names METHODS[i]. The first entry, -1, is the
     * default and makes request() send no method parameter; method() accepts only values listed
     * here.
     */
    static final int[] METHODS = {
        -1, 4, 3, 2, 5, 1, 7, 8, 9, 10, 11, 12, 13,
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23
    };
    static final String[] AR = {
        "تلقائي حسب المنطقة", "أم القرى · مكة",
        "رابطة العالم الإسلامي", "أمريكا الشمالية",
        "الهيئة المصرية للمساحة", "جامعة كراتشي",
        "جامعة طهران", "الخليج", "الكويت", "قطر",
        "سنغافورة", "فرنسا", "تركيا", "روسيا",
        "لجنة رصد الهلال", "الإمارات · دبي",
        "ماليزيا", "تونس", "الجزائر", "إندونيسيا",
        "المغرب", "لشبونة", "الأردن"
    };
    static final String[] EN = {
        "Automatic by region", "Umm al-Qura · Makkah",
        "Muslim World League", "North America (ISNA)",
        "Egyptian Survey Authority", "Karachi",
        "Tehran", "Gulf", "Kuwait", "Qatar",
        "Singapore", "France", "Turkey", "Russia",
        "Moonsighting Committee", "Dubai", "Malaysia",
        "Tunisia", "Algeria", "Indonesia", "Morocco",
        "Lisbon", "Jordan"
    };
    /**
     * All zone IDs the platform knows, used to reject stored or learned zone strings before they
     * reach TimeZone.getTimeZone, which would otherwise silently fall back to GMT.
     */
    static final Set<String> ZONES =
            new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()));

    private PrayerOptions() {}

    /**
     * A stored value not listed in METHODS reads as -1, so the index lookup in methodName always
     * finds a match.
     */
    static int method(Context context) {
        int value = prefs(context).getInt("prayer_method", -1);
        for (int method : METHODS) if (method == value) return value;
        return -1;
    }

    static String methodName(Context context) {
        int value = method(context);
        for (int i = 0; i < METHODS.length; i++) {
            if (METHODS[i] == value) {
                return CarUi.tr(context, AR[i], EN[i]);
            }
        }
        return AR[0];
    }

    static int school(Context context) {
        // Any stored value other than 1 reads as 0, so only 0 or 1 reaches the request.
        return prefs(context).getInt("prayer_school", 0) == 1 ? 1 : 0;
    }

    /**
     * Per-prayer minute adjustment, clamped to -60..60; a stored 90 returns 60 and -75 returns
     * -60.
     */
    static int offset(Context context, String key) {
        int value = prefs(context).getInt("prayer_offset_" + key, 0);
        return Math.max(-60, Math.min(60, value));
    }

    /**
     * Builds a string that changes whenever the method, school or any offset changes; method 4,
     * school 1 and all offsets zero give _iso1_m4_s1 followed by _0 once per PrayerCard key.
     */
    static String suffix(Context context) {
        StringBuilder value = new StringBuilder("_iso1_m")
                .append(method(context))
                .append("_s")
                .append(school(context));
        for (String key : PrayerCard.KEYS) {
            value.append('_').append(offset(context, key));
        }
        return value.toString();
    }

    /**
     * Requests the whole month containing today; Calendar months are 0-based, hence the +1.
     * Locale.US keeps the decimal separator a dot in the five-decimal coordinates.
     */
    static String request(Context context, double[] point, Calendar today)
            throws Exception {
        // Missing, non-finite or out-of-range coordinates fail here with IllegalArgumentException,
        // before any URL is built.
        if (point == null || point.length < 2
                || !Double.isFinite(point[0]) || !Double.isFinite(point[1])
                || Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) {
            throw new IllegalArgumentException("Invalid prayer location");
        }
        String url = String.format(Locale.US,
                "https://api.aladhan.com/v1/calendar/%d/%d?latitude=%.5f"
                        + "&longitude=%.5f&school=%d",
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                point[0], point[1], school(context)) + "&iso8601=true";
        int method = method(context);
        // With -1 no method parameter is sent at all.
        if (method >= 0) url += "&method=" + method;
        // The zone is sent only when the point is the chosen custom city or a fixed city mode is
        // set; purely automatic points get no zone parameter.
        if (usesSelectedCity(context, point)
                || !"auto".equals(prefs(context).getString("city", "auto"))) {
            url += "&timezonestring="
                    + URLEncoder.encode(today.getTimeZone().getID(), "UTF-8");
        }
        // The tune list has nine slots: the five offsets go into slots 2, 4, 5, 6 and 8 and the
        // rest stay 0, so Fajr 2 and Isha -3 give &tune=0,2,0,0,0,0,0,-3,0.
        return url + "&tune=0," + offset(context, "Fajr") + ",0,"
                + offset(context, "Dhuhr") + ',' + offset(context, "Asr")
                + ',' + offset(context, "Maghrib") + ",0,"
                + offset(context, "Isha") + ",0";
    }

    /**
     * True only when the city mode is custom or auto and the point exactly equals the valid custom
     * city coordinates; any difference in the doubles, or no valid custom city, gives false.
     */
    static boolean usesSelectedCity(Context context, double[] point) {
        String choice = prefs(context).getString("city", "auto");
        return ("custom".equals(choice) || "auto".equals(choice))
                && Arrays.equals(point, selectedPoint(context));
    }

    static Calendar calendar(Context context, double[] point, Calendar fallback) {
        // A selected city uses its own zone; automatic mode uses the zone
        // remembered for the point, otherwise the given calendar.
        if (usesSelectedCity(context, point)) {
            // This zone is known to be valid, because selectedPoint returns a point only when
            // ZONES contains it.
            return Calendar.getInstance(TimeZone.getTimeZone(
                prefs(context).getString("city_custom_tz", "")));
        }
        if (!"auto".equals(prefs(context).getString("city", "auto"))) {
            return fallback;
        }
        // Looks up the zone remembered for the rounded point; an empty or unknown entry falls back
        // to the given calendar.
        String zone = context.getSharedPreferences(
                "mycar_prayer_zones", Context.MODE_PRIVATE)
                .getString(pointKey(point), "");
        return ZONES.contains(zone)
                ? Calendar.getInstance(TimeZone.getTimeZone(zone)) : fallback;
    }

    /**
     * Unknown zone IDs are dropped, so calendar() never reads back an invalid one.
     */
    static void rememberZone(Context context, double[] point, String zone) {
        if (!ZONES.contains(zone)) return;
        context.getSharedPreferences("mycar_prayer_zones", Context.MODE_PRIVATE)
                .edit().putString(pointKey(point), zone).apply();
    }

    /**
     * Rounds both coordinates to hundredths of a degree, so nearby points share one key: 21.4225,
     * 39.8262 gives 2142_3983.
     */
    static String pointKey(double[] point) {
        return Math.round(point[0] * 100) + "_" + Math.round(point[1] * 100);
    }

    static double[] anchoredPoint(Context context, double[] servicePoint) {
        double[] saved = savedAutoPoint(context);
        // With no service point, the saved anchor is returned as is, which may be null.
        if (servicePoint == null) return saved;
        // Reuse the saved automatic point while within 3 km of it.
        if (saved != null) {
            float[] distance = new float[1];
            Location.distanceBetween(saved[0], saved[1],
                    servicePoint[0], servicePoint[1], distance);
            // Reusing the anchor keeps pointKey and the request coordinates unchanged while the
            // fix stays under 3 km from it.
            if (distance[0] < 3000) return saved;
        }
        // The first fix, or one 3 km or more away, becomes the new anchor.
        context.getSharedPreferences("mycar_prayer_zones", Context.MODE_PRIVATE)
                .edit().putString("auto_lat", Double.toString(servicePoint[0]))
                .putString("auto_lon", Double.toString(servicePoint[1])).apply();
        return servicePoint;
    }

    /**
     * A missing string fails to parse, and any failure or out-of-range value yields null.
     */
    static double[] savedAutoPoint(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "mycar_prayer_zones", Context.MODE_PRIVATE);
            double latitude = Double.parseDouble(prefs.getString("auto_lat", ""));
            double longitude = Double.parseDouble(prefs.getString("auto_lon", ""));
            return Double.isFinite(latitude) && Double.isFinite(longitude)
                    && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                    ? new double[] {latitude, longitude} : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the custom city only when both coordinates are in range and its zone is known;
     * otherwise null.
     */
    static double[] selectedPoint(Context context) {
        SharedPreferences prefs = prefs(context);
        try {
            double latitude = Double.parseDouble(
                prefs.getString("city_custom_lat", ""));
            double longitude = Double.parseDouble(
                prefs.getString("city_custom_lon", ""));
            String zone = prefs.getString("city_custom_tz", "");
            if (Double.isFinite(latitude) && Double.isFinite(longitude)
                    && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                    && ZONES.contains(zone)) {
                return new double[] {latitude, longitude};
            }
        } catch (NumberFormatException ignored) {
            // Missing or malformed custom city data counts as no selection.
        }
        return null;
    }

    /**
     * In auto mode the order is: live service point snapped to a city centre or anchor, then the
     * custom city, then the cached point snapped the same way, then the saved anchor. Custom mode
     * tries only the custom city. Any other city value, or failure of all these, uses the weather
     * location.
     */
    static double[] point(Context context) throws Exception {
        String identity = prefs(context).getString("city", "auto");
        if ("auto".equals(identity)) {
            double[] current = LocationState.servicesPoint(context, null);
            if (current != null) {
                double[] city = CityLocation.prayerCenter(context, current);
                return city != null ? city : anchoredPoint(context, current);
            }
        }
        if ("custom".equals(identity) || "auto".equals(identity)) {
            double[] selected = selectedPoint(context);
            if (selected != null) return selected;
            if ("auto".equals(identity)) {
                double[] cached = CityLocation.cachedPoint(context);
                if (cached != null) {
                    double[] city = CityLocation.prayerCenter(context, cached);
                    return city != null ? city : anchoredPoint(context, cached);
                }
                double[] anchored = savedAutoPoint(context);
                if (anchored != null) return anchored;
            }
        }
        // Otherwise fall back to the weather location.
        return MapSupport.weatherPoint(context);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }
}
