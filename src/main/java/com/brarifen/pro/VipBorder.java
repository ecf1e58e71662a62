/*
 * Draws a rounded gradient ring behind a host view, with the gradient scrolling sideways on a 7
 * second loop. The inside is filled with a solid color that changes while the host is pressed.
 * onBoundsChange builds a gradient whose period equals the view width; draw shifts it and
 * schedules the host's next frame itself.
 */
package com.brarifen.pro;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

// Rounded border with a scrolling gradient, drawn behind a host view.
final class VipBorder extends Drawable {
    private final View host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Matrix motion = new Matrix();
    private final float unit;
    private LinearGradient border;

    VipBorder(View view) {
        host = view;
        unit = view.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (border == null || b.isEmpty()) return;
        // Fraction of the 7 second cycle, from 0 to just below 1; 3500 ms into a cycle it shifts
        // the gradient by half the width. A shift of a whole width looks the same as no shift, so
        // the loop has no jump.
        float cycle = (SystemClock.uptimeMillis() % 7000L) / 7000f;
        // areAnimatorsEnabled exists from API 26; when the system turns animations off, the
        // gradient stays still.
        boolean animate = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
        motion.setTranslate(animate ? cycle * b.width() : 0f, 0f);
        border.setLocalMatrix(motion);
        box.set(b);
        paint.setColor(Color.WHITE);
        paint.setShader(border);
        canvas.drawRoundRect(box, 14f * unit, 14f * unit, paint);
        // The inner fill is inset by 1.6 dp, so that much of the gradient shows as the ring.
        box.inset(1.6f * unit, 1.6f * unit);
        paint.setShader(null);
        paint.setColor(host.isPressed() ? 0xff394453 : 0xff23303b);
        canvas.drawRoundRect(box, 12f * unit, 12f * unit, paint);
        // Redraws about every 55 ms, but only while the host is visible and its window has focus.
        // Once a frame is skipped, motion resumes only when something else redraws the view.
        if (animate && host.isShown() && host.hasWindowFocus()) host.postInvalidateDelayed(55L);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // At least 1, so empty bounds still give a valid gradient.
        float width = Math.max(1, bounds.width());
        // First and last stops match so the repeating gradient loops seamlessly.
        border = new LinearGradient(0f, 0f, width, 0f,
                new int[]{0xffeaa5df, 0xffaf99e5, 0xff8dd9ce, 0xffeaa5df},
                null, Shader.TileMode.REPEAT);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
