/*
 * Adds live behaviour to the maintenance reminder list by polling on the UI thread. mount attaches
 * the list to a sheet, tags it with the orientation and reopens the sheet's home view once the
 * stored odometer reading or the day of the year changes. status adds a line that follows trip
 * tracking every two seconds. Both loops run only while their view is attached, starting on attach
 * and being removed on detach.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public final class ReminderList {
    public static void mount(final MaintenanceUi.Sheet sheet,
            final LinearLayout list) {
        sheet.content.addView(list, new LinearLayout.LayoutParams(-1, -2));
        // The tag is read once at mount time; a square screen counts as tall.
        list.setContentDescription(
                sheet.activity.getResources().getDisplayMetrics().widthPixels
                        > sheet.activity.getResources().getDisplayMetrics().heightPixels
                        ? "maintenance_wide" : "maintenance_tall");
        final Runnable selfHeal = new Runnable() {
            // Baseline values captured when the runnable is created; run compares fresh values
            // against these.
            long reading = MaintenanceStore.load(sheet.activity, sheet.model).reading();
            int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

            @Override public void run() {
                if (!list.isAttachedToWindow()) return;
                long reading = MaintenanceStore.load(sheet.activity, sheet.model).reading();
                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                // After calling sheet.home() the loop does not post itself again, so it stops at
                // the first change.
                if (this.reading != reading || this.day != day) {
                    sheet.home();
                } else {
                    list.postDelayed(this, 1500L);
                }
            }
        };
        list.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                view.post(selfHeal);
            }

            @Override public void onViewDetachedFromWindow(View view) {
                view.removeCallbacks(selfHeal);
            }
        });
        // The attach listener fires only on later attaches, so a list that is already attached
        // needs this first post.
        if (list.isAttachedToWindow()) list.post(selfHeal);
    }

    public static void status(final Activity a, LinearLayout list) {
        final TextView status = UnifiedSettings.text(a, "", 15, false);
        list.addView(status);
        final Runnable refresh = new Runnable() {
            // Starts at -1 so the first run always sets the text; after that the text is updated
            // only when tracking changes.
            int state = -1;
            @Override public void run() {
                if (!status.isAttachedToWindow()) return;
                int tracking = TripTrackingService.tracking() ? 1 : 0;
                if (tracking != state) {
                    status.setText(tracking == 1
                            ? CarUi.tr(a, "تسجيل الممشى نشط",
                                    "Mileage tracking active")
                            : CarUi.tr(a, "تسجيل الممشى متوقف",
                                    "Mileage tracking paused"));
                    state = tracking;
                }
                status.postDelayed(this, 2000L);
            }
        };
        status.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View w) {
                w.post(refresh);
            }

            @Override public void onViewDetachedFromWindow(View w) {
                w.removeCallbacks(refresh);
            }
        });
    }
}
