/*
 * Sets the dashboard car on the road: a soft ground shadow under the wheels, then the car bitmap
 * over it. drawLegacy serves the classic gauge scene, drawReady the ready-theme layouts, where the
 * shadow and car stay inside the layout's area. The shadow is a radial gradient scaled into an
 * ellipse, kept in one static paint that the caller's paint never touches.
 */
package com.brarifen.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

final class VehicleGround {
    /**
     * Defined on the unit circle, dark at the centre and clear at the rim; shadow scales the canvas
     * to stretch it into the ellipse.
     */
    private static final RadialGradient FADE = new RadialGradient(0f, 0f, 1f,
            new int[]{0xb0000000, 0x60000000, 0x00000000}, new float[]{0f, .55f, 1f},
            Shader.TileMode.CLAMP);
    private static final Paint SHADOW = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        SHADOW.setShader(FADE);
    }

    private VehicleGround() {
    }

    /**
     * The car fills dst, which the classic scene places so 94% of it lies above the road line;
     * src null draws the whole bitmap.
     */
    static void drawLegacy(Canvas canvas, Bitmap car, Rect src, RectF dst, Paint paint) {
        shadow(canvas, dst);
        canvas.drawBitmap(car, src, dst, paint);
    }

    /**
     * dst sits bottom-centred in area; both shadow and car are clipped to area so a car moved by
     * ScreenBalance never paints over neighbouring cards.
     */
    static void drawReady(Canvas canvas, Bitmap car, RectF area, RectF dst, Paint paint) {
        int saved = canvas.save();
        try {
            canvas.clipRect(area);
            shadow(canvas, dst);
            canvas.drawBitmap(car, null, dst, paint);
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    /**
     * The ellipse is 96% of the car's width and 14% of its height, centred 5% of the height above
     * the bottom edge, where the tyres meet the road: a 200×160 car gets a 192×22.4 shadow.
     */
    private static void shadow(Canvas canvas, RectF car) {
        if (car.isEmpty()) return;
        float rx = car.width() * .48f, ry = car.height() * .07f;
        if (ry <= 0f) return;
        int saved = canvas.save();
        canvas.translate(car.centerX(), car.bottom - car.height() * .05f);
        canvas.scale(rx, ry);
        canvas.drawCircle(0f, 0f, 1f, SHADOW);
        canvas.restoreToCount(saved);
    }
}
