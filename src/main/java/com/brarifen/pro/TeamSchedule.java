/*
 * Chooses and draws the next football fixture for a dashboard match card. The card follows one
 * pinned club, a set of favourite clubs, or a whole league, depending on saved preferences.
 * renderDraw works out the mode and the followed clubs, filters fixtures through upcoming, and
 * keeps the chosen fixture in static fields shared by every card until a deadline. That deadline
 * also sets when each view redraws next. preview runs the same filtering on unsaved editor values
 * and leaves the cache alone. Drawing is wrapped in paired push/begin and restore/end calls, so
 * canvas state comes back even if rendering throws.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

final class TeamSchedule {
    /**
     * English club keys that are stored in preferences and matched against fixture team names; AR
     * must keep the same order, because name maps a club to AR by index.
     */
    static final String[] CLUBS = {
            "Al Hilal", "Al Nassr", "Al Ittihad", "Al Ahli", "Al Shabab",
            "Al Ettifaq", "Al Taawoun", "Al Qadsiah", "Al Fateh", "Al Fayha",
            "Al Riyadh", "Al Khaleej", "Al Kholood", "Al Hazem", "Al Faisaly",
            "Abha", "Diriyah", "NEOM"
    };
    static final String KEY = "favorite_club";
    static final String MODE = "match_follow_mode";
    static final String FAVORITES = "favorite_clubs";
    static final String LEAGUES = "leagues";
    static final String ALL = "all_spl_clubs";
    static final String SINGLE = "single";
    static final String MULTIPLE = "multiple";
    static final String PINNED_CLUB = "match_single_club";
    static final String ROTATE = "rotate_spl_matches";
    static final String IMPORTANT = "important_spl_matches";
    static final String CONTENT_SIZE = "match_card_content_size";
    private static final String[] AR = {
            "الهلال", "النصر", "الاتحاد", "الأهلي", "الشباب",
            "الاتفاق", "التعاون", "القادسية", "الفتح", "الفيحاء",
            "الرياض", "الخليج", "الخلود", "الحزم", "الفيصلي",
            "أبها", "الدرعية", "نيوم"};
    /**
     * Length of one rotation slot and the default time the cached fixture lives.
     */
    private static final long CYCLE_MS = 90_000L;
    /**
     * Caps the candidate list, and in important mode also the number of rivalries collected.
     */
    private static final int MAX_ROTATION = 6;
    /**
     * Each pair counts in either home/away order, because isRivalry tests both orientations.
     */
    private static final String[][] RIVALRIES = {
            {"Al Hilal", "Al Nassr"}, {"Al Ittihad", "Al Ahli"},
            {"Al Ettifaq", "Al Qadsiah"}, {"Al Hilal", "Al Ittihad"},
            {"Al Kholood", "Al Hazem"}, {"Al Fayha", "Al Faisaly"},
            {"Al Nassr", "Al Ahli"}, {"Al Ettifaq", "Al Fateh"}
    };
    private static final Map<String, Bitmap> logos = new HashMap<>();
    /**
     * Remembers the redraw deadline already posted for each view, so a redraw is posted once per
     * deadline rather than on every frame; weak keys let detached views be collected.
     */
    private static final WeakHashMap<View, Long> updates = new WeakHashMap<>();
    /**
     * Memoized result of readSchedule; once set, even to an empty list after a failure, the asset
     * is never read again.
     */
    private static List<Fixture> schedule;
    /**
     * Wall-clock time after which renderDraw must pick a fixture again.
     */
    private static long cachedUntil;
    /**
     * Wall-clock time of the last refresh, used to spot the clock moving backwards.
     */
    private static long cachedAt;
    private static String cachedMode;
    private static Set<String> cachedSelection;
    /**
     * Fixture shown by every card until the cache is refreshed; null means nothing upcoming.
     */
    private static Fixture cachedFixture;
    private static boolean cachedRotate;
    private static boolean cachedImportant;

    private static final class Fixture {
        final long millis;
        final Calendar kickoff;
        final String arabicDate;
        final String englishDate;
        final String home;
        final String away;

        /**
         * Expects parts as kickoff, home, away; the kickoff must end in Z or a six-character
         * offset such as +03:00.
         */
        Fixture(String[] parts) {
            // Adds seconds when the time has none, so "T20:00Z" becomes "T20:00:00Z" and
            // "T20:00+03:00" becomes "T20:00:00+03:00"; a time that already has seconds is left
            // unchanged.
            String value = parts[0].replaceFirst(
                    "(T[0-9]{2}:[0-9]{2})(?=Z|[+-])", "$1:00");
            try {
                millis = PrayerSchedule.isoInstant(value);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid kickoff", e);
            }
            // The calendar keeps the fixture's own zone, built as "GMT" plus the last six
            // characters, so "+03:00" gives GMT+03:00 and the displayed date and time match that
            // offset.
            kickoff = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(value.endsWith("Z")
                    ? "UTC" : "GMT" + value.substring(value.length() - 6)));
            kickoff.setTimeInMillis(millis);
            SimpleDateFormat arabic = new SimpleDateFormat(
                    "EEE d MMM", java.util.Locale.forLanguageTag("ar-SA"));
            SimpleDateFormat english = new SimpleDateFormat(
                    "EEE d MMM", java.util.Locale.ENGLISH);
            arabic.setTimeZone(kickoff.getTimeZone());
            english.setTimeZone(kickoff.getTimeZone());
            // Convert Arabic-Indic digits to ASCII digits.
            StringBuilder date = new StringBuilder(arabic.format(kickoff.getTime()));
            // Each outer pass rewrites every occurrence of one digit value, so ten passes cover
            // all digits.
            for (int digit = 0; digit < 10; digit++) {
                for (int index = 0; index < date.length(); index++) {
                    if (date.charAt(index) == '\u0660' + digit) {
                        date.setCharAt(index, (char) ('0' + digit));
                    }
                }
            }
            arabicDate = date.toString();
            englishDate = english.format(kickoff.getTime());
            home = parts[1];
            away = parts[2];
        }
    }

    private static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }

    private static String league(Context context) {
        return FootballClubs.title(context, FootballClubs.savedDivision(context));
    }

    private static String selection(Context context) {
        return UnifiedSettings.prefs(context).getString(KEY, "Al Hilal");
    }

    private static List schedule(Context context) {
        return FootballClubs.fixtures(context);
    }

    /**
     * Reads the fixtures asset once: only rows with exactly three fields are used, and split with
     * -1 keeps trailing empty fields so those rows still count as three. If one kickoff is
     * malformed, the whole list is dropped.
     */
    static List<Fixture> readSchedule(Context context) {
        if (schedule != null) return schedule;
        List<Fixture> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("spl_fixtures_2026_11_09.csv"),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",", -1);
                if (parts.length == 3) result.add(new Fixture(parts));
            }
            // Sorting by kickoff instant puts the soonest fixtures first, which upcoming relies
            // on.
            result.sort(Comparator.comparingLong(match -> match.millis));
        } catch (IOException | IllegalArgumentException e) {
            Log.w("MyCarFixtures", "Official schedule unavailable", e);
            result.clear();
        }
        schedule = result;
        return schedule;
    }

    private static boolean isRivalry(Fixture fixture) {
        for (String[] pair : RIVALRIES) {
            if (pair[0].equals(fixture.home) && pair[1].equals(fixture.away)
                    || pair[1].equals(fixture.home) && pair[0].equals(fixture.away)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips fixtures that have already kicked off and, unless all is set, fixtures where neither
     * side is in clubs. Without important, it returns the first six matches. With important, it
     * keeps scanning until six rivalries are found. It returns the rivalries, or the plain list
     * when no rivalry matched.
     */
    private static List<Fixture> upcoming(List<Fixture> fixtures, Set<String> clubs,
                                          boolean all, boolean important, long now) {
        List<Fixture> result = new ArrayList<>();
        List<Fixture> rivalries = new ArrayList<>();
        for (Fixture fixture : fixtures) {
            if (fixture.millis <= now || !all && !clubs.contains(fixture.home)
                    && !clubs.contains(fixture.away)) continue;
            if (result.size() < MAX_ROTATION) result.add(fixture);
            if (important && isRivalry(fixture)) rivalries.add(fixture);
            if (important ? rivalries.size() >= MAX_ROTATION
                    : result.size() >= MAX_ROTATION) break;
        }
        return rivalries.isEmpty() ? result : rivalries;
    }

    /**
     * An explicit saved mode wins; otherwise the all-clubs flag maps to LEAGUES, and more than one
     * favourite means MULTIPLE.
     */
    static String mode(Context context) {
        android.content.SharedPreferences prefs = UnifiedSettings.prefs(context);
        String saved = prefs.getString(MODE, "");
        if (!saved.isEmpty()) return saved;
        if (prefs.getBoolean(ALL, false)) return LEAGUES;
        return selected(context).size() > 1 ? MULTIPLE : SINGLE;
    }

    /**
     * Falls back first to the earliest favourite in CLUBS order, not set order, and then to
     * favorite_club, which defaults to Al Hilal.
     */
    static String singleClub(Context context) {
        String saved = UnifiedSettings.prefs(context).getString(PINNED_CLUB, "");
        if (!saved.isEmpty()) return saved;
        Set<String> clubs = selected(context);
        for (String known : CLUBS) {
            if (clubs.contains(known)) return known;
        }
        return selection(context);
    }

    /**
     * Index 0 is small, 2 is large, and 1 or any other value is normal size.
     */
    static float contentScale(int index) {
        if (index == 0) return 0.85f;
        if (index == 2) return 1.12f;
        return 1f;
    }

    private static void drawFixture(Context c, Canvas canvas, RectF r, Fixture fixture,
                                    float scale) {
        CardBackground.matchFrame(c, canvas, r);
        String date = "ar".equals(UnifiedSettings.prefs(c).getString("lang", "ar"))
                ? fixture.arabicDate : fixture.englishDate;
        FootballClubs.drawFixture(c, canvas, r, fixture.home, fixture.away, date,
                fixture.kickoff, scale);
    }

    /**
     * In multiple mode with one chosen club it shows that club's name; otherwise it shows a count
     * such as "3 teams".
     */
    static String label(Context context) {
        String mode = mode(context);
        if (LEAGUES.equals(mode)) return league(context);
        if (SINGLE.equals(mode)) return name(context, singleClub(context));
        Set<String> clubs = selected(context);
        return clubs.size() == 1 ? name(context, clubs.iterator().next())
                : (clubs.size() + tr(context, " فرق", " teams"));
    }

    static Bitmap logo(Context context, String club) {
        return FootballClubs.badge(context, club);
    }

    /**
     * Keys prefixed "saff:" go to FootballClubs; unknown names are returned as they are.
     */
    static String name(Context context, String club) {
        if (club.startsWith("saff:")) return FootballClubs.localizedName(context, club);
        for (int i = 0; i < CLUBS.length; i++) {
            if (CLUBS[i].equals(club)) return CarUi.tr(context, AR[i], club);
        }
        return club;
    }

    /**
     * The settings screen is refreshed only when the host activity is SettingsActivity, matched by
     * class name.
     */
    static void choose(Activity activity) {
        TeamCardEditor.show(activity, () -> {
            if ("com.brarifen.pro.SettingsActivity".equals(
                    activity.getClass().getName())) {
                UnifiedSettings.refresh(activity);
            }
        });
    }

    static void draw(View view, Canvas canvas, RectF r) {
        // end must run even if drawing throws, so the style state opened by begin is always
        // closed.
        int content = CardStyle.begin(view, canvas, r, "team");
        try {
            drawOriginalStyle(view, canvas, r);
        } finally {
            CardStyle.end(content);
        }
    }

    static void drawOriginalStyle(View view, Canvas canvas, RectF r) {
        Canvas target = CardBackground.pushMatch(view, canvas);
        try {
            renderDraw(view, canvas, r);
        } finally {
            CardBackground.restore(target);
        }
    }

    private static void renderDraw(View view, Canvas canvas, RectF r) {
        FootballClubs.watchFixtures(view);
        Context c = view.getContext();
        android.content.SharedPreferences prefs = UnifiedSettings.prefs(c);
        String mode = mode(c);
        Set<String> selection = followed(c, mode);
        boolean rotate = prefs.getBoolean(ROTATE, false);
        boolean important = prefs.getBoolean(IMPORTANT, false);
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // The cached fixture is rebuilt when the selection, mode, rotate or important setting
        // changes, when its deadline passes, or when the wall clock has moved back before the last
        // refresh.
        if (cachedSelection == null || !cachedSelection.equals(selection)
                || !mode.equals(cachedMode)
                || cachedRotate != rotate || cachedImportant != important
                || now >= cachedUntil || now < cachedAt) {
            // Copied so that later changes to the set returned from preferences cannot change the
            // comparison.
            cachedSelection = new HashSet<>(selection);
            cachedMode = mode;
            cachedRotate = rotate;
            cachedImportant = important;
            cachedAt = now;
            List<Fixture> candidates = upcoming(schedule(c), selection,
                    false, important, now);
            // With rotation, the deadline falls on the next 90-second boundary of elapsed time: at
            // elapsed 200,000 ms, 200,000 % 90,000 = 20,000, so the refresh comes 70,000 ms later.
            cachedUntil = now + (rotate ? CYCLE_MS - elapsed % CYCLE_MS : CYCLE_MS);
            // The deadline is pulled in to the first candidate's kickoff, so a match is dropped
            // once it starts.
            if (!candidates.isEmpty()) cachedUntil = Math.min(
                    cachedUntil, candidates.get(0).millis);
            // The rotation slot picks the fixture: elapsed 200,000 ms gives slot 2, and with three
            // candidates that is index 2, the third one.
            cachedFixture = candidates.isEmpty() ? null : candidates.get(rotate
                    ? (int) ((elapsed / CYCLE_MS) % candidates.size()) : 0);
        }
        Long scheduledUpdate = updates.get(view);
        // Only a new deadline posts a redraw; max(1, …) keeps the delay positive.
        if (scheduledUpdate == null || scheduledUpdate != cachedUntil) {
            updates.put(view, cachedUntil);
            view.postInvalidateDelayed(Math.max(1, cachedUntil - now));
        }
        if (cachedFixture == null) {
            DashboardCardArt.match(c, canvas, r, null, null, label(c),
                    tr(c, "لا يوجد موعد متاح", "No fixture available"),
                    contentScale(prefs.getInt(CONTENT_SIZE,
                            prefs.getInt("card_content_size", 1))));
            return;
        }
        drawFixture(c, canvas, r, cachedFixture,
                contentScale(prefs.getInt(CONTENT_SIZE,
                        prefs.getInt("card_content_size", 1))));
    }

    static void preview(View view, Canvas canvas, RectF r, String mode,
                        Set<String> selectedClubs, String singleClub,
                        boolean rotate, boolean important, int scaleIndex) {
        Canvas target = CardBackground.pushMatch(view, canvas);
        try {
            renderPreview(view, canvas, r, mode, selectedClubs, singleClub,
                    rotate, important, scaleIndex);
        } finally {
            CardBackground.restore(target);
        }
    }

    /**
     * Uses the editor's draft values instead of saved preferences and computes candidates fresh
     * every frame. In league mode the clubs come from the draft division.
     */
    private static void renderPreview(View view, Canvas canvas, RectF r, String mode,
                                      Set<String> selectedClubs, String singleClub,
                                      boolean rotate, boolean important,
                                      int scaleIndex) {
        Context c = view.getContext();
        FootballClubs.watchFixtures(view);
        String league = FootballClubs.draftDivision(view);
        Set<String> selection = SINGLE.equals(mode)
                ? java.util.Collections.singleton(singleClub) : selectedClubs;
        List<Fixture> candidates = upcoming(schedule(c),
                LEAGUES.equals(mode) ? FootballClubs.leagueKeys(c, league) : selection,
                false, important, System.currentTimeMillis());
        float scale = contentScale(scaleIndex);
        if (candidates.isEmpty()) {
            DashboardCardArt.match(c, canvas, r, null, null,
                    LEAGUES.equals(mode) ? FootballClubs.title(c, league)
                            : SINGLE.equals(mode) ? name(c, singleClub) : (selectedClubs.size()
                            + tr(c, " فرق", " teams")),
                    tr(c, "لا يوجد موعد متاح", "No fixture available"), scale);
            return;
        }
        drawFixture(c, canvas, r, candidates.get(rotate ? (int) (
                (SystemClock.elapsedRealtime() / CYCLE_MS) % candidates.size()) : 0), scale);
    }

    /**
     * With no saved favourites, the default is a one-club set holding favorite_club.
     */
    static Set<String> selected(Context context) {
        return UnifiedSettings.prefs(context).getStringSet(FAVORITES,
                java.util.Collections.singleton(selection(context)));
    }

    /**
     * Passing null for the division makes FootballClubs choose which league's keys to follow.
     */
    private static Set<String> followed(Context context, String mode) {
        if (LEAGUES.equals(mode)) return FootballClubs.leagueKeys(context, null);
        if (SINGLE.equals(mode)) return java.util.Collections.singleton(singleClub(context));
        return selected(context);
    }
}
