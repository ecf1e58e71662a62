/*
 * Builds the "My vehicle" and "Vehicle health" settings panels into a grid and keeps them current
 * while they are on screen. The constructor creates the views, places both panels with
 * ServiceSettingsUi.balancedColumns and then watches the attach state of the resulting last grid
 * child. On attach, a preferences listener and a once-per-second refresh loop start. On detach,
 * both stop and revision is bumped. updateVehicle sets the name and VIP label and decodes the
 * preview on the single ART thread, using a revision token so stale results are dropped.
 * updateState refreshes the VIP badge and the OBD connection pill.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VehicleSettingsPage {
    /**
     * A single shared thread for all instances, so preview decodes run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService ART = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private final TextView name;
    private final TextView vipName;
    private final TextView healthBadge;
    private final TextView status;
    private final LinearLayout grid;
    /**
     * A generation counter written on the main thread and read on the ART thread, hence volatile.
     * Each new decode and each detach increments it, so any task holding an older token gives up.
     */
    private volatile long revision;
    /**
     * The asset whose preview was last requested; updateVehicle skips decoding when the asset
     * matches this and a drawable is already shown.
     */
    private String artwork = "";
    private boolean attached;

    /**
     * Reposts itself every second for as long as attached is true. It updates only while the grid
     * is shown and the window has focus, so a hidden page costs only the timer tick.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!attached) {
                return;
            }
            if (grid.isShown() && activity.hasWindowFocus()) {
                updateState();
            }
            main.postDelayed(this, 1_000L);
        }
    };

    /**
     * Preference callbacks are deferred to the main looper and dropped if the page has detached by
     * then. A plate_revision change clears artwork so the same asset is decoded again; model,
     * color and language changes refresh the label and preview.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (prefs, key) -> {
        if ("plate_revision".equals(key)) {
            artwork = "";
            main.post(() -> {
                if (attached) updateVehicle();
            });
        }
        if ("vehicle_model".equals(key) || "vehicle_color".equals(key)
                || "lang".equals(key)) {
            main.post(() -> {
                if (attached) updateVehicle();
            });
        }
    };

    private VehicleSettingsPage(Activity activity, LinearLayout grid, View fullVehicleAction) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        LinearLayout vehicle = ServiceSettingsUi.panel(activity, "سيارتي", "My vehicle", "car");
        vehicle.setContentDescription("vehicle_selection_panel");
        LinearLayout previewColumn = CarUi.column(activity);
        previewColumn.setGravity(Gravity.CENTER);
        preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("vehicle_selected_preview");
        previewColumn.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(172)));
        name = UnifiedSettings.text(activity, "", 23, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setContentDescription("vehicle_selected_label");
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(12);
        nameParams.bottomMargin = dp(18);
        previewColumn.addView(name, nameParams);
        vehicle.addView(previewColumn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView change = ServiceSettingsUi.button(activity,
                tr("تغيير السيارة واللون  ‹", "Change vehicle & color  ›"), "vehicle", true,
                () -> VehicleSupport.companies(activity));
        change.setTextSize(20);
        change.setMinHeight(dp(58));
        vehicle.addView(change, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        add(vehicle, action("vehicle_more", "تخصيص السيارة", "Customize vehicle", "gear", true,
                () -> {
                    if (fullVehicleAction != null) fullVehicleAction.performClick();
                }), 12);
        LinearLayout plateEditor = (LinearLayout) action("plate_editor",
                "تخصيص VIP", "VIP customization", "crown", false,
                () -> activity.startActivity(new Intent(activity, PlateActivity.class)));
        plateEditor.setBackground(new VipBorder(plateEditor));
        // action() adds the icon, the label and the chevron in that order, so child 1 is the
        // label. It is kept to show the selected model next to the VIP title.
        vipName = (TextView) plateEditor.getChildAt(1);
        vipName.setTextColor(0xFFF2F7FA);
        add(vehicle, plateEditor, 12);

        LinearLayout health = ServiceSettingsUi.panel(activity,
                "صحة السيارة", "Vehicle health", "gauge");
        // Assumes the panel's first child is its title row, which is a LinearLayout, and appends
        // the VIP badge to it.
        LinearLayout titleRow = (LinearLayout) health.getChildAt(0);
        healthBadge = UnifiedSettings.text(activity, "", 14, true);
        healthBadge.setGravity(Gravity.CENTER);
        healthBadge.setPadding(dp(10), 0, dp(10), 0);
        healthBadge.setTextColor(0xFFEFCF93);
        healthBadge.setBackground(SettingsStyle.shape(activity, 14, 0xFF262D2C, true, 0xFF6E6250));
        titleRow.addView(healthBadge, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));
        health.setContentDescription("vehicle_health_open");
        LinearLayout obd = row();
        obd.setGravity(Gravity.CENTER_VERTICAL);
        obd.addView(UnifiedSettings.text(activity,
                tr("قطعة الفحص OBD", "OBD adapter"), 18, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        EquipmentHelp.add(activity, obd, "vehicle_obd_precheck",
                () -> ObdPrecheck.show(activity));
        status = UnifiedSettings.text(activity, "", 16, false);
        status.setContentDescription("vehicle_obd_state");
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(12), dp(8), dp(12), dp(8));
        status.setMaxLines(2);
        obd.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add(health, obd, 12);
        View divider = new View(activity);
        divider.setBackgroundColor(SettingsStyle.border(activity));
        divider.setAlpha(0.5f);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(16);
        dividerParams.bottomMargin = dp(4);
        health.addView(divider, dividerParams);
        add(health, action("vehicle_readings_open",
                "القراءات والحساسات", "Readings & sensors", "health", false,
                () -> VehicleHealthUi.showPage(activity, 0)), 14);
        add(health, action("vehicle_faults_open", "الأعطال", "Faults", "bell", false,
                () -> VehicleHealthUi.showPage(activity, 1)), 14);
        add(health, action("sensor_alerts", "حدود الحساسات", "Sensor thresholds", "health", false,
                () -> VehicleHealthUi.showPage(activity, 2)), 14);
        View connection = action("vehicle_connection_open",
                "إعداد اتصال قطعة الفحص", "Adapter connection settings", "link", false,
                () -> VehicleHealthUi.showPage(activity, 3));
        // Removing the selectable background leaves only the accent-colored label (set in action()
        // for the link icon) to mark this row.
        connection.setBackground(null);
        add(health, connection, 12);
        LinearLayout tires = row();
        tires.setGravity(Gravity.CENTER_VERTICAL);
        tires.addView(action("tpms_open", "ضغط وحرارة الكفرات",
                "Tire pressure and temperature", "tire", true,
                () -> TpmsUi.open(activity)), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        EquipmentHelp.add(activity, tires, "tpms_equipment_help",
                () -> EquipmentHelp.tires(activity));
        add(health, tires, 12);
        ServiceSettingsUi.balancedColumns(activity, grid, vehicle, health);
        // After balancedColumns, the last child of the outer grid is taken as this page's grid.
        // Lifecycle, the VIP entry update and the isShown check all refer to it.
        this.grid = (LinearLayout) grid.getChildAt(grid.getChildCount() - 1);
        this.grid.setContentDescription("vehicle_health_grid");
        // The anonymous listener holds a reference to this instance, which keeps the page alive
        // although arrange() does not store it. Detaching stops the refresh loop and the
        // preference callbacks, and bumps revision so a decode still in flight is discarded.
        this.grid.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                attach();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                attached = false;
                revision++;
                preferences.unregisterOnSharedPreferenceChangeListener(changed);
                main.removeCallbacks(refresh);
            }
        });
        // If the view is already in a window, no attach event will come, so attach() is called
        // directly. updateState then fills the badge and the status at once instead of waiting for
        // the first tick.
        if (this.grid.isAttachedToWindow()) attach();
        updateState();
    }

    /**
     * Clears the grid, builds the two panels and then adds the maintenance entry, which therefore
     * comes after them in the grid.
     */
    static void arrange(Activity activity, LinearLayout grid, View fullVehicleAction) {
        grid.removeAllViews();
        new VehicleSettingsPage(activity, grid, fullVehicleAction);
        VehicleMaintenanceEntry.add(activity, grid);
    }

    /**
     * Builds a tappable row made of an icon, a translated label and a direction chevron. Large
     * rows use the shared 40dp icon, and other rows use a 28dp PageIcon. It returns the
     * LinearLayout, so callers can cast it and reach the children.
     */
    private View action(String id, String ar, String en, String iconName, boolean large,
                        Runnable run) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setContentDescription(id);
        row.setFocusable(true);
        // The minimum height is the configured height minus 12, but never below 66dp. For example,
        // a height of 70 gives max(66, 58) = 66dp, and a height of 90 gives 78dp.
        row.setMinimumHeight(dp(Math.max(66, SettingsSizing.height(activity) - 12)));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(CarUi.selectable(activity, false));
        row.addView(large ? SettingsStyle.iconView(activity, iconName)
                        : new PageIcon(activity, iconName),
                new LinearLayout.LayoutParams(dp(large ? 40 : 28), dp(large ? 40 : 28)));
        TextView label = UnifiedSettings.text(activity, tr(ar, en), 18, false);
        if ("link".equals(iconName)) label.setTextColor(UnifiedSettings.accent());
        label.setPaddingRelative(dp(12), 0, dp(8), 0);
        label.setMaxLines(2);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView chevron = UnifiedSettings.text(activity, tr("‹", "›"), 24, false);
        chevron.setTextColor(ThemeProfiles.sub(activity));
        chevron.setGravity(Gravity.CENTER);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(20), ViewGroup.LayoutParams.WRAP_CONTENT));
        View.OnClickListener click = v -> run.run();
        ActionInk.bind(row);
        row.setOnClickListener(click);
        return row;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * The guard makes attach idempotent, so the direct call in the constructor and a later attach
     * event do not register the listener twice.
     */
    private void attach() {
        if (attached) return;
        attached = true;
        preferences.registerOnSharedPreferenceChangeListener(changed);
        updateVehicle();
        main.post(refresh);
    }

    private int dp(float value) {
        return CarUi.dp(activity, value);
    }

    private LinearLayout row() {
        LinearLayout row = CarUi.column(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        return row;
    }

    private String tr(String ar, String en) {
        return CarUi.tr(activity, ar, en);
    }

    /**
     * Runs on the main thread, from the constructor and from the refresh loop. The VIP entry is
     * updated every tick, while the badge text is reset only when it changes.
     */
    private void updateState() {
        boolean vip = VipFeatureAccess.existingFeature(activity);
        VipEntry.update(grid, vip);
        String badge = vip ? "✓ VIP" : "🔒 VIP";
        if (!badge.contentEquals(healthBadge.getText())) {
            healthBadge.setText(badge);
            healthBadge.setContentDescription(tr(vip
                            ? "فحص VIP مفعّل" : "فحص السيارة يتطلب VIP",
                    vip ? "VIP diagnostics active" : "Vehicle diagnostics require VIP"));
        }
        ObdSession obdSession = ObdMonitorService.session();
        boolean connected = obdSession != null && obdSession.connected;
        // Busy counts only while not connected, so a connected session always shows "Connected"
        // even if its busy flag is set.
        boolean busy = !connected && obdSession != null && obdSession.busy;
        String label = tr(connected ? "●  متصلة"
                        : busy ? "●  جارٍ الاتصال" : "●  غير متصلة",
                connected ? "●  Connected"
                        : busy ? "●  Connecting" : "●  Disconnected");
        int color = connected ? UnifiedSettings.accent() : ThemeProfiles.sub(activity);
        // Skips the update when both text and color already match, so the background drawable is
        // not rebuilt every second.
        if (label.contentEquals(status.getText()) && status.getCurrentTextColor() == color) {
            return;
        }
        status.setText(label);
        status.setTextColor(color);
        GradientDrawable background = SettingsStyle.shape(activity, 9,
                UnifiedSettings.blend(SettingsStyle.base(activity), color, 0.08f),
                true, SettingsStyle.border(activity));
        status.setBackground(background);
    }

    /**
     * Must run on the main thread, because it touches views and increments revision there.
     */
    private void updateVehicle() {
        String full = VehicleSupport.label(activity);
        SpannableString highlighted = new SpannableString(full);
        // Only the part after the first " · " is accent-colored and used as the model. For
        // example, "Toyota · Camry" gives split 6, a span from 9 to 14, and the model "Camry"; a
        // label without the separator is used whole.
        int split = full.indexOf(" · ");
        if (split >= 0) {
            highlighted.setSpan(new ForegroundColorSpan(UnifiedSettings.accent()),
                    split + 3, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        name.setText(highlighted);
        String model = split >= 0 ? full.substring(split + 3) : full;
        vipName.setText(VipFeatureAccess.existingFeature(activity)
                ? tr("تخصيص VIP", "VIP customization") + " · " + model
                : tr("تخصيص VIP · معاينة", "VIP customization · Preview"));
        String asset = VehicleSupport.asset(activity);
        // Returns early only when the asset is unchanged and a preview is already set, so a
        // preview that was cleared or never loaded is requested again.
        if (asset.equals(artwork) && preview.getDrawable() != null) return;
        artwork = asset;
        // The preview is cleared before decoding, so the old car image never stays next to the new
        // name while the decode runs.
        long token = ++revision;
        preview.setImageDrawable(null);
        ART.execute(() -> {
            // A quick check before the costly decode, so requests that were superseded while
            // queued behind others on ART are skipped.
            if (token != revision) return;
            Bitmap bitmap = HereBridge.decodeDashboardAsset(activity, asset);
            main.post(() -> {
                // Applies the bitmap only if the page is still attached, no newer request or
                // detach has changed revision, and the activity is still alive.
                if (attached && token == revision && !activity.isDestroyed()) {
                    preview.setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Draws a stroked line icon on a 24-unit grid for the small action rows, unless
     * RoundedSymbols.themed has already drawn a themed version. It is hidden from accessibility
     * because the row's label carries the meaning.
     */
    private static final class PageIcon extends View {
        private final String symbol;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        PageIcon(Context context, String symbol) {
            super(context);
            this.symbol = symbol;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (RoundedSymbols.themed(this, canvas, symbol)) return;
            super.onDraw(canvas);
            int layer = canvas.save();
            // Fits the 24-unit grid into 88% of the shorter side and centers it. For example, a
            // 28-pixel view gives a scale of about 1.03, and after the translates, grid point (12,
            // 12) lands at the view's center.
            float scale = Math.min(getWidth(), getHeight()) * 0.88f / 24f;
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(scale, scale);
            canvas.translate(-12f, -12f);
            paint.setColor("link".equals(symbol) ? UnifiedSettings.accent()
                    : ThemeProfiles.ink(getContext()));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            path.rewind();
            if ("crown".equals(symbol)) {
                // Overrides the ink color chosen just above, so the crown is always drawn in the
                // same gold as the VIP badge text.
                paint.setColor(0xFFEFCF93);
                path.moveTo(2, 6); path.lineTo(7, 10); path.lineTo(12, 3); path.lineTo(17, 10);
                path.lineTo(22, 6); path.lineTo(20, 16); path.lineTo(4, 16); path.close();
                path.moveTo(5, 20); path.lineTo(19, 20);
            } else if ("health".equals(symbol)) {
                path.moveTo(2, 13); path.lineTo(7, 13); path.lineTo(10, 6); path.lineTo(14, 19);
                path.lineTo(17, 13); path.lineTo(22, 13);
            } else if ("oil".equals(symbol)) {
                path.moveTo(3, 7); path.lineTo(14, 7); path.lineTo(14, 16); path.lineTo(3, 16); path.close();
                path.moveTo(6, 7); path.lineTo(6, 4); path.lineTo(12, 4);
                path.moveTo(14, 9); path.lineTo(19, 7); path.lineTo(21, 10); path.lineTo(14, 14);
                path.moveTo(6, 11); path.lineTo(11, 11);
                // Oil drop.
                path.moveTo(20, 14); path.cubicTo(20, 14, 17, 17, 17, 19); path.cubicTo(17, 23, 23, 23, 23, 19); path.cubicTo(23, 17, 20, 14, 20, 14);
            } else if ("bell".equals(symbol)) {
                path.moveTo(5, 17); path.lineTo(5, 10); path.cubicTo(5, 1, 19, 1, 19, 10); path.lineTo(19, 17); path.lineTo(21, 19); path.lineTo(3, 19); path.close();
                path.moveTo(9, 22); path.lineTo(15, 22); path.moveTo(12, 3); path.lineTo(12, 1);
            } else if ("link".equals(symbol)) {
                path.moveTo(8, 9); path.lineTo(5, 12); path.cubicTo(0, 17, 7, 23, 11, 18); path.lineTo(14, 15);
                path.moveTo(16, 15); path.lineTo(19, 12); path.cubicTo(24, 7, 17, 1, 13, 6); path.lineTo(10, 9);
                path.moveTo(8, 16); path.lineTo(16, 8);
            }
            // An unrecognized symbol leaves the rewound path empty, so nothing is drawn.
            // restoreToCount then undoes the translate and scale steps.
            canvas.drawPath(path, paint);
            canvas.restoreToCount(layer);
        }
    }
}
