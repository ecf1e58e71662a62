/*
 * Works out the look of dashboard cards from shared settings and paints their rounded background,
 * optional gleam and outline onto a canvas. The finish, outline, width and opacity readers each
 * prefer a stored value and fall back to older or related settings. All drawing funnels into one
 * private draw method, where a flag separates full card drawing from decor-only drawing. Every
 * call reuses one static paint, matrix and rectangle, so each step resets the paint style, color
 * and shader it relies on.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class CardSurfaces {
    static final String FINISH = "dashboard_card_finish";
    static final String OUTLINE = "dashboard_card_outline";
    static final String STROKE = "dashboard_card_outline_width";
    static final String IPHONE = "iphone_glass";
    /**
     * Shared scratch objects reused by every draw call instead of being allocated per frame.
     */
    private static final Matrix GLEAM_MATRIX = new Matrix();
    /**
     * Gradients are defined over a unit square and stretched to each card through GLEAM_MATRIX at
     * draw time.
     */
    private static final LinearGradient GLEAM_DARK =
            new LinearGradient(0, 0, .64f, .80f, 0x48d7f6f8, 0x00d7f6f8, Shader.TileMode.CLAMP);
    private static final LinearGradient GLEAM_LIGHT =
            new LinearGradient(0, 0, .64f, .80f, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
    private static final LinearGradient IPHONE_SHEEN =
            new LinearGradient(0, 0, 0, 1, 0x2affffff, 0x00ffffff, Shader.TileMode.CLAMP);
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF INNER = new RectF();

    static final String OPACITY = "dashboard_card_opacity";

    /**
     * A stored finish always wins; otherwise the default follows app_control_style, so "iphone"
     * yields IPHONE and anything else yields "normal".
     */
    static String finish(SharedPreferences prefs) {
        return prefs.getString(FINISH, "iphone".equals(prefs.getString("app_control_style", "classic"))
                ? IPHONE : "normal");
    }

    static boolean outline(SharedPreferences prefs) {
        // Without a stored outline setting, a glass finish or the card_frames flag turns the
        // outline on.
        return prefs.getBoolean(OUTLINE, legacyOutline(prefs,
                "glass".equals(prefs.getString(FINISH, "normal"))));
    }

    static int thickness(SharedPreferences prefs) {
        // Outline width in dp, clamped to 1..3.
        return Math.max(1, Math.min(3, prefs.getInt(STROKE, 1)));
    }

    private static boolean legacyOutline(SharedPreferences prefs, boolean glass) {
        return glass || prefs.getBoolean("card_frames", false);
    }

    /**
     * In day mode without fixed contrast, DayContrast supplies the whole color. Otherwise only the
     * alpha byte is replaced. For example, "balanced" at night gives alpha 184 (0xb8), so
     * 0xff102d34 becomes 0xb8102d34.
     */
    static int color(Context context, int normal) {
        boolean day = ThemeProfiles.day(context);
        if (day && !DayContrast.fixed(context)) {
            return DayContrast.cardColor(context);
        }
        // Per-mode alpha for each opacity step.
        int alpha;
        switch (UnifiedSettings.prefs(context).getString(OPACITY, "balanced")) {
            case "light": alpha = day ? 158 : 112; break;
            case "dark": alpha = day ? 246 : 244; break;
            default: alpha = day ? 212 : 184; break;
        }
        return (alpha << 24) | (normal & 0x00ffffff);
    }

    static void draw(View view, Canvas canvas, RectF bounds) {
        // Uses 14dp, capped at 24% of the height, so a 40px-tall card gets a radius of at most
        // 9.6px.
        float radius = Math.min(CarUi.dp(view.getContext(), 14f), bounds.height() * .24f);
        draw(view.getContext(), canvas, bounds, radius);
    }

    static void draw(Context context, Canvas canvas, RectF bounds, float radius) {
        draw(context, canvas, bounds, radius, true);
    }

    // Draws even on canvases where the card background is hidden.
    static void drawDecor(Context context, Canvas canvas, RectF bounds, float radius) {
        draw(context, canvas, bounds, radius, false);
    }

    /**
     * A false flag gives decor drawing. It skips the hidden-background check, never uses the
     * iPhone finish or the day surface adjustment, and always takes the legacy outline path.
     */
    private static void draw(Context context, Canvas canvas, RectF bounds, float radius,
                             boolean fillTransparentAware) {
        if (bounds.isEmpty()) return;
        if (fillTransparentAware && CardBackground.hiddenOn(canvas)) return;
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        String finish = finish(prefs);
        boolean customFinish = fillTransparentAware && IPHONE.equals(finish);
        boolean glass = "glass".equals(finish);
        boolean day = ThemeProfiles.day(context);
        if (customFinish || AppStyle.enabled(context)) {
            // iPhone-style cards get a larger minimum corner radius.
            radius = Math.max(radius, Math.min(CarUi.dp(context, 22f), bounds.height() * .32f));
        }
        int fill = CarUi.color("CARD_TOP", 0xff102d34);
        PAINT.setStyle(Paint.Style.FILL);
        int surface = customFinish ? transparentFill(prefs, day) : color(context, fill);
        if (fillTransparentAware) surface = AppearanceProfile.daySurfaceColor(context, surface);
        // Returns after the surface color is worked out but before anything is painted, so
        // transparent canvases get no fill, gleam or outline.
        if (CardStyle.transparent(canvas)) return;
        int background = CardStyle.background(canvas, surface);
        DayReadability.surface(bounds, background);
        PAINT.setColor(background);
        canvas.drawRoundRect(bounds, radius, radius, PAINT);
        if (glass || customFinish) {
            // Scales the unit gradient to the card size and then moves it to the card's corner, so
            // the sheen runs from the top-left of this card.
            GLEAM_MATRIX.setScale(bounds.width(), bounds.height());
            GLEAM_MATRIX.postTranslate(bounds.left, bounds.top);
            LinearGradient gleam = customFinish ? IPHONE_SHEEN
                    : (day ? GLEAM_LIGHT : GLEAM_DARK);
            gleam.setLocalMatrix(GLEAM_MATRIX);
            // An opaque white base lets the shader's own alpha alone set how strong the gleam is.
            PAINT.setColor(0xffffffff);
            PAINT.setShader(gleam);
            canvas.drawRoundRect(bounds, radius, radius, PAINT);
            // Cleared so the outline stroke below is painted in a plain color.
            PAINT.setShader(null);
        }
        // Stored-outline rules apply when the user has saved an outline choice or the finish is
        // IPHONE; otherwise the legacy rules decide.
        boolean storedOutline = fillTransparentAware
                && (prefs.contains(OUTLINE) || customFinish
                || IPHONE.equals(prefs.getString(FINISH, "normal")));
        boolean line = storedOutline
                ? outline(prefs) : legacyOutline(prefs, glass);
        if (line) {
            PAINT.setStyle(Paint.Style.STROKE);
            if (storedOutline) {
                // Width is the density times 1..3dp, capped at a quarter of the shorter side.
                // Insetting by half the width keeps the stroke inside the bounds. At density 2 and
                // thickness 3 this gives 6px, inset 3px.
                float width = Math.min(context.getResources().getDisplayMetrics().density * thickness(prefs),
                        Math.min(bounds.width(), bounds.height()) * .25f);
                float inset = width / 2f;
                INNER.set(bounds);
                INNER.inset(inset, inset);
                PAINT.setStrokeWidth(width);
                PAINT.setColor(day ? 0xc0758388 : 0xe0cad4d9);
                // Shrinks the corner radius by the inset so the stroke follows the fill's curve,
                // never going below zero.
                float innerRadius = Math.max(0f, radius - inset);
                canvas.drawRoundRect(INNER, innerRadius, innerRadius, PAINT);
            } else {
                PAINT.setStrokeWidth(1f);
                PAINT.setColor(glass ? (day ? 0x60749696 : 0x8aa8d9d9)
                        : CarUi.color("CARD_BORDER", 0xff33575c));
                canvas.drawRoundRect(bounds, radius, radius, PAINT);
            }
        }
    }

    // Translucent fill used by the iPhone glass finish, by opacity step and day/night mode.
    static int transparentFill(SharedPreferences prefs, boolean day) {
        int alpha;
        switch (prefs.getString(OPACITY, "balanced")) {
            case "light": alpha = day ? 110 : 51; break;
            case "dark": alpha = day ? 205 : 137; break;
            default: alpha = day ? 158 : 87; break;
        }
        // For example, "balanced" at night gives 87 << 24 | 0x13222d = 0x5713222d.
        return (alpha << 24) | (day ? 0x00eff6f8 : 0x0013222d);
    }
}
