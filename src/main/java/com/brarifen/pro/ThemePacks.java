/*
 * Finds theme artwork by asset name in an older asset library, in the app's bundled assets or in
 * an installed pack, and downloads a missing pack on demand. A JSON catalogue in the assets maps
 * each asset to a pack with its id, size, SHA-256 and file list. ensure shows a progress dialog on
 * the UI thread and hands install to a single background thread. install downloads the zip, checks
 * its length and hash, unpacks it into a staging folder through unpack, and renames that folder
 * into place. The shared maps busy and active tie a running download to its cancel flag and its
 * open connection so that cancel can stop it, and decoded bitmaps are kept in a 4 MiB cache.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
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

public final class ThemePacks {
    /**
     * Receives download percentages from install: 0 to 80 while bytes arrive, then 100 once the
     * pack is in place.
     */
    interface Progress { void update(int percent); }
    static final String BASE =
        "https://themes.example/assets/mycar/theme-packs/v1/";
    /**
     * A single thread, so installs run one at a time in the order they are submitted.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The cap counts bytes, not entries, because sizeOf reports each bitmap's allocation. An
     * RGB_565 image at the 1600x900 limit takes 2,880,000 bytes, so only one such image fits in
     * the 4,194,304-byte cache at a time.
     */
    static final LruCache<String, Bitmap> images =
        new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
    /**
     * Maps a pack id to the cancel flag of its running download; putIfAbsent in ensure lets only
     * one download per pack run at a time.
     */
    static final ConcurrentHashMap<String, AtomicBoolean> busy = new ConcurrentHashMap<>();
    /**
     * Maps a pack id to the connection install has open, so cancel can break off a blocked read.
     */
    static final ConcurrentHashMap<String, HttpURLConnection> active = new ConcurrentHashMap<>();

    /**
     * Sets the flag that install and unpack poll between reads. The busy entry is dropped only if
     * it still belongs to this flag, so a newer download of the same pack keeps its entry. The
     * disconnect runs on a new thread because cancel is called from the dialog on the UI thread.
     */
    static void cancel(String id, AtomicBoolean flag) {
        flag.set(true);
        busy.remove(id, flag);
        HttpURLConnection connection = active.get(id);
        if (connection != null) new Thread(connection::disconnect, "theme-cancel").start();
    }
    // Debuggable builds may point downloads at a local or custom HTTPS server.
    static String base(Context c) {
        if ((c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            String configured = c.getSharedPreferences("mycar_qa", Context.MODE_PRIVATE)
                .getString("theme_base", "");
            if (configured.startsWith("http://10.0.2.2:")
                || configured.startsWith("http://127.0.0.1:")
                || configured.startsWith("https://")) return configured;
        }
        return BASE;
    }
    /**
     * For example, id "city" with a hash beginning 0123456789abcdef gives
     * files/theme-packs/city-0123456789abcdef. A pack whose hash changes therefore lands in a new
     * folder, and install treats it as not yet present.
     */
    static File directory(Context c, JSONObject pack) {
        return new File(c.getFilesDir(),
            "theme-packs/" + pack.optString("id") + "-"
                + pack.optString("sha256").substring(0, 16));
    }
    /**
     * The older library is checked first. A pack file counts only if it exists as a regular file
     * in its final pack folder.
     */
    static File local(Context c, String asset) {
        File legacy = AssetLibrary.local(c, asset);
        if (legacy != null) return legacy;
        JSONObject pack = pack(c, asset);
        if (pack == null) return null;
        File file = new File(directory(c, pack), asset);
        return file.isFile() ? file : null;
    }
    /**
     * Returns the cached bitmap, or decodes the local file once and caches it. The bounds-only
     * pass reads the image size without allocating pixels.
     */
    static Bitmap bitmap(Context c, String asset) {
        Bitmap cached = images.get(asset);
        if (cached != null) return cached;
        File file = local(c, asset);
        if (file == null) return null;
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), probe);
        // Halve the sample size until the image fits within 1600x900.
        int sample = 1;
        while (probe.outWidth / sample > 1600 || probe.outHeight / sample > 900) sample *= 2;
        // For a 4000x3000 file, the loop goes through 2000x1500 and stops at 1000x750 with sample
        // 4. RGB_565 halves the memory of the default config. If the probe fails, the size stays
        // -1, sample stays 1 and nothing is cached.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded != null) images.put(asset, decoded);
        return decoded;
    }
    /**
     * Tries installed artwork first, then the bundled asset, then an asset with the "thumb_"
     * prefix, and returns null when none of them opens.
     */
    static Bitmap preview(Context c, String asset) {
        Bitmap full = bitmap(c, asset);
        if (full != null) return full;
        if (bundled(c, asset))
            return HereBridge.decodeDashboardAsset(c, asset);
        try (InputStream in = c.getAssets().open("thumb_" + asset)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException ignored) { return null; }
    }
    /**
     * True when the asset opens from the APK assets; only its existence is checked.
     */
    static boolean bundled(Context c, String asset) {
        try (InputStream in = c.getAssets().open(asset)) { return true; }
        catch (IOException ignored) { return false; }
    }

    /**
     * Reads the catalogue again on every call and rejects one over 32000 bytes. Returns the first
     * theme whose "asset" field matches. A read or parse error is logged and returns null, just
     * like a miss.
     */
    static JSONObject pack(Context c, String asset) {
        try (InputStream in = c.getAssets().open("theme_catalogue_v1.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[2048]; int n;
            while ((n = in.read(b)) != -1) {
                if (out.size() + n > 32000) return null;
                out.write(b, 0, n);
            }
            JSONArray themes = new JSONObject(out.toString("UTF-8")).getJSONArray("themes");
            for (int i = 0; i < themes.length(); i++)
                if (asset.equals(themes.getJSONObject(i).getString("asset")))
                    return themes.getJSONObject(i);
        } catch (Exception e) { android.util.Log.w("MyCarThemes", "catalogue", e); }
        return null;
    }
    /**
     * Runs done at once when the artwork is already available. Otherwise it downloads the pack
     * behind a cancelable dialog and runs done on the UI thread only after an install that
     * succeeded and was not cancelled. A second call for the same pack while one is running
     * returns without showing a dialog.
     */
    static void ensure(Activity activity, String asset, Runnable done) {
        if (AssetLibrary.tryEnsure(activity, asset, done)) return;
        if (bundled(activity, asset) || local(activity, asset) != null) { done.run(); return; }
        JSONObject pack = pack(activity, asset);
        if (pack == null) {
            Toast.makeText(activity, CarUi.tr(activity, "ملفات هذا الثيم غير متاحة الآن",
                "Artwork for this model is unavailable"), Toast.LENGTH_SHORT).show();
            return;
        }
        String id = pack.optString("id");
        AtomicBoolean cancelled = new AtomicBoolean();
        // The flag created here identifies this download; cancel and the finally block below
        // remove the busy entry only when it matches this same flag.
        if (busy.putIfAbsent(id, cancelled) != null) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout root = CarUi.column(activity);
        root.setPadding(CarUi.dp(activity, 18), CarUi.dp(activity, 16), CarUi.dp(activity, 18), CarUi.dp(activity, 16));
        root.setBackground(CarUi.bg(activity, false));
        root.addView(CarUi.text(activity, CarUi.tr(activity, "تجهيز ثيم ", "Preparing ")
            + CarUi.tr(activity, pack.optString("name_ar"), pack.optString("name_en")), 19, true));
        CarUi.add(root, CarUi.text(activity, CarUi.tr(activity,
            "تُحفظ الصور للاستخدام دون إنترنت. سيبقى اختيارك الحالي حتى يكتمل التحميل.",
            "Images are saved for offline use. Your current selection stays until the download finishes."),
            14, false));
        TideRing bar = new TideRing(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); CarUi.add(root, bar);
        CarUi.add(root, CarUi.button(activity, CarUi.tr(activity, "إلغاء", "Cancel"),
            () -> { cancel(id, cancelled); dialog.dismiss(); }));
        dialog.setContentView(root);
        dialog.setOnCancelListener(d -> cancel(id, cancelled));
        dialog.show();
        // The window is sized after show. Its width is 480dp or the screen width minus 24dp,
        // whichever is smaller.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(Math.min(CarUi.dp(activity, 480),
                activity.getResources().getDisplayMetrics().widthPixels - CarUi.dp(activity, 24)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // install and bitmap get the application context. The activity is used only in code posted
        // to the UI thread, which first checks that the activity is still alive.
        Context app = activity.getApplicationContext();
        io.execute(() -> {
            boolean ok = false;
            try {
                install(app, pack, cancelled,
                    percent -> main.post(() -> { if (!activity.isDestroyed() && dialog.isShowing()) bar.setProgress(percent); }));
                if (!cancelled.get()) {
                    // install can return early without downloading, so decoding the asset here
                    // confirms that it really resolves. It also fills the cache for the caller.
                    if (bitmap(app, asset) == null) throw new IOException("image decode");
                    ok = true;
                }
            } catch (Exception error) {
                android.util.Log.w("MyCarThemes", "Optional artwork download failed: "
                    + error.getClass().getSimpleName());
            } finally { busy.remove(id, cancelled); }
            final boolean success = ok;
            main.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                dialog.dismiss();
                // A cancelled download ends silently; only a failure that was not cancelled shows
                // the error toast.
                if (success && !cancelled.get()) done.run();
                else if (!cancelled.get()) Toast.makeText(activity, CarUi.tr(activity,
                    "تعذر تحميل الصور. تحقق من الاتصال وحاول مجددًا.",
                    "Could not download images. Check your connection and retry."),
                    Toast.LENGTH_LONG).show();
            });
        });
    }
    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff stops negative bytes from
     * sign-extending, so the output matches the lowercase sha256 form that install requires.
     */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte value : bytes) s.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return s.toString();
    }
    /**
     * Deletes depth-first, children before their folder, and throws if anything cannot be deleted.
     */
    static void remove(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        if (file.exists() && !file.delete()) throw new IOException("cleanup");
    }
    /**
     * Either returns with the pack folder in place or throws; cancellation surfaces as
     * InterruptedIOException. It is run off the UI thread.
     */
    static void install(Context c, JSONObject pack, AtomicBoolean cancelled, Progress progress) throws Exception {
        if (ThemeExtras.installReview(c, pack, cancelled)) return;
        if (cancelled.get()) throw new InterruptedIOException("cancelled");
        String id = pack.getString("id");
        String expectedSha = pack.getString("sha256");
        long expectedBytes = pack.getLong("bytes");
        // The id pattern keeps path separators out of the file and URL names built from it. The
        // size must lie between 1 byte and 8 MiB.
        if (!id.matches("[a-z0-9_]{1,40}") || !expectedSha.matches("[0-9a-f]{64}")
            || expectedBytes <= 0 || expectedBytes > 8_388_608) throw new IOException("pack bounds");
        File root = new File(c.getFilesDir(), "theme-packs");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("directory");
        File destination = directory(c, pack);
        // An existing folder means an earlier install finished, because a pack folder only appears
        // through the rename below.
        if (destination.isDirectory()) return;
        File work = new File(c.getCacheDir(), "theme-" + id + ".download");
        // Staging sits under the same root as the destination, so renameTo moves it within one
        // folder tree. Leftovers from an earlier failure are wiped first.
        File staging = new File(root, "pending-" + id);
        if (staging.exists()) remove(staging);
        if (!staging.mkdir()) throw new IOException("staging");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base(c) + id + ".zip").openConnection();
            // The connection is registered before the flag is checked. A cancel that ran before
            // this put found no connection to close, but the check catches it; a cancel that runs
            // later can disconnect the connection.
            active.put(id, connection);
            if (cancelled.get()) throw new InterruptedIOException("cancelled");
            connection.setConnectTimeout(12000); connection.setReadTimeout(15000);
            // With redirects off, a 3xx response is not 200 and fails as server unavailable.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "MyCarPro/2.4.5");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("server unavailable");
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            long copied = 0; byte[] buffer = new byte[8192]; int count;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(work)) {
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled.get()) throw new InterruptedIOException("cancelled");
                    copied += count;
                    // The size is checked before writing, so at most expectedBytes ever reach the
                    // file.
                    if (copied > expectedBytes || copied > 8_388_608) throw new IOException("oversize");
                    out.write(buffer, 0, count); hash.update(buffer, 0, count);
                    // For example, 2,000,000 of 4,000,000 bytes reports 40. The download phase
                    // fills 0 to 80, and 100 is sent only after the rename.
                    progress.update((int) (copied * 80 / expectedBytes));
                }
            }
            // A short body fails here too, because copied must equal the catalogue size exactly.
            if (copied != expectedBytes || !hex(hash.digest()).equals(expectedSha))
                throw new IOException("checksum");
            unpack(work, staging, pack, cancelled);
            // Staging is moved into place in one step so a partial pack never appears installed.
            if (!staging.renameTo(destination)) throw new IOException("atomic install");
            progress.update(100);
        } finally {
            // After a success, staging has already been renamed away, so this cleanup only deletes
            // leftovers of a failed or cancelled run. The downloaded zip is always deleted.
            if (connection != null) { active.remove(id, connection); connection.disconnect(); }
            if (work.exists()) work.delete();
            if (staging.exists()) remove(staging);
        }
    }
    /**
     * Checks an archive already on disk against the pack's size and hash, then test-unpacks it
     * into a cache folder that is always removed. It returns normally only if every check passes.
     */
    static void verifyLocal(Context c, JSONObject pack, File archive, AtomicBoolean cancelled) throws Exception {
        if (cancelled.get()) throw new InterruptedIOException("cancelled");
        if (archive.length() != pack.getLong("bytes")) throw new IOException("length");
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192]; int count;
        try (InputStream in = new FileInputStream(archive)) {
            while ((count = in.read(buffer)) != -1) hash.update(buffer, 0, count);
        }
        if (!hex(hash.digest()).equals(pack.getString("sha256")))
            throw new IOException("checksum");
        File staging = new File(c.getCacheDir(), "qa-theme-unpack");
        if (staging.exists()) remove(staging);
        if (!staging.mkdir()) throw new IOException("staging");
        try { unpack(archive, staging, pack, cancelled); }
        finally { remove(staging); }
    }
    // Extracts only the files listed in the pack, checking each one's size, hash and image dimensions.
    static void unpack(File archive, File directory, JSONObject pack, AtomicBoolean cancelled) throws Exception {
        byte[] buffer = new byte[8192]; long total = 0;
        // Names from all models go into one map, so a name listed twice counts once in the final
        // completeness check.
        Map<String, JSONObject> expected = new HashMap<>();
        JSONArray models = pack.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            JSONArray files = models.getJSONObject(i).getJSONArray("files");
            for (int j = 0; j < files.length(); j++) {
                JSONObject file = files.getJSONObject(j);
                expected.put(file.getString("name"), file);
            }
        }
        Set<String> seen = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (cancelled.get()) throw new InterruptedIOException("cancelled");
                String name = entry.getName(); JSONObject meta = expected.get(name);
                // Each entry must be a listed file, seen only once, and named theme_*.webp with no
                // folder part.
                if (entry.isDirectory() || meta == null || !seen.add(name)
                    || !name.matches("theme_[a-z0-9_]+\\.webp"))
                    throw new IOException("unexpected asset");
                File output = new File(directory, name);
                // Canonical paths confirm that the file lands directly inside directory.
                if (!output.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()))
                    throw new IOException("invalid path");
                long size = 0; int count; MessageDigest hash = MessageDigest.getInstance("SHA-256");
                // Files are written before they are checked. On any throw, the caller deletes the
                // staging folder that holds them.
                try (OutputStream out = new FileOutputStream(output)) {
                    while ((count = zip.read(buffer)) != -1) {
                        size += count; total += count;
                        // The limits are 1 MiB per entry and 16 MiB across the whole archive,
                        // checked before each write.
                        if (size > 1_048_576 || total > 16_777_216 || cancelled.get())
                            throw new IOException("asset bounds");
                        out.write(buffer, 0, count); hash.update(buffer, 0, count);
                    }
                }
                if (size != meta.getLong("bytes") || !hex(hash.digest()).equals(meta.getString("sha256")))
                    throw new IOException("asset checksum");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(output.getAbsolutePath(), options);
                // A file that fails to decode leaves its width and height at -1, so it fails the
                // minimum check.
                if (options.outWidth < 128 || options.outHeight < 100
                    || options.outWidth > 2048 || options.outHeight > 2048)
                    throw new IOException("image bounds");
            }
        }
        // Every listed name must have appeared in the zip; if one is missing, the whole pack
        // fails.
        if (seen.size() != expected.size() || cancelled.get()) throw new IOException("incomplete pack");
    }
}
