/*
 * Helpers for alert settings screens. help registers an EquipmentHelp entry that opens a dialog
 * showing the title, the message and a Done button. choice styles a TextView as a selected or
 * unselected option.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AlertGuide {
    static void help(Activity activity, LinearLayout container, String key,
                     String title, String message) {
        EquipmentHelp.add(activity, container, key, () -> {
            LinearLayout body = MaintenancePanel.create(activity, title,
                    title, "info");
            body.addView(UnifiedSettings.text(activity, message, 19, false));
            // The dialog is created before the Done button so the button can use dialog::dismiss.
            // Styling and fit run after all views are added, at 520 width.
            Dialog dialog = MaintenancePanel.dialog(activity, body, 520);
            body.addView(ServiceSettingsUi.button(activity,
                    CarUi.tr(activity, "تم", "Done"), "alert_help_done",
                    true, dialog::dismiss));
            ReminderFormStyle.panel(activity, body);
            ReminderFormStyle.form(activity, body);
            MaintenancePanel.fit(activity, dialog, body, 520);
        });
    }

    static void choice(Activity activity, TextView button, CharSequence text,
                       boolean selected) {
        button.setSelected(selected);
        // The checkmark prefix appears only when selected, so deselecting restores the plain text.
        button.setText(selected ? "✓  " + text : text);
        button.setTextColor(selected ? 0xFF05342D : 0xFFF5FFF9);
        button.setBackground(MaintenancePanel.shape(activity,
                selected ? 0xFF95F3C6 : 0xFF0A292C,
                selected ? 0xFF95F3C6 : 0xFF478183));
    }
}
