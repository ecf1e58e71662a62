/*
 * Builds the trip part of a card-settings screen: average and top speed toggles for the driving
 * card, the current trip's distance and time, buttons to start a new trip or reset, the
 * recent-trip list and the automatic-tracking row. Toggle choices stay in fields until save()
 * writes them, so nothing persists unless the caller saves. Between beginPreview() and
 * endPreview(), the static drivingReading lets other drawing code show the unsaved average and
 * peak choices instead of the stored ones. Ending a trip goes through finish, which blocks repeats
 * with pending and calls changed twice: once at once and once after a task round-trips through
 * TripSession.io.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;

final class CardTripOptions {
    private static final String AVERAGE = "driving_card_average";
    private static final String PEAK = "driving_card_peak";
    /**
     * Instance whose unsaved average and peak values drivingReading reports; it is shared by all
     * callers, and only the same instance clears it in endPreview.
     */
    private static CardTripOptions preview;

    private final Activity activity;
    private final boolean driving;
    private final SharedPreferences prefs;
    private final Runnable changed;
    private final Runnable previewChanged;
    private final java.text.DateFormat clock;

    private boolean archive;
    private boolean resetAtPower;
    private boolean average;
    private boolean peak;
    /**
     * True from a start or reset request until the main-thread callback posted by finish runs;
     * finish ignores repeat requests while set, and add disables both trip buttons when rebuilt
     * during that time.
     */
    private boolean pending;

    CardTripOptions(Activity activity, boolean driving, Runnable changed,
            Runnable previewChanged) {
        this.activity = activity;
        this.driving = driving;
        this.changed = changed;
        this.previewChanged = previewChanged;
        prefs = TripArchive.prefs(activity);
        // Archive and reset-at-power come from the trip preferences, while average and peak come
        // from the main settings and are loaded only for driving cards; otherwise they stay false
        // and save never writes them.
        archive = TripArchive.enabled(prefs);
        resetAtPower = prefs.getBoolean("reset_at_power", false);
        if (driving) {
            SharedPreferences main = UnifiedSettings.prefs(activity);
            average = main.getBoolean(AVERAGE, true);
            peak = main.getBoolean(PEAK, true);
        }
        // The locale tag follows the interface language, so history timestamps are formatted as
        // Arabic or English short date and time.
        clock = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                Locale.forLanguageTag(tr("ar", "en")));
        TripSession.init(activity);
        // Old history is pruned off the main thread each time the options are built.
        TripSession.io.execute(() -> DrivingTripStats.prune(prefs));
    }

    void beginPreview() {
        // Only driving instances register, so a non-driving instance leaves any existing preview
        // in place.
        if (driving) preview = this;
    }

    void endPreview() {
        if (preview == this) preview = null;
    }

    /**
     * With no preview this reads the stored value with its fallback; during a preview every key
     * other than AVERAGE maps to peak, so drivingReading(main, PEAK, true) returns preview.peak.
     */
    static boolean drivingReading(SharedPreferences main, String key, boolean fallback) {
        return preview == null ? main.getBoolean(key, fallback)
                : (AVERAGE.equals(key) ? preview.average : preview.peak);
    }

    /**
     * Rows are built from the field values at call time, so the caller rebuilds through changed to
     * reflect pending, the tracking state or the current trip totals.
     */
    void add(LinearLayout parent) {
        if (driving) {
            addSwitch(parent, "متوسط السرعة", "Average speed", "", "",
                    "unified_driving_average", average, value -> {
                        average = value;
                        previewChanged.run();
                    });
            addSwitch(parent, "أعلى سرعة", "Top speed", "", "",
                    "unified_driving_peak", peak, value -> {
                        peak = value;
                        previewChanged.run();
                    });
        }

        boolean miles = TripCardUi.miles(activity);
        section(parent, "الرحلة الحالية", "Current trip");
        // Distance and driving time are read once from TripSession, so this text updates only when
        // add runs again.
        TextView current = UnifiedSettings.text(activity,
                TripCardUi.distance(TripSession.metres, miles)
                + (miles ? tr(" ميل", " mi") : tr(" كم", " km"))
                + "  ·  " + TripCardUi.duration(TripSession.drivingMillis), 19, true);
        current.setTag("unified_trip_current");
        current.setGravity(Gravity.CENTER);
        current.setMinHeight(CarUi.dp(activity, 48));
        parent.addView(current);
        LinearLayout actions = CompactDialogLayout.horizontal(activity);
        // The lambda reads archive when tapped, so flipping the archive switch before pressing
        // start decides whether the finished trip is kept.
        TextView start = button("بدء رحلة جديدة", "Start a new trip", "unified_trip_start", true,
                () -> finish(archive));
        TextView reset = button("تصفير الرحلة", "Reset current trip", "unified_trip_reset", false,
                this::confirmReset);
        start.setEnabled(!pending);
        reset.setEnabled(!pending);
        CompactDialogLayout.addAction(actions, start, activity);
        CompactDialogLayout.addAction(actions, reset, activity);
        CarUi.add(parent, actions);
        // This switch only updates the field; save() stores it under "archive5".
        addSwitch(parent, "حفظ آخر ٥ رحلات", "Keep last 5 trips", "الاحتفاظ لمدة ٢٤ ساعة",
                "Keep for 24 hours", "unified_trip_archive", archive,
                value -> archive = value);

        section(parent, "آخر الرحلات", "Recent trips");
        JSONArray history = DrivingTripStats.completed(prefs);
        // For an empty history this message is the only row, and the loop below runs zero times.
        if (history.length() == 0) {
            TextView empty = UnifiedSettings.text(activity,
                    tr("لا توجد رحلات مكتملة", "No completed trips"), 16, false);
            empty.setTag("unified_trip_empty");
            CarUi.add(parent, empty);
        }
        for (int index = 0; index < history.length(); index++) {
            JSONArray item = history.optJSONArray(index);
            // Non-array entries are skipped, but the index still goes into the tag, so tag numbers
            // can have gaps; each entry holds start millis at 0, distance at 1 and duration at 2.
            if (item == null) continue;
            String when = clock.format(new Date(item.optLong(0)));
            String value = TripCardUi.distance(item.optDouble(1), miles)
                    + (miles ? tr(" ميل", " mi") : tr(" كم", " km"))
                    + "  ·  " + TripCardUi.duration(item.optLong(2));
            CardCustomize.menuRow(activity, parent, "unified_trip_history_" + index,
                    when, "clock", value, null,
                    () -> DrivingTripHistory.open(activity, item));
        }

        addSwitch(parent, "تصفير عند إطفاء المسجل", "Reset on receiver shutdown",
                "", "", "unified_trip_reset_at_power", resetAtPower,
                value -> resetAtPower = value);
        // Tracking state is captured at build time, so the row's label and action stay fixed until
        // changed rebuilds the screen.
        boolean active = TripTrackingService.enabled(activity);
        CardCustomize.menuRow(activity, parent, "trip_background_recording",
                tr("تسجيل الرحلة تلقائيًا", "Automatic trip tracking"),
                "pin",
                tr(active ? "إيقاف" : "تفعيل", active ? "Stop" : "Enable"), null, () -> {
                    if (active) TripTrackingService.stop(activity);
                    else TripTrackingService.enable(activity);
                    changed.run();
                });
    }

    /**
     * The row's click toggles the switch and the switch listener forwards the value, so tapping
     * either the row or the switch reaches the same consumer; the parameter changed hides the
     * field of that name.
     */
    private void addSwitch(LinearLayout parent, String ar, String en, String subtitleAr,
            String subtitleEn, String key, boolean value, Consumer<Boolean> changed) {
        String label = tr(ar, en);
        Switch input = ServiceSettingsUi.toggle(activity, value, label);
        input.setTag(key + "_switch");
        ServiceSettingsUi.row(activity, parent, key, label, tr(subtitleAr, subtitleEn),
                input, input::toggle);
        // The listener is attached last, so the checked state set while building never reaches the
        // consumer.
        input.setOnCheckedChangeListener((view, checked) -> changed.accept(checked));
    }

    private TextView button(String ar, String en, String tag, boolean primary, Runnable action) {
        TextView button = ServiceSettingsUi.button(activity, tr(ar, en), tag, primary, action);
        button.setTag(tag);
        return button;
    }

    private void section(LinearLayout parent, String ar, String en) {
        TextView title = UnifiedSettings.text(activity, tr(ar, en), 18, true);
        title.setPadding(0, CarUi.dp(activity, 10), 0, CarUi.dp(activity, 4));
        CarUi.add(parent, title);
    }

    /**
     * A confirmed reset always calls finish(false), so the trip is discarded whatever the archive
     * switch says.
     */
    private void confirmReset() {
        new AlertDialog.Builder(activity)
                .setTitle(tr("تصفير الرحلة الحالية", "Reset the current trip"))
                .setMessage(tr("ستبدأ المسافة والمدة من الصفر. تبقى الرحلات المحفوظة في السجل.",
                        "Distance and duration will restart at zero. Saved trips stay in the history."))
                .setNegativeButton(tr("إلغاء", "Cancel"), null)
                .setPositiveButton(tr("تصفير", "Reset"), (dialog, which) -> finish(false))
                .show();
    }

    private void finish(boolean keepTrip) {
        if (pending) return;
        pending = true;
        // changed runs right after ending the trip so the screen rebuilds with both buttons
        // disabled.
        TripArchive.endFromEditor(activity, keepTrip);
        changed.run();
        // Posting from the io task back to the main looper clears pending only after that task has
        // run; the second rebuild is skipped when the activity is closing or gone.
        TripSession.io.execute(() -> new Handler(Looper.getMainLooper()).post(() -> {
            pending = false;
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                changed.run();
            }
        }));
    }

    /**
     * Both editors use apply(), so writes are queued asynchronously; the main-settings keys are
     * written only for driving cards.
     */
    void save() {
        prefs.edit()
                .putBoolean("archive5", archive)
                .putBoolean("reset_at_power", resetAtPower)
                .apply();
        if (driving) {
            UnifiedSettings.prefs(activity).edit()
                    .putBoolean(AVERAGE, average)
                    .putBoolean(PEAK, peak)
                    .apply();
        }
    }

    private String tr(String ar, String en) {
        return CarUi.tr(activity, ar, en);
    }
}
