/*
 * Icons for the maintenance kinds that share a generic symbol: the air and cabin filters both
 * show "filter", the periodic inspection and the registration both "calendar". Each of the four
 * gets its own outline in its own colour, so the list tells them apart; every other kind returns
 * false and falls back to the symbol drawers. Outlines are laid out on a 40-unit square around
 * the centre and scaled to the requested size; one static paint and path are reused.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class ServiceIconArt {
    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path PATH = new Path();
    private static final RectF BOX = new RectF();

    static {
        INK.setStyle(Paint.Style.STROKE);
        INK.setStrokeCap(Paint.Cap.ROUND);
        INK.setStrokeJoin(Paint.Join.ROUND);
    }

    private ServiceIconArt() {
    }

    static boolean draw(Canvas canvas, String kind, float cx, float cy, float size) {
        int color;
        switch (kind) {
            case "air": color = 0xff7fd3ff; break;
            case "cabin": color = 0xff8fe3a4; break;
            case "inspection": color = 0xffffc56e; break;
            case "registration": color = 0xffc9a7ff; break;
            default: return false;
        }
        if (size <= 0f) return true;
        PATH.reset();
        switch (kind) {
            case "air":
                // Pleated panel with the airflow arrow passing through it.
                box(-16, -12, 16, 12);
                for (int x = -10; x <= 10; x += 5) { PATH.moveTo(x, -12); PATH.lineTo(x + 2.5f, 12); }
                PATH.moveTo(-19, 17); PATH.lineTo(19, 17); PATH.moveTo(14, 14); PATH.lineTo(19, 17); PATH.lineTo(14, 20);
                break;
            case "cabin":
                // Filter frame with a fan inside.
                box(-17, -15, 17, 15);
                PATH.addCircle(0, 0, 3, Path.Direction.CW);
                for (int blade = 0; blade < 3; blade++) {
                    double a = Math.toRadians(blade * 120);
                    PATH.moveTo((float) Math.cos(a) * 3, (float) Math.sin(a) * 3);
                    PATH.quadTo((float) Math.cos(a + .9) * 12, (float) Math.sin(a + .9) * 12,
                            (float) Math.cos(a + .2) * 11, (float) Math.sin(a + .2) * 11);
                }
                break;
            case "inspection":
                // Clipboard with two ticked lines.
                box(-13, -15, 13, 18);
                PATH.moveTo(-5, -18); PATH.lineTo(5, -18); PATH.lineTo(5, -12); PATH.lineTo(-5, -12); PATH.close();
                for (int y = -4; y <= 8; y += 12) {
                    PATH.moveTo(-8, y); PATH.lineTo(-5, y + 3); PATH.lineTo(-1, y - 2);
                    PATH.moveTo(3, y); PATH.lineTo(8, y);
                }
                break;
            default:
                // Registration card: photo square and three text lines.
                box(-18, -12, 18, 12);
                box(-13, -6, -3, 5);
                for (int y = -5; y <= 5; y += 5) { PATH.moveTo(2, y); PATH.lineTo(13, y); }
                break;
        }
        float scale = size / 40f;
        int saved = canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);
        INK.setColor(color);
        INK.setStrokeWidth(3f);
        canvas.drawPath(PATH, INK);
        canvas.restoreToCount(saved);
        return true;
    }

    private static void box(float left, float top, float right, float bottom) {
        BOX.set(left, top, right, bottom);
        PATH.addRoundRect(BOX, 3, 3, Path.Direction.CW);
    }
}
