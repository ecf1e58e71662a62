/*
 * Finds and deletes leftover files in one download directory that are at least a day old. inspect
 * collects update installers whose version is at or below status, the file named markerPackage,
 * and partial update or companion downloads. remove deletes only the selected kinds and first
 * repeats every check on each file, skipping any whose name, kind, size, timestamp or location
 * changed since inspect. It returns the number of bytes freed.
 */
package com.brarifen.pro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DownloadCleanup {
    static final long STALE_MILLIS = 24L * 60L * 60L * 1000L;

    enum Kind { INSTALLERS, TEMPORARY }

    private static final Pattern UPDATE = Pattern.compile("MyCar-([0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6})\\.apk");
    private static final Pattern UPDATE_PART = Pattern.compile("MyCar-[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}\\.apk\\.part");
    private static final Pattern COMPANION_PART = Pattern.compile("nwd-[0-9]{1,20}\\.part");

    static final class Entry {
        final File file;
        final Kind kind;
        final long bytes;
        final long modified;

        private Entry(File file, Kind kind) {
            this.file = file;
            this.kind = kind;
            bytes = file.length();
            modified = file.lastModified();
        }
    }

    /**
     * Compares part by part as numbers: 1.2.10 against 1.10.0 stops at 2 < 10 and returns true.
     * Equal versions return true and a malformed limit returns false.
     */
    private static boolean atMost(String version, String limit) {
        if (!limit.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) return false;
        String[] actual = version.split("\\.");
        String[] maximum = limit.split("\\.");
        for (int index = 0; index < actual.length; index++) {
            int difference = Integer.compare(Integer.parseInt(actual[index]),
                    Integer.parseInt(maximum[index]));
            if (difference != 0) return difference < 0;
        }
        return true;
    }

    static List<Entry> inspect(File directory, String status, String markerPackage, long now) {
        File[] files = directory.listFiles();
        if (files == null) return Collections.emptyList();
        List<Entry> result = new ArrayList<>();
        for (File file : files) {
            Kind kind = kind(file.getName(), status, markerPackage);
            if (kind != null && ownedFile(directory, file)) {
                Entry entry = new Entry(file, kind);
                // A lastModified of 0 means no known time, so such files are never collected.
                if (entry.modified > 0L && now - entry.modified >= STALE_MILLIS) {
                    result.add(entry);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** Classifies a file name, or returns null when the file is not a cleanup candidate. */
    private static Kind kind(String name, String status, String markerPackage) {
        Matcher update = UPDATE.matcher(name);
        if (update.matches() && status != null && atMost(update.group(1), status)) {
            return Kind.INSTALLERS;
        }
        if (name.equals(markerPackage)) return Kind.INSTALLERS;
        if (UPDATE_PART.matcher(name).matches() || COMPANION_PART.matcher(name).matches()) {
            return Kind.TEMPORARY;
        }
        return null;
    }

    /**
     * The canonical path must equal directory plus name, which rejects links that resolve
     * elsewhere; an IOException counts as not owned.
     */
    static boolean ownedFile(File directory, File file) {
        if (!file.isFile()) return false;
        try {
            return new File(directory.getCanonicalFile(), file.getName())
                    .equals(file.getCanonicalFile());
        } catch (IOException ignored) {
            return false;
        }
    }

    static long remove(File directory, List<Entry> entries, Set<Kind> selected,
                       String status, String markerPackage, long now) {
        long bytes = 0L;
        for (Entry entry : entries) {
            File file = entry.file;
            // kind is recomputed with the current status and markerPackage, so an installer above
            // the present limit survives.
            if (selected.contains(entry.kind)
                    && kind(file.getName(), status, markerPackage) == entry.kind
                    && entry.modified > 0L && now - entry.modified >= STALE_MILLIS
                    && ownedFile(directory, file)
                    && file.length() == entry.bytes
                    && file.lastModified() == entry.modified && file.delete()) {
                // Counts only files actually deleted, using the size recorded at inspection, which
                // the check above matched.
                bytes += entry.bytes;
            }
        }
        return bytes;
    }

    private DownloadCleanup() {
    }
}
