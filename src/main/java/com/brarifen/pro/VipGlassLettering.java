/*
 * Rear-glass lettering: a phrase in one of the FONTS and a colour, drawn centred on the car's rear
 * window like a decal. A colour value is either a position in the preset COLORS or an opaque ARGB
 * colour picked in the colour editor. Fonts other than the plain one load from
 * assets/vip-glass-fonts once and stay cached; a font that fails to load falls back to the
 * default bold face.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

final class VipGlassLettering {
    /** Names shown under each font sample, in the stored glassFont order. */
    static final String[] FONTS = {"واضح", "أميري", "رقعة", "كوفي", "ديواني", "ناعم"};
    /** Asset files under vip-glass-fonts/; the first, the clear face, is the system bold. */
    private static final String[] FILES = {null, "amiri.ttf", "ruqaa.ttf", "kufi.ttf",
            "diwani.ttf", "soft.ttf"};
    /** White, silver, gold, turquoise, red and black. */
    private static final int[] COLORS = {0xffffffff, 0xffd6dde3, 0xffe6c36a, 0xff8fe6d6,
            0xffff6b5e, 0xff1b2226};
    private static final Typeface[] CACHE = new Typeface[FILES.length];

    private final String text;
    private final Typeface face;
    private final int ink;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    VipGlassLettering(Context context, String text, int font, int color) {
        this.text = text == null ? "" : text.trim();
        face = typeface(context, fontIndex(font));
        ink = color(colorIndex(color));
    }

    static int fontIndex(int stored) {
        return stored >= 0 && stored < FONTS.length ? stored : 0;
    }

    /**
     * A preset position or an opaque colour passes; anything else, such as a preset from a longer
     * list or a colour with alpha, falls back to white, preset 0.
     */
    static int colorIndex(int stored) {
        return stored >= 0 && stored < COLORS.length || stored >>> 24 == 0xff ? stored : 0;
    }

    static int color(int value) {
        return value >= 0 && value < COLORS.length ? COLORS[value] : value;
    }

    static synchronized Typeface typeface(Context context, int font) {
        int index = fontIndex(font);
        if (FILES[index] == null) return Typeface.DEFAULT_BOLD;
        if (CACHE[index] == null) {
            try {
                CACHE[index] = Typeface.createFromAsset(context.getAssets(),
                        "vip-glass-fonts/" + FILES[index]);
            } catch (RuntimeException missing) {
                CACHE[index] = Typeface.DEFAULT_BOLD;
            }
        }
        return CACHE[index];
    }

    boolean isEmpty() {
        return text.isEmpty();
    }

    /**
     * One line centred in the region, as large as fits 88% of its width and 62% of its height; a
     * faint shadow of the opposite brightness keeps it readable on any glass tint.
     */
    void draw(Canvas canvas, RectF region) {
        if (isEmpty() || region.isEmpty()) return;
        paint.setTypeface(face);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(ink);
        paint.setTextSize(100f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float fit = Math.min(region.width() * .88f / Math.max(1f, paint.measureText(text)),
                region.height() * .62f / Math.max(1f, metrics.descent - metrics.ascent));
        paint.setTextSize(100f * fit);
        metrics = paint.getFontMetrics();
        boolean light = (ink >> 16 & 0xff) * 299 + (ink >> 8 & 0xff) * 587 + (ink & 0xff) * 114
                > 128_000;
        paint.setShadowLayer(Math.max(1f, paint.getTextSize() * .06f), 0f, 0f,
                light ? 0x99000000 : 0x99ffffff);
        canvas.drawText(text, region.centerX(),
                region.centerY() - (metrics.ascent + metrics.descent) / 2f, paint);
        paint.clearShadowLayer();
    }
}
