/*
 * Scales text sizes and adjusts ink colours for readability while a view draws, keeping all state
 * per thread. begin combines the day/night theme, the appearance profile and either the stored
 * preferences or a preview Appearance into a Frame, reusing the cached one when nothing changed,
 * and makes it current. Drawing code then registers surfaces and asks for sizes and inks; ink
 * picks an authored colour and blends it toward black or white until it reaches a contrast target
 * against a fixed dark or light backdrop, memoising results in the frame. end must receive the
 * value begin returned, on the same thread.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Per-draw readability transaction.
 *
 * <p>A frame is opened with {@link #begin(View)} and closed with {@link #end(Frame)}.  While it is
 * open, text sizes are scaled and ink colours are resolved against the registered surfaces so that
 * they reach a minimum contrast; resolved colours are cached per frame.
 */
final class DayReadability {
    /**
     * Dark ink given to near-grey sources on light backgrounds; LIGHT_INK is its counterpart on
     * dark ones.
     */
    static final int DEFAULT_COLOR = 0xFF17353E;
    private static final int LIGHT_INK = 0xFFF4FBFA;
    /**
     * Constant dark and light backdrops: surfaces are composited over them and contrast is
     * measured against them.
     */
    private static final int ROAD = 0xFF233645;
    private static final int PAPER = 0xFFCBDAD9;

    /**
     * Percentages of the authored size: 100 means unscaled, because Frame.scale is size / 100.
     */
    static final int MIN_SIZE = 90;
    static final int MAX_SIZE = 115;
    private static final String SIZE = "day_contrast_text_size";
    private static final String INK = "day_contrast_text_color";

    /**
     * PREVIEW overrides stored settings while set; CURRENT is the active frame, and null means
     * every call returns its input unchanged; CACHE keeps the last frame so passes with the same
     * settings reuse its colour caches.
     */
    private static final ThreadLocal<Appearance> PREVIEW = new ThreadLocal<>();
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Frame> CACHE = new ThreadLocal<>();

    static final class Appearance {
        int size;
        int color;
        boolean high;
        Appearance(int size, int color, boolean high) {
            this.size = size;
            this.color = color;
            this.high = high;
        }
    }

    static final class Frame {
        final float scale;
        final int size;
        final int color;
        final boolean high;
        final boolean track;
        final boolean day;
        /**
         * dark holds colours solved for dark backgrounds (against ROAD) and light those solved
         * against PAPER, each keyed by authored colour.
         */
        final SparseIntArray dark = new SparseIntArray();
        final SparseIntArray light = new SparseIntArray();
        /**
         * Fixed capacity: the RectFs are allocated once and reused across passes, and
         * registrations beyond 20 are ignored.
         */
        final RectF[] surfaces = new RectF[20];
        final boolean[] surfaceDark = new boolean[surfaces.length];
        int surfaceCount;

        Frame(int size, int color, boolean high, boolean track, boolean day) {
            this.size = size;
            this.color = color;
            this.high = high;
            this.track = track;
            this.day = day;
            scale = size / 100f;
            for (int i = 0; i < surfaces.length; i++) surfaces[i] = new RectF();
        }
    }

    /**
     * A stored day size wins; otherwise the legacy preset 0/1/2 maps to 90/100/110, e.g. preset 2
     * with nothing stored gives 110, and the result is clamped to 90..115. An ink of 0 means no
     * chosen colour.
     */
    static Appearance saved(Context context, boolean highContrast) {
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        int text = prefs.getInt("text_size", 1);
        int legacy = text == 0 ? 90 : text == 2 ? 110 : 100;
        return new Appearance(Math.max(MIN_SIZE, Math.min(MAX_SIZE, prefs.getInt(SIZE, legacy))),
                prefs.getInt(INK, 0), highContrast);
    }

    /**
     * Only size and colour are stored here; the high-contrast flag is not.
     */
    static void save(Context context, Appearance appearance) {
        UnifiedSettings.prefs(context).edit()
                .putInt(SIZE, appearance.size)
                .putInt(INK, appearance.color)
                .apply();
    }

    /** Hides the legacy text-size row together with its preceding label. */
    static void hideLegacySize(LinearLayout layout, View row, String key) {
        // Only the exact key "text_size_" is handled. The label is hidden only when the row is a
        // GridLayout with a TextView directly before it; i > 0 also excludes a row that is not a
        // child (index -1).
        if (!"text_size_".equals(key)) return;
        row.setVisibility(View.GONE);
        int i = layout.indexOfChild(row);
        if (i > 0 && row instanceof GridLayout
                && layout.getChildAt(i - 1) instanceof TextView) {
            layout.getChildAt(i - 1).setVisibility(View.GONE);
        }
    }

    static void preview(Appearance appearance) {
        if (appearance == null) PREVIEW.remove();
        else PREVIEW.set(appearance);
    }

    static boolean active() {
        return CURRENT.get() != null;
    }

    /** Returns the previously active frame so a nested pass can restore it with {@link #end(Frame)}. */
    static Frame begin(View v) {
        // Captured before anything changes so a nested pass can hand it to end and restore the
        // outer frame.
        Frame previous = CURRENT.get();
        Context c = v.getContext();
        boolean day = ThemeProfiles.day(c);
        int profileSize = AppearanceProfile.textSize(c);
        int profileColor = AppearanceProfile.textChoice(c, day);
        boolean profileContrast = AppearanceProfile.highContrast(c, false);
        /* Night without any profile override stays untouched. */
        if (!day && profileSize == 0 && profileColor <= 1 && !profileContrast) {
            // Even inside an outer pass this clears the active frame, so drawing until end is
            // unadjusted.
            CURRENT.remove();
            return previous;
        }
        SharedPreferences prefs = UnifiedSettings.prefs(c);
        Appearance a = PREVIEW.get();
        int textPreset = prefs.getInt("text_size", 1);
        int dayFallback = textPreset == 0 ? 90 : textPreset == 2 ? 110 : 100;
        int size = a == null ? prefs.getInt(SIZE, dayFallback) : a.size;
        int color = a == null ? prefs.getInt(INK, 0) : a.color;
        boolean high = a == null ? prefs.getBoolean("day_contrast_high", false) : a.high;
        // Without a profile size, night ignores the stored day size and uses 100.
        size = profileSize != 0 ? profileSize : day ? size : 100;
        // A profile colour of 1 resets to the default ink (0), which is also why values up to 1
        // count as no override above; night drops the stored day colour.
        color = profileColor != 0 ? (profileColor == 1 ? 0 : profileColor)
                : day ? color : 0;
        // The stored flag only counts by day and is passed to the profile as its fallback.
        high = AppearanceProfile.highContrast(c, day && high);
        // The floor drops to 85 when the profile sets the size; the ceiling is 108 on views
        // shorter than 420dp, e.g. a profile size of 120 on a 400dp-tall view becomes 108.
        int minimum = profileSize != 0 ? 85 : MIN_SIZE;
        int maxSize = v.getHeight() < CarUi.dp(c, 420f)
                ? 108 : MAX_SIZE;
        size = Math.max(minimum, Math.min(maxSize, size));
        boolean track = day && "sport".equals(prefs.getString("style", ""));
        Frame f = CACHE.get();
        // Any settings change discards the cached frame together with its colour caches.
        if (f == null || f.size != size || f.color != color || f.high != high || f.track != track
                || f.day != day) {
            f = new Frame(size, color, high, track, day);
            CACHE.set(f);
        }
        // Surfaces are per pass, while colour caches persist across passes.
        f.surfaceCount = 0;
        CURRENT.set(f);
        return previous;
    }

    static void end(Frame previous) {
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }

    /**
     * For example, 20px at size 110 becomes 22px.
     */
    static float size(float px) {
        Frame f = CURRENT.get();
        return f == null ? px : px * f.scale;
    }

    /**
     * The scale is capped at 1.04, so 20px at size 115 becomes 20.8px.
     */
    static float dockSize(float px) {
        Frame f = CURRENT.get();
        return f == null ? px : px * Math.min(f.scale, 1.04f);
    }

    /** Registers a surface colour so later ink lookups inside its bounds know whether it is dark. */
    static void surface(RectF bounds, int argb) {
        // Ignored when no frame is open, capacity is reached, the bounds are empty or the colour
        // is fully transparent.
        Frame f = CURRENT.get();
        if (f == null || f.surfaceCount == f.surfaces.length || bounds.isEmpty()
                || Color.alpha(argb) == 0) return;
        /* The surface is composited over the mode's constant backdrop. */
        int backdrop = f.track || !f.day ? ROAD : PAPER;
        // Alpha 255 gives t = 1, so an opaque surface keeps its own colour.
        int effective = blend(backdrop, argb, Color.alpha(argb) / 255f);
        int index = f.surfaceCount++;
        f.surfaces[index].set(bounds);
        f.surfaceDark[index] = Color.luminance(effective) < .18f;
    }

    private static boolean darkAt(Frame f, float x, float y) {
        // Searches newest first so a later, overlapping surface wins; NaN coordinates match none.
        for (int i = f.surfaceCount - 1; i >= 0; i--) {
            if (f.surfaces[i].contains(x, y))
                return f.surfaceDark[i];
        }
        /* Without a registered surface only a non-sport Day frame counts as light. */
        return f.track || !f.day;
    }

    private static float contrast(float a, float b) {
        float light = Math.max(a, b);
        float dark = Math.min(a, b);
        // Contrast ratio of two relative luminances, from 1 to 21; black on white gives 1.05 / .05
        // = 21.
        return (light + .05f) / (dark + .05f);
    }

    /** Blends toward black or white only as far as needed to reach the target contrast. */
    static int solve(int requested, int backdrop, float target) {
        float bg = Color.luminance(backdrop);
        float current = contrast(Color.luminance(requested), bg);
        // A colour that already passes is returned unchanged, alpha included.
        if (current >= target) return requested;

        float black = contrast(0f, bg);
        float white = contrast(1f, bg);
        // Blends toward whichever of black or white contrasts more with the backdrop.
        int anchor = black >= white ? 0xFF000000 : 0xFFFFFFFF;
        float low = 0f, high = 1f, mid;
        // Eight bisection steps find the blend fraction to within 1/256; high always holds a
        // fraction that passes, or 1, which yields the pure anchor even if that still misses the
        // target.
        for (int i = 0; i < 8; i++) {
            mid = (low + high) * .5f;
            int c = blend(requested, anchor, mid);
            if (contrast(Color.luminance(c), bg) >= target) high = mid;
            else low = mid;
        }
        return blend(requested, anchor, high);
    }

    private static int ink(int source, boolean darkBackground, boolean useCardColor) {
        Frame f = CURRENT.get();
        if (f == null || Color.alpha(source) == 0) return source;
        // Forced opaque, so contrast and caching use the full colour.
        int rgb = 0xFF000000 | source;
        int spread = Math.max(Color.red(rgb), Math.max(Color.green(rgb), Color.blue(rgb)))
                - Math.min(Color.red(rgb), Math.min(Color.green(rgb), Color.blue(rgb)));
        // Spread is the largest minus the smallest channel; a grey such as 0xFF808080 has spread
        // 0.
        boolean neutral = spread <= 55;
        // At night only neutral card text changes, and only when a colour is chosen or high
        // contrast is on.
        if (!f.day && (!useCardColor || !neutral || f.color == 0 && !f.high))
            return source;
        // Night is always treated as a dark background.
        boolean light = darkBackground || !f.day;
        /* Near-grey sources (channel spread of at most 55) take the chosen card colour or the
         * default light/dark ink. */
        int authored = useCardColor && neutral && f.color != 0 ? f.color
                : neutral ? (light ? LIGHT_INK : DEFAULT_COLOR) : rgb;
        /* This accent gets a fixed dark replacement on light backgrounds. */
        if ((source & 0x00FFFFFF) == 0x4F9DFF && !light) authored = 0xFF124F84;
        SparseIntArray cache = light ? f.dark : f.light;
        int at = cache.indexOfKey(authored);
        if (at >= 0) return cache.valueAt(at);
        // The target is 7 in high contrast, otherwise 5.2.
        float minimum = f.high ? 7f : 5.2f;
        int solved = solve(authored, light ? ROAD : PAPER, minimum);
        // The whole cache is dropped once it holds 48 entries, which bounds its size.
        if (cache.size() >= 48) cache.clear();
        cache.put(authored, solved);
        return solved;
    }

    /**
     * Icon inks use no card colour; without a position the background counts as light except at
     * night.
     */
    static int iconInk(int source) {
        return ink(source, false, false);
    }

    static int panelInk(int source) {
        return ink(source, false, true);
    }

    /**
     * These position-aware variants look up the registered surface under the point.
     */
    static int iconAt(int source, float x, float y) {
        Frame f = CURRENT.get();
        if (f == null) return source;
        return ink(source, darkAt(f, x, y), false);
    }

    static int cardInkAt(int color, float x, float y) {
        Frame f = CURRENT.get();
        if (f == null) return color;
        return ink(color, darkAt(f, x, y), true);
    }

    /** Contextual colour for speed and meter text. */
    static int roadInk(int source) {
        return roadInkAt(source, Float.NaN, Float.NaN);
    }

    static int roadInkAt(int source, float x, float y) {
        Frame f = CURRENT.get();
        if (f == null) return source;
        int gauge = DayContrast.gaugeInk(0);
        // A non-zero gauge ink takes precedence, and the background counts as dark when that ink's
        // luminance exceeds .5.
        if (gauge != 0) return ink(source, Color.luminance(gauge) > .5f, true);
        return ink(source, darkAt(f, x, y), true);
    }

    /** Paints a road-glance label with its contextual ink, restoring the paint afterwards. */
    static void drawRoad(Canvas canvas, String text, float x, float y, Paint paint) {
        if (!active() || paint.getAlpha() == 0) {
            CardStyle.text(canvas, text, x, y, paint);
            return;
        }
        // Kept so the caller's paint comes back with its own colour.
        int previous = paint.getColor();
        int color = roadInkAt(previous, x, y);
        paint.setColor(color);
        if (CURRENT.get().track) {
            boolean lightText = Color.luminance(color) > .5f;
            // Sport frames add a halo at 6% of text size, capped at 1.8px, e.g. 1.2px for 20px
            // text, dark behind light text and light behind dark text.
            paint.setShadowLayer(Math.min(1.8f, paint.getTextSize() * .06f), 0, 0,
                    lightText ? 0xD905171D : 0xE8F8FBFA);
        }
        CardStyle.text(canvas, text, x, y, paint);
        // Cleared unconditionally, so any shadow the caller had set is removed too.
        paint.clearShadowLayer();
        paint.setColor(previous);
    }

    /**
     * Per-channel linear interpolation: t = 0 gives a, t = 1 gives b, and the result is always
     * opaque regardless of input alpha.
     */
    private static int blend(int a, int b, float t) {
        int r = Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.rgb(r, g, bl);
    }

    private DayReadability() {}
}
