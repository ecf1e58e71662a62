/*
 * Builds and runs a full-screen dialog about vehicle health: a vehicle and VIN block, live OBD
 * gauges, a tire-pressure diagram and report buttons, whose content depends on whether the license
 * is active (VIP) or the dialog is in preview mode. settingsEntry adds a settings row that creates
 * a fresh instance and calls show, which registers lifecycle callbacks and starts a 900 ms tick on
 * the main looper. Each tick, and every callback from the report, preview, license prompt or gauge
 * picker, calls update, which re-renders the session block, gauges and tires. Gauge choices are
 * stored per VIN scope in SharedPreferences as comma-separated ids, capped at six. Dismissing the
 * dialog stops the tick, closes the preview, picker and report, and unregisters the callbacks.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class VehicleHealthDashboard {
    /**
     * Caps the gauge count in stored selections, in the picker's check boxes and in the preview
     * list.
     */
    private static final int LIMIT = 6;
    /**
     * GEAR appears in FIRST, but supported(session, pid) counts it only when the session already
     * holds a value for it, never from the session's supported list alone.
     */
    private static final int GEAR = 2235932;
    /**
     * Ids that are checked first, in this order, ahead of the SensorCard definitions when the
     * supported set is built; previewGauges also fills the preview tiles in this order.
     */
    private static final int[] FIRST = {5, 0x42, 0x2f, GEAR, 0xc, 4};
    /**
     * Indexed with TpmsUi.source to map each of the four diagram slots to a wheel.
     */
    private static final Tpms007Frames.Wheel[] POSITIONS = Tpms007Frames.Wheel.values();
    /**
     * The full preference key is PINS + "_" + scope, for example "health_gauges_default" while no
     * VIN is known.
     */
    private static final String PINS = "health_gauges";

    private final Activity activity;
    private final SharedPreferences display;
    private final Dialog dialog;
    private final HealthVinReport report;
    private final ObdHealthPreview preview;
    /**
     * True only for a landscape screen at least dp(740) pixels wide; it switches the rows to
     * side-by-side layouts.
     */
    private final boolean wide;
    /**
     * Tiles per gauge row: always 3 when wide, otherwise 2 below dp(530) pixels of width and 3
     * above it.
     */
    private final int columns;
    private final TextView vehicle, connection, vinLine, unlockHint, retrieve, readingsTitle,
            previewHelp, customize, receiver, reportButton, faults;
    private final LinearLayout gauges;
    private final HealthTireDiagram diagram;
    /**
     * Kept in the same order as shown, so index 0 is the tile that receives the preview sample.
     */
    private final List<Gauge> tiles = new ArrayList<>();
    /**
     * shown and shownState cache the last rendered layout, so renderGauges rebuilds views only
     * when the state or the chosen list changes, not on every tick.
     */
    private List<Integer> shown = new ArrayList<>();
    /**
     * The supported set from the latest renderSession; the picker reads it, so it offers exactly
     * what the dashboard last computed.
     */
    private Set<Integer> available = new LinkedHashSet<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards resume against posting the tick twice and makes an already queued tick return without
     * reposting.
     */
    private boolean running;
    private ObdAdapterPicker previewPicker;
    /**
     * The one session whose detailed readings are currently switched on; detail() turns the old
     * one off before turning a new one on.
     */
    private ObdSession detailSession;
    private String shownState = "";
    /**
     * Either the VIN or "default"; it selects which stored gauge list applies.
     */
    private String scope = "";
    /**
     * Reposts itself every 900 ms while running; pause both clears running and removes pending
     * posts, so the loop stops even if a run is already queued.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            update();
            main.postDelayed(this, 900L);
        }
    };
    /**
     * Every callback checks the host activity, because the callbacks are registered on the whole
     * Application and fire for other activities too.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle b) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                    // Restarts the tick only while the dialog is still showing, so returning to an
                    // activity whose dashboard was dismissed starts nothing.
                    if (a == activity && dialog.isShowing()) resume();
                }

                @Override
                public void onActivityPaused(Activity a) {
                    // Stops polling and detailed readings while the host is in the background.
                    if (a == activity) pause();
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    // Dismissing here runs the dismiss listener set in show, which releases the
                    // preview, picker, report and these callbacks.
                    if (a == activity) dialog.dismiss();
                }
            };

    /**
     * Builds the whole view tree and assigns every view field, but neither shows the dialog nor
     * starts updates; show does that, and update fills in the text.
     */
    private VehicleHealthDashboard(Activity source) {
        activity = source;
        display = source.getSharedPreferences("mycar_health_display", Activity.MODE_PRIVATE);
        report = new HealthVinReport(source, this::update);
        preview = new ObdHealthPreview(this::update);
        dialog = new Dialog(source, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics m = source.getResources().getDisplayMetrics();
        // If dp(740) is 1110 pixels, a 1920 x 1080 screen is wide with 3 columns, while a
        // 720-pixel portrait screen where dp(530) is 1060 pixels is narrow with 2 columns.
        wide = m.widthPixels >= dp(740) && m.widthPixels > m.heightPixels;
        columns = wide ? 3 : m.widthPixels < dp(530) ? 2 : 3;

        LinearLayout root = CarUi.column(source);
        root.setContentDescription("vehicle_health_dashboard_page");
        root.setBackgroundColor(ThemeProfiles.day(source) ? -1444881 : -16378085);
        root.setPadding(dp(12), dp(6), dp(12), dp(8));
        LinearLayout header = horizontal();
        header.addView(text(tr("صحة السيارة", "Vehicle health"), 24, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Back closes only the dialog; Home also finishes the host activity.
        appendAction(header, action(tr("رجوع", "Back"), "health_dashboard_back", false, dialog::dismiss));
        appendAction(header, action(tr("الرئيسية", "Home"), "health_dashboard_home", false, () -> {
            dialog.dismiss();
            source.finish();
        }));
        stack(root, header, 0);

        // With fillViewport and the weight-1 height given below, the scroll area takes all height
        // left under the header.
        ScrollView scroll = new ScrollView(source);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        LinearLayout page = CarUi.column(source);
        page.setPadding(dp(5), dp(3), dp(5), dp(5));
        scroll.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // In wide mode the retrieve button sits beside the vehicle details; otherwise it goes full
        // width underneath.
        LinearLayout vehicleRow = wide ? horizontal() : CarUi.column(source);
        style(vehicleRow);
        LinearLayout vehicleInfo = CarUi.column(source);
        vehicle = text(tr("بيانات السيارة", "Vehicle details"), 22, true);
        vehicle.setTag("health_vehicle");
        vehicle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        vehicle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        connection = text("", 15, false);
        connection.setTag("health_obd_connection");
        vinLine = text("", 16, true);
        vinLine.setTag("health_vin");
        vinLine.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        vinLine.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        unlockHint = text(tr("فعّل VIP لعرض التقرير الكامل حسب دعم سيارتك",
                "Activate VIP to view the full report available for your vehicle"), 15, true);
        unlockHint.setTag("health_unlock_hint");
        unlockHint.setTextColor(UnifiedSettings.accent());
        unlockHint.setFocusable(true);
        // Opens the license prompt, whose completion calls update so the VIP-only content appears.
        unlockHint.setOnClickListener(view -> openVip());
        vehicleInfo.addView(vehicle);
        vehicleInfo.addView(vinLine);
        vehicleInfo.addView(connection);
        vehicleInfo.addView(unlockHint);
        vehicleRow.addView(vehicleInfo, wide ? new LinearLayout.LayoutParams(0, -2, 1)
                : new LinearLayout.LayoutParams(-1, -2));
        retrieve = action(tr("استرداد معلومات السيارة", "Retrieve vehicle information"),
                "health_retrieve_vin", true, () -> {
                    // With VIP this asks the report for the current connected session, which may
                    // be null; without VIP it opens the adapter picker for a preview check.
                    if (vip()) report.retrieve(live());
                    else choosePreviewAdapter();
                });
        vehicleRow.addView(retrieve, wide ? new LinearLayout.LayoutParams(-2, -2)
                : new LinearLayout.LayoutParams(-1, -2));
        stack(page, vehicleRow, 4);

        LinearLayout data = wide ? horizontal() : CarUi.column(source);
        data.setGravity(Gravity.TOP);
        LinearLayout live = CarUi.column(source);
        live.setGravity(Gravity.START | Gravity.TOP);
        style(live);
        if (wide) live.setMinimumHeight(dp(316));
        LinearLayout liveHeader = horizontal();
        readingsTitle = text(tr("القراءات الحالية", "Live readings"), 19, true);
        liveHeader.addView(readingsTitle,
                new LinearLayout.LayoutParams(0, -2, 1));
        // renderSession hides this help button and the unlock hint once VIP is active.
        previewHelp = action(tr("؟", "?"), "health_preview_help", false, this::showPreviewHelp);
        previewHelp.setTag("health_preview_help");
        previewHelp.setContentDescription(tr("مساعدة تجربة قطعة الفحص", "Adapter check help"));
        previewHelp.setMinWidth(dp(44));
        appendAction(liveHeader, previewHelp);
        customize = action(tr("تخصيص العدادات", "Customize gauges"), "health_customize", false, this::choose);
        liveHeader.addView(customize);
        live.addView(liveHeader);
        gauges = CarUi.column(source);
        gauges.setGravity(Gravity.START | Gravity.TOP);
        gauges.setContentDescription("health_live_gauges");
        stack(live, gauges, 4);

        LinearLayout tires = CarUi.column(source);
        style(tires);
        LinearLayout tireHeader = horizontal();
        tireHeader.addView(text(tr("الكفرات", "Tires"), 19, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        receiver = text("", 14, false);
        tireHeader.addView(receiver);
        tires.addView(tireHeader);
        diagram = new HealthTireDiagram(source);
        // The diagram gets a fixed height: 283 dp wide, 225 dp otherwise.
        tilesHeight(tires, diagram);

        if (wide) {
            // Weights of 1.13 to 1 give the live panel slightly more width than the tire panel.
            data.addView(live, new LinearLayout.LayoutParams(0, -2, 1.13f));
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, -2, 1);
            right.setMarginStart(dp(8));
            data.addView(tires, right);
        } else {
            stack(data, live, 0);
            stack(data, tires, 8);
        }
        stack(page, data, 8);

        LinearLayout bottom = wide ? horizontal() : CarUi.column(source);
        style(bottom);
        LinearLayout reportText = CarUi.column(source);
        reportText.addView(text(tr("تقرير السيارة", "Vehicle report"), 19, true));
        TextView reportHint = text(tr("المواصفات وضغط الكفرات الموصى به", "Specifications and recommended tire pressure"), 15, false);
        reportHint.setTextColor(ThemeProfiles.sub(source));
        reportText.addView(reportHint);
        bottom.addView(reportText, wide ? new LinearLayout.LayoutParams(0, -2, 1)
                : new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = horizontal();
        reportButton = action(tr("عرض التقرير", "View report"), "health_report", true,
                () -> {
                    // renderSession relabels this button "Activate VIP" when no license is active,
                    // matching the prompt it opens.
                    if (vip()) report.show(live());
                    else openVip();
                });
        faults = action(tr("الأعطال", "Faults"), "health_faults", false, () -> {
            if (!vip()) {
                openVip();
                return;
            }
            // Dismissing first runs the same cleanup as Back before the faults page opens.
            dialog.dismiss();
            VehicleHealthUi.showPage(source, 1);
        });
        appendAction(buttons, reportButton);
        appendAction(buttons, faults);
        bottom.addView(buttons);
        stack(page, bottom, 8);

        dialog.setContentView(root);
    }

    /**
     * Adds a settings action that opens page 0 of VehicleHealthUi; it does not create this
     * dashboard.
     */
    static void diagnosticsEntry(Activity activity, LinearLayout root) {
        UnifiedSettings.action(activity, root, "vehicle_health_open",
                CarUi.tr(activity, "فحص OBD", "OBD diagnostics"), "gauge",
                CarUi.tr(activity, "القراءات والأعطال والتنبيهات",
                        "Readings, faults and alerts"),
                () -> VehicleHealthUi.showPage(activity, 0));
    }

    /**
     * Adds the dashboard row when the trimmed, lower-cased query is empty, occurs in the
     * translated title, or equals one of the two VIN keywords exactly, and returns 1 if a row was
     * added and 0 otherwise. For example "  VIN " becomes "vin" and matches, and "health" matches
     * the English title.
     */
    static int settingsEntry(Activity activity, LinearLayout root, String query) {
        String title = CarUi.tr(activity, "صحة السيارة", "Vehicle health");
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()
                || title.toLowerCase(Locale.ROOT).contains(needle)
                || needle.equals("vin")
                || needle.equals("رقم الهيكل")) {
            LinearLayout row = CompactDialogLayout.horizontal(activity);
            row.setContentDescription("vehicle_health_dashboard");
            row.setBackground(UnifiedSettings.clickable(activity, false));
            int pad = CarUi.dp(activity, 12f);
            row.setPaddingRelative(pad, pad, pad, pad);
            row.setMinimumHeight(CarUi.dp(activity, 78f));
            row.setFocusable(true);
            row.addView(new HealthVehicleIcon(activity),
                    new LinearLayout.LayoutParams(CarUi.dp(activity, 36f),
                            CarUi.dp(activity, 42f)));
            LinearLayout copy = CarUi.column(activity);
            copy.setPaddingRelative(pad, 0, pad, 0);
            copy.addView(UnifiedSettings.text(activity, title, 22, true));
            TextView detail = UnifiedSettings.text(activity,
                    CarUi.tr(activity, "القراءات الحية والكفرات وتقرير السيارة",
                            "Live readings, tires and vehicle report"),
                    16, false);
            copy.addView(detail);
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            TextView action = UnifiedSettings.text(activity,
                    CarUi.tr(activity, "فتح", "Open"), 16, true);
            action.setTextColor(UnifiedSettings.accent());
            row.addView(action);
            // Every click builds a new dashboard, so no view or session state carries over between
            // openings.
            row.setOnClickListener(view -> new VehicleHealthDashboard(activity).show());
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
            layout.topMargin = pad;
            root.addView(row, layout);
            return 1;
        }
        return 0;
    }

    /**
     * Sets the dismiss listener before showing so every later dismissal path releases resources,
     * then makes the dialog full-screen and copies the host's system UI visibility flags onto it.
     */
    private void show() {
        dialog.setOnDismissListener(d -> {
            pause();
            preview.close();
            if (previewPicker != null) previewPicker.close();
            report.close();
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            Window host = activity.getWindow();
            // Both -1 values mean MATCH_PARENT, so the dialog window covers the screen.
            window.setLayout(-1, -1);
            View decor = window.getDecorView();
            int flags = host.getDecorView().getSystemUiVisibility();
            if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            decor.setSystemUiVisibility(flags);
            // Reapplies the host's flags each time the dialog window regains focus, so it stays
            // consistent with the host's full-screen setting.
            decor.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
                if (focused) decor.setSystemUiVisibility(flags);
            });
        }
        // Registered only after the dialog is showing, so the resume callback's isShowing check
        // can pass.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        resume();
    }

    private void resume() {
        // Idempotent: a second call while running posts nothing.
        if (running) return;
        running = true;
        main.post(tick);
    }

    private void pause() {
        running = false;
        main.removeCallbacks(tick);
        // Releasing detailed readings here keeps them off while no tick runs.
        detail(null);
        preview.pause();
    }

    /**
     * Runs on every tick and after external callbacks; it returns at once if the dialog is closed.
     * Without VIP paired is null, so the whole page follows the preview.
     */
    private void update() {
        if (!dialog.isShowing()) return;
        boolean vip = vip();
        ObdSession paired = vip ? live() : null;
        // Runs first so that an adapter chosen during preview is handed to the monitor service as
        // soon as a license becomes active.
        if (vip) continueAfterActivation();
        // Detailed readings stay on only while the tick runs and the dashboard window has focus,
        // so they switch off while a picker or prompt dialog covers it.
        detail(running && dialog.getWindow().getDecorView().hasWindowFocus() ? paired : null);
        renderSession(vip, paired);
        // Tire data needs both VIP and TpmsPaidAccess; VIP alone shows the disconnected texts.
        renderTires(vip, vip && TpmsPaidAccess.allowed(activity));
    }

    private void renderSession(boolean vip, ObdSession session) {
        // The preview sample is consulted only without VIP; with VIP all data comes from the
        // session.
        ObdHealthPreview.Sample sample = vip ? null : this.preview.sample;
        // The VIN is later wrapped in Unicode isolate marks so it keeps left-to-right order inside
        // Arabic text, and "—" replaces an empty one.
        String vin = vip ? HealthVinReport.vin(session) : sample == null ? "" : sample.vin;
        set(vehicle, vip ? report.vehicleName(session)
                : tr("بيانات السيارة", "Vehicle details"));
        set(vinLine, tr("رقم الهيكل", "VIN") + "   "
                + (vin.isEmpty() ? "—" : "\u2066" + vin + "\u2069"));
        set(connection, vip ? session == null
                ? tr("قطعة الفحص غير متصلة · إعداد الاتصال", "OBD adapter disconnected · Connection settings")
                : tr("قطعة الفحص متصلة", "OBD adapter connected")
                : previewStatus());
        set(retrieve, vip ? tr("استرداد معلومات السيارة", "Retrieve vehicle information")
                : preview.state == ObdHealthPreview.State.READY
                ? tr("إعادة تجربة القطعة", "Check adapter again")
                : tr("جرّب قطعة الفحص", "Try the OBD adapter"));
        // Without VIP the button is disabled only while a preview check is reading, which blocks a
        // second concurrent check.
        retrieve.setEnabled(vip || preview.state != ObdHealthPreview.State.READING);
        previewHelp.setVisibility(vip ? View.GONE : View.VISIBLE);
        unlockHint.setVisibility(vip ? View.GONE : View.VISIBLE);
        set(readingsTitle, vip ? tr("القراءات الحالية", "Live readings")
                : tr("قراءة المعاينة", "Preview reading"));

        // The connection line becomes a link to settings page 3 only with VIP and no connected
        // session; the isClickable comparison changes the listener and colour only when that
        // condition flips, not on every tick.
        boolean settings = vip && session == null;
        if (connection.isClickable() != settings) {
            connection.setOnClickListener(settings ? view -> {
                dialog.dismiss();
                VehicleHealthUi.showPage(activity, 3);
            } : null);
            connection.setClickable(settings);
            connection.setFocusable(settings);
            connection.setTextColor(settings ? UnifiedSettings.accent()
                    : ThemeProfiles.sub(activity));
        }

        // Empty whenever session is null, which is always the case without VIP.
        Set<Integer> readings = supported(session);
        customize.setVisibility(vip ? View.VISIBLE : View.GONE);
        customize.setEnabled(!readings.isEmpty());
        available = readings;
        scope = vin.isEmpty() ? "default" : vin;
        List<Integer> chosen = vip ? selected(scope, readings) : previewGauges(sample);
        // null session gives "offline" with VIP or "preview" without; a connected session with no
        // supported readings gives "waiting"; supported readings but an empty choice gives
        // "empty"; otherwise "live".
        String state = session == null ? vip ? "offline" : "preview"
                : readings.isEmpty() ? "waiting" : chosen.isEmpty() ? "empty" : "live";
        // List.equals compares order too, so reordering the same ids still rebuilds the tiles.
        if (!state.equals(shownState) || !chosen.equals(shown)) {
            shownState = state;
            shown = chosen;
            renderGauges(state, chosen);
        }
        // Only live tiles read session values; other states keep their placeholders.
        if ("live".equals(state)) for (Gauge tile : tiles) tile.update(session);
        // In preview the first tile shows the sample, and the remaining tiles were built locked.
        if (!vip && !tiles.isEmpty()) tiles.get(0).showPreview(sample);

        set(reportButton, vip ? tr("عرض التقرير", "View report")
                : tr("تفعيل VIP", "Activate VIP"));
    }

    /**
     * Fills rows of columns tiles; with 5 ids and 3 columns this gives rows [0,1,2] and
     * [3,4,filler]. Empty filler views keep last-row tiles the same width as full rows.
     */
    private void renderGauges(String state, List<Integer> chosen) {
        gauges.removeAllViews();
        tiles.clear();
        LinearLayout row = null;
        for (int i = 0; i < chosen.size(); ++i) {
            if (i % columns == 0) {
                row = horizontal();
                stack(gauges, row, 5);
            }
            // In preview only the first tile is usable; later tiles are locked and open the
            // license prompt.
            Gauge gauge = new Gauge(chosen.get(i), state.equals("preview") && i > 0);
            tiles.add(gauge);
            addGauge(row, gauge.frame);
        }
        if (row != null) while (row.getChildCount() < columns) addGauge(row, new View(activity));
        // Preview never reaches this branch, because previewGauges always returns at least one id.
        if (chosen.isEmpty()) {
            String message = state.equals("empty")
                    ? tr("أضف قراءة من «تخصيص العدادات»", "Add readings from Customize gauges")
                    : state.equals("waiting")
                    ? tr("بانتظار القراءات المدعومة", "Waiting for supported readings")
                    : tr("اتصل بقطعة الفحص لعرض القراءات", "Connect the OBD adapter to see readings");
            TextView empty = text(message, 16, false);
            empty.setGravity(Gravity.CENTER);
            empty.setTextColor(ThemeProfiles.sub(activity));
            gauges.addView(empty, new LinearLayout.LayoutParams(-1, dp(wide ? 149 : 90)));
        }
    }

    /**
     * Without VIP the diagram is dimmed and becomes a button for the license prompt; the
     * isClickable == vip test detects a change in license state, so the listener is replaced only
     * then.
     */
    private void renderTires(boolean vip, boolean paid) {
        diagram.setAlpha(vip ? 1f : 0.53f);
        if (diagram.isClickable() == vip) {
            diagram.setOnClickListener(vip ? null : view -> openVip());
            diagram.setClickable(!vip);
            diagram.setFocusable(!vip);
        }
        // Unpaid access is treated as a disconnected receiver, so TpmsMonitor is never queried
        // without it.
        TpmsLiveState.Connection link = paid ? TpmsMonitor.connection()
                : TpmsLiveState.Connection.DISCONNECTED;
        set(receiver, !vip ? tr("ضمن VIP", "With VIP")
                : link == TpmsLiveState.Connection.DISCONNECTED
                ? tr("المستقبل غير متصل", "Receiver disconnected")
                : tr("المستقبل متصل", "Receiver connected"));
        long now = SystemClock.elapsedRealtime();
        for (int i = 0; i < 4; ++i) {
            // Slot i maps through TpmsUi.source to a wheel ordinal, so the diagram follows the
            // wheel layout chosen elsewhere.
            Tpms007Frames.Wheel wheel = POSITIONS[TpmsUi.source(activity, i)];
            Tpms007Frames.Reading reading = paid ? TpmsMonitor.reading(wheel, now) : null;
            // Status priority: no VIP, then no paid access or no receiver, then stale reading,
            // then lost signal, else waiting.
            String status = !vip ? tr("ضمن VIP", "With VIP")
                    : !paid || link == TpmsLiveState.Connection.DISCONNECTED
                    ? tr("غير متصل", "Disconnected")
                    : TpmsMonitor.wheelState(wheel, now) == TpmsLiveState.WheelState.STALE
                    ? tr("قراءة قديمة", "Reading expired")
                    : TpmsMonitor.wheelState(wheel, now) == TpmsLiveState.WheelState.LOST_SIGNAL
                    ? tr("إشارة مفقودة", "Signal lost")
                    : tr("بانتظار القراءة", "Waiting for signal");
            diagram.update(i, TpmsUi.name(activity, i), reading, status);
        }
    }

    private boolean vip() {
        return CarLicense.active(activity);
    }

    /**
     * A session that exists but is not connected counts as none, so callers show the offline
     * state.
     */
    private ObdSession live() {
        ObdSession s = ObdMonitorService.session();
        return s == null || !s.connected ? null : s;
    }

    /**
     * FIRST ids come first, then the SensorCard definitions; the LinkedHashSet drops repeats and
     * keeps each id's first position, which decides default gauge order.
     */
    private Set<Integer> supported(ObdSession session) {
        Set<Integer> out = new LinkedHashSet<>();
        if (session == null) return out;
        for (int pid : FIRST) if (supported(session, pid)) out.add(pid);
        for (int pid : SensorCard.DEFINITIONS.keySet()) if (supported(session, pid)) out.add(pid);
        return out;
    }

    private boolean supported(ObdSession session, int pid) {
        // && binds tighter than ||: any id with a value counts, while the supported list counts
        // only for ids other than GEAR.
        return session.values.containsKey(pid) || pid != GEAR && session.supported.contains(pid);
    }

    /**
     * With nothing stored, the first LIMIT supported ids become the default. Stored tokens are
     * kept only if currently supported, not repeated and under the cap, so "7,x,7,9" with readings
     * {7,8} yields [7]. A stored empty selection yields no gauges rather than the default.
     */
    private List<Integer> selected(String scope, Set<Integer> readings) {
        String raw = display.getString(PINS + "_" + scope, null);
        List<Integer> out = new ArrayList<>();
        if (raw == null) {
            for (int pid : readings) {
                out.add(pid);
                if (out.size() == LIMIT) break;
            }
            return out;
        }
        for (String token : raw.split(",")) {
            try {
                int pid = Integer.parseInt(token);
                if (readings.contains(pid) && !out.contains(pid) && out.size() < LIMIT) out.add(pid);
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * The picker needs VIP, a connected session and a non-empty supported set; otherwise this does
     * nothing or prompts for VIP.
     */
    private void choose() {
        if (!vip()) {
            openVip();
            return;
        }
        ObdSession session = live();
        if (session != null && !available.isEmpty()) choose(session);
    }

    private void choose(ObdSession session) {
        // Captured when the picker opens, so Save writes to that VIN's key even if scope changes
        // while the picker is shown.
        String decidedScope = scope;
        Set<Integer> readings = new LinkedHashSet<>(available);
        // Starts from the stored order; newly checked ids go to the end, which is the order the
        // gauges will appear in.
        Set<Integer> chosen = new LinkedHashSet<>(selected(decidedScope, readings));
        LinearLayout page = CarUi.column(activity);
        page.setContentDescription("health_gauge_picker");
        for (int pid : readings) {
            CheckBox check = new CheckBox(activity);
            check.setTag("health_pick_" + pid);
            check.setText(SensorCard.label(activity, pid, session));
            check.setTextColor(ThemeProfiles.ink(activity));
            check.setTextSize(17);
            check.setMinimumHeight(dp(46));
            check.setButtonTintList(ColorStateList.valueOf(UnifiedSettings.accent()));
            check.setChecked(chosen.contains(pid));
            check.setOnCheckedChangeListener((button, checked) -> {
                if (checked && chosen.size() >= LIMIT) {
                    // Unchecking re-enters this listener with checked false, and chosen.remove
                    // then does nothing because the id was never added.
                    check.setChecked(false);
                    Toast.makeText(activity, tr("يمكن عرض ست قراءات", "Choose up to six readings"), Toast.LENGTH_SHORT).show();
                } else {
                    if (checked) chosen.add(pid);
                    else chosen.remove(pid);
                }
            });
            page.addView(check);
        }
        Dialog dialog = UnifiedSettings.dialog(activity, tr("تخصيص العدادات", "Customize gauges"), page);
        stack(page, action(tr("حفظ", "Save"), "health_gauge_save", true, () -> {
            List<String> values = new ArrayList<>();
            for (int pid : chosen) values.add(Integer.toString(pid));
            // Saves the ids comma-joined in selection order, then update re-renders with the new
            // list because shown no longer matches.
            display.edit().putString(PINS + "_" + decidedScope, TextUtils.join(",", values)).apply();
            dialog.dismiss();
            update();
        }), 6);
    }

    private void openVip() {
        // update runs when the prompt completes, so activation shows the full dashboard without
        // waiting for the next tick.
        CarLicense.prompt(activity, this::update);
    }

    private void choosePreviewAdapter() {
        // No preview is started with VIP or while a check is already reading.
        if (vip() || preview.state == ObdHealthPreview.State.READING) return;
        // Closes any earlier picker so only one is open.
        if (previewPicker != null) previewPicker.close();
        previewPicker = new ObdAdapterPicker(activity, (factory, label, method, description,
                index) -> {
            // Picks that arrive after the dashboard closed are ignored; if VIP became active while
            // the picker was open, the monitor service starts instead of a preview.
            if (!dialog.isShowing()) return;
            if (vip()) ObdMonitorService.start(activity, factory, label, method);
            else preview.start(factory, label, method);
        });
        previewPicker.show();
    }

    /**
     * Hands the preview's adapter choice to the monitor service, but only when there is no session
     * or the existing one is neither busy nor connected, so a running connection is not replaced.
     */
    private void continueAfterActivation() {
        ObdHealthPreview.Selection selected = preview.takeReady();
        ObdSession current = ObdMonitorService.session();
        if (selected != null && (current == null || !current.busy && !current.connected))
            ObdMonitorService.start(activity, selected.factory, selected.label, selected.method);
    }

    /**
     * Help exists only for preview mode; with VIP this returns without showing anything.
     */
    private void showPreviewHelp() {
        if (vip()) return;
        LinearLayout page = CarUi.column(activity);
        page.setContentDescription("health_preview_help_dialog");
        page.addView(text(tr("وصّل قطعة الفحص بسيارتك وتأكد من ظهور قراءة المعاينة قبل شراء مفتاح VIP أو تفعيله. القراءات المتاحة تختلف حسب السيارة والقطعة.",
                "Connect the adapter and check the preview reading before buying or activating VIP. Available readings depend on the vehicle and adapter."), 17, false));
        Dialog dialog = UnifiedSettings.dialog(activity, tr("جرّب قطعة الفحص قبل الشراء أو التفعيل",
                "Try the adapter before buying or activating"), page);
        stack(page, action(tr("جرّب قطعة الفحص", "Try the OBD adapter"),
                "health_preview_help_try", true, () -> {
            dialog.dismiss();
            choosePreviewAdapter();
        }), 6);
    }

    private String previewStatus() {
        return switch (preview.state) {
            case READING -> tr("جارٍ التحقق من القطعة والسيارة…", "Checking the adapter and vehicle…");
            // READY distinguishes a check that got only the VIN from one that also got a reading
            // value.
            case READY -> tr(preview.sample.value == null
                            ? "وصل رقم الهيكل. بانتظار قراءة تدعمها السيارة."
                            : "اكتملت تجربة قطعة الفحص",
                    preview.sample.value == null
                            ? "VIN received. A supported reading was unavailable."
                            : "The adapter check completed");
            case FAILED -> tr("تعذّر الاتصال بالقطعة. تحقق من الاتصال وحاول مجددًا.",
                    "Could not connect to the adapter. Check the connection and try again.");
            case NO_DATA -> tr("لم تصل قراءة أو رقم هيكل من السيارة",
                    "The vehicle returned no live reading or VIN");
            default -> tr("وصّل قطعة الفحص للتجربة", "Connect the OBD adapter to try it");
        };
    }

    /**
     * Puts the sample's id first (0 when there is no sample), then FIRST ids that differ from it,
     * up to LIMIT. With no sample this gives [0, 5, 0x42, 0x2f, GEAR, 0xc], and 4 is dropped by
     * the cap.
     */
    private List<Integer> previewGauges(ObdHealthPreview.Sample sample) {
        int primary = sample == null ? 0 : sample.pid;
        List<Integer> out = new ArrayList<>();
        out.add(primary);
        for (int pid : FIRST) if (pid != primary && out.size() < LIMIT) out.add(pid);
        return out;
    }

    /**
     * Switches detailed readings to the given session; null turns them off on the old one, and
     * passing the same session does nothing.
     */
    private void detail(ObdSession session) {
        if (detailSession == session) return;
        if (detailSession != null) detailSession.setDetailedReadingsEnabled(false);
        detailSession = session;
        if (detailSession != null) detailSession.setDetailedReadingsEnabled(true);
    }

    /**
     * One tile: a two-line title over an arc with a centred value. Id 0 is the preview placeholder
     * titled "Free reading"; locked tiles show "VIP", are dimmed and open the prompt.
     */
    private final class Gauge {
        final int id;
        final LinearLayout frame;
        final TextView title;
        final HealthGaugeArc arc;
        final TextView value;

        /**
         * The title is first built without a session and refreshed by update once live data
         * arrives.
         */
        Gauge(int id, boolean locked) {
            this.id = id;
            frame = CarUi.column(activity);
            frame.setContentDescription("health_gauge_" + id);
            frame.setBackground(SettingsStyle.surface(activity, false));
            frame.setPadding(dp(5), dp(6), dp(5), dp(3));
            title = text(id == 0 ? tr("قراءة مجانية", "Free reading")
                    : SensorCard.label(activity, id, null), 15, true);
            title.setGravity(Gravity.CENTER);
            title.setMinLines(2);
            title.setMaxLines(2);
            frame.addView(title, new LinearLayout.LayoutParams(-1, -2));
            FrameLayout arcLayer = new FrameLayout(activity);
            arc = new HealthGaugeArc(activity);
            arcLayer.addView(arc, new FrameLayout.LayoutParams(-1, -1));
            value = text("—", 21, true);
            value.setTextDirection(View.TEXT_DIRECTION_LTR);
            value.setGravity(Gravity.CENTER);
            arcLayer.addView(value, new FrameLayout.LayoutParams(-1, -1));
            frame.addView(arcLayer, new LinearLayout.LayoutParams(-1, dp(66)));
            if (locked) {
                VehicleHealthDashboard.set(value, "VIP");
                title.setAlpha(0.64f);
                arcLayer.setAlpha(0.53f);
                frame.setOnClickListener(view -> openVip());
                frame.setFocusable(true);
            }
        }

        void update(ObdSession session) {
            VehicleHealthDashboard.set(title, SensorCard.label(activity, id, session));
            ObdSession.Reading reading = session.values.get(id);
            // Only fresh readings are shown; a missing or stale one shows "—" in the subdued
            // colour.
            boolean ready = reading != null && reading.fresh();
            VehicleHealthDashboard.set(value, ready
                    ? DistanceUnits.sensor(activity, id, reading.value) : "—");
            int colour = ready ? UnifiedSettings.accent() : ThemeProfiles.sub(activity);
            // The colour is set only when it differs, so each 900 ms tick changes nothing visible.
            if (value.getCurrentTextColor() != colour) value.setTextColor(colour);
            arc.setLive(ready);
        }

        void showPreview(ObdHealthPreview.Sample sample) {
            // Ready needs a value, not just a sample; a VIN-only sample shows "—", or "…" while
            // the check is still reading.
            boolean ready = sample != null && sample.value != null;
            VehicleHealthDashboard.set(value, ready
                    ? DistanceUnits.sensor(activity, id, sample.value.doubleValue())
                    : preview.state == ObdHealthPreview.State.READING ? "…" : "—");
            arc.setLive(ready);
            value.setTextColor(ready ? UnifiedSettings.accent() : ThemeProfiles.sub(activity));
        }
    }

    /**
     * Wraps the shared button with a minimum height, compact padding and at most two lines, so
     * long translated labels wrap instead of growing.
     */
    private TextView action(String label, String tag, boolean primary, Runnable callback) {
        TextView view = ServiceSettingsUi.button(activity, label, tag, primary, callback);
        view.setMinimumHeight(dp(43));
        view.setPaddingRelative(dp(8), dp(3), dp(8), dp(3));
        view.setMaxLines(2);
        return view;
    }

    private void addGauge(LinearLayout row, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // All cells share equal weight, with a start margin only between cells so the row edges
        // line up with the panel.
        if (row.getChildCount() > 0) params.setMarginStart(dp(5));
        row.addView(view, params);
    }

    private void appendAction(LinearLayout row, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(6));
        row.addView(view, params);
    }

    private void tilesHeight(LinearLayout page, View view) {
        page.addView(view, new LinearLayout.LayoutParams(-1, dp(wide ? 283 : 225)));
    }

    private TextView text(String value, int size, boolean bold) {
        return UnifiedSettings.text(activity, value, size, bold);
    }

    /** Only calls setText when the text actually changes. */
    static void set(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    /**
     * Adds a full-width child with a top margin in dp, used for every vertical section gap.
     */
    private void stack(LinearLayout page, View view, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(top);
        page.addView(view, p);
    }

    /**
     * Gives each panel the same surface background and padding.
     */
    private void style(LinearLayout view) {
        view.setBackground(SettingsStyle.surface(activity, false));
        view.setPadding(dp(8), dp(7), dp(8), dp(7));
    }

    private LinearLayout horizontal() {
        return CompactDialogLayout.horizontal(activity);
    }

    private String tr(String ar, String en) {
        return CarUi.tr(activity, ar, en);
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }
}
