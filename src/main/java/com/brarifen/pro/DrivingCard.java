/*
 * Collects filtered GPS speed samples into a running sum, count and peak held in static fields,
 * and draws a dashboard card showing average and top speed. sample feeds these accumulators.
 * checkpoint saves the current figures to preferences as the last-trip values, and close
 * checkpoints and then starts a new trip. render shows the live trip, or the saved last trip when
 * no samples exist, reading the saved values from preferences at most once. show opens a settings
 * dialog whose live preview uses the same render path and writes preferences only on Save.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class DrivingCard {
    private static final String AVG = "driving_card_average";
    private static final String PEAK = "driving_card_peak";
    private static final String SIZE = "driving_card_size";
    private static final String LAST_AVG = "driving_last_average_kph";
    private static final String LAST_PEAK = "driving_last_peak_kph";
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Live trip accumulators, read and written only inside the synchronized methods sample,
     * checkpoint, close and render, so samples and drawing share one lock.
     */
    private static double sum; private static int count; private static float peak;
    /**
     * A negative value means no earlier trip is known, and render then shows the placeholder text.
     */
    private static float lastAverage = -1f, lastPeak = -1f;
    /**
     * loaded means the last-trip values already came from or went to preferences, so render reads
     * them at most once; dirty marks samples not yet checkpointed.
     */
    private static boolean loaded, dirty;
    private static String averageText = "\u2014", peakText = "\u2014";
    /**
     * The last integers that were formatted, so the cached strings are rebuilt only when a rounded
     * value changes.
     */
    private static int shownAverage = -1, shownPeak = -1;

    static synchronized void sample(Location location) {
        // Readings with no accuracy, with accuracy worse than 25 (Location reports metres), or
        // with no speed are dropped.
        if (!location.hasAccuracy() || location.getAccuracy() > 25f) return;
        if (!location.hasSpeed()) return;
        // m/s to km/h
        float speed = location.getSpeed() * 3.6f;
        // Drops NaN, infinite and out-of-range values; for example 0.5 m/s gives 1.8 km/h and is
        // skipped, while 10 m/s gives 36 km/h and is kept.
        if (!Float.isFinite(speed) || speed < 3f || speed > 300f) return;
        // dirty is set only after count is incremented, so checkpoint never divides by a zero
        // count.
        sum += speed; count++; peak = Math.max(peak, speed); dirty = true;
    }

    static synchronized void checkpoint(Context context) {
        // After close, count is zero and dirty is false, so this return stops sum / count from
        // producing NaN.
        if (!dirty) return;
        lastAverage = (float) (sum / count); lastPeak = peak; loaded = true;
        TripArchive.prefs(context).edit().putFloat(LAST_AVG, lastAverage).putFloat(LAST_PEAK, lastPeak).apply();
        dirty = false;
    }

    /**
     * Checkpoint runs first so the finished trip becomes the last-trip values before the
     * accumulators are zeroed; with count back at 0, render then falls back to lastAverage and
     * lastPeak.
     */
    static synchronized void close(Context context) { checkpoint(context); sum = 0; count = 0; peak = 0; }

    /**
     * Edited values live in one-element arrays so the listeners can change them and the preview
     * can read them directly. Defaults are both readings on, size 1 and background on, and nothing
     * is saved until Save is pressed.
     */
    static void show(Activity activity, Runnable refresh) {
        SharedPreferences prefs = UnifiedSettings.prefs(activity), backgrounds = activity.getSharedPreferences(
                "dashboard_card_backgrounds", Context.MODE_PRIVATE);
        final boolean[] average = {prefs.getBoolean(AVG, true)}, peak = {prefs.getBoolean(PEAK, true)},
                background = {backgrounds.getBoolean("driving", true)};
        final int[] size = {prefs.getInt(SIZE, 1)};
        final RectF bounds = new RectF();
        LinearLayout panel = CarUi.column(activity);
        View preview = new View(activity) {
            @Override protected void onDraw(Canvas canvas) {
                bounds.set(0, 0, getWidth(), getHeight());
                render(activity, canvas, bounds, average[0], peak[0], size[0], background[0]); } };
        LinearLayout layout = CarUi.column(activity);
        int height = 138;
        // At 650dp or wider the settings column and preview sit side by side with weights 1.25 and
        // 1, and under RTL direction the column added first appears on the right; narrower screens
        // stack a full-width 138dp preview above the settings.
        boolean wideScreen = activity.getResources().getConfiguration().screenWidthDp >= 650;
        LinearLayout form = CarUi.column(activity); form.setOrientation(wideScreen ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(wideScreen ? 0 : -1, CarUi.dp(activity, height), wideScreen ? 1 : 0);
        if (wideScreen) form.addView(layout, new LinearLayout.LayoutParams(0, -2, 1.25f));
        form.addView(preview, previewParams);
        if (!wideScreen) form.addView(layout);
        panel.addView(form);
        Switch averageSwitch = ServiceSettingsUi.toggle(activity, average[0],
                tr(activity, "متوسط السرعة", "Average speed")),
                peakSwitch = ServiceSettingsUi.toggle(activity, peak[0],
                        tr(activity, "أعلى سرعة", "Top speed"));
        ServiceSettingsUi.row(activity, layout, AVG, tr(activity, "متوسط السرعة", "Average speed"), "", averageSwitch,
                averageSwitch::toggle);
        ServiceSettingsUi.row(activity, layout, PEAK, tr(activity, "أعلى سرعة", "Top speed"), "", peakSwitch,
                peakSwitch::toggle);
        // Both readings can never be off at once: unchecking one while the other is already off
        // re-checks it, which fires this listener again with checked true.
        averageSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (!checked && !peakSwitch.isChecked()) { averageSwitch.setChecked(true); return; }
            average[0] = checked; preview.invalidate(); });
        peakSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (!checked && !averageSwitch.isChecked()) { peakSwitch.setChecked(true); return; }
            peak[0] = checked; preview.invalidate(); });
        TripCardUi.label(activity, layout, tr(activity, "حجم الأرقام", "Number size"));
        LinearLayout sizeRow = CarUi.column(activity); sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        sizeRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        AppStyle.segmentBar(activity, sizeRow);
        layout.addView(sizeRow);
        String[] labels = {tr(activity, "صغير", "Small"), tr(activity, "متوازن", "Balanced"), tr(activity, "كبير", "Large")};
        // Option indexes 0, 1 and 2 are the size values that render maps to small, balanced and
        // large metric heights.
        for (int index = 0; index < labels.length; index++) {
            TextView option = UnifiedSettings.text(activity, labels[index], 15, true);
            option.setGravity(Gravity.CENTER); option.setMinHeight(CarUi.dp(activity, 48));
            sizeRow.addView(option, new LinearLayout.LayoutParams(0, -2, 1));
            final int selected = index; option.setOnClickListener(v -> {
                size[0] = selected; mark(activity, sizeRow, selected); preview.invalidate(); });
        }
        mark(activity, sizeRow, size[0]);
        String backgroundTitle = tr(activity, "إظهار خلفية البطاقة", "Show card background");
        Switch backgroundSwitch = ServiceSettingsUi.toggle(activity, background[0], backgroundTitle);
        ServiceSettingsUi.row(activity, layout, "driving_bg", backgroundTitle, "", backgroundSwitch, backgroundSwitch::toggle);
        backgroundSwitch.setOnCheckedChangeListener((button, checked) -> {
            background[0] = checked; preview.invalidate(); });
        DrivingTripHistory.add(activity, panel);
        TextView save = UnifiedSettings.text(activity, tr(activity, "حفظ", "Save"), 16, true);
        save.setGravity(Gravity.CENTER); save.setMinHeight(CarUi.dp(activity, 48));
        save.setBackground(SettingsStyle.control(activity, true));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, -2); saveParams.topMargin = CarUi.dp(activity, 10);
        panel.addView(save, saveParams);
        Dialog dialog = UnifiedSettings.dialog(activity, tr(activity, "تخصيص بيانات القيادة", "Customize driving data"), panel);
        // Save stores the three card preferences and the background visibility, then requests
        // preview and window redraws and runs refresh, if one was given, before dismissing.
        save.setOnClickListener(v -> { prefs.edit().putBoolean(AVG, average[0]).putBoolean(PEAK, peak[0]).putInt(SIZE, size[0]).apply();
            CardBackground.saveVisibility(backgrounds, "driving", background[0]);
            SettingsLayout.requestPreview(activity);
            activity.getWindow().getDecorView().invalidate(); if (refresh != null) refresh.run(); dialog.dismiss(); });
    }

    /**
     * Marks only the child at selected as selected and restyles every child in the row, so the
     * highlight stays unique.
     */
    private static void mark(Activity activity, LinearLayout row, int selected) {
        for (int index = 0; index < row.getChildCount(); index++) { View child = row.getChildAt(index);
            child.setSelected(index == selected);
            child.setBackground(AppStyle.segment(activity, index == selected, true)); }
    }

    static void dashboard(View view, Canvas canvas, RectF bounds) {
        // The finally block makes sure end receives the layer count from begin even if drawing
        // throws.
        int layers = CardStyle.begin(view, canvas, bounds, "driving");
        try { dashboardOriginalStyle(view, canvas, bounds); } finally { CardStyle.end(layers); }
    }

    /**
     * Unlike the preview, this always passes backgroundVisible as true; the saved background
     * choice is handled through CardBackground.begin and end, and CardQuickSwitch.hit gets the
     * bounds before drawing.
     */
    static void dashboardOriginalStyle(View view, Canvas canvas, RectF bounds) {
        Context context = view.getContext(); SharedPreferences prefs = UnifiedSettings.prefs(context);
        CardQuickSwitch.hit(view, bounds, "driving");
        CardBackground.begin(view, canvas, "driving");
        try { render(context, canvas, bounds, CardTripOptions.drivingReading(prefs, AVG, true), CardTripOptions.drivingReading(prefs, PEAK, true),
                prefs.getInt(SIZE, 1), true); } finally { CardBackground.end(); }
    }

    /**
     * Synchronized because it reads the accumulators that sample writes and updates the shared
     * cached text.
     */
    private static synchronized void render(Context context, Canvas canvas, RectF bounds, boolean showAverage,
            boolean showPeak, int size, boolean backgroundVisible) {
        // With empty bounds nothing is drawn and the last-trip values are not loaded yet.
        if (bounds.isEmpty()) return;
        if (!loaded) { SharedPreferences prefs = TripArchive.prefs(context); lastAverage = prefs.getFloat(LAST_AVG, -1f); lastPeak = prefs.getFloat(LAST_PEAK, -1f); loaded = true; }
        if (backgroundVisible) CardSurfaces.draw(context, canvas, bounds, CarUi.dp(context, 14));
        boolean miles = prefsMiles(context);
        // km to miles
        float scale = miles ? 0.6213712f : 1f;
        // The live trip wins, then the last trip, otherwise -1. For example, sum 150 and count 3
        // give 50 km/h, or 31 mph after scaling; with no samples and lastAverage 80, miles gives
        // 49.7, which rounds to 50.
        int average = count > 0 ? Math.round((float) (sum / count) * scale) : lastAverage < 0f ? -1 : Math.round(lastAverage * scale);
        int trip = count > 0 ? Math.round(peak * scale) : lastPeak < 0f ? -1 : Math.round(lastPeak * scale);
        if (shownAverage != average) { shownAverage = average; averageText = average < 0 ? "\u2014" : String.valueOf(average); }
        if (shownPeak != trip) { shownPeak = trip; peakText = trip < 0 ? "\u2014" : String.valueOf(trip); }
        // The base text size is the smaller of 7.3% of width and 15% of height, so a 400x200 card
        // gives min(29.2, 30) = 29.2.
        float width = bounds.width(), height = bounds.height(), base = Math.min(width * .073f, height * .150f);
        int primary = CarUi.color("TEXT_PRIMARY", 0xffeef6f7);
        int secondary = CarUi.color("TEXT_SECONDARY", 0xffa9c9cb);
        line(canvas, tr(context, "بيانات القيادة", "Driving data"), bounds.centerX(), bounds.top + height * .190f, base, width * .900f, primary, true);
        boolean split = showAverage && showPeak; if (split) {
            PAINT.setColor(0x5576a9ab); canvas.drawLine(bounds.centerX(), bounds.top + height * .330f, bounds.centerX(), bounds.top + height * .770f, PAINT); }
        // Size 0 gives 23% of height, 2 gives 35%, and any other value 29%; a lone metric grows by
        // 10%, so 200px balanced gives 58 × 1.1 = 63.8.
        float metricHeight = size == 0 ? height * .230f : size == 2 ? height * .350f : height * .290f;
        if (!split) metricHeight *= 1.10f;
        // If neither reading is enabled, the average is still drawn so the card is never blank;
        // when split, the average sits at 75% of width and the peak at 25%.
        if (showAverage || !showPeak) metric(context, canvas, bounds, split, .750f, true, metricHeight, primary, secondary);
        if (showPeak) metric(context, canvas, bounds, split, .250f, false, metricHeight, primary, secondary);
        // The caption says current trip when samples exist, last trip when a peak was saved, and
        // otherwise shows only the unit.
        String summary = count > 0 ? tr(context, "الرحلة الحالية", "Current trip") : lastPeak >= 0f ? tr(context, "آخر رحلة", "Last trip") : "";
        String unit = scale == 1f ? tr(context, "كم/س", "km/h") : tr(context, "ميل/س", "mph");
        line(canvas, summary.isEmpty() ? unit : summary + "  ·  " + unit, bounds.centerX(), bounds.top + height * .900f,
                base * .760f, width * .900f, secondary, false);
    }

    private static boolean prefsMiles(Context context) { return TripCardUi.miles(context); }

    private static void metric(Context context, Canvas canvas, RectF bounds, boolean split, float anchor,
            boolean average, float metricHeight, int primary, int secondary) {
        // Split metrics each get 44% of the width around their anchor, while a single metric is
        // centred with 88%.
        float x = split ? bounds.left + bounds.width() * anchor : bounds.centerX(), available = bounds.width() * (split ? .440f : .880f);
        // The label size is capped at 14% of the available width and 11.5% of the card height.
        line(canvas, average ? tr(context, "متوسط السرعة", "Average speed") : tr(context, "أعلى سرعة", "Top speed"), x,
                bounds.top + bounds.height() * .400f, Math.min(available * .140f, bounds.height() * .115f), available, secondary, false);
        line(canvas, average ? averageText : peakText, x, bounds.top + bounds.height() * .730f,
                metricHeight, available, primary, true); }

    /**
     * PAINT is shared static state, so each call resets typeface, alignment, colour and size.
     * Colour and size first pass through DayReadability, and over-wide text is scaled in
     * proportion: a 300px-wide string at size 40 with maxWidth 240 drops to 32.
     */
    private static void line(Canvas canvas, String text, float x, float y, float size, float maxWidth, int color, boolean bold) {
        PAINT.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); PAINT.setTextAlign(Paint.Align.CENTER);
        PAINT.setColor(DayReadability.panelInk(color)); float textSize = DayReadability.size(size); PAINT.setTextSize(textSize);
        // shrink to fit the available width
        float width = PAINT.measureText(text); if (width > maxWidth) PAINT.setTextSize(textSize * maxWidth / width);
        CardStyle.text(canvas, text, x, y, PAINT);
    }

    private static String tr(Context context, String arabic, String english) { return CarUi.tr(context, arabic, english); }
}
