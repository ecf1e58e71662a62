/*
 * Every public entry point resolves a key through GlyphSet.symbols and ends in draw. draw first
 * offers the key to PlayerSymbols and otherwise renders the glyph with one shared Paint. A
 * non-null appContext is the only sign that init has loaded the typeface, and service, dashboard
 * and draw refuse to render without it. The colour comes either from the caller or from the mark's
 * day or night colour, chosen by ThemeProfiles.day.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.util.HashMap;

// Draws symbols from the packaged rounded font, scaled and centred on a point.
public final class RoundedSymbols {
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Glyph boxes are measured at the 128-pixel text size, keyed by the glyph's text and filled on
     * first use.
     */
    private static final HashMap<String, Rect> bounds = new HashMap<>();
    /**
     * Maps a dashboard type number to a symbol key. Index 0 and the null slots have no symbol, so
     * dashboard returns false for them.
     */
    private static final String[] DASH = {
            null, "gear", "waves", "prev", "next",
            "play", "pause", "pin", "phone", "apps",
            "music", "radio", null, "sun", "moon",
            "cloud", "partly", "rain", "snow", "storm",
            "fog", "screen", "clock", "car", "palette",
            "text", "expand", "columns", "gauge", null,
            null, null, "speaker", "add", null,
            "partly", "trash", "bell", "music", "wifi",
            "bluetooth", "compass", "usb", "tower"};
    private static Context appContext;

    public static void init(Context context) {
        // Runs once, so later calls, even with another context, change nothing.
        if (appContext != null) return;
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "mycar-rounded.ttf"));
        paint.setTextSize(128f);
        appContext = context.getApplicationContext();
    }

    public static boolean service(Canvas canvas, String key, float cx, float cy, float size) {
        GlyphSet.Mark mark = GlyphSet.symbols.get(key);
        if (mark == null || appContext == null) return false;
        return draw(canvas, key, cx, cy, size, ThemeProfiles.day(appContext) ? mark.day : mark.night);
    }

    public static boolean dashboard(Canvas canvas, int type, float cx, float cy, float size, int color, int sample) {
        if (appContext == null || canvas == null || type < 1 || type >= DASH.length || DASH[type] == null) return false;
        return ui(appContext, canvas, DASH[type], cx, cy, size, color);
    }

    public static boolean alert(Canvas canvas, String key, float cx, float cy, float size, int color) {
        return draw(canvas, key, cx, cy, size, color);
    }

    public static boolean themed(View view, Canvas canvas, String key) {
        init(view.getContext());
        GlyphSet.Mark mark = GlyphSet.symbols.get(key);
        if (mark == null) return false;
        return draw(canvas, key, view.getWidth() * 0.5f, view.getHeight() * 0.5f,
                Math.min(view.getWidth(), view.getHeight()) * 0.61f,
                ThemeProfiles.day(view.getContext()) ? mark.day : mark.night);
    }

    public static boolean ui(Context context, Canvas canvas, String key, float cx, float cy, float size, int color) {
        init(context);
        GlyphSet.Mark mark = GlyphSet.symbols.get(key);
        if (mark == null) return false;
        // The bluetooth, wifi, pin and location keys always keep the caller's colour.
        boolean systemAction = "bluetooth".equals(key) || "wifi".equals(key)
                || "pin".equals(key) || "location".equals(key);
        // A channel spread under 40 counts as near-grey. For example, 0xFF808080 has a spread of 0
        // and is replaced, while 0xFF3366CC has a spread of 204 - 51 = 153 and is kept.
        boolean neutral = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)))
                - Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color))) < 40;
        // Near-grey colours take the theme's symbol colour, keeping the caller's alpha.
        int colour = systemAction || !neutral ? color
                : (ThemeProfiles.day(context) ? mark.day : mark.night) & 0x00ffffff | (color & 0xff000000);
        return draw(canvas, key, cx, cy, size, colour);
    }

    private static boolean draw(Canvas canvas, String key, float cx, float cy, float size, int color) {
        // A key that PlayerSymbols draws returns here, before the font or the appContext check.
        if (PlayerSymbols.draw(canvas, key, cx, cy, size, color)) return true;
        GlyphSet.Mark mark = GlyphSet.symbols.get(key);
        if (mark == null || appContext == null || size <= 0f) return false;
        Rect glyph = bounds.get(mark.text);
        if (glyph == null) {
            glyph = new Rect();
            // Only the first character is measured. An empty box is not cached, so it is measured
            // again on the next call.
            paint.getTextBounds(mark.text, 0, 1, glyph);
            if (glyph.isEmpty()) return false;
            bounds.put(mark.text, glyph);
        }
        // Fits the larger side to size: a 100 by 80 box at size 50 gives scale 0.5 and ends up 50
        // by 40.
        float scale = size / Math.max((float) glyph.width(), glyph.height());
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);
        paint.setColor(color);
        // Offsetting by the negated box centre puts the glyph's visual centre on (cx, cy). The
        // surrounding save and restore keep the translation and scale from reaching later drawing.
        canvas.drawText(mark.text, -glyph.exactCenterX(), -glyph.exactCenterY(), paint);
        canvas.restore();
        return true;
    }
}
