/*
 * VIP instrument lighting: the gauge arc, the speed line and the clock, each with a style stored
 * in the "mycar_plate" preferences under KEYS[1..3] and sharing the light strip's brightness and
 * speed. gaugeArc draws an arc in one of three shapes (smooth, sport segments, twin) and, for a
 * nonzero gauge style, in spectrum colours that move with phase. nativeArc and readyArc are the
 * ordinary dashboards' track arcs: without VIP they draw the caller's arc as it is; with VIP the
 * original style keeps the paint's colour and only the saved arc size and shape change it. color
 * gives the tint an instrument should take, or the caller's fallback when its style is off or VIP
 * is not active.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

final class VipInstruments {
    /**
     * Index 0 is the light strip's own key; 1 to 3 are the gauge, speed line and clock styles,
     * matching PlateActivity's lighting subgroups.
     */
    static final String[] KEYS = {"light", "vipGauge", "vipSpeed", "vipClock"};
    /**
     * One colour cycle in ms for the calm, medium and fast speeds.
     */
    private static final long[] PERIODS = {9000L, 5000L, 2500L};
    /**
     * Hue of phase 0: the steady turquoise style is the spectrum held at its start.
     */
    private static final float TURQUOISE = 172f;
    private static final RectF OVAL = new RectF();

    private VipInstruments() {}

    static int arcSize(SharedPreferences p) {
        return clamp(p.getInt("vip_arc_size", 100), 98, 108);
    }

    /** 0 follows the gauge style, 1 smooth, 2 sport segments, 3 twin. */
    static int arcShape(SharedPreferences p) {
        return clamp(p.getInt("vip_arc_shape", 0), 0, 3);
    }

    /**
     * Share of the current colour cycle, 0 up to just below 1; reduce_motion holds it at 0. For
     * example, medium speed 2500 ms into the cycle gives 0.5.
     */
    static float phase(Context context, int speed) {
        if (UnifiedSettings.prefs(context).getBoolean("reduce_motion", false)) return 0f;
        long period = PERIODS[clamp(speed, 0, PERIODS.length - 1)];
        return (SystemClock.uptimeMillis() % period) / (float) period;
    }

    /**
     * A spectrum colour: phase 0 is turquoise and each whole phase goes once round the hues.
     * Brightness 10–100 sets the value, so 50 gives a colour half as bright.
     */
    static int tint(float phase, int brightness) {
        float hue = (TURQUOISE + phase * 360f) % 360f;
        return Color.HSVToColor(new float[] {hue < 0 ? hue + 360f : hue, .74f,
                clamp(brightness, 10, 100) / 100f});
    }

    /**
     * The colour for instrument target (1 gauge, 2 speed line, 3 clock). Style 0 or no VIP gives
     * fallback; the speed line and clock take steady turquoise for style 1 and the moving spectrum
     * for style 2, and every gauge style above 0 is the moving spectrum.
     */
    static int color(Context context, int target, int fallback) {
        if (!VipFeatureAccess.existingFeature(context)) return fallback;
        SharedPreferences p = plate(context);
        int style = p.getInt(KEYS[target], 0);
        if (style == 0) return fallback;
        int brightness = p.getInt("lightBrightness", 100);
        if (target != 1 && style == 1) return tint(0f, brightness);
        return tint(phase(context, p.getInt("lightSpeed", 1)), brightness);
    }

    /**
     * Draws an arc in the oval (left, top, right, bottom) grown or shrunk to arcSize percent about
     * its centre. style 0 keeps the paint's colour, any other style paints the spectrum along the
     * arc starting at phase. Shape 0 follows the style: 2 (RGB segments) gives the sport shape, 3
     * (double arc) the twin shape, anything else the smooth one. The paint's colour, width and cap
     * are restored afterwards.
     */
    static void gaugeArc(Canvas canvas, float left, float top, float right, float bottom,
                         float start, float sweep, boolean useCenter, Paint paint, int style,
                         float phase, int brightness, int arcSize, int arcShape) {
        float scale = clamp(arcSize, 98, 108) / 100f;
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        float rx = (right - left) / 2f * scale, ry = (bottom - top) / 2f * scale;
        int shape = arcShape != 0 ? arcShape : style == 2 ? 2 : style == 3 ? 3 : 1;
        int color = paint.getColor();
        float width = paint.getStrokeWidth();
        Paint.Cap cap = paint.getStrokeCap();
        try {
            if (shape == 3) {
                // Two thinner rings, one on the track's outer edge and one on its inner edge.
                paint.setStrokeWidth(width * .42f);
                float offset = width * .55f;
                OVAL.set(cx - rx - offset, cy - ry - offset, cx + rx + offset, cy + ry + offset);
                pieces(canvas, start, sweep, useCenter, paint, style, phase, brightness, color, false);
                OVAL.set(cx - rx + offset, cy - ry + offset, cx + rx - offset, cy + ry - offset);
                pieces(canvas, start, sweep, useCenter, paint, style, phase, brightness, color, false);
            } else {
                OVAL.set(cx - rx, cy - ry, cx + rx, cy + ry);
                pieces(canvas, start, sweep, useCenter, paint, style, phase, brightness, color,
                        shape == 2);
            }
        } finally {
            paint.setColor(color);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(cap);
        }
    }

    /**
     * The classic and focus dashboards' track arc. Without VIP it is the plain arc; with VIP the
     * saved gauge style, arc size and shape apply, and a coloured style keeps the view redrawing at
     * the pace the system health level allows.
     */
    static void nativeArc(View view, Canvas canvas, RectF bounds, float start, float sweep,
                          boolean useCenter, Paint paint) {
        if (!instrumentArc(view.getContext(), canvas, bounds.left, bounds.top, bounds.right,
                bounds.bottom, start, sweep, useCenter, paint)) return;
        if (!UnifiedSettings.prefs(view.getContext()).getBoolean("reduce_motion", false))
            SettingsDashboardSnapshot.invalidate(view);
    }

    /**
     * The ready themes' gauge arc. A paint that a glass theme made transparent keeps the track
     * hidden, whatever the VIP style.
     */
    static void readyArc(Context context, Canvas canvas, float left, float top, float right,
                         float bottom, float start, float sweep, boolean useCenter, Paint paint) {
        if (Color.alpha(paint.getColor()) == 0) return;
        instrumentArc(context, canvas, left, top, right, bottom, start, sweep, useCenter, paint);
    }

    /** Returns true when a spectrum style was drawn, which moves with time. */
    private static boolean instrumentArc(Context context, Canvas canvas, float left, float top,
                                         float right, float bottom, float start, float sweep,
                                         boolean useCenter, Paint paint) {
        if (!VipFeatureAccess.existingFeature(context)) {
            OVAL.set(left, top, right, bottom);
            canvas.drawArc(OVAL, start, sweep, useCenter, paint);
            return false;
        }
        SharedPreferences p = plate(context);
        int style = p.getInt(KEYS[1], 0);
        gaugeArc(canvas, left, top, right, bottom, start, sweep, useCenter, paint, style,
                phase(context, p.getInt("lightSpeed", 1)), p.getInt("lightBrightness", 100),
                arcSize(p), arcShape(p));
        return style != 0;
    }

    /**
     * Strokes OVAL from start over sweep. Segmented arcs are dashes about 9 degrees apart with a
     * third of each step left open; a smooth arc in spectrum colours is 48 slightly overlapping
     * slices, each a little further along the hues.
     */
    private static void pieces(Canvas canvas, float start, float sweep, boolean useCenter,
                               Paint paint, int style, float phase, int brightness, int color,
                               boolean segmented) {
        if (!segmented && style == 0) {
            paint.setColor(color);
            canvas.drawArc(OVAL, start, sweep, useCenter, paint);
            return;
        }
        int count = segmented ? Math.max(6, Math.round(Math.abs(sweep) / 9f)) : 48;
        float step = sweep / count;
        paint.setStrokeCap(Paint.Cap.BUTT);
        for (int i = 0; i < count; i++) {
            paint.setColor(style == 0 ? color : tint(phase + i / (float) count, brightness));
            float length = segmented ? step * .66f : step + Math.signum(step) * .6f;
            if (!segmented && i == count - 1) length = step;
            canvas.drawArc(OVAL, start + step * i, length, useCenter, paint);
        }
    }

    private static SharedPreferences plate(Context context) {
        return context.getSharedPreferences("mycar_plate", Context.MODE_PRIVATE);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
