/*
 * Strokes one round-capped arc across the top of a flattened oval, in a day or night colour, or
 * the accent colour while live.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

// Gauge arc that switches to the accent colour while live.
final class HealthGaugeArc extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean live;

    HealthGaugeArc(Context context) { super(context); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is centred 60% down and spans 0.71 radius above to 0.44 below. Android measures
        // angles clockwise from three o'clock, so 220° plus a 100° sweep traces the top.
        float radius = Math.min(getWidth() * .46f, getHeight() * .70f);
        float cx = getWidth() * .5f, cy = getHeight() * .60f;
        bounds.set(cx - radius, cy - radius * .71f, cx + radius, cy + radius * .44f);
        paint.setStrokeWidth(Math.max(2f, 2.5f * getResources().getDisplayMetrics().density));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(live ? UnifiedSettings.accent() : ThemeProfiles.day(getContext()) ? 0xffbccdcb : 0xff3c5b64);
        canvas.drawArc(bounds, 220f, 100f, false, paint);
    }

    void setLive(boolean value) {
        // Skips the redraw when the state is unchanged.
        if (live == value) return;
        live = value;
        invalidate();
    }
}
