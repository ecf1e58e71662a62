/*
 * A colour picker for the settings screens: a swatch with the colour's hex code, sliders for hue,
 * strength and lightness (and opacity when asked), and a row of preset colours. Every change hands
 * the new colour to the listener at once, so callers preview it live; nothing is stored here. The
 * static builders attach one to an existing screen: hex drives a hex text field, glass reports
 * glass lettering colours, and vehicle adds paint presets that write into the paint's hex field.
 */
package com.brarifen.pro;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

final class ColorEditor extends LinearLayout {
    private static final int[] PRESETS = {0xFFFFFFFF, 0xFFB0BEC5, 0xFFFFC857, 0xFFFF8A3D,
            0xFFE5322D, 0xFFEF6889, 0xFF9749EF, 0xFF2F7BFF, 0xFF08B7D1, 0xFF00C59B};
    /**
     * Factory paint shades offered by vehicle: pearl white, silver, graphite, black, red, blue,
     * green and sand.
     */
    private static final int[] PAINTS = {0xFFEEEDEA, 0xFFA8A8A8, 0xFF5B6066, 0xFF27292C,
            0xFF9E1B22, 0xFF1558A8, 0xFF2E5B3F, 0xFFC8B58E};

    private final IntConsumer listener;
    private final boolean alpha;
    private final float[] hsv = new float[3];
    private final SeekBar[] bars = new SeekBar[4];
    private final TextView[] readouts = new TextView[4];
    private View swatch;
    private TextView code;
    private int opacity;
    /**
     * Raised while the sliders are moved to a colour set from outside, so their listeners do not
     * report it back.
     */
    private boolean syncing;

    /**
     * alpha adds an opacity slider and reports colours with that alpha; without it every colour
     * is opaque.
     */
    ColorEditor(Activity activity, int color, boolean alpha, IntConsumer listener) {
        this(activity, color, alpha, listener, true);
    }

    private ColorEditor(Activity activity, int color, boolean alpha, IntConsumer listener, boolean full) {
        super(activity);
        this.listener = listener;
        this.alpha = alpha;
        setOrientation(VERTICAL);
        setLayoutDirection(CarUi.column(activity).getLayoutDirection());
        setContentDescription("color_editor");
        int pad = CarUi.dp(activity, 10);
        setPadding(pad, CarUi.dp(activity, 6), pad, CarUi.dp(activity, 6));
        if (full) {
            LinearLayout head = row(activity);
            swatch = new View(activity);
            head.addView(swatch, new LayoutParams(CarUi.dp(activity, 40), CarUi.dp(activity, 40)));
            code = CarUi.text(activity, "", 17, true);
            code.setTextDirection(TEXT_DIRECTION_LTR);
            code.setContentDescription("color_editor_hex");
            LayoutParams codeParams = new LayoutParams(0, WRAP_CONTENT, 1);
            codeParams.setMarginStart(CarUi.dp(activity, 12));
            head.addView(code, codeParams);
            addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        slider(activity, 0, CarUi.tr(activity, "اللون", "Hue"), 359);
        slider(activity, 1, CarUi.tr(activity, "قوة اللون", "Color strength"), 100);
        slider(activity, 2, CarUi.tr(activity, "فاتح / غامق", "Light / dark"), 100);
        if (alpha) slider(activity, 3, CarUi.tr(activity, "الظهور", "Opacity"), 100);
        if (full) addView(presets(activity, PRESETS, this::pick), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setColor(color);
    }

    private static LinearLayout row(Context context) {
        LinearLayout row = CarUi.column(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private void slider(Activity activity, int index, String label, int max) {
        LinearLayout line = row(activity);
        line.addView(CarUi.text(activity, label, 15, false), new LayoutParams(0, WRAP_CONTENT, 1));
        readouts[index] = CarUi.text(activity, "", 15, true);
        readouts[index].setTextDirection(TEXT_DIRECTION_LTR);
        line.addView(readouts[index]);
        LayoutParams lineParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lineParams.topMargin = CarUi.dp(activity, 6);
        addView(line, lineParams);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max);
        bar.setContentDescription(label);
        int accent = CarUi.color("BLUE", 0xFF2F7BFF);
        bar.setProgressTintList(ColorStateList.valueOf(accent));
        bar.setThumbTintList(ColorStateList.valueOf(CarUi.color("TEXT", 0xFFFFFFFF)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar source, int progress, boolean user) {
                if (syncing) return;
                if (index == 0) hsv[0] = progress;
                else if (index == 3) opacity = Math.round(progress * 2.55f);
                else hsv[index] = progress / 100f;
                changed();
            }

            @Override public void onStartTrackingTouch(SeekBar source) { }

            @Override public void onStopTrackingTouch(SeekBar source) { }
        });
        bars[index] = bar;
        addView(bar, new LayoutParams(MATCH_PARENT, CarUi.dp(activity, 40)));
    }

    private static LinearLayout presets(Activity activity, int[] colors, IntConsumer chosen) {
        LinearLayout row = row(activity);
        row.setContentDescription("color_editor_presets");
        for (int color : colors) {
            View dot = new View(activity);
            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.OVAL);
            fill.setColor(color);
            fill.setStroke(Math.max(1, CarUi.dp(activity, 1)), CarUi.color("CARD_BORDER", 0xFF1D3944));
            dot.setBackground(fill);
            dot.setContentDescription(format(color));
            dot.setFocusable(true);
            dot.setOnClickListener(ignored -> chosen.accept(color));
            LayoutParams params = new LayoutParams(0, CarUi.dp(activity, 36), 1);
            int gap = CarUi.dp(activity, 3);
            params.setMargins(gap, CarUi.dp(activity, 8), gap, CarUi.dp(activity, 4));
            row.addView(dot, params);
        }
        return row;
    }

    /**
     * The colour as the sliders show it, opaque unless the opacity slider is there.
     */
    int color() {
        return Color.HSVToColor(alpha ? opacity : 0xFF, hsv);
    }

    /**
     * Moves the sliders to color without reporting it.
     */
    void setColor(int color) {
        Color.colorToHSV(color, hsv);
        opacity = alpha ? Color.alpha(color) : 0xFF;
        syncing = true;
        bars[0].setProgress(Math.round(hsv[0]));
        bars[1].setProgress(Math.round(hsv[1] * 100));
        bars[2].setProgress(Math.round(hsv[2] * 100));
        if (alpha) bars[3].setProgress(Math.round(opacity / 2.55f));
        syncing = false;
        show();
    }

    private void pick(int color) {
        setColor(alpha ? (color & 0xFFFFFF) | (opacity << 24) : color);
        listener.accept(color());
    }

    private void changed() {
        show();
        listener.accept(color());
    }

    private void show() {
        readouts[0].setText(Math.round(hsv[0]) + "°");
        readouts[1].setText(Math.round(hsv[1] * 100) + "%");
        readouts[2].setText(Math.round(hsv[2] * 100) + "%");
        if (alpha) readouts[3].setText(Math.round(opacity / 2.55f) + "%");
        if (swatch != null) {
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(CarUi.dp(getContext(), 10));
            fill.setColor(color());
            fill.setStroke(Math.max(1, CarUi.dp(getContext(), 1)), CarUi.color("CARD_BORDER", 0xFF1D3944));
            swatch.setBackground(fill);
            code.setText(format(color()));
        }
    }

    /**
     * "#RRGGBB", alpha dropped, ASCII digits whatever the locale.
     */
    static String format(int color) {
        return String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color);
    }

    /**
     * The opaque colour of "#RRGGBB" or "RRGGBB", or 0 when the text is not one.
     */
    private static int parse(CharSequence value) {
        String text = value.toString().trim();
        if (text.startsWith("#")) text = text.substring(1);
        if (!text.matches("[0-9A-Fa-f]{6}")) return 0;
        return 0xFF000000 | Integer.parseInt(text, 16);
    }

    /**
     * Puts sliders at index in column that write the picked colour into field as "#RRGGBB", where
     * the field's own watcher takes it up. Typing in the field, or a new value set there, moves
     * the sliders in turn.
     */
    static void hex(LinearLayout column, EditText field, int index) {
        int start = parse(field.getText());
        ColorEditor editor = new ColorEditor((Activity) column.getContext(), start == 0 ? Color.WHITE : start,
                false, value -> {
                    if (parse(field.getText()) != value) field.setText(format(value));
                }, false);
        editor.setContentDescription("color_editor_hex_sliders");
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable text) {
                int typed = parse(text);
                if (typed != 0 && typed != editor.color()) editor.setColor(typed);
            }
        });
        column.addView(editor, Math.max(0, Math.min(index, column.getChildCount())),
                new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Adds an editor for the glass lettering colour to parent. The colour is always opaque, which
     * the lettering keeps apart from its preset positions.
     */
    static void glass(Activity activity, LinearLayout parent, int color, IntConsumer chosen) {
        ColorEditor editor = new ColorEditor(activity, color | 0xFF000000, false,
                value -> chosen.accept(value | 0xFF000000));
        editor.setContentDescription("color_editor_glass");
        parent.addView(editor, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Puts a row of factory paint shades at the top of panel; a tap writes the shade into field,
     * whose watcher applies it. Run again, it replaces its earlier row.
     */
    static void vehicle(LinearLayout panel, EditText field) {
        View old = panel.findViewWithTag("vehicle_paint_presets");
        if (old != null) panel.removeView(old);
        LinearLayout row = presets((Activity) panel.getContext(), PAINTS, value -> field.setText(format(value)));
        row.setTag("vehicle_paint_presets");
        panel.addView(row, 0, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
}
