/*
 * Downloads optional car artwork packs described by catalog JSON, checks them, and serves the
 * decoded images. ensure runs on the main thread and calls ready at once when the image is already
 * available. Otherwise it shows a progress dialog and queues install on a single worker thread.
 * install streams the zip into the cache, verifies its byte count and SHA-256, and extracts only
 * the listed webp entries into a staging folder. It checks each entry's size, digest and pixel
 * dimensions, then renames the staging folder into place. The busy and active maps are shared
 * between the UI and the worker, so only one download runs per pack and cancel can abort it.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-demand model artwork packs with size and digest validation. */
public final class VehiclePacks {
    /**
     * Root for version-1 packs; base derives the version-2 root by swapping the /v1/ segment, so
     * this string must keep exactly that segment.
     */
    static final String BASE =
            "https://vehicle-assets.example/assets/mycar/vehicle-packs/v1/";
    /**
     * One worker thread runs installs strictly in submission order, so a second pack waits behind
     * the first instead of downloading in parallel.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Budget is counted in bytes through sizeOf. A 1000x800 ARGB_8888 bitmap takes about 3,200,000
     * bytes, so only one image that size fits at a time.
     */
    static final LruCache<String, Bitmap> images =
        new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getAllocationByteCount();
        }
    };
    /**
     * Maps a pack id to the cancel flag of its running download. Removals pass that same flag
     * object, so a finished or cancelled job never clears a newer job's entry.
     */
    static final ConcurrentHashMap<String, AtomicBoolean> busy =
            new ConcurrentHashMap<>();
    /**
     * Holds the open connection per pack id so cancel can disconnect it from another thread and
     * unblock a pending read.
     */
    static final ConcurrentHashMap<String, HttpURLConnection> active =
            new ConcurrentHashMap<>();

    /**
     * Sets the flag first so the worker loops see it, and frees the busy slot at once so the pack
     * can be requested again. The disconnect runs on its own thread, away from the caller, which
     * is the main thread when the dialog cancels.
     */
    static void cancel(String packId, AtomicBoolean cancelled) {
        cancelled.set(true);
        busy.remove(packId, cancelled);
        HttpURLConnection connection = active.get(packId);
        if (connection == null) return;
        new Thread(connection::disconnect, "vehicle-cancel").start();
    }

    /**
     * Packs with a version below 2, or with no version field, use BASE. Debuggable builds may
     * override the v2 root through a shared preference, accepted only for loopback, emulator-host
     * or https values. install appends id + ".zip", so an override needs a trailing slash.
     */
    static String base(Context c, JSONObject p) {
        if (p.optInt("version", 1) < 2) return BASE;
        if ((c.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            String qa = c.getSharedPreferences("mycar_qa", Context.MODE_PRIVATE)
                    .getString("vehicle_base_v2", "");
            if (qa.startsWith("http://127.0.0.1:") || qa.startsWith("http://10.0.2.2:")
                    || qa.startsWith("https://")) return qa;
        }
        return BASE.replace("/v1/", "/v2/");
    }

    /**
     * Only existence matters here: a stream that opens is closed immediately and counts as
     * bundled.
     */
    static boolean bundled(Context c, String n) {
        try { InputStream in = c.getAssets().open(n); if (in != null) in.close(); return true; }
        catch (IOException e) { return false; }
    }

    /**
     * The folder name is the id plus the first 16 hex digits of the digest, so a pack with a new
     * digest installs beside older copies rather than reusing them. sha256 must have at least 16
     * characters or substring throws.
     */
    static File directory(Context c, JSONObject p) {
        return new File(c.getFilesDir(), "vehicle-packs/"
                + p.optString("id") + "-" + p.optString("sha256").substring(0, 16));
    }

    /**
     * Returns null when the asset is neither held by AssetLibrary nor present as a regular file in
     * its pack's installed folder.
     */
    static File local(Context c, String n) {
        File canonical = AssetLibrary.local(c, n);
        if (canonical != null) return canonical;
        JSONObject pack = VehicleCatalog.pack(c, n);
        if (pack == null) return null;
        File file = new File(directory(c, pack), n);
        return file.isFile() ? file : null;
    }

    /**
     * Cached by asset name. Only successful decodes are stored, so a file that fails to decode is
     * retried on every call.
     */
    static Bitmap bitmap(Context c, String n) {
        Bitmap cached = images.get(n);
        if (cached != null) return cached;
        File file = local(c, n);
        if (file == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        if (decoded != null) images.put(n, decoded);
        return decoded;
    }

    /** Prefers a thumbnail, then the downloaded image, then bundled assets. */
    static Bitmap preview(Context c, String n) {
        // Lookup order: AssetLibrary thumbnail, then the cached or downloaded full image, then the
        // bundled full image via HereBridge, then a bundled thumbnail. Returns null if all of them
        // miss.
        Bitmap thumb = AssetLibrary.bitmap(c, "thumb_" + n);
        if (thumb != null) return thumb;
        thumb = bitmap(c, n);
        if (thumb != null) return thumb;
        if (bundled(c, n)) return HereBridge.decodeDashboardAsset(c, n);
        try (InputStream in = c.getAssets().open("thumb_" + n)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException ignored) { return null; }
    }

    /**
     * ready runs synchronously when the image is already present, or later on the main thread
     * after a successful install. It never runs after a cancel or a failure.
     */
    static void ensure(Activity activity, String name, Runnable ready) {
        // Art packs are optional; a failed download only logs a warning and
        // keeps the current selection.
        if (AssetLibrary.tryEnsure(activity, name, ready)) return;
        if (bundled(activity, name) || local(activity, name) != null) { ready.run(); return; }
        JSONObject pack = VehicleCatalog.pack(activity, name);
        if (pack == null) { Toast.makeText(activity, CarUi.tr(activity,
                "صور هذا الموديل غير متاحة الآن", "Artwork for this model is unavailable"),
                Toast.LENGTH_SHORT).show(); return; }
        String packId = pack.optString("id");
        AtomicBoolean cancelled = new AtomicBoolean();
        // If the pack is already downloading, this request returns silently and its ready callback
        // is dropped.
        if (busy.putIfAbsent(packId, cancelled) != null) return;
        Dialog d = new Dialog(activity);
        LinearLayout box = CarUi.column(activity); box.setPadding(CarUi.dp(activity, 18),
                CarUi.dp(activity, 16), CarUi.dp(activity, 18), CarUi.dp(activity, 16));
        box.setBackground(CarUi.bg(activity, false));
        box.addView(CarUi.text(activity, CarUi.tr(activity, "تجهيز صور ",
                "Preparing ") + CarUi.tr(activity, pack.optString("name_ar"),
                pack.optString("name_en")), 19, true));
        CarUi.add(box, CarUi.text(activity, CarUi.tr(activity,
                "تُحفظ الصور للاستخدام دون إنترنت. سيبقى اختيارك الحالي حتى يكتمل التحميل.",
                "Images are saved for offline use. Your current selection stays until the download finishes."),
                14, false));
        // install reports 0 to 80 while downloading and 100 after the folder is in place, matching
        // this max of 100.
        ProgressBar bar = new TideRing(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); CarUi.add(box, bar);
        CarUi.add(box, CarUi.button(activity, CarUi.tr(activity, "إلغاء", "Cancel"),
                () -> { cancel(packId, cancelled); d.dismiss(); }));
        d.setContentView(box);
        // Back press or an outside tap goes through the same cancel path as the button.
        d.setOnCancelListener(dialog -> cancel(packId, cancelled));
        d.show();
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the smaller of 480dp and the screen width minus 24dp. At density 2 on a
            // 1080px screen, min(960, 1032) gives 960px.
            d.getWindow().setLayout(Math.min(CarUi.dp(activity, 480),
                    activity.getResources().getDisplayMetrics().widthPixels
                            - CarUi.dp(activity, 24)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The worker gets the application context for file access; the activity is touched only
        // inside main-thread posts, which check its state first.
        Context app = activity.getApplicationContext();
        io.execute(() -> {
            boolean ok = false;
            try {
                // Progress posts are ignored once the dialog is gone or the activity is destroyed.
                install(app, pack, cancelled, value -> main.post(() -> {
                    if (!activity.isDestroyed() && d.isShowing()) bar.setProgress(value);
                }));
                if (!cancelled.get()) {
                    // Also runs when install returned early for an existing folder. It confirms
                    // the requested name is in the pack, decodes it, and warms the cache.
                    if (bitmap(app, name) == null) throw new IOException("image decode");
                    ok = true;
                }
            } catch (Exception e) {
                Log.w("MyCarVehicles", "Optional artwork download failed: "
                        + e.getClass().getSimpleName());
            } finally {
                busy.remove(packId, cancelled);
            }
            // ok is reassigned, so it is copied into a final local for the lambda.
            boolean result = ok;
            main.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                d.dismiss();
                // A cancel stays silent, success runs ready, and any other failure shows the retry
                // toast.
                if (result && !cancelled.get()) ready.run();
                else if (!cancelled.get()) Toast.makeText(activity, CarUi.tr(activity,
                        "تعذر تحميل الصور. تحقق من الاتصال وحاول مجددًا.",
                        "Could not download images. Check your connection and retry."),
                        Toast.LENGTH_LONG).show();
            });
        });
    }

    interface Progress { void update(int percent); }

    /**
     * Writes two lowercase digits per byte, masking to avoid sign extension (byte -1 becomes
     * "ff"). The result matches the lowercase form the manifest digest must use.
     */
    static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte value : data) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Deletes depth-first and throws if any file or folder cannot be deleted. An unreadable
     * listing counts as empty.
     */
    static void remove(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        if (file.exists() && !file.delete()) throw new IOException("cleanup");
    }

    /**
     * Runs on the worker. It returns normally on success or when the target folder already exists,
     * and throws on any bound, digest or cancel failure.
     */
    static void install(Context c, JSONObject pack, AtomicBoolean cancelled,
            Progress progress) throws Exception {
        if (cancelled.get()) throw new InterruptedIOException("cancelled");
        String id = pack.getString("id"); String expected = pack.getString("sha256");
        // Rejects ids outside lowercase letters, digits and underscore (1 to 40 characters),
        // non-hex or wrong-length digests, and sizes outside 1 byte to 8 MiB.
        long total = pack.getLong("bytes"); if (!id.matches("[a-z0-9_]{1,40}")
                || !expected.matches("[0-9a-f]{64}") || total <= 0
                || total > 8 * 1024 * 1024) throw new IOException("pack bounds");
        File root = new File(c.getFilesDir(), "vehicle-packs"); if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("directory");
        File target = directory(c, pack); if (target.isDirectory()) return;
        File archive = new File(c.getCacheDir(), "vehicle-" + id + ".download");
        // The staging folder sits under the same root as the target so the final rename stays on
        // one filesystem. Leftovers from an interrupted run are cleared first.
        File staging = new File(root, "pending-" + id); if (staging.exists()) remove(staging);
        if (!staging.mkdir()) throw new IOException("staging");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base(c, pack) + id + ".zip").openConnection();
            // The connection is registered before connecting so cancel can reach it. The next
            // check closes the window where cancel ran before this put.
            active.put(id, connection);
            if (cancelled.get()) throw new InterruptedIOException("cancelled");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            // Redirects are not followed, so any 3xx reply fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "MyCarPro/2.4.5");
            if (connection.getResponseCode() != 200) throw new IOException("server unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long downloaded = 0; byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(archive)) {
                for (int read; (read = in.read(buffer)) != -1;) {
                    if (cancelled.get()) throw new InterruptedIOException("cancelled");
                    if ((downloaded += read) > total || downloaded > 8 * 1024 * 1024)
                        throw new IOException("oversize");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Download fills 80 percent of the bar: with total 2,000,000 and 1,000,000
                    // bytes read, this reports 40.
                    progress.update((int)(80 * downloaded / total));
                }
            }
            // The byte count must match exactly, so a short stream with the right prefix still
            // fails.
            if (downloaded != total || !hex(digest.digest()).equals(expected))
                throw new IOException("checksum");
            // Whitelist built from the manifest. A name listed under several models collapses to
            // one entry, and the last one wins.
            Map<String, JSONObject> allowed = new HashMap<>();
            JSONArray models = pack.getJSONArray("models");
            for (int i = 0; i < models.length(); i++) {
                JSONArray files = models.getJSONObject(i).getJSONArray("files");
                for (int f = 0; f < files.length(); f++) {
                    JSONObject file = files.getJSONObject(f);
                    allowed.put(file.getString("name"), file);
                }
            }
            Set<String> seen = new HashSet<>(); long unpacked = 0;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    if (cancelled.get()) throw new InterruptedIOException("cancelled");
                    String name = entry.getName(); JSONObject meta = allowed.get(name);
                    // Each entry must be a file listed in the manifest, seen once, and named
                    // car_*.webp. The pattern already excludes separators and dots.
                    if (entry.isDirectory() || meta == null || !seen.add(name)
                            || !name.matches("car_[a-z0-9_]+\\.webp"))
                        throw new IOException("unexpected asset");
                    File output = new File(staging, name);
                    // Second path guard: the resolved file must sit directly inside staging.
                    if (!output.getCanonicalFile().getParentFile().equals(staging.getCanonicalFile()))
                        throw new IOException("invalid path");
                    MessageDigest assetDigest = MessageDigest.getInstance("SHA-256");
                    long assetBytes = 0;
                    try (OutputStream out = new FileOutputStream(output)) {
                        for (int read; (read = zip.read(buffer)) != -1;) {
                            assetBytes += read; unpacked += read;
                            // Limits are checked before writing: 1 MiB per asset and 16 MiB
                            // unpacked in total.
                            if (assetBytes > 1024 * 1024 || unpacked > 16 * 1024 * 1024
                                    || cancelled.get()) throw new IOException("asset bounds");
                            out.write(buffer, 0, read); assetDigest.update(buffer, 0, read);
                        }
                    }
                    if (assetBytes != meta.getLong("bytes") || !hex(assetDigest.digest())
                            .equals(meta.getString("sha256"))) throw new IOException("asset checksum");
                    BitmapFactory.Options size = new BitmapFactory.Options();
                    size.inJustDecodeBounds = true;
                    // Bounds-only decode reads dimensions without pixels. An undecodable file
                    // leaves outWidth at -1 and fails the check below.
                    BitmapFactory.decodeFile(output.getAbsolutePath(), size);
                    if (size.outWidth < 128 || size.outHeight < 100 || size.outWidth > 1200
                            || size.outHeight > 1200) throw new IOException("image bounds");
                }
            }
            // Every manifest file must appear in the archive, not just a subset.
            if (seen.size() != allowed.size() || cancelled.get()) throw new IOException("incomplete pack");
            // The rename publishes the whole folder at once, so local sees either no file or a
            // fully verified set.
            if (!staging.renameTo(target)) throw new IOException("atomic install");
            progress.update(100);
        } finally {
            // Cleanup runs on every path. The archive and any unrenamed staging folder are
            // removed, and active is cleared only if it still holds this connection.
            if (connection != null) { active.remove(id, connection); connection.disconnect(); }
            if (archive.exists()) archive.delete(); if (staging.exists()) remove(staging);
        }
    }
}
