/*
 * The VIP light strip over the media player. mode picks the effect: 0 off, 1 steady line, 2
 * flowing line, 3 breathing line, 4 rotating frame, 5 pulsing frame. A line runs along the
 * player's bottom edge; a frame rings the whole player. palette picks one of the COLORS
 * gradients, brightness (10–100) its strength and speed (0–2) how fast it moves. With only set,
 * the light stands still while nothing plays. As a view it is PlateActivity's preview strip; Band
 * does the drawing and PlayerDesigns uses it over the dashboard player.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;

final class VipLight extends View {
    /**
     * Gradient stops per palette, in PlateActivity's order: aurora, ocean, sunset.
     */
    static final int[][] COLORS = {
            {0xff4df2c6, 0xff6f8cff, 0xffc46bff},
            {0xff2ad4ff, 0xff1f6fff, 0xff38f0c0},
            {0xffffa24a, 0xffff4f6d, 0xffffd36b}};

    int mode;
    int palette;
    int brightness = 100;
    int speed = 1;
    boolean only;
    boolean playing;
    private final Band band = new Band();
    private final RectF bounds = new RectF();

    VipLight(Context context) {
        super(context);
    }

    @Override protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        band.draw(this, canvas, bounds, mode, palette, brightness, speed, only, playing);
    }

    /** Draws one light effect into given bounds; keeps its paint and shader state between frames. */
    static final class Band {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix motion = new Matrix();
        private final RectF box = new RectF();

        void draw(View view, Canvas canvas, RectF bounds, int mode, int palette, int brightness,
                  int speed, boolean onlyPlaying, boolean playing) {
            if (mode <= 0 || mode > 5 || bounds.isEmpty()) return;
            int[] colors = COLORS[Math.max(0, Math.min(COLORS.length - 1, palette))];
            // The first stop is repeated at the end so a shifted or turned gradient has no seam.
            int[] loop = new int[colors.length + 1];
            System.arraycopy(colors, 0, loop, 0, colors.length);
            loop[colors.length] = colors[0];
            // The steady line never moves; the others stand still when "only while playing" is
            // on and nothing plays, and all of them under reduce_motion.
            boolean moving = mode != 1 && (playing || !onlyPlaying)
                    && !UnifiedSettings.prefs(view.getContext()).getBoolean("reduce_motion", false);
            float phase = moving ? VipInstruments.phase(view.getContext(), speed) : 0f;
            // Breathing and pulsing swing between 35% and full strength once per cycle.
            float swell = .5f + .5f * (float) Math.cos(phase * 2 * Math.PI);
            float strength = Math.max(10, Math.min(100, brightness)) / 100f
                    * (mode == 3 || mode == 5 ? .35f + .65f * swell : 1f);
            float unit = view.getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.STROKE);
            if (mode <= 3) {
                // A line along the bottom edge, kept clear of the rounded corners; flowing shifts
                // the gradient by phase times the width.
                float thickness = Math.max(2f * unit, bounds.height() * .06f);
                float inset = Math.min(bounds.height() / 2f, 12f * unit);
                float y = bounds.bottom - thickness / 2f;
                LinearGradient shader = new LinearGradient(bounds.left, 0, bounds.right, 0, loop,
                        null, Shader.TileMode.REPEAT);
                motion.setTranslate(mode == 2 ? phase * bounds.width() : 0f, 0f);
                shader.setLocalMatrix(motion);
                paint.setShader(shader);
                paint.setStrokeWidth(thickness);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setAlpha(Math.round(255 * strength));
                canvas.drawLine(bounds.left + inset, y, bounds.right - inset, y, paint);
            } else {
                // A ring just inside the bounds; rotating turns the sweep once per cycle and
                // pulsing also thickens the ring with the swell.
                float thickness = Math.max(2f * unit, Math.min(bounds.height() * .05f, 3f * unit))
                        * (mode == 5 ? .8f + .4f * swell : 1f);
                box.set(bounds);
                box.inset(thickness / 2f, thickness / 2f);
                SweepGradient shader = new SweepGradient(box.centerX(), box.centerY(), loop, null);
                motion.setRotate(mode == 4 ? phase * 360f : 0f, box.centerX(), box.centerY());
                shader.setLocalMatrix(motion);
                paint.setShader(shader);
                paint.setStrokeWidth(thickness);
                paint.setAlpha(Math.round(255 * strength));
                float radius = Math.min(box.height() / 2f, 14f * unit);
                canvas.drawRoundRect(box, radius, radius, paint);
            }
            paint.setShader(null);
            if (moving) view.postInvalidateDelayed(50);
        }
    }
}
