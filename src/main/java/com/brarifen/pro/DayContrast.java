/*
 * Holds the daylight contrast settings and applies them while drawing: accent color, card opacity
 * and a shaded backdrop behind gauges. Values come from shared preferences under the day_contrast_
 * prefix, unless preview() has installed a Draft for the current thread, which the settings dialog
 * does around its preview drawing. Accent and text ink are pushed into static int fields of Ui by
 * reflection. openGauge swaps the text ink to suit the gauge backdrop and records it in a
 * thread-local until closeGauge writes a color back. Wallpaper brightness chooses between a light
 * and a dark backdrop and ink.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

final class DayContrast {
    static final String KEY = "day_contrast_";
    /**
     * Indexed by Draft.accent and by the stored accent preference; stored indices are clamped to
     * 0..3.
     */
    static final int[] ACCENTS = {
            0xff17458a,
            0xff005c50,
            0xff67417f,
            0xff814411
    };
    static final int INK = 0xff17353e;
    static final int SUB = 0xff39555e;

    private static final int PAPER = 0xfff7fbfa;
    private static final int SHADE = 0xff071822;
    /**
     * Null when Ui or the field is missing, in which case color() skips the write.
     */
    private static final Field TEXT = uiField("TEXT");
    private static final Field[] ACCENT_FIELDS = {
            uiField("BLUE"),
            uiField("BLUE_LIGHT"),
            uiField("SEL_BORDER")
    };
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF BACK = new RectF();
    /**
     * A per-thread draft, so preview drawing does not affect other threads; every getter checks it
     * before reading preferences.
     */
    private static final ThreadLocal<Draft> PREVIEW = new ThreadLocal<>();
    private static final ThreadLocal<Integer> GAUGE_INK = new ThreadLocal<>();
    /**
     * Identity cache for brightWallpaper; lightness holds the average for the bitmap referenced
     * here.
     */
    private static WeakReference<Bitmap> sampled = new WeakReference<>(null);
    private static float lightness;

    private DayContrast() {}

    static int accent(Context c, int automatic) {
        int choice = AppearanceProfile.accentChoice(c);
        // Profile choices other than 0 and 1 use the profile's own accent; choice 1, night mode
        // and a fixed setting all return the caller's automatic color.
        if (choice != 0 && choice != 1) {
            return AppearanceProfile.accent(c, choice);
        }
        if (choice == 1) return automatic;
        if (!ThemeProfiles.day(c) || fixed(c)) return automatic;
        Draft preview = PREVIEW.get();
        if (preview != null) return ACCENTS[preview.accent];
        SharedPreferences p = UnifiedSettings.prefs(c);
        int index = clamp(p.getInt(KEY + "accent", 0), 0, ACCENTS.length - 1);
        return ACCENTS[index];
    }

    static void applyAccent(Context c) {
        if (!ThemeProfiles.day(c) || fixed(c)) return;
        int accent = accent(c, ACCENTS[0]);
        for (Field field : ACCENT_FIELDS) color(field, accent);
    }

    static int cardColor(Context c) {
        Draft preview = PREVIEW.get();
        SharedPreferences p = UnifiedSettings.prefs(c);
        // Preview opacity is used as is; stored opacity defaults to 100 with high contrast and 90
        // otherwise, and is clamped to 82–100.
        int opacity = preview != null ? preview.opacity
                : clamp(p.getInt(KEY + "opacity",
                p.getBoolean("day_contrast_high", false) ? 100 : 90), 82, 100);
        // Percent becomes a 0–255 alpha: 90 gives 229.5, rounded to 230, and 82 gives 209.
        int alpha = Math.round(opacity * 2.55f);
        return alpha << 24 | PAPER & 0x00ffffff;
    }

    static void closeGauge(int color) {
        // Without a pending openGauge on this thread, nothing is restored.
        if (GAUGE_INK.get() == null) return;
        color(TEXT, color);
        GAUGE_INK.remove();
    }

    static Draft defaults(boolean high, int accent) {
        // High contrast defaults to opacity 100 and shade 54; normal contrast defaults to 90 and
        // 30.
        return new Draft(high, high ? 100 : 90, high ? 54 : 30, accent);
    }

    static boolean fixed(Context c) {
        Draft preview = PREVIEW.get();
        return preview != null ? preview.fixed : UnifiedSettings.prefs(c).getBoolean(KEY + "fixed", false);
    }

    static int gaugeInk(int fallback) {
        Integer ink = GAUGE_INK.get();
        return ink != null ? ink : fallback;
    }

    static int openGauge(View host, Canvas canvas, float left, float top,
                         float right, float bottom) {
        Context c = host.getContext();
        // Outside day mode this returns 0 before any wallpaper is loaded.
        if (!ThemeProfiles.day(c)) return 0;
        return openGauge(host, canvas, left, top, right, bottom,
                wallpaper(c));
    }

    /**
     * Draws a translucent backdrop behind a gauge in day mode and switches the text ink to match it.
     * Returns the previous ink, or 0 when nothing was drawn.
     */
    static int openGauge(View host, Canvas canvas, float left, float top,
                         float right, float bottom, Bitmap background) {
        Context c = host.getContext();
        // Returns 0 in night mode, with a fixed gauge shade profile, or for an empty rectangle.
        if (!ThemeProfiles.day(c) || AppearanceProfile.fixedGaugeShade(c)
                || right <= left || bottom <= top) return 0;
        Draft preview = PREVIEW.get();
        SharedPreferences p = UnifiedSettings.prefs(c);
        boolean high = preview != null ? preview.high
                : p.getBoolean("day_contrast_high", false);
        int shade = preview != null ? preview.shade
                : clamp(p.getInt(KEY + "shade", high ? 54 : 30), 0, 65);
        // A null or recycled background counts as bright.
        boolean bright = brightWallpaper(background);
        int base = bright ? PAPER : SHADE;
        // Shade 0–65 adds 0–70 alpha: shade 30 adds 32, giving 217 on a bright wallpaper or 203 on
        // a dark one.
        int alpha = (bright ? 185 : 171) + 70 * shade / 65;
        PAINT.setColor(base & 0x00ffffff | alpha << 24);
        BACK.set(left, top, right, bottom);
        // The corner radius is 20% of the shorter side.
        float radius = Math.min(BACK.width(), BACK.height()) * .2f;
        canvas.drawRoundRect(BACK, radius, radius, PAINT);
        // The previous ink is read before the override so it can be handed back to closeGauge.
        int previousInk = CarUi.color("TEXT", INK);
        int readyInk = bright ? INK : 0xfff4fbff;
        GAUGE_INK.set(readyInk);
        color(TEXT, readyInk);
        return previousInk;
    }

    static void preview(Draft draft) {
        // Null clears this thread's draft, so the getters go back to stored preferences.
        if (draft == null) PREVIEW.remove();
        else PREVIEW.set(draft);
    }

    static boolean previewing() {
        return PREVIEW.get() != null;
    }

    static int readyBackground(View host, Canvas canvas, RectF rect) {
        return openGauge(host, canvas, rect.left, rect.top, rect.right, rect.bottom);
    }

    static void save(Context c, Draft draft) {
        // apply() writes to disk asynchronously, but later reads through the same preferences see
        // the new values at once.
        UnifiedSettings.prefs(c).edit()
                .putBoolean(KEY + "high", draft.high)
                .putBoolean(KEY + "fixed", draft.fixed)
                .putInt(KEY + "opacity", draft.opacity)
                .putInt(KEY + "shade", draft.shade)
                .putInt(KEY + "accent", draft.accent)
                .apply();
    }

    static Draft saved(Context c) {
        SharedPreferences p = UnifiedSettings.prefs(c);
        boolean high = p.getBoolean(KEY + "high", false);
        Draft defaults = defaults(high, 0);
        // Stored values are clamped to the ranges the dialog offers, and the preset's defaults are
        // used when a value is missing.
        Draft draft = new Draft(high,
                clamp(p.getInt(KEY + "opacity", defaults.opacity), 82, 100),
                clamp(p.getInt(KEY + "shade", defaults.shade), 0, 65),
                clamp(p.getInt(KEY + "accent", 0), 0, ACCENTS.length - 1));
        draft.fixed = p.getBoolean(KEY + "fixed", false);
        return draft;
    }

    private static void color(Field field, int value) {
        if (field == null) return;
        try {
            // The field is static, so the target is null; access failures are ignored.
            field.setInt(null, value);
        } catch (IllegalAccessException ignored) {
        }
    }

    private static Bitmap wallpaper(Context c) {
        return WallpaperStore.bitmap(c, FocusMode.active(c)
                ? FocusSettings.wallpaper(c) : RoadScenes.dashboardKey(c));
    }

    // Samples a 5x4 grid of the wallpaper; the result is cached per bitmap.
    private static boolean brightWallpaper(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return true;
        // The lightness is recomputed only for a different bitmap; passing the same one reuses the
        // cached value.
        if (sampled.get() != bitmap) {
            double total = 0;
            for (int y = 1; y <= 4; y++) for (int x = 1; x <= 5; x++) {
                total += Color.luminance(bitmap.getPixel(
                        bitmap.getWidth() * x / 6, bitmap.getHeight() * y / 6));
            }
            // The twenty samples are averaged, and an average of 0.42 or more counts as bright.
            lightness = (float) (total / 20);
            sampled = new WeakReference<>(bitmap);
        }
        return lightness >= .42f;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static Field uiField(String name) {
        try {
            // Looked up by name once at class initialization; a missing class or field yields
            // null.
            Field field = Class.forName("com.brarifen.pro.Ui")
                    .getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * A mutable settings bundle: the dialog edits its fields in place, and save() writes all five.
     */
    static final class Draft {
        boolean high;
        boolean fixed;
        int opacity;
        int shade;
        int accent;

        Draft(boolean high, int opacity, int shade, int accent) {
            this.high = high;
            this.opacity = opacity;
            this.shade = shade;
            this.accent = accent;
        }
    }
}
