/*
 * Adds a speed-source row to a settings list and opens a dialog for choosing between automatic,
 * OBD and GPS. The row shows the selected label taken from DrivingSpeed.source, which indexes the
 * labels array, so the label order must match that source numbering. The dialog writes the choice
 * back through DrivingSpeed.setSource, updates the row text, and asks for a preview refresh. While
 * the dialog is open, a status line is refreshed every 500 ms to show which source is currently
 * supplying the reading.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Selector for the source of the driving speed. */
final class SpeedSourceUi {
    private SpeedSourceUi() {}

    /** Adds the speed source row; tapping it opens the selector. */
    static void add(Activity activity, LinearLayout list) {
        String[] labels = {
                CarUi.tr(activity, "تلقائي", "Automatic"),
                CarUi.tr(activity, "قطعة OBD", "OBD adapter"),
                "GPS"};
        // The chevron is a separate string per language so that it points in the reading
        // direction.
        String chevron = CarUi.tr(activity, "  ‹", "  ›");
        int selected = DrivingSpeed.source(activity);
        TextView value = ServiceSettingsUi.value(activity,
                labels[selected] + chevron);
        ServiceSettingsUi.row(activity, list, "speed_source_row",
                CarUi.tr(activity, "مصدر السرعة", "Speed source"),
                null, value,
                () -> show(activity, labels, value, chevron));
    }

    /**
     * Measures the view at an exact width with unbounded height, which gives the full natural
     * height of the content.
     */
    private static int measuredHeight(View view, int dialogWidth) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                dialogWidth, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec,
                View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    private static void show(Activity activity, String[] labels,
                             TextView value, String chevron) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = ServiceSettingsUi.panel(activity,
                "مصدر السرعة", "Speed source", "gauge");
        panel.setPadding(CarUi.dp(activity, 16),
                CarUi.dp(activity, 10), CarUi.dp(activity, 16),
                CarUi.dp(activity, 16));
        TextView status = ServiceSettingsUi.value(activity, "");
        status.setMaxWidth(Integer.MAX_VALUE);
        status.setContentDescription("speed_source_status");
        panel.addView(ServiceSettingsUi.choices(activity, "speed_source",
                labels, DrivingSpeed.source(activity), selected -> {
                    DrivingSpeed.setSource(activity, selected);
                    // Rewrites the row label outside the dialog so it shows the new choice without
                    // rebuilding the list.
                    value.setText(labels[selected] + chevron);
                    updateStatus(activity, status);
                    SettingsLayout.requestPreview(activity);
                    // Invalidates the whole activity window so anything drawn from the speed
                    // source repaints.
                    activity.getWindow().getDecorView().invalidate();
                }));
        status.setPadding(0, CarUi.dp(activity, 14), 0, 0);
        panel.addView(status);
        ServiceSettingsUi.note(activity, panel,
                "تلقائي يستخدم أحدث قراءة من القطعة أولاً، ثم GPS. القطعة تتطلب VIP واتصالاً بالسيارة.",
                "Automatic prefers a recent OBD reading and then GPS. OBD requires VIP and a vehicle connection.");
        String doneLabel = CarUi.tr(activity, "تم", "Done");
        CarUi.add(panel, ServiceSettingsUi.button(activity, doneLabel,
                "speed_source_done", false, dialog::dismiss));
        ScrollView scroll = new ScrollView(activity);
        AppsUi.hideIndicator(scroll);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(panel);
        dialog.setContentView(scroll);
        // Fills in the status before showing so the dialog never opens with an empty line.
        updateStatus(activity, status);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Sets a transparent window background so only the panel's own background shows.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = activity.getResources()
                    .getDisplayMetrics();
            // The width is capped at 520 dp and leaves 12 dp on each side. For example, at density
            // 2 on a 1000 px wide screen this gives min(1040, 952) = 952.
            int width = Math.min(CarUi.dp(activity, 520),
                    metrics.widthPixels - CarUi.dp(activity, 24));
            // The height is the content's natural height at that width, capped at 90% of the
            // screen height. Taller content scrolls inside the ScrollView.
            int height = Math.min(metrics.heightPixels * 9 / 10,
                    measuredHeight(scroll, width));
            window.setLayout(width, height);
        }
        // Re-posts itself every 500 ms and stops on the first run after the dialog is no longer
        // showing.
        status.post(new Runnable() { @Override public void run() {
            if (!dialog.isShowing()) return;
            updateStatus(activity, status);
            status.postDelayed(this, 500);
        }});
    }

    private static void updateStatus(Activity activity, TextView status) {
        String text;
        String description;
        // A finite OBD speed takes precedence. GPS is reported only when it is allowed and
        // SatelliteSpeed reports a fresh value.
        if (Float.isFinite(DrivingSpeed.vehicle(activity))) {
            text = "القراءة الآن من قطعة OBD";
            description = "Reading from the OBD adapter";
        } else if (DrivingSpeed.gpsAllowed(activity)
                && SatelliteSpeed.fresh(activity)) {
            text = "القراءة الآن من GPS";
            description = "Reading from GPS";
        } else {
            text = "بانتظار قراءة السرعة";
            description = "Waiting for a speed reading";
        }
        String visible = CarUi.tr(activity, text, description);
        // Only sets the text when it changes, so the 500 ms poll does not trigger repeated layout
        // passes.
        if (!visible.contentEquals(status.getText())) {
            status.setText(visible);
        }
    }
}
