/*
 * A small square view that draws a maintenance icon scaled to its own size. onDraw first lets
 * RoundedSymbols.themed draw, then falls back to built-in strokes for "oil" and "calendar" and to
 * UiSymbols for any other name. All drawing shares one static Paint and Path, so begin resets the
 * paint's stroke settings on every call.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class ReminderIcon extends View {
    private static final int OIL = -12393;
    /**
     * Shared by every instance; it holds no fixed colour, and begin sets colour and stroke before
     * each use.
     */
    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws to avoid allocating a path per frame; drawOil rewinds it before adding
     * new contours.
     */
    private static final Path OUTLINE = new Path();
    private final String name;

    ReminderIcon(Activity activity, String name) {
        super(activity);
        this.name = name;
        boolean day = ThemeProfiles.day(activity);
        setBackground("oil".equals(name)
                ? MaintenancePanel.shape(activity, day ? -5419 : -12570325,
                day ? -4752303 : -9876420)
                : SettingsStyle.icon(activity));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Maps a 24 by 24 drawing box onto a size-wide square centred at (cx, cy) and returns the save
     * count for restoreToCount. Example: size 26 at cx 20 translates by 7 and scales by 26/24, so
     * box point (12, 12) lands on 20.
     */
    private static int begin(Canvas canvas, float cx, float cy, float size, int color) {
        int save = canvas.save();
        float half = size / 2f;
        canvas.translate(cx - half, cy - half);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        INK.setColor(color);
        INK.setStyle(Paint.Style.STROKE);
        INK.setStrokeWidth(1.65f);
        INK.setStrokeCap(Paint.Cap.ROUND);
        INK.setStrokeJoin(Paint.Join.ROUND);
        return save;
    }

    private static void drawCalendar(Canvas canvas, float cx, float cy, float size, int color) {
        int save = begin(canvas, cx, cy, size, color);
        canvas.drawRoundRect(4f, 5f, 20f, 21f, 2f, 2f, INK);
        canvas.drawLine(4f, 10f, 20f, 10f, INK);
        canvas.drawLine(8f, 3f, 8f, 7f, INK);
        canvas.drawLine(16f, 3f, 16f, 7f, INK);
        canvas.restoreToCount(save);
    }

    static void drawOil(Canvas canvas, float cx, float cy, float size, int color) {
        int save = begin(canvas, cx, cy, size, color);
        // rewind clears the contours while keeping the allocated memory for the next call.
        OUTLINE.rewind();
        OUTLINE.moveTo(2.5f, 10f);
        OUTLINE.lineTo(10.5f, 10f);
        OUTLINE.lineTo(14f, 12f);
        OUTLINE.lineTo(22f, 7.5f);
        OUTLINE.lineTo(20f, 11f);
        OUTLINE.lineTo(14f, 17f);
        OUTLINE.lineTo(4f, 17f);
        OUTLINE.lineTo(2.5f, 14f);
        OUTLINE.close();
        OUTLINE.moveTo(7f, 10f);
        OUTLINE.lineTo(7f, 6f);
        OUTLINE.lineTo(12f, 6f);
        // The two quadratic curves start and end at (19.5, 16) and together form one closed
        // drop-shaped contour.
        OUTLINE.moveTo(19.5f, 16f);
        OUTLINE.quadTo(23.5f, 21.5f, 19.5f, 21.5f);
        OUTLINE.quadTo(15.5f, 21.5f, 19.5f, 16f);
        canvas.drawPath(OUTLINE, INK);
        canvas.restoreToCount(save);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (RoundedSymbols.themed(this, canvas, name)) return;
        // The symbol fills 65% of the shorter side; a 48 by 40 view gives size 26 centred at (24,
        // 20).
        float size = Math.min(getWidth(), getHeight()) * 0.65f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if ("oil".equals(name)) {
            drawOil(canvas, cx, cy, size, ThemeProfiles.day(getContext())
                    ? -7585509 : OIL);
        } else if ("calendar".equals(name)) {
            drawCalendar(canvas, cx, cy, size, ThemeProfiles.ink(getContext()));
        } else {
            UiSymbols.draw(getContext(), canvas, name, cx, cy, size,
                    ThemeProfiles.ink(getContext()));
        }
    }
}
