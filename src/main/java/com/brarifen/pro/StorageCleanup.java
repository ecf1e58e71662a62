/*
 * Works out how much space can be reclaimed from the asset library folder, the cache-directory
 * downloads and finished companion-archive transfers, then deletes a chosen subset. inspect builds
 * a Snapshot that records each candidate with its size and timestamp and totals the bytes per
 * Group. clean later takes that Snapshot as its plan. clean re-checks every item against the
 * current state and deletes it only if it is unchanged. Asset work is skipped while other library
 * or pack jobs are running, and download work runs only after clean wins the UpdateDownload.BUSY
 * flag.
 */
package com.brarifen.pro;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Inspects and removes stale library assets and update downloads. */
final class StorageCleanup {
    /**
     * Matches a library file name made of a 64-digit lowercase hex hash and ".image". The optional
     * ".part" suffix marks a file that is still partial.
     */
    private static final Pattern ASSET =
        Pattern.compile("[0-9a-f]{64}\\.image(?:\\.part)?");

    enum Group { ASSETS, INSTALLERS, TEMPORARY }

    static final class Snapshot {
        /**
         * Holds one byte total per Group, indexed by ordinal.
         */
        final long[] bytes = new long[Group.values().length];
        final List<Asset> assets = new ArrayList<>();
        /**
         * Both lists stay empty when inspect returns early because a download is busy. clean then
         * has nothing to remove for them.
         */
        List<DownloadCleanup.Entry> cache = Collections.emptyList();
        List<Transfer> companions = Collections.emptyList();
        /**
         * Set when asset or download work was running, which means the snapshot left out some
         * groups.
         */
        boolean delayed;

        /**
         * Adds up the recorded bytes of the selected groups; an empty set gives 0.
         */
        long total(java.util.Set<Group> selected) {
            long sum = 0L;
            for (Group group : selected) sum += bytes[group.ordinal()];
            return sum;
        }
    }

    private static final class Asset {
        final File file;
        final Group group;
        /**
         * Size and modification time are recorded at inspection so cleanAssets can tell whether
         * the file has changed since then.
         */
        final long size, stamp;

        Asset(File file) {
            this.file = file;
            group = file.getName().endsWith(".part") ? Group.TEMPORARY : Group.ASSETS;
            size = file.length();
            stamp = file.lastModified();
        }
    }

    private static final class Transfer {
        /**
         * A transfer counts as the same one only if id, timestamp and byte count all still match.
         */
        final long id, bytes, stamp;

        Transfer(long id, long stamp, long bytes) {
            this.id = id; this.stamp = stamp; this.bytes = bytes;
        }
    }

    static Snapshot inspect(Context context) {
        long now = System.currentTimeMillis();
        Snapshot snapshot = new Snapshot();
        // While library work is running, or there is no index, assets are skipped and the snapshot
        // is marked delayed. Download inspection still continues below.
        if (assetBusy() || AssetLibrary.index(context) == null) snapshot.delayed = true;
        else inventoryAssets(context, now, snapshot);
        if (UpdateDownload.BUSY.get()) {
            snapshot.delayed = true;
            return snapshot;
        }
        String installed = installedCompanionArchive(context);
        snapshot.cache = DownloadCleanup.inspect(context.getCacheDir(),
            installedVersion(context), installed, now);
        for (DownloadCleanup.Entry entry : snapshot.cache) {
            // Cache entries of kind INSTALLERS count as installers, and every other kind counts as
            // temporary.
            Group group = entry.kind == DownloadCleanup.Kind.INSTALLERS
                ? Group.INSTALLERS : Group.TEMPORARY;
            snapshot.bytes[group.ordinal()] += entry.bytes;
        }
        // Companion transfers are only counted when a companion archive name is available.
        if (installed != null) {
            snapshot.companions = companionTransfers(context, now);
            for (Transfer transfer : snapshot.companions)
                snapshot.bytes[Group.INSTALLERS.ordinal()] += transfer.bytes;
        }
        return snapshot;
    }

    /**
     * Returns the bytes actually freed. Assets are always handled, and download cleanup needs at
     * least one download group selected.
     */
    static long clean(Context context, Snapshot plan, java.util.Set<Group> groups) {
        long now = System.currentTimeMillis();
        long freed = cleanAssets(context, plan, groups, now);
        EnumSet<DownloadCleanup.Kind> kinds = EnumSet.noneOf(DownloadCleanup.Kind.class);
        if (groups.contains(Group.INSTALLERS)) kinds.add(DownloadCleanup.Kind.INSTALLERS);
        if (groups.contains(Group.TEMPORARY)) kinds.add(DownloadCleanup.Kind.TEMPORARY);
        // If another download job holds the flag, only the asset bytes are returned. The finally
        // block below releases the flag only when this call took it.
        if (kinds.isEmpty() || !UpdateDownload.BUSY.compareAndSet(false, true)) return freed;
        try {
            String installed = installedCompanionArchive(context);
            freed += DownloadCleanup.remove(context.getCacheDir(), plan.cache, kinds,
                installedVersion(context), installed, now);
            if (groups.contains(Group.INSTALLERS) && installed != null)
                freed += cleanCompanionTransfers(context, plan.companions, now);
            return freed;
        } finally { UpdateDownload.BUSY.set(false); }
    }

    private static long cleanAssets(Context context, Snapshot plan,
            java.util.Set<Group> groups, long now) {
        // Checks the same conditions as inspect again, because library work may have started since
        // the snapshot was taken.
        if (plan.assets.isEmpty() || assetBusy()
                || AssetLibrary.index(context) == null) return 0L;
        java.util.Set<String> protectedNames = protectedPayloads(context);
        File root = assetRoot(context);
        long freed = 0L;
        for (Asset asset : plan.assets) {
            if (!groups.contains(asset.group)) continue;
            // The first 64 characters are the hash, whether or not the name ends in ".part".
            String sha = asset.file.getName().substring(0, 64);
            // The hash picks one of the shared FILE_LOCKS. Masking with length - 1 only spreads
            // the hashes over every lock when the array length is a power of two.
            synchronized (AssetLibrary.FILE_LOCKS[sha.hashCode()
                    & (AssetLibrary.FILE_LOCKS.length - 1)]) {
                // Inside the lock the file is kept if work has started, it is now protected or too
                // young, or its size or timestamp differ from the snapshot.
                if (assetBusy() || !eligibleAsset(root, asset, protectedNames, now)
                        || asset.file.length() != asset.size
                        || asset.file.lastModified() != asset.stamp) continue;
                // The reported amount is the size from the snapshot, and nothing is added when the
                // delete fails.
                if (asset.file.delete()) freed += asset.size;
            }
        }
        return freed;
    }

    private static long cleanCompanionTransfers(Context context,
            List<Transfer> planned, long now) {
        if (planned.isEmpty()) return 0L;
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        if (manager == null) return 0L;
        long freed = 0L;
        // Re-queries the download list so only transfers that still match the plan exactly are
        // removed.
        List<Transfer> current = companionTransfers(context, now);
        for (Transfer before : planned) {
            boolean stillListed = false;
            for (Transfer after : current) {
                if (after.id == before.id && after.stamp == before.stamp
                        && after.bytes == before.bytes) { stillListed = true; break; }
            }
            if (!stillListed) continue;
            try {
                // remove returns how many downloads it removed, so only a result of 1 adds the
                // planned bytes. A failure is logged and that transfer is skipped.
                if (manager.remove(before.id) == 1) freed += before.bytes;
            } catch (RuntimeException failure) {
                Log.d("MyCarCleanup", "Companion archive is unavailable");
            }
        }
        return freed;
    }

    private static boolean assetBusy() {
        // Reports busy while the library is preparing or migrating, or while any vehicle or theme
        // pack job is listed.
        return AssetLibrary.preparing() || AssetLibrary.migrating.get()
            || !VehiclePacks.busy.isEmpty() || !ThemePacks.busy.isEmpty();
    }

    private static File assetRoot(Context context) {
        return new File(context.getFilesDir(), "asset-library-v1");
    }

    private static void inventoryAssets(Context context, long now, Snapshot plan) {
        File root = assetRoot(context);
        File[] files = root.listFiles();
        if (files == null) return;
        java.util.Set<String> protectedNames = protectedPayloads(context);
        for (File file : files) {
            // Files whose names do not match ASSET are never inventoried and so never deleted.
            if (!ASSET.matcher(file.getName()).matches()) continue;
            Asset asset = new Asset(file);
            if (!eligibleAsset(root, asset, protectedNames, now)) continue;
            plan.assets.add(asset);
            plan.bytes[asset.group.ordinal()] += asset.size;
        }
    }

    private static boolean eligibleAsset(File root, Asset asset,
            java.util.Set<String> protectedNames, long now) {
        String name = asset.file.getName();
        // Strips ".part" (5 characters) so both kinds of name compare as "<hash>.image", the same
        // form used in protectedNames.
        String sha = asset.group == Group.ASSETS ? name : name.substring(0, name.length() - 5);
        return !protectedNames.contains(sha)
            && DownloadCleanup.ownedFile(root, asset.file)
            && (asset.group == Group.ASSETS
                || asset.stamp > 0L && now - asset.stamp >= 86400000L);
    }

    private static java.util.Set<String> protectedPayloads(Context context) {
        java.util.Set<String> names = new java.util.HashSet<>();
        try {
            for (String id : AssetLibrary.protectedAssets(context)) {
                JSONObject entry = AssetLibrary.entry(context, id);
                if (entry == null) continue;
                String sha = entry.optString("sha256");
                // Entries with an empty sha256 protect nothing.
                if (!sha.isEmpty()) names.add(sha + ".image");
            }
            // The set is also passed to AssetLibrary.keepCatalogueThumbnails before it is returned.
            AssetLibrary.keepCatalogueThumbnails(context, names);
        } catch (Exception failure) {
            // Without the protected names nothing may be deleted, so the inspection or cleanup
            // fails as a whole and CleanupUi shows its error.
            throw new IllegalStateException(failure);
        }
        return names;
    }

    private static List<Transfer> companionTransfers(Context context, long now) {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        if (manager == null) return Collections.emptyList();
        List<Transfer> transfers = new ArrayList<>();
        // Looks only at successful downloads, and try-with-resources closes the cursor.
        try (Cursor cursor = manager.query(new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))) {
            if (cursor == null) return transfers;
            int uriColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);
            int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            int updatedColumn = cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
            int progressColumn = cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            while (cursor.moveToNext()) {
                // Only downloads from this one source address count.
                if (!"https://downloads.example/downloads/NWD-Bluetooth-Music-1.1.0.2.apk".equals(
                        cursor.getString(uriColumn))) continue;
                long updated = cursor.getLong(updatedColumn);
                long bytes = cursor.getLong(progressColumn);
                // Keeps transfers at least one day old that have a known timestamp and a positive
                // byte count.
                if (updated > 0 && now - updated >= 86400000L && bytes > 0)
                    transfers.add(new Transfer(cursor.getLong(idColumn), updated, bytes));
            }
        } catch (RuntimeException failure) {
            // Any failure discards the partial list, so nothing is counted or removed.
            return Collections.emptyList();
        }
        return transfers;
    }

    private static String installedVersion(Context context) {
        try {
            return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException failure) { return null; }
    }

    private static String installedCompanionArchive(Context context) {
        return "NWD-Bluetooth-Music-1.1.0.2.apk";
    }

    private StorageCleanup() {}
}
