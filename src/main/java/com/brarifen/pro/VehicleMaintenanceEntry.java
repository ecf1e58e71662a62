/*
 * The way into the vehicle alerts sheet from the vehicle settings page: add puts a panel whose
 * row shows the most pressing open maintenance reminder and opens the sheet, and open shows the
 * sheet for the current vehicle on its home page.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class VehicleMaintenanceEntry {
    private VehicleMaintenanceEntry() {}

    /** Shows the vehicle alerts sheet and returns its dialog, so callers can follow its dismissal. */
    static Dialog open(Activity activity) {
        MaintenanceUi.Sheet sheet = new MaintenanceUi.Sheet(activity,
                MaintenanceStore.vehicle(activity));
        sheet.show();
        return sheet.dialog;
    }

    /** Adds the vehicle alerts panel; its status line is refreshed when the sheet closes. */
    static void add(Activity activity, LinearLayout grid) {
        LinearLayout panel = ServiceSettingsUi.panel(activity,
                "تنبيهات السيارة", "Vehicle alerts", "calendar");
        panel.setContentDescription("vehicle_maintenance_panel");
        TextView value = ServiceSettingsUi.value(activity, "");
        Runnable refresh = () -> value.setText(status(activity));
        refresh.run();
        ServiceSettingsUi.row(activity, panel, "vehicle_maintenance_open",
                CarUi.tr(activity, "الزيت والفلاتر والفحص والتأمين",
                        "Oil, filters, inspection and insurance"),
                null, value, () -> open(activity).setOnDismissListener(ignored -> refresh.run()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = CarUi.dp(activity, 14);
        grid.addView(panel, params);
    }

    /** The first open reminder in due order, or an invitation to add one. */
    private static String status(Activity activity) {
        MaintenanceStore.Profile profile = MaintenanceStore.load(activity);
        List<MaintenanceStore.Entry> upcoming = MaintenanceStore.upcoming(profile,
                System.currentTimeMillis());
        if (upcoming.isEmpty()) return CarUi.tr(activity, "إضافة ‹", "Add ›");
        MaintenanceStore.Entry first = upcoming.get(0);
        return MaintenanceUi.title(activity, first) + "\n"
                + MaintenanceUi.detail(activity, first, profile.reading());
    }
}
