/*
 * Draws an animated perspective road of two edge lines and dashed lane markers, with the dashes
 * sliding toward the viewer at a rate tied to driving speed. One instance per view lives in a weak
 * map, so the scroll offset, paint, path and bounds persist across frames and go away with the
 * view. draw calls advance each frame, and phase reads the offset without moving it.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.WeakHashMap;

/** Perspective road renderer with per-view scroll state. */
public final class ReadyRoad {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    float distance; long lastFrameTime;
    static final int[] SIDES = new int[]{-1, 1};
    static final WeakHashMap<View, ReadyRoad> states = new WeakHashMap<View, ReadyRoad>();
    final RectF guideBounds = new RectF();

    /**
     * Converts the displayed speed into dash motion: km/h from DrivingSpeed.target divided by 3.6
     * gives metres per second, scaled by 0.45 into units per second. If target gives 72, that is
     * 20 m/s, or 9 units per second, so a 16 ms frame adds 0.144. A speed text of "—" leaves the
     * speed at zero.
     */
    static float advance(View v, Object s) {
        ReadyRoad state = state(v);
        long now = SystemClock.elapsedRealtime();
        float mps = 0f;
        try { if (!"—".equals(HereBridge.speedText(v, 0))) mps = DrivingSpeed.target(v.getContext(), ((Number) MapSupport.get(s, "speedKmh")).floatValue()) / 3.6f; } catch (Exception ignored) {}
        RoadPlacement.motion(mps);
        float target = mps * 0.45f;
        // Only advance across short frame gaps; the dash pattern repeats every 12 units.
        if (state.lastFrameTime > 0L && now - state.lastFrameTime < 200L) state.distance = (state.distance + target * (now - state.lastFrameTime) / 1000f) % 12f;
        state.lastFrameTime = now;
        return state.distance;
    }

    static void draw(View v, Canvas c, Object s, RectF b) {
        RectF draw = b; float animation = advance(v, s); ReadyRoad state = state(v);
        // In landscape without cards, narrow the road to a centred band.
        if (!DashboardLayout.vertical(v) && !DashboardChoices.cardsEnabled(v.getContext())) {
            float guideWidth = v.getWidth() * 0.46800002f;
            if (b.width() > guideWidth) { float center = b.centerX(); state.guideBounds.set(center - guideWidth / 2f, b.top, center + guideWidth / 2f, b.bottom); draw = state.guideBounds; }
        }
        // Scene guides replace the perspective road when they draw.
        if (RoadScenes.drawGuides(v, c, draw, draw.centerX(), draw.bottom, draw.width() * 0.23f, animation)) return;
        float vx = draw.centerX();
        // The horizon sits 57% down in portrait, and in landscape at least at the middle of the
        // view.
        float horizon = ReadyLayout.portrait(v) ? draw.top + draw.height() * 0.57f : Math.max(draw.top + draw.height() * 0.58f, v.getHeight() * 0.5f), bottom = draw.bottom;
        // The bottom half-spread grows with the horizon-to-bottom distance relative to 40% of view
        // height and is capped at 48% of the drawn width.
        float maxHalf = draw.width() * 0.48f, viewHalf = Math.min(maxHalf, ((bottom - horizon) / Math.max(1f, v.getHeight() * 0.4f)) * Math.max(v.getWidth(), v.getHeight() * 16f / 9f) * 0.5f);
        c.save(); c.clipRect(draw);
        state.paint.setStyle(Paint.Style.FILL); state.paint.setColor(ThemeProfiles.day(v.getContext()) ? 0xFF58736B : 0xFF82968E);
        state.paint.setStrokeWidth(Math.max(1f, draw.width() * 0.004f)); c.drawLine(vx, horizon, vx - viewHalf, bottom, state.paint); c.drawLine(vx, horizon, vx + viewHalf, bottom, state.paint);
        state.paint.setColor(ThemeProfiles.day(v.getContext()) ? 0xFF49635D : 0xFFDCE4DE);
        // Six dashes per side; adding distance/12 to i shifts every dash one slot after a full
        // 12-unit cycle. Squaring t crowds the dashes near the horizon, e.g. i=0 with distance 6
        // gives t≈0.083 and z≈0.007. Width grows with t² down to a minimum of 0.35.
        for (int side : SIDES) for (int i = 0; i < 6; i++) {
            float t = (i + state.distance / 12f) / 6f, f = Math.min(1f, t + 0.065f), z = t * t, z2 = f * f;
            float y = horizon + (bottom - horizon) * z, y2 = horizon + (bottom - horizon) * z2, x = vx + side * viewHalf * .55f * z, x2 = vx + side * viewHalf * .55f * z2, w = Math.max(0.35f, t * (draw.width() * .007f * t)), w2 = Math.max(0.35f, f * (draw.width() * .007f * f));
            state.path.reset(); state.path.moveTo(x - w, y); state.path.lineTo(x + w, y); state.path.lineTo(x2 + w2, y2); state.path.lineTo(x2 - w2, y2); state.path.close(); c.drawPath(state.path, state.paint);
        }
        c.restore();
    }

    static float phase(View v) { return state(v).distance; }

    /**
     * Lazily creates the per-view state, keyed weakly by the view.
     */
    static ReadyRoad state(View v) {
        ReadyRoad state = states.get(v);
        if (state == null) { state = new ReadyRoad(); states.put(v, state); }
        return state;
    }
}
