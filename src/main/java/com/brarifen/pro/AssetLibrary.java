/*
 * Keeps a content-addressed cache of library images under the app's files directory, keyed by the
 * SHA-256 recorded in a manifest. index loads the manifest once, preferring the remote snapshot
 * and otherwise validating the packaged copy; entry and members turn names into records and group
 * member lists; local, open and bitmap read verified cached files or packaged assets. tryEnsure
 * shows progress while the single IO thread runs prepareGroup, which spreads fetches over a
 * three-thread pool. Each fetch holds a lock picked by hash, copies from a pack file, a matching
 * packaged asset or HTTP into a .part file, checks size, digest and dimensions, then renames it
 * into place. JOBS records groups in flight so cleanup refuses to run meanwhile, and
 * preserveSelected fetches protected images before its once-per-key purge.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetLibrary {
    /**
     * Root for blob URLs whenever base() does not accept a debug override.
     */
    private static final String BASE = "https://assets.example/assets/mycar/library/v1/";
    /**
     * Byte limit for reading the packaged manifest; index throws as soon as the accumulated size
     * would pass it.
     */
    private static final long INDEX_CAP = 1_800_000L;
    /**
     * Per-asset size ceiling of 2,097,152 bytes that every packaged manifest entry must respect.
     */
    private static final long ASSET_CAP = 2L * 1024 * 1024;
    private static final int COPY_BUFFER = 32768;
    /**
     * Thread count of PARTS_POOL, so at most three members of a group download at once.
     */
    private static final int PARTS = 3;
    /**
     * Striped locks picked by sha.hashCode() & (length - 1); the mask reaches every slot only
     * while the length is a power of two, and two fetches of the same hash always share a lock.
     */
    static final Object[] FILE_LOCKS = new Object[32];
    static {
        for (int i = 0; i < FILE_LOCKS.length; i++) FILE_LOCKS[i] = new Object();
    }

    /**
     * Single thread, so group preparations and migrations run one at a time in submission order,
     * each blocking here while PARTS_POOL works.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final ExecutorService PARTS_POOL = Executors.newFixedThreadPool(PARTS);
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Group name to its running Job, guarded by synchronizing on the map itself; any entry makes
     * preparing() true and blocks cleanUnused.
     */
    private static final Map<String, Job> JOBS = new HashMap<>();
    /**
     * Set while a preserveSelected run is queued or running, so later calls are dropped until it
     * finishes.
     */
    static final AtomicBoolean migrating = new AtomicBoolean();
    private static JSONObject manifest;
    /**
     * Set on the first index call even when loading fails, so a failed load is cached as null
     * until invalidate().
     */
    private static boolean loaded;
    private static JSONObject packagedAssets;

    /**
     * Cancellation state for one preparation; cancel sets the flag and disconnects every
     * registered connection so blocked reads fail.
     */
    private static final class Job {
        final AtomicBoolean cancelled = new AtomicBoolean();
        final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    private static String base(Context context) {
        boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debug) {
            String override = context.getSharedPreferences("mycar_qa", Context.MODE_PRIVATE)
                    .getString("asset_library_base", "");
            if (override.matches("http://(127\\.0\\.0\\.1|10\\.0\\.2\\.2):[0-9]+/")) return override;
        }
        return BASE;
    }

    static synchronized JSONObject index(Context context) {
        if (loaded) return manifest;
        loaded = true;
        // A non-null remote snapshot is used as is, without the bounds checks applied to the
        // packaged manifest below.
        JSONObject remote = RemoteLibrary.snapshot(context);
        if (remote != null) {
            manifest = remote;
            return manifest;
        }
        try (InputStream source = context.getAssets().open("asset_library_manifest.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = source.read(buffer)) != -1) {
                // The check runs before writing, so a source one byte over INDEX_CAP is rejected
                // without buffering the excess.
                if (output.size() + count > INDEX_CAP) throw new IOException("index bounds");
                output.write(buffer, 0, count);
            }
            JSONObject root = new JSONObject(output.toString("UTF-8"));
            if (root.getInt("schema") != 1) throw new IOException("index schema");
            JSONObject items = root.getJSONObject("assets");
            for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                String name = keys.next(); JSONObject item = items.getJSONObject(name);
                String hash = item.getString("sha256"); long bytes = item.getLong("bytes");
                // One bad entry rejects the whole manifest: each needs a valid name and hash, 1 to
                // 2,097,152 bytes, and width and height from 1 to 4096.
                if (!safe(name) || !AssetPatterns.sha256(hash) || bytes <= 0 || bytes > ASSET_CAP
                        || item.getInt("width") < 1 || item.getInt("height") < 1
                        || item.getInt("width") > 4096 || item.getInt("height") > 4096)
                    throw new IOException("asset bounds");
            }
            manifest = root;
        } catch (Exception ignored) { manifest = null; }
        return manifest;
    }

    /**
     * Forces the next index call to reload; the packagedAssets cache is not reset.
     */
    static synchronized void invalidate() { loaded = false; manifest = null; }

    /**
     * Parses the packaged manifest's assets object once, without index's bounds checks; a failed
     * read returns null and leaves the cache empty, so a later call tries again.
     */
    private static synchronized JSONObject packagedRecord(Context context, String name) {
        if (packagedAssets == null) {
            try (InputStream source = context.getAssets().open("asset_library_manifest.json")) {
                byte[] bytes = RemoteLibrary.read(source, (int) INDEX_CAP);
                packagedAssets = new JSONObject(new String(bytes, "UTF-8")).getJSONObject("assets");
            } catch (Exception ignored) { return null; }
        }
        return packagedAssets.optJSONObject(name);
    }

    /**
     * True only when both records exist and carry the same sha256, meaning the packaged file is
     * the revision the current manifest describes.
     */
    private static boolean packagedRevision(Context context, String name, JSONObject record) {
        JSONObject packaged = packagedRecord(context, name);
        return record != null && packaged != null
                && record.optString("sha256").equals(packaged.optString("sha256"));
    }

    static boolean safe(String name) { return name != null && AssetPatterns.assetName(name); }

    static boolean knows(Context context, String name) { return entry(context, name) != null; }

    static JSONObject entry(Context context, String name) {
        // This neighbour scene is never provided by the library.
        if ("scene_world_neighbor_shibam.webp".equals(name)) return null;
        // Unsafe names stop here, before any manifest lookup or packaged fallback.
        if (!safe(name)) return null;
        JSONObject root = index(context);
        JSONObject assets = root == null ? null : root.optJSONObject("assets");
        JSONObject item = assets == null ? null : assets.optJSONObject(name);
        if (item != null) return item;
        // Neighbour scenes fall back to the packaged manifest.
        if (name.startsWith("scene_world_neighbor_")) return packagedRecord(context, name);
        return null;
    }

    /**
     * Expands a name to the members of its manifest group that entry still knows; an unknown name
     * yields an empty list, and a group with no known members yields just the name.
     */
    static List<String> members(Context context, String name) {
        JSONObject item = entry(context, name); List<String> result = new ArrayList<>();
        if (item == null) return result;
        JSONObject root = index(context);
        JSONObject groups = root == null ? null : root.optJSONObject("groups");
        JSONArray members = groups == null ? null : groups.optJSONArray(item.optString("group"));
        if (members != null) for (int i = 0; i < members.length(); i++)
            if (knows(context, members.optString(i))) result.add(members.optString(i));
        if (result.isEmpty()) result.add(name);
        return result;
    }

    /**
     * Returns the cached file only when its length equals the manifest's bytes; content is not
     * rehashed here, which fetchLocked does before reusing a file.
     */
    static File local(Context context, String name) {
        JSONObject item = entry(context, name);
        if (item == null) return null;
        File file = destination(context, item);
        return file.isFile() && file.length() == item.optLong("bytes") ? file : null;
    }

    /**
     * A complete cached file wins; otherwise the packaged asset of the same name is opened, after
     * the name check.
     */
    static InputStream open(Context context, String name) throws IOException {
        File localFile = local(context, name);
        if (localFile != null) return new FileInputStream(localFile);
        if (!safe(name)) throw new FileNotFoundException("asset name");
        return context.getAssets().open(name);
    }

    static Bitmap bitmap(Context context, String name) {
        // For a name like thumb_car_x.webp the authored name is car_x.webp; the packaged thumbnail
        // is decoded only when RearFit has an entry for it and both records match their packaged
        // revisions, otherwise only a complete cached file is decoded and null returned if none.
        if (name.startsWith("thumb_car_")) {
            RearFit.load(context);
            String authored = name.substring("thumb_".length());
            JSONObject selected = entry(context, name);
            if (RearFit.forAsset(authored) != null && (selected == null || packagedRevision(context, name, selected))
                    && packagedRevision(context, authored, entry(context, authored)))
                try (InputStream packaged = context.getAssets().open(name)) { return BitmapFactory.decodeStream(packaged); }
                catch (IOException ignored) { /* Fall through to a complete fetched library image. */ }
        }
        File cached = local(context, name);
        return cached == null ? null : BitmapFactory.decodeFile(cached.getAbsolutePath());
    }

    /**
     * Probes the APK assets by opening the name; any IOException means it is not packaged.
     */
    static boolean bundled(Context context, String name) {
        try { InputStream input = context.getAssets().open(name); if (input != null) input.close(); return true; }
        catch (IOException ignored) { return false; }
    }

    /**
     * The file name is the hash plus .image regardless of the asset's extension, so names sharing
     * a hash share one cached file.
     */
    private static File destination(Context context, JSONObject item) {
        File directory = new File(context.getFilesDir(), "asset-library-v1");
        return new File(directory, item.optString("sha256") + ".image");
    }

    /**
     * Returns false when the name is unknown or an optional image cannot be obtained, and true
     * once preparation is started or already running for its group; done runs on the main thread
     * only after success with the activity still alive.
     */
    static boolean tryEnsure(Activity activity, String name, Runnable done) {
        if (!knows(activity, name)) return false;
        // An optional image with no packaged or cached copy is refused when the omitted list
        // starts with [] or cannot be read.
        if ("optional".equals(entry(activity, name).optString("origin")) && !bundled(activity, name)
                && local(activity, name) == null) {
            try (InputStream source = activity.getAssets().open("asset_library_omitted.json")) {
                if (source.read() == '[' && source.read() == ']') return false;
            } catch (IOException ignored) { return false; }
        }
        String operation = entry(activity, name).optString("group"); Job job = new Job();
        // Deduplicates by group: a second call for a running group returns true with no dialog,
        // and its done callback never runs.
        synchronized (JOBS) { if (JOBS.containsKey(operation)) return true; JOBS.put(operation, job); }
        // Pausing or destroying the launching activity cancels the job, so leaving the screen
        // abandons the preparation.
        Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity current, Bundle state) {}
            public void onActivityStarted(Activity current) {}
            public void onActivityResumed(Activity current) {}
            public void onActivitySaveInstanceState(Activity current, Bundle state) {}
            public void onActivityStopped(Activity current) {}
            public void onActivityDestroyed(Activity current) { if (current == activity) cancel(job); }
            public void onActivityPaused(Activity current) { if (current == activity) cancel(job); }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        Dialog dialog = new Dialog(activity); LinearLayout box = CarUi.column(activity);
        box.setPadding(CarUi.dp(activity, 18), CarUi.dp(activity, 16), CarUi.dp(activity, 18), CarUi.dp(activity, 16));
        box.setBackground(CarUi.bg(activity, false));
        box.addView(CarUi.text(activity, CarUi.tr(activity, "تجهيز الصور", "Preparing images"), 19, true));
        CarUi.add(box, CarUi.text(activity, CarUi.tr(activity, "تُحفظ للاستخدام دون إنترنت. يبقى اختيارك الحالي حتى يكتمل التجهيز.", "Saved for offline use. Your current selection stays until preparation completes."), 14, false));
        ProgressBar ring = new TideRing(activity, null, android.R.attr.progressBarStyleHorizontal);
        ring.setMax(100); CarUi.add(box, ring);
        CarUi.add(box, CarUi.button(activity, CarUi.tr(activity, "إلغاء", "Cancel"), () -> { cancel(job); dialog.dismiss(); }));
        dialog.setContentView(box); dialog.setOnCancelListener(signal -> cancel(job));
        boolean[] missing = {false};
        // The dialog appears only when some member lacks a complete cached file; with everything
        // cached the job still runs to verify hashes, silently.
        for (String member : members(activity, name)) if (local(activity, member) == null) { missing[0] = true; break; }
        if (missing[0]) {
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(Math.min(CarUi.dp(activity, 480),
                        activity.getResources().getDisplayMetrics().widthPixels - CarUi.dp(activity, 24)),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
        // The worker fetches with the application context; the activity is touched again only in
        // main-thread posts.
        Context application = activity.getApplicationContext();
        IO.execute(() -> {
            boolean ok;
            try {
                prepareGroup(application, members(application, name), job,
                        progress -> MAIN.post(() -> { if (dialog.isShowing()) ring.setProgress(Math.max(ring.getProgress(), progress)); }));
                // A cancelled job counts as failure even if every fetch finished.
                ok = !job.cancelled.get();
            } catch (Exception e) { ok = false; Log.w("MyCarAssets", "Image preparation failed: " + e.getClass().getSimpleName()); }
            finally { synchronized (JOBS) { if (JOBS.get(operation) == job) JOBS.remove(operation); } }
            final boolean success = ok;
            MAIN.post(() -> {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
                if (dialog.isShowing()) dialog.dismiss();
                // Nothing is reported after cancellation or once the activity is going away.
                if (activity.isDestroyed() || activity.isFinishing() || job.cancelled.get()) return;
                if (success) done.run(); else Toast.makeText(activity, CarUi.tr(activity, "تعذر تجهيز الصور. تحقق من الاتصال أو المساحة وحاول مجددًا.", "Could not prepare images. Check connection or storage and retry."), Toast.LENGTH_LONG).show();
            });
        });
        return true;
    }

    /**
     * Disconnects on its own thread because cancel is called from UI callbacks and dialog
     * listeners.
     */
    static void cancel(Job job) {
        job.cancelled.set(true);
        new Thread(() -> { for (HttpURLConnection c : job.connections) c.disconnect(); }, "asset-cancel").start();
    }

    /**
     * Fetches a record supplied by the caller under a fresh Job that nothing can cancel.
     */
    static void prepareRecord(Context context, String name, JSONObject record) throws Exception {
        fetchRecord(context, name, record, new Job());
    }

    static void fetch(Context context, String name, Job job) throws Exception {
        fetchRecord(context, name, entry(context, name), job);
    }

    private static void fetchRecord(Context context, String name, JSONObject record, Job job) throws Exception {
        if (record == null) throw new IOException("unknown asset");
        String sha = record.optString("sha256");
        // With 32 stripes, hashCode() & 31 picks the lock; a second fetch of the same hash waits,
        // then returns early in fetchLocked once the first has renamed its file.
        synchronized (FILE_LOCKS[sha.hashCode() & (FILE_LOCKS.length - 1)]) {
            if (job.cancelled.get()) throw new InterruptedIOException();
            fetchLocked(context, name, record, job);
        }
    }

    private static void fetchLocked(Context context, String name, JSONObject item, Job job) throws Exception {
        if (item == null) throw new IOException("unknown asset");
        File target = destination(context, item);
        // Reuses the target only when both length and full hash match; a file with the right
        // length but wrong content is downloaded again and replaced by the rename.
        if (target.isFile() && target.length() == item.getLong("bytes") && hash(target).equals(item.getString("sha256"))) return;
        File root = target.getParentFile();
        // Rechecking isDirectory after mkdirs fails covers another thread creating the directory
        // first.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) throw new IOException("storage");
        // Demands the asset size plus 1 MiB free, so a 500,000-byte image needs 1,548,576 usable
        // bytes.
        if (root.getUsableSpace() < item.getLong("bytes") + 1024 * 1024) throw new IOException("storage full");
        // The .part file sits beside the target so the final rename stays within one directory.
        File partial = new File(root, target.getName() + ".part"); HttpURLConnection http = null;
        try {
            if (job.cancelled.get()) throw new InterruptedIOException();
            InputStream source;
            String packKind = item.optString("kind");
            // Source order: a legacy pack copy (vehicle kinds from VehiclePacks, others from
            // ThemePacks) verified by length and hash, then a packaged asset with matching digest,
            // then the network.
            File pooled = packKind.startsWith("vehicle") ? VehiclePacks.local(context, name) : ThemePacks.local(context, name);
            if (pooled != null && pooled.isFile() && pooled.length() == item.getLong("bytes")
                    && hash(pooled).equals(item.getString("sha256"))) {
                source = new FileInputStream(pooled);
            } else if (bundled(context, name) && matchesBundled(context, name, item)) {
                source = context.getAssets().open(name);
            } else {
                // The blob extension comes from the name, so car_x.webp fetches the hash plus
                // .webp; dynamic paths always use .webp.
                String suffix = name.substring(name.lastIndexOf('.'));
                String dynamic = item.optString("path").startsWith("dynamic/")
                        ? "https://assets.example/api/mycar-library/blob/" + item.getString("sha256") + ".webp"
                        : base(context) + "blobs/" + item.getString("sha256") + suffix;
                http = LibraryConnection.get(dynamic, "MyCarPro/AssetLibrary1", "image/*", opened -> {
                    // Registering before checking the flag pairs with cancel setting the flag
                    // before disconnecting, so every connection is either disconnected or refused.
                    job.connections.add(opened);
                    if (job.cancelled.get()) throw new InterruptedIOException();
                });
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP status");
                source = http.getInputStream();
            }
            try (InputStream input = source; FileOutputStream output = new FileOutputStream(partial)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[COPY_BUFFER]; int count; long total = 0;
                while ((count = input.read(buffer)) != -1) {
                    if (job.cancelled.get()) throw new InterruptedIOException();
                    // The running total is checked before writing, so a body longer than the
                    // manifest's bytes stops at the first chunk that crosses it.
                    if ((total += count) > item.getLong("bytes")) throw new IOException("oversize");
                    output.write(buffer, 0, count); digest.update(buffer, 0, count);
                }
                // Flushes to disk before the rename so the target never names a file with
                // unwritten data.
                output.getFD().sync();
                if (total != item.getLong("bytes") || !VehiclePacks.hex(digest.digest()).equals(item.getString("sha256")))
                    throw new IOException("checksum");
            }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            // Reads bounds only; an undecodable file reports -1 dimensions and fails the size
            // check below.
            BitmapFactory.decodeFile(partial.getAbsolutePath(), options);
            if (options.outWidth != item.getInt("width") || options.outHeight != item.getInt("height"))
                throw new IOException("image dimensions");
            if (job.cancelled.get()) throw new InterruptedIOException();
            // Rename within one directory replaces the target atomically, so local sees either the
            // old file or the complete new one.
            Os.rename(partial.getAbsolutePath(), target.getAbsolutePath());
        } finally {
            if (http != null) { job.connections.remove(http); http.disconnect(); }
            // After a successful rename the .part no longer exists; on any failure the partial
            // download is removed.
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Streams the packaged asset, giving up once it exceeds the manifest size; true only for exact
     * length and digest.
     */
    private static boolean matchesBundled(Context context, String name, JSONObject item) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = context.getAssets().open(name)) {
            byte[] buffer = new byte[8192]; int count; long total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > item.getLong("bytes")) return false;
                digest.update(buffer, 0, count);
            }
            return total == item.getLong("bytes") && VehiclePacks.hex(digest.digest()).equals(item.getString("sha256"));
        }
    }

    static void prepareAndClean(Context context) throws Exception {
        // Every protected image must fetch successfully first; any failure throws before deletion
        // starts.
        Set<String> keep = protectedAssets(context);
        // Complete all selected pictures before the legacy purge.
        for (String member : keep) fetch(context, member, new Job());
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject current = index(context);
        // The key joins versionCode, lastUpdateTime and the manifest epoch, such as 42:123456:7,
        // so an app update or a new epoch triggers cleanup again.
        String migrationVersion = info.versionCode + ":" + info.lastUpdateTime + ":"
                + (current == null ? "none" : current.optLong("epoch", 0));
        SharedPreferences state = context.getSharedPreferences("asset_library_state", Context.MODE_PRIVATE);
        if (!migrationVersion.equals(state.getString("cleaned_version", ""))) {
            // If a step throws, for example cleanUnused finding active downloads, the key is not
            // saved and cleanup repeats on a later run.
            cleanUnused(context); cleanLegacy(context, "vehicle-packs", keep); cleanLegacy(context, "theme-packs", keep);
            RemoteLibrary.pruneHistory(context);
            state.edit().putString("cleaned_version", migrationVersion).putLong("last_clean", System.currentTimeMillis()).apply();
        }
    }

    public static void preserveSelected(Context context) {
        Context application = context.getApplicationContext();
        // Only one migration is queued at a time; concurrent calls return at once.
        if (!migrating.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                // Without a manifest nothing is prepared or deleted, and finally still clears the
                // flag.
                if (index(application) == null) return;
                prepareAndClean(application);
            } catch (Exception ignored) {
                // Retried on a later call.
                Log.w("MyCarAssets", "Asset migration pending");
            } finally { migrating.set(false); }
            // When called with an activity that is still alive, its window is redrawn so newly
            // cached images show.
            if (context instanceof Activity) MAIN.post(() -> { Activity owner = (Activity) context; if (!owner.isDestroyed() && !owner.isFinishing()) owner.getWindow().getDecorView().invalidate(); });
        });
    }

    static boolean preparing() { synchronized (JOBS) { return !JOBS.isEmpty(); } }

    private static interface Progress { void complete(int percent); }

    /**
     * Submits one task per member to PARTS_POOL and waits for all; task.get rethrows the first
     * failure in list order, and with three members progress reports 33, 66 and 100.
     */
    private static void prepareGroup(Context context, List<String> members, Job job, Progress change) throws Exception {
        List<Callable<Void>> tasks = new ArrayList<>(); AtomicInteger completed = new AtomicInteger();
        for (String member : members) tasks.add(() -> {
            if (job.cancelled.get()) throw new InterruptedIOException();
            fetch(context, member, job); change.complete(completed.incrementAndGet() * 100 / members.size()); return null;
        });
        for (Future<Void> task : PARTS_POOL.invokeAll(tasks)) task.get();
    }

    static void keepCatalogueThumbnails(Context context, Set<String> keep) throws Exception {
        JSONObject root = index(context);
        if (root == null) return;
        // Collects cached file names, not asset names: whatever CatalogArt.keep adds plus the file
        // of every thumbnail-kind asset.
        CatalogArt.keep(root, keep);
        JSONObject assets = root.getJSONObject("assets");
        for (Iterator<String> names = assets.keys(); names.hasNext(); ) {
            JSONObject item = assets.getJSONObject(names.next());
            if ("thumbnail".equals(item.optString("kind"))) keep.add(destination(context, item).getName());
        }
    }

    // Deletes library images that are neither selected nor catalogue art; returns the bytes freed.
    static long cleanUnused(Context context) throws Exception {
        // Refuses while any group preparation or legacy pack download is active.
        synchronized (JOBS) { if (!JOBS.isEmpty()) throw new IOException("downloads active"); }
        if (!VehiclePacks.busy.isEmpty() || !ThemePacks.busy.isEmpty()) throw new IOException("legacy downloads active");
        Set<String> keep = new HashSet<>();
        for (String member : protectedAssets(context)) {
            JSONObject item = entry(context, member);
            if (item != null) keep.add(item.getString("sha256") + ".image");
        }
        keepCatalogueThumbnails(context, keep);
        File[] images = new File(context.getFilesDir(), "asset-library-v1").listFiles(); long freed = 0;
        if (images == null) return 0;
        // Deletes only names of 64 hex digits plus .image or .image.part that are not kept; freed
        // counts only successful deletions.
        for (File image : images) if (image.isFile() && image.getName().matches("[0-9a-f]{64}\\.image(?:\\.part)?")
                && !keep.contains(image.getName())) {
            long length = image.length();
            if (image.delete()) freed += length;
        }
        return freed;
    }

    /**
     * Hashes the whole file and returns the digest as hex, the form stored in manifest sha256
     * fields.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[8192]; int count;
        try (InputStream input = new FileInputStream(file)) {
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return VehiclePacks.hex(digest.digest());
    }

    /**
     * Selects exactly what cleanUnused would delete, without the busy checks or deleting, and sums
     * the sizes.
     */
    static long unusedBytes(Context context) throws Exception {
        Set<String> keep = new HashSet<>();
        for (String member : protectedAssets(context)) {
            JSONObject item = entry(context, member);
            if (item != null) keep.add(destination(context, item).getName());
        }
        JSONObject root = index(context);
        if (root != null) {
            CatalogArt.keep(root, keep);
            JSONObject assets = root.getJSONObject("assets");
            for (Iterator<String> names = assets.keys(); names.hasNext(); ) {
                JSONObject item = assets.getJSONObject(names.next());
                if ("thumbnail".equals(item.optString("kind"))) keep.add(destination(context, item).getName());
            }
        }
        File[] files = new File(context.getFilesDir(), "asset-library-v1").listFiles(); long total = 0;
        if (files != null) for (File file : files)
            if (file.isFile() && file.getName().matches("[0-9a-f]{64}\\.image(?:\\.part)?") && !keep.contains(file.getName())) total += file.length();
        return total;
    }

    /**
     * Pack directories must match name-plus-16-hex and resolve directly under base, so links
     * pointing elsewhere are skipped; files unknown to the manifest stay.
     */
    private static void cleanLegacy(Context context, String directory, Set<String> required) throws Exception {
        File base = new File(context.getFilesDir(), directory); File[] packs = base.listFiles();
        if (packs == null) return;
        for (File pack : packs) if (pack.isDirectory() && pack.getName().matches("[a-z0-9_]{1,64}-[a-f0-9]{16}")
                && pack.getCanonicalFile().getParentFile().equals(base.getCanonicalFile())) {
            File[] files = pack.listFiles(); if (files == null) continue;
            for (File file : files) { String entry = file.getName(); JSONObject item = entry(context, entry);
                if (!file.isFile() || item == null || !safe(entry) || !file.getCanonicalFile().getParentFile()
                        .equals(pack.getCanonicalFile())) continue;
                // A required file is deleted only after its library copy exists and hashes
                // correctly; otherwise the migration aborts.
                if (required.contains(entry)) {
                    File active = local(context, entry);
                    if (active == null || !hash(active).equals(item.getString("sha256")))
                        throw new IOException("active migration incomplete");
                }
                // A failed delete aborts the migration so its key is not recorded.
                if (!file.delete()) throw new IOException("legacy cleanup failed");
            }
            // Removes a pack directory once all its files are gone.
            File[] remaining = pack.listFiles(); if (remaining != null && remaining.length == 0) pack.delete();
        }
    }

    /**
     * Gathers asset names for the current vehicle, the dashboard scene and every string preference
     * in mycar_pro, each expanded to its group; a key dash adds dash.webp and wp_dash.jpg.
     */
    static Set<String> protectedAssets(Context context) throws Exception {
        Set<String> result = new HashSet<>();
        String vehicleAsset = VehicleSupport.asset(context);
        if (vehicleAsset != null && vehicleAsset.startsWith("paint:"))
            vehicleAsset = vehicleAsset.substring(vehicleAsset.lastIndexOf(':') + 1);
        result.addAll(members(context, vehicleAsset));
        String dashboard = RoadScenes.dashboardKey(context);
        for (String isolated : new String[]{dashboard + ".webp", "wp_" + dashboard + ".jpg"})
            result.addAll(members(context, isolated));
        for (Object value : context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getAll().values())
            if (value instanceof String) {
                String key = RoadScenes.resolve((String) value);
                for (String isolated : new String[]{key + ".webp", "wp_" + key + ".jpg"})
                    result.addAll(members(context, isolated));
            }
        return result;
    }
}
