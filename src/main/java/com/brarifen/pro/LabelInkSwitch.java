/*
 * Draws a custom pill track, an accent fill and a squashing oval thumb over a stock Switch whose
 * own track and thumb drawables are made fully transparent. One float, value, drives all of the
 * drawing. setChecked moves value toward the new state with a ValueAnimator, or sets it at once
 * when the view is detached or hidden, or when ActionInk.reduced returns true.
 * onDetachedFromWindow snaps value to the checked state. The space key is handled here, so
 * releasing it clicks the switch.
 */
package com.brarifen.pro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.Switch;

public class LabelInkSwitch extends Switch {
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private ValueAnimator animator;
    /**
     * Drawing progress: 0 when unchecked and 1 when checked, with values in between only while an
     * animation runs.
     */
    private float value;

    public LabelInkSwitch(Context context) {
        super(context);
        value = isChecked() ? 1f : 0f;
    }

    @Override protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        // Snapping value here means a view reattached after a cancelled animation draws its final
        // state rather than a stale midpoint.
        value = isChecked() ? 1f : 0f;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        Drawable track = getTrackDrawable();
        Drawable thumb = getThumbDrawable();
        if (track == null || thumb == null) { super.onDraw(canvas); return; }
        // mutate keeps the alpha change out of other users of the same drawable state;
        // super.onDraw still places both drawables, whose bounds are read below, but they paint
        // nothing visible.
        if (track.getAlpha() != 0) track.mutate().setAlpha(0);
        if (thumb.getAlpha() != 0) thumb.mutate().setAlpha(0);
        super.onDraw(canvas);
        Rect bounds = track.getBounds();
        float centerY = bounds.exactCenterY();
        // Height is capped at 0.52 of the width so the pill stays oblong; bounds of 100x60 give
        // height 52 and radius 26.
        float height = Math.min(bounds.height(), bounds.width() * 0.52f);
        float radius = height * 0.5f;
        if (radius <= 0f) return;
        float left = bounds.left, top = centerY - radius, right = bounds.right, bottom = centerY + radius;
        float rtlValue = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1f - value : value;
        float xMin = left + radius;
        float xMax = left + bounds.width() - radius;
        // x moves between the centres of the two end caps; with left 0, width 100 and radius 26, a
        // value of 0.5 gives 26 + 48*0.5 = 50.
        float x = xMin + (xMax - xMin) * rtlValue;
        boolean light = ThemeProfiles.day(getContext());
        brush.setColor(light ? 0xFFCCDCD9 : 0xFF29464C);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, brush);
        canvas.save();
        clip.reset();
        clip.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW);
        // The clip keeps the growing fill circle inside the pill.
        canvas.clipPath(clip);
        brush.setColor(isEnabled() ? AppStyle.accent(getContext()) : 0xFF557270);
        // The fill radius is the width times value, so at 0 nothing is drawn and at 1 the circle
        // covers the whole clipped pill from any x.
        canvas.drawCircle(x, centerY, bounds.width() * value, brush);
        // Thumb squashes and stretches mid-transition.
        float squash = (float)(Math.sin(value * Math.PI * 2.0) * 0.19 * Math.sin(value * Math.PI));
        // squash is 0 at value 0, 0.5 and 1; at 0.25 it is 1*0.19*sin(pi/4) ≈ 0.134 (wider than
        // tall), and at 0.75 it is -0.134 (taller). Dividing one half-axis and multiplying the
        // other by the same factor keeps the oval's area equal to that of the circle with
        // radius*0.78.
        float halfHeight = radius * 0.78f / (1f + squash);
        float halfWidth = radius * 0.78f * (1f + squash);
        brush.setColor(UnifiedSettings.blend(light ? 0xFF788D89 : 0xFF789395, isEnabled() ? 0xFFFFFFFF : 0xFFAFC8C3, value));
        canvas.drawOval(x - halfWidth, centerY - halfHeight, x + halfWidth, centerY + halfHeight, brush);
        canvas.restore();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_SPACE) return super.onKeyDown(keyCode, event);
        // The press is recorded on key-down so key-up can tell whether it began while the switch
        // was enabled; space is always consumed.
        if (isEnabled()) setPressed(true);
        return true;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_SPACE) return super.onKeyUp(keyCode, event);
        // A click needs a press that lasted until key-up and was not cancelled; the pressed state
        // is cleared in either case.
        boolean clicked = isEnabled() && isPressed() && !event.isCanceled();
        setPressed(false);
        if (clicked) performClick();
        return true;
    }

    @Override public void setChecked(boolean checked) {
        // An unchanged state returns at once, so repeated calls neither restart nor cancel a
        // running animation.
        if (isChecked() == checked) return;
        super.setChecked(checked);
        float target = checked ? 1f : 0f;
        if (animator != null) animator.cancel();
        if (!isAttachedToWindow() || !isShown() || ActionInk.reduced(getContext())) {
            value = target;
            invalidate();
            return;
        }
        // Starting from the current value lets a reversal in mid-animation continue from where the
        // thumb is.
        animator = ValueAnimator.ofFloat(value, target);
        // The duration scales with the remaining distance: going from 0.4 to checked takes
        // round(0.6*520) = 312 ms, with a floor of 1 ms.
        animator.setDuration(Math.max(1, Math.round(Math.abs(value - target) * (checked ? 520f : 460f))));
        animator.setInterpolator(new PathInterpolator(.20f, .75f, .25f, 1f));
        animator.addUpdateListener(animation -> {
            value = (float)animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }
}
