/*
 * Draws text over a contrasting outline stroke, or hands it to the day readability renderer when
 * that mode is active. Also reads and edits the gauge arc and number visibility settings, whose
 * keys are prefixed by focus, custom or ready. The focus keys fall back to older settings when
 * unset.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

final class DashboardReadability {
/**
 * A stroke paint reused on every draw, copied from the caller's paint each time; it is shared
 * static state.
 */
private static final Paint EDGE = new Paint(Paint.ANTI_ALIAS_FLAG);
private DashboardReadability() {}

static void drawDockLabel(Canvas g, String text, float x, float y, Paint p) {
    if (DayReadability.active()) {
        // Clearing the shadow changes the caller's paint and is not undone.
        if (!text.isEmpty() && p.getAlpha() != 0) { p.clearShadowLayer(); CardStyle.text(g, text, x, y, p); }
        return;
    }
    draw(g, text, x, y, p, .085f);
}

static void drawText(Canvas g, String text, float x, float y, Paint p) {
    if (DayReadability.active()) {
        if (!text.isEmpty() && p.getAlpha() != 0) {
            float old = p.getTextSize();
            // The day size applies only to this call; the original size is restored afterward.
            p.setTextSize(DayReadability.size(old));
            DayReadability.drawRoad(g, text, x, y, p);
            p.setTextSize(old);
        }
        return;
    }
    draw(g, text, x, y, p, .074f);
}

private static void draw(Canvas g, String text, float x, float y, Paint p, float strengthFactor) {
    if (text.isEmpty() || p.getAlpha() == 0) return;
    EDGE.set(p); EDGE.setShader(null); EDGE.clearShadowLayer(); EDGE.setStyle(Paint.Style.STROKE);
    // Stroke width is a fraction of the text size clamped to 1 to 3 px; size 24 with factor 0.074
    // gives 1.78.
    EDGE.setStrokeWidth(Math.max(1f, Math.min(3f, p.getTextSize() * strengthFactor)));
    EDGE.setStrokeJoin(Paint.Join.ROUND); EDGE.setColor(outline(p.getColor()));
    // The outline is drawn first, so the fill covers its inner half.
    CardStyle.text(g, text, x, y, EDGE);
    CardStyle.text(g, text, x, y, p);
}

static int outline(int color) {
    // Colors with luminance below 0.18 get one fixed tone and all others get the other. Alpha is
    // capped at 220, so the outline is never fully opaque.
    int tone = Color.luminance(color) < .18f ? 0xd8e8e8 : 0x071a20;
    return (Math.min(Color.alpha(color), 220) << 24) | tone;
}

static boolean showFocusArc(Context c) {
    SharedPreferences p = prefs(c);
    // The new key wins when set. Otherwise the arc shows only if both older keys are true, and
    // each defaults to true.
    boolean legacy = legacyFocusSpeed(p) && p.getBoolean("focus_arc", true);
    return p.getBoolean("focus_gauge_arc_visible", legacy);
}
static boolean showFocusNumber(Context c) {
    SharedPreferences p = prefs(c);
    return p.getBoolean("focus_gauge_number_visible", legacyFocusSpeed(p));
}
static boolean showFocusGauge(Context c) { return showFocusNumber(c) || showFocusArc(c); }
static boolean showThemeArc(Context c) { return prefs(c).getBoolean(themeMode(c) + "_gauge_arc_visible", true); }
static boolean showThemeNumber(Context c) { return prefs(c).getBoolean(themeMode(c) + "_gauge_number_visible", true); }
static int gaugeBackdrop(View v, Canvas g, RectF area) {
    Context c = v.getContext();
    boolean visible = FocusMode.active(c) ? showFocusArc(c) : showThemeArc(c);
    // Returns 0 instead of a plate when the arc is hidden.
    return visible ? DayContrast.readyBackground(v, g, area) : 0;
}
static void themeSettings(Activity activity, LinearLayout layout) {
    if (!Customization.active(activity) && !ReadyThemes.active(activity)) return;
    ModeContent.gaugeHeading(activity, layout);
    settings(activity, layout, themeMode(activity), showThemeArc(activity), showThemeNumber(activity));
}
static void focusSettings(Activity activity, LinearLayout layout) {
    settings(activity, layout, "focus", showFocusArc(activity), showFocusNumber(activity));
}

private static void settings(Activity activity, LinearLayout layout, String mode, boolean arc, boolean number) {
    visibility(activity, layout, mode + "_gauge_arc_visible", "إظهار رسم العداد", "Show gauge dial", arc);
    visibility(activity, layout, mode + "_gauge_number_visible", "إظهار رقم السرعة", "Show speed number", number);
}
private static void visibility(Activity activity, LinearLayout layout, String key, String ar, String en, boolean initial) {
    UnifiedSettings.toggle(activity, layout, key, CarUi.tr(activity, ar, en), "gauge", prefs(activity), key, initial, SettingsDashboardSnapshot::redraw);
}
private static boolean legacyFocusSpeed(SharedPreferences p) { return p.getBoolean("focus_show_speed", true); }
private static String themeMode(Context c) { return Customization.active(c) ? "custom" : "ready"; }
private static SharedPreferences prefs(Context c) { return UnifiedSettings.prefs(c); }
}
