/*
 * Draws one of a fixed set of named icons, designed on a 24-unit grid centred on the origin. draw
 * checks the kind and size, saves the canvas, then moves the origin to (cx, cy) and scales so 24
 * units equal size. The canvas is restored in a finally block. One static Paint and Path are
 * reused for every icon, and each call sets colour, style, width, cap and join again before
 * drawing.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class PlayerSymbols {

    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path PATH = new Path();

    static boolean draw(Canvas canvas, String kind, float cx, float cy, float size, int color) {
        // Returns false without touching the canvas for a null kind, or for a NaN, infinite, zero
        // or negative size.
        if (kind == null || !Float.isFinite(size) || size <= 0) return false;
        // The whitelist runs before canvas.save, so an unknown kind returns false and leaves the
        // canvas state unchanged.
        switch (kind) {
            case "music":
            case "usb":
            case "radio":
            case "speaker":
            case "bluetooth":
            case "library":
            case "play":
            case "pause":
            case "prev":
            case "next":
                break;
            default:
                return false;
        }
        // Saving the count and restoring to it in finally undoes the translate and scale even if a
        // draw call throws.
        int save = canvas.save();
        try {
            canvas.translate(cx, cy);
            // Example: size 36 gives scale 1.5, so the 1.85 stroke shows as about 2.8 px.
            float scale = size / 24F;
            canvas.scale(scale, scale);
            INK.setColor(color);
            INK.setStyle(Paint.Style.STROKE);
            INK.setStrokeWidth(1.85F);
            INK.setStrokeCap(Paint.Cap.ROUND);
            INK.setStrokeJoin(Paint.Join.ROUND);
            switch (kind) {
                case "music":
                    canvas.drawLine(-1.8F, 5.1F, -1.8F, -7.0F, INK);
                    canvas.drawLine(8.2F, 2.1F, 8.2F, -9.8F, INK);
                    canvas.drawLine(-1.8F, -7.0F, 8.2F, -9.8F, INK);
                    canvas.drawLine(-1.8F, -3.6F, 8.2F, -6.4F, INK);
                    // Stems and beams are stroked first, then the note heads switch INK to fill.
                    INK.setStyle(Paint.Style.FILL);
                    canvas.drawOval(-8.4F, 3.4F, -0.9F, 9.4F, INK);
                    canvas.drawOval(1.6F, 0.4F, 9.1F, 6.4F, INK);
                    break;
                case "usb":
                    canvas.drawRoundRect(-5.1F, -3.4F, 5.1F, 10.0F, 1.6F, 1.6F, INK);
                    canvas.drawLine(-3.1F, -3.4F, -3.1F, -9.6F, INK);
                    canvas.drawLine(-3.1F, -9.6F, 3.1F, -9.6F, INK);
                    canvas.drawLine(3.1F, -9.6F, 3.1F, -3.4F, INK);
                    canvas.drawLine(-.7F, -6.5F, .7F, -6.5F, INK);
                    break;
                case "radio":
                    canvas.drawRoundRect(-10.0F, -4.0F, 10.0F, 9.0F, 2.0F, 2.0F, INK);
                    canvas.drawLine(-8.0F, -4.0F, 7.0F, -10.0F, INK);
                    canvas.drawCircle(-5.0F, 2.5F, 2.4F, INK);
                    canvas.drawLine(1.0F, 0.5F, 6.0F, 0.5F, INK);
                    canvas.drawLine(1.0F, 4.5F, 6.0F, 4.5F, INK);
                    break;
                case "speaker":
                    // rewind empties the shared path but keeps its storage, since every shape
                    // rebuilds PATH from scratch.
                    PATH.rewind();
                    PATH.moveTo(-10.0F, -3.0F);
                    PATH.lineTo(-6.0F, -3.0F);
                    PATH.lineTo(-1.0F, -7.0F);
                    PATH.lineTo(-1.0F, 7.0F);
                    PATH.lineTo(-6.0F, 3.0F);
                    PATH.lineTo(-10.0F, 3.0F);
                    PATH.close();
                    canvas.drawPath(PATH, INK);
                    // Both arcs sweep symmetrically about 0 degrees, on the right-hand side of the
                    // cone.
                    canvas.drawArc(-5.0F, -5.0F, 5.0F, 5.0F, -49.0F, 98.0F, false, INK);
                    canvas.drawArc(-9.0F, -9.0F, 9.0F, 9.0F, -44.0F, 88.0F, false, INK);
                    break;
                case "bluetooth":
                    // The path is left open and stroked, tracing the zigzag as one continuous
                    // line.
                    PATH.rewind();
                    PATH.moveTo(-6.0F, -5.0F);
                    PATH.lineTo(6.0F, 5.0F);
                    PATH.lineTo(0.0F, 10.0F);
                    PATH.lineTo(0.0F, -10.0F);
                    PATH.lineTo(6.0F, -5.0F);
                    PATH.lineTo(-6.0F, 5.0F);
                    canvas.drawPath(PATH, INK);
                    break;
                case "library":
                    PATH.rewind();
                    PATH.moveTo(-10.0F, -5.0F);
                    PATH.lineTo(-10.0F, -8.0F);
                    PATH.lineTo(-4.0F, -8.0F);
                    PATH.lineTo(-1.0F, -5.0F);
                    PATH.lineTo(10.0F, -5.0F);
                    PATH.lineTo(10.0F, 7.0F);
                    PATH.quadTo(10.0F, 9.0F, 8.0F, 9.0F);
                    PATH.lineTo(-8.0F, 9.0F);
                    PATH.quadTo(-10.0F, 9.0F, -10.0F, 7.0F);
                    PATH.close();
                    canvas.drawPath(PATH, INK);
                    canvas.drawLine(-10.0F, -5.0F, -1.0F, -5.0F, INK);
                    break;
                case "pause":
                    INK.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(-6.5F, -8.0F, -2.0F, 8.0F, 1.0F, 1.0F, INK);
                    canvas.drawRoundRect(2.0F, -8.0F, 6.5F, 8.0F, 1.0F, 1.0F, INK);
                    break;
                case "play":
                case "prev":
                case "next":
                    // direction -1 mirrors x. For prev, the triangle base sits at 7.2, its tip at
                    // -5.5 and its bar at -8.1 ± 1. For next, all of these are
                    // positive-to-negative reversed. For play, the triangle runs from -5.5 to 8.5
                    // with no bar.
                    boolean play = "play".equals(kind);
                    int direction = "prev".equals(kind) ? -1 : 1;
                    INK.setStyle(Paint.Style.FILL);
                    PATH.rewind();
                    PATH.moveTo((play ? -5.5F : -7.2F) * direction, -8.0F);
                    PATH.lineTo((play ? -5.5F : -7.2F) * direction, 8.0F);
                    PATH.lineTo((play ? 8.5F : 5.5F) * direction, 0.0F);
                    PATH.close();
                    canvas.drawPath(PATH, INK);
                    if (!play)
                        canvas.drawRoundRect(8.1F * direction - 1.0F, -8.0F, 8.1F * direction + 1.0F, 8.0F, 0.55F, 0.55F, INK);
                    break;
            }
        } finally {
            canvas.restoreToCount(save);
        }
        // Returns true only when a known icon was drawn.
        return true;
    }
}
