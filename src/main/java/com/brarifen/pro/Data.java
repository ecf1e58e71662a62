/*
 * Static lookup data and helpers for the launcher: city and trail coordinates, Arabic day and
 * month names, radio presets, and parallel key/name/subtitle arrays for brands, wallpapers, themes
 * and accents. The arrays in each group share an index, so a selected key's position picks its
 * name, subtitle and colours. The helpers map a city id or a position to a City, format a Calendar
 * as an Arabic date, and turn a numeric weather code into a label or an icon code.
 */
package com.brarifen.pro;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

final class Data {
    /**
     * Ordered list of selectable cities with latitude and longitude in degrees and a zone ID.
     * Index 0 is the fallback for both cityById and nearest, so reordering changes which city
     * unknown input resolves to.
     */
    static final City[] CITIES = {
            new City("riyadh", "الرياض", 24.7136, 46.6753, "Asia/Riyadh"),
            new City("jeddah", "جدة", 21.5433, 39.1728, "Asia/Riyadh"),
            new City("makkah", "مكة المكرمة", 21.3891, 39.8579, "Asia/Riyadh"),
            new City("madinah", "المدينة المنورة", 24.4686, 39.6142, "Asia/Riyadh"),
            new City("dammam", "الدمام", 26.4207, 50.0888, "Asia/Riyadh"),
            new City("khobar", "الخبر", 26.2172, 50.1971, "Asia/Riyadh"),
            new City("abha", "أبها", 18.2164, 42.5053, "Asia/Riyadh"),
            new City("tabuk", "تبوك", 28.3835, 36.5662, "Asia/Riyadh"),
            new City("buraydah", "بريدة", 26.3260, 43.9750, "Asia/Riyadh"),
            new City("hail", "حائل", 27.5114, 41.7208, "Asia/Riyadh"),
            new City("jazan", "جازان", 16.8892, 42.5511, "Asia/Riyadh"),
            new City("najran", "نجران", 17.4933, 44.1277, "Asia/Riyadh"),
            new City("doha", "الدوحة", 25.2854, 51.5310, "Asia/Qatar"),
            new City("dubai", "دبي", 25.2048, 55.2708, "Asia/Dubai"),
            new City("abudhabi", "أبوظبي", 24.4539, 54.3773, "Asia/Dubai"),
            new City("kuwait", "الكويت", 29.3759, 47.9774, "Asia/Kuwait"),
            new City("manama", "المنامة", 26.2285, 50.5860, "Asia/Bahrain"),
            new City("muscat", "مسقط", 23.5880, 58.3829, "Asia/Muscat"),
            new City("amman", "عمّان", 31.9454, 35.9284, "Asia/Amman"),
            new City("cairo", "القاهرة", 30.0444, 31.2357, "Africa/Cairo")
    };

    /**
     * Reuses City for trail points. These entries are never searched by cityById or nearest, so
     * their ids resolve only through code that reads this array directly.
     */
    static final City[] DESERT_TRAILS = {
            new City("khuraym", "روضة خريم — طريق بري رملي", 25.3833, 47.2833, "Asia/Riyadh"),
            new City("tanhat", "روضة التنهات — مسار الصمان البري", 26.0569, 46.5122, "Asia/Riyadh"),
            new City("thumamah", "نفود الثمامة — مخيمات وطعوس", 25.1614, 46.6392, "Asia/Riyadh"),
            new City("dahna", "صحراء الدهناء — عرق الحمراني", 25.5240, 47.5680, "Asia/Riyadh"),
            new City("tawqi", "شعيب الطوقي — مسار الأودية", 25.5694, 46.5917, "Asia/Riyadh"),
            new City("edge", "حافة العالم — مطل جبال طويق البري", 24.9458, 45.9919, "Asia/Riyadh"),
            new City("summan", "فيضة أم المصران — صحراء الصمان", 26.6110, 47.5520, "Asia/Riyadh"),
            new City("qana", "نفود قنا الكبير — مسار حائل البري", 27.8420, 41.6150, "Asia/Riyadh"),
            new City("disah", "وادي الديسة — المسار الجبلي بتبوك", 27.6042, 36.4319, "Asia/Riyadh"),
            new City("rummah", "وادي الرمة — المسار البري بالقصيم", 26.1850, 43.8200, "Asia/Riyadh")
    };

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
     * index 6.
     */
    static final String[] DAYS = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};
    /**
     * Indexed directly by Calendar.MONTH, which starts at 0 for January.
     */
    static final String[] MONTHS = {
            "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    };

    /**
     * Each entry pairs a display name with a stream URL.
     */
    static final Station[] DEFAULT_STATIONS = {
            new Station("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
                    "https://qurango.net/radio/mishary_alafasi"),
            new Station("إذاعة القرآن الكريم", "https://stream.radiojar.com/8s5u5tpdtwzuv"),
            new Station("تراويح الحرمين", "https://qurango.net/radio/tarateel"),
            new Station("تلاوات خاشعة", "https://qurango.net/radio/salma"),
            new Station("السيرة النبوية", "https://qurango.net/radio/fi_zilal_alsiyra")
    };
    /**
     * Index-aligned with FM_FREQS. Both hold seven entries, and the label at each index repeats
     * the frequency stored there.
     */
    static final String[] FM_NAMES = {
            "88.0 FM — إذاعة القرآن الكريم",
            "91.2 FM — إذاعة الرياض",
            "93.6 FM — إذاعة جدة",
            "98.0 FM — إم بي سي FM",
            "100.0 FM — بانوراما FM",
            "102.0 FM — روتانا FM",
            "103.0 FM — يو إف إم الرياضية"
    };

    static final float[] FM_FREQS = {88.0f, 91.2f, 93.6f, 98.0f, 100.0f, 102.0f, 103.0f};
    static final String[] DOCK_DEFAULT_LABELS = {"الراديو", "الموسيقى", "التطبيقات", "الهاتف", "الخرائط"};
    /**
     * BRAND_KEYS, BRAND_NAMES and BRAND_SHORT are parallel 12-entry arrays. The last key has an
     * empty short label, so callers must handle an empty string.
     */
    static final String[] BRAND_KEYS = {"ford", "toyota", "gmc", "chevrolet", "hyundai", "kia", "lexus", "mercedes", "bmw", "nissan", "mycar", "none"};
    static final String[] BRAND_NAMES = {
            "Ford (فورد)", "Toyota (تويوتا)", "GMC (جمس)", "Chevrolet (شفروليه)",
            "Hyundai (هيونداي)", "Kia (كيا)", "Lexus (لكزس)", "Mercedes (مرسيدس)",
            "BMW (بي إم دبليو)", "Nissan (نيسان)", "MyCar Pro (ماي كار)", "بدون شعار"
    };
    static final String[] BRAND_SHORT = {
            "Ford", "TOYOTA", "GMC", "CHEVY",
            "HYUNDAI", "KIA", "LEXUS", "MERCEDES",
            "BMW", "NISSAN", "MyCar Pro", ""
    };

    /**
     * WALLPAPER_KEYS, WALLPAPER_NAMES and WALLPAPER_SUBS share indices, six entries each. Adding a
     * wallpaper means adding to all three at the same position.
     */
    static final String[] WALLPAPER_KEYS = {"none", "carbon", "horizon", "neon", "titanium", "custom"};
    static final String[] WALLPAPER_NAMES = {
            "بدون خلفية (تدرج الثيم)",
            "ألياف الكربون الفاخرة",
            "أفق الليل الأزرق",
            "القيادة الرياضية النيون",
            "تيتانيوم معدني داكن",
            "صورة مخصصة من الجهاز"
    };
    static final String[] WALLPAPER_SUBS = {
            "إزالة الصورة والاكتفاء بلون الثيم",
            "نسيج كربوني ثلاثي الأبعاد عالي الدقة",
            "إضاءة أفق ليلية هادئة للقيادة",
            "شبكة سرعة رقمية متوهجة",
            "تموجات تيتانيوم داكنة فخمة",
            "اختر أي خلفية عالية الدقة من جهازك"
    };

    static final String[] THEME_KEYS = {"night", "velocity", "aurora", "carbon"};
    static final String[] THEME_NAMES = {"القيادة الليلية", "السرعة", "الشفق", "كربوني"};
    static final String[] THEME_SUBS = {"محيطي داكن أصلي", "كحلي رياضي عميق", "زمردي قطبي فاخر", "أسود كربوني فخم"};
    /**
     * One row per THEME_KEYS entry in the same order, each row holding six packed int colour
     * values. THEME_NAMES and THEME_SUBS follow the same indexing.
     */
    static final int[][] THEME_PALETTES = {
            {-16114394, -16511983, -15719122, -16049631, -14862012, -6311237},
            {-16182232, -16512748, -15720389, -16050647, -14730648, -6377268},
            {-16310499, -16576497, -15913943, -16245220, -15119546, -6634819},
            {-15460580, -16184562, -14868184, -15526373, -13683136, -5984584}
    };

    static final String[] ACCENT_KEYS = {"blue", "cyan", "lime", "amber", "rose", "purple"};
    static final String[] ACCENT_NAMES = {"أزرق", "سماوي", "ليموني", "كهرماني", "وردي", "بنفسجي"};
    static final String[] ACCENT_SUBS = {"كلاسيكي متوهج", "نيون جليدي", "أخضر رياضي", "ذهبي دافئ", "ياقوتي جريء", "ملكي عصري"};
    /**
     * One two-value row per ACCENT_KEYS entry, in the same order as ACCENT_NAMES and ACCENT_SUBS.
     */
    static final int[][] ACCENT_COLORS = {
            {-13665281, -10773505},
            {-16729900, -13048577},
            {-15681151, -13315175},
            {-680437, -278748},
            {-770210, -298619},
            {-7643914, -5796870}
    };

    /**
     * The private constructor keeps this a holder of static members only.
     */
    private Data() {
    }

    /**
     * Linear search by exact id. A null id never matches because equals is called on the stored
     * id, so null and unknown ids both return CITIES[0].
     */
    static City cityById(String id) {
        for (City city : CITIES) {
            if (city.id.equals(id)) return city;
        }
        return CITIES[0];
    }

    /**
     * Uses a flat-plane approximation and compares squared distances, which is enough for ranking
     * without a square root. For example, a query at 24.7136, 46.6753 gives a distance of zero for
     * the first city and returns it.
     */
    static City nearest(double lat, double lon) {
        City best = CITIES[0];
        double bestDistance = Double.MAX_VALUE;
        for (City city : CITIES) {
            double latDiff = city.lat - lat;
            // Longitude degrees shrink with latitude, so the difference is scaled by the cosine of
            // the query latitude. At latitude 60 the factor is 0.5, so a 2° longitude gap counts
            // like 1° of latitude.
            double lonDiff = (city.lon - lon) * Math.cos(Math.toRadians(lat));
            double distance = latDiff * latDiff + lonDiff * lonDiff;
            // The strict comparison keeps the earlier city on a tie. If either input is NaN, every
            // distance is NaN and never passes, so CITIES[0] is returned.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        return best;
    }

    /**
     * Produces "day number month", for example Friday 3 March gives DAYS[5] + " 3 " + MONTHS[2].
     */
    static String dateText(Calendar calendar) {
        return DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + calendar.get(Calendar.DAY_OF_MONTH) + " "
                + MONTHS[calendar.get(Calendar.MONTH)];
    }

    /**
     * Maps numeric weather codes in ranges. Any code not covered, such as 4 or a negative value,
     * falls through to the sunny label, and every code of 95 or more is treated as a thunderstorm.
     */
    static String weatherText(int code, boolean isDay) {
        // Only codes 0 and 1 depend on isDay; all other branches ignore it.
        if (code == 0) return isDay ? "مشمس" : "صافٍ";
        if (code == 1) return isDay ? "مشمس" : "صافٍ غالباً";
        if (code == 2) return "غائم جزئياً";
        if (code == 3) return "غائم";
        if (code == 45 || code == 48) return "ضباب";
        if (code >= 51 && code <= 57) return "رذاذ";
        if (code >= 61 && code <= 67) return "مطر";
        if (code >= 71 && code <= 77) return "ثلج";
        if (code >= 80 && code <= 82) return "زخات مطر";
        if (code == 85 || code == 86) return "زخات ثلج";
        if (code >= 95) return "عاصفة رعدية";
        return "مشمس";
    }

    // Returns an icon code for the weather condition (13..20).
    static int weatherIcon(int code, boolean isDay) {
        // The two clear-sky codes choose between two icon codes by isDay; every other icon ignores
        // the flag.
        if (code == 0 || code == 1) return isDay ? 13 : 14;
        if (code == 2) return 16;
        if (code == 3) return 15;
        if (code == 45 || code == 48) return 20;
        // The merged range 51–67 covers everything from 51 to 67, so codes 58–60, which
        // weatherText sends to its default, get icon 17 here.
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return 17;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return 18;
        if (code >= 95) return 19;
        // Unmatched codes get icon 13, the same value as daytime clear sky.
        return 13;
    }

    /**
     * Immutable pair of a display name and a stream URL.
     */
    static final class Station {
        final String name;
        final String url;

        Station(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Immutable location record. Equality is by reference because equals is not overridden, so
     * compare ids to match cities.
     */
    static final class City {
        final String id;
        final String name;
        final double lat;
        final double lon;
        /**
         * Holds a "Region/City" zone ID string such as those used by java.util.TimeZone.
         */
        final String tz;

        City(String id, String name, double lat, double lon, String tz) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.tz = tz;
        }
    }

    /**
     * The cast goes through a raw List, so the compiler does not check the element type. An
     * element that is not a Station only fails with ClassCastException when a caller reads it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static java.util.List<Station> stations(Context ctx) {
        return (List<Station>) (List) RadioSupport.defaultStations(ctx);
    }
}
