/*
 * Imports audio from a USB source into app-private storage and lists what has been imported. save
 * runs the copy on a background thread and hands the stream to store. It then reports on the main
 * thread with a toast, and on success refreshes the library. store writes a temporary file while
 * hashing it, checks the length, and moves the result into a folder named by the SHA-256 of the
 * bytes. list reads those folders back.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Copies USB audio into private storage, grouped in folders named by the content's SHA-256.
final class SavedMusic {
    /**
     * The single thread makes imports run one after another, so two never write the library at
     * once.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void list(Context context, Map<String, RadioSupport.AudioItem> targets) {
        // Only one level of folders is scanned, so files lying directly in saved-music, such as
        // leftover .part files, are ignored.
        File[] groups = new File(context.getFilesDir(), "saved-music").listFiles(File::isDirectory);
        if (groups == null) return;
        for (File group : groups) {
            File[] files = group.listFiles(File::isFile);
            if (files == null) continue;
            for (File file : files) if (AudioFiles.isAudioName(file.getName())) {
                String path = file.getAbsolutePath();
                // Entries are keyed by absolute path, so an existing entry for the same file is
                // replaced, not duplicated.
                targets.put(path, new RadioSupport.AudioItem(file.getName(), "", path));
            }
        }
    }

    static void save(Context context, String source, String target) {
        final Context ui = context.getApplicationContext();
        worker.execute(() -> {
            boolean success = false;
            try {
                String id = UsbAutoLibrary.volumeId(ui, source);
                // An empty volume id or an unmounted drive fails the import before any file is
                // opened.
                if (id.isEmpty() || !UsbAutoLibrary.mounted(id)) throw new IOException("USB unavailable");
                Uri uri = Uri.parse(source);
                // A source without a scheme is treated as a plain file path.
                if (uri.getScheme() == null) uri = Uri.fromFile(new File(source));
                try (AssetFileDescriptor descriptor = ui.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    if (descriptor == null) throw new IOException("Unavailable file");
                    try (InputStream input = descriptor.createInputStream()) {
                        store(ui, input, target, descriptor.getLength());
                    }
                }
                success = true;
            } catch (Exception error) {
                Log.w("MyCarLibrary", "USB import unavailable");
            }
            final boolean saved = success;
            // The toast and the library refresh are posted to the main thread.
            main.post(() -> {
                if (saved) AudioCenter.refreshLibrary(ui);
                Toast.makeText(ui, CarUi.tr(ui,
                        saved ? "حُفظ داخل مكتبة المسجل" : "تعذّر الحفظ، تحقق من الفلاشة والمساحة",
                        saved ? "Saved in the head-unit library" : "Could not save. Check the drive and storage."),
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    static void store(Context context, InputStream input, String targetPath, long expectedLength) throws Exception {
        String name = new File(targetPath).getName();
        if (!AudioFiles.isAudioName(name)) throw new IOException("Unsupported name");
        File root = new File(context.getFilesDir(), "saved-music");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Unavailable library");
        File temporary = File.createTempFile("import-", ".part", root);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0L;
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    copied += read;
                }
                output.getFD().sync();
            }
            // A negative expected length, meaning unknown, skips the size check; an empty copy
            // always fails.
            if (copied == 0L || (expectedLength >= 0L && copied != expectedLength)) {
                throw new IOException("Incomplete file");
            }
            StringBuilder hexadecimal = new StringBuilder();
            for (byte item : digest.digest()) {
                // The 32 digest bytes become 64 lowercase hex digits, which name the folder.
                hexadecimal.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            File destination = new File(root, hexadecimal.toString());
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("Unavailable directory");
            }
            File result = new File(destination, name);
            // When this content already exists under this name, the new copy is discarded and the
            // import still counts as saved. The same bytes under another name end up beside it in
            // the same folder.
            if (!result.isFile() && !temporary.renameTo(result)) {
                throw new IOException("Save failed");
            }
        } finally {
            // After a successful rename the temporary path no longer exists, so this only removes
            // failed or duplicate copies.
            temporary.delete();
        }
    }
}
