/*
 * Draws a ring progress indicator that replaces ProgressBar's own drawable with a transparent one
 * and paints directly in onDraw. Until setProgress first gets a positive value, it shows a
 * rotating arc whose length pulses, or a still arc when motion is reduced. After that it shows an
 * arc proportional to the progress with a centred percentage. The colour follows ThemeProfiles.day
 * on every draw.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Ring-shaped progress indicator drawn directly on the canvas. */
public final class TideRing extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    /**
     * Start time of the spinner animation, so its phase is counted from construction.
     */
    private final long started = SystemClock.uptimeMillis();
    /**
     * Latched once by the first positive progress and never cleared.
     */
    private boolean measured;

    public TideRing(Context context) {
        super(context);
        init();
    }

    public TideRing(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
    }

    private void init() {
        setIndeterminateDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentDescription(CarUi.tr(getContext(), "جارٍ التحميل", "Loading"));
    }

    @Override protected synchronized void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Sizes come from the smaller of 72dp and the content box; for example, with a maximum of
        // 100 px the radius is 34, the stroke 8 and the text size 19.
        float maximum = Math.min(CarUi.dp(getContext(), 72f), Math.min(width, height));
        if (maximum <= 0f) return;
        float centreX = getPaddingLeft() + width * .5f, centreY = getPaddingTop() + height * .5f;
        float radius = maximum * .34f;
        arc.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
        boolean day = ThemeProfiles.day(getContext());
        paint.setColor(day ? 0xFF19323A : 0xFFFAFAFA);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(maximum * .08f);
        // The full track is drawn faint, at alpha 41 of 255, and the active arc at full alpha on
        // top of it.
        paint.setAlpha(41);
        canvas.drawOval(arc, paint);
        paint.setAlpha(255);
        if (measured) {
            // For example, progress 37 of max 50 gives 74%, an arc of 266.4 degrees clockwise from
            // twelve o'clock; Math.max guards against a max of 0.
            int percent = Math.round(getProgress() * 100f / Math.max(1, getMax()));
            canvas.drawArc(arc, -90f, percent * 3.6f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(maximum * .19f);
            float baseline = centreY - (paint.ascent() + paint.descent()) * .5f;
            CardStyle.text(canvas, percent + "%", centreX, baseline, paint);
        } else {
            boolean reduced = ActionInk.reduced(getContext());
            long time = SystemClock.uptimeMillis() - started;
            // The start angle turns 0.15 degrees per millisecond over a 2.4 s cycle, and the sweep
            // swings between 28.8 and 259.2 degrees over 1.6 s; reduced motion fixes the arc at
            // 115 degrees from the top.
            float phase = reduced ? 0f : time % 2_400L * .15f;
            float sweep = reduced ? 115f : (float) (144.0 - 115.2
                    * Math.cos((time % 1_600L) * Math.PI * 2.0 / 1_600.0));
            canvas.drawArc(arc, -90f + phase, sweep, false, paint);
            // SystemHealth.animate is called only while the ring is shown, its window is visible
            // and motion is not reduced.
            if (!reduced && isShown() && getWindowVisibility() == VISIBLE)
                SystemHealth.animate(this);
        }
    }

    @Override protected synchronized void onMeasure(int widthSpec, int heightSpec) {
        int side = CarUi.dp(getContext(), 72f);
        // The wanted size is 72dp plus padding, and resolveSize lets an exact or at-most parent
        // spec override it.
        setMeasuredDimension(resolveSize(side + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(side + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // A progress of 0 or less leaves the spinner in place; the first positive value switches
        // to the percentage display and its accessibility text.
        if (progress > 0 && !measured) {
            measured = true;
            setContentDescription(CarUi.tr(getContext(), "تقدم التحميل", "Download progress"));
        }
        invalidate();
    }
}
