/*
 * The OBD side of the sensor card. connected tells the card placement whether the sensor slot has
 * a live adapter behind it. drawWaiting paints the card while no pinned reading is fresh: the
 * pinned sensors' names under the connection state, so the card keeps its place instead of going
 * blank. show opens the card's panel (connection state, pinned readings and, from settings, the
 * slot it takes); entry adds the settings row that opens it.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

final class ObdCardPanel {
    private ObdCardPanel() {
    }

    static boolean connected() {
        ObdSession session = ObdMonitorService.session();
        return session != null && session.connected;
    }

    /**
     * Returns false, drawing nothing, when the card has no pins or no room, so the caller can fall
     * back to another card.
     */
    static boolean drawWaiting(View host, Canvas canvas, RectF rect) {
        Context context = host.getContext();
        Set<Integer> pins = SensorCard.activePins(context);
        if (pins.isEmpty() || rect.width() <= 0 || rect.height() <= 0) return false;
        CardSurfaces.draw(host, canvas, rect);
        float w = rect.width(), h = rect.height(), cx = rect.centerX();
        float size = Math.min(h * .16f, w * .09f) * CardQuickSwitch.scale(context);
        UiSymbols.draw(context, canvas, "gauge", cx, rect.top + h * .30f, Math.min(h * .28f, w * .2f),
                ReadyThemes.accent(context));
        ReadyLayout.text(context, canvas, state(context), cx, rect.top + h * .64f, size, w * .9f,
                ThemeProfiles.ink(context), true);
        ReadyLayout.text(context, canvas, names(context, pins), cx, rect.top + h * .84f, size * .72f, w * .9f,
                ThemeProfiles.sub(context), false);
        CardQuickSwitch.hit(host, rect, UnifiedSettings.prefs(context).getString("obd_sensor_side", "right"));
        return true;
    }

    /**
     * No monitor means no adapter; a monitor that is not yet linked is still connecting.
     */
    private static String state(Context context) {
        ObdSession session = ObdMonitorService.session();
        if (session == null) return CarUi.tr(context, "القطعة غير متصلة", "Adapter not connected");
        if (!session.connected) return CarUi.tr(context, "جارٍ الاتصال بالقطعة…", "Connecting to adapter…");
        return CarUi.tr(context, "بانتظار القراءات…", "Waiting for readings…");
    }

    /**
     * positions adds the slot choices (off or one of the four places), which the settings entry
     * offers and a tap on the card does not.
     */
    static void show(Activity activity, Runnable refresh, boolean positions) {
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("obd_card_panel");
        String label = ObdMonitorService.adapterLabel();
        ServiceSettingsUi.row(activity, content, "obd_card_state", state(activity),
                label == null ? "" : label, null, null);
        ServiceSettingsUi.row(activity, content, "obd_card_readings",
                CarUi.tr(activity, "قراءات الحساسات", "Sensor readings"), names(activity, SensorCard.pins(activity)),
                ServiceSettingsUi.value(activity, CarUi.tr(activity, "اختيار", "Choose")),
                () -> SensorCard.settings(activity));
        if (positions) {
            LinearLayout choices = CarUi.column(activity);
            ServiceSettingsUi.row(activity, content, "obd_card_position",
                    CarUi.tr(activity, "مكان البطاقة", "Card position"), "", choices, null);
            positions(activity, choices, refresh);
        }
        UnifiedSettings.dialog(activity, CarUi.tr(activity, "بطاقة الحساسات", "Sensor card"), content);
    }

    static void entry(Activity activity, LinearLayout root, Runnable changed) {
        int slot = CardPlacement.current(activity).sensors;
        ServiceSettingsUi.row(activity, root, "card_layout_sensors",
                CarUi.tr(activity, "بطاقة الحساسات", "Sensor card"), names(activity, SensorCard.pins(activity)),
                ServiceSettingsUi.value(activity, slot < 0 ? CarUi.tr(activity, "إيقاف", "Off")
                        : CardPlacement.position(activity, slot)),
                () -> show(activity, changed, true));
    }

    /**
     * Rebuilt after each pick so the highlight follows the stored layout.
     */
    private static void positions(Activity activity, LinearLayout choices, Runnable refresh) {
        choices.removeAllViews();
        int current = CardPlacement.current(activity).sensors;
        for (int slot = -1; slot < 4; slot++) {
            int chosen = slot;
            String title = slot < 0 ? CarUi.tr(activity, "إيقاف", "Off") : CardPlacement.position(activity, slot);
            TextView button = ServiceSettingsUi.button(activity, title, "card_layout_sensor_" + slot,
                    current == slot, () -> {
                        ServiceSettingsUi.save(activity, () -> CardPlacement.configureSensors(activity, chosen));
                        SensorCard.updateSession(activity);
                        SettingsLayout.requestPreview(activity);
                        SettingsDashboardSnapshot.redraw();
                        if (refresh != null) refresh.run();
                        positions(activity, choices, refresh);
                    });
            CarUi.add(choices, button);
        }
    }

    private static String names(Context context, Set<Integer> pins) {
        StringBuilder names = new StringBuilder();
        for (int pin : pins) {
            if (names.length() > 0) names.append(" · ");
            names.append(SensorCard.label(context, pin, ObdMonitorService.session()));
        }
        return names.toString();
    }
}
