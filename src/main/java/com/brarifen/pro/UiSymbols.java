/*
 * Draws a named symbol centred at cx, cy in a size-by-size square in one colour. RoundedSymbols
 * gets the first chance. After that come three stroked glyphs, and otherwise a tinted PNG asset.
 * The Paint, Path, RectF and caches are static and changed on every call, so draws must not
 * overlap across threads.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;

public final class UiSymbols {
    /**
     * Decoded bitmaps are cached by symbol. A failed load is not cached, so it is retried on every
     * draw.
     */
    static final java.util.Map<String, android.graphics.Bitmap> images = new java.util.HashMap<>();
    /**
     * One colour filter per colour value, reused across draws.
     */
    static final java.util.Map<Integer, android.graphics.PorterDuffColorFilter>
            filters = new java.util.HashMap<>();
    static final android.graphics.Paint paint = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    static final android.graphics.Paint vec = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
    static final android.graphics.RectF target = new android.graphics.RectF();
    static final android.graphics.Path path = new android.graphics.Path();

    public static void draw(Context context, Canvas canvas, String symbol,
                            float cx, float cy, float size, int color) {
        // Rounded symbols take precedence over the stroked glyphs and PNG assets.
        if (RoundedSymbols.ui(context, canvas, symbol, cx, cy, size, color)) return;
        // A few state glyphs are stroked directly.
        if ("check".equals(symbol)) {
            vec.setStyle(android.graphics.Paint.Style.STROKE);
            vec.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            vec.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            // The stroke is 14% of the size with a 2 px floor, so a size of 24 gives 3.36 px.
            vec.setStrokeWidth(Math.max(2f, size * 0.14f));
            vec.setColor(color);
            path.reset();
            // Example: with size 20 at the origin, the tick runs from (-5.6, 0.4) to (-1.2, 4.8)
            // to (6, -4).
            path.moveTo(cx - size * 0.28f, cy + size * 0.02f);
            path.lineTo(cx - size * 0.06f, cy + size * 0.24f);
            path.lineTo(cx + size * 0.30f, cy - size * 0.20f);
            canvas.drawPath(path, vec);
            return;
        }
        if ("minus".equals(symbol)) {
            vec.setStyle(android.graphics.Paint.Style.STROKE);
            vec.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            vec.setStrokeWidth(Math.max(2f, size * 0.14f));
            vec.setColor(color);
            canvas.drawLine(cx - size * 0.25f, cy, cx + size * 0.25f, cy, vec);
            return;
        }
        if ("moon".equals(symbol)) {
            vec.setStyle(android.graphics.Paint.Style.STROKE);
            vec.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            vec.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            vec.setStrokeWidth(Math.max(1.6f, size * 0.095f));
            vec.setColor(color);
            float r = size * 0.34f;
            path.reset();
            // A 260° arc starting at 35° leaves a 100° gap on the right side of a circle whose
            // radius is 34% of the size.
            path.addArc(new android.graphics.RectF(cx - r, cy - r, cx + r, cy + r), 35f, 260f);
            canvas.drawPath(path, vec);
            // The dot needs FILL. Each stroked glyph sets its own style first, so this does not
            // leak into later draws.
            vec.setStyle(android.graphics.Paint.Style.FILL);
            float dx = cx + r * 0.42f;
            float dy = cy - r * 0.38f;
            canvas.drawCircle(dx, dy, Math.max(1.2f, size * 0.05f), vec);
            return;
        }
        android.graphics.Bitmap bitmap = images.get(symbol);
        if (bitmap == null) {
            try (java.io.InputStream input = context.getAssets()
                    .open("settings_icon_" + symbol + ".png")) {
                bitmap = android.graphics.BitmapFactory.decodeStream(input);
                if (bitmap != null) images.put(symbol, bitmap);
            } catch (Exception ignored) { }
        }
        if (bitmap == null) return;
        android.graphics.PorterDuffColorFilter filter = filters.get(color);
        if (filter == null) {
            filter = new android.graphics.PorterDuffColorFilter(
                    color, android.graphics.PorterDuff.Mode.SRC_IN);
            filters.put(color, filter);
        }
        paint.setColorFilter(filter);
        target.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        if ("chevron".equals(symbol)) {
            // Any lang value other than "en", including the missing-key default, counts as Arabic.
            boolean arabic = !"en".equals(context.getSharedPreferences(
                    "mycar_pro", Context.MODE_PRIVATE).getString("lang", "ar"));
            // The chevron asset is rotated according to the interface language.
            int saved = canvas.save();
            canvas.rotate(arabic ? 90f : -90f, cx, cy);
            canvas.drawBitmap(bitmap, null, target, paint);
            // Restoring to the saved count undoes the rotation, so later drawing on the canvas is
            // not turned.
            canvas.restoreToCount(saved);
        } else {
            canvas.drawBitmap(bitmap, null, target, paint);
        }
    }
}
