/*
 * Decodes and caches wallpaper bitmaps by kind. bitmap resolves the kind and dispatches to gallery
 * photos, road scenes, nature crops, theme packs, or a bundled or custom JPEG. Every path except
 * theme packs shares one LRU cache bounded by bitmap bytes. Custom wallpapers are cached under
 * their kind name, so code that rewrites a custom file must call invalidateCustom or
 * invalidateFocus before the new image can appear.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WallpaperStore {
    /**
     * sizeOf counts allocated bytes, so the 8 MiB bound limits memory rather than the number of
     * entries. An entry larger than the bound is evicted as soon as it is put.
     */
    static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
    };

    public static Bitmap bitmap(Context context, String kind) {
        kind = RoadScenes.resolve(kind);
        if (kind != null && kind.startsWith("gallery_photo_")) {
            return galleryPhoto(context, kind);
        }
        if (RoadScenes.scene(kind)) return roadScene(context, kind);
        if (kind != null && kind.startsWith("theme_nature_")) return nature(context, kind);
        if (kind != null && kind.startsWith("theme_")) {
            return ThemePacks.bitmap(context, kind + ".webp");
        }
        // After the prefixed kinds, only lowercase letters, digits and underscores are accepted,
        // so the asset name "wp_" + kind + ".jpg" cannot carry path characters.
        if (kind == null || kind.isEmpty() || "none".equals(kind) || !kind.matches("[a-z0-9_]+")) return null;
        boolean custom = "custom".equals(kind)
                || "ready_custom".equals(kind)
                || "focus_custom".equals(kind);
        // The file path is chosen before the cache lookup, but a file is opened only for the three
        // custom kinds.
        File photo = new File(context.getFilesDir(),
                "focus_custom".equals(kind) ? "focus_custom_wallpaper.jpg"
                        : "ready_custom".equals(kind)
                        ? "ready_custom_wallpaper.jpg"
                        : "custom_wallpaper.jpg");
        Bitmap cached = cache.get(kind);
        if (cached != null) return cached;
        try {
            // The first pass reads only the dimensions. The stream is opened again for the real
            // decode because the first read consumes it.
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            try (InputStream input = custom ? new FileInputStream(photo)
                    : AssetLibrary.open(context, "wp_" + kind + ".jpg")) {
                BitmapFactory.decodeStream(input, null, size);
            }
            int largest = Math.max(size.outWidth, size.outHeight);
            int sample = 1;
            while (largest / sample > SystemHealth.wallpaperEdge(context)) sample *= 2;
            long pixels = (long) (size.outWidth / sample)
                    * (size.outHeight / sample);
            // If ARGB at 4 bytes per pixel would pass 8 MiB, RGB_565 halves the cost. For example,
            // 2000×1500 gives 3,000,000 × 4 = 12,000,000 > 8,388,608, so RGB_565 with dithering is
            // used.
            if (pixels * 4L > 8L * 1024 * 1024) {
                size.inPreferredConfig = Bitmap.Config.RGB_565;
                size.inDither = true;
            }

            size.inJustDecodeBounds = false;
            size.inSampleSize = sample;
            Bitmap decoded;
            try (InputStream input = custom ? new FileInputStream(photo)
                    : AssetLibrary.open(context, "wp_" + kind + ".jpg")) {
                decoded = BitmapFactory.decodeStream(input, null, size);
            }
            if (decoded != null) cache.put(kind, decoded);
            return decoded;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gallery photos are decoded at full size with no sampling. A null path or a failed decode
     * returns null and caches nothing.
     */
    static Bitmap galleryPhoto(Context context, String kind) {
        File photo = ThemeGallery.customPath(context, kind);
        if (photo == null) return null;
        Bitmap cached = cache.get(kind);
        if (cached != null) return cached;
        Bitmap decoded = BitmapFactory.decodeFile(photo.getAbsolutePath());
        if (decoded != null) cache.put(kind, decoded);
        return decoded;
    }

    public static void invalidateCustom() {
        cache.remove("custom");
        cache.remove("ready_custom");
    }

    static void invalidateFocus() {
        cache.remove("focus_custom");
    }


    /**
     * Crops off the top 35% of the theme image; a 1000 px tall source gives an offset of 350 and a
     * crop 650 tall. The crop is cached under a prefixed key so it does not clash with entries
     * stored under the kind itself.
     */
    static Bitmap nature(Context context, String kind) {
        String key = "nature_view_" + kind;
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        Bitmap source = ThemePacks.bitmap(context, kind + ".webp");
        if (source == null) return null;
        int offset = Math.round(source.getHeight() * 0.35f);
        Bitmap crop = Bitmap.createBitmap(source, 0, offset,
                source.getWidth(), source.getHeight() - offset);
        cache.put(key, crop);
        return crop;
    }

    /**
     * Decode options come from SystemHealth.roadImageOptions; only an IOException turns into null.
     */
    static Bitmap roadScene(Context context, String kind) {
        Bitmap cached = cache.get(kind);
        if (cached != null) return cached;
        try {
            String asset = kind + ".webp";
            BitmapFactory.Options options =
                    SystemHealth.roadImageOptions(context, asset);
            try (InputStream input = AssetLibrary.open(context, asset)) {
                Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
                if (decoded != null) cache.put(kind, decoded);
                return decoded;
            }
        } catch (IOException ignored) {
            return null;
        }
    }
}
