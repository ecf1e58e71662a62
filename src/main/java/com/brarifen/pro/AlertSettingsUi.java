/*
 * Builds the alert settings screen. driving() creates titled panels in two columns, a full one and
 * a secondary one, and fills them with delivery rows, a tire row, a sounds panel and a dismissible
 * preview card. SettingsRefinement then places both columns into the content. Tapping a delivery
 * row opens a dialog built by deliveryControls, which saves the chosen mode through AlertDelivery.
 * A callback then rewrites the row's value label, so the row and the dialog stay in step without a
 * full rebuild.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class AlertSettingsUi {

    /**
     * Display order of the delivery choices: Visual, Sound, both, then Off. Index i here is also
     * the child index of the option in the choices row, and the click handler relies on that.
     */
    private static final int[] MODES = { 1, 2, 3, 0 };

    private AlertSettingsUi() {}

    /**
     * Delegates entirely to MaintenanceUi.summary. None of the alert panels below are built on
     * this path.
     */
    static void add(Activity activity, LinearLayout content) { MaintenanceUi.summary(activity, content); }

    /**
     * Creates a titled panel through ServiceSettingsUi and tags it for lookup. It is appended full
     * width with wrap-content height and a 14dp bottom margin, and returned so the caller can fill
     * it.
     */
    private static LinearLayout panel(Activity activity, LinearLayout parent, String ar, String en,
            String icon, String tag) {
        LinearLayout panel = ServiceSettingsUi.panel(activity, ar, en, icon);
        panel.setContentDescription(tag);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(activity, 14);
        parent.addView(panel, params);
        return panel;
    }

    /**
     * Selected controls use the accent-based control background with buttonInk(accent) text for
     * contrast. Unselected ones fall back to the theme ink, and the view's selected state is kept
     * in step for accessibility and state drawables.
     */
    static void selected(Activity activity, TextView view, boolean selected) {
        int accent = UnifiedSettings.accent();
        view.setBackground(SettingsStyle.control(activity, selected));
        view.setTextColor(selected ? ControlColors.buttonInk(accent) : ThemeProfiles.ink(activity));
        view.setSelected(selected);
    }

    static GradientDrawable surface(Activity activity) {
        return SettingsStyle.surface(activity, false);
    }

    /**
     * Wide layout needs both conditions: 900dp at font scale 1.3 is wide, while 900dp at 1.4 or
     * 800dp at 1.0 is not.
     */
    static boolean wide(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp >= 850
            && activity.getResources().getConfiguration().fontScale < 1.35f;
    }

    /**
     * Two equal-weight halves with height -1 and a 16dp start margin on the second card. Baseline
     * alignment is off so the cards are sized by height rather than by text baselines.
     */
    private static void addPair(Activity activity, LinearLayout parent,
            View start, View end) {
        LinearLayout row = CarUi.column(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.setContentDescription("alerts_card_pair");
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -1, 1);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, -1, 1);
        right.setMarginStart(dp(activity, 16));
        row.addView(start, left);
        row.addView(end, right);
        LinearLayout.LayoutParams full = new LinearLayout.LayoutParams(-1, -2);
        full.bottomMargin = dp(activity, 16);
        parent.addView(row, full);
    }

    /**
     * Always takes child 0, so the loop ends once the source is empty. The view must be removed
     * before addView, because a view can have only one parent.
     */
    private static void movePanels(LinearLayout from, LinearLayout to) {
        while (from.getChildCount() > 0) {
            View child = from.getChildAt(0);
            from.removeView(child);
            to.addView(child);
        }
    }

    /**
     * Any mode other than 1, 2 or 3, including 0, is shown as Off.
     */
    private static String modeLabel(Activity activity, int mode) {
        String ar, en;
        if (mode == 1) { ar = "مرئي"; en = "Visual"; }
        else if (mode == 2) { ar = "صوت"; en = "Sound"; }
        else if (mode == 3) { ar = "مرئي وصوت"; en = "Sound and visual"; }
        else { ar = "إيقاف"; en = "Off"; }
        return CarUi.tr(activity, ar, en);
    }

    static TextView option(Activity activity, String text, String tag) {
        TextView view = UnifiedSettings.text(activity, text, 17, true);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(tag);
        view.setSingleLine();
        view.setFocusable(true);
        view.setPadding(dp(activity, 3), 0, dp(activity, 3), 0);
        return view;
    }

    /**
     * Writes a header with help text, then a row of four equal-width options whose styling
     * reflects the stored mode for key.
     */
    static void deliveryControls(Activity activity, LinearLayout content, String key,
            IntConsumer changed) {
        String[] labels = new String[MODES.length];
        int selected = 0;
        for (int i = 0; i < MODES.length; i++) {
            labels[i] = modeLabel(activity, MODES[i]);
            // The stored mode is read once per entry. If it matches none of MODES, selected stays
            // 0 and Visual is highlighted.
            if (MODES[i] == AlertDelivery.mode(activity, key)) selected = i;
        }
        LinearLayout header = CarUi.column(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        TextView title = UnifiedSettings.text(activity,
            CarUi.tr(activity,
                "طريقة التنبيه",
                "Alert delivery"), 18, true);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        AlertGuide.help(activity, header, "delivery_help", CarUi.tr(
            activity, "طريقة التنبيه", "Alert delivery"),
            CarUi.tr(activity,
                "مرئي يعرض التنبيه على الشاشة. صوت يشغّل النغمة أو الكلام المختار. تقدر تجمع الاثنين أو توقف هذا التنبيه وحده.",
                "Visual shows a banner. Sound plays the selected tone or voice. Choose both, or turn off just this alert."));
        content.addView(header);
        LinearLayout choices = CarUi.column(activity);
        choices.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < MODES.length; i++) {
            final int mode = MODES[i];
            // Tag example: key "speed" with mode 3 gives "alert_mode_speed_3".
            TextView option = option(activity, labels[i], "alert_mode_" + key + "_" + mode);
            choices.addView(option, new LinearLayout.LayoutParams(0, dp(activity, 50), 1));
            SpeedControls.delivery(activity, option, labels[i], selected == i);
            ActionInk.bind(option);
            // The order is: persist the mode, reload speed limits only for the "speed" key, notify
            // the caller, then restyle. Restyling compares each MODES[j] with the tapped mode, so
            // it assumes child j of choices is still the option for MODES[j].
            option.setOnClickListener(button -> {
                AlertDelivery.set(activity, key, mode);
                if ("speed".equals(key)) DriveAlerts.reloadLimits(activity);
                if (changed != null) changed.accept(mode);
                for (int j = 0; j < MODES.length; j++)
                    SpeedControls.delivery(activity, (TextView) choices.getChildAt(j), labels[j],
                        MODES[j] == mode);
            });
        }
        SettingsRefinement.deliveryChoices(activity, choices);
        SpeedControls.group(activity, choices);
        content.addView(choices);
    }

    /**
     * Adds a row whose value label shows the current mode for key. For "road" the tap hands off to
     * RoadSignSettings with that label. Every other key gets a dialog with delivery controls and
     * tones, and its callback keeps the label in step.
     */
    private static void deliveryRow(Activity activity, LinearLayout parent,
            String key, String ar, String en, String icon) {
        TextView value = ServiceSettingsUi.value(activity, modeLabel(activity,
            AlertDelivery.mode(activity, key)));
        SettingsRefinement.deliveryLabel(activity, value);
        String rowTag = "alert_delivery_" + key;
        ServiceSettingsUi.row(activity, parent, rowTag,
            CarUi.tr(activity, ar, en), null, value, () -> {
                if ("road".equals(key)) { RoadSignSettings.openFromAlerts(activity, value); return; }
                LinearLayout panel = MaintenancePanel.create(activity, ar, en, icon);
                deliveryControls(activity, panel, key, mode -> value.setText(modeLabel(activity, mode)));
                VehicleReminders.tones(activity, panel, key);
                MaintenancePanel.dialog(activity, panel, 600);
            });
        SpeedControls.icon(parent, rowTag);
        // The row is taken as the parent's last child, which is the row ServiceSettingsUi.row just
        // added.
        View row = parent.getChildAt(parent.getChildCount() - 1);
        // The minimum height is capped at 72dp: a SettingsSizing height of 80 gives 72, and 60
        // stays 60.
        row.setMinimumHeight(dp(activity, Math.min(72, SettingsSizing.height(activity))));
        row.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
    }

    /**
     * Sample reminder card. Both Remind me later and Close run hide, which swaps the card for the
     * reopen button, and reopen swaps them back. The reopen button gets a no-op action at
     * creation, and its real behaviour comes from the later setOnClickListener.
     */
    private static void preview(Activity activity, LinearLayout parent) {
        LinearLayout card = CarUi.column(activity);
        int pad = dp(activity, 10);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(SettingsStyle.surface(activity, false));
        card.setContentDescription("alert_preview_sample");
        LinearLayout header = CarUi.column(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ReminderIcon icon = new ReminderIcon(activity, "bell");
        header.addView(icon, dp(activity, 40), dp(activity, 40));
        LinearLayout text = CarUi.column(activity);
        text.addView(UnifiedSettings.text(activity, CarUi.tr(activity,
            "تذكير الفحص الدوري", "Periodic inspection reminder"), 18, true));
        TextView due = UnifiedSettings.text(activity, "", 15, false);
        // The due line is built in a callback registered with ReminderCalendar, so a change of
        // calendar or digit format can rewrite it. It always shows 7 days.
        ReminderCalendar.onFormatChanged(due, () ->
            due.setText(CarUi.tr(activity, "موعدك بعد ", "Due in ")
                + ReminderCalendar.digits(activity, 7) + CarUi.tr(activity, " أيام", " days")));
        text.addView(due);
        text.setPaddingRelative(dp(activity, 8), 0, 0, 0);
        header.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(header);
        LinearLayout actions = CarUi.column(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView reopen = ServiceSettingsUi.button(activity, CarUi.tr(activity,
            "إعادة المعاينة", "Show preview again"), "alert_preview_reset", false, () -> {});
        reopen.setVisibility(View.GONE);
        ActionInk.bind(reopen);
        reopen.setOnClickListener(v -> { card.setVisibility(View.VISIBLE); reopen.setVisibility(View.GONE); });
        Runnable hide = () -> { card.setVisibility(View.GONE); reopen.setVisibility(View.VISIBLE); };
        actions.addView(ServiceSettingsUi.button(activity, CarUi.tr(activity,
            "ذكّرني لاحقًا", "Remind me later"), "alert_preview_snooze", true, hide),
            new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(ServiceSettingsUi.button(activity, CarUi.tr(activity, "إغلاق",
            "Close"), "alert_preview_close", false, hide),
            new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(actions);
        parent.addView(card);
        parent.addView(reopen);
    }

    /**
     * Speed, road and navigation rows go in the full column, while health, sounds and preview go
     * in the secondary column. The tire row opens TpmsUi instead of a delivery dialog. The two
     * columns are only attached to content by layoutAlerts at the end.
     */
    static void driving(Activity activity, LinearLayout content) {
        LinearLayout full = CarUi.column(activity), secondary = CarUi.column(activity);
        LinearLayout core = panel(activity, full, "السرعة والطريق",
            "Speed and road", "gauge", "alerts_speed");
        SpeedAlertSettings.add(activity, core);
        deliveryRow(activity, core, "speed", "تجاوز السرعة", "Selected speed", "gauge");
        deliveryRow(activity, core, "road", "حدود سرعة الطريق", "Road speed limits", "gauge");
        LinearLayout map = panel(activity, full, "الموقع والملاحة",
            "Location and navigation", "map", "alerts_navigation");
        deliveryRow(activity, map, "gps", "الموقع GPS", "GPS location", "pin");
        deliveryRow(activity, map, "navigation", "توجيهات الملاحة", "Navigation guidance", "map");
        LinearLayout health = panel(activity, secondary, "صحة السيارة", "Vehicle health",
            "health", "alerts_health");
        deliveryRow(activity, health, "temperature", "حرارة المحرك", "Engine temperature",
            "sensor_temp");
        deliveryRow(activity, health, "battery", "البطارية", "Battery voltage", "sensor_battery");
        deliveryRow(activity, health, "fuel", "انخفاض الوقود", "Low fuel", "sensor_fuel");
        deliveryRow(activity, health, "fault", "أعطال السيارة", "Vehicle faults", "health");
        ServiceSettingsUi.row(activity, health, "alerts_tires", CarUi.tr(activity,
            "ضغط وحرارة الكفرات", "Tire pressure and temperature"), null, null,
            () -> TpmsUi.open(activity));
        SpeedControls.icon(health, "alerts_tires");
        ApprovedServiceControls.sounds(activity, panel(activity, secondary,
            "الأصوات والتكرار", "Sounds and repeats", "bell", "alerts_sounds"));
        preview(activity, panel(activity, secondary, "معاينة على الواجهة",
            "Dashboard preview", "bell", "alerts_preview"));
        SettingsRefinement.alerts(activity, full, secondary);
        SettingsRefinement.layoutAlerts(activity, content, full, secondary);
    }

    /**
     * Clipping to the outline keeps children inside the surface background's shape, and the 1dp
     * padding leaves its edge visible.
     */
    static void group(Activity activity, LinearLayout group) {
        group.setBackground(surface(activity));
        group.setPadding(dp(activity, 1), dp(activity, 1), dp(activity, 1), dp(activity, 1));
        group.setClipToOutline(true);
    }

    /**
     * Converts density-independent pixels through CarUi.dp.
     */
    private static int dp(Activity activity, int value) { return CarUi.dp(activity, value); }
}
