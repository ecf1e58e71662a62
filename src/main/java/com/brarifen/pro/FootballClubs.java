/*
 * Leagues, club names and badges for the match card, and the fixture painter. LEAGUES lists the
 * leagues the bundled fixtures cover, each with its club keys; the followed league is saved under
 * match_division, and the card editor keeps its unsaved choice per preview view. Club keys are the
 * English names in TeamSchedule.CLUBS or "saff:<id>" keys named by the club catalogue. Badges come
 * from the emblem art and are cached, misses included, so a missing badge is looked up once.
 * Views that draw fixtures register through watchFixtures and are redrawn by changed.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class FootballClubs {
    static final String DIVISION = "match_division";
    static final String[] LEAGUES = {"spl"};
    private static final String[] LEAGUE_AR = {"دوري روشن السعودي"};
    private static final String[] LEAGUE_EN = {"Saudi Pro League"};
    private static final String[][] LEAGUE_CLUBS = {TeamSchedule.CLUBS};
    private static final Map<String, Bitmap> badges = new HashMap<>();
    private static final WeakHashMap<View, Boolean> watchers = new WeakHashMap<>();
    private static final WeakHashMap<View, String> drafts = new WeakHashMap<>();
    private static final RectF CARD = new RectF();
    private static final RectF LOGO = new RectF();

    private FootballClubs() {
    }

    /**
     * An unknown or missing saved key falls back to the first league.
     */
    static String savedDivision(Context context) {
        String saved = UnifiedSettings.prefs(context).getString(DIVISION, LEAGUES[0]);
        return index(saved) >= 0 ? saved : LEAGUES[0];
    }

    /**
     * The editor's unsaved league for this preview, or the saved one.
     */
    static String draftDivision(View view) {
        String draft = drafts.get(view);
        return draft != null ? draft : savedDivision(view.getContext());
    }

    static void draft(View view, String division) {
        drafts.put(view, division);
    }

    static String title(Context context, String division) {
        int league = Math.max(0, index(division));
        return CarUi.tr(context, LEAGUE_AR[league], LEAGUE_EN[league]);
    }

    /**
     * null means the saved league.
     */
    static Set<String> leagueKeys(Context context, String division) {
        int league = index(division == null ? savedDivision(context) : division);
        return new LinkedHashSet<>(Arrays.asList(LEAGUE_CLUBS[Math.max(0, league)]));
    }

    /**
     * Every bundled fixture, soonest first; the card filters them by club or league.
     */
    static List<?> fixtures(Context context) {
        return TeamSchedule.readSchedule(context);
    }

    static void watchFixtures(View view) {
        watchers.put(view, Boolean.TRUE);
    }

    /**
     * Redraws every view showing fixtures, after the followed clubs or league change.
     */
    static void changed() {
        for (View view : watchers.keySet().toArray(new View[0])) {
            if (view != null) view.postInvalidate();
        }
    }

    /**
     * "Al Hilal" looks up emblem "club:al-hilal" and "saff:abha-club" looks up
     * "club:saff-abha-club"; null when there is no art.
     */
    static Bitmap badge(Context context, String club) {
        if (badges.containsKey(club)) return badges.get(club);
        String key = club.startsWith("saff:") ? "club:saff-" + club.substring(5)
                : "club:" + club.toLowerCase(Locale.ROOT).replace(' ', '-');
        Bitmap bitmap = null;
        try {
            bitmap = VipEmblems.image(context, key);
        } catch (RuntimeException ignored) {
        }
        badges.put(club, bitmap);
        return bitmap;
    }

    /**
     * The catalogue's Arabic name for "saff:<id>" in Arabic; in English, or for a club the
     * catalogue lacks, the id with dashes as spaces and each word capitalised.
     */
    static String localizedName(Context context, String club) {
        String id = club.substring(5);
        VipClubCatalogue.Club known = VipClubCatalogue.byKey(context, "club:saff-" + id);
        StringBuilder english = new StringBuilder();
        for (String word : id.split("[-_]")) {
            if (word.isEmpty()) continue;
            if (english.length() > 0) english.append(' ');
            english.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return known == null ? english.toString() : CarUi.tr(context, known.name, english.toString());
    }

    /**
     * Lays the fixture out on the same card shape matchFrame paints: badges (or names) on each
     * side, English left to right and Arabic mirrored, the kickoff time between them and the date
     * below.
     */
    static void drawFixture(Context context, Canvas canvas, RectF r, String home, String away, String date,
                            Calendar kickoff, float scale) {
        if (r.width() <= 0 || r.height() <= 0) return;
        float h = Math.min(r.height(), r.width() * .63f);
        CARD.set(r.left, r.centerY() - h / 2f, r.right, r.centerY() + h / 2f);
        float w = CARD.width(), cx = CARD.centerX(), side = w * .30f;
        boolean en = "en".equals(UnifiedSettings.prefs(context).getString("lang", "ar"));
        float homeX = cx + (en ? -side : side), awayX = cx + (en ? side : -side);
        int ink = ThemeProfiles.ink(context), sub = ThemeProfiles.sub(context);
        Bitmap homeBadge = badge(context, home), awayBadge = badge(context, away);
        boolean badges = homeBadge != null && awayBadge != null;
        float nameY = CARD.top + h * (badges ? .70f : .44f), nameSize = h * (badges ? .11f : .15f) * scale;
        if (badges) {
            float logo = Math.min(h * .36f, w * .22f) * scale;
            logo(canvas, homeBadge, homeX, CARD.top + h * .36f, logo);
            logo(canvas, awayBadge, awayX, CARD.top + h * .36f, logo);
        }
        ReadyLayout.text(context, canvas, TeamSchedule.name(context, home), homeX, nameY, nameSize, w * .36f, ink, true);
        ReadyLayout.text(context, canvas, TeamSchedule.name(context, away), awayX, nameY, nameSize, w * .36f, ink, true);
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        String time = ClockFormat.dashboardTime(kickoff.get(Calendar.HOUR_OF_DAY) * 60 + kickoff.get(Calendar.MINUTE),
                prefs.getBoolean("h24", false));
        ClockFormat.drawTime(canvas, time, cx, CARD.top + h * .48f, h * .18f * scale, w * .24f,
                ReadyThemes.accent(context), sub, Typeface.DEFAULT_BOLD, prefs, kickoff);
        ReadyLayout.text(context, canvas, date, cx, CARD.top + h * .88f, h * .10f * scale, w * .9f, sub, false);
    }

    private static void logo(Canvas canvas, Bitmap bitmap, float cx, float cy, float size) {
        float fit = size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        float w = bitmap.getWidth() * fit / 2f, h = bitmap.getHeight() * fit / 2f;
        LOGO.set(cx - w, cy - h, cx + w, cy + h);
        canvas.drawBitmap(bitmap, null, LOGO, null);
    }

    private static int index(String division) {
        return Arrays.asList(LEAGUES).indexOf(division);
    }
}
