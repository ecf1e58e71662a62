/*
 * Reads the unified appearance settings from preferences into a Draft and answers UI queries from
 * it. These settings cover text, icon and gauge sizes, text and accent colors, contrast and day
 * surface opacity. The saved Draft is cached process-wide and built lazily on first use. A
 * thread-local preview Draft, set by beginPreview, takes precedence on that thread so unsaved
 * edits can be rendered. endPreview must follow every beginPreview or the thread keeps seeing the
 * draft. Color queries pick the per-theme choice, keep the designed color for INHERIT or AUTO, and
 * otherwise pass the raw color through DayReadability, caching the result in the draft.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

final class AppearanceProfile {
    static final int AUTO = 1;
    static final int INHERIT = 0;

    /**
     * Mutable settings bundle. Size fields are percentages where 0 means inherit. Color fields
     * hold INHERIT, AUTO or a raw RGB value.
     */
    static final class Draft {
        int contrast;
        int dayAccent;
        int dayOpacity;
        int dayText;
        int gauge;
        int icons;
        boolean manualShade;
        int nightAccent;
        int nightText;
        int preset;
        boolean separate;
        int sharedAccent;
        int sharedText;
        int text;
        // Cached readability-corrected colors per slot, reused while the
        // raw color and contrast level stay the same.
        private final int[] rawColor = new int[4];
        /**
         * Slot 0 is the day accent, 1 the night accent, 2 the day text and 3 the night text. Day
         * is not part of the cache key because each slot belongs to one theme. A raw color of 0
         * never reaches the cache, since callers filter INHERIT first.
         */
        private final int[] displayColor = new int[4];
        private final boolean[] highColor = new boolean[4];
    }

    private static final String PREFIX = "unified_appearance_";
    /**
     * Per-thread override consulted before the saved draft, so a preview on one thread does not
     * leak into others.
     */
    private static final ThreadLocal<Draft> PREVIEW = new ThreadLocal<>();
    private static final ThreadLocal<Integer> PREVIEW_THEME = new ThreadLocal<>();
    /**
     * Process-wide cache, filled by current on first use and replaced by save.
     */
    private static volatile Draft saved;

    private AppearanceProfile() {
    }

    /**
     * Accents use a minimum ratio of 3 whatever the contrast setting. INHERIT and AUTO both keep
     * the caller's fallback.
     */
    static int accent(Context context, int fallback) {
        Draft draft = current(context);
        boolean day = ThemeProfiles.day(context);
        int choice = accentChoice(context, day);
        return choice == INHERIT || choice == AUTO
                ? fallback : contrastColor(draft, day ? 0 : 1, choice, day, false, true);
    }

    static int accentChoice(Context context) {
        Draft draft = current(context);
        // When not separate, the shared accent is returned without a theme lookup. Otherwise the
        // private overload still falls back to the shared value when the theme's own value is
        // INHERIT.
        return draft.separate ? accentChoice(context, ThemeProfiles.day(context)) : draft.sharedAccent;
    }

    private static int accentChoice(Context context, boolean day) {
        Draft draft = current(context);
        int separate = day ? draft.dayAccent : draft.nightAccent;
        return !draft.separate || separate == INHERIT ? draft.sharedAccent : separate;
    }

    /**
     * For example, a text size of 112 and a fallback of 20 gives 22.4.
     */
    static float appLabelSize(Context context, float fallback) {
        int size = textSize(context);
        return size == INHERIT ? fallback : fallback * size / 100f;
    }

    /**
     * Preset 0 gives 90/90/80, preset 2 gives 112/112/100, and any other value gives 100/100/94
     * for text, icons and gauge.
     */
    static void applyPreset(Draft draft, int preset) {
        draft.preset = preset;
        draft.text = preset == 0 ? 90 : preset == 2 ? 112 : 100;
        draft.icons = preset == 0 ? 90 : preset == 2 ? 112 : 100;
        draft.gauge = preset == 0 ? 80 : preset == 2 ? 100 : 94;
    }

    static void beginPreview(Draft draft, int theme) {
        PREVIEW.set(draft);
        PREVIEW_THEME.set(theme);
    }

    /**
     * Recomputes only when the raw color or the high-contrast flag differs from the slot's cache.
     * Alpha is forced opaque before solving, and the required ratio is 3 for accents, 7 under high
     * contrast and 4.5 otherwise.
     */
    private static int contrastColor(Draft draft, int slot, int rawColor, boolean day,
            boolean screenHigh, boolean accent) {
        if (draft.rawColor[slot] != rawColor || draft.highColor[slot] != screenHigh) {
            draft.rawColor[slot] = rawColor;
            draft.highColor[slot] = screenHigh;
            draft.displayColor[slot] = DayReadability.solve(0xff000000 | rawColor,
                    day ? 0xffedf5f4 : 0xff102b32,
                    accent ? 3f : screenHigh ? 7f : 4.5f);
        }
        return draft.displayColor[slot];
    }

    /**
     * Lookup order is the thread preview, then the cached saved draft, then a fresh read that also
     * fills the cache.
     */
    private static Draft current(Context context) {
        Draft preview = PREVIEW.get();
        if (preview != null) return preview;
        Draft s = saved;
        if (s != null) return s;
        return saved = read(context);
    }

    /**
     * Only day mode below 100% opacity changes alpha, rounding to the nearest value. For example,
     * alpha 255 at 90 gives (22950 + 50) / 100 = 230. read clamps opacity to 82..100, but a
     * preview draft is not clamped.
     */
    static int daySurfaceAlpha(Context context, int alpha) {
        int opacity = current(context).dayOpacity;
        return opacity >= 100 || !ThemeProfiles.day(context)
                ? alpha : (alpha * opacity + 50) / 100;
    }

    static int daySurfaceColor(Context context, int color) {
        // Replaces only the alpha byte and keeps the RGB bits.
        return (daySurfaceAlpha(context, Color.alpha(color)) << 24)
                | (0xffffff & color);
    }

    /**
     * Reports the preset only while all three sizes still match its values. Preset 2 with text
     * edited to 110 shows as -1.
     */
    static int displayedPreset(Draft draft) {
        if (draft.preset < 0) return -1;
        Draft expected = new Draft();
        applyPreset(expected, draft.preset);
        return draft.text == expected.text
                && draft.icons == expected.icons
                && draft.gauge == expected.gauge ? draft.preset : -1;
    }

    static void endPreview() {
        PREVIEW.remove();
        PREVIEW_THEME.remove();
    }

    static boolean fixedGaugeShade(Context context) {
        return DayContrast.fixed(context) && !current(context).manualShade;
    }

    static int gaugeSize(View body) {
        return current(body.getContext()).gauge;
    }

    /**
     * Contrast 0 follows the vehicle flag and 2 forces high. AUTO, which resetColors sets, and any
     * other value mean not high.
     */
    static boolean highContrast(Context context, boolean vehicle) {
        int contrast = current(context).contrast;
        return contrast == 0 ? vehicle : contrast == 2;
    }

    static float iconScale(Context context) {
        int icons = current(context).icons;
        // 0 means unscaled. Other values are clamped to 80..115, so 120 gives 1.15 and 50 gives
        // 0.8.
        return icons == 0 ? 1f : Math.max(80, Math.min(115, icons)) / 100f;
    }

    /** Menu label scale relative to the unified scale; 1 when the size is inherited. */
    static float menuFontScale(int size, float unifiedScale) {
        // For example, size 110 with a unified scale of 1.1 gives 1.0.
        return size == INHERIT ? 1f : size / (unifiedScale * 100f);
    }

    static int menuInk(Context context, int designedInk) {
        Draft draft = current(context);
        // Shared INHERIT or AUTO without separate colors skips the theme lookup entirely.
        if (!draft.separate && draft.sharedText <= 1) return designedInk;
        boolean day = ThemeProfiles.day(context);
        int choice = textChoice(context, day);
        return choice == INHERIT || choice == AUTO
                ? designedInk : contrastColor(draft, day ? 2 : 3, choice, day,
                        highContrast(context, false), false);
    }

    static int preset(Context context) {
        return current(context).preset;
    }

    /**
     * -1 when no preview theme is set on this thread.
     */
    static int previewTheme() {
        Integer theme = PREVIEW_THEME.get();
        return theme == null ? -1 : theme;
    }

    /**
     * Missing keys yield preset -1, sizes 0 and colors INHERIT. Day opacity is clamped to 82..100
     * whatever was stored.
     */
    static Draft read(Context context) {
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        Draft draft = new Draft();
        draft.preset = prefs.getInt(PREFIX + "preset", -1);
        draft.text = prefs.getInt(PREFIX + "size_text", 0);
        draft.icons = prefs.getInt(PREFIX + "size_icons", 0);
        draft.gauge = prefs.getInt(PREFIX + "size_gauge", 0);
        draft.sharedText = prefs.getInt(PREFIX + "text", INHERIT);
        draft.sharedAccent = prefs.getInt(PREFIX + "accent", INHERIT);
        draft.dayText = prefs.getInt(PREFIX + "day_text", INHERIT);
        draft.nightText = prefs.getInt(PREFIX + "night_text", INHERIT);
        draft.dayAccent = prefs.getInt(PREFIX + "day_accent", INHERIT);
        draft.nightAccent = prefs.getInt(PREFIX + "night_accent", INHERIT);
        draft.contrast = prefs.getInt(PREFIX + "contrast", INHERIT);
        draft.dayOpacity = Math.max(82,
                Math.min(100, prefs.getInt(PREFIX + "day_opacity", 100)));
        draft.separate = prefs.getBoolean(PREFIX + "separate", false);
        draft.manualShade = prefs.getBoolean(PREFIX + "manual_shade", false);
        return draft;
    }

    /**
     * Shared colors become AUTO rather than INHERIT. Both keep the designed colors in accent and
     * menuInk.
     */
    static void resetColors(Draft draft) {
        draft.sharedText = AUTO;
        draft.sharedAccent = AUTO;
        draft.dayText = INHERIT;
        draft.nightText = INHERIT;
        draft.dayAccent = INHERIT;
        draft.nightAccent = INHERIT;
        draft.separate = false;
        draft.contrast = AUTO;
    }

    static void resetSizes(Draft draft) {
        draft.text = INHERIT;
        draft.icons = INHERIT;
        draft.gauge = INHERIT;
        draft.preset = -1;
    }

    static void save(Context context, Draft draft) {
        UnifiedSettings.prefs(context)
                .edit()
                .putInt(PREFIX + "preset", draft.preset)
                .putInt(PREFIX + "size_text", draft.text)
                .putInt(PREFIX + "size_icons", draft.icons)
                .putInt(PREFIX + "size_gauge", draft.gauge)
                .putInt(PREFIX + "text", draft.sharedText)
                .putInt(PREFIX + "accent", draft.sharedAccent)
                .putInt(PREFIX + "day_text", draft.dayText)
                .putInt(PREFIX + "night_text", draft.nightText)
                .putInt(PREFIX + "day_accent", draft.dayAccent)
                .putInt(PREFIX + "night_accent", draft.nightAccent)
                .putInt(PREFIX + "contrast", draft.contrast)
                .putInt(PREFIX + "day_opacity", draft.dayOpacity)
                .putBoolean(PREFIX + "separate", draft.separate)
                .putBoolean(PREFIX + "manual_shade", draft.manualShade)
                .apply();
        // Rereading replaces the cache, so later callers see the new values with opacity clamped
        // as read does.
        saved = read(context);
    }

    static void scaleIcon(View icon) {
        float scale = iconScale(icon.getContext());
        icon.setScaleX(scale);
        icon.setScaleY(scale);
    }

    static int textChoice(Context context, boolean day) {
        Draft draft = current(context);
        int separate = day ? draft.dayText : draft.nightText;
        // Same fallback as accentChoice: shared text unless separate is on and the theme value is
        // not INHERIT.
        return !draft.separate || separate == INHERIT ? draft.sharedText : separate;
    }

    static int textSize(Context context) {
        return current(context).text;
    }
}
