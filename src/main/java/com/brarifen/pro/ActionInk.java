/*
 * Adds press feedback to ordinary views, list selectors and hand-drawn dashboard cards, tinted
 * with the app accent. bind and list wrap the foreground or selector that is already set in an
 * InkLayer, so the old drawable still shows. A second call sees the InkLayer and does nothing.
 * reduced chooses between an animated RippleDrawable and a static pressed-state shape. dashboard
 * makes the same choice when drawing with a Canvas.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

/**
 * Press feedback for tappable surfaces: a ripple, or a static pressed state when motion is reduced.
 */
public final class ActionInk {
    /**
     * One path is shared by every dashboard call, so it is reset and rebuilt from the given card
     * each time.
     */
    private static final Path dashClip = new Path();

    private ActionInk() {
    }

    public static void bind(View view) {
        // These widgets are left without an ink foreground.
        if (view instanceof Switch || view instanceof EditText || view instanceof SeekBar) return;
        Drawable old = view.getForeground();
        if (old instanceof InkLayer) return;

        Context context = view.getContext();
        boolean styled = AppStyle.enabled(context);
        float radius = CarUi.dp(context, styled ? 26f : 8f);
        // A rounded background's own corner radius replaces the default, so the ink follows the
        // visible outline.
        if (view.getBackground() instanceof GradientDrawable) {
            radius = ((GradientDrawable) view.getBackground()).getCornerRadius();
        }
        // Keeps the accent's RGB and forces the alpha to 0x46, whatever alpha the accent had.
        int color = (AppStyle.accent(context) & 0x00ffffff) | 0x46000000;
        Drawable ink = reduced(context)
                ? state(radius, color) : new RippleDrawable(
                        ColorStateList.valueOf(color), null, shape(radius, 0xffffffff));
        view.setForeground(new InkLayer(old, ink));
    }

    /** Draws a dashboard card's press highlight, clipped to the card's rounded bounds. */
    public static void dashboard(View view, Canvas canvas, RectF card, float radius, Paint paint) {
        // The paint's alpha drives the highlight: an alpha of 46 or more gives full progress, 23
        // gives 0.5, and 0 draws nothing.
        float progress = Math.min(1f, paint.getAlpha() / 46f);
        if (progress <= 0f) return;
        // With reduced motion, in-between values are dropped: full highlight while pressed, none
        // otherwise.
        if (reduced(view.getContext())) progress = view.isPressed() ? 1f : 0f;
        if (progress <= 0f) return;

        canvas.save();
        dashClip.reset();
        dashClip.addRoundRect(card, radius, radius, Path.Direction.CW);
        canvas.clipPath(dashClip);
        int old = paint.getColor();
        if (!AppStyle.enabled(view.getContext())) {
            canvas.drawRoundRect(card, radius, radius, paint);
        } else {
            // Alpha rises with progress up to 65; progress 0.5 gives round(32.5) = 33. The
            // caller's color is put back after drawing.
            paint.setColor((AppStyle.accent(view.getContext()) & 0x00ffffff)
                    | (Math.round(65f * progress) << 24));
            // Half the diagonal reaches the corners from the center, so at progress 1 the circle
            // covers the whole clipped card.
            float reach = (float) Math.hypot(card.width(), card.height()) * 0.5f * progress;
            canvas.drawCircle(card.centerX(), card.centerY(), reach, paint);
            paint.setColor(old);
        }
        canvas.restore();
    }

    public static void list(AbsListView list) {
        Drawable old = list.getSelector();
        if (old instanceof InkLayer) return;
        int color = (AppStyle.accent(list.getContext()) & 0x00ffffff) | 0x46000000;
        GradientDrawable mask = shape(CarUi.dp(list.getContext(), 12f), 0xffffffff);
        Drawable ink;
        if (reduced(list.getContext())) {
            // Unlike state(), this needs only the pressed state, not enabled as well.
            StateListDrawable pressed = new StateListDrawable();
            pressed.addState(new int[]{android.R.attr.state_pressed},
                    shape(CarUi.dp(list.getContext(), 12f), color));
            ink = pressed;
        } else {
            ink = new RippleDrawable(ColorStateList.valueOf(color), null, mask);
        }
        list.setSelector(new InkLayer(old, ink));
    }

    static boolean reduced(Context context) {
        return UnifiedSettings.prefs(context).getBoolean("reduce_motion", false)
                || Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /**
     * Matches only when the view is both enabled and pressed; in any other state nothing is drawn.
     */
    private static StateListDrawable state(float radius, int color) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                shape(radius, color));
        return drawable;
    }

    private static GradientDrawable shape(float radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    // Keeps the original drawable, if any, beneath the ink layer.
    private static final class InkLayer extends LayerDrawable {
        InkLayer(Drawable base, Drawable ripple) {
            super(base == null ? new Drawable[]{ripple} : new Drawable[]{base, ripple});
            // Stack mode keeps the ink at the base's full bounds instead of insetting it by the
            // base's padding.
            setPaddingMode(PADDING_MODE_STACK);
        }
    }
}
