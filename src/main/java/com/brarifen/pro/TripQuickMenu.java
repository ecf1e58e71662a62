/*
 * Shows a trip summary dialog with three actions: open recent trips, start a new trip, and reset
 * the current trip. open builds a fresh instance for each call. The history action dismisses the
 * dialog and passes show back as its callback, so the menu is rebuilt when history returns. Start
 * and reset both go through finish, which sets pending so that further taps are ignored until a
 * task queued on TripSession.io has reached the UI thread.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;

final class TripQuickMenu {
    private final Activity activity;
    private final Runnable changed;
    private Dialog menu;
    /**
     * Set by finish and cleared only from the executor round trip, so a second tap cannot end the
     * trip twice while the first end is still queued.
     */
    private boolean pending;

    private TripQuickMenu(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
    }

    static void open(Activity activity, Runnable changed) {
        new TripQuickMenu(activity, changed).show();
    }

    private void show() {
        LinearLayout root = CarUi.column(activity);
        root.setContentDescription("trip_quick_menu");
        row(root, "trip_quick_history", "آخر الرحلات", "Recent trips", () -> {
            if (pending) return;
            menu.dismiss();
            // this::show builds a new root and a new dialog and reassigns menu, because the old
            // one has been dismissed.
            DrivingTripHistory.showRecent(activity, this::show);
        });
        row(root, "trip_quick_start", "بدء رحلة جديدة", "Start a new trip",
                () -> finish(TripArchive.enabled(TripArchive.prefs(activity))));
        row(root, "trip_quick_reset", "تصفير الرحلة الحالية", "Reset the current trip", () -> {
            if (pending) return;
            CarUi.confirm(activity, tr("تصفير الرحلة الحالية", "Reset the current trip"),
                    tr("تبدأ المسافة والمدة من الصفر. تبقى الرحلات المحفوظة في السجل.",
                            "Distance and driving time restart at zero. Saved trips stay in the history."),
                    tr("تصفير", "Reset"), () -> finish(false));
        });
        menu = UnifiedSettings.dialog(activity, tr("ملخص الرحلة", "Trip summary"), root);
        CardCustomize.bindDialog(activity, menu);
    }

    private void row(LinearLayout root, String key, String arabic, String english,
                     Runnable action) {
        CardCustomize.menuRow(activity, root, key, tr(arabic, english), "", "", null, action);
    }

    private void finish(boolean completed) {
        if (pending) return;
        pending = true;
        TripArchive.endFromEditor(activity, completed);
        // The first refresh runs at once, and the second runs after the queued work finishes.
        CardCustomize.refresh(activity, changed);
        // Close the menu once the trip executor has handled the work queued before this point.
        TripSession.io.execute(() -> activity.runOnUiThread(() -> {
            // pending is cleared whatever the activity state, but dismiss and refresh are skipped
            // once the activity is finishing or destroyed.
            pending = false;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                menu.dismiss();
                CardCustomize.refresh(activity, changed);
            }
        }));
    }

    /**
     * Delegates to CarUi.tr with this activity, which picks one of the two texts.
     */
    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }
}
