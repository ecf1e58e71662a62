/*
 * Draws a speed gauge's tick marks and numbers, caching them as one bitmap per view on light,
 * hardware-accelerated systems. During snapshot capture, day readability mode, a theme preview, or
 * when the area is too large, it always draws directly instead.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.WeakHashMap;

/** Caches a gauge's static tick marks as a bitmap on light systems. */
final class StaticGaugeTicks {
    private static final int MAX_PIXELS = 600 * 600;
    private static final WeakHashMap<View, Ticks> cache = new WeakHashMap<>();

    static void draw(View view, Canvas canvas, float cx, float cy,
                     float radius, boolean mph, int color) {
        Context context = view.getContext();
        if (!SystemHealth.light(context) || !canvas.isHardwareAccelerated()
                || SettingsDashboardSnapshot.capturing || DayReadability.active()
                || AppearanceProfile.previewTheme() >= 0) {
            drawTicks(context, canvas, cx, cy, radius, mph, color);
            return;
        }
        // The box is the dial plus a 3 px margin, clamped to the view. For example,
        // cx=cy=radius=100 in a 300x300 view gives left and top 0 (clamped from -3) and right and
        // bottom 203, a 203x203 box.
        int left = Math.max(0, (int) Math.floor(cx - radius - 3));
        int top = Math.max(0, (int) Math.floor(cy - radius - 3));
        int right = Math.min(view.getWidth(), (int) Math.ceil(cx + radius + 3));
        int bottom = Math.min(view.getHeight(), (int) Math.ceil(cy + radius + 3));
        int width = right - left;
        int height = bottom - top;
        // Above 360,000 pixels (about 1.4 MB at 4 bytes each) no bitmap is made.
        if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS) {
            drawTicks(context, canvas, cx, cy, radius, mph, color);
            return;
        }
        // The text_size preference is part of the cache key, so changing it rebuilds the bitmap.
        int text = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getInt("text_size", 0);
        Ticks cached = cache.get(view);
        // When the key is new or changed, this frame draws directly and only the key is stored.
        // The bitmap is built on the next frame with the same key, so geometry that changes every
        // frame never allocates one.
        if (cached == null || !cached.matches(cx, cy, radius, width, height,
                mph, color, text)) {
            cached = new Ticks(cx, cy, radius, width, height, mph, color, text);
            cache.put(view, cached);
            drawTicks(context, canvas, cx, cy, radius, mph, color);
            return;
        }
        if (cached.image == null) {
            cached.image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            cached.image.setDensity(Bitmap.DENSITY_NONE);
            Canvas bitmapCanvas = new Canvas(cached.image);
            // Shifting by the box origin makes view coordinates land inside the bitmap. The bitmap
            // is then drawn back at left, top.
            bitmapCanvas.translate(-left, -top);
            drawTicks(context, bitmapCanvas, cx, cy, radius, mph, color);
        }
        canvas.drawBitmap(cached.image, left, top, null);
    }

    private static void drawTicks(Context context, Canvas canvas, float cx, float cy,
                                  float radius, boolean mph, int color) {
        // The scale tops out at 160 for mph and 260 otherwise, with a tick every 10 and a labelled
        // major tick every 20. It spans 230 degrees from 155. For 260, i=130 gives 130/260*230+155
        // = 270 degrees, which points straight up because canvas y grows downward.
        int max = mph ? 160 : 260;
        float needle = radius * .97f;
        for (int i = 0; i <= max; i += 10) {
            double angle = Math.toRadians((float) i / max * 230f + 155);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            boolean major = i % 20 == 0;
            // Major ticks start further in, at 91% instead of 94%, so they are longer. All ticks
            // end at 97% of the radius.
            float outer = radius * (major ? .91f : .94f);
            ReadyLayout.line(canvas, cx + cos * outer, cy + sin * outer,
                    cx + cos * needle, cy + sin * needle, color, major ? 2 : 1);
            if (major) {
                // Labels sit at 80% of the radius, shifted down by 3.5% of it.
                ReadyLayout.text(context, canvas, Integer.toString(i),
                        cx + cos * radius * .80f,
                        cy + sin * radius * .80f + radius * .035f,
                        radius * .09f, radius * .25f, 0xffffffff, true);
            }
        }
    }

    private static final class Ticks {
        final float cx, cy, radius;
        final int width, height, color, textSize;
        final boolean mph;
        Bitmap image;

        Ticks(float cx, float cy, float radius, int width, int height,
              boolean mph, int color, int textSize) {
            this.cx = cx;
            this.cy = cy;
            this.radius = radius;
            this.width = width;
            this.height = height;
            this.mph = mph;
            this.color = color;
            this.textSize = textSize;
        }

        boolean matches(float cx, float cy, float radius, int width, int height,
                        boolean mph, int color, int textSize) {
            // Floats are compared exactly, so any change in centre or radius counts as a new key.
            return this.cx == cx && this.cy == cy && this.radius == radius
                    && this.width == width && this.height == height && this.mph == mph
                    && this.color == color && this.textSize == textSize;
        }
    }
}
