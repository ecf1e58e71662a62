/*
 * Lets the user review and delete files under the app's saved-music directory. A card opens a
 * dialog; scanning runs on one background thread and splits the results into leftover partial
 * downloads and complete audio files. The user can clean the partial files, or pick complete files
 * by section for deletion. Deletion runs on the same thread and re-checks every file under the
 * ContentStore.writing lock before removing it. It then reopens the dialog, which rescans. UI work
 * always returns to the activity's thread and stops if the activity is finishing or destroyed.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class StorageManagerUi {
    /**
     * Entry records length and lastModified when it is built, and confirm compares them later to
     * skip files changed since the scan. group is -1 for top-level files and 0 to 3 for files
     * inside section folders.
     */
    static final class Entry {
        final File file;
        final int group;
        final boolean partial;
        final long bytes, modified;

        Entry(File file, int group, boolean partial) {
            this.file = file;
            this.group = group;
            this.partial = partial;
            bytes = file.length();
            modified = file.lastModified();
        }
    }

    /**
     * A single thread runs scans and deletion batches one after another, so a delete never
     * overlaps a scan.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    // Wall-clock time at which this process started.
    private static final long processStart = System.currentTimeMillis()
            - (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime());

    static void attach(Activity a, LinearLayout parent) {
        StorageCard card = new StorageCard(a, () -> open(a));
        // -1 and -2 are the framework's MATCH_PARENT and WRAP_CONTENT, giving a full-width card
        // with its natural height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = CarUi.dp(a, 8.0F);
        parent.addView(card, lp);
    }

    static void open(Activity a) {
        // The scan does file I/O, so it runs off the UI thread. If it fails, only a message is
        // shown and no dialog opens.
        io.execute(() -> {
            try {
                List<Entry> complete = new ArrayList<>();
                List<Entry> partial = new ArrayList<>();
                for (Entry entry : scan(a))
                    (entry.partial ? partial : complete).add(entry);
                a.runOnUiThread(() -> {
                    // The activity may have been closed while the scan ran, and showing a dialog
                    // on it then would fail.
                    if (a.isFinishing() || a.isDestroyed()) return;
                    String cleanup = partial.isEmpty()
                            ? tr(a, "لا توجد ملفات للتنظيف", "Nothing to clean")
                            : tr(a, "تنظيف التنزيلات غير المكتملة", "Clean incomplete downloads")
                            + " · " + size(a, bytes(partial));
                    String managed = tr(a, "حذف ملفات محمّلة", "Delete saved files")
                            + " · " + size(a, bytes(complete));
                    AlertDialog dialog = new ContentDialog(a)
                            .setTitle(tr(a, "إدارة الملفات المحمّلة", "Manage downloads"))
                            .setItems(new String[]{cleanup, managed}, null)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // The list listener is replaced after show so that tapping an empty row leaves
                    // the dialog open instead of dismissing it.
                    dialog.getListView().setOnItemClickListener((ignored, row, position, id) -> {
                        // Row 0 is the partial-cleanup row and row 1 is the saved-files row. Each
                        // is ignored when its list is empty.
                        if ((position == 0 && partial.isEmpty()) || (position == 1 && complete.isEmpty()))
                            return;
                        dialog.dismiss();
                        if (position == 0)
                            confirm(a, partial);
                        else
                            groups(a, complete);
                    });
                });
            } catch (IOException ignored) {
                ContentStore.message(a, "تعذّرت قراءة الملفات",
                        "Could not read files");
            }
        });
    }

    /**
     * labels and lists are kept parallel so the clicked index picks both. For example, if only
     * groups 1 and 3 have files, the rows are All, group 1 and group 3, and which = 2 selects
     * group 3.
     */
    static void groups(Activity a, List<Entry> source) {
        List<String> labels = new ArrayList<>();
        List<List<Entry>> lists = new ArrayList<>();
        labels.add(tr(a, "كل الملفات", "All files"));
        lists.add(source);
        for (int index = 0; index < 4; index += 1) {
            List<Entry> group = new ArrayList<>();
            for (Entry entry : source)
                if (entry.group == index) group.add(entry);
            if (group.isEmpty()) continue;
            labels.add(ContentUi.name(a, index) + " · " + size(a, bytes(group)));
            lists.add(group);
        }
        new ContentDialog(a)
                .setTitle(tr(a, "اختر القسم", "Choose section"))
                .setItems(labels.toArray(new String[0]), (ignored, which) ->
                        select(a, lists.get(which), labels.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static List<Entry> scan(Context c) throws IOException {
        List<Entry> entries = new ArrayList<>();
        // The root is made canonical so that comparing each child with its own canonical form can
        // detect entries that resolve elsewhere.
        File root = new File(c.getFilesDir(), "saved-music").getCanonicalFile();
        File[] roots = root.listFiles();
        if (roots == null) return entries;
        for (File item : roots) {
            // An entry whose canonical path differs from its listed path, such as a symbolic link,
            // is skipped so that nothing outside the root is listed or deleted.
            if (!item.equals(item.getCanonicalFile())) continue;
            if (item.isFile()) {
                // Top-level files are only ever listed as partial cleanup candidates with group
                // -1, never as complete files.
                synchronized (ContentStore.writing) {
                    if (safePartial(item, -1))
                        entries.add(new Entry(item, -1, true));
                }
                continue;
            }
            // A folder's group is its position in ContentStore.folders. Unknown names are accepted
            // only if they are exactly 64 lowercase hex characters, and those are placed in group
            // 3.
            int group = Arrays.asList(ContentStore.folders).indexOf(item.getName());
            if (group < 0) {
                if (!item.getName().matches("[0-9a-f]{64}")) continue;
                group = 3;
            }
            File[] files = item.listFiles();
            // listFiles returns null when the directory cannot be read, so that folder is skipped.
            if (files == null) continue;
            for (File file : files) {
                if (!file.isFile() || !file.equals(file.getCanonicalFile())) continue;
                // Holding the writing lock means a file cannot start being written between the
                // partial check and its listing.
                synchronized (ContentStore.writing) {
                    if (safePartial(file, group)) {
                        entries.add(new Entry(file, group, true));
                    } else if (AudioFiles.isAudioName(file.getName())) {
                        entries.add(new Entry(file, group, false));
                    }
                }
            }
        }
        // Entries are sorted by group and then by file name, so top-level partial files (-1) come
        // first.
        entries.sort(Comparator
                .comparingInt((Entry entry) -> entry.group)
                .thenComparing(entry -> entry.file.getName()));
        return entries;
    }

    /**
     * For group -1, only import-*.part files last modified before this process started count as
     * partial, so an import running now is never touched. For folders, only digits-only .part
     * names in groups 0 to 2 that are not in ContentStore.writing count. For example, 12.part in
     * group 0 is partial, but the same name in group 3 is not.
     */
    static boolean safePartial(File file, int group) {
        if (group < 0)
            return file.getName().matches("import-.*\\.part")
                    && file.lastModified() < processStart;
        return group < 3 && file.getName().matches("[0-9]+\\.part")
                && !ContentStore.writing.contains(file);
    }

    static void confirm(Activity a, List<Entry> selected) {
        new ContentDialog(a)
                .setTitle(tr(a, "تأكيد الحذف", "Confirm deletion"))
                .setMessage(tr(a, "حذف من تخزين المسجل", "Delete from device storage")
                        + " · " + selected.size() + " · " + size(a, bytes(selected)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(tr(a, "حذف", "Delete"), (ignored, which) ->
                        io.execute(() -> {
                            int removed = 0;
                            for (Entry entry : selected) {
                                synchronized (ContentStore.writing) {
                                    try {
                                        // Every check is repeated at deletion time because the
                                        // file may have changed since the scan.
                                        if (!entry.file.equals(entry.file.getCanonicalFile())) continue;
                                        // A file whose size or modification time differs from the
                                        // scan snapshot is left alone. For example, a partial file
                                        // that grew after the scan is kept.
                                        if (entry.file.length() != entry.bytes
                                                || entry.file.lastModified() != entry.modified)
                                            continue;
                                        // A partial file that has since become active, for example
                                        // one added to ContentStore.writing, is kept.
                                        if (entry.partial && !safePartial(entry.file, entry.group)) continue;
                                        // Only successful deletions are counted, so the message
                                        // can report fewer than were selected, such as 3 of 5.
                                        if (entry.file.delete()) removed += 1;
                                    } catch (IOException ignored2) {
                                    }
                                }
                            }
                            ContentStore.message(a,
                                    "حُذف " + removed + " من " + selected.size(),
                                    "Deleted " + removed + " of " + selected.size());
                            // Reopening rescans, so the dialog shows the storage as it is after
                            // the deletion.
                            a.runOnUiThread(() -> {
                                if (!a.isDestroyed() && !a.isFinishing()) open(a);
                            });
                        })).show();
    }

    static void select(Activity a, List<Entry> source, String caption) {
        // Entry does not override equals, so the set is keyed on the objects and each one is added
        // once. The set keeps the order in which items were checked.
        Set<Entry> selected = new LinkedHashSet<>();
        String[] rows = new String[source.size()];
        for (int index = 0; index < rows.length; index += 1) {
            Entry entry = source.get(index);
            rows[index] = entry.file.getName() + " · " + size(a, entry.bytes);
        }
        boolean[] checkedRows = new boolean[rows.length];
        AlertDialog dialog = new ContentDialog(a)
                .setTitle(caption)
                .setMultiChoiceItems(rows, checkedRows,
                        (ignored, position, checked) -> {
                            Entry entry = source.get(position);
                            if (checked) selected.add(entry);
                            else selected.remove(entry);
                            paint(a, (AlertDialog) ignored, selected, source.size());
                        })
                .setNeutralButton(tr(a, "تحديد الكل", "Select all"), null)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(tr(a, "حذف", "Delete"), (ignored, which) ->
                        confirm(a, new ArrayList<>(selected)))
                .create();
        dialog.show();
        // Dialog buttons exist only after show, so the first paint happens here.
        paint(a, dialog, selected, source.size());
        // Setting the button's own listener after show replaces the default one, so pressing it
        // toggles the selection without closing the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ignored -> {
            // If not everything is selected, the button selects all; otherwise it clears the
            // selection. For example, with 3 of 5 selected it selects all 5.
            boolean check = selected.size() != source.size();
            selected.clear();
            if (check) selected.addAll(source);
            for (int index = 0; index < source.size(); index += 1) {
                checkedRows[index] = check;
                dialog.getListView().setItemChecked(index, check);
            }
            paint(a, dialog, selected, source.size());
        });
    }

    static void paint(Activity a, AlertDialog dialog, Set<Entry> selected, int total) {
        // Delete stays disabled while nothing is selected. Its label shows the count and the total
        // size.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!selected.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(
                tr(a, "حذف", "Delete") + " (" + selected.size() + ") · " + size(a, bytes(selected)));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(
                selected.size() == total
                        ? tr(a, "إلغاء التحديد", "Clear selection")
                        : tr(a, "تحديد الكل", "Select all"));
    }

    /**
     * The total uses the sizes recorded at scan time, not the files' current lengths.
     */
    static long bytes(Collection<Entry> entries) {
        long total = 0;
        for (Entry entry : entries) total += entry.bytes;
        return total;
    }

    private static String size(Context c, long bytes) {
        return Formatter.formatFileSize(c, bytes);
    }

    private static String tr(Context c, String ar, String en) {
        return CarUi.tr(c, ar, en);
    }
}
