/*
 * Reads the bundled audio catalog and downloads each item's MP3 into app storage on one background
 * thread. start queues a download keyed by URL and skips items already on disk or already queued,
 * while cancel and status look up the same shared job map that the worker updates through the
 * Job's percent and connection. download writes to a temporary part file, checks its length and
 * that it has an audio duration, then renames it into place. Every outcome deletes the part file
 * and removes the job only if it is still the registered one, and failures are reported by a toast
 * posted to the main thread.
 */
package com.brarifen.pro;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentStore {
    static final String[] folders = {"quran", "hadith", "stories"};

    /**
     * One catalog entry whose file is filesDir/saved-music/<folder for group>/<number padded to
     * three digits> - <title>.mp3, with slashes in the title turned into hyphens so it cannot add
     * directories; number 7 with title "A/B" gives "007 - A-B.mp3". A group outside 0..2 throws
     * when indexing folders.
     */
    static final class Item {
        final int group, number;
        final String title, url;
        final File file;

        Item(Context context, JSONObject item) throws Exception {
            group = item.getInt("g");
            number = item.getInt("n");
            title = item.getString("title");
            url = item.getString("url");
            file = new File(new File(new File(context.getFilesDir(), "saved-music"),
                    folders[group]), String.format(Locale.ROOT, "%03d - %s.mp3",
                    number, title.replace('/', '-')));
        }
    }

    /**
     * Progress shared between the worker and UI callers, hence the volatile fields; percent stays
     * 0 before the first read, then runs 0..99, or is -1 when the length is unknown.
     */
    static final class Job {
        volatile int percent;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
    }

    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds an entry from start until download finishes or cancel removes it.
     */
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    static final Set<File> writing = new HashSet<>();

    /**
     * Re-reads and parses the whole asset on every call; the \A delimiter makes scanner.next
     * return the entire file as one token, and only entries whose g equals group are kept, in file
     * order.
     */
    static List<Item> catalog(Context context, int group) throws Exception {
        ArrayList<Item> list = new ArrayList<>();
        try (InputStream input = context.getAssets().open("mycar-content/content-catalog.json");
             Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
            JSONArray array = new JSONArray(scanner.next());
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                if (item.getInt("g") == group) list.add(new Item(context, item));
            }
        }
        return list;
    }

    static void start(Context context, Item item) {
        Context app = context.getApplicationContext();
        Job candidate = new Job();
        // putIfAbsent turns a second start for the same URL into a no-op while the first is queued
        // or running.
        if (item.file.exists() || jobs.putIfAbsent(item.url, candidate) != null) return;
        // The executor has a single thread, so queued downloads run one after another.
        worker.execute(() -> {
                download(app, item, candidate);
        });
    }

    /**
     * Removing the job first makes status return null at once and lets a new start queue a fresh
     * job. Disconnecting on its own thread keeps the caller from waiting, and it makes a blocked
     * read in download fail, which is then not reported because cancelled is set.
     */
    static void cancel(Item item) {
        Job job = jobs.remove(item.url);
        if (job != null) {
            job.cancelled = true;
            HttpURLConnection connection = job.connection;
            if (connection != null) new Thread(connection::disconnect).start();
        }
    }

    static Job status(Item item) { return jobs.get(item.url); }

    private static void download(Context app, Item item, Job job) {
        File temp = null;
        HttpURLConnection connection = null;
        try {
            if (job.cancelled) return;
            File parent = item.file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new java.io.IOException("storage");
            synchronized (writing) {
                temp = new File(parent, item.number + ".part");
                writing.add(temp);
            }
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            // Published before connecting so cancel can disconnect a request that is still waiting
            // on the network.
            job.connection = connection;
            connection.setConnectTimeout(18_000);
            connection.setReadTimeout(25_000);
            // Asking for no compression keeps the reported content length equal to the bytes read,
            // which the completeness check below relies on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("http");
            long expected = connection.getContentLengthLong();
            // An unknown length is -1, so this check passes and free space is not verified.
            if (expected > parent.getUsableSpace()) throw new java.io.IOException("space");
            long received = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65_536];
                // Percent is capped at 99 until the file is verified; 500,000 of 1,000,000 bytes
                // gives 50.
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (job.cancelled) return;
                    output.write(buffer, 0, count);
                    received += count;
                    // -1 marks an unknown content length
                    job.percent = expected > 0 ? (int) Math.min(99, received * 100 / expected) : -1;
                }
                // Forces the bytes to storage before the file is checked and renamed.
                output.getFD().sync();
            }
            if (job.cancelled) return;
            // An empty body always fails; a known length must match exactly, while an unknown
            // length is accepted as read.
            if (received == 0 || expected >= 0 && expected != received)
                throw new java.io.IOException("incomplete");
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            boolean audio;
            try {
                // The file counts as audio only if the retriever reports a duration; a
                // setDataSource exception on an unreadable file also reaches the catch.
                metadata.setDataSource(temp.getAbsolutePath());
                audio = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null;
            } finally { metadata.release(); }
            if (!audio) throw new java.io.IOException("audio");
            // A cancel after verification skips the rename, and the finally block then deletes the
            // part file.
            if (!job.cancelled && !temp.renameTo(item.file)) throw new java.io.IOException("save");
        } catch (Exception failure) {
            // Failures caused by cancel, including the read error from disconnect, stay silent.
            if (!job.cancelled) {
                Log.w("MyCarContent", "Download failed", failure);
                message(app, "تعذّر التنزيل. تحقق من الشبكة والمساحة ثم أعد المحاولة.",
                        "Download failed. Check network and storage, then retry.");
            }
        } finally {
            if (connection != null) connection.disconnect();
            synchronized (writing) { if (temp != null) { temp.delete(); writing.remove(temp); } }
            // The two-argument remove leaves the map alone if cancel already removed this job and
            // a newer one now holds its URL.
            jobs.remove(item.url, job);
        }
    }

    /**
     * Posted to the main looper because download calls this from the worker thread.
     */
    static void message(Context context, String arabic, String english) {
        main.post(() -> Toast.makeText(context, CarUi.tr(context, arabic, english),
                Toast.LENGTH_SHORT).show());
    }
}
