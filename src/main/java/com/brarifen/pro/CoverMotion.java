/*
 * Draws a small animated three-bar badge in the lower-left corner of a player cover square, with
 * phase, alpha and on/off taken from VipCoverOptions. Nothing is drawn when the square is under 20
 * pixels, CoverStudio replaces the cover, or motion is off.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

final class CoverMotion {
    /**
     * Shared paint; each draw resets the style, color, alpha, cap and width it uses.
     */
    private static final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    static void draw(PlayerDesigns.Frame frame, Canvas canvas, RectF square) {
        // Uses the frame's control color for the bars.
        draw(frame, canvas, square, frame.control);
    }

    static void draw(PlayerDesigns.Frame frame, Canvas canvas, RectF square, int action) {
        float size = Math.min(square.width(), square.height());
        if (size < 20f || CoverStudio.replaces(frame, square) || !VipCoverOptions.motion(frame)) return;
        float left = square.left + size * 0.120f;
        float bottom = square.bottom - size * 0.105f;
        float height = size * 0.205f, width = size * 0.233f, radius = size * 0.061f;
        ink.setStyle(Paint.Style.FILL);
        ink.setColor(0xCE101A20);
        canvas.drawRoundRect(left - size * 0.045f, bottom - height, left + width, bottom + size * 0.041f,
                radius, radius, ink);
        ink.setColor(PlayerColors.onDark(action));
        // Applied after setColor, this replaces the bar color's own alpha.
        ink.setAlpha(VipCoverOptions.light(frame));
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeWidth(Math.max(1.3f, size * 0.036f));
        float phase = VipCoverOptions.phase(frame);
        for (int index = 0; index < 3; index++) {
            float x = left + index * size * 0.086f;
            // Each bar is offset by 1.1 radians so the three move out of step, with heights from
            // 0.065 to 0.165 of size; for a 200-pixel square at the origin the bars sit at x 24,
            // 41.2 and 58.4 and rise 13 to 33 pixels above bottom 179.
            float measured = (float) Math.abs(Math.sin(phase * Math.PI * 2.0 + index * 1.1));
            float barHeight = size * (0.065f + measured * 0.100f);
            canvas.drawLine(x, bottom, x, bottom - barHeight, ink);
        }
    }
}
