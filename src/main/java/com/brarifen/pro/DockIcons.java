/*
 * Draws a few stroke-style icons on a Canvas from shapes laid out on a 24-unit square, scaled to
 * the requested size around a centre point. draw returns false without touching the canvas for any
 * other id, so callers can fall back to another renderer. Every call reuses the static Paint, Path
 * and RectF, resetting them first.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class DockIcons {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final Path PATH = new Path();
    private static final RectF RECT = new RectF();

    /**
     * x and y give the icon centre and s its side; for s = 48 the canvas moves by (x-24, y-24) and
     * scales by 2.
     */
    public static boolean draw(Canvas cv, int id, float x, float y, float s, int color) {
        if (id != 7 && id != 8
                && id != 9 && id != 10
                && id != 42 && id != 43) return false;
        // The save and restoreToCount pair undoes the translate and scale, leaving the caller's
        // matrix as it was.
        int n = cv.save();
        float h = s / 2f;
        cv.translate(x - h, y - h);
        cv.scale(s / 24f, s / 24f);
        // Clears style from an earlier call, such as the FILL set for id 9.
        PAINT.reset();
        PAINT.setAntiAlias(true);
        PAINT.setColor(color);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(1.7f);
        PAINT.setStrokeCap(Paint.Cap.ROUND);
        PAINT.setStrokeJoin(Paint.Join.ROUND);
        Path p = PATH;
        p.reset();
        if (id == 7) {
            p.moveTo(12, 22); p.cubicTo(9, 18.5f, 3.5f, 13.5f, 3.5f, 9);
            p.cubicTo(3.5f, -1, 20.5f, -1, 20.5f, 9);
            p.cubicTo(20.5f, 13.5f, 15, 18.5f, 12, 22); p.close();
            cv.drawPath(p, PAINT); cv.drawCircle(12, 8.5f, 3.1f, PAINT);
        }
        if (id == 8) {
            p.moveTo(5.4f, 2.7f); p.quadTo(3.5f, 2, 2.8f, 4);
            p.cubicTo(0, 13, 11, 24, 20, 21.2f); p.quadTo(22, 20.5f, 21.3f, 18.6f);
            p.lineTo(17, 15.3f); p.quadTo(16, 14.6f, 15.1f, 15.5f); p.lineTo(13.5f, 17);
            p.quadTo(8, 14.5f, 7, 10.5f); p.lineTo(8.5f, 8.9f); p.quadTo(9.4f, 8, 8.7f, 7); p.close();
            cv.drawPath(p, PAINT);
        }
        if (id == 9) {
            PAINT.setStyle(Paint.Style.FILL);
            // Rounded squares of 5.2 units on a 7.2-unit pitch starting at 2; the last ends at
            // 21.6, inside the 24 box.
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
                float cx = 2 + j * 7.2f, cy = 2 + i * 7.2f; RECT.set(cx, cy, cx + 5.2f, cy + 5.2f);
                cv.drawRoundRect(RECT, 1.4f, 1.4f, PAINT);
            }
        }
        // Ids 10 and 42 share one drawing.
        if (id == 10 || id == 42) {
            p.moveTo(8, 18); p.lineTo(8, 5); p.lineTo(20, 2.5f); p.lineTo(20, 15.5f);
            cv.drawPath(p, PAINT); RECT.set(2, 16, 8, 21); cv.drawOval(RECT, PAINT);
            RECT.set(14, 13.5f, 20, 18.5f); cv.drawOval(RECT, PAINT);
        }
        if (id == 43) {
            p.moveTo(5, 2); p.lineTo(15, 2); p.lineTo(20, 7); p.lineTo(20, 21); p.lineTo(4, 21); p.lineTo(4, 3); p.quadTo(4, 2, 5, 2);
            p.moveTo(14.5f, 2.5f); p.lineTo(14.5f, 7.5f); p.lineTo(19.5f, 7.5f);
            cv.drawPath(p, PAINT); cv.drawLine(7, 12, 7, 16, PAINT); cv.drawLine(10.3f, 10, 10.3f, 18, PAINT);
            cv.drawLine(13.7f, 12, 13.7f, 16, PAINT); cv.drawLine(17, 13, 17, 15, PAINT);
        }
        cv.restoreToCount(n);
        return true;
    }
}
