/*
 * Draws perspective lane guides over a road image and works out how far a tire marker may rise
 * toward the horizon. All calls on a thread share one Projection. beginFrame clears it, motion
 * sets the moving flag, and prepare records the canvas, clip, horizon point, distance and theme
 * flags. guides and tireHeight act only when given the same canvas that prepare stored; otherwise
 * guides draws nothing and tireHeight returns its input. guides clears the stored canvas, so it
 * draws once per successful prepare.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class RoadPlacement {
    /**
     * Each thread keeps its own Projection, so draw state on one thread never leaks into another.
     */
    private static final ThreadLocal<Projection> FRAME = new ThreadLocal<Projection>() {
        @Override protected Projection initialValue() { return new Projection(); }
    };

    private RoadPlacement() {}

    /**
     * Because this clears the moving flag, motion must be called after it and before guides for
     * the faster look to take effect.
     */
    static void beginFrame() {
        Projection state = FRAME.get();
        state.canvas = null;
        state.moving = false;
    }

    static void guides(Canvas canvas, float leftFloor, float rightFloor, float horizon,
                       float foregroundBottom) {
        Projection state = FRAME.get();
        if (state.canvas != canvas) return;
        // Clearing the canvas first means a second guides call, or a tireHeight call made after
        // this one, finds no match until prepare runs again.
        state.canvas = null;
        // Style 2 hides the lane guides.
        if (state.guideStyle == 2) return;
        float bottomEdge = Math.max(horizon, foregroundBottom);
        float height = bottomEdge - state.horizonY;
        float width = rightFloor - leftFloor;
        if (height < 8f || width <= 0f) return;
        // Example: horizon 300 and foreground bottom 280 give bottomEdge 300. With floor edges 200
        // and 400, width is 200, so the guides reach min(clip bottom, 300 + 50) = 350.
        float bottom = Math.min(state.clip.bottom, bottomEdge + Math.max(5f, width * 0.25f));
        if (bottom <= state.horizonY + 9f) return;

        float nearInset = Math.max(5f, width * 0.145f);
        float nearHalf = Math.max(6f, height - Math.min(26f, height * 0.18f));
        // Example: horizonX 300, horizonY 100, height 200 and width 200 give inset 29 and nearHalf
        // 174, so the slopes are about -0.741 and +0.741. A line nearHalf pixels below the horizon
        // falls 29 px outside each floor edge.
        float nearSlopeLeft = (leftFloor - nearInset - state.horizonX) / nearHalf;
        float nearSlopeRight = (rightFloor + nearInset - state.horizonX) / nearHalf;
        float stroke = Math.max(1.2f,
                Math.min(state.clip.width() * 0.009f, width * 0.037f));
        // Only the fractional part of distance * 0.5 is kept, so the dashes move forward one slot
        // every 2 distance units and then wrap seamlessly.
        float phase = state.distance * 0.5f;
        phase -= (float) Math.floor(phase);
        state.paint.setColor(state.day ? 0xFF3D5559 : 0xFFE4F3F5);
        int alpha = state.moving ? (state.day ? 155 : 205) : (state.day ? 90 : 120);
        int count = state.light ? 5 : 7;
        int save = canvas.save();
        canvas.clipRect(state.clip);
        // Style 1 draws two continuous lane lines instead of dashes.
        if (state.guideStyle == 1) {
            float near = Math.max(8f, height * 0.52f);
            float far = bottom - state.horizonY;
            if (far > near) {
                state.paint.setAlpha(alpha);
                state.paint.setStrokeWidth(stroke * 0.78f);
                canvas.drawLine(state.horizonX + nearSlopeLeft * near, state.horizonY + near,
                        state.horizonX + nearSlopeLeft * far, bottom, state.paint);
                canvas.drawLine(state.horizonX + nearSlopeRight * near, state.horizonY + near,
                        state.horizonX + nearSlopeRight * far, bottom, state.paint);
            }
            canvas.restoreToCount(save);
            return;
        }
        // Running i up to count inclusive yields count + 1 dashes, so one is always entering as
        // the phase advances. Both dash ends follow an ease-in curve, which packs dashes near the
        // horizon and stretches them near the viewer.
        for (int i = 0; i <= count; i++) {
            float t = (i + phase) / count;
            float proximity = Math.min(1f, t + 0.63f / count);
            float projected = proximity * (0.56f * proximity + 0.44f);
            float startY = state.horizonY + (bottom - state.horizonY) * t * (0.44f + t * 0.56f);
            float endY = state.horizonY + (bottom - state.horizonY) * projected;
            // Dashes that hug the horizon or are shorter than 1.8 px are skipped rather than drawn
            // as specks.
            if (startY - state.horizonY < 5f || endY - startY < 1.8f) continue;
            float fade = Math.min(1f, (1f - t) * count);
            state.paint.setAlpha(Math.round(alpha * fade));
            float width2 = stroke * (0.26f + projected * 0.74f);
            state.paint.setStrokeWidth(width2);
            float startHalf = nearSlopeLeft * (startY - state.horizonY);
            float endHalf = nearSlopeLeft * (endY - state.horizonY);
            canvas.drawLine(state.horizonX + startHalf, startY,
                    state.horizonX + endHalf, endY, state.paint);
            startHalf = nearSlopeRight * (startY - state.horizonY);
            endHalf = nearSlopeRight * (endY - state.horizonY);
            canvas.drawLine(state.horizonX + startHalf, startY,
                    state.horizonX + endHalf, endY, state.paint);
        }
        canvas.restoreToCount(save);
    }

    static void motion(float speedKmh) {
        // Speeds up to 0.25 km/h count as stopped.
        FRAME.get().moving = speedKmh > 0.25f;
    }

    static boolean prepare(View view, Canvas canvas, RectF clip, float horizonX,
                           float horizonY, float distance) {
        Context context = view.getContext();
        // prepare returns false, and leaves the stored canvas unchanged, when a mode is active
        // outside the car view, when the clip is empty or when the horizon lies within 12 px of
        // the clip bottom.
        if (!ModeContent.mode(context).isEmpty() && !ModeContent.car(view)) return false;
        if (clip.isEmpty() || horizonY >= clip.bottom - 12f) return false;
        Projection state = FRAME.get();
        state.canvas = canvas;
        state.clip.set(clip);
        state.horizonX = horizonX;
        state.horizonY = horizonY;
        state.distance = distance;
        state.day = ThemeProfiles.day(context);
        state.light = SystemHealth.light(context);
        state.guideStyle = DashboardTuning.laneStyle(context);
        return true;
    }

    static float tireHeight(Canvas canvas, float bottom, float width) {
        Projection state = FRAME.get();
        if (state.canvas != canvas) return bottom;
        // Example: width 200, clip height 600, horizonY 100 and bottom 400 give desired 17 and
        // floor 210, so 383 is returned. With bottom 215 only 5 px is allowed, which returns 210.
        // A marker is never lifted above the floor, and one already above it stays put.
        float desired = Math.min(width * 0.085f, state.clip.height() * 0.038f);
        float floor = state.horizonY + Math.min(width * 0.55f,
                state.clip.height() * 0.22f);
        float allowed = Math.min(Math.max(0f, desired), Math.max(0f, bottom - floor));
        return bottom - allowed;
    }

    private static final class Projection {
        Canvas canvas;
        final RectF clip = new RectF();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float horizonX;
        float horizonY;
        float distance;
        int guideStyle;
        boolean moving;
        boolean day;
        boolean light;

        Projection() {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }
}
