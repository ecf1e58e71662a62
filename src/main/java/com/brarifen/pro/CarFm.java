/*
 * Builds the settings rows for the head-unit FM radio and the picker that chooses which app plays
 * it. The Open row first tries to launch the saved app. If that fails, it shows a hint and falls
 * back to the picker. The picker filters the launcher's app candidates by text, then saves or
 * clears a flattened component under KEY and refreshes the settings screen.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;
import java.util.Map;

final class CarFm {
    private static final String KEY = "vehicle_fm_component";

    static void add(Activity activity, LinearLayout parent) {
        String title = CarUi.tr(activity, "راديو FM للمسجل", "Head-unit FM radio");
        UnifiedSettings.action(activity, parent, "vehicle_fm_open", title, "radio",
                CarUi.tr(activity, "فتح", "Open"), () -> {
                    if (open(activity)) return;
                    Toast.makeText(activity, CarUi.tr(activity,
                            "اختر تطبيق FM الخاص بالمسجل", "Select the head unit's FM app"),
                            Toast.LENGTH_SHORT).show();
                    choose(activity, title);
                });
        UnifiedSettings.action(activity, parent, "vehicle_fm_app", CarUi.tr(activity,
                "تطبيق راديو FM", "FM radio app"), "radio",
                SetupLinks.label(activity, KEY), () -> choose(activity, title));
    }

    private static void choose(Activity activity, String title) {
        LinearLayout box = CarUi.column(activity);
        // A one-slot array lets the callbacks created below reach the dialog, which is only
        // assigned at the end.
        Dialog[] current = new Dialog[1];
        Runnable changed = () -> {
            current[0].dismiss();
            UnifiedSettings.refresh(activity);
        };
        boolean found = false;
        for (Map.Entry<ComponentName, String> entry : FactoryBluetooth.manual(
                activity).entrySet()) {
            ComponentName component = entry.getKey();
            // The short component name and label are lowercased with Locale.ROOT, so a label like
            // "FMPlayer" becomes "fmplayer" and matches "fm".
            String searchable = (component.flattenToShortString() + ' '
                    + entry.getValue()).toLowerCase(Locale.ROOT);
            if (!(searchable.contains("radio") || searchable.contains("راديو")
                    || searchable.contains("fm"))) continue;
            found = true;
            CarUi.add(box, CarUi.button(activity, entry.getValue(), () -> {
                // The full flattenToString form is stored, not the short form used for matching.
                UnifiedSettings.prefs(activity).edit().putString(
                        KEY, component.flattenToString()).apply();
                changed.run();
            }));
        }
        // The Clear button is still added when nothing matched.
        if (!found) {
            CarUi.add(box, CarUi.text(activity, CarUi.tr(activity,
                    "لم يظهر تطبيق FM ضمن تطبيقات المسجل", "No FM app was found on this head unit"), 15, false));
        }
        CarUi.add(box, CarUi.button(activity, CarUi.tr(activity, "إزالة الاختيار", "Clear selection"),
                () -> {
                    UnifiedSettings.prefs(activity).edit().remove(KEY).apply();
                    changed.run();
                }));
        current[0] = CarUi.dialog(activity, title, box);
    }

    static boolean open(Activity activity) {
        // No audio state changes unless the launch succeeds.
        if (!LauncherTarget.openVehicleRadio(activity, KEY)) return false;
        // Once the external radio is running, the local radio is stopped and the media controls
        // are updated with 0.
        AudioCenter.pendingLocal = false;
        AudioCenter.command(AudioCenter.radio(activity), "stop");
        MediaControls.update(0);
        return true;
    }
}
