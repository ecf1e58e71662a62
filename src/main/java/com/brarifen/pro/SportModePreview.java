/*
 * Draws a fixed picture of sport mode: a road, a partial speed dial reading 80 with its unit, and
 * a car outline with red light bars. Drawing happens in a 540 by 356 design space whose origin is
 * the middle of the top edge, scaled to fit the view and centred vertically. The paths are built
 * once in the constructor and reused on every draw.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class SportModePreview extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The dial is centred at (0, 167) with radius 138, which is the same centre the tick loop
     * uses.
     */
    private final RectF dial = new RectF(-138, 29, 138, 305);
    private final Path road = new Path();
    private final Path car = new Path();

    SportModePreview(Context context) {
        super(context);
        // The view is only a picture, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        road.moveTo(-16, 178); road.lineTo(16, 178);
        road.lineTo(257, 356); road.lineTo(-257, 356); road.close();
        car.moveTo(-58, 303); car.lineTo(-61, 267); car.lineTo(-49, 257);
        car.lineTo(-37, 229); car.lineTo(37, 229); car.lineTo(49, 257);
        car.lineTo(61, 267); car.lineTo(58, 303); car.close();
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF0A1924);
        canvas.drawRoundRect(0, 0, width, height, height * .05f, height * .05f, paint);
        int saved = canvas.save(); canvas.clipRect(0, 0, width, height);
        canvas.translate(width * .5f, 0);
        // For example, a 1080 by 712 view gives min(2, 2) = 2, so the design fills it exactly. A
        // wider view keeps the height scale and leaves side margins.
        float scale = Math.min(height / 356f, width / 540f);
        canvas.translate(0, (height - 356f * scale) * .5f); canvas.scale(scale, scale);

        paint.setColor(0xFF102D41); canvas.drawPath(road, paint);
        paint.setColor(0xFF3A7090); paint.setStrokeWidth(3);
        canvas.drawLine(-16, 178, -257, 356, paint);
        canvas.drawLine(16, 178, 257, 356, paint);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(9);
        // The dial's track runs 238 degrees from 151, ending 29 degrees past the positive x axis.
        // The blue part covers the first 108 degrees.
        paint.setColor(0xFF253C4F); canvas.drawArc(dial, 151, 238, false, paint);
        paint.setColor(0xFF5DADFF); canvas.drawArc(dial, 151, 108, false, paint);
        paint.setStrokeWidth(3); paint.setColor(0xFFA6DBCF);
        for (int i = 0; i <= 10; i++) {
            // Eleven ticks 23.8 degrees apart span the full 238-degree track.
            double radians = Math.toRadians(151 + i * 23.8);
            float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
            // Each tick runs from radius 116 to radius 127 around the dial centre.
            canvas.drawLine(cos * 116, 167 + sin * 116, cos * 127, 167 + sin * 127, paint);
        }

        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(72);
        paint.setColor(0xFFF1F7FC);
        CardStyle.text(canvas, DistanceUnits.digits(getContext(), 80), 0, 154, paint);
        paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(24);
        paint.setColor(0xFFA8BDCA);
        CardStyle.text(canvas, DistanceUnits.label(getContext(), "\u0643\u0645/\u0633", "km/h"),
                0, 191, paint);

        // The wheels are drawn before the body, so the body covers their upper part down to y 303.
        paint.setColor(0xFF061018);
        canvas.drawRoundRect(-58, 289, -36, 326, 7, 7, paint);
        canvas.drawRoundRect(36, 289, 58, 326, 7, 7, paint);
        paint.setColor(0xFF172D3C); canvas.drawPath(car, paint);
        // The outline keeps the stroke width of 3 that was set for the ticks.
        paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFC8D9E4);
        canvas.drawPath(car, paint); canvas.drawLine(-50, 259, 50, 259, paint);
        paint.setColor(0xFFF37479);
        canvas.drawLine(-51, 274, -26, 274, paint); canvas.drawLine(26, 274, 51, 274, paint);
        canvas.restoreToCount(saved);
    }
}
