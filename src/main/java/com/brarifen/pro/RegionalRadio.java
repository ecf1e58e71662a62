/*
 * Maps a station's stream URL to a country code and an English display name, and picks the country
 * that the regional station sections follow. Rows of the ADDED table hold {country, Arabic name,
 * English name, stream URL}, and extra finds a row by exact URL. Both country and english check
 * that table first and only then test URL patterns, so a table row always wins. selected prefers
 * the region from RadioRegionPicker.explicit and otherwise derives one from the saved city
 * preference. All members are static and nothing here is changed after class initialisation.
 */
package com.brarifen.pro;

import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Extra regional stations, and country and English-name lookups for stations by stream URL.
 */
final class RegionalRadio {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private RegionalRadio() {
    }

    /** {ISO 3166 alpha-2 country code, Arabic name, English name, and stream URL}. */
    static final String[][] ADDED =
            ExtendedRadioStations.append(new String[][]{
            // Saudi Arabia.
            {"SA", "إذاعة القرآن الكريم السعودية", "Saudi Holy Quran Radio",
                    "https://live.kwikmotion.com/sbrksaquranradiolive/ksaquranradio/playlist.m3u8"},
            {"SA", "إذاعة نداء الإسلام", "Nidaa Al-Islam Radio",
                    "https://live.kwikmotion.com/sbrksanedaradiolive/ksanedaradio/playlist.m3u8"},
            {"SA", "إذاعة MBC للقرآن الكريم", "MBC Quran Radio",
                    "https://radio-quraanfm.mbc.net/radio-quraanfm.m3u8"},

            // United Arab Emirates.
            {"AE", "إذاعة دبي للقرآن", "Dubai Holy Quran Radio",
                    "https://uk5.internet-radio.com/proxy/dubaiholyquran?mp=/stream"},
            {"AE", "إذاعة القرآن الكريم من الشارقة", "Sharjah Holy Quran Radio",
                    "https://live.kwikmotion.com/smcquranlive/quranradiolive/playlist.m3u8"},

            // Qatar.
            {"QA", "إذاعة القرآن الكريم من قطر", "Qatar Holy Quran Radio",
                    "https://live.kwikmotion.com/qmcquranradiolive/quranradio/playlist.m3u8"},
            {"QA", "إذاعة قطر للقرآن · البث الثاني", "Qatar Quran Radio 2",
                    "https://live.kwikmotion.com/qmcquranradio2live/quranradio2/playlist.m3u8"},

            // Bahrain.
            {"BH", "إذاعة القرآن الكريم من البحرين", "Bahrain Quran Radio 106.1",
                    "https://5c7b683162943.streamlock.net/live/ngrp:radio-106-1_all/playlist.m3u8"},

            // Quran · Surah recordings from mp3quran.net.
            {"", "الكهف · إبراهيم الأخضر", "Al-Kahf · Ibrahim Al-Akdar",
                    "https://cdn.mp3quran.net/audio/ibrahim-akhdar/r1/018.mp3"},
            {"", "يس · أكرم العلاقمي", "Ya-Sin · Akram Alalaqmi",
                    "https://cdn.mp3quran.net/audio/akram-alaqmi/r1/036.mp3"},
            {"", "الرحمن · ماهر المعيقلي", "Ar-Rahman · Maher Al Meaqli",
                    "https://cdn.mp3quran.net/audio/maher-muaiqly/r3/055.mp3"},
            {"", "الملك · محمد الطبلاوي", "Al-Mulk · Mohammad Al-Tablaway",
                    "https://cdn.mp3quran.net/audio/muhammad-tablawi/r2/067.mp3"},
            {"", "الكهف · محمد اللحيدان", "Al-Kahf · Mohammed Al-Lohaidan",
                    "https://cdn.mp3quran.net/audio/muhammad-luhaidan/r1/018.mp3"},
            {"", "يس · محمد المحيسني", "Ya-Sin · Mohammed Al-Muhasny",
                    "https://cdn.mp3quran.net/audio/muhammad-muhaisni/r1/036.mp3"},
            {"", "الرحمن · محمد أيوب", "Ar-Rahman · Mohammed Ayyub",
                    "https://cdn.mp3quran.net/audio/muhammad-ayyub/r2/055.mp3"},
            {"", "الملك · محمد صالح عالم شاه", "Al-Mulk · Mohammad Saleh Alim Shah",
                    "https://cdn.mp3quran.net/audio/muhammad-shah/r1/067.mp3"},
            {"", "الكهف · محمد جبريل", "Al-Kahf · Mohammed Jibreel",
                    "https://cdn.mp3quran.net/audio/muhammad-jibreel/r1/018.mp3"},
            {"", "يس · محمد صديق المنشاوي", "Ya-Sin · Mohammed Siddiq Al-Minshawi",
                    "https://cdn.mp3quran.net/audio/muhammad-minshawi/r3/036.mp3"},
            {"", "الرحمن · محمد عبدالكريم", "Ar-Rahman · Mohammad Abdullkarem",
                    "https://cdn.mp3quran.net/audio/muhammad-abdulkareem/r2/055.mp3"},
            {"", "الملك · محمد عبدالحكيم سعيد العبدالله", "Al-Mulk · Mohammad Al-Abdullah",
                    "https://cdn.mp3quran.net/audio/muhammad-abdullah/r2/067.mp3"},
            {"", "الكهف · محمود خليل الحصري", "Al-Kahf · Mahmoud Khalil Al-Hussary",
                    "https://cdn.mp3quran.net/audio/mahmoud-husary/r5/018.mp3"},
            {"", "يس · إدريس أبكر", "Ya-Sin · Idrees Abkr",
                    "https://cdn.mp3quran.net/audio/idrees-abkar/r1/036.mp3"},
            {"", "الرحمن · محمود علي البنا", "Ar-Rahman · Mahmoud Ali  Albanna",
                    "https://cdn.mp3quran.net/audio/mahmoud-banna/r2/055.mp3"},
            {"", "الملك · مشاري العفاسي", "Al-Mulk · Mishary Alafasi",
                    "https://cdn.mp3quran.net/audio/mishary-alafasy/r1/067.mp3"},
            {"", "الكهف · مصطفى إسماعيل", "Al-Kahf · Mustafa Ismail",
                    "https://cdn.mp3quran.net/audio/mustafa-ismail/r2/018.mp3"},
            {"", "يس · مصطفى اللاهوني", "Ya-Sin · Mustafa Al-Lahoni",
                    "https://cdn.mp3quran.net/audio/mustafa-lahouni/r1/036.mp3"},
            {"", "الرحمن · مصطفى رعد العزاوي", "Ar-Rahman · Mustafa raad Alazawy",
                    "https://cdn.mp3quran.net/audio/mustafa-azzawi/r1/055.mp3"},
            {"", "الملك · مفتاح السلطني", "Al-Mulk · Muftah Alsaltany",
                    "https://cdn.mp3quran.net/audio/muftah-saltani/r5/067.mp3"},
            {"", "الكهف · الزين محمد أحمد", "Al-Kahf · Alzain Mohammad Ahmad",
                    "https://cdn.mp3quran.net/audio/zain-ahmad/r1/018.mp3"},
            {"", "يس · محمد سايد", "Ya-Sin · Mohammad Saayed",
                    "https://cdn.mp3quran.net/audio/muhammad-saayed/r1/036.mp3"},
            {"", "الرحمن · عبدالإله بن عون", "Ar-Rahman · Abdulelah bin Aoun",
                    "https://cdn.mp3quran.net/audio/abdulelah-aoun/r1/055.mp3"},
            {"", "الملك · نورين محمد صديق", "Al-Mulk · Noreen Mohammad Siddiq",
                    "https://cdn.mp3quran.net/audio/noreen-siddiq/r1/067.mp3"},
            {"", "الكهف · ماجد الزامل", "Al-Kahf · Majed Al-Zamil",
                    "https://cdn.mp3quran.net/audio/majed-zamil/r1/018.mp3"},
            {"", "يس · القارئ ياسين", "Ya-Sin · Al-Qaria Yassen",
                    "https://cdn.mp3quran.net/audio/yassen-jazairi/r1/036.mp3"},
            {"", "الرحمن · ماهر شخاشيرو", "Ar-Rahman · Maher Shakhashero",
                    "https://cdn.mp3quran.net/audio/maher-shakhashiro/r1/055.mp3"},
            {"", "الملك · محمود الشيمي", "Al-Mulk · Mahmood AlSheimy",
                    "https://cdn.mp3quran.net/audio/mahmoud-sheimy/r1/067.mp3"},
            {"", "الكهف · ياسر سلامة", "Al-Kahf · Yasser Salamah",
                    "https://cdn.mp3quran.net/audio/yasser-salama/r1/018.mp3"},
            {"", "يس · خالد المهنا", "Ya-Sin · Khalid Almohana",
                    "https://cdn.mp3quran.net/audio/khalid-mohanna/r1/036.mp3"},
            {"", "الرحمن · العيون الكوشي", "Ar-Rahman · Aloyoon Al-Koshi",
                    "https://cdn.mp3quran.net/audio/laayoun-kouchi/r1/055.mp3"},
            {"", "الملك · عادل الكلباني", "Al-Mulk · Adel Al-Khalbany",
                    "https://cdn.mp3quran.net/audio/adel-kalbani/r1/067.mp3"},

            // Oman.
            {"OM", "إذاعة القرآن الكريم العُمانية", "Oman Holy Quran Radio",
                    "https://partwota.cdn.mgmlcdn.com/quranrdoorg/quranrdo.stream_aac/chunklist.m3u8"},

            // Egypt.
            {"EG", "إذاعة القرآن الكريم من القاهرة", "Cairo Quran Radio",
                    "https://stream.radiojar.com/8s5u5tpdtwzuv"},

            // Palestine.
            {"PS", "إذاعة القرآن الكريم من نابلس", "Nablus Quran Radio",
                    "https://quran-radio.org:8080/;?type=http&nocache=29"},

            // Tunisia.
            {"TN", "إذاعة الزيتونة للقرآن الكريم", "Tunisia Zitouna Quran Radio",
                    "https://radio.radiotunisienne.tn/radiozaitouna"},

            // Libya.
            {"LY", "إذاعة القرآن الكريم من طرابلس", "Tripoli Quran Radio",
                    "https://stream.qrl.ly:8443/stream"},

            // Lebanon.
            {"LB", "إذاعة القرآن الكريم من لبنان", "Lebanon Quran Radio",
                "https://audio.osina.cloud:7987/stream"},
    });

    /** Country code of a station by its stream URL, or an empty string if none is known. */
    static String country(String url) {
        // The table lookup runs first, so a surah recording whose country is "" returns "" here
        // directly instead of falling through to the pattern tests below.
        String[] added = extra(url);
        if (added != null) return added[0];
        // The tests below match substrings or prefixes rather than whole URLs, so any URL
        // containing "/ktv_al_akhbar" anywhere maps to "KW". The url must be non-null, because a
        // null passes extra and then fails on contains.
        if (url.contains("/ktv_al_akhbar")) return "KW";
        if (url.startsWith("https://live.alarabiya.net/")) return "SA";
        if (url.startsWith("https://live-stream.skynewsarabia.com/")) return "AE";
        if (url.contains(".getaj.net/VOICE-")) return "QA";
        // Unknown stations get "" rather than null, so callers can compare the result without a
        // null check.
        return "";
    }

    /** English name for an injected station, or {@code fallback} if it isn't one. */
    static String english(String url, String fallback) {
        // A table row supplies its own English name from index 2, ahead of every pattern below.
        String[] added = extra(url);
        if (added != null) return added[2];
        if (url.contains("/ktv_al_akhbar")) return "Kuwait News";
        // Al Hadath and Al Arabiya are told apart only by the .smil file name in the path, not by
        // host.
        if (url.contains("/alhadath.smil")) return "Al Hadath";
        if (url.contains("/alarabiya.smil")) return "Al Arabiya";
        if (url.startsWith("https://live-stream.skynewsarabia.com/")) return "Sky News Arabia";
        // The two Al Jazeera feeds differ only in the path segment, AJA for Arabic and AJE for
        // English.
        if (url.contains("/VOICE-AJA/")) return "Al Jazeera Arabic";
        if (url.contains("/VOICE-AJE/")) return "Al Jazeera English";
        // A negative index from RadioEpisodes.englishIndex is treated as no match, and a
        // non-negative one is used directly as an index into RadioEpisodes.ENGLISH.
        int episode = RadioEpisodes.englishIndex(url);
        if (episode >= 0) return RadioEpisodes.ENGLISH[episode];
        // These two streams are distinguished only by the port and trailing ";" at the end of the
        // URL, 8302 for Arabic and 8304 for English.
        if (url.endsWith(":8302/;")) return "The Forty Hadith of Al-Nawawi";
        if (url.endsWith(":8304/;")) return "The Forty Hadith of Al-Nawawi (English)";
        // lastIndexOf uses the final "/radio/" when the path contains it more than once, so the
        // key is always the last segment after it.
        int slash = url.lastIndexOf("/radio/");
        // URLs without "/radio/" keep the caller's fallback name unchanged.
        if (slash < 0) return fallback;
        // Adding 7 skips the seven characters of "/radio/". For example ".../radio/maher" yields
        // "maher" and the name "Quran · Maher Al Muaiqly", but ".../radio/maher/" or a URL with a
        // query string leaves extra text in the key, so no case matches.
        switch (url.substring(slash + 7)) {
            case "tarateel": return "Quran · Recitations";
            case "mix": return "Quran · Various reciters";
            case "mishary_alafasi": return "Quran · Mishary Alafasy";
            case "maher": return "Quran · Maher Al Muaiqly";
            case "abdulbasit_abdulsamad_mojawwad": return "Quran · Abdul Basit Abdus Samad";
            case "ali_alhuthaifi_qalon": return "Quran · Ali Al-Hudhaifi";
            case "yasser_aldosari": return "Quran · Yasser Al-Dosari";
            case "nasser_alqatami": return "Quran · Nasser Al-Qatami";
            case "fares_abbad": return "Quran · Fares Abbad";
            case "mohammed_siddiq_alminshawi": return "Quran · Muhammad Al-Minshawi";
            case "mahmoud_khalil_alhussary": return "Quran · Mahmoud Al-Hussary";
            case "idrees_abkr": return "Quran · Idrees Abkar";
            case "sahabah": return "Lives of the Companions";
            case "almukhtasar_fi_alsiyra": return "A Brief Biography of the Prophet";
            case "mukhtasartafsir": return "A Brief Commentary on the Quran";
            case "roqiah": return "Quranic Ruqyah";
            // Unlisted keys under "/radio/" return the fallback, the same as URLs that lack
            // "/radio/".
            default: return fallback;
        }
    }

    /** The injected entry for {@code url} ({country, Arabic, English, stream}) or null. */
    static String[] extra(String url) {
        // A linear scan with exact, case-sensitive equality, so the first matching row wins if a
        // URL appears twice. String.equals returns false for null, so a null url returns null
        // here. The whole table is scanned on each call that finds no match.
        for (String[] s : ADDED) if (s[3].equals(url)) return s;
        // A null result means the URL is not a table row, and both country and english then go on
        // to their pattern checks.
        return null;
    }

    /** Country the regional sections follow, from the app's city. */
    private static String location(SharedPreferences prefs) {
        // Missing preferences are treated the same as the "auto" city, giving no country.
        if (prefs == null) return "";
        // An unset city reads as "auto", so a fresh install follows no region unless an explicit
        // one is chosen.
        switch (prefs.getString("city", "auto")) {
            case "auto": return "";
            // The custom country is trimmed and uppercased with Locale.ROOT, so " ae " becomes
            // "AE" whatever the device language, which matches the upper-case codes used elsewhere
            // in this class. The value is not checked against known codes, so any text the user
            // entered passes through.
            case "custom": return prefs
                    .getString("city_custom_country", "").trim()
                    .toUpperCase(Locale.ROOT);
            // Three spellings of Abu Dhabi are accepted and all map, like Dubai, to "AE".
            case "dubai": case "abudhabi": case "abu_dhabi": return "AE";
            case "doha": return "QA";
            case "kuwait": return "KW";
            case "manama": return "BH";
            case "muscat": return "OM";
            case "cairo": return "EG";
            case "amman": return "JO";
            case "istanbul": return "TR";
            case "london": return "GB";
            // Any city value not listed above, including ones added to the city list later, falls
            // back to "SA".
            default: return "SA";
        }
    }

    /**
     * Returns the explicit region whenever RadioRegionPicker.explicit gives a non-null value, even
     * an empty one. Only null falls back to the city. For example, an explicit "EG" with city
     * "doha" gives "EG", and a null explicit value with city "doha" gives "QA".
     */
    static String selected(SharedPreferences prefs) {
        String explicit = RadioRegionPicker.explicit(prefs);
        return explicit != null ? explicit : location(prefs);
    }
}
