/*
 * Paints the standard "wave" player strip inside a frame area and turns two quick taps on its
 * empty spots into a PlayerSurface toggle. draw records a Touch per view in a weak map, holding
 * the area, the design and gesture state. touch and contains later test coordinates against what
 * was last painted, so a view reacts only after it has been drawn. While playing with a seek
 * value, draw schedules a region redraw every 700 ms so progress moves.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.WeakHashMap;

/**
 * Draws the standard player bar and handles double taps on its empty areas.
 */
final class PlayerBar {
    private PlayerBar() { }

    /**
     * Keyed weakly by view, so a discarded view is not kept reachable through this map.
     */
    private static final WeakHashMap<View, Touch> TOUCHES = new WeakHashMap<>();
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final String FLAT = "player_bar_flat";
    private static final String STYLE_DESIGN = "player_bar_style_design";
    private static final RectF BOX = new RectF();
    private static final Path PATH = new Path();
    private static Boolean flat;
    private static String styleDesign;
    private static LinearGradient glass;
    private static float glassTop;
    private static float glassBottom;
    private static boolean glassDay;

    /**
     * Returns true only when it painted the strip. Preview frames, non-wave designs and small
     * areas return false. An area must be at least 38 high, 240 wide and four times as wide as
     * high; e.g. 300×80 fails, since 300 < 320.
     */
    static boolean draw(PlayerDesigns.Frame frame, Canvas canvas,
                        RectF area, String activeDesign) {
        if (frame.preview) return false;
        View view = frame.view;
        Touch touch = TOUCHES.get(view);
        float bodyHeight = area.height();
        float bodyWidth = area.width();
        if (bodyHeight < 38f || bodyWidth < 240f || bodyWidth < bodyHeight * 4f) {
            // An empty area makes contains and empty reject every point until a large enough area
            // is drawn again.
            if (touch != null) {
                touch.area.setEmpty();
            }
            return false;
        }
        if (touch == null) {
            touch = new Touch(view);
            TOUCHES.put(view, touch);
        }
        // Stored for every design, so contains covers the area even when another design is active;
        // only empty narrows to fewer spots then.
        touch.area.set(area);
        touch.design = activeDesign;
        touch.standard = "wave".equals(activeDesign);
        if (!touch.standard) return false;

        boolean day = ThemeProfiles.day(frame.ctx);
        int ink = frame.ink;
        // Keeps the frame color when it has enough contrast for the theme, otherwise a fixed dark
        // color by day or light color by night.
        int ctlInk = day ? readable(ink, 0xFF16323C, false)
                : readable(ink, 0xFFEDF6F8, true);
        int sub = frame.sub;
        int qFront = day ? readable(sub, 0xFF3B5664, false)
                : readable(sub, 0xFFBDD2DA, true);
        // Layer order: surface, source choice, track, then transport controls on top.
        PlayerSurface.normal(frame, canvas, area, day);
        PlayerSourceChoice.draw(view, canvas, area, false, frame.control, ctlInk);
        track(frame, canvas, area, ctlInk, qFront, day);
        transport(frame, canvas, area, ctlInk, false);
        if (frame.playing && !frame.seek.isEmpty()) {
            long now = SystemClock.uptimeMillis();
            // progressRefresh throttles this, so draws within 700 ms post no extra invalidations;
            // the rect is rounded outward to cover the whole area.
            if (now >= touch.progressRefresh) {
                touch.progressRefresh = now + 700L;
                view.postInvalidateDelayed(700L,
                        (int) area.left, (int) area.top,
                        (int) Math.ceil(area.right), (int) Math.ceil(area.bottom));
            }
        }
        return true;
    }

    /**
     * With dark true, a color passes only at luminance 0.48 or more; otherwise only at 0.14 or
     * less. E.g. luminance 0.3 takes the fallback in both cases.
     */
    private static int readable(int source, int fallback, boolean dark) {
        float brightness = Color.luminance(source);
        return dark ? (brightness >= 0.48f ? source : fallback)
                : (brightness <= 0.14f ? source : fallback);
    }

    private static void triangle(Canvas canvas, float x, float y,
                                 float radius, int direction) {
        PATH.rewind();
        PATH.moveTo(x - direction * radius * 0.62f, y - radius);
        PATH.lineTo(x + direction * radius * 0.75f, y);
        PATH.lineTo(x - direction * radius * 0.62f, y + radius);
        PATH.close();
        canvas.drawPath(PATH, PAINT);
    }

    private static void music(Canvas canvas, float x, float y,
                              float radius, int ink) {
        fill(ink);
        canvas.drawOval(
                x - radius * 0.82f, y + radius * 0.34f,
                x - radius * 0.23f, y + radius * 0.79f, PAINT);
        canvas.drawOval(
                x + radius * 0.19f, y + radius * 0.08f,
                x + radius * 0.78f, y + radius * 0.53f, PAINT);
        PAINT.setStrokeWidth(radius * 0.16f);
        canvas.drawLine(x - radius * 0.30f, y + radius * 0.57f,
                x - radius * 0.30f, y - radius * 0.57f, PAINT);
        canvas.drawLine(x + radius * 0.71f, y + radius * 0.31f,
                x + radius * 0.71f, y - radius * 0.83f, PAINT);
        canvas.drawLine(x - radius * 0.30f, y - radius * 0.54f,
                x + radius * 0.71f, y - radius * 0.80f, PAINT);
    }

    private static void fill(int ink) {
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(ink);
    }

    private static android.content.SharedPreferences settings(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    private static void readStyle(Context context) {
        if (flat != null) return;
        android.content.SharedPreferences prefs = settings(context);
        flat = prefs.getBoolean(FLAT, false);
        styleDesign = prefs.getString(STYLE_DESIGN, "wave");
    }

    /**
     * Claims only a down on an empty spot outside any control while the preference is on, then
     * consumes the rest of that gesture. A tap is an up, not a cancel, with no extra pointer, no
     * move beyond slop, and no hold past the long-press timeout. Two taps within the double-tap
     * timeout and double-tap slop toggle the surface; otherwise the tap becomes the pending first
     * tap.
     */
    static boolean touch(View view, MotionEvent event) {
        Touch touch = TOUCHES.get(view);
        if (touch == null) return false;
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            touch.claimed = !PlayerStrip.controlAt(view, x, y)
                    && MediaPreference.enabled(view) && touch.empty(x, y);
            touch.moved = false;
            touch.x = x;
            touch.y = y;
            // An unclaimed down also drops the pending tap, so touching elsewhere breaks a double
            // tap.
            if (!touch.claimed) touch.lastTap = -1L;
            return touch.claimed;
        }
        if (!touch.claimed) return false;
        if (event.getPointerCount() != 1
                || dist(touch.x, touch.y, x, y) > touch.slop) touch.moved = true;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touch.claimed = false;
            long now = event.getEventTime();
            boolean tap = action != MotionEvent.ACTION_CANCEL && !touch.moved
                    && touch.empty(x, y)
                    && now - event.getDownTime() <= ViewConfiguration.getLongPressTimeout();
            // lastTap of -1 means no first tap is pending.
            if (tap && touch.lastTap >= 0 && now - touch.lastTap
                    <= ViewConfiguration.getDoubleTapTimeout()
                    && dist(touch.lastX, touch.lastY, x, y) <= touch.doubleSlop) {
                PlayerSurface.toggle();
                touch.lastTap = -1L;
                view.invalidate();
            } else {
                // A non-tap clears the pending state; after a toggle lastTap is -1 too, so the
                // next tap starts a new pair.
                touch.lastTap = tap ? now : -1L;
                if (tap) {
                    touch.lastX = x;
                    touch.lastY = y;
                }
            }
        }
        return true;
    }

    /**
     * True for points inside the last drawn area of any design while the preference is on; empty
     * is the stricter test used when claiming a touch.
     */
    static boolean contains(View view, float x, float y) {
        Touch touch = TOUCHES.get(view);
        return touch != null && MediaPreference.enabled(view) && touch.area.contains(x, y);
    }

    /**
     * Returns the squared distance, matching slop and doubleSlop, which are stored squared, so no
     * square root is needed. E.g. an offset of (3, 4) gives 25, within a slop of 8 stored as 64.
     */
    private static float dist(float ax, float ay, float bx, float by) {
        float dx = ax - bx;
        float dy = ay - by;
        return dx * dx + dy * dy;
    }

    private static void backdrop(Canvas canvas, RectF area, boolean dark, boolean day) {
        PlayerStrip.backdrop(canvas, area, dark, day);
    }

    private static void track(PlayerDesigns.Frame frame, Canvas canvas, RectF area,
                              int ink, int sub, boolean dark) {
        PlayerStrip.track(frame, canvas, area, ink, sub, dark);
    }

    private static void transport(PlayerDesigns.Frame frame, Canvas canvas, RectF area,
                                  int ink, boolean dark) {
        PlayerStrip.transport(frame, canvas, area, ink, dark);
    }

    /**
     * Per-view state: the last painted area, the down point, the pending first tap and the time of
     * the next allowed progress redraw.
     */
    private static final class Touch {
        final RectF area = new RectF();
        boolean standard;
        boolean claimed;
        boolean moved;
        float x;
        float y;
        long lastTap = -1;
        float lastX;
        float lastY;
        long progressRefresh;
        final int slop;
        final int doubleSlop;
        String design;

        Touch(View view) {
            ViewConfiguration config = ViewConfiguration.get(view.getContext());
            int movement = config.getScaledTouchSlop();
            int tapDistance = config.getScaledDoubleTapSlop();
            slop = movement * movement;
            doubleSlop = tapDistance * tapDistance;
        }

        /**
         * Empty spots are horizontal bands of the area: 24.6% to 38.6% always, plus 61.4% to 67.3%
         * for the wave design. E.g. in a 1000px area starting at 0, x = 300 is empty and x = 500
         * is not.
         */
        boolean empty(float x, float y) {
            if (!area.contains(x, y)) return false;
            float fraction = (x - area.left) / area.width();
            return (fraction >= 0.246f && fraction <= 0.386f)
                    || (standard && fraction >= 0.614f && fraction <= 0.673f);
        }
    }
}
