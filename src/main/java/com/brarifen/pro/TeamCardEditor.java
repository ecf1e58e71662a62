/*
 * Edits what the match card follows: one pinned club, several favourites, or a whole league, plus
 * rotation, important matches only and the content size. The editor works on a draft that a live
 * preview draws through TeamSchedule.preview; Save writes the draft to the preferences TeamSchedule
 * reads, redraws the cards and runs done. Closing without Save keeps the stored settings.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Each call to show builds a fresh editor whose fields are the draft; the button lambdas change
 * these fields, and the preview reads them every time it draws, so each change only needs an
 * invalidate to show.
 */
final class TeamCardEditor {
    /**
     * The index that the Follow row reports maps straight into this array, so modeLabels in open
     * must list its labels in the same order.
     */
    private static final String[] MODES = {TeamSchedule.SINGLE, TeamSchedule.MULTIPLE, TeamSchedule.LEAGUES};

    private final Activity activity;
    private final LinearLayout clubs;
    private final View preview;
    private String mode;
    private String single;
    private String division;
    /**
     * A LinkedHashSet keeps the order in which clubs were added, and save copies it again, so the
     * stored set is never the live draft set.
     */
    private final Set<String> favourites;
    private boolean rotate;
    private boolean important;
    private int size;

    private TeamCardEditor(Activity activity) {
        this.activity = activity;
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        mode = TeamSchedule.mode(activity);
        single = TeamSchedule.singleClub(activity);
        division = FootballClubs.savedDivision(activity);
        favourites = new LinkedHashSet<>(TeamSchedule.selected(activity));
        rotate = prefs.getBoolean(TeamSchedule.ROTATE, false);
        important = prefs.getBoolean(TeamSchedule.IMPORTANT, false);
        // Falls back to the card_content_size key, then to 1, and clamps into 0..2 to match the
        // three size choices: a stored 5 becomes 2 and a stored -1 becomes 0.
        size = Math.max(0, Math.min(2, prefs.getInt(TeamSchedule.CONTENT_SIZE, prefs.getInt("card_content_size", 1))));
        clubs = CarUi.column(activity);
        // One rect is reused by every onDraw, so drawing allocates nothing.
        RectF bounds = new RectF();
        preview = new View(activity) {
            @Override protected void onDraw(Canvas canvas) {
                bounds.set(0, 0, getWidth(), getHeight());
                // The draft fields are read at draw time, not captured, so the preview always
                // shows the latest choice.
                TeamSchedule.preview(this, canvas, bounds, mode, favourites, single, rotate, important, size);
            }
        };
        preview.setContentDescription("team_card_preview");
        FootballClubs.draft(preview, division);
    }

    static void show(Activity activity, Runnable done) {
        new TeamCardEditor(activity).open(done);
    }

    private void open(Runnable done) {
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("team_card_editor");
        // -1 is MATCH_PARENT: the preview spans the width at a fixed height of 130dp.
        content.addView(preview, new LinearLayout.LayoutParams(-1, CarUi.dp(activity, 130)));
        String[] modeLabels = {tr("فريق واحد", "One club"), tr("عدة فرق", "Several clubs"), tr("الدوري كاملًا", "Whole league")};
        ServiceSettingsUi.row(activity, content, "team_mode", tr("متابعة", "Follow"), "",
                ServiceSettingsUi.choices(activity, "team_mode", modeLabels, Arrays.asList(MODES).indexOf(mode), index -> {
                    mode = MODES[index];
                    // A new mode changes which buttons apply, so the button grid is rebuilt; clubs
                    // also invalidates the preview.
                    clubs();
                }), null);
        content.addView(clubs, new LinearLayout.LayoutParams(-1, -2));
        clubs();
        toggle(content, TeamSchedule.ROTATE, tr("تناوب المباريات", "Rotate matches"), rotate, on -> rotate = on);
        toggle(content, TeamSchedule.IMPORTANT, tr("المباريات الكبرى فقط", "Big matches only"), important, on -> important = on);
        ServiceSettingsUi.row(activity, content, TeamSchedule.CONTENT_SIZE, tr("حجم المحتوى", "Content size"), "",
                ServiceSettingsUi.choices(activity, "team_size", new String[]{tr("صغير", "Small"),
                        tr("متوازن", "Balanced"), tr("كبير", "Large")}, size, index -> {
                    size = index;
                    preview.invalidate();
                }), null);
        // A one-element array lets the Save lambda reach the dialog created below; dialog[0] is
        // set before the dialog can take a click.
        Dialog[] dialog = new Dialog[1];
        CarUi.add(content, ServiceSettingsUi.button(activity, tr("حفظ", "Save"), "team_card_save", true, () -> {
            // The draft is written first, so the change notice, the preview request, the dashboard
            // redraw and done all see the new settings before the dialog closes.
            ServiceSettingsUi.save(activity, this::save);
            FootballClubs.changed();
            SettingsLayout.requestPreview(activity);
            SettingsDashboardSnapshot.redraw();
            if (done != null) done.run();
            dialog[0].dismiss();
        }));
        dialog[0] = CarUi.dialog(activity, tr("بطاقة المباريات", "Match card"), content);
    }

    private void save() {
        // All keys go in one editor and one apply, so readers never see half a change; both the
        // pinned club and the favourites are written whatever the mode.
        UnifiedSettings.prefs(activity).edit().putString(TeamSchedule.MODE, mode)
                .putString(TeamSchedule.PINNED_CLUB, single)
                .putStringSet(TeamSchedule.FAVORITES, new LinkedHashSet<>(favourites))
                .putString(FootballClubs.DIVISION, division)
                .putBoolean(TeamSchedule.ROTATE, rotate).putBoolean(TeamSchedule.IMPORTANT, important)
                .putInt(TeamSchedule.CONTENT_SIZE, size).apply();
    }

    /**
     * One club is a single choice, several clubs toggle and keep at least one, a league is a
     * choice among the bundled leagues.
     */
    private void clubs() {
        // button appends to the last child row, so clubs must hold only the rows that button
        // creates.
        clubs.removeAllViews();
        preview.invalidate();
        if (TeamSchedule.LEAGUES.equals(mode)) {
            for (String league : FootballClubs.LEAGUES) {
                button(league, FootballClubs.title(activity, league), league.equals(division), () -> {
                    // The pick becomes the draft league; the rebuild then moves the highlight to
                    // it.
                    division = league;
                    FootballClubs.draft(preview, league);
                    clubs();
                });
            }
            return;
        }
        boolean many = TeamSchedule.MULTIPLE.equals(mode);
        for (String club : TeamSchedule.CLUBS) {
            // In one-club mode the favourites stay untouched, and in several-club mode the pinned
            // club does, so switching modes back keeps the earlier choice.
            boolean chosen = many ? favourites.contains(club) : club.equals(single);
            button(club, TeamSchedule.name(activity, club), chosen, () -> {
                // remove returns false for an absent club, which is then added; if removing
                // empties the set, the club goes back in. With {A, B}, tapping B leaves {A};
                // tapping A then removes it and adds it back, so {A} stays.
                if (!many) single = club;
                else if (!favourites.remove(club)) favourites.add(club);
                else if (favourites.isEmpty()) favourites.add(club);
                clubs();
            });
        }
    }

    /**
     * Three buttons to a line.
     */
    private void button(String key, String title, boolean chosen, Runnable action) {
        int count = clubs.getChildCount();
        LinearLayout line = count == 0 ? null : (LinearLayout) clubs.getChildAt(count - 1);
        // A new horizontal row starts when there is none yet or the last one holds three, so seven
        // clubs give rows of 3, 3 and 1.
        if (line == null || line.getChildCount() == 3) {
            line = CarUi.column(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            clubs.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }
        TextView button = ServiceSettingsUi.button(activity, title, "team_club_" + key, chosen, action);
        // Width 0 with weight 1 splits each row evenly, so a short last row stretches its buttons
        // wider.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        int margin = CarUi.dp(activity, 3);
        params.setMargins(margin, margin, margin, margin);
        line.addView(button, params);
    }

    private void toggle(LinearLayout content, String key, String title, boolean checked, Consumer<Boolean> flag) {
        Switch control = ServiceSettingsUi.toggle(activity, checked, key);
        // Tapping the row flips the switch, which fires the listener below just as a direct tap
        // does.
        ServiceSettingsUi.row(activity, content, key, title, "", control, control::toggle);
        control.setOnCheckedChangeListener((button, on) -> {
            // Only the draft flag changes; the stored preference waits for Save.
            flag.accept(on);
            preview.invalidate();
        });
    }

    private String tr(String ar, String en) {
        return CarUi.tr(activity, ar, en);
    }
}
