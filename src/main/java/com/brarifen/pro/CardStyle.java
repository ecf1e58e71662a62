/*
 * Restyles dashboard cards while they draw. begin() finds the Profile for a card kind, either the
 * live preview one or one read from the card_style preferences and cached in SAVED. It then pushes
 * a Draw frame onto a fixed four-slot stack, clips and scales the canvas, and returns a token.
 * While the card draws, text(), background(), hidden(), transparent() and tripSurface() consult
 * the top frame, but only when it belongs to the same canvas. end(token) pops the frame and
 * restores the canvas. All state is static and unsynchronized, so begin and end must pair in
 * strictly nested order.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Per-card size, colour and visibility overrides applied while a card draws. */
final class CardStyle {
    /**
     * Prefixed to the card kind and handed to CardQuickSwitch.hit as the target of that card's
     * quick-switch area.
     */
    static final String DIRECT = "card_style:";

    /**
     * Every field's default (100, 0 or -1) means "untouched", and customized() is false exactly
     * when all of them keep it, which makes begin leave the card alone.
     */
    static final class Profile {
        /**
         * Percentage scale of the whole card around its centre; read() clamps it to 75..100.
         */
        int size = 100;
        /**
         * Percentage applied to each drawn text's size; read() clamps it to 75..125.
         */
        int textSize = 100;
        /** 0 keeps the paint's typeface, otherwise index in FONT_ASSETS. */
        int font;
        /** 0 keeps the app foreground, otherwise the chosen text colour. */
        int textColor;
        /**
         * Last result of DayReadability.solve, valid only while cachedSource and cachedPaper still
         * match the current text colour and paper.
         */
        private int readableInk;

        /**
         * 0 means the caller's fallback fill is used; any other ARGB value replaces it, with its
         * alpha later overridden when transparency is set.
         */
        int backgroundColor;
        /** -1 follows global Card Surfaces, 0 hides, 1 shows. */
        int visibility = -1;
        /** 0 opaque to 100 fully transparent; -1 keeps the default alpha. */
        int transparency = -1;
        private int cachedSource;
        private int cachedPaper;
        boolean customized() {
            return size != 100 || textSize != 100 || font != 0
                    || textColor != 0 || backgroundColor != 0
                    || visibility != -1 || transparency != -1;
        }
    }

    /**
     * Index 0 is empty because font 0 means no override; font() strips the leading "assets/" since
     * AssetManager paths are relative to the assets folder.
     */
    private static final String[] FONT_ASSETS = {"", "assets/Tajawal-Regular.ttf", "assets/vip-glass-fonts/amiri.ttf"};

    private static final String STORE = "card_style";
    /**
     * Filled lazily per index; a failed load stores Typeface.DEFAULT so it is not retried on every
     * frame.
     */
    private static final Typeface[] FONT_CACHE = new Typeface[FONT_ASSETS.length];
    /**
     * Profiles by kind, read once on first use and evicted by save() so the next begin rereads
     * them.
     */
    private static final Map<String, Profile> SAVED = new HashMap<>();
    /**
     * Frames are reused rather than allocated per draw; a fifth nested styled card gets token 0
     * and is drawn unstyled.
     */
    private static final Draw[] STACK = {
            new Draw(), new Draw(), new Draw(), new Draw(),
    };
    /**
     * Scratch paint for text(), so the caller's paint is never modified.
     */
    private static final Paint TEXT = new Paint();
    private static final RectF STANDALONE = new RectF();
    private static final Paint PREVIEW_BACKDROP = new Paint();
    /**
     * Preview state is set by preview() and cleared by finishPreview(); while set, the previewed
     * kind draws with previewProfile instead of its saved profile.
     */
    private static String previewKind;
    private static Profile previewProfile;
    private static RectF previewRect;
    private static boolean standalonePreview;
    /**
     * Number of active frames; STACK[depth - 1] is the innermost styled card.
     */
    private static int depth;

    private CardStyle() {
    }

    private static final class Draw {
        Canvas canvas;
        String kind;
        Profile profile;
        Typeface typeface;
        final RectF bounds = new RectF();
        /**
         * Value from canvas.save() taken before clip and scale, so end can undo both at once.
         */
        int savedCount;
        /**
         * Text colour adjusted for readability; 0 means no colour override.
         */
        int ink;
    }

    /** Apply one card's saved or previewed appearance; returns 0 when it was untouched. */
    static int begin(View view, Canvas canvas, RectF bounds, String kind) {
        // Returns 0 without pushing a frame for empty bounds, unsupported kinds or a full stack;
        // end treats 0 as a no-op.
        if (bounds == null || bounds.isEmpty() || !supported(kind) || depth == STACK.length) return 0;
        Draw parent = depth == 0 ? null : STACK[depth - 1];
        // A nested begin for the same kind on the same canvas is ignored, so the card is not
        // clipped and scaled twice.
        if (parent != null && parent.canvas == canvas && parent.kind.equals(kind)) return 0;

        Context c = view.getContext();
        boolean preview = kind.equals(previewKind);
        // preview() empties the rect, so only the first draw of the previewed card records its
        // position, as fractions of the view; bounds 100..300 across a 1000 px wide view give left
        // 0.1 and right 0.3.
        if (preview && view.getWidth() > 0 && view.getHeight() > 0 && previewRect.isEmpty()) {
            previewRect.set(bounds.left / view.getWidth(), bounds.top / view.getHeight(),
                    bounds.right / view.getWidth(), bounds.bottom / view.getHeight());
        }
        boolean snapshot = SettingsDashboardSnapshot.capturing;
        // Quick-switch areas are registered only outside snapshot capture, on DashView, for cards
        // at least 60×32 dp; clock cards need 46 dp of height.
        if (!snapshot && view.getClass().getSimpleName().equals("DashView")
                && bounds.width() >= CarUi.dp(c, 60f) && bounds.height() >= CarUi.dp(c, 32f)
                && (!kind.equals("clock") || bounds.height() >= CarUi.dp(c, 46f))) {
            CardQuickSwitch.hit(view, bounds, DIRECT + kind);
        }
        Profile profile = preview ? previewProfile : SAVED.get(kind);
        if (profile == null) {
            profile = read(c, kind);
            SAVED.put(kind, profile);
        }
        // Uncustomized profiles leave the canvas untouched.
        if (!profile.customized()) return 0;

        // Post-increment: the returned token equals the new depth and is never 0 here.
        Draw draw = STACK[depth++];
        draw.canvas = canvas;
        draw.kind = kind;
        draw.profile = profile;
        draw.bounds.set(bounds);
        draw.typeface = font(c, profile.font);
        draw.ink = readableInk(c, profile);
        draw.savedCount = canvas.save();
        // The clip is applied before the scale, so it keeps the full card bounds while the content
        // shrinks inside it.
        canvas.clipRect(bounds);
        if (profile.size != 100) {
            // size 80 on 200×100 bounds draws the content at 160×80, centred in the card.
            float scale = profile.size / 100f;
            canvas.scale(scale, scale, bounds.centerX(), bounds.centerY());
        }
        return depth;
    }

    /**
     * Only the token's zero-ness is checked; the top frame is always popped, so ends must come in
     * reverse order of their begins.
     */
    static void end(int token) {
        if (token == 0) return;
        Draw draw = STACK[--depth];
        draw.canvas.restoreToCount(draw.savedCount);
        // References are cleared so an idle frame keeps no canvas or profile alive.
        draw.canvas = null;
        draw.kind = null;
        draw.profile = null;
        draw.typeface = null;
    }

    static int background(Canvas canvas, int fallback) {
        Draw draw = draw(canvas);
        // Without a frame for this canvas, the fallback is returned unchanged.
        return draw == null ? fallback : resolveBackground(draw.profile, fallback);
    }

    static boolean transparent(Canvas canvas) {
        Draw draw = draw(canvas);
        // Only exactly 100 counts as fully transparent; lower values still draw a tinted fill.
        return draw != null && draw.profile.transparency == 100;
    }

    static boolean hidden(Canvas canvas, boolean fallback) {
        Draw draw = draw(canvas);
        // visibility 0 hides, 1 shows, and -1 defers to the caller's fallback.
        if (draw != null && draw.profile.visibility != -1) return draw.profile.visibility == 0;
        return fallback;
    }

    static boolean backgroundShown(Context context, String kind, Profile profile) {
        // An explicit visibility wins; otherwise clock reads its unified setting and other kinds a
        // per-kind flag, both defaulting to shown.
        if (profile.visibility != -1) return profile.visibility == 1;
        SharedPreferences prefs = kind.equals("clock")
                ? UnifiedSettings.prefs(context)
                : context.getSharedPreferences("dashboard_card_backgrounds", Context.MODE_PRIVATE);
        String key = kind.equals("clock") ? "clock_card_background" : kind;
        return prefs.getBoolean(key, true);
    }

    static void tripSurface(View view, Canvas canvas, RectF bounds, int edges) {
        Draw draw = draw(canvas);
        // A surface is drawn only when some edge is requested and the profile forces one through
        // visibility 1, a colour, or a transparency.
        if (edges != 0 && draw != null && (draw.profile.visibility == 1
                || draw.profile.backgroundColor != 0 || draw.profile.transparency >= 0)) {
            CardSurfaces.draw(view, canvas, bounds);
        }
    }

    static void text(Canvas canvas, String text, float x, float y, Paint paint) {
        Draw draw = draw(canvas);
        // Fast path: when no text colour, size or font override applies, the caller's paint draws
        // as is.
        if (draw == null || draw.profile.textColor == 0
                && draw.profile.textSize == 100 && draw.typeface == null) {
            canvas.drawText(text, x, y, paint);
            return;
        }
        TEXT.set(paint);
        if (draw.typeface != null) TEXT.setTypeface(draw.typeface);
        // Stroke-style paints and sensor status colours keep their own colour.
        if (draw.ink != 0 && paint.getStyle() != Paint.Style.STROKE
                && !isSensorStatus(draw.kind, paint.getColor())) {
            // Alphas multiply: paint alpha 200 with a text colour alpha of 255 gives 200; a text
            // colour alpha of 128 with paint alpha 255 gives 128.
            int alpha = (paint.getAlpha() * (draw.profile.textColor >>> 24)) / 255;
            TEXT.setColor((alpha << 24) | (draw.ink & 0x00ffffff));
        }
        // A 20 px paint at textSize 125 becomes 25 px.
        float size = paint.getTextSize() * draw.profile.textSize / 100f;
        TEXT.setTextSize(size);
        // Keep the restyled text at most 15% wider than the original.
        float allowed = paint.measureText(text) * 1.15f;
        float measured = TEXT.measureText(text);
        // If the original measures 100 px, the allowed width is 115; a restyled width of 138
        // scales the size by 115/138. An empty string measures 0 and is left alone.
        if (allowed > 0f && measured > allowed) TEXT.setTextSize(TEXT.getTextSize() * allowed / measured);
        canvas.drawText(text, x, y, TEXT);
    }

    private static boolean isSensorStatus(String kind, int color) {
        if (!kind.equals("tpms") && !kind.equals("sensors")) return false;
        // A colour counts as status when the larger of red and green exceeds blue by at least 67:
        // 0xffff4400 gives 255 − 0 and matches, while 0xff808080 gives 0 and does not.
        int strongest = Math.max((color >> 16) & 0xff, (color >> 8) & 0xff);
        return strongest - (color & 0xff) >= 67;
    }
    static int defaultBackground(Context context) {
        SharedPreferences appearance = UnifiedSettings.prefs(context);
        // The iphone_glass finish uses a transparent fill; other finishes use the CARD_TOP colour.
        // Either result is then passed through daySurfaceColor.
        int color = "iphone_glass".equals(CardSurfaces.finish(appearance))
                ? CardSurfaces.transparentFill(appearance, ThemeProfiles.day(context))
                : CardSurfaces.color(context, CarUi.color("CARD_TOP", 0xff102d34));
        return AppearanceProfile.daySurfaceColor(context, color);
    }

    static boolean supported(String kind) {
        // A null kind is mapped to "" and so is unsupported.
        switch (kind == null ? "" : kind) {
            case "clock": case "weather": case "trip": case "full":
            case "next": case "dhikr": case "dhikr_next": case "team":
            case "driving": case "tpms": case "qibla": case "sensors":
                return true;
            default:
                return false;
        }
    }

    private static Draw draw(Canvas canvas) {
        // Only the innermost frame is checked, and only for the same canvas, so drawing into any
        // other canvas gets no styling.
        Draw draw = depth == 0 ? null : STACK[depth - 1];
        return draw != null && draw.canvas == canvas ? draw : null;
    }

    private static Typeface font(Context context, int index) {
        if (index == 0) return null;
        if (FONT_CACHE[index] == null) {
            try {
                FONT_CACHE[index] = Typeface.createFromAsset(
                        context.getAssets(), FONT_ASSETS[index].substring("assets/".length()));
            } catch (RuntimeException missing) {
                FONT_CACHE[index] = Typeface.DEFAULT;
            }
        }
        return FONT_CACHE[index];
    }

    /** Adjusts the chosen text colour to stay readable on the card's background. */
    private static int readableInk(Context context, Profile profile) {
        // 0 tells text() not to recolour.
        if (profile.textColor == 0) return 0;
        int paper = ThemeProfiles.day(context) ? 0xffe8f2ef : 0xff102d34;
        int fill = defaultBackground(context);
        int background = resolveBackground(profile, fill);
        // Blend the card fill over the theme paper to get the colour the text sits on.
        if (profile.visibility != 0) {
            paper = UnifiedSettings.blend(paper, background | 0xff000000,
                    Color.alpha(background) / 255f);
        }
        // A freshly read profile has cachedSource 0 while textColor is nonzero here, so its first
        // call always solves.
        if (profile.cachedSource != profile.textColor || profile.cachedPaper != paper) {
            profile.cachedSource = profile.textColor;
            profile.cachedPaper = paper;
            // The chosen colour is forced opaque and passed to DayReadability.solve with the paper
            // and a target of 4.5.
            profile.readableInk = DayReadability.solve(
                    profile.textColor | 0xff000000, paper, 4.5f);
        }
        return profile.readableInk;
    }

    private static int resolveBackground(Profile profile, int fallback) {
        int color = profile.backgroundColor == 0 ? fallback : profile.backgroundColor;
        if (profile.transparency < 0) return color;
        // transparency 25 gives round(75 × 255 / 100) = round(191.25) = 191 as the alpha.
        int alpha = Math.round((100 - profile.transparency) * 255 / 100f);
        return (alpha << 24) | (color & 0x00ffffff);
    }

    static void save(Context context, String kind, Profile profile) {
        // apply() updates the in-memory preferences immediately and writes to disk later, so the
        // reread after the eviction below already sees the new values.
        prefs(context).edit()
                .putInt(kind + "_size", profile.size)
                .putInt(kind + "_text_size", profile.textSize)
                .putInt(kind + "_font", profile.font)
                .putInt(kind + "_ink", profile.textColor)
                .putInt(kind + "_color", profile.backgroundColor)
                .putInt(kind + "_visible", profile.visibility)
                .putInt(kind + "_transparency", profile.transparency)
                .apply();
        SAVED.remove(kind);
    }

    static Profile read(Context context, String kind) {
        SharedPreferences prefs = prefs(context);
        Profile profile = new Profile();
        // Values are clamped on read to the ranges the UI allows; colours are taken raw.
        profile.size = bound(prefs.getInt(kind + "_size", 100), 75, 100);
        profile.textSize = bound(prefs.getInt(kind + "_text_size", 100), 75, 125);
        profile.font = bound(prefs.getInt(kind + "_font", 0), 0, FONT_ASSETS.length - 1);
        profile.textColor = prefs.getInt(kind + "_ink", 0);
        profile.backgroundColor = prefs.getInt(kind + "_color", 0);
        profile.visibility = bound(prefs.getInt(kind + "_visible", -1), -1, 1);
        profile.transparency = bound(prefs.getInt(kind + "_transparency", -1), -1, 100);
        return profile;
    }

    static int transparency(Context context, Profile profile) {
        // Inverts resolveBackground: alpha 191 gives round(64 × 100 / 255) = 25, so a stored 25
        // round-trips.
        return Math.round((255 - Color.alpha(resolveBackground(profile,
                defaultBackground(context)))) * 100f / 255f);
    }

    /** A transient, unsaved profile shown for one card kind. */
    static void preview(String kind, Profile profile, RectF rect) { preview(kind, profile, rect, false); }

    static void preview(String kind, Profile profile, RectF rect, boolean standalone) {
        previewKind = kind;
        previewProfile = profile;
        previewRect = rect;
        standalonePreview = standalone;
        // The rect must be non-null; it is emptied so begin records where the previewed card is
        // drawn this time.
        previewRect.setEmpty();
    }

    static void completePreview(View view, Canvas canvas) {
        // Runs only for a standalone preview during snapshot capture when no card of that kind
        // recorded a position.
        if (!standalonePreview || previewRect == null || !previewRect.isEmpty() || !SettingsDashboardSnapshot.capturing)
            return;
        float width = view.getWidth(), height = view.getHeight();
        // For a 1000×600 view: w = min(520, 486) = 486 and h = min(306, 349.92) = 306, centred at
        // left 257, top 147.
        float w = Math.min(width * 0.52f, height * 0.81f), h = Math.min(height * 0.51f, w * 0.72f);
        STANDALONE.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        PREVIEW_BACKDROP.setColor(SettingsStyle.base(view.getContext()) | 0xff000000);
        // The backdrop extends 12% of the width and 16% of the height beyond the card on each
        // side.
        canvas.drawRect(STANDALONE.left - w * .12f, STANDALONE.top - h * .16f,
                STANDALONE.right + w * .12f, STANDALONE.bottom + h * .16f, PREVIEW_BACKDROP);
        if ("tpms".equals(previewKind)) { TpmsDashboard.card(view, canvas, STANDALONE, false); return; }
        if ("sensors".equals(previewKind)) {
            // If SensorCard does not draw, the art uses up to six active pins in the set's
            // iteration order, or pins 5, 47 and 66 when none are active, with all readings null.
            if (SensorCard.draw(view, canvas, STANDALONE)) return;
            Set<Integer> active = SensorCard.activePins(view.getContext());
            int[] pins = new int[Math.min(6, active.size())];
            int index = 0;
            for (int pin : active) { if (index == pins.length) break; pins[index++] = pin; }
            if (pins.length == 0) pins = new int[]{5, 47, 66};
            int token = begin(view, canvas, STANDALONE, previewKind);
            // try/finally keeps the frame stack balanced even if drawing throws.
            try { DashboardCardArt.sensors(view.getContext(), canvas, STANDALONE, null, pins,
                    new ObdSession.Reading[pins.length], pins.length); } finally { end(token); }
            return;
        }
        CardPlacement.drawCard(view, canvas, view.getContext(), STANDALONE, previewKind);
    }

    static void finishPreview() { previewKind = null; previewProfile = null; previewRect = null; standalonePreview = false; }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static int bound(int value, int min, int max) {
        // Clamps into [min, max]; bound(130, 75, 125) = 125.
        return Math.max(min, Math.min(max, value));
    }
}
