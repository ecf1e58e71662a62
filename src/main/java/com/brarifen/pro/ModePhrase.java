/*
 * Draws a per-mode phrase on the dashboard, either inside a card or as a block at the top, and
 * builds the settings rows that pick its source, text, font, color and placement. Both drawing
 * paths read the text, typeface and color from shared preferences under keys prefixed with the
 * current mode. They then wrap the text into a centered StaticLayout that shrinks until it fits
 * the available height. Each path caches its last layout in static fields and rebuilds it only
 * when its inputs change. The settings code saves each change and requests a redraw, and the color
 * editor exposes unsaved colors through a static preview map that color() checks before any stored
 * value.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

final class ModePhrase {
    /**
     * Values passed to VipGlassLettering.typeface; the stored font choice is a position in this
     * array, clamped by selection().
     */
    private static final int[] FONTS = {0, 3, 5};
    /**
     * Opaque ARGB presets, used only when custom text is on and no explicit _phrase_argb has been
     * saved; the stored _phrase_color index picks one.
     */
    private static final int[] COLORS = {0xffffffff, 0xffffd180, 0xff9de8d8, 0xff9dd8ff};
    /**
     * Unsaved colors from an open color editor, keyed by mode; color() returns these first so the
     * dashboard shows edits live. They are removed on close, save, cancel or panel detach.
     */
    private static final Map<String, Integer> previewColors = new HashMap<>();
    /**
     * Fill paint reused only for the header's rounded background.
     */
    private static final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cache for cardText: the layout is reused until the wrap width, maximum size, typeface or
     * phrase differ from these stored values, and the paint keeps the last fitted text size.
     */
    private static final TextPaint cardPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static String cardPhrase = "";
    private static StaticLayout cardLayout;
    private static int cardWidth;
    private static float cardSize;
    private static Typeface cardFace;
    /**
     * Cache for headerBlock, keyed also by height because the available height depends on
     * clipBottom.
     */
    private static final TextPaint wrapPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static StaticLayout block;
    private static String last = "";
    private static Typeface lastFace;
    private static int lastHeight;
    private static int lastWidth;
    private static float lastSize;

    /**
     * With an outline requested and a color that is not fully transparent, the layout is drawn
     * twice: first stroked in the outline color with round joins, then filled in the text color on
     * top, so only the glyph edges show the outline. The stroke is 8.5% of the text size clamped
     * to 0.7–2.1 px, so 20 px text gives 1.7 px. The style is set back to FILL before the fill
     * pass.
     */
    private static void drawBlock(Canvas canvas, StaticLayout layout, TextPaint paint, int color,
            boolean outline) {
        if (outline && Color.alpha(color) > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(.7f, Math.min(2.1f, paint.getTextSize() * .085f)));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(DashboardReadability.outline(color));
            layout.draw(canvas);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(color);
        layout.draw(canvas);
    }

    static void cardText(Context context, Canvas canvas, String fallback, float x, float y,
            float radius, float width, int colorRes, boolean important) {
        // The card text may use up to 2.65 × radius in height; the width is truncated to an int
        // and kept at least 1 so the layout builder gets a positive width.
        float height = radius * 2.65f;
        float max = DayReadability.size(radius);
        String value = value(context, fallback);
        Typeface face = face(context);
        int wrap = Math.max(1, (int) width);
        if (cardLayout == null || wrap != cardWidth || max != cardSize || face != cardFace
                || !value.equals(cardPhrase)) {
            cardPaint.setTypeface(face);
            cardLayout = fitBlock(value, cardPaint, wrap, Math.max(1, (int) height), max);
            cardWidth = wrap;
            cardSize = max;
            cardFace = face;
            cardPhrase = value;
        }
        // Centers the block vertically on y, raised by 27% of the maximum text size. The translate
        // puts the layout's left edge half the wrap width left of x, because each line is centered
        // within that width; save/restoreToCount undo the translate.
        float top = y - cardLayout.getHeight() * .5f - max * .27f;
        int save = canvas.save();
        canvas.translate(x - wrap * .5f, top);
        drawBlock(canvas, cardLayout, cardPaint,
                DayReadability.roadInkAt(color(context, colorRes), x, y), true);
        canvas.restoreToCount(save);
    }

    /**
     * Order of precedence: with no mode, the fallback; then an unsaved preview for the mode; then
     * a stored _phrase_argb; otherwise a preset from COLORS when custom text is on, else the
     * fallback. For example, custom text with _phrase_color 2 and no saved ARGB gives 0xff9de8d8.
     */
    static int color(Context context, int fallback) {
        String mode = ModeContent.mode(context);
        if (mode.isEmpty()) return fallback;
        Integer preview = previewColors.get(mode);
        if (preview != null) return preview;
        return prefs(context).getInt(mode + "_phrase_argb",
                custom(context) ? COLORS[selection(context, mode + "_phrase_color", COLORS.length)]
                        : fallback);
    }

    /**
     * True only when a mode is active and its _phrase_source is stored as 1, the "My text" choice
     * in settings.
     */
    private static boolean custom(Context context) {
        String mode = ModeContent.mode(context);
        return !mode.isEmpty() && prefs(context).getInt(mode + "_phrase_source", 0) == 1;
    }

    /**
     * Uses the default bold typeface unless custom text is on or a font has been stored under the
     * key; with an empty mode the key is just "_phrase_font".
     */
    static Typeface face(Context context) {
        String key = ModeContent.mode(context) + "_phrase_font";
        if (!custom(context) && !prefs(context).contains(key))
            return Typeface.DEFAULT_BOLD;
        return VipGlassLettering.typeface(context,
                FONTS[selection(context, key, FONTS.length)]);
    }

    /**
     * Single-line ellipsizing: returns "" for a non-positive width and the value unchanged if it
     * fits. Otherwise it keeps as many leading chars as fit in the width minus the ellipsis width,
     * then appends the ellipsis. Dropping a trailing high surrogate keeps a surrogate pair from
     * being split.
     */
    static String fit(String value, Paint paint, float width) {
        if (width <= 0f) return "";
        if (paint.measureText(value) <= width) return value;
        String ellipsis = "\u2026";
        int count = paint.breakText(value, true,
                Math.max(0f, width - paint.measureText(ellipsis)), null);
        if (count > 0 && Character.isHighSurrogate(value.charAt(count - 1))) count--;
        return value.substring(0, count) + ellipsis;
    }

    /**
     * Shrinks the text until the layout height is at most maxHeight or the size reaches 1. Each
     * step scales the size by the ratio of allowed to actual height, but always by at least 8%:
     * size 30 with a 100-px layout and max 80 gives 30 × .8 = 24, while a 95-px layout gives 30 ×
     * .92 = 27.6. The size strictly falls to a floor of 1, so the loop ends; the paint keeps the
     * final size.
     */
    private static StaticLayout fitBlock(String value, TextPaint paint, int width, int maxHeight,
            float size) {
        while (true) {
            paint.setTextSize(size);
            StaticLayout layout = measure(value, paint, width);
            if (layout.getHeight() <= maxHeight || size <= 1f) return layout;
            size = Math.max(1f, size * Math.min(.92f, maxHeight / (float) layout.getHeight()));
        }
    }

    /**
     * The box top is clamped at 0, and the inset is 10% of the box height above and below. The
     * wrap width loses 30% of the box height, and the height runs from the top to clipBottom minus
     * both insets, so clipBottom rather than boxHeight limits the text. With centerY 60, boxHeight
     * 80 and clipBottom 120: top 20, inset 8, wrapHeight 84.
     */
    static void headerBlock(Context context, Canvas canvas, String source, float x, float centerY,
            float boxWidth, float boxHeight, float radius, float clipBottom) {
        float max = DayReadability.size(radius);
        float top = Math.max(0f, centerY - boxHeight * .5f);
        float inset = boxHeight * .10f;
        int wrapWidth = Math.max(1, (int) (boxWidth - boxHeight * .30f));
        int wrapHeight = Math.max(1, (int) (clipBottom - top - inset * 2f));
        Typeface face = face(context);
        if (block == null || wrapWidth != lastWidth || wrapHeight != lastHeight
                || max != lastSize || face != lastFace || !last.equals(source)) {
            wrapPaint.setTypeface(face);
            block = fitBlock(source, wrapPaint, wrapWidth, wrapHeight, max);
            last = source;
            lastWidth = wrapWidth;
            lastHeight = wrapHeight;
            lastFace = face;
            lastSize = max;
        }
        // Without a background the color goes through roadInk and the text is outlined; with one,
        // the text is drawn plain over a rounded pill.
        boolean background = prefs(context).getBoolean(
                ModeContent.mode(context) + "_header_background",
                false);
        int color = color(context, ThemeProfiles.ink(context));
        if (!background) {
            color = DayReadability.roadInk(color);
        }
        if (background) {
            float width = boxWidth;
            // A single line gets a pill as wide as the line plus 45% of the box height, capped at
            // the box width; several lines use the full box width. The pill is as tall as the
            // layout plus both insets, with corners at 40% of the box height.
            if (block.getLineCount() == 1) {
                width = Math.min(boxWidth,
                        block.getLineWidth(0) + boxHeight * .45f);
            }
            // Dark text (luminance below .18) gets a near-white pill, and light text gets a dark
            // translucent one.
            text.setColor(Color.luminance(color) < .18f
                    ? 0xf5f8fbfc : 0xf008141b);
            canvas.drawRoundRect(x - width * .5f, top,
                    x + width * .5f, top + block.getHeight() + inset * 2f,
                    boxHeight * .4f, boxHeight * .4f, text);
        }
        int save = canvas.save();
        canvas.translate(x - wrapWidth * .5f, top + inset);
        drawBlock(canvas, block, wrapPaint, color, !background);
        canvas.restoreToCount(save);
    }

    /**
     * Each line is centered, font padding is included, and the text direction comes from the first
     * strong character, defaulting to right-to-left.
     */
    private static StaticLayout measure(String value, TextPaint paint, int width) {
        return StaticLayout.Builder.obtain(value, 0, value.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(true)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL).build();
    }

    /**
     * Adds the card position choice only when a mode is active; the three options are stored as
     * 0–2 under _card_alignment, with only the usual save and redraw on change.
     */
    static void placement(Activity activity, LinearLayout parent) {
        String mode = ModeContent.mode(activity);
        if (!mode.isEmpty()) {
            choices(activity, parent, mode + "_card_alignment",
                    tr(activity, "مكان البطاقات", "Card position"),
                    new String[]{
                            tr(activity, "تلقائي", "Auto"),
                            tr(activity, "على الجانبين",
                                    "At sides"),
                            tr(activity, "في المنتصف",
                                    "Centered")},
                    null);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return UnifiedSettings.prefs(context);
    }

    /**
     * Takes 23% of stop capped at 21, raises it to at least start, then caps it at 24% of stop, so
     * the upper cap wins when start is large. With start 10 and stop 200: min(21, 46) = 21,
     * max(10, 21) = 21, min(48, 21) = 21.
     */
    static float sensorLabel(float start, float stop) {
        return Math.min(stop * .24f,
                Math.max(start, Math.min(21f, stop * .23f)));
    }

    /**
     * Clamps the stored int to 0..count-1 so stale or out-of-range preferences cannot index past
     * the arrays; a missing key gives 0.
     */
    private static int selection(Context context, String key, int count) {
        return Math.max(0, Math.min(count - 1, prefs(context).getInt(key, 0)));
    }

    /**
     * Since && binds tighter than ||, all entries are kept when there are at most three or the
     * bounds are at least 100 dp tall and 284 dp wide. Otherwise the view alternates every 6.5 s
     * between entries 0–2 and entries from 3 onward, and the later page is copied in place to the
     * front of both caller arrays. For example, count 5 on the second page gives page 3 and count
     * 2, with entries 3–4 moved to 0–1.
     */
    static int sensorPage(Context context, RectF bounds, int[] key, Object[] reading,
            int count) {
        if (count <= 3 || bounds.height() >= CarUi.dp(context, 100f)
                && bounds.width() >= CarUi.dp(context, 284f)) return count;
        int page = (int) ((SystemClock.uptimeMillis() / 6500L) % 2) * 3;
        count = Math.min(3, count - page);
        if (page != 0) {
            System.arraycopy(key, page, key, 0, count);
            System.arraycopy(reading, page, reading, 0, count);
        }
        return count;
    }

    /**
     * Same clamping as sensorLabel, with 32% of stop capped at 30 and an outer cap of 33% of stop.
     */
    static float sensorValue(float start, float stop) {
        return Math.min(stop * .33f,
                Math.max(start, Math.min(30f, stop * .32f)));
    }

    static void settings(Activity activity, LinearLayout section, String mode) {
        String key = mode + "_phrase";
        LinearLayout phraseGroup = CarUi.column(activity);
        LinearLayout differenceSize = ModeDisplay.sizeControl(activity, mode);
        LinearLayout headerGroup = CarUi.column(activity);
        String headerKey = mode + "_header_background";
        UnifiedSettings.toggle(activity, headerGroup, headerKey,
                tr(activity,
                        "إظهار خلفية النص العلوي",
                        "Show top text background"),
                "text", prefs(activity), headerKey, false,
                SettingsDashboardSnapshot::redraw);
        // "At top" (1) shows the header options and the size control; "Hidden" (2) hides the whole
        // phrase group, which is where both of those are added at the end.
        IntConsumer applyPlacement = value -> {
            headerGroup.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
            phraseGroup.setVisibility(value == 2 ? View.GONE : View.VISIBLE);
            differenceSize.setVisibility(value != 1 ? View.GONE : View.VISIBLE);
        };
        choices(activity, section, mode + "_dua_position",
                tr(activity, "مكان النص", "Text position"),
                new String[]{
                        tr(activity, "داخل البطاقة",
                                "In card"),
                        tr(activity, "أعلى الشاشة",
                                "At top"),
                        tr(activity, "مخفي", "Hidden")},
                applyPlacement);
        // Applies the stored position right away so the initial visibility matches the saved
        // choice.
        applyPlacement.accept(selection(activity, mode + "_dua_position", 3));
        CarUi.add(section, phraseGroup);
        LinearLayout addon = CarUi.column(activity);
        choices(activity, phraseGroup, mode + "_phrase_source",
                tr(activity, "نص الواجهة", "Dashboard text"),
                new String[]{
                        tr(activity, "دعاء تلقائي",
                                "Automatic dua"),
                        tr(activity, "نص أكتبه", "My text")},
                value -> addon.setVisibility(value == 1 ? View.VISIBLE : View.GONE));
        CarUi.add(phraseGroup, addon);
        // The custom text box and its extras show only while the source is 1.
        addon.setVisibility(selection(activity, mode + "_phrase_source", 2) == 1
                ? View.VISIBLE : View.GONE);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextColor(ThemeProfiles.ink(activity));
        input.setHint(tr(activity, "اكتب عبارتك",
                "Enter your text"));
        input.setContentDescription(tr(activity,
                "العبارة المخصصة", "Custom phrase"));
        // Input is limited to 120 chars; it is stored as typed, and value() trims it on read.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        input.setText(prefs(activity).getString(key, ""));
        CarUi.add(addon, input);
        String[] fonts = {tr(activity, "واضح", "Clear"),
                tr(activity, "كوفي", "Kufi"),
                tr(activity, "ناعم", "Soft")};
        LinearLayout fontGroup = choices(activity, phraseGroup, mode + "_phrase_font",
                tr(activity, "الخط", "Font"),
                fonts, null);
        // Font options preview the typed phrase in their own typeface.
        Runnable updateFonts = () -> {
            // An empty sample falls back to the font names. The content description always keeps
            // the font name, and the first FONTS.length children of fontGroup must be TextViews
            // for the cast.
            String sample = input.getText().toString().trim();
            for (int i = 0; i < FONTS.length; i++) {
                TextView option = (TextView) fontGroup.getChildAt(i);
                option.setTypeface(VipGlassLettering.typeface(activity,
                        FONTS[i]));
                option.setText(sample.isEmpty() ? fonts[i] : sample);
                option.setContentDescription(fonts[i]);
                option.setSingleLine(true);
                option.setEllipsize(TextUtils.TruncateAt.END);
            }
        };
        updateFonts.run();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable value) { }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int replacement) { }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int replacement) {
                // Every keystroke saves the raw text, refreshes the font previews and redraws the
                // dashboard.
                String text = value.toString();
                ServiceSettingsUi.save(activity, () -> prefs(activity).edit()
                        .putString(key, text).apply());
                updateFonts.run();
                SettingsDashboardSnapshot.redraw();
            }
        });
        TextView color = ServiceSettingsUi.button(activity,
                tr(activity, "لون النص", "Text color"),
                "phrase_color", false, () -> { });
        CarUi.add(phraseGroup, color);
        LinearLayout panel = CarUi.column(activity);
        CarUi.add(phraseGroup, panel);
        Runnable closePanel = () -> {
            previewColors.remove(mode);
            panel.removeAllViews();
            SettingsDashboardSnapshot.redraw();
        };
        // The button toggles the panel: tapping it while the panel is open closes it and discards
        // the preview.
        color.setOnClickListener(_view -> {
            if (panel.getChildCount() > 0) {
                closePanel.run();
                return;
            }
            // A one-element array lets the lambdas update the working color, which starts from the
            // color currently resolved, including the ink fallback.
            int[] current = {color(activity, ThemeProfiles.ink(activity))};
            panel.addView(new ColorEditor(activity, current[0], true, value -> {
                current[0] = value;
                previewColors.put(mode, value);
                SettingsDashboardSnapshot.redraw();
            }));
            panel.addView(ServiceSettingsUi.button(activity,
                    tr(activity, "حفظ اللون", "Save color"),
                    "phrase_color_save", true, () -> {
                        // Saving writes the ARGB value and then closes the panel, which drops the
                        // preview so the stored value takes over.
                        ServiceSettingsUi.save(activity, () -> prefs(activity).edit()
                                .putInt(mode + "_phrase_argb", current[0]).apply());
                        closePanel.run();
                    }));
            panel.addView(ServiceSettingsUi.button(activity,
                    tr(activity, "إلغاء", "Cancel"),
                    "phrase_color_cancel", false, closePanel));
        });
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) { }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Leaving the screen also clears the preview so an unsaved color does not stay on
                // the dashboard.
                previewColors.remove(mode);
            }
        });
        CarUi.add(phraseGroup, differenceSize);
        CarUi.add(phraseGroup, headerGroup);
    }

    /**
     * Adds a label and an option group. A selection saves the index, calls the optional listener
     * and redraws; the group is returned so callers can restyle its options.
     */
    private static LinearLayout choices(Activity activity, LinearLayout parent, String key,
            String label, String[] values, IntConsumer listener) {
        CarUi.add(parent, UnifiedSettings.text(activity, label, 16, true));
        LinearLayout group = ServiceSettingsUi.choices(activity, key, values,
                selection(activity, key, values.length), value -> {
                    ServiceSettingsUi.save(activity, () -> prefs(activity).edit()
                            .putInt(key, value).apply());
                    if (listener != null) {
                        listener.accept(value);
                    }
                    SettingsDashboardSnapshot.redraw();
                });
        CarUi.add(parent, group);
        return group;
    }

    private static String tr(Context context, String arabic, String english) {
        return CarUi.tr(context, arabic, english);
    }

    /**
     * Returns the fallback unless custom text is on; custom text is trimmed and may be empty.
     */
    static String value(Context context, String fallback) {
        if (!custom(context)) {
            return fallback;
        }
        return prefs(context).getString(ModeContent.mode(context)
                + "_phrase", "").trim();
    }
}
