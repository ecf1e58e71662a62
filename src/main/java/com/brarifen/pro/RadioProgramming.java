/*
 * Sorts every catalogue entry into live broadcasts and saved recordings, and uses that split to
 * choose, step through and describe the selected station. A lazily built catalogue stores a
 * category and a first-index for each entry; the first-index points duplicate URLs at their
 * earliest position. The eligibility test combines the category, that first-entry rule and, for
 * live entries, the chosen region. Selection, stepping and label methods all use it.
 * migrateLiveSelection should run first: it stores the preferences from which the other methods
 * read the region.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Classifies radio catalogue entries as live broadcasts or saved recordings. */
final class RadioProgramming {
    private RadioProgramming() {}

    /**
     * LIVE is 0, which is the value the region picker compares its filter against.
     */
    static final int LIVE = 0, SAVED = 1;
    /**
     * No caller passes this as a wanted category, so entries that get it never pass eligible.
     */
    private static final int UNKNOWN = -1;
    /**
     * Written by migrateLiveSelection and read by initialIndex and relativeIndex. It stays null
     * until that method has run.
     */
    private static volatile SharedPreferences regionPreferences;
    /**
     * Holder class. The JVM initializes it once, and thread-safely, the first time one of its
     * fields is read, so the catalogue is built only on first use.
     */
    private static final class Catalogue {
        static final List<RadioSupport.Station> STATIONS;
        static final int[] CATEGORIES;
        // Index of the first entry that shares each entry's URL.
        static final int[] FIRST_INDEX;
        static {
            // Built-in stations come first and the appended entries after them, so the indexes of
            // built-in stations never shift.
            List<RadioSupport.Station> list = new ArrayList<>(Arrays.asList(RadioSupport.STATIONS));
            RadioEpisodes.appendToPicker(list);
            STATIONS = Collections.unmodifiableList(list);
            CATEGORIES = new int[list.size()];
            FIRST_INDEX = new int[list.size()];
            Map<String, Integer> firstByUrl = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                String url = list.get(i).url;
                CATEGORIES[i] = category(url);
                // putIfAbsent returns the earlier index for a repeated URL. For example, if
                // entries 3 and 10 share a URL, FIRST_INDEX[10] becomes 3, while FIRST_INDEX[3]
                // stays 3.
                Integer first = firstByUrl.putIfAbsent(url, i);
                FIRST_INDEX[i] = first == null ? i : first;
            }
        }
    }

    /** The combined station catalogue, built once. */
    static List<RadioSupport.Station> stations() {
        return Catalogue.STATIONS;
    }

    /** Returns LIVE, SAVED or UNKNOWN for a stream URL. */
    static int category(String url) {
        // Invalid URI syntax gives UNKNOWN instead of an exception.
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException ignored) {
            return UNKNOWN;
        }
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) return UNKNOWN;
        // Rules are tried in order, and the first match wins. Known recording hosts come before
        // the regional and live checks.
        if (host.equals("qurango.net") || host.equals("backup.qurango.net")) return SAVED;
        if (host.equals("traffic.omny.fm") && path.endsWith("/audio.mp3")) return SAVED;
        if (host.equals("serverkw.quran-uni.com")) return SAVED;
        String[] regional = RegionalRadio.extra(url);
        // A regional entry is a recording when the first element of its extra data is empty, and
        // live otherwise.
        if (regional != null) return regional[0].isEmpty() ? SAVED : LIVE;
        if (GulfNews.includes(url)) return LIVE;
        if (host.equals("live-hls-audio-web-aja.getaj.net")
                && path.startsWith("/VOICE-AJA/")) return LIVE;
        if (host.equals("live-hls-audio-web-aje.getaj.net")
                && path.startsWith("/VOICE-AJE/")) return LIVE;
        return UNKNOWN;
    }

    /**
     * Out-of-range indexes read as UNKNOWN rather than throwing.
     */
    private static int categoryAt(int index) {
        return index >= 0 && index < Catalogue.CATEGORIES.length
                ? Catalogue.CATEGORIES[index] : UNKNOWN;
    }

    /**
     * True when the entry has the wanted category, is the first entry with its URL, and, for LIVE
     * only, the region is empty or matches the entry's country. With LIVE or SAVED, an
     * out-of-range index already fails the first test, so FIRST_INDEX is read only within range.
     */
    static boolean eligible(int index, int category, String region) {
        return categoryAt(index) == category && Catalogue.FIRST_INDEX[index] == index
                && (category != LIVE || region.isEmpty()
                || region.equals(RegionalRadio.country(
                        stations().get(index).url)));
    }

    /**
     * Remembers the region preferences and, once per catalogue version, moves the stored
     * station to an eligible entry.
     */
    public static void migrateLiveSelection(SharedPreferences preferences) {
        regionPreferences = preferences;
        // Runs the correction once per catalogue version. The version key is written together with
        // the corrected index.
        if (preferences.getInt("radio_catalogue_version", 0) >= 4) return;
        int corrected = initialIndex(stations(), preferences.getInt("station", 0));
        preferences.edit().putInt("station", corrected)
                .putInt("radio_catalogue_version", 4).apply();
    }

    /** Snaps a stored or computed index to an eligible entry. */
    static int initialIndex(List<?> stations, int requested) {
        // Priority order: keep a saved entry or a live entry in the region; else take the first
        // live entry in the region; else keep a live entry from another region; else take any live
        // entry; else keep the current index. floorMod wraps negatives, so with 40 stations a
        // request of -1 becomes 39.
        if (stations.isEmpty()) return 0;
        int current = Math.floorMod(requested, stations.size());
        // Entries with a duplicate URL resolve to the first entry with that URL.
        if (current < Catalogue.FIRST_INDEX.length) current = Catalogue.FIRST_INDEX[current];
        String region = RegionalRadio.selected(regionPreferences);
        if (categoryAt(current) == SAVED || eligible(current, LIVE, region)) return current;
        for (int i = 0; i < stations.size(); i++) if (eligible(i, LIVE, region)) return i;
        if (categoryAt(current) == LIVE) return current;
        for (int i = 0; i < stations.size(); i++)
            if (categoryAt(i) == LIVE) return i;
        return current;
    }

    /**
     * Phase 3 means unavailable, 1 loading and 4 paused. Any other phase gives the plain kind
     * label. Entries that are not SAVED, including UNKNOWN ones, use the live wording.
     */
    static String status(Context context, int station, int phase) {
        boolean saved = categoryAt(station) == SAVED;
        if (phase == 3) return CarUi.tr(context,
                saved ? "التسجيل غير متاح الآن" : "البث غير متاح الآن",
                saved ? "Recording unavailable" : "Live stream unavailable");
        if (phase == 1) return CarUi.tr(context,
                saved ? "جارٍ تحميل التسجيل…" : "جارٍ الاتصال بالبث…",
                saved ? "Loading recording…" : "Connecting to live radio…");
        if (phase == 4) return CarUi.tr(context, "متوقف مؤقتًا",
                "Paused");
        return CarUi.tr(context, saved ? "تسجيل محفوظ" : "بث مباشر",
                saved ? "Recorded program" : "Live radio");
    }

    static String playerStatus(Context context) {
        return status(context, AudioCenter.prefs(context).getInt("station", 0),
                AudioCenter.state);
    }

    /**
     * The stored index is trusted only when it is in range and that entry's name equals fallback.
     * Otherwise fallback is returned unchanged.
     */
    static String selectedLabel(Context context, String fallback) {
        int saved = AudioCenter.prefs(context).getInt("station", 0);
        List<RadioSupport.Station> stations = stations();
        if (saved < 0 || saved >= stations.size()
                || !stations.get(saved).name.equals(fallback)) return fallback;
        return label(context, stations.get(saved));
    }

    /**
     * Moves from the snapped current index in the direction of step, staying within its category
     * and region. Offsets 1 to size-1 visit every other index once. With 10 stations, current 8
     * and step 1, the order is 9, 0, 1, and so on. If nothing qualifies, it returns current.
     */
    static int relativeIndex(List<?> stations, int current, int step) {
        if (stations.isEmpty()) return current;
        current = initialIndex(stations, current);
        int category = categoryAt(current);
        String region = RegionalRadio.selected(regionPreferences);
        for (int offset = 1; offset < stations.size(); offset++) {
            int index = Math.floorMod(current + offset * step, stations.size());
            if (eligible(index, category, region)) return index;
        }
        return current;
    }

    /**
     * Uses the given preferences for the region, not the stored ones. Returns -1 when no live
     * entry fits the region.
     */
    static int liveAfterPhone(SharedPreferences preferences) {
        List<RadioSupport.Station> stations = stations();
        String region = RegionalRadio.selected(preferences);
        int saved = preferences.getInt("station", 0);
        if (eligible(saved, LIVE, region)) return saved;
        for (int i = 0; i < stations.size(); i++) if (eligible(i, LIVE, region)) return i;
        return -1;
    }

    /**
     * English names are used only when the language preference is exactly "en"; the default is
     * "ar".
     */
    static String label(Context context, RadioSupport.Station station) {
        boolean english = "en".equals(UnifiedSettings.prefs(context)
                .getString("lang", "ar"));
        return english ? RegionalRadio.english(station.url, station.name) : station.name;
    }
}
