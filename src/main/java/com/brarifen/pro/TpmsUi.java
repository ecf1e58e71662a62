/*
 * Builds the tire-pressure screens and turns the latest sensor readings into display text and a
 * single drive notice. Alert limits and the wheel-position mapping are stored per vehicle in
 * TpmsMonitor.prefs under keys prefixed by MaintenanceStore.vehicle, while the unit choices use
 * global keys. show builds the main dialog and refreshes it every 750 ms on the main looper until
 * it is dismissed or paid access is lost. The sub-dialogs only write preferences, and the next
 * refresh picks those up. notice caches its result for 750 ms in static fields that every caller
 * shares.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
final class TpmsUi {
    /**
     * Indexed by display position 0 to 3. Because source falls back to the same index, this order
     * is also the default index into WHEELS.
     */
    private static final String[] AR = {"أمامي يسار", "أمامي يمين", "خلفي يسار", "خلفي يمين"};
    private static final String[] EN = {"Front left", "Front right", "Rear left", "Rear right"};
    private static final Tpms007Frames.Wheel[] WHEELS = Tpms007Frames.Wheel.values();
    private static final int AMBER = 0xFFFFBC74;
    /**
     * Cache for notice. A sampledAt of 0 means nothing has been sampled yet, and a cached null is
     * reused like any other result.
     */
    private static DriveAlerts.Notice sampled;
    private static long sampledAt;

    private TpmsUi() {
    }

    /**
     * Adds a translated, full-width button with a 6 dp top gap. Every dialog's buttons go through
     * here.
     */
    private static void button(Activity activity, LinearLayout layout, String ar, String en, String tag,
                               boolean primary, Runnable action) {
        TextView button = ServiceSettingsUi.button(activity, tr(activity, ar, en), tag, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 6);
        layout.addView(button, params);
    }

    /**
     * Lists attached USB devices that TpmsMonitor supports and that are not assigned to OBD.
     * Picking one closes the list and hands the device to TpmsMonitor.request with a no-op
     * callback.
     */
    private static void choose(Activity activity) {
        if (!TpmsMonitor.enabled(activity)) {
            toast(activity, "فعّل مراقبة الكفرات أولًا", "Enable tire monitoring first");
            return;
        }
        UsbManager manager = activity.getSystemService(UsbManager.class);
        LinearLayout layout = MaintenancePanel.create(activity,
                "اختيار مستقبل الكفرات", "Select tire receiver", "usb");
        // This is a one-slot holder so the click lambdas can reach a dialog that is only created
        // at the end. dialog[0] is assigned before any button can be clicked.
        Dialog[] dialog = new Dialog[1];
        int count = 0;
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (!TpmsMonitor.supported(device)) continue;
                if (TpmsMonitor.configuredForObd(activity, device)) continue;
                String name = device.getProductName();
                if (name == null || name.isEmpty()) name = "TPMS007 · CH340";
                // The tag uses the value before the increment, so the first listed device gets
                // "tpms_usb_0".
                String suffix = Integer.toString(count++);
                layout.addView(ServiceSettingsUi.button(activity, name, "tpms_usb_" + suffix, true, () -> {
                    dialog[0].dismiss();
                    TpmsMonitor.request(activity, manager, device, () -> { });
                }));
            }
        }
        // This also covers a null UsbManager, since count then stays 0.
        if (count == 0) {
            ServiceSettingsUi.note(activity, layout,
                    "وصّل مستقبل TPMS007 غير المخصص لـ OBD ثم أعد المحاولة.",
                    "Connect a TPMS007 receiver that is not assigned to OBD, then try again.");
        }
        button(activity, layout, "رجوع", "Back", "tpms_usb_close", false, () -> dialog[0].dismiss());
        dialog[0] = MaintenancePanel.dialog(activity, layout, 500);
    }

    private static int dp(Context context, int value) {
        return CarUi.dp(context, value);
    }

    /**
     * Adds a label and a numeric field, prefilled with this vehicle's stored limit. A stored 0
     * means the limit is disabled, so the field is left blank.
     */
    private static EditText field(Activity activity, LinearLayout layout,
                                   String ar, String en, String keyName) {
        layout.addView(text(activity, tr(activity, ar, en), 16, true, "tpms_label_" + keyName));
        EditText input = InputBehavior.editor(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine();
        int stored = TpmsMonitor.prefs(activity).getInt(key(activity, keyName), 0);
        if (stored > 0) input.setText(Integer.toString(stored));
        input.setContentDescription("tpms_limit_" + keyName);
        layout.addView(input);
        return input;
    }

    /**
     * Prefixes the suffix with the current vehicle and a dot, so each vehicle keeps its own limits
     * and wheel mapping.
     */
    private static String key(Context context, String suffix) {
        return MaintenanceStore.vehicle(context) + "." + suffix;
    }

    private static void limits(Activity activity) {
        LinearLayout layout = MaintenancePanel.create(activity,
                "حدود التنبيه", "Alert thresholds", "bell");
        ServiceSettingsUi.note(activity, layout,
                "أدخل حدود الضغط والحرارة المطلوبة. اترك الحقل فارغًا لإيقاف هذا الحد.",
                "Enter your pressure and temperature limits. Leave a field blank to disable it.");
        EditText low = field(activity, layout,
                "الضغط المنخفض · PSI", "Low pressure · PSI", "min");
        EditText high = field(activity, layout,
                "الضغط المرتفع · PSI", "High pressure · PSI", "max");
        EditText temperature = field(activity, layout,
                "الحرارة المرتفعة · °C", "High temperature · °C", "heat");
        Dialog[] dialog = new Dialog[1];
        button(activity, layout, "حفظ", "Save", "tpms_limits_save", true, () -> {
            try {
                // read returns 0 for a blank field. Non-numeric or overflowing text makes parseInt
                // throw NumberFormatException, which is an IllegalArgumentException and is caught
                // below.
                int minimum = read(low), maximum = read(high), heat = read(temperature);
                // Each value must be 0 to 150, and 0 means disabled. Min must be below max only
                // when both are set. For example, 30/30 is rejected, while 30/0 is accepted.
                if (minimum < 0 || maximum < 0 || heat < 0
                        || minimum > 150 || maximum > 150 || heat > 150
                        || (minimum > 0 && maximum > 0 && minimum >= maximum)) {
                    throw new IllegalArgumentException();
                }
                TpmsMonitor.prefs(activity).edit()
                        .putInt(key(activity, "min"), minimum)
                        .putInt(key(activity, "max"), maximum)
                        .putInt(key(activity, "heat"), heat)
                        .apply();
                // The dialog closes only after a valid save. On an error the toast appears and the
                // typed values stay in place for correction.
                dialog[0].dismiss();
            } catch (IllegalArgumentException error) {
                toast(activity, "راجع القيم المدخلة", "Check the entered limits");
            }
        });
        dialog[0] = MaintenancePanel.dialog(activity, layout, 550);
    }

    /**
     * Gives the status text for a wheel that has no current reading. Any state other than
     * LOST_SIGNAL or STALE is shown as still waiting.
     */
    private static String missing(Context context, Tpms007Frames.Wheel wheel, long now) {
        return switch (TpmsMonitor.wheelState(wheel, now)) {
            case LOST_SIGNAL -> tr(context, "إشارة الحساس مفقودة", "Sensor signal lost");
            case STALE -> tr(context, "القراءة قديمة", "Stale reading");
            default -> tr(context, "بانتظار القراءة", "Waiting for reading");
        };
    }

    /**
     * displayed must be 0 to 3, because it indexes the label arrays directly.
     */
    static String name(Context context, int displayed) {
        return tr(context, AR[displayed], EN[displayed]);
    }

    /**
     * The enabled check runs before the cache, so turning monitoring off yields null at once. The
     * cache itself is not keyed by context or vehicle.
     */
    static DriveAlerts.Notice notice(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (!TpmsMonitor.enabled(context)) return null;
        // Reuse the last result for 750 ms.
        if (sampledAt != 0 && now - sampledAt < 750) return sampled;
        // For example, a sample at 1000 ms is reused for a call at 1500 ms, and a call at 1750 ms
        // recomputes it.
        sampledAt = now;
        sampled = readNotice(context, now);
        return sampled;
    }

    /**
     * The main screen is built only through TpmsPaidAccess.open's callback.
     */
    static void open(Activity activity) {
        TpmsPaidAccess.open(activity, () -> show(activity));
    }

    /**
     * Each row shows a display position followed by the sensor position currently mapped to it.
     * Choosing a slot swaps the two mappings, then rebuilds this list so the new pairing is
     * visible.
     */
    private static void positions(Activity activity) {
        LinearLayout layout = MaintenancePanel.create(activity,
                "ترتيب الحساسات", "Wheel positions", "tire");
        ServiceSettingsUi.note(activity, layout,
                "بدّل موقع عرض الحساس بعد تدوير الكفرات.",
                "Swap display positions after rotating tires.");
        Dialog[] dialog = new Dialog[1];
        for (int wheel = 0; wheel < 4; wheel++) {
            // A per-iteration copy, because the lambdas need an effectively final value.
            int displayed = wheel;
            layout.addView(ServiceSettingsUi.button(activity,
                    name(activity, wheel) + "  ·  " + name(activity, source(activity, wheel)),
                    "tpms_position_" + wheel, false, () -> {
                LinearLayout picker = MaintenancePanel.create(activity,
                        "اختر موقع الحساس الحالي",
                        "Select current sensor position", "tire");
                Dialog[] second = new Dialog[1];
                for (int slot = 0; slot < 4; slot++) {
                    int nextSlot = slot;
                    picker.addView(ServiceSettingsUi.button(activity, name(activity, slot),
                            "tpms_swap_" + slot, slot == displayed, () -> {
                        // This reads both sources before writing, which makes it a true swap. For
                        // example, with the default mapping, displayed 0 picking slot 2 stores
                        // wheel_0=2 and wheel_2=0. Picking the same slot rewrites identical
                        // values.
                        int firstSource = source(activity, displayed);
                        int secondSource = source(activity, nextSlot);
                        TpmsMonitor.prefs(activity).edit()
                                .putInt(key(activity, "wheel_" + displayed), secondSource)
                                .putInt(key(activity, "wheel_" + nextSlot), firstSource)
                                .apply();
                        second[0].dismiss();
                        dialog[0].dismiss();
                        // Both dialogs are closed and the list is reopened, because its button
                        // labels were built from the old mapping.
                        positions(activity);
                    }));
                }
                second[0] = MaintenancePanel.dialog(activity, picker, 490);
            }));
        }
        button(activity, layout, "رجوع", "Back", "tpms_positions_close", false, () -> dialog[0].dismiss());
        dialog[0] = MaintenancePanel.dialog(activity, layout, 550);
    }

    /**
     * Unit 1 shows bar (kPa/100), unit 2 shows kPa, and any other value shows PSI at 6.894757 kPa
     * per PSI. For example, 220 kPa gives "2.20 bar", "220 kPa" or "31.9 PSI". Locale.US keeps the
     * decimal point regardless of the device language.
     */
    static String pressure(Context context, double kpa) {
        int unit = TpmsMonitor.prefs(context).getInt("unit", 0);
        if (unit == 1) return String.format(Locale.US, "%.2f bar", kpa / 100.0);
        if (unit == 2) return String.format(Locale.US, "%.0f kPa", kpa);
        return String.format(Locale.US, "%.1f PSI", kpa / 6.894757);
    }

    private static int read(EditText input) {
        String text = input.getText().toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /**
     * Scans display positions in order and returns a notice for the first one with a warning. Only
     * one wheel is ever reported, labelled by its display position while reading the mapped
     * sensor.
     */
    private static DriveAlerts.Notice readNotice(Context context, long now) {
        if (!TpmsMonitor.enabled(context)) return null;
        for (int displayed = 0; displayed < 4; displayed++) {
            Tpms007Frames.Reading reading = TpmsMonitor.reading(WHEELS[source(context, displayed)], now);
            if (reading == null) continue;
            String message = warning(context, reading);
            if (!message.isEmpty()) {
                return new DriveAlerts.Notice(message, name(context, displayed), "tire", AMBER);
            }
        }
        return null;
    }

    static void show(Activity activity) {
        LinearLayout screen = CarUi.column(activity);
        screen.setPadding(0, 0, 0, dp(activity, 16));
        LinearLayout statusPanel = ServiceSettingsUi.panel(activity,
                "ضغط وحرارة الكفرات", "Tire pressure and temperature", "tire");
        // Assumes the panel's first child is its header layout, which is where the help button is
        // placed.
        EquipmentHelp.add(activity, (LinearLayout) statusPanel.getChildAt(0),
                "tpms_details_help", () -> EquipmentHelp.tires(activity));
        LinearLayout controlPanel = ServiceSettingsUi.panel(activity,
                "المستقبل والحساسات", "Receiver and sensors", "check");
        TextView status = text(activity, "", 17, true, "tpms_status");
        controlPanel.addView(status);
        Switch enabled = ServiceSettingsUi.toggle(activity, TpmsMonitor.enabled(activity), "tpms_enabled");
        ServiceSettingsUi.row(activity, controlPanel, "tpms_enable_row",
                tr(activity, "مراقبة الكفرات", "Tire monitoring"), "", enabled, null);
        // Only the monitor is switched here. The status line catches up on the next 750 ms
        // refresh.
        enabled.setOnCheckedChangeListener((view, checked) -> TpmsMonitor.enable(activity, checked));
        button(activity, controlPanel, "اختيار مستقبل USB", "Select USB receiver",
                "tpms_connect", true, () -> choose(activity));
        button(activity, controlPanel, "ترتيب الحساسات", "Wheel positions",
                "tpms_positions", false, () -> positions(activity));
        button(activity, controlPanel, "الوحدات", "Units", "tpms_units", false, () -> units(activity));
        button(activity, controlPanel, "حدود التنبيه", "Alert thresholds",
                "tpms_limits", false, () -> limits(activity));
        if (!CardTouchActions.tireContent()) {
            button(activity, controlPanel, "مكان العرض على الرئيسية", "Dashboard placement",
                    "tpms_layout_preview", false, () -> TpmsLayoutPreview.show(activity));
        }

        TextView[] readings = new TextView[4];
        TextView[] status_ = new TextView[4];
        // Two rows of two tiles. The column index doubles as the display position, so tiles 0 and
        // 1 are the front wheels.
        for (int row = 0; row < 4; row += 2) {
            LinearLayout line = CarUi.column(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setBaselineAligned(false);
            // Forced left-to-right so the "left" tiles stay on the left even in an Arabic
            // right-to-left layout.
            line.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            for (int column = row; column < row + 2; column++) {
                LinearLayout tile = CarUi.column(activity);
                tile.setPadding(dp(activity, 12), dp(activity, 9), dp(activity, 12), dp(activity, 9));
                tile.setBackground(ServiceSettingsUi.surface(activity, false));
                LinearLayout head = CarUi.column(activity);
                head.setOrientation(LinearLayout.HORIZONTAL);
                head.setGravity(Gravity.CENTER_VERTICAL);
                View icon = SettingsStyle.iconView(activity, "tire");
                head.addView(icon, new LinearLayout.LayoutParams(dp(activity, 33), dp(activity, 33)));
                TextView label = text(activity, name(activity, column), 17, true, "tpms_wheel_" + column);
                label.setPaddingRelative(dp(activity, 8), 0, 0, 0);
                head.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                tile.addView(head);
                readings[column] = text(activity, "—", 22, true, "tpms_reading_" + column);
                // Keeps the pressure, separator and temperature in reading order under a
                // right-to-left locale.
                readings[column].setTextDirection(View.TEXT_DIRECTION_LTR);
                status_[column] = text(activity, "", 14, false, "tpms_wheel_state_" + column);
                tile.addView(readings[column]);
                tile.addView(status_[column]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
                line.addView(tile, params);
            }
            statusPanel.addView(line);
        }
        ServiceSettingsUi.columns(activity, screen, statusPanel, controlPanel);
        Dialog[] dialog = new Dialog[1];
        button(activity, screen, "رجوع", "Back", "tpms_close", false, () -> dialog[0].dismiss());
        Dialog shown = MaintenancePanel.dialog(activity, screen, 1050);
        dialog[0] = shown;

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable update = new Runnable() {
            @Override
            public void run() {
                // Once the dialog is gone, this stops rescheduling without touching any views.
                if (!shown.isShowing()) return;
                // If access is lost while the dialog is open, it is dismissed, and the dismiss
                // listener cancels any pending refresh.
                if (!TpmsPaidAccess.allowed(activity)) {
                    shown.dismiss();
                    return;
                }
                status.setText(TpmsUi.status(activity));
                long now = SystemClock.elapsedRealtime();
                boolean active = TpmsMonitor.enabled(activity);
                for (int displayed = 0; displayed < 4; displayed++) {
                    Tpms007Frames.Wheel wheel = WHEELS[source(activity, displayed)];
                    // When monitoring is off, every wheel is treated as having no reading, so its
                    // tile shows "—" and "Monitoring is off".
                    Tpms007Frames.Reading reading = active ? TpmsMonitor.reading(wheel, now) : null;
                    String warning = reading == null ? "" : warning(activity, reading);
                    readings[displayed].setText(reading == null ? "—"
                            : pressure(activity, reading.pressureKpa) + "   ·   "
                            + temperature(activity, reading.degreesCelsius));
                    readings[displayed].setTextColor(warning.isEmpty() ? ThemeProfiles.ink(activity) : AMBER);
                    status_[displayed].setText(reading == null
                            ? (active ? missing(activity, wheel, now) : tr(activity, "المراقبة متوقفة", "Monitoring is off"))
                            : warning.isEmpty() ? tr(activity, "قراءة حديثة", "Live reading") : warning);
                }
                // Reschedules itself. The chain ends only through the checks above or
                // removeCallbacks.
                handler.postDelayed(this, 750);
            }
        };
        // Removes a refresh already posted, so it cannot run against a closed dialog.
        shown.setOnDismissListener(dismissed -> handler.removeCallbacks(update));
        // The first refresh runs synchronously, so the tiles are filled before the first 750 ms
        // delay.
        update.run();
    }

    // Maps a display position to the sensor wheel stored for the current vehicle.
    static int source(Context context, int displayed) {
        // The default is the identity mapping. A stored value outside 0 to 3, such as 7, also
        // falls back to the display position itself.
        int stored = TpmsMonitor.prefs(context).getInt(key(context, "wheel_" + displayed), displayed);
        return stored >= 0 && stored < 4 ? stored : displayed;
    }

    /**
     * Checks in order: a disabled monitor first, then a connection failure, then the reported
     * connection state.
     */
    private static String status(Context context) {
        if (!TpmsMonitor.enabled(context)) return tr(context, "المراقبة متوقفة", "Monitoring is off");
        if (TpmsMonitor.failed()) return tr(context, "تعذّر الاتصال بالمستقبل", "Unable to connect to receiver");
        return switch (TpmsMonitor.connection()) {
            case RECEIVING -> tr(context, "المستقبل متصل عبر USB", "Receiver connected via USB");
            case WAITING_FOR_DATA -> tr(context, "بانتظار قراءات الحساسات", "Waiting for sensor readings");
            default -> tr(context, "المستقبل غير متصل", "Receiver disconnected");
        };
    }

    static String temperature(Context context, int celsius) {
        // Integer.MIN_VALUE marks a reading without temperature. For example, 37 °C shows as 99 °F
        // after rounding 98.6.
        if (celsius == Integer.MIN_VALUE) return "—";
        return TpmsMonitor.prefs(context).getBoolean("fahrenheit", false)
                ? Math.round(celsius * 1.8 + 32) + " °F" : celsius + " °C";
    }

    /**
     * The content description carries a stable identifier rather than spoken text.
     */
    private static TextView text(Activity activity, String value, int sp, boolean hero, String id) {
        TextView view = UnifiedSettings.text(activity, value, sp, hero);
        view.setContentDescription(id);
        return view;
    }

    private static void toast(Context context, String ar, String en) {
        Toast.makeText(context, tr(context, ar, en), Toast.LENGTH_SHORT).show();
    }

    private static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }

    /**
     * Each choice is saved as soon as it is selected, and Done only closes the dialog. These keys
     * are global, so they apply to every vehicle.
     */
    private static void units(Activity activity) {
        LinearLayout layout = MaintenancePanel.create(activity, "الوحدات", "Units", "gauge");
        SharedPreferences prefs = TpmsMonitor.prefs(activity);
        layout.addView(ServiceSettingsUi.choices(activity, "tpms_pressure_unit",
                new String[]{"PSI", "Bar", "kPa"}, prefs.getInt("unit", 0),
                selected -> prefs.edit().putInt("unit", selected).apply()));
        layout.addView(ServiceSettingsUi.choices(activity, "tpms_temperature_unit",
                new String[]{"°C", "°F"}, prefs.getBoolean("fahrenheit", false) ? 1 : 0,
                selected -> prefs.edit().putBoolean("fahrenheit", selected == 1).apply()));
        Dialog[] dialog = new Dialog[1];
        button(activity, layout, "تم", "Done", "tpms_units_close", true, () -> dialog[0].dismiss());
        dialog[0] = MaintenancePanel.dialog(activity, layout, 490);
    }

    /**
     * Returns only the highest-priority problem: leak, then low pressure, then high pressure, then
     * heat, then low battery. An empty string means no warning. Limits are compared in PSI
     * whatever the display unit is. For example, 200 kPa is 29.0 PSI, which is below a min of 30.
     */
    static String warning(Context context, Tpms007Frames.Reading reading) {
        SharedPreferences prefs = TpmsMonitor.prefs(context);
        double psi = reading.pressureKpa / 6.894757;
        int low = prefs.getInt(key(context, "min"), 0);
        int high = prefs.getInt(key(context, "max"), 0);
        int heat = prefs.getInt(key(context, "heat"), 0);
        if (reading.leak) return tr(context, "تسريب هواء", "Air leak");
        if (low > 0 && psi < low) return tr(context, "ضغط الكفر منخفض", "Low tire pressure");
        if (high > 0 && psi > high) return tr(context, "ضغط الكفر مرتفع", "High tire pressure");
        // A missing temperature (Integer.MIN_VALUE) never exceeds a positive limit, so it cannot
        // raise this warning.
        if (heat > 0 && reading.degreesCelsius > heat) return tr(context, "حرارة الكفر مرتفعة", "High tire temperature");
        if (reading.lowBattery) return tr(context, "بطارية الحساس منخفضة", "Low sensor battery");
        return "";
    }
}
