/*
 * Tracks mounted removable storage volumes and collects audio on them and on primary storage
 * within time budgets. start() listens for media broadcasts and MediaStore changes. Each event
 * marks volumes ejected or remounted, rebuilds the volume map and schedules a library refresh on
 * the main thread. discover() and deviceFiles() build track lists from MediaStore queries followed
 * by bounded directory walks, and they publish the URI-to-path maps that audioPath() reads.
 * volumeId() reduces a path, file URI, media URI or documents URI to a lowercase volume id, which
 * mounted(), available() and prune() use to decide whether a track is reachable.
 */
package com.brarifen.pro;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UsbAutoLibrary {
    /**
     * Total time that discover() divides among all volumes.
     */
    private static final long SCAN_BUDGET_MS = 4000;
    /**
     * Caps directories visited and items collected per scan, and also the number of entries in
     * uriPaths.
     */
    private static final int MAX_DIRECTORIES = 12000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Volume ids seen in eject, remove or unmount broadcasts; mounted() treats these as gone even
     * while they are still in roots.
     */
    private static final Set<String> ejected = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> uriPaths = new ConcurrentHashMap<>();
    /**
     * Maps current volume id to root path and is replaced whole by refreshVolumes(), so readers
     * always see one complete snapshot.
     */
    private static volatile Map<String, String> roots = Collections.emptyMap();
    /**
     * Holds every root seen since start and is never pruned here, so volume and relative path
     * still resolve after a volume leaves roots.
     */
    private static final Map<String, String> knownRoots = new ConcurrentHashMap<>();
    /**
     * Media URI to file path from the last discover(); deviceIndexedFiles holds the same for
     * deviceFiles().
     */
    private static volatile Map<String, String> indexedFiles = Collections.emptyMap();
    private static volatile Map<String, String> deviceIndexedFiles = Collections.emptyMap();
    private static volatile boolean volumeConnected;
    private static Context app;
    /**
     * REFRESH and RESCAN do the same work but are separate objects, so the immediate refresh and
     * the delayed one can be posted and cancelled independently.
     */
    private static final Runnable REFRESH = () -> AudioCenter.refreshLibrary(app);
    private static final Runnable RESCAN = () -> AudioCenter.refreshLibrary(app);

    /**
     * Walks root breadth-first and adds readable audio files to items, keyed by canonical path, so
     * a file already present from an index or reached through another link is not added twice.
     * Stops when the queue empties, when MAX_DIRECTORIES directories or items are reached, or when
     * the deadline passes, and keeps whatever it found.
     */
    static void addFiles(Context context, File root, Map<String, RadioSupport.AudioItem> items,
                         long deadlineMillis) {
        if (root == null || !root.isDirectory()) return;
        String rootPath;
        try {
            rootPath = root.getCanonicalPath() + File.separator;
        } catch (IOException caught) {
            return;
        }
        ArrayDeque<File> directories = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        directories.add(root);
        while (!directories.isEmpty() && visited.size() < MAX_DIRECTORIES
                && items.size() < MAX_DIRECTORIES
                && SystemClock.uptimeMillis() < deadlineMillis) {
            File directory = directories.removeFirst();
            // An I/O or security error abandons only the current directory; the walk continues
            // with the rest of the queue.
            try {
                String current = directory.getCanonicalPath() + File.separator;
                // Canonical paths keep the walk inside root when links point elsewhere, the
                // visited set stops loops, and a folder holding .nomedia is skipped with
                // everything below it.
                if (!current.startsWith(rootPath) || !visited.add(current)
                        || new File(directory, ".nomedia").isFile()) continue;
                File[] children = directory.listFiles();
                if (children == null) continue;
                for (File child : children) {
                    if (items.size() >= MAX_DIRECTORIES
                            || SystemClock.uptimeMillis() >= deadlineMillis) break;
                    String name = child.getName();
                    if (!AudioLibrary.folder(child.getAbsolutePath())) continue;
                    if (child.isDirectory()) {
                        if (child.isHidden() || ("Android".equals(name) && rootPath.equals(current))) continue;
                        directories.addLast(child);
                    } else if (child.isFile() && child.canRead()) {
                        String path = child.getCanonicalPath();
                        if (path.startsWith(rootPath) && !items.containsKey(path)
                                && DirectAudio.isLocalAudio(context, child)) {
                            items.put(path, new RadioSupport.AudioItem(name, "", child.getAbsolutePath()));
                        }
                    }
                }
            } catch (IOException | SecurityException ignored) {
            }
        }
    }

    /**
     * Adds one non-primary volume's MediaStore rows and rebuilds a file path from root,
     * RELATIVE_PATH and DISPLAY_NAME where it can. Items keep the content URI as their path but
     * are keyed by the file path, so a later addFiles() pass skips them. indexedPaths records URI
     * to file path. A failing query keeps the rows read before the failure.
     */
    static void addIndexed(Context context, String mediaVolume, File root,
                           Map<String, RadioSupport.AudioItem> items,
                           Map<String, String> indexedPaths, long deadlineMillis) {
        // Primary storage is handled by deviceFiles(); a null name (no uuid before Android 11)
        // cannot be queried.
        if (mediaVolume == null || "external_primary".equals(mediaVolume)) return;
        Uri collection = MediaStore.Audio.Media.getContentUri(mediaVolume);
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.RELATIVE_PATH};
        try (Cursor cursor = context.getContentResolver().query(collection, columns, null, null,
                MediaStore.Audio.Media.DISPLAY_NAME + " COLLATE NOCASE ASC")) {
            while (items.size() < MAX_DIRECTORIES
                    && SystemClock.uptimeMillis() < deadlineMillis
                    && cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(1);
                if (title == null || title.isEmpty()) continue;
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                String relative = cursor.getString(3);
                File file = root == null || relative == null ? null : new File(new File(root, relative), title);
                String path;
                try {
                    path = file == null ? uri.toString() : file.getCanonicalPath();
                } catch (IOException caught) {
                    path = file.getAbsolutePath();
                }
                if (!AudioLibrary.folder(path)) continue;
                if (file != null) indexedPaths.put(uri.toString(), file.getAbsolutePath());
                String artist = cursor.getString(2);
                items.putIfAbsent(path, new RadioSupport.AudioItem(title, artist == null ? "" : artist,
                        uri.toString()));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Looks in the last discover() index first, then the device index, then paths from
     * noteMediaPath(); an unknown source comes back unchanged.
     */
    static String audioPath(String source) {
        String exact = indexedFiles.get(source);
        if (exact == null) exact = deviceIndexedFiles.get(source);
        if (exact == null) exact = uriPaths.get(source);
        return exact == null ? source : exact;
    }

    /**
     * A source with no recognisable volume counts as available; otherwise its volume must be in
     * roots and not ejected.
     */
    public static boolean available(Context context, String source) {
        String volume = volumeId(context, source);
        return volume.isEmpty() || mounted(volume);
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException caught) {
            return file.getAbsolutePath();
        }
    }

    static boolean connected() {
        return volumeConnected;
    }

    /**
     * Builds the primary-storage list within about 1600 ms. MediaStore rows come first, with
     * ringtones, alarms and notifications excluded. SavedMusic entries follow, and then file walks
     * that add only keys not yet present.
     */
    static List<RadioSupport.AudioItem> deviceFiles(Context context) {
        Map<String, RadioSupport.AudioItem> items = new LinkedHashMap<>();
        Map<String, String> indexedPaths = new LinkedHashMap<>();
        long deadline = SystemClock.uptimeMillis() + 1600;
        Uri primary = Build.VERSION.SDK_INT >= 29
                ? MediaStore.Audio.Media.getContentUri("external_primary")
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA};
        File storage = Environment.getExternalStorageDirectory();
        String storagePath = canonical(storage);
        try (Cursor cursor = context.getContentResolver().query(primary, columns,
                MediaStore.Audio.Media.IS_RINGTONE + "=0 AND " + MediaStore.Audio.Media.IS_ALARM + "=0 AND "
                        + MediaStore.Audio.Media.IS_NOTIFICATION + "=0", null,
                MediaStore.Audio.Media.DISPLAY_NAME + " COLLATE NOCASE ASC")) {
            while (cursor != null && SystemClock.uptimeMillis() < deadline
                    && items.size() < MAX_DIRECTORIES && cursor.moveToNext()) {
                String title = cursor.getString(1);
                String data = cursor.getString(3);
                if (title == null || title.isEmpty()) continue;
                if (data != null) {
                    data = canonical(new File(data));
                    // Rows whose file lies outside primary storage or in a folder rejected by
                    // AudioLibrary are dropped; rows with no DATA value are kept under their URI.
                    if (!data.startsWith(storagePath + File.separator) || !AudioLibrary.folder(data)) continue;
                }
                Uri uri = ContentUris.withAppendedId(primary, cursor.getLong(0));
                String uriText = uri.toString();
                String artist = cursor.getString(2);
                if (data != null) indexedPaths.put(uriText, data);
                items.putIfAbsent(data == null ? uriText : data, new RadioSupport.AudioItem(title,
                        artist == null ? "" : artist, uriText));
            }
        } catch (RuntimeException ignored) {
        }
        SavedMusic.list(context, items);
        deviceIndexedFiles = Collections.unmodifiableMap(indexedPaths);
        // The four common folders share at most 350 ms: with 1200 ms of budget left they get 350
        // ms, and the full walk of storage then runs up to the overall deadline.
        long scanDeadline = Math.min(deadline, SystemClock.uptimeMillis() + 350);
        for (String folder : new String[]{"Music", "Download", "Podcasts", "Audiobooks"}) {
            addFiles(context, new File(storage, folder), items, scanDeadline);
        }
        addFiles(context, storage, items, deadline);
        return new ArrayList<>(items.values());
    }

    /**
     * Builds the removable-volume list within SCAN_BUDGET_MS after refreshing the volume map. Each
     * volume gets an equal share of the time left: over three volumes the first gets 1333 ms, and
     * if it uses only 400 ms the second gets 3600 / 2 = 1800 ms. The index is read before the walk
     * so indexed items win duplicate keys. The result is sorted by title, ignoring case.
     */
    static List<RadioSupport.AudioItem> discover(Context context) {
        Map<String, RadioSupport.AudioItem> items = new LinkedHashMap<>();
        Map<String, String> indexedPaths = new LinkedHashMap<>();
        long deadline = SystemClock.uptimeMillis() + SCAN_BUDGET_MS;
        refreshVolumes(context);
        List<StorageVolume> volumes = mountedVolumes(context);
        for (int index = 0; index < volumes.size(); index++) {
            StorageVolume volume = volumes.get(index);
            long now = SystemClock.uptimeMillis();
            long slice = Math.max(0, deadline - now) / (volumes.size() - index);
            long volumeDeadline = now + slice;
            File root = root(volume);
            // A volume marked ejected is skipped even if the platform still lists it.
            if (root != null && !available(context, root.getAbsolutePath())) continue;
            if (Build.VERSION.SDK_INT >= 29) {
                addIndexed(context, mediaVolume(volume), root, items, indexedPaths, volumeDeadline);
            }
            addFiles(context, root, items, volumeDeadline);
        }
        PortableVolumes.scanExtra(context, roots, volumes, items, indexedPaths, deadline);
        indexedFiles = Collections.unmodifiableMap(indexedPaths);
        List<RadioSupport.AudioItem> list = new ArrayList<>(items.values());
        list.sort((first, second) -> first.title.compareToIgnoreCase(second.title));
        return list;
    }

    /**
     * True only for a media-provider URI whose first segment is shaped like a hex volume id such
     * as abcd-1234.
     */
    static boolean isRemovableMedia(String source) {
        Uri uri = Uri.parse(source);
        if (!"media".equals(uri.getAuthority())) return false;
        List<String> path = uri.getPathSegments();
        return !path.isEmpty() && path.get(0).matches("(?i)[0-9a-f]{4,}(?:-[0-9a-f]+)+");
    }

    /**
     * Android 11 and later supply the MediaStore volume name; earlier versions use the lowercase
     * uuid, or null when there is none.
     */
    private static String mediaVolume(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= 30) return volume.getMediaStoreVolumeName();
        String uuid = volume.getUuid();
        return uuid == null ? null : uuid.toLowerCase(Locale.ROOT);
    }

    static boolean mounted(String volume) {
        return roots.containsKey(volume) && !ejected.contains(volume);
    }

    private static List<StorageVolume> mountedVolumes(Context context) {
        return PortableVolumes.mounted(context);
    }

    /**
     * Remembers only absolute paths on a recognised volume, and stops adding once uriPaths holds
     * MAX_DIRECTORIES entries.
     */
    static void noteMediaPath(Context context, String source, String path) {
        if (path == null || !path.startsWith("/") || volumeId(context, path).isEmpty()) return;
        if (uriPaths.size() < MAX_DIRECTORIES) uriPaths.put(source, path);
    }

    public static void prune(Context context, List<RadioSupport.AudioItem> playlist) {
        playlist.removeIf(track -> !available(context, track.path));
    }

    /**
     * Synchronized so that rebuilds from the receiver and from discover() never interleave. Keys
     * fall back to the MediaStore volume name when the uuid is null and are lowercased.
     * PortableVolumes may merge more roots before publishing. volumeConnected is true when at
     * least one root is not ejected.
     */
    private static synchronized void refreshVolumes(Context context) {
        Map<String, String> next = new LinkedHashMap<>();
        for (StorageVolume volume : mountedVolumes(context)) {
            File root = root(volume);
            String uuid = volume.getUuid();
            if (uuid == null) uuid = mediaVolume(volume);
            if (root != null && uuid != null) {
                next.put(uuid.toLowerCase(Locale.ROOT), root.getAbsolutePath());
            }
        }
        PortableVolumes.mergeRoots(context, next);
        knownRoots.putAll(next);
        roots = Collections.unmodifiableMap(next);
        volumeConnected = next.keySet().stream().anyMatch(id -> !ejected.contains(id));
    }

    /**
     * Strips the volume root, found in roots or knownRoots, from the resolved path: root
     * /storage/ABCD-1234 and path /storage/ABCD-1234/Music/a.mp3 give Music/a.mp3. Documents URIs
     * yield the part of the document id after the colon; anything else gives "".
     */
    static String relativePath(Context context, String source) {
        String path = audioPath(source);
        String volume = volumeId(context, source);
        Object root = roots.get(volume);
        if (root == null) root = knownRoots.get(volume);
        if (root instanceof String && path.startsWith(root + "/")) {
            return path.substring(((String) root).length() + 1);
        }
        Uri uri = Uri.parse(source);
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            try {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] parts = documentId.split(":", 2);
                if (parts.length == 2) return parts[1];
            } catch (IllegalArgumentException ignored) {
            }
        }
        return "";
    }

    /**
     * Before Android 11, or when no directory is reported, this uses /storage/<uuid> if readable,
     * else /mnt/media_rw/<uuid> if readable, else /storage/<uuid> anyway; a missing uuid gives
     * null.
     */
    private static File root(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= 30) {
            File directory = volume.getDirectory();
            if (directory != null) return directory;
        }
        String uuid = volume.getUuid();
        if (uuid == null) return null;
        File storage = new File("/storage", uuid);
        if (storage.canRead()) return storage;
        File legacy = new File("/mnt/media_rw", uuid);
        return legacy.canRead() ? legacy : storage;
    }

    /**
     * Collapses repeated events into one refresh posted now and one posted 1600 ms later, and each
     * replaces any still pending.
     */
    private static void scheduleRefresh() {
        MAIN.removeCallbacks(REFRESH);
        MAIN.removeCallbacks(RESCAN);
        MAIN.post(REFRESH);
        MAIN.postDelayed(RESCAN, 1600);
    }

    /**
     * Runs once per process; later calls return because app is already set.
     */
    public static void start(Context context) {
        if (app != null) return;
        app = context.getApplicationContext();
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_EJECT);
        media.addAction(Intent.ACTION_MEDIA_REMOVED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media broadcasts carry a file URI, so the filter must name the file scheme to match
        // them.
        media.addDataScheme("file");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String volume = volumeId(context, intent.getData() == null ? "" : intent.getData().getPath());
                // A mount clears the ejected mark, and every other action except scanner-finished
                // sets it. The set is updated before refreshVolumes() so volumeConnected reflects
                // this event. Roots are refreshed before UsbAudioSwitch hears of a mount, so its
                // later mounted() check can succeed.
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    ejected.remove(volume);
                } else if (!Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action) && !volume.isEmpty()) {
                    ejected.add(volume);
                }
                refreshVolumes(context);
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    UsbAudioSwitch.mounted(context, volume);
                }
                LibraryPlayback.volumesChanged(context);
                scheduleRefresh();
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, media, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(receiver, media);
            }
        } catch (SecurityException ignored) {
        }
        try {
            app.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    true, new ContentObserver(MAIN) {
                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            // Each change restarts a 300 ms timer, so a burst of MediaStore
                            // updates triggers one refresh.
                            MAIN.removeCallbacks(REFRESH);
                            MAIN.postDelayed(REFRESH, 300);
                        }
                    });
        } catch (SecurityException ignored) {
        }
        refreshVolumes(app);
        scheduleRefresh();
    }

    /**
     * Returns a lowercase volume id, or "" for sources that are not on a recognised removable
     * volume.
     */
    static String volumeId(Context context, String source) {
        if (source == null || source.isEmpty()) return "";
        Uri uri = Uri.parse(source);
        String authority = uri.getAuthority();
        if ("media".equals(authority)) {
            List<String> path = uri.getPathSegments();
            // A media URI names its volume in the first segment; when that segment is neither
            // known nor id-shaped, the id comes from the file path noted for the URI.
            if (!path.isEmpty() && (knownRoots.containsKey(path.get(0).toLowerCase(Locale.ROOT))
                    || path.get(0).matches("(?i)[0-9a-f]{4,}(?:-[0-9a-f]+)+"))) {
                return path.get(0).toLowerCase(Locale.ROOT);
            }
            String mapped = uriPaths.get(source);
            return mapped == null ? "" : volumeId(context, mapped);
        }
        if ("com.android.externalstorage.documents".equals(authority)) {
            try {
                String documentId = DocumentsContract.getDocumentId(uri).split(":", 2)[0];
                if (documentId.matches("(?i)[0-9a-f]{4,}(?:-[0-9a-f]+)+")) {
                    return documentId.toLowerCase(Locale.ROOT);
                }
            } catch (IllegalArgumentException ignored) {
            }
            return "";
        }
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : source;
        if (path == null) return "";
        // Current roots are checked before knownRoots. The last resort reads the id from a
        // /storage or /mnt/media_rw path: /storage/ABCD-1234/Music/a.mp3 gives abcd-1234.
        for (Map.Entry<String, String> entry : roots.entrySet()) {
            if (path.equals(entry.getValue()) || path.startsWith(entry.getValue() + "/")) return entry.getKey();
        }
        for (Map.Entry<String, String> entry : knownRoots.entrySet()) {
            if (path.equals(entry.getValue()) || path.startsWith(entry.getValue() + "/")) return entry.getKey();
        }
        Matcher matcher = Pattern
                .compile("(?i)^/(?:storage|mnt/media_rw)/([0-9a-f]{4,}(?:-[0-9a-f]+)+)(?:/|$)")
                .matcher(path);
        return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : "";
    }
}
