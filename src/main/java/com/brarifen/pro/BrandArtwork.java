/*
 * Resolves a brand name to a badge bitmap. A catalog image from CatalogArt always wins. Otherwise
 * a bundled asset is decoded at half size, recolored when it is almost entirely dark and grey (or
 * when only a separate wordmark below it is), and kept in a shared LRU cache. The darkMonochrome
 * and liftDetachedWordmark helpers serve only that decode path, and set applies the result to an
 * ImageView.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;

public final class BrandArtwork {
    /** Decoded badges, bounded by allocation size. */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(3 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    public static Bitmap bitmap(Context c, String brand) {
        Bitmap catalog = CatalogArt.brand(c, brand);
        if (catalog != null) return catalog;
        // This check comes after the catalog lookup, so a catalog entry for "none" is still
        // returned.
        if ("none".equals(brand)) return null;
        Bitmap hit = cache.get(brand);
        if (hit != null) return hit;
        // A missing asset or any other failure returns null and caches nothing, so the asset is
        // opened again on every later call.
        try (InputStream in = c.getAssets().open("badge_" + brand + ".webp")) {
            // A sample size of 2 halves both dimensions, so a 400x200 asset decodes to 200x100.
            BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = 2;
            Bitmap b = BitmapFactory.decodeStream(in, null, opts); if (b == null) return null;
            if (darkMonochrome(b)) {
                Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // Each colour channel becomes 240, 245 or 248 minus 0.9 times its value, and alpha
                // is kept. Black turns into (240,245,248), and a red of 105, the darkMonochrome
                // limit, turns into 145.5.
                paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
                        -0.90f, 0, 0, 0, 240, 0, -0.90f, 0, 0, 245,
                        0, 0, -0.90f, 0, 248, 0, 0, 0, 1, 0 }));
                new Canvas(out).drawBitmap(b, 0, 0, paint); b = out;
            } else {
                b = liftDetachedWordmark(b);
            }
            cache.put(brand, b);
            return b;
        } catch (Exception ignored) { return null; }
    }

    /** Lightens a dark wordmark that sits below the badge, separated by a transparent gap. */
    static Bitmap liftDetachedWordmark(Bitmap b) {
        // Scans rows from top to bottom. start ends at the first opaque row after the last
        // transparent gap that follows earlier opaque rows.
        int start = 0; boolean seenText = false, gap = false;
        for (int y = 0; y < b.getHeight(); y++) {
            boolean opaque = false;
            // A row counts as opaque if any pixel in it has alpha of at least 100.
            for (int x = 0; x < b.getWidth(); x++) if (Color.alpha(b.getPixel(x, y)) >= 100) { opaque = true; break; }
            if (opaque) { if (seenText && gap) start = y; seenText = true; gap = false; }
            else if (seenText) gap = true;
        }
        // Leaves the badge alone when no gap was found or the lower band starts in the bottom 8%.
        // With a height of 100, a start of 93 is skipped.
        if (start <= 0 || start > b.getHeight() * 0.92f)
            return b;
        Bitmap mark = Bitmap.createBitmap(b, 0, start, b.getWidth(), b.getHeight() - start);
        // Only the band below the gap is tested, so a coloured badge above a dark wordmark still
        // qualifies.
        if (!darkMonochrome(mark)) return b;
        // The band is drawn with the filter on top of a mutable copy at the same offset, so the
        // rows above it keep their pixels.
        b = b.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
                -0.90f, 0, 0, 0, 240, 0, -0.90f, 0, 0, 245,
                0, 0, -0.90f, 0, 248, 0, 0, 0, 1, 0 }));
        canvas.drawBitmap(mark, 0, start, paint);
        return b;
    }

    /**
     * Samples every third pixel in both directions and skips any with alpha under 160. Of 1000
     * counted pixels, more than 940 need a top channel under 105 and fewer than 10 may have a
     * channel spread over 40. A fully transparent bitmap returns false.
     */
    static boolean darkMonochrome(Bitmap b) {
        int total = 0, dark = 0, colorful = 0;
        for (int y = 0; y < b.getHeight(); y += 3) for (int x = 0; x < b.getWidth(); x += 3) {
            int c = b.getPixel(x, y); if (Color.alpha(c) < 160) continue;
            total++; int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
            int max = Math.max(r, Math.max(g, bl));
            if (max - Math.min(r, Math.min(g, bl)) > 40) colorful++;
            if (max < 105) dark++;
        }
        return total > 0 && dark > total * 0.94 && colorful < total * 0.01;
    }

    public static void set(ImageView view, Context ctx, String brand) {
        // Clears any tint on the view so the badge shows in its own colours. A null bitmap clears
        // the image.
        view.setColorFilter(null);
        view.setImageBitmap(bitmap(ctx, brand));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
