/*
 * Groups track sources into a folder tree in which each node lists every source beneath it, in
 * insertion order.
 */
package com.brarifen.pro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Folder hierarchy of track sources, built from their relative paths. */
final class UsbFolderIndex {
    private final List<String> all = new ArrayList<>();
    final Map<String, UsbFolderIndex> folders = new LinkedHashMap<>();
    final List<String> files = new ArrayList<>();

    /**
     * With "a//b/x.mp3", the source joins the all lists of this node, a and a/b, and also a/b's
     * files. Empty segments are skipped, and a null or bare name stays at this node. Duplicates
     * are kept.
     */
    void add(String relative, String source) {
        if (source == null || source.isEmpty()) return;
        String[] parts = relative == null ? new String[0] : relative.split("/");
        int folderCount = Math.max(0, parts.length - 1);
        UsbFolderIndex node = this;
        all.add(source);
        for (int i = 0; i < folderCount; i++) {
            if (parts[i].isEmpty()) continue;
            node = node.folders.computeIfAbsent(parts[i], key -> new UsbFolderIndex());
            node.all.add(source);
        }
        node.files.add(source);
    }

    List<String> folderQueue() {
        return Collections.unmodifiableList(all);
    }

    /**
     * Matches only files directly in this node, not files in its subfolders.
     */
    List<String> singleQueue(String source) {
        return files.contains(source) ? Collections.singletonList(source) : Collections.emptyList();
    }
}
