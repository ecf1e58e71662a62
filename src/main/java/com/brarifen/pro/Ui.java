/*
 * Holds the launcher's shared look and the drawing and dialog helpers built on it. applyTheme
 * reads the theme, accent, wallpaper and dim preferences and writes them into mutable static
 * colour fields. card, icon, box and the dialog builders read those fields when they draw or
 * build, so applyTheme must run first (directly, through init, or inside the dialog builders) for
 * new settings to show. The canvas helpers share one static Paint, Path and RectF, and each helper
 * resets them before use, which keeps all drawing on a single thread. The two dialog builders
 * assemble right-to-left panels in code, apply immersive window flags and keep at most one dialog
 * showing through activeDialog, which maybeDump also reads when it saves a screenshot.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Design system: themes, accents, vector icons, cards */
final class Ui {
    /**
     * Only static members; the class is never instantiated.
     */
    private Ui() {}

    /**
     * Builds one drawable per entry of Data.BRAND_KEYS in the same order, so index i of the result
     * always matches BRAND_KEYS[i].
     */
    static Drawable[] brandDrawables(Context context) {
        Drawable[] drawables = new Drawable[Data.BRAND_KEYS.length];
        for (int i = 0; i < Data.BRAND_KEYS.length; i++) {
            Bitmap bitmap = brandBitmap(context, Data.BRAND_KEYS[i]);
            // When brandBitmap returns null the slot stays null, so callers must accept null
            // entries; showChoiceDialog treats a null image as absent and falls back to a swatch
            // or icon.
            if (bitmap != null) drawables[i] = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawables;
    }
    /**
     * Always the same fixed file name inside the app's internal files directory; this only builds
     * the File object and does not create or check the file.
     */
    static File customWallpaperFile(Context c) { return new File(c.getFilesDir(), "custom_wallpaper.jpg"); }
    /**
     * Removes the entry stored under the "custom" key from WP_CACHE, so the next lookup in that
     * map under that key misses.
     */
    static void invalidateCustomWallpaper() { WP_CACHE.remove("custom"); }

    /**
     * Icon type ids for icon(). The switch there matches on the literal numbers, not these names,
     * so renumbering a constant also means changing its case label.
     */
    static final int GEAR = 1, WAVES = 2, PREV = 3, NEXT = 4, PLAY = 5, PAUSE = 6, PIN = 7, PHONE = 8;
    static final int APPS = 9, NOTE = 10, RADIO = 11, BARS = 12, SUN = 13, MOON = 14, CLOUD = 15, PARTLY = 16;
    static final int RAIN = 17, SNOW = 18, STORM = 19, FOG = 20, MONITOR = 21, CLOCK = 22, CAR = 23, PALETTE = 24;
    static final int AA = 25, EXPAND = 26, COLUMNS = 27, GAUGE = 28, CHECK = 29, CHEV_DOWN = 30, CHEV_LEFT = 31;
    static final int VOLUME = 32, PLUS = 33, MINUS = 34, WEATHER_CLOUDSUN = 35, TRASH = 36, BELL = 37;
    static final int PLAYER = 38, WIFI = 39, BT = 40, COMPASS = 41, USB = 42, TOWER = 43;

    /**
     * Fixed opaque ARGB colours that stay the same across themes; YELLOW and RED are also used
     * directly by the partly-cloudy, storm and speed-sign drawings.
     */
    static final int YELLOW = 0xFFFDB813, RED = 0xFFE5322D, GREEN = 0xFF34C759, AMBER = 0xFFFFB020;

    /**
     * Theme colours that applyTheme overwrites. The values written here only hold until the first
     * applyTheme call.
     */
    static int BG_TOP = 0xFF0A1D26, BG_BOT = 0xFF040C11, CARD_TOP = 0xFF10252E, CARD_BOT = 0xFF0B1A21,
            CARD_BORDER = 0xFF1D3944, BLUE = 0xFF2F7BFF, BLUE_LIGHT = 0xFF5B9BFF, TEXT = 0xFFFFFFFF, SUB = 0xFF9FB2BB;
    /**
     * Selection colours that applyTheme derives by blending the card colours toward the accent, so
     * they change whenever the theme or accent changes.
     */
    static int SEL_TOP = 0xFF14304A, SEL_BOT = 0xFF10283D, SEL_BORDER = 0xFF2B598C;
    /**
     * True only when a wallpaper other than "none" is chosen and its bitmap actually loaded;
     * card() switches to translucent styling when it is set.
     */
    static boolean HAS_WALLPAPER;
    /**
     * Dim level read from the "wp_dim" preference. card() maps 0 to alpha 210, 2 to alpha 240 and
     * any other value to alpha 226.
     */
    static int WP_DIM_MODE = 1;

    private static final Map<String, Bitmap> BRAND_CACHE = new HashMap<>();

    private static final Map<String, Bitmap> WP_CACHE = new HashMap<>();

    /**
     * Shared scratch objects for every canvas helper. Each helper resets the paint before use, so
     * nested calls clobber the caller's paint state, and drawing must stay on one thread.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final Path path = new Path();

    private static final RectF rect = new RectF();

    /**
     * The dialog currently shown by showChoiceDialog or showCustomDialog, or null. Each builder
     * dismisses the previous dialog before showing its own, and maybeDump uses this field to
     * overlay the dialog in a screenshot.
     */
    static Dialog activeDialog;

    /**
     * Replaced by the bundled asset font in init() when that asset loads; otherwise the system
     * sans-serif medium face stays.
     */
    static Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    static Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * Never replaced by init(), so it always stays the system light face.
     */
    static Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * Set before the first font load attempt, so a failed load is not retried on later init()
     * calls.
     */
    private static boolean fontLoaded;

    /**
     * Linear per-channel mix of the RGB of c1 and c2; both alphas are ignored and the result is
     * always opaque. Example: blend(0xFF000000, 0xFFFFFFFF, 0.5f) gives round(127.5) = 128 per
     * channel, which is 0xFF808080. t = 0 returns c1's colour.
     */
    static int blend(int c1, int c2, float t) {
        float l = 1f - t;
        int r = Math.round(((c1 >> 16) & 0xFF) * l + ((c2 >> 16) & 0xFF) * t);
        int g = Math.round(((c1 >> 8) & 0xFF) * l + ((c2 >> 8) & 0xFF) * t);
        int b = Math.round((c1 & 0xFF) * l + (c2 & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }


    /**
     * Loads the colour state from preferences into the static fields. Later drawing reads those
     * fields, so views already built keep the colours they captured until they are rebuilt or
     * redrawn.
     */
    static void applyTheme(Context c) {
        String th = Prefs.s(c, "theme", "night");
        // A theme key that is not in Data.THEME_KEYS leaves i at 0, so the first palette is used
        // as the fallback. The accent lookup below falls back the same way.
        int i = 0; for (int k = 0; k < Data.THEME_KEYS.length; k++) if (Data.THEME_KEYS[k].equals(th)) { i = k; break; }
        int[] t = Data.THEME_PALETTES[i];
        // Palette layout by position: background top and bottom, card top and bottom, card border,
        // secondary text. TEXT is never taken from the palette.
        BG_TOP = t[0]; BG_BOT = t[1]; CARD_TOP = t[2]; CARD_BOT = t[3]; CARD_BORDER = t[4]; SUB = t[5];

        String ac = Prefs.s(c, "accent", "blue");
        int a = 0; for (int k = 0; k < Data.ACCENT_KEYS.length; k++) if (Data.ACCENT_KEYS[k].equals(ac)) { a = k; break; }
        BLUE = Data.ACCENT_COLORS[a][0]; BLUE_LIGHT = Data.ACCENT_COLORS[a][1];
        // Selected cells mix 22% accent into the card top and 18% into the card bottom, and the
        // border takes 55% of the light accent, so a selection stands out more at its edge than in
        // its fill.
        SEL_TOP = blend(CARD_TOP, BLUE, 0.22f);
        SEL_BOT = blend(CARD_BOT, BLUE, 0.18f);
        SEL_BORDER = blend(CARD_BORDER, BLUE_LIGHT, 0.55f);

        String wp = Prefs.s(c, "wallpaper", "none");
        // The "none" check comes first, so no bitmap load is attempted when no wallpaper is set; a
        // chosen wallpaper whose bitmap returns null also counts as no wallpaper.
        HAS_WALLPAPER = !"none".equals(wp) && wallpaperBitmap(c, wp) != null;
        WP_DIM_MODE = Prefs.i(c, "wp_dim", 1);
        // Runs after every field above is assigned, so it sees the new theme, accent and wallpaper
        // state.
        AppAppearance.apply(c);
    }

    /**
     * Re-applies the theme on every call, but tries to load the bundled font only once per
     * process.
     */
    static void init(Context c) {
        applyTheme(c);
        if (fontLoaded) return; fontLoaded = true;
        try { Typeface f = Typeface.createFromAsset(c.getAssets(), "GoogleSans-Medium.ttf");
            // BOLD becomes the bundled face with a bold style. Any failure, including a missing
            // asset, is swallowed and the system faces stay in place.
            if (f != null) { MEDIUM = f; BOLD = Typeface.create(f, Typeface.BOLD); } } catch (Throwable ignored) { }
    }

    /**
     * Switches the paint to a round-capped, round-joined stroke; callers switch back to FILL
     * themselves before filling.
     */
    private static void stroke(Paint p, float w) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Draws icon type at centre (cx, cy), with every coordinate a fraction of s, so s = 100 puts
     * the gear spokes 32 to 41 px from the centre. accentColor fills the inner details of some
     * icons (pin, radio, cloud-sun, compass). An unknown type draws nothing.
     */
    static void icon(Canvas canvas, int type, float cx, float cy, float s, int color, int accentColor) {
        // When IconSupport.drawIcon returns true, the built-in vector drawing below is skipped.
        if (IconSupport.drawIcon(canvas, type, cx, cy, s, color, accentColor)) return;
        // Every icon starts from a reset, filled paint in the given colour; cases that need
        // outlines call stroke() first.
        Paint p = paint; p.reset(); p.setAntiAlias(true); p.setColor(color); p.setStyle(Paint.Style.FILL);
        switch (type) {
            // Gear: a stroked ring of radius 0.24s, plus eight spokes at 45° steps, each running
            // from 0.32s to 0.41s from the centre.
            case 1: { stroke(p, s * 0.17f); canvas.drawCircle(cx, cy, s * 0.24f, p); stroke(p, s * 0.16f);
                for (int i = 0; i < 8; i++) { double ang = i * Math.PI / 4;
                    float x = (float) Math.cos(ang), y = (float) Math.sin(ang);
                    canvas.drawLine(cx + x * s * 0.32f, cy + y * s * 0.32f, cx + x * s * 0.41f, cy + y * s * 0.41f, p); }
                break; }
            // Centre dot with two pairs of 88° arcs at radii 0.21s and 0.37s, centred on 0° and
            // 180°, and a vertical mast from just under the dot down to 0.42s below the centre.
            case 2: { float oy = cy - s * 0.05f; canvas.drawCircle(cx, oy, s * 0.085f, p); stroke(p, s * 0.068f);
                for (float f : new float[]{0.21f, 0.37f}) { rect.set(cx - f * s, oy - f * s, cx + f * s, oy + f * s);
                    canvas.drawArc(rect, -44, 88, false, p); canvas.drawArc(rect, 136, 88, false, p); }
                canvas.drawLine(cx, oy + s * 0.06f, cx, cy + s * 0.42f, p); break; }
            // Previous: a thin rounded bar on the left and a triangle pointing left. Case 4
            // mirrors it to the right.
            case 3: { rect.set(cx - s * 0.30f, cy - s * 0.26f, cx - s * 0.20f, cy + s * 0.26f); canvas.drawRoundRect(rect, s * 0.03f, s * 0.03f, p);
                path.reset(); path.moveTo(cx + s * 0.30f, cy - s * 0.27f); path.lineTo(cx - s * 0.14f, cy);
                path.lineTo(cx + s * 0.30f, cy + s * 0.27f); path.close(); canvas.drawPath(path, p); break; }
            case 4: { rect.set(cx + s * 0.20f, cy - s * 0.26f, cx + s * 0.30f, cy + s * 0.26f); canvas.drawRoundRect(rect, s * 0.03f, s * 0.03f, p);
                path.reset(); path.moveTo(cx - s * 0.30f, cy - s * 0.27f); path.lineTo(cx + s * 0.14f, cy);
                path.lineTo(cx - s * 0.30f, cy + s * 0.27f); path.close(); canvas.drawPath(path, p); break; }
            // Play: one filled triangle pointing right, nudged right of centre so it looks
            // balanced.
            case 5: { path.reset(); path.moveTo(cx - s * 0.18f, cy - s * 0.29f); path.lineTo(cx + s * 0.31f, cy);
                path.lineTo(cx - s * 0.18f, cy + s * 0.29f); path.close(); p.setStrokeJoin(Paint.Join.ROUND); canvas.drawPath(path, p); break; }
            // Pause: two rounded bars, each 0.17s wide, with a 0.14s gap between them.
            case 6: { rect.set(cx - s * 0.24f, cy - s * 0.28f, cx - s * 0.07f, cy + s * 0.28f); canvas.drawRoundRect(rect, s * 0.04f, s * 0.04f, p);
                rect.set(cx + s * 0.07f, cy - s * 0.28f, cx + s * 0.24f, cy + s * 0.28f); canvas.drawRoundRect(rect, s * 0.04f, s * 0.04f, p); break; }
            // Pin: a circle raised by r = 0.1s over a downward triangle, then an accent-coloured
            // dot of radius r in the circle's centre.
            case 7: { float r = s * 0.1f;
                canvas.drawCircle(cx, cy - r, s * 0.27f, p);
                path.reset(); path.moveTo(cx - s * 0.25f, cy); path.lineTo(cx + s * 0.25f, cy); path.lineTo(cx, cy + s * 0.44f); path.close();
                canvas.drawPath(path, p); p.setColor(accentColor); canvas.drawCircle(cx, cy - r, r, p); break; }
            // The canvas is rotated -42° about the centre and restored at the end, so the handset
            // arc and both ear pieces are drawn in rotated space.
            case 8: { canvas.save(); canvas.rotate(-42, cx, cy); stroke(p, s * 0.16f);
                rect.set(cx - s * 0.28f, cy - s * 0.36f, cx + s * 0.28f, cy + s * 0.36f); canvas.drawArc(rect, 145, 70, false, p);
                p.setStyle(Paint.Style.FILL); rect.set(cx - s * 0.34f, cy - s * 0.34f, cx - s * 0.12f, cy - s * 0.12f); canvas.drawRoundRect(rect, s * 0.06f, s * 0.06f, p);
                rect.set(cx - s * 0.34f, cy + s * 0.12f, cx - s * 0.12f, cy + s * 0.34f); canvas.drawRoundRect(rect, s * 0.06f, s * 0.06f, p); canvas.restore(); break; }
            // 2×2 grid of 0.34s tiles starting at -0.40s and 0.06s, so the tiles span
            // -0.40s..-0.06s and 0.06s..0.40s with a 0.12s gap between them.
            case 9: { float o = s * 0.06f, off = -s * 0.40f;
                float[][] d = {{off, off}, {o, off}, {off, o}, {o, o}};
                for (float[] dd : d) { rect.set(cx + dd[0], cy + dd[1], cx + dd[0] + s * 0.34f, cy + dd[1] + s * 0.34f);
                    canvas.drawRoundRect(rect, o, o, p); } break; }
            // Two note heads, two stems and a slanted beam polygon joining the stem tops.
            case 10: { canvas.drawCircle(cx - s * 0.20f, cy + s * 0.26f, s * 0.13f, p); canvas.drawCircle(cx + s * 0.20f, cy + s * 0.20f, s * 0.13f, p);
                rect.set(cx - s * 0.10f, cy - s * 0.30f, cx - s * 0.02f, cy + s * 0.26f); canvas.drawRect(rect, p);
                rect.set(cx + s * 0.29f, cy - s * 0.37f, cx + s * 0.37f, cy + s * 0.20f); canvas.drawRect(rect, p);
                path.reset(); path.moveTo(cx - s * 0.10f, cy - s * 0.30f); path.lineTo(cx + s * 0.37f, cy - s * 0.40f); path.lineTo(cx + s * 0.37f, cy - s * 0.26f); path.lineTo(cx - s * 0.10f, cy - s * 0.16f); path.close(); canvas.drawPath(path, p); break; }
            // A stroked antenna line first, then a filled rounded body, an accent-coloured dial
            // and two short stroked grille lines.
            case 11: { stroke(p, s * 0.07f); float ax = cx - s * 0.30f, ay = cy - s * 0.12f;
                canvas.drawLine(ax, ay, cx + s * 0.18f, cy - s * 0.38f, p); p.setStyle(Paint.Style.FILL);
                rect.set(cx - s * 0.44f, cy - s * 0.12f, cx + s * 0.44f, cy + s * 0.36f); canvas.drawRoundRect(rect, s * 0.09f, s * 0.09f, p);
                p.setColor(accentColor); canvas.drawCircle(cx + s * 0.20f, cy + s * 0.13f, s * 0.11f, p);
                stroke(p, s * 0.055f); canvas.drawLine(ax, cy + s * 0.05f, cx - s * 0.02f, cy + s * 0.05f, p); canvas.drawLine(ax, cy + s * 0.20f, cx - s * 0.02f, cy + s * 0.20f, p); break; }
            // Three rounded bars of heights 0.46s, 0.78s and 0.34s, bottom-aligned at cy + 0.38s.
            case 12: { float[] h = {0.46f, 0.78f, 0.34f}; float[] xo = {-0.25f, 0f, 0.25f};
                for (int i = 0; i < 3; i++) { rect.set(cx + xo[i] * s - s * 0.065f, cy + s * 0.38f - h[i] * s, cx + xo[i] * s + s * 0.065f, cy + s * 0.38f);
                    canvas.drawRoundRect(rect, s * 0.035f, s * 0.035f, p); } break; }
            // Sun: a disc plus eight triangular rays. Each ray's base spans ±0.13 rad at radius
            // 0.31s and its tip sits at 0.46s.
            case 13:
                canvas.drawCircle(cx, cy, s * 0.25f, p);
                for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4;
                    float x0 = (float) Math.cos(a - 0.13) * s * 0.31f, y0 = (float) Math.sin(a - 0.13) * s * 0.31f;
                    float x1 = (float) Math.cos(a) * s * 0.46f, y1 = (float) Math.sin(a) * s * 0.46f;
                    float x2 = (float) Math.cos(a + 0.13) * s * 0.31f, y2 = (float) Math.sin(a + 0.13) * s * 0.31f;
                    path.reset(); path.moveTo(cx + x0, cy + y0); path.lineTo(cx + x1, cy + y1); path.lineTo(cx + x2, cy + y2); path.close();
                    canvas.drawPath(path, p); } break;
            // Moon: the big circle minus an offset circle through Path.op DIFFERENCE. This case
            // allocates a new Path on every draw.
            case 14: { path.reset(); path.addCircle(cx, cy, s * 0.32f, Path.Direction.CW);
                Path q = new Path(); q.addCircle(cx + s * 0.16f, cy - s * 0.10f, s * 0.27f, Path.Direction.CW);
                path.op(q, Path.Op.DIFFERENCE); canvas.drawPath(path, p); break; }
            case 15: cloud(canvas, p, cx, cy, s); break;
            // Partly cloudy: draws SUN recursively, which resets the shared paint, so the paint is
            // reset again before a slightly larger, offset dark cloud (0.82s) and then the cloud
            // in the given colour (0.78s). The dark one shows as a rim around it.
            case 16: { icon(canvas, SUN, cx - s * 0.14f, cy - s * 0.16f, s * 0.62f, YELLOW, accentColor);
                p.reset(); p.setAntiAlias(true); p.setColor(0xFF1B3039); cloud(canvas, p, cx + s * 0.10f + s * 0.02f, cy + s * 0.14f + s * 0.02f, s * 0.82f);
                p.setColor(color); cloud(canvas, p, cx + s * 0.10f, cy + s * 0.14f, s * 0.78f); break; }
            // Rain: a smaller cloud raised by 0.10s, then three slanted blue strokes below it.
            case 17: cloud(canvas, p, cx, cy - s * 0.10f, s * 0.9f); stroke(p, s * 0.06f); p.setColor(0xFF5B9BFF);
                for (int i = -1; i <= 1; i++) canvas.drawLine(cx + i * s * 0.2f + s * 0.04f, cy + s * 0.22f, cx + i * s * 0.2f - s * 0.04f, cy + s * 0.38f, p); break;
            // Snow: the raised cloud plus three small pale dots in a row.
            case 18: cloud(canvas, p, cx, cy - s * 0.10f, s * 0.9f); p.setColor(0xFFDCEBFF); p.setStyle(Paint.Style.FILL);
                for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * s * 0.2f, cy + s * 0.30f, s * 0.04f, p); break;
            // Storm: the raised cloud plus a yellow six-point lightning-bolt polygon.
            case 19: cloud(canvas, p, cx, cy - s * 0.10f, s * 0.9f); p.setColor(YELLOW); path.reset();
                path.moveTo(cx + s * 0.04f, cy + s * 0.10f); path.lineTo(cx - s * 0.10f, cy + s * 0.30f);
                path.lineTo(cx, cy + s * 0.30f); path.lineTo(cx - s * 0.06f, cy + s * 0.46f);
                path.lineTo(cx + s * 0.14f, cy + s * 0.24f); path.lineTo(cx + s * 0.04f, cy + s * 0.24f); path.close(); canvas.drawPath(path, p); break;
            // Fog: three horizontal strokes 0.2s apart.
            case 20: stroke(p, s * 0.07f);
                for (int i = -1; i <= 1; i++) canvas.drawLine(cx - s * 0.36f, cy + i * s * 0.2f, cx + s * 0.36f, cy + i * s * 0.2f, p); break;
            // Monitor: an outlined screen, a stand line and a base line.
            case 21: stroke(p, s * 0.07f); rect.set(cx - s * 0.42f, cy - s * 0.34f, cx + s * 0.42f, cy + s * 0.16f); canvas.drawRoundRect(rect, s * 0.06f, s * 0.06f, p);
                canvas.drawLine(cx, cy + s * 0.16f, cx, cy + s * 0.34f, p); canvas.drawLine(cx - s * 0.18f, cy + s * 0.36f, cx + s * 0.18f, cy + s * 0.36f, p); break;
            // Clock: an outlined face with a long hand pointing up and a short hand pointing
            // down-right.
            case 22: stroke(p, s * 0.07f); canvas.drawCircle(cx, cy, s * 0.4f, p);
                canvas.drawLine(cx, cy, cx, cy - s * 0.22f, p); canvas.drawLine(cx, cy, cx + s * 0.16f, cy + s * 0.08f, p); break;
            // Car: a rounded body, an open roof polyline, two filled lamps and two filled wheel
            // blocks below the body.
            case 23: stroke(p, s * 0.07f); rect.set(cx - s * 0.44f, cy - s * 0.02f, cx + s * 0.44f, cy + s * 0.26f); canvas.drawRoundRect(rect, s * 0.10f, s * 0.10f, p);
                path.reset(); path.moveTo(cx - s * 0.32f, cy - s * 0.02f); path.lineTo(cx - s * 0.20f, cy - s * 0.30f);
                path.lineTo(cx + s * 0.20f, cy - s * 0.30f); path.lineTo(cx + s * 0.32f, cy - s * 0.02f); canvas.drawPath(path, p);
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(cx - s * 0.26f, cy + s * 0.12f, s * 0.05f, p); canvas.drawCircle(cx + s * 0.26f, cy + s * 0.12f, s * 0.05f, p);
                rect.set(cx - s * 0.36f, cy + s * 0.26f, cx - s * 0.20f, cy + s * 0.38f); canvas.drawRect(rect, p);
                rect.set(cx + s * 0.20f, cy + s * 0.26f, cx + s * 0.36f, cy + s * 0.38f); canvas.drawRect(rect, p); break;
            // Palette: an outlined circle with four small filled dots inside.
            case 24: stroke(p, s * 0.07f); canvas.drawCircle(cx, cy, s * 0.4f, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx - s * 0.16f, cy - s * 0.10f, s * 0.05f, p);
                canvas.drawCircle(cx + s * 0.02f, cy - s * 0.20f, s * 0.05f, p);
                canvas.drawCircle(cx + s * 0.20f, cy - s * 0.08f, s * 0.05f, p);
                canvas.drawCircle(cx - s * 0.12f, cy + s * 0.14f, s * 0.05f, p); break;
            // Two letters drawn centred with CardStyle.text: a large one (0.72s) on the right and
            // a small one (0.44s) on the left, both on the baseline cy + 0.26s.
            case 25: p.setTypeface(MEDIUM); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(s * 0.72f);
                CardStyle.text(canvas,"A", cx + s * 0.16f, cy + s * 0.26f, p); p.setTextSize(s * 0.44f); CardStyle.text(canvas,"A", cx - s * 0.26f, cy + s * 0.26f, p); break;
            // Four corner brackets, one per sign pair (x, y). For x = y = 1 with L = 0.38s and r =
            // 0.16s, the bracket runs from (cx+0.38s, cy+0.22s) to (cx+0.38s, cy+0.38s) to
            // (cx+0.22s, cy+0.38s).
            case 26: stroke(p, s * 0.07f); float L = s * 0.38f, r = s * 0.16f;
                for (int x = -1; x <= 1; x += 2) for (int y = -1; y <= 1; y += 2) { path.reset();
                    path.moveTo(cx + x * L, cy + y * (L - r)); path.lineTo(cx + x * L, cy + y * L); path.lineTo(cx + x * (L - r), cy + y * L); canvas.drawPath(path, p); } break;
            // Columns: an outlined square split by a vertical centre line.
            case 27: stroke(p, s * 0.07f); rect.set(cx - s * 0.38f, cy - s * 0.38f, cx + s * 0.38f, cy + s * 0.38f);
                canvas.drawRoundRect(rect, s * 0.07f, s * 0.07f, p); canvas.drawLine(cx, cy - s * 0.38f, cx, cy + s * 0.38f, p); break;
            // Gauge: a 240° arc from 150°, leaving a 120° gap at the bottom, a needle toward the
            // upper right and a filled hub.
            case 28: stroke(p, s * 0.07f); rect.set(cx - s * 0.40f, cy - s * 0.40f, cx + s * 0.40f, cy + s * 0.40f);
                canvas.drawArc(rect, 150, 240, false, p); canvas.drawLine(cx, cy + s * 0.03f, cx + s * 0.16f, cy - s * 0.20f, p);
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy + s * 0.04f, s * 0.05f, p); break;
            // Check mark: a two-segment polyline with a thick 0.14s stroke.
            case 29: stroke(p, s * 0.14f); path.reset(); path.moveTo(cx - s * 0.25f, cy);
                path.lineTo(cx - s * 0.07f, cy + s * 0.20f); path.lineTo(cx + s * 0.28f, cy - s * 0.20f); canvas.drawPath(path, p); break;
            // Chevron down; case 31 is the same shape pointing left. Both are open polylines with
            // a 0.11s stroke.
            case 30: stroke(p, s * 0.11f); path.reset(); path.moveTo(cx - s * 0.24f, cy - s * 0.10f); path.lineTo(cx, cy + s * 0.14f);
                path.lineTo(cx + s * 0.24f, cy - s * 0.10f); canvas.drawPath(path, p); break;
            case 31: stroke(p, s * 0.11f); path.reset(); path.moveTo(cx + s * 0.10f, cy - s * 0.24f); path.lineTo(cx - s * 0.14f, cy);
                path.lineTo(cx + s * 0.10f, cy + s * 0.24f); canvas.drawPath(path, p); break;
            // Speaker: a filled six-point polygon, then two stroked 100° arcs of growing size as
            // sound waves.
            case 32: path.reset(); path.moveTo(cx - s * 0.40f, cy - s * 0.14f); path.lineTo(cx - s * 0.20f, cy - s * 0.14f);
                path.lineTo(cx + s * 0.02f, cy - s * 0.34f); path.lineTo(cx + s * 0.02f, cy + s * 0.34f);
                path.lineTo(cx - s * 0.20f, cy + s * 0.14f); path.lineTo(cx - s * 0.40f, cy + s * 0.14f); path.close();
                canvas.drawPath(path, p); stroke(p, s * 0.07f); rect.set(cx - s * 0.12f, cy - s * 0.20f, cx + s * 0.20f, cy + s * 0.20f);
                canvas.drawArc(rect, -50, 100, false, p); rect.set(cx - s * 0.18f, cy - s * 0.34f, cx + s * 0.34f, cy + s * 0.34f);
                canvas.drawArc(rect, -50, 100, false, p); break;
            // Plus is two crossing strokes; minus (case 34) is the horizontal stroke only.
            case 33: stroke(p, s * 0.10f); canvas.drawLine(cx - s * 0.30f, cy, cx + s * 0.30f, cy, p); canvas.drawLine(cx, cy - s * 0.30f, cx, cy + s * 0.30f, p); break;
            case 34: stroke(p, s * 0.10f); canvas.drawLine(cx - s * 0.30f, cy, cx + s * 0.30f, cy, p); break;
            // Cloud-sun outline: a stroked sun circle with six rays at 45° steps from -0.9π. An
            // accent-filled cloud then covers the sun's lower part, and a stroked rounded
            // rectangle outlines the cloud.
            case 35: { stroke(p, s * 0.065f); float sy = cy - s * 0.14f, sx = cx - s * 0.12f;
                canvas.drawCircle(sx, sy, s * 0.16f, p);
                for (int i = 0; i < 6; i++) { double a = -Math.PI * 0.9 + i * Math.PI * 0.25;
                    canvas.drawLine(sx + (float) Math.cos(a) * s * 0.22f, sy + (float) Math.sin(a) * s * 0.22f,
                            sx + (float) Math.cos(a) * s * 0.30f, sy + (float) Math.sin(a) * s * 0.30f, p); }
                p.setStyle(Paint.Style.FILL); p.setColor(accentColor); cloud(canvas, p, cx + s * 0.08f, cy + s * 0.12f, s * 0.78f);
                stroke(p, s * 0.065f); p.setColor(color); rect.set(cx - s * 0.22f, cy + s * 0.02f, cx + s * 0.40f, cy + s * 0.30f); canvas.drawRoundRect(rect, s * 0.14f, s * 0.14f, p); break; }
            // Trash: a lid line, a rounded bin outline and a short handle line above the lid.
            case 36:
                stroke(p, s * 0.07f); canvas.drawLine(cx - s * 0.34f, cy - s * 0.24f, cx + s * 0.34f, cy - s * 0.24f, p);
                rect.set(cx - s * 0.24f, cy - s * 0.24f, cx + s * 0.24f, cy + s * 0.40f); canvas.drawRoundRect(rect, s * 0.06f, s * 0.06f, p);
                canvas.drawLine(cx - s * 0.10f, cy - s * 0.34f, cx + s * 0.10f, cy - s * 0.34f, p); break;
            // Bell: a closed outline of four quadratic curves, filled, plus a small clapper circle
            // below.
            case 37:
                path.reset(); path.moveTo(cx - s * 0.30f, cy + s * 0.20f);
                path.quadTo(cx - s * 0.20f, cy + s * 0.10f, cx - s * 0.20f, cy - s * 0.10f);
                path.quadTo(cx - s * 0.20f, cy - s * 0.34f, cx, cy - s * 0.34f);
                path.quadTo(cx + s * 0.20f, cy - s * 0.34f, cx + s * 0.20f, cy - s * 0.10f);
                path.quadTo(cx + s * 0.20f, cy + s * 0.10f, cx + s * 0.30f, cy + s * 0.20f); path.close();
                canvas.drawPath(path, p); canvas.drawCircle(cx, cy + s * 0.30f, s * 0.07f, p); break;
            // An outlined rounded rectangle with a filled circle left of centre.
            case 38:
                stroke(p, s * 0.07f); rect.set(cx - s * 0.42f, cy - s * 0.30f, cx + s * 0.42f, cy + s * 0.30f);
                canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, p);
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(cx - s * 0.16f, cy, s * 0.10f, p); break;
            // Three 90° arcs centred on straight up (-135° to -45°) around a dot placed 0.25s
            // below the centre, so the fan opens upward.
            case 39: {
                float waveY = cy + s * 0.25f;
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, waveY, s * 0.085f, p);
                stroke(p, s * 0.082f);
                for (float f : new float[]{0.23f, 0.40f, 0.56f}) {
                    rect.set(cx - f * s, waveY - f * s, cx + f * s, waveY + f * s);
                    canvas.drawArc(rect, -135, 90, false, p);
                }
                break; }
            // One open polyline: a diagonal, the lower point, the vertical spine, the upper point
            // and the opposite diagonal. It is stroked, not filled.
            case 40: {
                stroke(p, s * 0.085f);
                path.reset();
                path.moveTo(cx - s * 0.24f, cy - s * 0.20f);
                path.lineTo(cx + s * 0.22f, cy + s * 0.20f);
                path.lineTo(cx, cy + s * 0.42f);
                path.lineTo(cx, cy - s * 0.42f);
                path.lineTo(cx + s * 0.22f, cy - s * 0.20f);
                path.lineTo(cx - s * 0.24f, cy + s * 0.20f);
                canvas.drawPath(path, p);
                break; }
            // Compass: an outlined ring, a filled four-point needle polygon, and an accent hub dot
            // drawn last so it sits on top of the needle.
            case 41: {
                stroke(p, s * 0.075f);
                canvas.drawCircle(cx, cy, s * 0.40f, p);
                p.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(cx + s * 0.20f, cy - s * 0.20f);
                path.lineTo(cx - s * 0.07f, cy - s * 0.07f);
                path.lineTo(cx - s * 0.20f, cy + s * 0.20f);
                path.lineTo(cx + s * 0.07f, cy + s * 0.07f);
                path.close();
                canvas.drawPath(path, p);
                p.setColor(accentColor);
                canvas.drawCircle(cx, cy, s * 0.055f, p);
                break; }
            // A vertical shaft with an arrow head, two angled branches ending in a round and a
            // square tip, and a filled circle at the base.
            case 42: {
                stroke(p, s * 0.08f);
                canvas.drawLine(cx, cy - s * 0.36f, cx, cy + s * 0.34f, p);
                path.reset();
                path.moveTo(cx - s * 0.12f, cy - s * 0.22f);
                path.lineTo(cx, cy - s * 0.38f);
                path.lineTo(cx + s * 0.12f, cy - s * 0.22f);
                canvas.drawPath(path, p);
                canvas.drawLine(cx, cy + s * 0.12f, cx - s * 0.22f, cy - s * 0.04f, p);
                canvas.drawLine(cx - s * 0.22f, cy - s * 0.04f, cx - s * 0.22f, cy - s * 0.16f, p);
                canvas.drawLine(cx, cy + s * 0.04f, cx + s * 0.22f, cy - s * 0.10f, p);
                canvas.drawLine(cx + s * 0.22f, cy - s * 0.10f, cx + s * 0.22f, cy - s * 0.20f, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy + s * 0.35f, s * 0.09f, p);
                canvas.drawCircle(cx - s * 0.22f, cy - s * 0.18f, s * 0.07f, p);
                rect.set(cx + s * 0.15f, cy - s * 0.28f, cx + s * 0.29f, cy - s * 0.14f);
                canvas.drawRect(rect, p);
                break; }
            // Two legs meeting at an apex, two cross braces, a filled top dot and two pairs of 90°
            // arcs at radii 0.20s and 0.34s around that dot.
            case 43: {
                stroke(p, s * 0.075f);
                canvas.drawLine(cx - s * 0.22f, cy + s * 0.40f, cx, cy - s * 0.18f, p);
                canvas.drawLine(cx + s * 0.22f, cy + s * 0.40f, cx, cy - s * 0.18f, p);
                canvas.drawLine(cx - s * 0.13f, cy + s * 0.16f, cx + s * 0.13f, cy + s * 0.16f, p);
                canvas.drawLine(cx - s * 0.18f, cy + s * 0.30f, cx + s * 0.18f, cy + s * 0.30f, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy - s * 0.20f, s * 0.08f, p);
                stroke(p, s * 0.065f);
                for (float f : new float[]{0.20f, 0.34f}) {
                    rect.set(cx - f * s, cy - s * 0.20f - f * s, cx + f * s, cy - s * 0.20f + f * s);
                    canvas.drawArc(rect, -45, 90, false, p);
                    canvas.drawArc(rect, 135, 90, false, p);
                }
                break; }
        }
    }

    /**
     * Cloud shape: three overlapping circles over a rounded base bar. It always switches the paint
     * to FILL, so callers that stroke afterwards call stroke() again.
     */
    private static void cloud(Canvas canvas, Paint p, float cx, float cy, float s) {
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx - s * 0.16f, cy + s * 0.04f, s * 0.20f, p);
        canvas.drawCircle(cx + s * 0.08f, cy - s * 0.06f, s * 0.26f, p);
        canvas.drawCircle(cx + s * 0.28f, cy + s * 0.08f, s * 0.17f, p);
        rect.set(cx - s * 0.36f, cy + s * 0.04f, cx + s * 0.44f, cy + s * 0.25f);
        canvas.drawRoundRect(rect, s * 0.10f, s * 0.10f, p);
    }

    /**
     * Draws a themed card: a vertical gradient fill and then a border, both using radius for the
     * corners.
     */
    static void card(Canvas canvas, RectF r, float radius) {
        Paint p = paint; p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
        int top = CARD_TOP, bot = CARD_BOT, stroke = CARD_BORDER;
        if (HAS_WALLPAPER) {
            // Over a wallpaper: translucent, darkened card; the alpha depends on the dim mode.
            int alpha = (WP_DIM_MODE == 0 ? 210 : WP_DIM_MODE == 2 ? 240 : 226) << 24;
            // Example: WP_DIM_MODE 0 gives alpha 210 (0xD2), so top is the card top darkened 25%
            // toward near-black with its alpha replaced by 0xD2. The bottom is darkened 30%.
            top = (alpha | (blend(CARD_TOP, 0xFF060E14, 0.25f) & 0x00FFFFFF));
            bot = (alpha | (blend(CARD_BOT, 0xFF04090D, 0.30f) & 0x00FFFFFF));
            // Over a wallpaper the border shifts 30% toward the light accent.
            stroke = blend(CARD_BORDER, BLUE_LIGHT, 0.30f);
        }
        // DayReadability.surface receives the card rect and its bottom colour before anything is
        // drawn.
        DayReadability.surface(r, bot);
        // The gradient runs top to bottom along r's left edge, and the shader is cleared right
        // after the fill so the stroke below uses the plain colour.
        p.setShader(new LinearGradient(r.left, r.top, r.left, r.bottom, top, bot, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, radius, radius, p); p.setShader(null);
        // The border scales with the corner radius but never drops below 1 px; radius 20 gives 1.4
        // px, or 1.7 px over a wallpaper.
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1f, radius * (HAS_WALLPAPER ? 0.085f : 0.07f)));
        p.setColor(stroke); canvas.drawRoundRect(r, radius, radius, p);
    }



    /**
     * Gradient-filled rounded rectangle without a border; the colours come from the caller, not
     * the theme.
     */
    static void roundFill(Canvas canvas, RectF r, float radius, int top, int bot) {
        Paint p = paint; p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(r.left, r.top, r.left, r.bottom, top, bot, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, radius, radius, p); p.setShader(null);
    }

    /**
     * Outline-only rounded rectangle with a caller-given colour and stroke width in pixels.
     */
    static void roundStroke(Canvas canvas, RectF r, float radius, int color, float w) {
        Paint p = paint; p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(w); p.setColor(color); canvas.drawRoundRect(r, radius, radius, p);
    }

    /**
     * Soft halo: a radial gradient from about 40% alpha (0x66) at the centre to 0x1a at 60% of r
     * and fully transparent at r.
     */
    static void glowCircle(Canvas canvas, float cx, float cy, float r, int color) {
        // When IconSupport.drawGlowCircle returns true, the gradient below is not drawn.
        if (IconSupport.drawGlowCircle(canvas, cx, cy, r, color)) return;
        Paint p = paint; p.reset(); p.setAntiAlias(true);
        // The caller's alpha is discarded; only the RGB is kept and the gradient supplies its own
        // alphas.
        int c = color & 0x00FFFFFF;
        p.setShader(new RadialGradient(cx, cy, r, new int[]{0x66000000 | c, 0x1a000000 | c, c},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, p); p.setShader(null);
    }

    /**
     * The colour passes through AppAppearance.textColor and the size through DayReadability.size
     * before DayReadability.drawRoad draws the string at baseline y.
     */
    static void text(Canvas canvas, String s, float x, float y, float size, int color, Paint.Align align, Typeface tf) {
        int effectiveColor = AppAppearance.textColor(color);
        Paint p = paint; p.reset(); p.setAntiAlias(true); p.setColor(effectiveColor);
        p.setTextSize(DayReadability.size(size)); p.setTextAlign(align); p.setTypeface(tf);
        DayReadability.drawRoad(canvas, s, x, y, p);
    }

    /**
     * Uses the same DayReadability.size mapping as text(), so the measured width matches what
     * text() draws at that size and typeface.
     */
    static float textWidth(String s, float size, Typeface tf) {
        Paint p = paint; p.reset(); p.setAntiAlias(true);
        p.setTextSize(DayReadability.size(size)); p.setTypeface(tf); return p.measureText(s);
    }

    // Speed sign: coloured ring with an inner disc and a number; isSpeed adds a red glow sized by phase.
    static void speedSign(Canvas canvas, float cx, float cy, float r, String number, boolean isSpeed, float phase, boolean light) {
        if (isSpeed) {
            // The glow grows with phase: phase 0 gives 1.9r and phase 1 gives 2.25r.
            glowCircle(canvas, cx, cy, r * (1.9f + 0.35f * phase), RED);
        }
        Paint p = paint; p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
        // The light variant swaps in muted ring, disc and number colours.
        p.setColor(light ? 0xFF7A3A3A : RED);
        canvas.drawCircle(cx, cy, r, p);
        p.setColor(light ? 0xFFB9C3C8 : 0xFFFFFFFF);
        canvas.drawCircle(cx, cy, r * 0.72f, p);
        // Numbers of three or more characters shrink to 0.78r, otherwise 0.96r. Example: r = 40
        // and "120" give ts = 31.2 and a baseline of cy + 10.92, which roughly centres the digits.
        float ts = r * (number.length() >= 3 ? 0.78f : 0.96f);
        text(canvas, number, cx, cy + ts * 0.35f, ts, light ? 0xFF55616A : 0xFF14181B, Paint.Align.CENTER, BOLD);
    }

    /**
     * Converts dp to whole pixels with rounding; at density 1.5, 26 dp becomes 39 px.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Vertical two-colour drawable for views. The corner radius first passes through
     * AppStyle.boxRadius and is then converted to pixels.
     */
    static GradientDrawable box(Context c, int top, int bot, int stroke, float radius, float strokeDp) {
        float shapedRadius = AppStyle.boxRadius(c, radius);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bot});
        g.setCornerRadius(dp(c, shapedRadius));
        // strokeDp of 0 or less means no border; otherwise the border is at least 1 px wide.
        if (strokeDp > 0) g.setStroke(Math.max(1, dp(c, strokeDp)), stroke);
        return g;
    }

    /**
     * The icon fills 88% of the view's shorter side and stays centred. type and col are fixed when
     * the view is built.
     */
    static View iconView(Context c, final int type, final int col) {
        return new View(c) { @Override protected void onDraw(Canvas canvas) {
            float s = Math.min(getWidth(), getHeight()) * 0.88f;
            // CARD_BOT is read at each draw, so accent details follow the current theme on redraw.
            icon(canvas, type, getWidth() / 2f, getHeight() / 2f, s, col, CARD_BOT);
        }};
    }

    /**
     * Colour swatch: a halo reaching 1.35× the disc radius, the filled disc at 42% of the shorter
     * side, and a translucent white rim at least 1.5 px wide.
     */
    static View swatchView(Context c, final int color) {
        return new View(c) { @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) * 0.42f;
            glowCircle(canvas, cx, cy, r * 1.35f, color);
            Paint p = paint; p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL); p.setColor(color);
            canvas.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.5f, r * 0.14f)); p.setColor(0x66FFFFFF);
            canvas.drawCircle(cx, cy, r, p);
        }};
    }

    /**
     * Makes a dialog window transparent, dims what is behind it and hides the system bars. A
     * dialog without a window is left unchanged.
     */
    private static void applyImmersive(Dialog d) {
        Window w = d.getWindow(); if (w == null) return;
        // A transparent window background means only the panel's rounded box drawable is visible.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Dims the content behind the dialog by 70%.
        WindowManager.LayoutParams lp = w.getAttributes(); lp.dimAmount = 0.7f; w.setAttributes(lp);
        // Sticky immersive flags on the decor view hide the status and navigation bars and lay the
        // content out as if they were absent.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Builds and shows a single-choice list. Clicking an item dismisses the dialog and reports the
     * item's index to listener. checked marks the selected index; a value outside the label range
     * marks none.
     */
    static Dialog showChoiceDialog(Context c, int titleIcon, String title, String[] labels, int checked,
                                int[] icons, int[] colors, Drawable[] images, ChoiceListener listener) {
        // Applied first so the panel and cells use the current theme and accent.
        applyTheme(c);
        Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Six or more labels switch to two columns and a 680 dp panel; up to five use one column
        // and 540 dp.
        boolean twoCols = labels.length > 5;
        int cardW = dp(c, twoCols ? 680f : 540f);
        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The right-to-left direction puts the title at the right and the close button at the far
        // left of the header.
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        panel.setPadding(dp(c, 20), dp(c, 16), dp(c, 20), dp(c, 18));
        panel.setBackground(box(c, BG_TOP, BG_BOT, SEL_BORDER, 18f, 1.5f));
        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        if (titleIcon != 0) {
            View ti = iconView(c, titleIcon, BLUE_LIGHT);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(c, 26), dp(c, 26));
            tp.setMarginEnd(dp(c, 10)); head.addView(ti, tp);
        }
        // The leading U+200F right-to-left mark makes the title lay out right-to-left even when it
        // starts with Latin text.
        TextView tvTitle = new TextView(c); tvTitle.setText("\u200F" + title); tvTitle.setTextSize(19.5f);
        tvTitle.setTextColor(TEXT); tvTitle.setTypeface(MEDIUM);
        tvTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        head.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Close button: a fixed label plus a left chevron inside a rounded box. It only dismisses
        // the dialog and never calls the listener.
        LinearLayout back = new LinearLayout(c);
        back.setOrientation(LinearLayout.HORIZONTAL); back.setGravity(Gravity.CENTER);
        back.setPadding(dp(c, 16), 0, dp(c, 14), 0);
        back.setBackground(box(c, CARD_TOP, CARD_BOT, SEL_BORDER, 18f, 1f));
        TextView bl = new TextView(c); bl.setText("إغلاق");
        bl.setTextSize(14.5f); bl.setTextColor(BLUE_LIGHT); bl.setTypeface(MEDIUM); back.addView(bl);
        View bi = iconView(c, CHEV_LEFT, BLUE_LIGHT);
        LinearLayout.LayoutParams bip = new LinearLayout.LayoutParams(dp(c, 18), dp(c, 18));
        bip.setMarginStart(dp(c, 8)); back.addView(bi, bip);
        ActionInk.bind(back);
        back.setOnClickListener(v -> dialog.dismiss());
        head.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 38)));
        panel.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 44)));
        View div = new View(c); div.setBackgroundColor(CARD_BORDER);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dp2.topMargin = dp(c, 8); dp2.bottomMargin = dp(c, 12); panel.addView(div, dp2);
        ScrollView sv = new ScrollView(c); sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(c); list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Single column: each item is 56 dp tall with an 8 dp gap, and the last item gets no gap.
        if (!twoCols) {
            for (int i = 0; i < labels.length; i++) {
                // icons, colors and images may each be null or shorter than labels; a missing
                // entry becomes 0 or null, which means that decoration is absent.
                View item = buildChoiceItem(c, dialog, i, labels[i], i == checked,
                        icons != null && i < icons.length ? icons[i] : 0,
                        colors != null && i < colors.length ? colors[i] : 0,
                        images != null && i < images.length ? images[i] : null, listener);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 56));
                if (i < labels.length - 1) lp.bottomMargin = dp(c, 8);
                list.addView(item, lp);
            }
        } else {
            // Two columns: a new horizontal row starts at every even index and holds that item and
            // the next.
            LinearLayout row = null;
            for (int i = 0; i < labels.length; i++) {
                if (i % 2 == 0) {
                    row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Only rows followed by another row get a bottom gap, so the last row sits
                    // flush.
                    if (i + 2 < labels.length) rp.bottomMargin = dp(c, 8);
                    list.addView(row, rp);
                }
                View item = buildChoiceItem(c, dialog, i, labels[i], i == checked,
                        icons != null && i < icons.length ? icons[i] : 0,
                        colors != null && i < colors.length ? colors[i] : 0,
                        images != null && i < images.length ? images[i] : null, listener);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(c, 56), 1);
                // row is never null here, because index 0 is even and always creates the first
                // row.
                if (i % 2 == 0) cp.setMarginEnd(dp(c, 8)); row.addView(item, cp);
            }
            // With an odd count, an empty weighted filler takes the second slot so the last item
            // stays half width; for 7 labels, the fourth row holds index 6 and the filler.
            if (labels.length % 2 == 1 && row != null)
                row.addView(new View(c), new LinearLayout.LayoutParams(0, dp(c, 56), 1));
        }
        // Each row is budgeted 64 dp (a 56 dp item plus its 8 dp gap), clamped between 64 and 430
        // dp. Example: 7 labels give 4 rows and 256 dp; 20 labels would need 640 dp and are capped
        // at 430 dp, with the rest scrollable.
        int maxH = dp(c, 430), rows = twoCols ? (labels.length + 1) / 2 : labels.length;
        int needH = rows * dp(c, 64);
        panel.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(maxH, Math.max(dp(c, 64), needH))));
        // The full-screen holder centres a panel of fixed width.
        FrameLayout holder = new FrameLayout(c); holder.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        holder.addView(panel, new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(holder);
        // The owner activity lets maybeDump confirm the dialog belongs to the activity it is
        // capturing.
        if (c instanceof Activity) dialog.setOwnerActivity((Activity) c);
        applyImmersive(dialog);
        // Only one builder dialog is kept visible; a failure while dismissing the old one is
        // ignored.
        try { if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss(); } catch (Throwable ignored) { }
        // Whenever the old dialog's dismiss listener runs, the identity check stops it from
        // clearing activeDialog once it points at this newer dialog.
        dialog.setOnDismissListener(d2 -> { if (activeDialog == d2) activeDialog = null; });
        activeDialog = dialog;
        dialog.show();
        return dialog;
    }

    /**
     * Builds one selectable row. The leading visual is chosen in order: an image, then a colour
     * swatch, then an icon, then nothing.
     */
    private static View buildChoiceItem(Context c, Dialog dialog, final int index, final String label, boolean selected,
                                     int icon, int color, Drawable image, final ChoiceListener listener) {
        LinearLayout cell = new LinearLayout(c);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        // A selected cell uses the derived selection gradient with a thicker accent border; other
        // cells use the plain card colours.
        cell.setBackground(selected ? box(c, SEL_TOP, SEL_BOT, BLUE, 12f, 1.6f)
                : box(c, CARD_TOP, CARD_BOT, CARD_BORDER, 12f, 1f));
        // A colour of 0 counts as absent, so fully transparent black cannot be shown as a swatch.
        if (image != null) {
            ImageView iv = new ImageView(c); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setImageDrawable(image);
            // Images more than 1.2× wider than tall get a 46 dp slot, others 32 dp; a 200×100
            // image gives 200 > 120, so 46 dp.
            boolean landscape = image.getIntrinsicWidth() > image.getIntrinsicHeight() * 1.2f;
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(c, landscape ? 46 : 32), dp(c, 32));
            ip.setMarginEnd(dp(c, 12)); cell.addView(iv, ip);
        } else if (color != 0) {
            View sw = swatchView(c, color); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(c, 26), dp(c, 26));
            sp.setMarginEnd(dp(c, 12)); cell.addView(sw, sp);
        } else if (icon != 0) {
            // The icon uses the light accent when selected and a fixed grey-blue otherwise.
            View iv = iconView(c, icon, selected ? BLUE_LIGHT : 0xFFB7C6CD); LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24));
            ip.setMarginEnd(dp(c, 12)); cell.addView(iv, ip);
        }
        // Same right-to-left mark as the title; the text stays on one line and is pushed to the
        // right edge.
        TextView tv = new TextView(c); tv.setText("\u200F" + label); tv.setTextSize(16f);
        tv.setTextColor(selected ? TEXT : 0xFFE3EDF2); tv.setTypeface(MEDIUM); tv.setSingleLine(true);
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        cell.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Selected cells end with a 24 dp accent badge holding a white check. The 12 dp radius on
        // a 24 dp box makes it round.
        if (selected) {
            FrameLayout chk = new FrameLayout(c); chk.setBackground(box(c, BLUE, BLUE, 0, 12f, 0f));
            chk.addView(iconView(c, CHECK, 0xFFFFFFFF), new FrameLayout.LayoutParams(dp(c, 15), dp(c, 15), Gravity.CENTER));
            LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24));
            kp.setMarginStart(dp(c, 10)); cell.addView(chk, kp);
        } else {
            // Unselected cells end with an empty 22 dp ring: both fill colours are 0 and only the
            // border shows.
            View dot = new View(c); dot.setBackground(box(c, 0, 0, CARD_BORDER, 11f, 1.3f));
            LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(dp(c, 22), dp(c, 22));
            kp.setMarginStart(dp(c, 11)); cell.addView(dot, kp);
        }
        ActionInk.bind(cell);
        // The dialog is dismissed before the callback runs, so a listener that opens another
        // dialog does not have it dismissed by this one. A null listener only closes the dialog.
        cell.setOnClickListener(v -> { dialog.dismiss(); if (listener != null) listener.onPick(index); });
        return cell;
    }

    /**
     * Receives the picked index, which is the position in the labels array passed to
     * showChoiceDialog.
     */
    interface ChoiceListener {
        void onPick(int index);
    }

    /**
     * Same header, close button and single-dialog rule as showChoiceDialog, but with
     * caller-supplied content, a fixed 520 dp width and an optional action button. The close
     * button here has no chevron.
     */
    static Dialog showCustomDialog(Context c, int titleIcon, String title, View content, String actionLabel, Runnable onAction) {
        applyTheme(c);
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        panel.setPadding(dp(c, 20), dp(c, 16), dp(c, 20), dp(c, 18));
        panel.setBackground(box(c, BG_TOP, BG_BOT, SEL_BORDER, 18f, 1.5f));
        LinearLayout head = new LinearLayout(c); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        if (titleIcon != 0) {
            View ti = iconView(c, titleIcon, BLUE_LIGHT);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(c, 26), dp(c, 26));
            tp.setMarginEnd(dp(c, 10)); head.addView(ti, tp);
        }
        TextView tvTitle = new TextView(c); tvTitle.setText("\u200F" + title); tvTitle.setTextSize(19.5f);
        tvTitle.setTextColor(TEXT); tvTitle.setTypeface(MEDIUM); tvTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        head.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout back = new LinearLayout(c); back.setOrientation(LinearLayout.HORIZONTAL); back.setGravity(Gravity.CENTER);
        back.setPadding(dp(c, 16), 0, dp(c, 14), 0);
        back.setBackground(box(c, CARD_TOP, CARD_BOT, SEL_BORDER, 18f, 1f));
        TextView bl = new TextView(c); bl.setText("إغلاق");
        bl.setTextSize(14.5f); bl.setTextColor(BLUE_LIGHT); bl.setTypeface(MEDIUM); back.addView(bl);
        ActionInk.bind(back);
        back.setOnClickListener(v -> dialog.dismiss());
        head.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 38)));
        panel.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 44)));
        View div = new View(c); div.setBackgroundColor(CARD_BORDER);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dp2.topMargin = dp(c, 8); dp2.bottomMargin = dp(c, 12); panel.addView(div, dp2);
        // content is added as it is, so it must not already be attached to another parent.
        panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A null actionLabel leaves out the whole action row.
        if (actionLabel != null) {
            LinearLayout actRow = new LinearLayout(c); actRow.setOrientation(LinearLayout.HORIZONTAL); actRow.setGravity(Gravity.END);
            LinearLayout.LayoutParams arp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arp.topMargin = dp(c, 14);
            TextView act = new TextView(c); act.setText(actionLabel); act.setTextSize(15.5f); act.setTextColor(TEXT);
            act.setTypeface(MEDIUM); act.setGravity(Gravity.CENTER); act.setPadding(dp(c, 28), 0, dp(c, 28), 0);
            // The button fades from the accent to the accent darkened 20% toward black.
            act.setBackground(box(c, BLUE, blend(BLUE, 0xFF000000, 0.2f), BLUE_LIGHT, 12f, 1f));
            ActionInk.bind(act);
            // Dismisses first, then runs onAction if it is given; the close button never runs it.
            act.setOnClickListener(v -> { dialog.dismiss(); if (onAction != null) onAction.run(); });
            actRow.addView(act, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, 42)));
            panel.addView(actRow, arp);
        }
        FrameLayout holder = new FrameLayout(c); holder.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        holder.addView(panel, new FrameLayout.LayoutParams(dp(c, 520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(holder);
        if (c instanceof Activity) dialog.setOwnerActivity((Activity) c);
        applyImmersive(dialog);
        try { if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss(); } catch (Throwable ignored) { }
        dialog.setOnDismissListener(di -> {
            if (activeDialog == dialog) activeDialog = null;
        });
        activeDialog = dialog; dialog.show();
        return dialog;
    }

    /**
     * Saves a PNG of the activity when its launching intent carries a non-empty "dump" string
     * extra, using that string as the file name under the external cache directory.
     */
    static void maybeDump(final Activity act) {
        if (act.getIntent() == null) return;
        final String name = act.getIntent().getStringExtra("dump");
        if (name == null || name.isEmpty()) return;
        // The extra is removed at once, so later calls with the same intent do not capture again.
        act.getIntent().removeExtra("dump");
        final View root = act.getWindow().getDecorView();
        // Waits 1150 ms so layout and first draws can finish before capturing. Every failure
        // inside is swallowed.
        root.postDelayed(() -> {
            try {
                // A root that has not been measured yet falls back to a 1280×720 bitmap.
                int w = root.getWidth() > 0 ? root.getWidth() : 1280, h = root.getHeight() > 0 ? root.getHeight() : 720;
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b); root.draw(canvas);
                // The active dialog is added to the image only when it is showing, belongs to this
                // activity and has a window.
                if (activeDialog != null && activeDialog.isShowing() && activeDialog.getOwnerActivity() == act
                        && activeDialog.getWindow() != null) {
                    // Darkens the captured screen with about 69% black (0xB0) to imitate the
                    // dialog's dim.
                    canvas.drawColor(0xB0000000);
                    View content = activeDialog.getWindow().getDecorView();
                    int dw = content.getWidth(), dh = content.getHeight();
                    if (dw > 0 && dh > 0) {
                        // The dialog decor is drawn centred; for a 1280-wide capture and a
                        // 600-wide dialog, the x offset is 340.
                        canvas.save(); canvas.translate((w - dw) / 2f, (h - dh) / 2f);
                        content.draw(canvas); canvas.restore();
                    }
                }
                File dir = act.getExternalCacheDir();
                File out = new File(dir, name);
                // Nothing is written unless the file's canonical path lies under the cache
                // directory; otherwise the bitmap is recycled and the method returns.
                if (!isInside(dir, out)) { b.recycle(); return; }
                // The quality value has no effect for PNG, which is lossless; the stream is closed
                // by try-with-resources.
                try (FileOutputStream fos = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, fos); }
                b.recycle();
            } catch (Throwable ignored) { }
        }, 1150);
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so /x/cache2/a.png is
     * not counted as inside /x/cache and the base directory itself is rejected.
     */
    private static boolean isInside(File base, File f) throws IOException {
        // A null base falls back to the canonical form of an empty relative path.
        String b = (base != null ? base : new File("")).getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Thin pass-through to BrandArtwork; brandDrawables relies on its null return for missing
     * brands.
     */
    static Bitmap brandBitmap(Context context, String key) {
        return BrandArtwork.bitmap(context, key);
    }

    /**
     * Thin pass-through to WallpaperStore; applyTheme treats a null result as no wallpaper.
     */
    static Bitmap wallpaperBitmap(Context context, String key) {
        return WallpaperStore.bitmap(context, key);
    }
}
