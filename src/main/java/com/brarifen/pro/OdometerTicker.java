/*
 * Ticker for the sheet's live odometer and tracking labels. It compares each fresh reading and day
 * of year against the last values it showed, and rebuilds the sheet through home() when either
 * changes. Its companion attach listener posts it and cancels it as the odometer view enters and
 * leaves the window.
 */
package com.brarifen.pro;

import android.widget.TextView;

import java.util.Calendar;

/** Refreshes the odometer and tracking status every 1.5 s, rebuilding the sheet when the reading or day changes. */
class OdometerTicker implements Runnable {
    final MaintenanceUi.Sheet sheet;
    final TextView odometer;
    final TextView status;
    /**
     * Long.MIN_VALUE marks "nothing shown yet", so the first run fills in the labels instead of
     * triggering a rebuild.
     */
    long shown = Long.MIN_VALUE; int lastDay = -1;

    OdometerTicker(MaintenanceUi.Sheet sheet, TextView odometer, TextView status) {
        this.sheet = sheet;
        this.odometer = odometer;
        this.status = status;
    }

    @Override public void run() {
        long value = MaintenanceStore.load(sheet.activity, sheet.model).reading();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // A changed reading or a new day rebuilds the sheet and returns without rescheduling, so
        // this instance stops.
        if (shown != Long.MIN_VALUE && (value != shown || day != lastDay)) {
            sheet.home(); return;
        }
        lastDay = day; shown = value;
        odometer.setText(value < 0L ? "—"
                : MaintenanceUi.number(sheet.activity, DistanceUnits.display(sheet.activity, value))
                + DistanceUnits.label(sheet.activity, " كم", " km"));
        status.setText(value < 0L ? DistanceUnits.label(sheet.activity,
                "أدخل الممشى للبدء", "Enter mileage to start")
            : TripTrackingService.tracking()
                ? DistanceUnits.label(sheet.activity, "● التسجيل نشط", "● Tracking active")
                : DistanceUnits.label(sheet.activity, "التسجيل الخلفي متوقف", "Background tracking inactive"));
      // The next run is posted only while the odometer view is attached, which ends the loop once
      // the view leaves the window.
      if (odometer.isAttachedToWindow()) odometer.postDelayed(this, 1500);
    }
}
