/*
 * Draws a drawable, either directly or clipped to a rounded square that matches its current
 * bounds.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Draws a drawable, optionally clipped to a rounded square over its bounds. */
final class AppIconMask {
    /**
     * Each thread reuses one Path, so no allocation happens per draw.
     */
    private static final ThreadLocal<Path> paths = new ThreadLocal<>();

    static void draw(Drawable drawable, Canvas canvas, boolean masked) {
        if (!masked) {
            drawable.draw(canvas);
            return;
        }
        Path path = paths.get();
        if (path == null) {
            path = new Path();
            paths.set(path);
        }
        Rect bounds = drawable.getBounds();
        // The corner radius is 22% of the shorter side, so bounds of 100 by 80 get 17.6.
        float radius = Math.min(bounds.width(), bounds.height()) * .22f;
        path.rewind();
        path.addRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        try {
            canvas.clipPath(path);
            drawable.draw(canvas);
        } finally {
            // The clip is undone even if the drawable throws, so the caller's canvas state is
            // never left clipped.
            canvas.restoreToCount(save);
        }
    }
}
