/*
 * The sensor card's pin picker: one button per catalogue sensor, pressed while pinned, at most
 * six pinned at once in the order they were picked. Nothing is stored until Save, which hands the
 * selection to the caller and closes the dialog; closing without Save drops the changes.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

final class SensorCardPicker {
    /** Same limit SensorCard.pins applies when it reads the pins back. */
    private static final int MAX = 6;

    interface Chosen {
        void chosen(Set<Integer> pins);
    }

    private final Activity host;
    private final Set<Integer> catalog;
    private final Chosen chosen;
    private final LinkedHashSet<Integer> selection = new LinkedHashSet<>();
    private TextView count;

    SensorCardPicker(Activity host, Set<Integer> pins, Set<Integer> catalog, Chosen chosen) {
        this.host = host;
        this.catalog = catalog;
        this.chosen = chosen;
        for (int pin : pins) if (catalog.contains(pin) && selection.size() < MAX) selection.add(pin);
    }

    Dialog show() {
        LinearLayout content = CarUi.column(host);
        content.setContentDescription("sensor_card_picker");
        count = UnifiedSettings.text(host, "", 15, false);
        count.setTextColor(ThemeProfiles.sub(host));
        CarUi.add(content, count);
        ObdSession session = ObdMonitorService.session();
        for (int pin : catalog) {
            String unit = SensorCard.unit(pin);
            String title = SensorCard.label(host, pin, session) + (unit.isEmpty() ? "" : " (" + unit + ")");
            TextView[] button = new TextView[1];
            button[0] = ServiceSettingsUi.button(host, title, "sensor_pin_" + pin, selection.contains(pin),
                    () -> toggle(pin, button[0]));
            CarUi.add(content, button[0]);
        }
        Dialog[] dialog = new Dialog[1];
        CarUi.add(content, ServiceSettingsUi.button(host, CarUi.tr(host, "حفظ", "Save"), "sensor_pins_save", true,
                () -> {
                    chosen.chosen(new LinkedHashSet<>(selection));
                    dialog[0].dismiss();
                }));
        counted();
        dialog[0] = CarUi.dialog(host, CarUi.tr(host, "قراءات البطاقة", "Card readings"), content);
        return dialog[0];
    }

    /**
     * A seventh pick is refused; the count line says why.
     */
    private void toggle(int pin, TextView button) {
        if (!selection.remove(pin)) {
            if (selection.size() >= MAX) return;
            selection.add(pin);
        }
        ServiceSettingsUi.paintChoice(host, button, selection.contains(pin));
        counted();
    }

    private void counted() {
        count.setText(CarUi.tr(host, "المختار " + selection.size() + " من " + MAX,
                selection.size() + " of " + MAX + " chosen"));
    }
}
