/*
 * Draws a playback progress rail from AudioCenter's position and duration onto a canvas: a
 * translucent full-length track, a progress-coloured played segment and a round head. When there
 * is room, elapsed and total time labels sit at each end. Each draw also writes the rail's touch
 * area into the caller's hitRect. keepAboveNavigation moves a bounds rectangle up, in place, so it
 * clears the bottom system-window inset, and transportY caps a text baseline within a card. The
 * paint, cached labels and origin array are static, so every caller shares them.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.WindowInsets;

final class PlaybackRail {
    private static String elapsedText;
    private static String lengthText;
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static int previousElapsed = -1;
    private static int previousLength = -1;
    private static final int[] WINDOW_ORIGIN = new int[2];

    private PlaybackRail() {}

    static void draw(Canvas canvas, RectF bounds, RectF hitRect, float startX, float endX,
            float preferredY, int progressColor, int textColor) {
        int total = AudioCenter.duration;
        // With no positive duration or an empty span, hitRect is emptied so that touches on the
        // rail find nothing.
        if (total <= 0 || endX <= startX) {
            hitRect.setEmpty();
            return;
        }
        int played = Math.max(0, Math.min(AudioCenter.position, total));
        float height = bounds.height();
        // The rail is centred on bounds, not on startX. Its half-width is half the span, capped at
        // 42% of the bounds width: a span of 100 to 500 in bounds 600 wide gives min(200, 252) =
        // 200.
        float margin = Math.min((endX - startX) * .5f, bounds.width() * .42f);
        float left = bounds.centerX() - margin;
        float right = bounds.centerX() + margin;
        // Stroke is 7.2% of the height, kept between 2.5 and 7. A height of 100 gives 7.2, which
        // is clamped to 7.
        float stroke = Math.max(2.5f, Math.min(7f, height * .072f));
        float headRadius = stroke * 1.04f;
        // preferredY is pushed down to at least bottom − 0.18h and then capped at bottom − max(3 +
        // headRadius, 0.13h). With h = 100, bottom = 100 and headRadius ≈ 7.28, the result is kept
        // within 82..87. If the bounds cross, the cap wins.
        float playbackY = Math.min(Math.max(preferredY, bounds.bottom - height * .18f),
                bounds.bottom - Math.max(3f + headRadius, height * .13f));
        float timeSize = Math.max(9f, Math.min(16f, height * .17f));

        PAINT.setTypeface(Typeface.DEFAULT_BOLD);
        PAINT.setTextSize(timeSize);
        // Time labels are only reformatted when the whole second changes.
        int elapsedSecond = played / 1000;
        // The -1 start values make the first draw always format both labels.
        if (elapsedSecond != previousElapsed) {
            elapsedText = AudioCenter.time(played);
            previousElapsed = elapsedSecond;
        }
        int totalSecond = total / 1000;
        if (totalSecond != previousLength) {
            lengthText = AudioCenter.time(total);
            previousLength = totalSecond;
        }
        float startWidth = PAINT.measureText(elapsedText);
        float endWidth = PAINT.measureText(lengthText);
        float gap = timeSize * .6f;
        // Labels are drawn only if the rail is wider than both labels plus seven text sizes (112
        // px at size 16). Otherwise the rail keeps its full width and has no text.
        if (right - left > startWidth + endWidth + timeSize * 7f) {
            PAINT.setColor(textColor);
            // ascent is negative, so subtracting half of ascent+descent centres the glyphs
            // vertically on the rail line.
            float textY = playbackY - (PAINT.ascent() + PAINT.descent()) / 2f;
            canvas.drawText(elapsedText, left, textY, PAINT);
            canvas.drawText(lengthText, right - endWidth, textY, PAINT);
            left += startWidth + gap;
            right -= endWidth + gap;
        }
        float verticalPad = Math.max(8f, height * .105f);
        // The hit area is set after the labels shrink the rail, so labels are outside it. It is
        // padded vertically and clamped to bounds.
        hitRect.set(left, Math.max(bounds.top, playbackY - verticalPad), right,
                Math.min(bounds.bottom, playbackY + verticalPad));
        // For example, 30000 of 120000 ms over left 100 and right 500 gives playedX = 200.
        float playedX = left + (right - left) * played / (float) total;
        PAINT.setStrokeCap(Paint.Cap.ROUND);
        PAINT.setStrokeWidth(stroke);
        // The unplayed track uses the text colour at alpha 117 of 255.
        PAINT.setColor(Color.argb(117, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        canvas.drawLine(left, playbackY, right, playbackY, PAINT);
        PAINT.setColor(progressColor);
        if (played > 0) canvas.drawLine(left, playbackY, playedX, playbackY, PAINT);
        canvas.drawCircle(playedX, playbackY, headRadius, PAINT);
    }

    static RectF keepAboveNavigation(View owner, RectF bounds) {
        WindowInsets insets = owner.getRootWindowInsets();
        if (insets == null) return bounds;
        // Hidden navigation bars must not lift the player up.
        if ((owner.getWindowSystemUiVisibility() & 0x00000002) != 0) return bounds;
        // The larger of the current and stable bottom insets is used.
        int overlap = Math.max(insets.getSystemWindowInsetBottom(), insets.getStableInsetBottom());
        if (overlap <= 0) return bounds;
        owner.getLocationInWindow(WINDOW_ORIGIN);
        // For a root 720 high, a window y of 0 and an overlap of 48, the result is 668. That is 4
        // px above the inset, in the owner's coordinates.
        float usableBottom = owner.getRootView().getHeight() - WINDOW_ORIGIN[1] - overlap - 4;
        // Bounds move only when they fit above that line and currently extend past it. Taller
        // bounds are left where they are.
        if (usableBottom > bounds.height() && bounds.bottom > usableBottom) {
            bounds.offset(0f, usableBottom - bounds.bottom);
        }
        return bounds;
    }

    static float transportY(RectF card, float textY) {
        // A card with top 0 and height 200 caps textY at 128.
        return Math.min(textY, card.top + card.height() * .64f);
    }
}
