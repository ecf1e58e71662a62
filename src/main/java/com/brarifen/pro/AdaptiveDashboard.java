/*
 * Lays out alternative dashboard arrangements and draws them by calling the dashboard view's
 * private drawing methods through reflection. draw reads an object from the view's field "activity" and
 * checks its showWeather and showDriving flags. It computes card rectangles as fractions of the
 * view size and passes each one to the matching card method. It returns true only when the whole
 * layout was drawn. When the screen and style don't call for it, or any reflective step fails, it
 * returns false and the caller draws its own layout. Method lookups are cached so each name is
 * resolved once.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Alternative dashboard layouts for tall screens and for the wide sport style, drawn through
 * the dashboard view's own drawing methods.
 */
public final class AdaptiveDashboard {
    /**
     * Keyed by method name alone: the first lookup fixes the class and parameter types for that
     * name, so later calls must use the same signature on the same view class.
     */
    private static final Map<String, Method> methods = new HashMap<>();
    /**
     * Reused by every fitDockLabel call; typeface and size are overwritten each time.
     */
    private static final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Class<?>[] RECT = {RectF.class};
    private static final Class<?>[] MEDIA = {RectF.class, boolean.class};
    private static final Class<?>[] GAUGE = {float.class, float.class, float.class, long.class};

    /** Shrinks a dock label's text size so it fits the dock cell width. */
    public static float fitDockLabel(View dashboard, String label, float cellWidth,
            float cellEdge, float normalSize, Typeface typeface) {
        // Only cells whose edge lies in the bottom 16% of the view are fitted; any other cell, or
        // a null label, keeps normalSize.
        if (label == null || cellEdge < dashboard.getHeight() * 0.84f) return normalSize;
        Paint paint = labelPaint;
        paint.setTypeface(typeface);
        paint.setTextSize(normalSize);
        float measured = paint.measureText(label);
        float fitWidth = dashboard.getWidth() * 0.165f;
        // Shrinks in proportion: a label measuring 200 px against a fitWidth of 150 px gets
        // normalSize * 0.75.
        return measured <= fitWidth ? normalSize : normalSize * fitWidth / measured;
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a missing field throws and
        // draw returns false.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Object call(Object target, String name, Class<?>[] type,
            Object... value) throws Exception {
        Method method = methods.get(name);
        if (method == null) {
            // Resolved on the target's own class with private access enabled, then cached for
            // every later call.
            method = target.getClass().getDeclaredMethod(name, type);
            method.setAccessible(true);
            methods.put(name, method);
        }
        return method.invoke(target, value);
    }

    private static void card(Object target, String name, RectF bounds) throws Exception {
        call(target, name, RECT, bounds);
    }

    private static void media(Object target, RectF bounds) throws Exception {
        call(target, "mediaCard", MEDIA, bounds, false);
    }

    private static boolean flag(Object target, String name) throws Exception {
        return (boolean) get(target, name);
    }

    public static boolean draw(View dashboard, Canvas canvas, long now, String style) {
        float width = dashboard.getWidth();
        float height = dashboard.getHeight();
        // Ratio below 1.25 counts as tall: 1024x1280 is tall, while 1280x1024 sits exactly at 1.25
        // and is not.
        boolean tall = width / height < 1.25f;
        // Wide screens keep the caller's layout unless the style is sport.
        if (!tall && !"sport".equals(style)) return false;
        try {
            Object dash = get(dashboard, "activity");
            float margin = width * 0.02f;
            float gap = width * 0.016f;
            float top = height * 0.14f;
            float bottom = height * 0.81f;
            // Tall layout: a full-width top area, then a two-by-two grid. At 1000x1000: margin 20,
            // gap 16, pairW 472, divide 490, pairH 152, top area from 140 to 470.
            if (tall) {
                float divide = height * 0.49f;
                float pairW = (width - margin * 2f - gap) / 2f;
                float pairH = (bottom - divide - gap) / 2f;
                if ("classic".equals(style)) {
                    call(dashboard, "drawMap", new Class<?>[]{RectF.class, long.class},
                            new RectF(margin, top, width - margin, height * 0.47f), now);
                } else {
                    drawDial(dashboard, canvas, new RectF(margin, top,
                            width - margin, height * 0.47f), now);
                }
                boolean weather = flag(dash, "showWeather");
                // The time card takes the whole row when weather is hidden; the media card below
                // does the same when driving is hidden.
                card(dashboard, "timeCard", new RectF(margin, divide,
                        weather ? margin + pairW : width - margin, divide + pairH));
                if (weather) {
                    card(dashboard, "weatherCard", new RectF(margin + pairW + gap, divide,
                            width - margin, divide + pairH));
                }
                boolean drive = flag(dash, "showDriving");
                media(dashboard, new RectF(margin, divide + pairH + gap,
                        drive ? margin + pairW : width - margin, bottom));
                if (drive) {
                    card(dashboard, "drivingCard", new RectF(margin + pairW + gap,
                            divide + pairH + gap, width - margin, bottom));
                }
                return true;
            }

            // Sport layout: two side columns, each 23.5% of the width, with the dial between them.
            // At 1920x720: side 451.2, top 100.8, bottom 583.2, stack 342. Stacked cards each give
            // up half a gap at the split.
            float side = width * 0.235f;
            float stack = (top + bottom) / 2f;
            if (flag(dash, "showWeather")) {
                card(dashboard, "timeCard", new RectF(margin, top, margin + side, stack - gap / 2f));
                card(dashboard, "weatherCard", new RectF(margin, stack + gap / 2f,
                        margin + side, bottom));
            } else {
                card(dashboard, "timeCard", new RectF(margin, top, margin + side, bottom));
            }
            float rightEdge = width - margin;
            float rightStart = rightEdge - side;
            if (flag(dash, "showDriving")) {
                media(dashboard, new RectF(rightStart, top, rightEdge, stack - gap / 2f));
                card(dashboard, "drivingCard", new RectF(rightStart, stack + gap / 2f, rightEdge, bottom));
            } else {
                media(dashboard, new RectF(rightStart, top, rightEdge, bottom));
            }
            float dialLeft = margin + side + gap;
            float dialRight = rightStart - gap;
            drawDial(dashboard, canvas, new RectF(dialLeft, top, dialRight, bottom), now);
            return true;
        } catch (Exception e) {
            Log.e("MyCarLayout", "Adaptive layout", e);
            return false;
        }
    }

    private static void drawDial(View dashboard, Canvas canvas, RectF area, long now) throws Exception {
        // The size is bounded by both dimensions, and the gauge center sits one size below the
        // area top.
        float size = Math.min(area.width() * 0.46f, area.height() * 0.51f);
        float centerX = area.centerX();
        float centerY = area.top + size;
        float car = size * 0.86f;
        // Raises the gauge when the car drawing would run past the area bottom.
        if (centerY + car > area.bottom) centerY = area.bottom - car;
        float clip = centerY + size * 0.4f;
        RectF chart = new RectF(area.left, clip, area.right, area.bottom);
        // The clip applies only to the road. It is restored before the gauge, car and sign are
        // drawn, so those are not clipped.
        int save = canvas.save();
        canvas.clipRect(area);
        call(dashboard, "road", new Class<?>[]{RectF.class, float.class, float.class, float.class, float.class},
                chart, centerX, centerY + size * 0.38f, area.width() * 0.48f, 1f);
        canvas.restoreToCount(save);
        call(dashboard, "gauge", GAUGE, centerX, centerY, size, now);
        call(dashboard, "car", GAUGE, centerX, area.bottom - size * 0.02f, size * 0.64f, now);
        // Places the limit sign below and to the right of the gauge, clamped so it stays inside
        // the area.
        float signX = Math.min(area.right - size * 0.15f, centerX + size * 0.78f);
        float signY = Math.min(area.bottom - size * 0.17f, centerY + size * 0.76f);
        call(dashboard, "limitSignAt", GAUGE, signX, signY, size * 0.135f, now);
    }
}
