/*
 * Finds removable storage and likely USB mount directories, then passes them to library scanning.
 * mounted() lists mounted volumes from StorageManager that are neither primary nor emulated.
 * mergeRoots() fills a shared id-to-path map from mountinfo, fixed parent folders and MediaStore
 * volume names, in that order. scanExtra() then scans only the roots whose ids are not among those
 * volumes, checking a shared deadline before each one. candidate() is the path filter used at
 * every stage.
 */
package com.brarifen.pro;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class PortableVolumes {
    /**
     * mergeRoots checks this cap before each insert, so the roots map never grows past 16 entries
     * from this code.
     */
    private static final int MAX_ROOTS = 16;
    /**
     * Needs at least four hex digits followed by one or more hyphen groups, so "1A2B-3C4D" matches
     * and "abc" does not.
     */
    private static final Pattern UUID =
            Pattern.compile("(?i)[a-f0-9]{4,}(?:-[a-f0-9]+)+");
    /**
     * Matches device names such as "usb", "usb_storage", "usbhost2", "udisk1" and "USB_DISK0", in
     * any case.
     */
    private static final Pattern PORT = Pattern.compile(
            "(?i)(?:usb(?:[_-]?(?:host|disk|storage))?|udisk)[_-]?[a-z]?[0-9]{0,3}");

    /**
     * A missing service gives an empty list, and a runtime failure while listing keeps the volumes
     * collected so far.
     */
    static List<StorageVolume> mounted(Context context) {
        StorageManager storage = context.getSystemService(StorageManager.class);
        if (storage == null) return Collections.emptyList();
        List<StorageVolume> volumes = new ArrayList<>();
        try {
            for (StorageVolume volume : storage.getStorageVolumes()) {
                String state = volume.getState();
                if (!volume.isPrimary() && !volume.isEmulated()
                        && ("mounted".equals(state) || "mounted_ro".equals(state))) {
                    volumes.add(volume);
                }
            }
        } catch (RuntimeException ignored) { }
        return volumes;
    }

    /**
     * Sources run in a fixed order, and each add keeps existing entries, so earlier sources win on
     * conflicts.
     */
    static void mergeRoots(Context context, Map<String, String> roots) {
        try (BufferedReader reader =
                     new BufferedReader(new FileReader("/proc/self/mountinfo"))) {
            String line;
            while (roots.size() < MAX_ROOTS && (line = reader.readLine()) != null) {
                // The fifth mountinfo column is the mount point, with spaces escaped as \040.
                String[] columns = line.split(" ", 7);
                if (columns.length > 5) addRoot(roots, columns[4].replace("\\040", " "));
            }
        } catch (IOException | SecurityException ignored) { }
        // An entry is added only if it passes candidate() and lists at least one child, so empty
        // mount folders are skipped.
        String[] parents = {"/storage", "/mnt", "/mnt/usb_storage", "/mnt/media_rw"};
        for (String parentPath : parents) {
            if (roots.size() >= MAX_ROOTS) break;
            File[] entries = new File(parentPath).listFiles();
            if (entries == null) continue;
            for (File entry : entries) {
                if (roots.size() >= MAX_ROOTS) break;
                String path = entry.getAbsolutePath();
                if (!candidate(path)) continue;
                String[] children = entry.list();
                if (children != null && children.length > 0) addRoot(roots, path);
            }
        }
        // getExternalVolumeNames needs API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            for (String volume : MediaStore.getExternalVolumeNames(context)) {
                if (roots.size() >= MAX_ROOTS) break;
                // The /storage/<name> path is stored without checking that it exists, and
                // putIfAbsent leaves any entry already under that key.
                if (UUID.matcher(volume).matches())
                    roots.putIfAbsent(volume, "/storage/" + volume);
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Accepts /storage/<id>, /mnt/media_rw/<id>, or /mnt/<port> followed by up to two port or UUID
     * segments. For example, "/storage/emulated" is rejected because "emulated" matches neither
     * pattern.
     */
    static boolean candidate(String path) {
        if (path == null || !path.startsWith("/")) return false;
        // Stripping the leading slash makes parts[0] the first segment, and split drops trailing
        // empty segments, so "/storage/X/" yields two parts.
        String[] parts = path.substring(1).split("/");
        if (parts.length < 2 || parts.length > 4) return false;
        if (("storage".equals(parts[0]) && parts.length == 2)
                || ("mnt".equals(parts[0]) && "media_rw".equals(parts[1])
                && parts.length == 3)) {
            String name = parts[parts.length - 1];
            return UUID.matcher(name).matches() || PORT.matcher(name).matches();
        }
        if (!"mnt".equals(parts[0]) || !PORT.matcher(parts[1]).matches()) return false;
        for (int i = 2; i < parts.length; i++) {
            if (!PORT.matcher(parts[i]).matches() && !UUID.matcher(parts[i]).matches())
                return false;
        }
        return true;
    }

    /**
     * candidate() runs again after canonicalization, so a link that resolves outside the accepted
     * layouts is dropped.
     */
    private static void addRoot(Map<String, String> roots, String path) {
        if (!candidate(path)) return;
        File directory = new File(path);
        try {
            if (!directory.isDirectory() || !directory.canRead()) return;
            String canonical = directory.getCanonicalPath();
            if (!candidate(canonical)) return;
            // Rejects a path that equals, lies inside or contains an existing root, so the first
            // root added for a device wins.
            for (String existing : roots.values()) {
                String existingCanonical = new File(existing).getCanonicalPath();
                if (canonical.equals(existingCanonical)
                        || canonical.startsWith(existingCanonical + "/")
                        || existingCanonical.startsWith(canonical + "/")) return;
            }
            String name = directory.getName().toLowerCase(Locale.ROOT);
            // A UUID-like folder name becomes the key in lower case; any other path gets the key
            // "usb-mount:" plus its canonical path.
            String id = UUID.matcher(name).matches() ? name : "usb-mount:" + canonical;
            roots.putIfAbsent(id, canonical);
        } catch (IOException | SecurityException ignored) { }
    }

    static void scanExtra(Context context, Map<String, String> files,
                          List<StorageVolume> volumes,
                          Map<String, RadioSupport.AudioItem> items,
                          Map<String, String> folders, long deadline) {
        // Lowercased UUIDs, or MediaStore names on API 30 and later, of the volumes mounted()
        // reported, used to skip those roots below.
        List<String> known = new ArrayList<>();
        for (StorageVolume volume : volumes) {
            String id = volume.getUuid();
            if (id == null && Build.VERSION.SDK_INT >= 30) id = volume.getMediaStoreVolumeName();
            if (id != null) known.add(id.toLowerCase(Locale.ROOT));
        }
        for (Map.Entry<String, String> entry : files.entrySet()) {
            if (SystemClock.uptimeMillis() >= deadline) break;
            // "usb-mount:" keys never appear in known, so those roots are scanned whenever
            // UsbAutoLibrary.mounted accepts them.
            if (!known.contains(entry.getKey()) && UsbAutoLibrary.mounted(entry.getKey())) {
                UsbAutoLibrary.addFiles(context, new File(entry.getValue()), items, deadline);
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            for (String volume : MediaStore.getExternalVolumeNames(context)) {
                if (SystemClock.uptimeMillis() >= deadline) break;
                if (UUID.matcher(volume).matches() && !known.contains(volume)
                        && UsbAutoLibrary.mounted(volume)) {
                    // Passes a null root when no path was collected for this volume.
                    String rootPath = files.get(volume);
                    File root = rootPath == null ? null : new File(rootPath);
                    UsbAutoLibrary.addIndexed(context, volume, root,
                            items, folders, deadline);
                }
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Names that are empty or start with a dot return false. A name with no extension, such as
     * "track" or "song.", returns true. Otherwise the result is true only when the MIME type is
     * audio but AudioFiles.isAudioName rejects the name.
     */
    static boolean needsAudioProbe(String name) {
        if (name.isEmpty() || name.startsWith(".")) return false;
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1);
        if (extension.isEmpty()) return true;
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null && mime.startsWith("audio/") && !AudioFiles.isAudioName(name);
    }
}
