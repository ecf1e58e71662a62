/*
 * Plays local library tracks through one MediaPlayer kept in static state, trying up to three ways
 * of opening each file before rejecting it and moving to a neighbouring track. play turns a list
 * index and its saved position into a Track snapshot and hands it to begin. The prepared,
 * completion, error and timeout callbacks of begin first compare their player with activePlayer,
 * so a replaced player's late callbacks do nothing. Positions are written on completion, on close,
 * on volume changes and at most every 4.5 seconds through progress. volumesChanged prunes rejected
 * files and unavailable tracks when storage goes away.
 */
package com.brarifen.pro;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class LibraryPlayback {
    /**
     * Preference file holding, per volume id, the identity of the last file under "<volume>.key"
     * and its position under "<volume>.position".
     */
    private static final String BOOKMARKS = "usb_audio_resume";
    private static final String LOCAL = "local_files";
    /**
     * If no prepared callback arrives within this many milliseconds, the attempt is failed with
     * code -110.
     */
    private static final long PREPARE_TIMEOUT_MS = 3500;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Path to volume id for files that failed every route. Insertion order lets failed evict the
     * oldest entry once there are more than 12000. volumesChanged drops entries whose volume is
     * unmounted.
     */
    private static final LinkedHashMap<String, String> rejected = new LinkedHashMap<>();
    private static MediaPlayer activePlayer;
    private static Track active;
    private static Runnable prepareTimeout;
    /**
     * Uptime of the last periodic save. begin resets it to 0 so the next progress call saves at
     * once.
     */
    private static long lastSave;

    static String activePath() {
        return active == null ? "" : active.path;
    }

    /**
     * route 0, 1 and 2 are the three ways of opening the file. Any exception thrown while setting
     * up goes to failed, which retries with route + 1.
     */
    private static void begin(Track track, int route) {
        MediaPlayer created = new MediaPlayer();
        active = track;
        activePlayer = created;
        lastSave = 0;
        try {
            // The radio's mp field and its state 1 are set before the source is opened, so the
            // radio already holds this player if a later step throws.
            AudioCenter.field(track.radio.getClass(), "mp").set(track.radio, created);
            AudioCenter.state(track.radio, 1);
            MediaControls.update(1);
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            String readable = UsbAutoLibrary.audioPath(track.path);
            // Each route reads the file a different way; failures move on to the next one.
            if (route == 0) {
                AiffAudio.setSource(created, track.context, track.path, track.title);
            } else if (route == 1) {
                // Route 1 uses the platform's own source when audioPath returned the same string
                // or its file can't be read. Content URIs go through the resolver and anything
                // else is passed as a path.
                if (track.path.equals(readable) || !new File(readable).canRead()) {
                    if (ContentResolver.SCHEME_CONTENT.equals(
                            Uri.parse(track.path).getScheme()))
                        created.setDataSource(track.context, Uri.parse(track.path));
                    else created.setDataSource(track.path);
                } else AiffAudio.setSource(
                        created, track.context, readable, track.title);
            } else {
                // Route 2 reads the alternate path when readable, otherwise the original path or
                // URI.
                String seekable = new File(readable).canRead() ? readable : track.path;
                // MP3 files get their leading non-audio bytes skipped.
                SeekableAudio input = new SeekableAudio(track.context,
                        seekable, AudioFiles.mp3Name(track.title)
                        || AudioFiles.mp3Name(readable));
                // The player has not taken the stream, so it is closed here before rethrowing to
                // the outer catch.
                try { created.setDataSource(input); }
                catch (RuntimeException e) { input.close(); throw e; }
            }
            // Only the sample track loops.
            created.setLooping(track.path.endsWith("sample_drive.wav"));
            created.setOnPreparedListener(ready -> {
                // Ignores a prepared event from a player that is no longer active.
                if (activePlayer != ready) return;
                clearTimeout();
                // The timeout is already cleared, so a file that vanished during preparation is
                // left unstarted with no retry.
                if (!UsbAutoLibrary.available(track.context, track.path)) return;
                // Restore the saved position before playback starts.
                try {
                    // The bookmark is used only when it is more than 800 ms before the end. With a
                    // duration of 180000, a bookmark of 179500 exceeds 179200 and playback starts
                    // from 0.
                    if (track.bookmark > 0 && track.bookmark
                            < ready.getDuration() - 800)
                        ready.seekTo(track.bookmark);
                } catch (IllegalStateException ignored) { }
                PlaybackStart.prepared(track.radio, ready);
                // Records the starting position in the listening stores only. The volume key is
                // written by save.
                saveListening(track, track.bookmark);
                MediaControls.update(AudioCenter.number(track.radio, "state"));
            });
            created.setOnCompletionListener(done -> {
                if (activePlayer != done) return;
                // Saving 0 before setting completed is what makes a finished track restart.
                // savePosition then skips completed tracks, so the end position never overwrites
                // the 0.
                save(track, 0);
                track.completed = true;
                // finishIfLast gets the first chance to handle the end. Otherwise the next track
                // is played in the forward direction.
                if (!UsbSelection.finishIfLast(
                        track.context, track.radio, activePath()))
                    relative(track.context, track.radio, 1);
            });
            created.setOnErrorListener((bad, what, extra) -> {
                if (activePlayer == bad) failed(track, bad, route, what, extra);
                // Returning true marks the error as handled, so the platform does not also call
                // the completion listener.
                return true;
            });
            // Give up on a prepare that never reports back.
            prepareTimeout = () -> {
                if (activePlayer == created) failed(track, created, route, -110, 0);
            };
            // Posted before prepareAsync so the prepared callback can always find and cancel it.
            MAIN.postDelayed(prepareTimeout, PREPARE_TIMEOUT_MS);
            created.prepareAsync();
        } catch (Exception e) { if (activePlayer == created) failed(track, created, route, 0, 0); }
        // Reset after every attempt, including one that failed synchronously.
        AudioCenter.sampledAt = 0;
    }

    private static void clearTimeout() {
        if (prepareTimeout != null) MAIN.removeCallbacks(prepareTimeout);
        prepareTimeout = null;
    }

    /**
     * Acts only for the active player. The position is saved before active is cleared, because
     * savePosition reads active.
     */
    public static void closing(MediaPlayer player) {
        if (player == null || player != activePlayer) return;
        clearTimeout();
        savePosition(player);
        active = null;
        activePlayer = null;
    }

    private static void failed(Track track, MediaPlayer player, int route,
                               int what, int extra) {
        // State is cleared first, so any further callbacks from this player fail their
        // activePlayer check.
        clearTimeout();
        active = null;
        activePlayer = null;
        // Stopped through the radio when the radio still holds this player. Otherwise it is
        // released directly.
        if (PlaybackStart.current(track.radio, player))
            AudioCenter.command(track.radio, "stopPlayer");
        else player.release();
        // A file that is no longer available is neither retried nor rejected.
        if (!UsbAutoLibrary.available(track.context, track.path)) return;
        // Try every read route before skipping the file.
        if (route < 2) { begin(track, route + 1); return; }
        Log.w("MyCarLibrary", "Playback failed after three read routes (" + what
                + "/" + extra + ")");
        AudioCenter.state(track.radio, 3);
        MediaControls.update(3);
        // The volume id is stored so volumesChanged can clear the entry once that volume is
        // unmounted.
        rejected.put(track.path, track.volume);
        if (rejected.size() > 12000)
            rejected.remove(rejected.keySet().iterator().next());
        MediaChoices.libraryChanged();
        // Runs later on the main looper. It re-checks that nothing else started, the source is
        // still local files, the state is still 3, external audio is inactive and the file is
        // available. Only then does it try the next track in the same direction. The toast appears
        // only when no neighbour was found.
        MAIN.post(() -> {
            if (activePlayer == null && "local_files".equals(AudioCenter.source(track.context))
                    && AudioCenter.number(track.radio, "state") == 3
                    && !ExternalAudio.active()
                    && UsbAutoLibrary.available(track.context, track.path)
                    && !playNeighbor(track.context, track.radio, track.path,
                            track.volume, track.direction))
                Toast.makeText(track.context, CarUi.tr(track.context,
                        "لا توجد ملفات قابلة للتشغيل",
                        "No playable files found"), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * An empty volume id makes the second test false, so only UsbResume can answer for such paths.
     */
    static boolean hasBookmark(Context context, String path) {
        if (UsbResume.hasBookmark(context, path)) return true;
        String volume = UsbAutoLibrary.volumeId(context, path);
        return !volume.isEmpty() && identity(context, path).equals(
                context.getSharedPreferences(BOOKMARKS, Context.MODE_PRIVATE)
                        .getString(volume + ".key", ""));
    }

    /**
     * The volume-relative path when there is one, otherwise the full path. Used as the stored
     * per-volume key.
     */
    private static String identity(Context context, String path) {
        String relative = UsbAutoLibrary.relativePath(context, path);
        return relative.isEmpty() ? path : relative;
    }

    static String path(Object track) {
        return AudioCenter.str(AudioCenter.get(track, "uriOrPath"));
    }

    /**
     * Public entry point: notifies UsbSelection, allows the saved position and plays forward.
     */
    public static void play(Object radio, int index) {
        UsbSelection.onPlay(radio, index);
        play(radio, index, true, 1);
    }

    /**
     * Returns silently at the first failed check: no Context, track not allowed, index out of
     * range, empty path, not playable or activation refused. The current player is stopped only
     * after all of these checks pass.
     */
    private static void play(Object radio, int index, boolean allowBookmark,
                             int direction) {
        Object raw = AudioCenter.get(radio, "ctx");
        if (!(raw instanceof Context)) return;
        Context context = (Context) raw;
        if (!PlaybackSourceMode.trackAllowed(context, radio, index)) return;
        List<?> tracks = tracks(radio);
        if (tracks.isEmpty() || index < 0 || index >= tracks.size()) return;
        Object track = tracks.get(index);
        String path = path(track);
        String name = AudioCenter.str(AudioCenter.get(track, "title"));
        if (path.isEmpty() || !playable(context, path, name)
                || !MediaControls.activate(context)) return;
        AudioCenter.command(radio, "stopPlayer");
        AudioCenter.prefs(context).edit().putString(
                "audio_source", LOCAL).putInt("local_index", index).apply();
        // If localIndex can't be written, nothing is played.
        try { AudioCenter.field(radio.getClass(),"localIndex").setInt(radio,index); }
        catch (Exception ignored) { return; }
        AudioCenter.pendingLocal = false;
        String volume = UsbAutoLibrary.volumeId(context, path);
        SharedPreferences resume = context.getSharedPreferences(
                BOOKMARKS, Context.MODE_PRIVATE);
        // The volume's saved position applies only when this file is the one it was saved for.
        int bookmark = 0;
        if (allowBookmark && !volume.isEmpty() && identity(context, path).equals(
                resume.getString(volume + ".key", "")))
            bookmark = resume.getInt(volume + ".position", 0);
        // Always starts at route 0. The Track constructor may replace the bookmark with positions
        // from the other stores.
        begin(new Track(context, radio, path, name, bookmark, direction), 0);
    }

    /**
     * UsbSelection.neighbor decides first. -2 means it has no answer and the list is scanned
     * instead. A negative value other than -2 plays nothing but still returns true.
     */
    private static boolean playNeighbor(Context context, Object radio, String missing,
                                        String volume, int direction) {
        int selected = UsbSelection.neighbor(context, radio, missing, direction);
        if (selected != -2) {
            if (selected >= 0) play(radio, selected, false, direction);
            return true;
        }
        List<?> tracks = tracks(radio);
        // Stays -1 when the missing path is not in the list. Direction 1 then tries index 0 first.
        int start = -1;
        for (int i = 0; i < tracks.size(); i++)
            if (missing.equals(path(tracks.get(i)))) { start = i; break; }
        // Drop a queue group that does not contain the current track.
        if (!ContentUi.matches(context, missing, ContentUi.queueGroup))
            ContentUi.queueGroup = 0;
        for (int step = 1; step <= tracks.size(); step++) {
            // floorMod wraps in both directions. With size 5, start 1 and direction -1, the steps
            // visit 0, 4, 3, 2 and finally 1, because step 5 lands back on start.
            int next = Math.floorMod(start + direction * step, tracks.size());
            Object candidate = tracks.get(next);
            String path = path(candidate);
            // A candidate must be in the current queue group, on the same volume as the failed
            // file, and playable.
            if (ContentUi.matches(context, path, ContentUi.queueGroup)
                    && volume.equals(UsbAutoLibrary.volumeId(context, path))
                    && playable(context, path, AudioCenter.str(
                    AudioCenter.get(candidate, "title")))) {
                play(radio, next, false, direction);
                return true;
            }
        }
        return false;
    }

    /**
     * Excludes .alac names (title trimmed, case ignored), rejected paths and unavailable files.
     */
    static boolean playable(Context context, String path, String title) {
        return !title.trim().toLowerCase(Locale.ROOT).endsWith(".alac")
                && !path.toLowerCase(Locale.ROOT).endsWith(".alac")
                && !rejected.containsKey(path)
                && UsbAutoLibrary.available(context, path);
    }

    /**
     * Only playable tracks with a volume id count. The first one with a UsbResume bookmark or a
     * matching volume key wins. Otherwise the first playable track is used, and failing that the
     * stored audio_last_path.
     */
    static String preferred(Context context, List<?> tracks) {
        SharedPreferences resumes = context.getSharedPreferences(
                BOOKMARKS, Context.MODE_PRIVATE);
        String first = "";
        for (Object track : tracks) {
            String path = path(track);
            String volume = UsbAutoLibrary.volumeId(context, path);
            String title = AudioCenter.str(AudioCenter.get(track,"title"));
            if (volume.isEmpty() || !playable(context,path,title)) continue;
            if (first.isEmpty()) first = path;
            if (UsbResume.hasBookmark(context,path)) return path;
            if (identity(context, path).equals(resumes.getString(volume + ".key", "")))
                return path;
        }
        return first.isEmpty() ? AudioCenter.prefs(context).getString("audio_last_path", "") : first;
    }

    static int preferredIndex(Context context, Object radio) {
        List<?> tracks = tracks(radio);
        String selected = preferred(context, tracks);
        for (int i = 0; i < tracks.size(); i++)
            if (selected.equals(path(tracks.get(i)))) return i;
        // Falls back to 0 when the preferred path is not in the list, for example the
        // audio_last_path fallback.
        return 0;
    }

    static void progress(Context context) {
        long now = SystemClock.uptimeMillis();
        // Throttles saves to one per 4500 ms of uptime while a track is active.
        if (activePlayer == null || active == null || now - lastSave < 4500) return;
        lastSave = now;
        savePosition(activePlayer);
    }

    /**
     * Returns false only when the source is not local files. An empty list triggers a library
     * refresh instead.
     */
    public static boolean relative(Context context, Object radio, int direction) {
        if (!LOCAL.equals(AudioCenter.source(context))) return false;
        List<?> tracks = tracks(radio);
        if (tracks.isEmpty()) { AudioCenter.refreshLibrary(context); return true; }
        int state = AudioCenter.number(radio, "state");
        // localIndex is trusted only in state 3, after a failure. Otherwise the active Track's
        // path is used, or the preferred track when this radio has none.
        int active = state == 3 ? AudioCenter.number(radio, "localIndex") : -1;
        String current = LibraryPlayback.active != null && LibraryPlayback.active.radio == radio
                ? LibraryPlayback.active.path : path(tracks.get(active < 0 || active >= tracks.size()
                ? preferredIndex(context, radio) : active));
        int pos = -1;
        for (int i = 0; i < tracks.size(); i++)
            if (current.equals(path(tracks.get(i)))) { pos = i; break; }
        // Used only for its volume id, so the neighbour search stays on the volume of the current
        // or preferred track.
        String missing = path(tracks.get(pos < 0 ? preferredIndex(context, radio) : pos));
        playNeighbor(context, radio, current, UsbAutoLibrary.volumeId(context, missing),
                direction);
        return true;
    }

    /**
     * True when the path belongs to no volume.
     */
    public static boolean rememberOnDevice(Context context, String path) {
        return UsbAutoLibrary.volumeId(context, path).isEmpty();
    }

    private static void save(Track track, int position) {
        saveListening(track, position);
        // Listening positions are always saved. The per-volume bookmark is saved only when a
        // volume id exists, and a negative position is stored as 0.
        if (track.volume.isEmpty()) return;
        // Remember the last played file and its position for the volume.
        track.context.getSharedPreferences(BOOKMARKS, Context.MODE_PRIVATE).edit()
                .putString(track.volume + ".key", track.key)
                .putInt(track.volume + ".position", Math.max(0, position)).apply();
    }

    private static void saveListening(Track track, int position) {
        Context context = track.context;
        String scope = track.listeningScope;
        ListeningPosition.save(context, scope, track.listeningTrack, position);
        UsbResume.save(context, scope, track.usbResumeKey, position);
    }

    private static void savePosition(MediaPlayer player) {
        // Saves only while the radio's state is 2 or 4, and never for a completed track.
        if (active == null || active.completed
                || (AudioCenter.number(active.radio, "state")
                != 2
                && AudioCenter.number(active.radio, "state")
                != 4)) return;
        // A player whose position can't be read is skipped without saving.
        try { save(active, player.getCurrentPosition()); }
        catch (IllegalStateException ignored) { }
    }

    static void setIndex(Object radio, int index) {
        try { AudioCenter.field(radio.getClass(),"localIndex").setInt(radio,index); }
        catch (Exception ignored) { }
    }

    static List<?> tracks(Object radio) {
        Object raw = AudioCenter.get(radio, "localTracks");
        // Callers get an empty list when the radio's field is not a List.
        return raw instanceof List ? (List<?>) raw : java.util.Collections.emptyList();
    }

    /**
     * Order matters: prune rejected entries, stop a track whose volume went away, drop unavailable
     * tracks, then remap localIndex to the old path or 0.
     */
    static void volumesChanged(Context context) {
        rejected.entrySet().removeIf(entry ->
                !entry.getValue().isEmpty() && !UsbAutoLibrary.mounted(entry.getValue()));
        String playing = activePath();
        if (active != null && !active.volume.isEmpty()
                && !UsbAutoLibrary.mounted(active.volume)) {
            Object radio = active.radio;
            MediaPlayer player = activePlayer;
            // The position is saved before stop, while active still describes the track.
            UsbResume.detached(radio, playing, active.usbResumeKey);
            if (player != null) savePosition(player);
            AudioCenter.command(radio, "stop");
            MediaControls.update(0);
        }
        Object radio = AudioCenter.radio(context);
        List<?> tracks = tracks(radio);
        int old = AudioCenter.number(radio, "localIndex");
        // Captured before removal so the index can be remapped. If old was 3 and tracks 0 and 1
        // are removed, the old path is found at 1.
        String oldPath = old >= 0 && old < tracks.size() ? path(tracks.get(old)) : "";
        boolean changed = tracks.removeIf(track ->
                !UsbAutoLibrary.available(context, path(track)));
        if (changed) {
            int selected = 0;
            for (int i = 0; i < tracks.size(); i++)
                if (oldPath.equals(path(tracks.get(i)))) { selected = i; break; }
            try { AudioCenter.field(radio.getClass(),"localIndex").setInt(radio,selected); }
            catch (Exception ignored) { }
        }
        SharedPreferences prefs = AudioCenter.prefs(context);
        if (!UsbAutoLibrary.available(
                context, prefs.getString("audio_last_path", "")))
            prefs.edit().remove("audio_last_path").apply();
        UsbAudioSwitch.unmounted(context, playing);
        AudioCenter.sampledAt = 0;
        MediaChoices.libraryChanged();
    }

    /**
     * Snapshot for one play request, reused by every route retry, so the bookmark and direction
     * survive failures. completed is its only mutable field.
     */
    private static class Track {
        final Context context;
        final Object radio;
        final String path;
        final String title;
        final String volume;
        final String key;
        final String listeningScope;
        final String usbResumeKey;
        final String listeningTrack;
        final int bookmark;
        final int direction;
        boolean completed;
        Track(Context value, Object radio, String path, String title,
              int bookmark, int direction) {
            context = value.getApplicationContext();
            this.radio = radio;
            this.path = path;
            this.title = title;
            volume = UsbAutoLibrary.volumeId(value, path);
            key = identity(value, path);
            Context app = this.context;
            listeningScope = UsbSelection.scope(this.radio, path);
            usbResumeKey = UsbResume.key(app, path);
            listeningTrack = ListeningPosition.trackId(app, path);
            // The caller's bookmark is passed through ListeningPosition.position, and that result
            // through UsbResume.position.
            this.bookmark = UsbResume.position(
                    app, listeningScope, usbResumeKey,
                    ListeningPosition.position(
                            app, listeningScope, listeningTrack, bookmark));
            this.direction = direction;
        }
    }

    /**
     * Exposes the window [offset, offset + size) of a file to MediaPlayer. For MP3 files the
     * window starts after the leading bytes reported by Mp3Frames.audioOffset.
     */
    private static final class SeekableAudio extends MediaDataSource {
        final FileInputStream file;
        final FileChannel channel;
        final long offset;
        final long size;

        SeekableAudio(Context context, String path, boolean mp3)
                throws IOException {
            long start;
            long length;
            Uri uri = Uri.parse(path);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                AssetFileDescriptor descriptor = context.getContentResolver()
                        .openAssetFileDescriptor(uri, "r");
                if (descriptor == null)
                    throw new IOException("Unavailable track");
                try {
                    start = descriptor.getStartOffset();
                    length = descriptor.getDeclaredLength();
                    file = descriptor.createInputStream();
                } catch (IOException | RuntimeException e) {
                    // On failure the descriptor is closed here because nothing else will own it.
                    descriptor.close();
                    throw e;
                }
            } else {
                String native_path = ContentResolver.SCHEME_FILE.equals(
                        uri.getScheme()) ? uri.getPath() : path;
                file = new FileInputStream(new File(native_path));
                start = 0;
                length = -1;
            }
            // Only the descriptor's byte range is exposed to the player.
            channel = file.getChannel();
            try {
                // A file of 10000 bytes with start 0 gets length 10000.
                if (length < 0) length = channel.size() - start;
                long mp3Offset = mp3
                        ? Mp3Frames.audioOffset(channel, start, length) : 0;
                // With start 0, length 10000 and an MP3 offset of 400, offset becomes 400 and size
                // becomes 9600.
                offset = start + mp3Offset;
                size = length - mp3Offset;
            } catch (IOException | RuntimeException e) { file.close(); throw e; }
        }
        @Override public void close() throws IOException { file.close(); }
        @Override public long getSize() { return size; }
        @Override public int readAt(long position, byte[] buffer, int page, int count)
                throws IOException {
            // Returns -1 at or past the end and caps count at the bytes left. With size 9600,
            // position 9500 and count 4096, at most 100 bytes are read, at file offset offset +
            // 9500. The positional read leaves the channel's own position unchanged.
            if (position < 0 || position >= size) return -1;
            return channel.read(ByteBuffer.wrap(buffer, page,
                    (int) Math.min(count, size - position)), offset + position);
        }
    }
}
