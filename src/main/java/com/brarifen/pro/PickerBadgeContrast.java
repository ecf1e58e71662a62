/*
 * In night mode, brightens the "mercury" picker badge when its average brightness is low, and
 * caches the result for the last source bitmap, compared by identity.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

final class PickerBadgeContrast {
    private static Bitmap mercurySource;
    private static Bitmap mercuryAdjusted;

    private PickerBadgeContrast() {}

    static synchronized Bitmap adjust(Context context, String key, Bitmap source) {
        if (!"mercury".equals(key) || source == null || ThemeProfiles.day(context)) return source;
        if (source == mercurySource) return mercuryAdjusted;
        long luminance = 0;
        int pixels = 0;
        // Samples every other pixel in each direction and skips pixels with alpha below 128.
        for (int y = 0; y < source.getHeight(); y += 2) {
            for (int x = 0; x < source.getWidth(); x += 2) {
                int color = source.getPixel(x, y);
                if ((color >>> 24) < 128) continue;
                // Weights 3, 6 and 1 add up to 10, so 1550 per pixel is an average of 155 per
                // channel. A grey of 100 gives 1000, which is below 1550, so the badge is
                // brightened.
                luminance += ((color >>> 16) & 0xff) * 3L
                        + ((color >>> 8) & 0xff) * 6L
                        + (color & 0xff);
                pixels++;
            }
        }
        // Cached before the threshold test, so a bright source is not scanned again.
        mercurySource = source;
        mercuryAdjusted = source;
        if (pixels == 0 || luminance >= 1550L * pixels) return source;
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Adds 95 to red, green and blue and leaves alpha unchanged. Values are clamped at 255, so
        // 100 becomes 195 and 200 becomes 255.
        paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                1f, 0f, 0f, 0f, 95f,
                0f, 1f, 0f, 0f, 95f,
                0f, 0f, 1f, 0f, 95f,
                0f, 0f, 0f, 1f, 0f
        }));
        new Canvas(output).drawBitmap(source, 0f, 0f, paint);
        mercuryAdjusted = output;
        return output;
    }
}
