/*
 * Provides hooks that only act while a glass ready theme is active: a pill-shaped gradient behind
 * the dock, a hidden gauge arc track, and preset player and card preferences written when such a
 * theme is chosen. Each hook first calls active, which reads the style, ready_theme and
 * customization state on every call.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Drawing and preference hooks for the glass ready themes.
 */
public final class GlassThemes {

    /**
     * Active only for the ready style with a ready_theme prefixed "glass_", and not while
     * Customization is active.
     */
    static boolean active(Context ctx) {
        SharedPreferences p = UnifiedSettings.prefs(ctx);
        return "ready".equals(p.getString("style", ""))
                && !Customization.active(ctx)
                && p.getString("ready_theme", "").startsWith("glass_");
    }

    /**
     * One paint and rectangle are reused for every dock draw, and the shader is cleared after each
     * use.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    private static final RectF bounds = new RectF();

    public static void dock(View view, Canvas canvas) {
        if (!ModeDisplay.dock(view)) return;
        Context ctx = view.getContext();
        if (!active(ctx)
                || !UnifiedSettings.prefs(ctx)
                .getBoolean("ready_show_dock", true)) return;
        float width = view.getWidth(), height = view.getHeight();
        float top = ReadyLayout.dockTop(view);
        float bottom = height * 0.975f;
        // Spans 1% to 99% of the width, from dockTop to 97.5% of the height, before ScreenBalance
        // adjusts it.
        bounds.set(width * 0.010f, top, width * 0.990f, bottom);
        ScreenBalance.adjustDock(view, bounds);
        boolean day = ThemeProfiles.day(ctx);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, top, 0, bottom,
                day ? 0xCCEFF5F4 : 0x9A78908F,
                day ? 0xADD7E5E4 : 0x9A13252C, Shader.TileMode.CLAMP));
        // A corner radius of half the height gives the dock fully rounded ends.
        canvas.drawRoundRect(bounds, (bottom - top) * .5f,
                (bottom - top) * .5f, paint);
        paint.setShader(null);
    }

    public static void gaugeArc(Paint arc, Context ctx) {
        if (active(ctx)) arc.setColor(0); // Glass themes hide the arc track.
    }

    public static void selected(Context ctx) {
        if (!active(ctx)) return;
        // Overwrites the player style, design, card opacity, frames and dim level every time this
        // runs with a glass theme active.
        UnifiedSettings.prefs(ctx).edit()
                .putString("player_style", "glass")
                .putString("player_design", "trail")
                .putString("dashboard_card_opacity", "light")
                .putBoolean("card_frames", false)
                .putInt("wp_dim", 2)
                .apply();
    }
}
