/*
 * Computes and paints the Day page backdrop from two stored settings, a style index and a strength
 * limited to 65..100, with a per-thread preview State taking precedence while set. A style of 1 or
 * 2 selects a fixed solid colour; otherwise strength changes a base colour's alpha, fading it
 * below 91 and raising it toward opaque above. The drawing methods paint only when
 * AppAppearance.day reports day.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * The Day page backdrop.  A style above zero selects a solid colour; otherwise the strength
 * setting scales the alpha of the supplied base colour.
 */
final class DaylightBackdrop {
    /**
     * At this strength a base colour is returned unchanged.
     */
    static final int DEFAULT_STRENGTH = 91;
    private static final String STYLE = "daylight_backdrop_style";
    private static final String STRENGTH = "daylight_backdrop_strength";

    static final class State { int style; int strength; }

    private static final ThreadLocal<State> preview = new ThreadLocal<>();
    /**
     * Index 0 is fully transparent and stands for no solid style.
     */
    private static final int[] SOLID = {
            0x00000000, 0xFFF3EEE2, 0xFFDEE6E5
    };

    static State read(Context c) {
        SharedPreferences p = UnifiedSettings.prefs(c);
        State s = new State();
        int requested = p.getInt(STYLE, 0);
        // Out-of-range styles fall back to 0.
        s.style = requested >= 0 && requested < SOLID.length ? requested : 0;
        s.strength = clampStrength(p.getInt(STRENGTH, DEFAULT_STRENGTH));
        return s;
    }

    static void save(Context c, State s) {
        UnifiedSettings.prefs(c).edit().putInt(STYLE, s.style).putInt(STRENGTH, s.strength).apply();
    }

    static void preview(State s) {
        if (s == null) preview.remove(); else preview.set(s);
    }

    static int color(Context c, int base) {
        State p = preview.get();
        // Preview values are used as given; range checks happen in the private overload.
        if (p != null) return color(p.style, p.strength, base);
        SharedPreferences prefs = UnifiedSettings.prefs(c);
        return color(prefs.getInt(STYLE, 0), prefs.getInt(STRENGTH, DEFAULT_STRENGTH), base);
    }

    private static int color(int style, int strength, int base) {
        if (style > 0 && style < SOLID.length) return SOLID[style];
        int s = clampStrength(strength);
        if (s == DEFAULT_STRENGTH) return base;
        // For base alpha 232: strength 78 gives 232 * 78 / 91 = 198, and strength 100 gives 232 +
        // 23 * 9 / 9 = 255.
        int alpha = base >>> 24;
        alpha = s < DEFAULT_STRENGTH ? alpha * s / DEFAULT_STRENGTH
                : alpha + (255 - alpha) * (s - DEFAULT_STRENGTH) / 9;
        return alpha << 24 | (base & 0x00FFFFFF);
    }

    /** Returns the base colour when no style or strength change applies, otherwise transparent. */
    static int earlyColor(Context c, int base) {
        // Transparent whenever the settings change the colour.
        return color(c, base) == base ? base : 0;
    }

    /** Paints the solid style colour, or a flat tint shifted by the strength setting. */
    static void drawFlatDaylight(Context c, Canvas canvas) {
        if (!AppAppearance.day(c)) return;
        State s = preview.get();
        if (s == null) s = read(c);
        if (s.style > 0)
            canvas.drawColor(SOLID[s.style]);
        else if (s.strength != DEFAULT_STRENGTH) {
            // Shade runs from -26 to 9, e.g. strength 100 paints rgb(246, 253, 249), so every
            // channel stays within 0..255.
            int shade = s.strength - DEFAULT_STRENGTH;
            canvas.drawColor(Color.rgb(237 + shade, 244 + shade, 240 + shade));
        }
    }

    static void drawAdjusted(Context c, Canvas canvas) {
        if (!AppAppearance.day(c)) return;
        int base = 0xE8EDF6F1;
        // Paints nothing at the default strength with no style, since color then returns base.
        int color = color(c, base);
        if (color != base) canvas.drawColor(color);
    }

    private static int clampStrength(int value) {
        return Math.max(65, Math.min(100, value));
    }
}
