/*
 * Decodes picked photos into bounded, upright bitmaps, stages them as JPEG drafts in app storage,
 * and loads sleep-screen backgrounds and brand logos. All of this runs on one shared worker
 * thread, and every result is posted back to the main thread. A callback always fires, with null
 * when the work failed. importPhoto returns an Import whose draft the caller must either commit,
 * which moves it onto the fixed file read by hasPhoto and fetch, or discard. Because the worker
 * runs tasks one at a time in submission order, a fetch queued after a commit sees the new photo.
 */
package com.brarifen.pro;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Selected-photo persistence and bounded sleep backgrounds. */
final class SleepImages {
    interface ImageResult {
        void receive(Bitmap bitmap);
    }

    interface ImportResult {
        void receive(Import imported);
    }

    /**
     * Pairs the decoded bitmap with the draft file holding its encoded copy. The draft stays in
     * the files directory until commit or discard.
     */
    static final class Import {
        final Bitmap bitmap;
        final File draft;

        Import(Bitmap bitmap, File draft) {
            this.bitmap = bitmap;
            this.draft = draft;
        }

        /**
         * Removes only the draft file; the bitmap stays with whoever holds this Import.
         */
        void discard() {
            //noinspection ResultOfMethodCallIgnored
            draft.delete();
        }
    }

    /**
     * A single worker serialises decoding and file writes, so imports, fetches and logo loads
     * never overlap.
     */
    private static final ExecutorService IMAGES =
            Executors.newSingleThreadExecutor(worker ->
                    new Thread(worker, "MyCarSleepImages"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SleepImages() {
    }

    /**
     * The draft and the target both live in the files directory. The renameTo result is returned
     * unchanged, and a draft that fails to move is left where it was.
     */
    static boolean commit(Context context, Import imported) {
        return imported.draft.renameTo(imageFile(context));
    }

    /**
     * Works in two decode passes: the first reads only the bounds, and the second decodes at a
     * power-of-two sample size. A matrix then trims the result to maximumEdge and applies the EXIF
     * orientation.
     */
    private static Bitmap decode(ContentResolver resolver, Uri uri,
                                 int maximumEdge) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Each pass opens its own stream because a decode consumes the one it reads.
        try (InputStream stream = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // Zero bounds from the first pass mean the content could not be read as an image.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            throw new IOException("Not an image");
        }
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        // RGB_565 has no alpha and uses half the memory of ARGB_8888.
        sampled.inPreferredConfig = Bitmap.Config.RGB_565;
        sampled.inSampleSize = 1;
        // The sample size doubles while the sampled edge exceeds 1.4 times the limit. For example,
        // a 4000 px edge with a 1440 limit (threshold 2016) stops at sample 2, about 2000 px, and
        // the matrix does the rest.
        while (largest / sampled.inSampleSize
                > maximumEdge * 1.4f) {
            sampled.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream stream = resolver.openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(stream, null, sampled);
        }
        if (decoded == null) {
            throw new IOException("Image unavailable");
        }
        Matrix transform = new Matrix();
        int decodedLargest =
                Math.max(decoded.getWidth(), decoded.getHeight());
        if (decodedLargest > maximumEdge) {
            // Continuing the example, 1440 / 2000 gives a uniform scale of 0.72.
            float scale = maximumEdge / (float) decodedLargest;
            transform.setScale(scale, scale);
        }
        // The post* calls put the orientation after the scale. The transpose and transverse cases
        // are a ±90° rotation followed by a horizontal mirror.
        switch (orientation(resolver, uri)) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                    transform.postScale(-1f, 1f);
            case ExifInterface.ORIENTATION_ROTATE_180 ->
                    transform.postRotate(180f);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                    transform.postScale(1f, -1f);
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                transform.postRotate(90f);
                transform.postScale(-1f, 1f);
            }
            case ExifInterface.ORIENTATION_ROTATE_90 ->
                    transform.postRotate(90f);
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                transform.postRotate(-90f);
                transform.postScale(-1f, 1f);
            }
            case ExifInterface.ORIENTATION_ROTATE_270 ->
                    transform.postRotate(-90f);
            default -> {
            }
        }
        // With no scaling and normal orientation, the decoded bitmap is returned without a copy.
        if (transform.isIdentity()) {
            return decoded;
        }
        Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0,
                decoded.getWidth(), decoded.getHeight(), transform, true);
        // createBitmap can return its source, so the source is recycled only when a separate
        // bitmap came back.
        if (oriented != decoded) {
            decoded.recycle();
        }
        return oriented;
    }

    /**
     * Style 1 uses the wallpaper key from FocusSettings while focus mode is active, and
     * RoadScenes.dashboardKey otherwise. Any style other than 1 or 2 yields null.
     */
    static void fetch(Context context, int style, ImageResult result) {
        // The application context keeps the queued task from holding an activity.
        Context ready = context.getApplicationContext();
        IMAGES.execute(() -> {
            Bitmap background = null;
            try {
                // 2: imported photo, 1: current wallpaper
                if (style == 2) {
                    background = BitmapFactory.decodeFile(
                            imageFile(ready).getPath());
                } else if (style == 1) {
                    String source = FocusMode.active(ready)
                            ? FocusSettings.wallpaper(ready)
                            : RoadScenes.dashboardKey(ready);
                    // An empty key or "none" means no wallpaper, so the result stays null.
                    if (source != null && !source.isEmpty()
                            && !"none".equals(source)) {
                        background = WallpaperStore.bitmap(ready, source);
                    }
                }
            } catch (RuntimeException | OutOfMemoryError error) {
                // Catching OutOfMemoryError as well lets an oversized image still reach the
                // callback as null.
                Log.w("MyCarSleep", "Sleep background unavailable", error);
            }
            Bitmap finished = background;
            MAIN.post(() -> result.receive(finished));
        });
    }

    static void fetchBrand(Context context, String key, ImageResult result) {
        Context ready = context.getApplicationContext();
        IMAGES.execute(() -> {
            Bitmap logo = null;
            try {
                logo = Ui.brandBitmap(ready, key);
            } catch (RuntimeException | OutOfMemoryError error) {
                Log.w("MyCarSleep", "Sleep clock logo unavailable", error);
            }
            Bitmap finished = logo;
            MAIN.post(() -> result.receive(finished));
        });
    }

    static boolean hasPhoto(Context context) {
        return imageFile(context).isFile();
    }

    private static File imageFile(Context context) {
        return new File(context.getFilesDir(), "sleep-background.jpg");
    }

    static void importPhoto(Context context, Uri uri, ImportResult result) {
        Context ready = context.getApplicationContext();
        // Lighter devices get a 1024 px longest edge instead of 1440.
        int maximumEdge = SystemHealth.light(ready) ? 1024 : 1440;
        IMAGES.execute(() -> {
            Bitmap normalised;
            File draft = null;
            Import imported = null;
            try {
                normalised = decode(ready.getContentResolver(), uri,
                        maximumEdge);
                // The unique temp name sits in the same directory as the final file, so commit
                // only has to rename it.
                draft = File.createTempFile("sleep-photo-", ".draft",
                        ready.getFilesDir());
                try (FileOutputStream stream = new FileOutputStream(draft)) {
                    // A false result from compress becomes an exception, so the half-written draft
                    // gets deleted.
                    if (!normalised.compress(Bitmap.CompressFormat.JPEG, 86,
                            stream)) {
                        throw new IOException("Unable to encode image");
                    }
                    // Syncing forces the encoded bytes to storage before the draft can be renamed
                    // over the saved photo.
                    stream.getFD().sync();
                }
                imported = new Import(normalised, draft);
            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                // Any failure removes the draft, so only successful imports leave one behind.
                if (draft != null) {
                    //noinspection ResultOfMethodCallIgnored
                    draft.delete();
                }
                Log.w("MyCarSleep", "Photo import unavailable", error);
            }
            Import finished = imported;
            MAIN.post(() -> result.receive(finished));
        });
    }

    /**
     * Opens the stream a third time just for EXIF. A null stream or an unreadable header counts as
     * normal orientation.
     */
    private static int orientation(ContentResolver resolver, Uri uri) {
        try (InputStream stream = resolver.openInputStream(uri)) {
            return stream == null ? ExifInterface.ORIENTATION_NORMAL
                    : new ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | IllegalArgumentException ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
