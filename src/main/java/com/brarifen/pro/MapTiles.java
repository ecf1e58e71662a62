/*
 * Loads map tiles from three layers: an in-memory LRU cache of 140 bitmaps, PNG files in the app
 * cache directory, and network URLs supplied by PersonalMapbox. get returns a cached bitmap at once;
 * otherwise it returns null and queues a background load on a four-thread pool. The loading set,
 * guarded by its own lock, keeps only one load per key in flight. A successful load goes into the
 * memory cache, and onLoaded runs on the worker thread, so the caller must call get again to
 * receive the tile.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MapTiles {
    private final Runnable onLoaded;
    private final Context context;
    private final File dir;
    /**
     * With an int maximum and no sizeOf override, LruCache counts entries, so this keeps 140 tiles
     * whatever their pixel size.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<>(140);
    private final Set<String> loading = new HashSet<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    MapTiles(Context ctx, Runnable onLoaded) {
        this.onLoaded = onLoaded;
        context = ctx.getApplicationContext();
        // If mkdirs fails, later file writes throw, and the worker swallows the error, so tiles
        // still load but are not kept on disk.
        dir = new File(ctx.getCacheDir(), "tiles_osm_v5");
        dir.mkdirs();
    }

    Bitmap get(int zoom, int x, int y) { return get(zoom, x, y, false); }

    Bitmap get(int zoom, int x, int y, boolean satellite) {
        // The prefix separates the layers. Street tile zoom 15, x 100, y 200 becomes
        // "s_15_100_200", which also names its cache file.
        String key = (satellite ? "d_" : "s_") + zoom + "_" + x + "_" + y;
        Bitmap cached = memory.get(key); if (cached != null) return cached;
        synchronized (loading) {
            // A tile already in flight returns null instead of queueing a duplicate download on
            // every redraw.
            if (loading.contains(key)) return null;
            loading.add(key);
        }
        pool.execute(() -> {
            Bitmap bitmap = null;
            try {
                File f = new File(dir, key + ".png");
                // A corrupt file makes decodeFile return null, so the code falls through to a
                // fresh download that overwrites it.
                if (f.exists()) bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bitmap == null) {
                    int sub = Math.abs(x + y) % 3;
                    "abc".substring(sub, sub + 1);
                    // Try each tile URL in turn until one yields a tile.
                    String[] urls = PersonalMapbox.urls(context, zoom, x, y, satellite);
                    // URLs are tried in order. A non-200 reply or an undecodable body moves on to
                    // the next one.
                    for (String url : urls) {
                        if (bitmap != null) break;
                        HttpURLConnection conn = null;
                        try {
                            conn = (HttpURLConnection) new URL(url).openConnection();
                            // The timeouts are in milliseconds and apply to each URL, so a slow
                            // list can hold one worker for several rounds.
                            conn.setConnectTimeout(5500); conn.setReadTimeout(7500);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) MyCarPro/2.1 (Android Automotive)");
                            conn.setRequestProperty("Accept", "image/png,image/*;q=0.8");
                            // continue inside the try still runs finally, so the connection is
                            // disconnected on every path.
                            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
                            InputStream in = conn.getInputStream();
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192]; int n;
                            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
                            in.close();
                            byte[] data = bytes.toByteArray();
                            Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (raw == null) continue;
                            // The cache file stores the processed image, not the server bytes, so
                            // later disk hits skip processTile.
                            bitmap = MapSupport.processTile(raw, satellite);
                            // If this write throws, bitmap is already set; the catch swallows the
                            // error, and the check at the loop's top ends the loop with the tile
                            // kept.
                            try (FileOutputStream out = new FileOutputStream(f)) { bitmap.compress(Bitmap.CompressFormat.PNG, 90, out); }
                            break;
                        } catch (Throwable ignored) { } finally { if (conn != null) conn.disconnect(); }
                    }
                }
            } catch (Throwable ignored) { }
            // Failures store nothing, so a later get for the same key starts a new attempt.
            if (bitmap != null) { memory.put(key, bitmap); if (onLoaded != null) onLoaded.run(); }
            // Removal comes after the put, so a concurrent get finds the bitmap in memory before
            // it can start a second load.
            synchronized (loading) { loading.remove(key); }
        });
        return null;
    }

    /**
     * Draws the source through a colour matrix into a new ARGB_8888 bitmap. The last matrix row
     * passes alpha through unchanged. The source is recycled, so callers must not touch it
     * afterwards.
     */
    private static Bitmap tintDark(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Inverts the tile colours with a cool tint.
        ColorMatrix m = new ColorMatrix(new float[] {
                -0.66f, -0.06f, -0.04f, 0, 196,
                -0.05f, -0.62f, -0.05f, 0, 205,
                -0.04f, -0.06f, -0.56f, 0, 214,
                0, 0, 0, 1, 0});
        p.setColorFilter(new ColorMatrixColorFilter(m));
        c.drawBitmap(source, 0, 0, p); source.recycle(); return out;
    }

    /**
     * Works like tintDark but with its own matrix. Each colour channel is a constant minus a
     * weighted sum of the inputs, with alpha left as is. The source bitmap is recycled.
     */
    private static Bitmap tintDesert(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix m = new ColorMatrix(new float[] {
                -0.58f,-0.08f,-0.04f,0,212,
                -0.06f,-0.56f,-0.06f,0,184,
                -0.08f,-0.08f,-0.52f,0,138,
                0,0,0,1,0});
        p.setColorFilter(new ColorMatrixColorFilter(m));
        c.drawBitmap(source,0,0,p); source.recycle(); return out;
    }
}
