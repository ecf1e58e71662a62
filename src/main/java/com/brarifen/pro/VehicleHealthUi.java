/*
 * The OBD screens behind the vehicle health entries, in one dialog with four tabs: 0 live
 * readings, 1 fault codes, 2 sensor alert thresholds and 3 adapter connection. The tabs read the
 * session of ObdMonitorService, which runs only with VIP; without it the live tabs offer
 * activation instead. While the dialog shows, a one-second tick redraws the live tab, and the
 * session polls its detailed readings; closing the dialog stops both.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirato.core.Trouble;

import java.util.Map;
import java.util.TreeMap;

/**
 * Each call to showPage builds one instance for one dialog; render clears body and rebuilds the
 * current page after every tab change, tick or action.
 */
final class VehicleHealthUi {
    /** Alert thresholds that ObdSession evaluates: coolant, fuel level and module voltage. */
    private static final int[] THRESHOLDS = {0x05, 0x2f, 0x42};

    private final Activity activity;
    private final LinearLayout body;
    /**
     * Bound to the main looper, so tick runs on the UI thread, where it may rebuild views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private int page;
    private Dialog dialog;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Once the dialog is gone, tick stops rescheduling itself; dismiss also removes any
            // pending post.
            if (dialog == null || !dialog.isShowing()) return;
            // Page 2 is left out because render would rebuild its fields and wipe text the user is
            // typing.
            if (page == 0 || page == 1 || page == 3) render();
            main.postDelayed(this, 1000L);
        }
    };

    private VehicleHealthUi(Activity activity, int page) {
        this.activity = activity;
        // An out-of-range page is clamped: 7 opens the connection tab and -2 opens readings.
        this.page = Math.max(0, Math.min(3, page));
        body = CarUi.column(activity);
    }

    /** Opens the OBD dialog on page 0 readings, 1 faults, 2 thresholds or 3 connection. */
    static void showPage(Activity activity, int page) {
        new VehicleHealthUi(activity, page).show();
    }

    private void show() {
        LinearLayout root = MaintenancePanel.create(activity, "فحص OBD", "OBD diagnostics", "health");
        root.setContentDescription("vehicle_health_pages");
        root.addView(ServiceSettingsUi.choices(activity, "vehicle_health_tabs", new String[]{
                tr("القراءات", "Readings"), tr("الأعطال", "Faults"),
                tr("الحدود", "Thresholds"), tr("الاتصال", "Connection")}, page, selected -> {
            // A tab change rebuilds at once instead of waiting up to a second for the tick.
            page = selected;
            render();
        }), new LinearLayout.LayoutParams(-1, -2));
        root.addView(body, new LinearLayout.LayoutParams(-1, -2));
        root.addView(ServiceSettingsUi.button(activity, tr("رجوع", "Back"), "vehicle_health_back",
                false, () -> dialog.dismiss()), new LinearLayout.LayoutParams(-1, -2));
        // body is filled before the dialog is built, so it opens with content; render does not use
        // dialog.
        render();
        dialog = MaintenancePanel.dialog(activity, root, 760);
        ObdSession session = ObdMonitorService.session();
        // Only the session present at opening is switched to detailed readings here.
        if (session != null) session.setDetailedReadingsEnabled(true);
        dialog.setOnDismissListener(ignored -> {
            main.removeCallbacks(tick);
            // The session is read again at dismiss, because by then the one from opening may have
            // been stopped or replaced.
            ObdSession current = ObdMonitorService.session();
            if (current != null) current.setDetailedReadingsEnabled(false);
        });
        main.postDelayed(tick, 1000L);
    }

    private void render() {
        body.removeAllViews();
        ObdSession session = ObdMonitorService.session();
        // live is non-null only for a connected session; a session that is still connecting counts
        // as offline.
        ObdSession live = session != null && session.connected ? session : null;
        // Thresholds and connection work without VIP or a connection; readings and faults need VIP
        // first, then a live session.
        if (page == 2) thresholds(live);
        else if (page == 3) connection(session);
        else if (!VipFeatureAccess.existingFeature(activity)) locked();
        else if (live == null) offline(session);
        else if (page == 0) readings(live);
        else faults(live);
    }

    private void readings(ObdSession session) {
        // Only fresh readings with a SensorCard definition are kept, and the TreeMap sorts them by
        // PID, so rows keep the same order on every tick.
        Map<Integer, ObdSession.Reading> fresh = new TreeMap<>();
        for (Map.Entry<Integer, ObdSession.Reading> entry : session.values.entrySet())
            if (entry.getValue().fresh() && SensorCard.DEFINITIONS.containsKey(entry.getKey()))
                fresh.put(entry.getKey(), entry.getValue());
        if (fresh.isEmpty()) {
            note(tr("بانتظار قراءات السيارة…", "Waiting for vehicle readings…"));
            return;
        }
        for (Map.Entry<Integer, ObdSession.Reading> entry : fresh.entrySet()) {
            int pid = entry.getKey();
            double value = entry.getValue().value;
            TextView reading = ServiceSettingsUi.value(activity,
                    SensorCard.display(pid, value) + " " + SensorCard.unit(pid));
            reading.setTextColor(SensorReadingStyle.color(activity, session, pid, value));
            ServiceSettingsUi.row(activity, body, "health_reading_" + pid,
                    SensorCard.label(activity, pid, session), null, reading, null);
        }
    }

    private void faults(ObdSession session) {
        ObdDescriptions.load(activity);
        // Three cases: codes not read yet and none held, read with none found, or a list of codes.
        if (!session.codesValid && session.codes.isEmpty()) note(tr("لم تُقرأ الأعطال بعد",
                "Fault codes have not been read yet"));
        else if (session.codes.isEmpty()) note(tr("لا توجد أكواد أعطال", "No fault codes"));
        for (Trouble code : session.codes) {
            ServiceSettingsUi.row(activity, body, "health_fault_" + code.getCode(), code.getCode(),
                    ObdDescriptions.title(code.getCode()),
                    ServiceSettingsUi.value(activity, kind(code.getKind())), null);
        }
        // The outcome of the last clear shows under the list until the session changes
        // clearResult.
        if (!session.clearResult.isEmpty()) note(session.clearResult);
        LinearLayout actions = CarUi.column(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(ServiceSettingsUi.button(activity, tr("قراءة الأعطال", "Read codes"),
                "health_faults_scan", true, () -> {
                    // scan only starts a read; the results appear on a later tick, since page 1 is
                    // redrawn every second.
                    session.scan();
                    render();
                }), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(ServiceSettingsUi.button(activity, tr("مسح الأكواد", "Clear codes"),
                "health_faults_clear", false, () -> confirmClear(session)),
                new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Clearing erases stored freeze data too, so it needs a confirmation and a fresh token. */
    private void confirmClear(ObdSession session) {
        new AlertDialog.Builder(activity)
                .setMessage(tr("أوقف المحرك وأبقِ الإشعال مفتوحًا. سيُمسح سجل الأعطال من السيارة.",
                        "Stop the engine with the ignition on. The fault memory will be erased."))
                .setPositiveButton(tr("مسح", "Clear"), (ignored, which) -> {
                    // A token of 0 means the clear was refused; any other token is handed to
                    // clear.
                    long token = session.authorizeClear();
                    if (token == 0L) Toast.makeText(activity, tr("القطعة مشغولة، حاول لاحقًا",
                            "The adapter is busy; try again"), Toast.LENGTH_SHORT).show();
                    else session.clear(token);
                    // The page is rebuilt in both cases, so the new clearResult or status shows.
                    render();
                })
                .setNegativeButton(tr("إلغاء", "Cancel"), null)
                .show();
    }

    private String kind(String kind) {
        // Any kind other than pending or permanent shows as Stored.
        switch (kind) {
            case "pending": return tr("معلّق", "Pending");
            case "permanent": return tr("دائم", "Permanent");
            default: return tr("مخزّن", "Stored");
        }
    }

    /** One field per threshold, saved into the rules of the connected vehicle or the generic ones. */
    private void thresholds(ObdSession live) {
        // An empty vin selects the generic rules; offline, or with no vin reported, the note says
        // the limits apply to every vehicle.
        String vin = live == null ? "" : live.vin;
        note(live == null || vin.isEmpty()
                ? tr("حدود عامة لكل السيارات", "General limits for every vehicle")
                : tr("حدود هذه السيارة", "Limits for this vehicle") + " · " + vin);
        for (int pid : THRESHOLDS) {
            EditText field = new EditText(activity);
            field.setContentDescription("sensor_limit_" + pid);
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            field.setSingleLine(true);
            field.setMinEms(4);
            field.setTextColor(ThemeProfiles.ink(activity));
            // The field starts from the saved limit for this rule set, or from ObdLimits.initial
            // when none is saved.
            float current = ObdLimits.rules(activity, vin).getFloat("limit_" + pid, ObdLimits.initial(pid));
            field.setText(SensorCard.display(pid, current));
            ServiceSettingsUi.row(activity, body, "sensor_limit_row_" + pid,
                    pid == 0x05 ? tr(ObdLimits.name(pid), "Coolant temperature")
                            : pid == 0x2f ? tr(ObdLimits.name(pid), "Fuel level")
                            : tr(ObdLimits.name(pid), "Module voltage"),
                    tr("وحدة ", "Unit ") + ObdLimits.unit(pid), field, null);
            // Each field has its own Save, and vin is captured at render time, so the value goes
            // into the rule set that the note names.
            body.addView(ServiceSettingsUi.button(activity, tr("حفظ", "Save"),
                    "sensor_limit_save_" + pid, false, () -> {
                        try {
                            // Text that parsed rejects throws IllegalArgumentException, which
                            // NumberFormatException extends; then nothing is written and only the
                            // error toast shows.
                            double value = ObdLimits.parsed(field.getText().toString(), pid);
                            ObdLimits.rules(activity, vin).edit()
                                    .putFloat("limit_" + pid, (float) value).apply();
                            Toast.makeText(activity, tr("تم الحفظ", "Saved"), Toast.LENGTH_SHORT).show();
                        } catch (IllegalArgumentException invalid) {
                            Toast.makeText(activity, tr("قيمة غير صالحة", "Invalid value"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }), new LinearLayout.LayoutParams(-2, -2));
        }
    }

    private void connection(ObdSession session) {
        String label = ObdMonitorService.adapterLabel();
        ServiceSettingsUi.row(activity, body, "health_adapter", tr("القطعة", "Adapter"),
                session == null ? null : session.status,
                ServiceSettingsUi.value(activity, label == null ? tr("غير متصلة", "Not connected") : label),
                null);
        // The protocol row appears only once the session reports a protocol.
        if (session != null && !session.protocol.isEmpty())
            ServiceSettingsUi.row(activity, body, "health_protocol", tr("البروتوكول", "Protocol"), null,
                    ServiceSettingsUi.value(activity, session.protocol), null);
        body.addView(ServiceSettingsUi.button(activity, tr("اختيار قطعة الفحص", "Choose adapter"),
                "health_adapter_choose", true, () -> {
                    // Without VIP the picker never opens; a successful activation re-renders the
                    // page.
                    if (!VipFeatureAccess.existingFeature(activity)) {
                        CarLicense.prompt(activity, this::render);
                        return;
                    }
                    new ObdAdapterPicker(activity, (factory, name, method, address, baud) -> {
                        // Once the service starts, render shows the new status, and the tick keeps
                        // refreshing it while the adapter connects.
                        ObdMonitorService.start(activity, factory, name, method);
                        render();
                    }).show();
                }), new LinearLayout.LayoutParams(-1, -2));
        // Disconnect is offered only while a session exists.
        if (session != null)
            body.addView(ServiceSettingsUi.button(activity, tr("قطع الاتصال", "Disconnect"),
                    "health_adapter_stop", false, () -> {
                        ObdMonitorService.stop(activity);
                        render();
                    }), new LinearLayout.LayoutParams(-1, -2));
    }

    private void offline(ObdSession session) {
        note(session == null ? tr("قطعة الفحص غير متصلة", "The OBD adapter is not connected")
                : session.status);
        body.addView(ServiceSettingsUi.button(activity, tr("إعداد الاتصال", "Set up connection"),
                "health_open_connection", true, () -> {
                    // Jumps straight to the connection page so the user can choose an adapter.
                    page = 3;
                    render();
                }), new LinearLayout.LayoutParams(-1, -2));
    }

    private void locked() {
        note(tr("القراءات الحية والأعطال متاحة مع MyCar VIP.",
                "Live readings and fault codes come with MyCar VIP."));
        body.addView(ServiceSettingsUi.button(activity, tr("تفعيل VIP", "Activate VIP"),
                "health_activate", true, () -> CarLicense.prompt(activity, this::render)),
                new LinearLayout.LayoutParams(-1, -2));
    }

    private void note(String text) {
        // Notes use secondary text colour and vertical padding, so they read apart from the rows.
        TextView view = UnifiedSettings.text(activity, text, 16, false);
        view.setTextColor(ThemeProfiles.sub(activity));
        view.setPadding(0, CarUi.dp(activity, 10), 0, CarUi.dp(activity, 10));
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }
}
