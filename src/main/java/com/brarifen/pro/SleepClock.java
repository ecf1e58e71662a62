/*
 * Draws one of several sleep-screen clock faces onto a Canvas. draw() moves to the given centre,
 * scales a 300-unit design space to the requested size, and picks a face by style: a tick dial
 * with compact and coloured variants, a digital readout, a stacked hour-over-minute layout, a
 * quiet dotted dial, or a separate metal dial. Every helper shares one mutable Paint, so each one
 * sets the colour, alpha, width and text settings it needs before drawing. Callers pass a colour
 * to setTint() before draw(), and the static tint() derives that colour.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

// Clock faces for the sleep screen, drawn around the origin on a 300-unit design size.
final class SleepClock {
    private static final int[] COLORS = new int[60];

    static {
        // Hues start at 16 degrees and step 5.6 degrees, so tick 59 lands at 346.4 degrees and the
        // ring nearly closes without repeating the first hue.
        for (int i = 0; i < COLORS.length; i++)
            COLORS[i] = Color.HSVToColor(
                    new float[] { (16f + i * 5.6f) % 360f, .65f, .88f });
    }

    /**
     * p keeps whatever cap, typeface and alignment was last set on it; brand only draws logo
     * bitmaps, with filtering.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), brand =
            new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF brandRect = new RectF();
    private MetalSleepDial metal;
    private int tint = 0xFFB9EBDF;

    /**
     * minute is the minute of the day and a is the 0-255 alpha applied to every mark; ar selects
     * Arabic-Indic numerals and puts the period on the left.
     */
    void draw(Canvas c, int style, int minute, int a, boolean ar, String time,
            String period, Bitmap logo, float x, float y, float scale) {
        int save = c.save();
        c.translate(x, y);
        float unit = scale / 300f;
        c.scale(unit, unit);
        if (style == 4) {
            if (metal == null) metal = new MetalSleepDial();
            metal.draw(c, minute, a, ar, logo, this);
        } else if (style == 5) drawQuiet(c, minute, a, ar, logo);
        else if (style == 6) drawStacked(c, time, period, a);
        else if (style == 3) {
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextSize(83f);
            // This is measured with the same bold size 83 and 250 cap that label() uses, so side
            // follows the drawn time; a width of 200 puts the period centre 115 units from the
            // middle.
            float timeWidth = Math.min(250f, p.measureText(time));
            if (period.isEmpty()) label(c, time, 0, 28, 83f, 250f, a);
            else {
                float side = timeWidth * .5f + 15f;
                label(c, time, 0, 28, 83f, 250f, a);
                label(c, period, (ar ? -1 : 1) * side, 29, 20f, 36f, a);
            }
        } else {
            boolean compact = style == 1, ceramic = style == 2;
            // Style 1 flattens the dial into a 284 by 196 ellipse; the other dial styles use a
            // circle of radius 113.
            float rx = compact ? 142f : 113f, ry = compact ? 98f : 113f;
            drawLogo(c, logo, -31f, 62f, 22f, (a * 3) / 4);
            p.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 60; i++) {
                // The angle runs clockwise from 12: i = 15 gives sin 1 and cos 0, which places the
                // tick at (rx, 0), the 3 o'clock position.
                double angle = Math.PI * i / 30d;
                boolean major = i % 5 == 0;
                // Each tick runs from inset times the radius out to the rim, so major ticks are
                // longer, and every fifteenth tick is also the thickest.
                float inset = major ? (compact ? .80f : .88f) : .95f;
                float px = (float) Math.sin(angle) * rx, py = -(float) Math.cos(angle) * ry;
                p.setColor(ceramic ? COLORS[i] : 0xFFE9F2EF);
                p.setAlpha(major ? a : a / 2);
                p.setStrokeWidth(major ? (i % 15 == 0 ? 2.7f : 1.9f) : 1f);
                c.drawLine(px * inset, py * inset, px, py, p);
            }
            label(c, ar ? "١٢" : "12", 0, -ry * .62f + 8, 30f, 52f, a);
            label(c, ar ? "٣" : "3", rx * .64f, 9, 30f, 34f, a);
            label(c, ar ? "٦" : "6", 0, ry * .64f + 10, 30f, 34f, a);
            label(c, ar ? "٩" : "9", -rx * .64f, 9, 30f, 34f, a);
            // The hour hand turns half a degree per minute of the day, so 720 minutes make one
            // turn; 15:30 is minute 930, which is 465 degrees and is drawn at 105.
            hand(c, minute * .5f, compact ? 71f : 63f, 6f, 0xFFEDF4F2, a);
            // The minute hand moves 6 degrees per minute past the hour; minute 930 leaves 30, so
            // it points at 6.
            hand(c, (minute % 60) * 6f, compact ? 92f : 91f, 4f,
                    ceramic || compact ? 0xFFF4CB87 : 0xFFE2F1ED, a);
            p.setColor(ceramic || compact ? 0xFFDDBB80 : 0xFFBFD7D3);
            p.setAlpha(a);
            c.drawCircle(0, 0, 5.2f, p);
            p.setColor(0xFF152329);
            p.setAlpha(a);
            c.drawCircle(0, 0, 2.2f, p);
        }
        c.restoreToCount(save);
    }

    private void drawStacked(Canvas c, String time, String period, int a) {
        // A colon splits only when it comes after the first character; otherwise the whole string
        // is the hour and the minute line is empty.
        int split = time.indexOf(':');
        String hour = split > 0 ? time.substring(0, split) : time;
        String minute = split > 0 ? time.substring(split + 1) : "";
        label(c, hour, -39, -4, 92f, 175f, a);
        colorLabel(c, minute, 40, 78, 92f, 175f, a, tint);
        if (!period.isEmpty()) label(c, period, 114, 66, 21f, 37f, a);
        p.setColor(tint);
        p.setAlpha(a / 2);
        c.drawRoundRect(-108, 19, -65, 22, 1.5f, 1.5f, p);
    }

    private void drawQuiet(Canvas c, int minute, int a, boolean ar,
            Bitmap logo) {
        // The ring needs STROKE, and the style goes back to FILL right after so the dots are
        // solid.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f);
        p.setColor(tint);
        p.setAlpha((a * 2) / 5);
        c.drawCircle(0, 0, 110, p);
        p.setStyle(Paint.Style.FILL);
        int ticks = c.save();
        for (int i = 0; i < 12; i++) {
            p.setColor(tint);
            // Cardinal dots (12, 3, 6 and 9) get full alpha and radius 3; the rest get three
            // fifths of the alpha, so 255 becomes 153.
            p.setAlpha((a * (i % 3 == 0 ? 1 : 3)) / (i % 3 == 0 ? 1 : 5));
            c.drawCircle(0, -99, i % 3 == 0 ? 3f : 1.9f, p);
            // Turning the canvas 30 degrees each pass lets every dot use the same (0, -99) point;
            // the save taken before the loop undoes all twelve turns.
            c.rotate(30);
        }
        c.restoreToCount(ticks);
        label(c, ar ? "١٢" : "12", 0, -64, 28f, 50f, a);
        label(c, ar ? "٦" : "6", 0, 80, 27f, 35f, a);
        drawLogo(c, logo, 36f, 52f, 20f, (a * 3) / 4);
        p.setStrokeCap(Paint.Cap.ROUND);
        hand(c, minute * .5f, 57f, 10f, tint, a);
        hand(c, (minute % 60) * 6f, 78f, 5f, 0xFFF0FAF8, a);
        p.setColor(tint);
        p.setAlpha(a);
        c.drawCircle(0, 0, 4f, p);
    }

    /**
     * Modes 1 to 3 return fixed colours; any other mode averages each accent channel with a light
     * grey-green, so accent (255, 0, 0) gives (240, 120, 118).
     */
    static int tint(Context context, int mode) {
        if (mode == 1) return 0xFFE4EFF2;
        if (mode == 2) return 0xFFA8DFCD;
        if (mode == 3) return 0xFFFFD28C;
        int accent = ReadyThemes.accent(context);
        return Color.rgb(
                (Color.red(accent) + 225) / 2,
                (Color.green(accent) + 240) / 2,
                (Color.blue(accent) + 236) / 2);
    }

    private void colorLabel(Canvas c, String s, float x, float y, float size,
            float maxWidth, int a, int color) {
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(size);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(color);
        p.setAlpha(a);
        float measured = p.measureText(s);
        // The text shrinks in proportion to fit: a width of 300 against a cap of 250 at size 83
        // becomes size 69.2.
        if (measured > maxWidth) p.setTextSize(size * maxWidth / measured);
        c.drawText(s, x, y, p);
    }

    private void hand(Canvas c, float angle, float length, float width,
            int color, int a) {
        int save = c.save();
        c.rotate(angle);
        p.setColor(color);
        p.setAlpha(a);
        p.setStrokeWidth(width);
        // The line starts 9 units below the centre so a short tail shows past the hub.
        c.drawLine(0, 9, 0, -length, p);
        c.restoreToCount(save);
    }

    private void label(Canvas c, String s, float x, float y, float size,
            float maxWidth, int a) {
        colorLabel(c, s, x, y, size, maxWidth, a, 0xFFEEF7F6);
    }

    void setTint(int color) {
        tint = color;
    }

    void drawLogo(Canvas c, Bitmap logo, float cy, float maxWidth,
            float maxHeight, int a) {
        if (logo == null || logo.isRecycled()) return;
        // The logo fits a maxWidth by maxHeight box and keeps its aspect ratio: a 200 by 50 logo
        // in 62 by 22 gets scale 0.31 and draws at 62 by 15.5, centred horizontally at height cy.
        float scale = Math.min(maxWidth / logo.getWidth(),
                maxHeight / logo.getHeight());
        float width = logo.getWidth() * scale, height = logo.getHeight() * scale;
        brandRect.set(-width / 2, cy - height / 2, width / 2, cy + height / 2);
        brand.setAlpha(a);
        c.drawBitmap(logo, null, brandRect, brand);
    }
}
