/*
 * Keeps resume bookmarks for tracks on volumes whose id matches usbdisk plus digits, an id that
 * can change between mounts. Such a track is identified by key(): a content hash plus its path
 * relative to the volume, so the same file gets the same key under a new volume id. save() writes
 * the track and position under "recent" and, for a folder scope, under a volume-free folder
 * prefix. lastTrack() and position() read these back, and complete() clears them. detached() and
 * reconnect() carry the key of a track removed in state 2 until a track with the same key
 * reappears.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

final class UsbResume {
    /**
     * Number of bytes hashed at each of up to three sample points.
     */
    private static final int SAMPLE_SIZE = 2048;
    private static final String RECENT = "recent";
    /**
     * matches() tests the whole volume id, so "usbdisk12" matches and "usbdisk" does not.
     */
    private static final Pattern VOLATILE_VOLUME = Pattern.compile("usbdisk[0-9]+");
    /**
     * detachedPath and detachedKey are always set together by detached() and cleared together by
     * cancelReconnect(); a null detachedKey means no reconnect is pending.
     */
    private static String detachedPath;
    private static String detachedKey;

    private UsbResume() { }

    static void cancelReconnect() {
        detachedPath = null;
        detachedKey = null;
    }

    static void complete(Context audioContext, String finishedScope) {
        String folderKey = folder(finishedScope);
        if (folderKey == null) {
            return;
        }
        SharedPreferences data = prefs(audioContext);
        SharedPreferences.Editor update = data.edit()
                .remove(folderKey + "/track")
                .remove(folderKey + "/position");
        // The edit is not yet applied, so both stored tracks can still be compared here. The
        // recent bookmark is dropped only when it names the finished folder's track.
        if (data.getString(folderKey + "/track", "").equals(data.getString("recent/track", ""))) {
            update.remove("recent/track").remove("recent/position");
        }
        update.apply();
    }

    /**
     * Records the pair only when a key exists and the radio state is 2; otherwise any earlier
     * pending pair is left unchanged.
     */
    static void detached(Object radio, String removedPath, String removedKey) {
        if (removedKey != null && AudioCenter.number(radio, "state") == 2) {
            detachedPath = removedPath;
            detachedKey = removedKey;
        }
    }

    /**
     * Maps "folder/<volume>/<path>" to a prefix without the volume when the volume is unstable or
     * the literal "null". For example, "folder/usbdisk3/Music/Rock" becomes "folder/Music/Rock",
     * so the bookmark survives a remount as usbdisk4. Stable volumes, scopes without a second
     * slash, and non-folder scopes return null.
     */
    private static String folder(String selectedScope) {
        if (selectedScope != null && selectedScope.startsWith("folder/")) {
            int firstSeparator = selectedScope.indexOf('/', "folder/".length());
            if (firstSeparator < 0) {
                return null;
            }
            String volume = selectedScope.substring("folder/".length(), firstSeparator);
            if (VOLATILE_VOLUME.matcher(volume).matches() || "null".equals(volume)) {
                return "folder/" + selectedScope.substring(firstSeparator + 1);
            }
        }
        return null;
    }

    static boolean hasBookmark(Context audioContext, String selectedScope) {
        return matches(audioContext, selectedScope, prefs(audioContext).getString("recent/track", ""));
    }

    private static void hashSample(
            RandomAccessFile audio, MessageDigest hash, byte[] sample, long offset)
            throws IOException {
        audio.seek(offset);
        audio.readFully(sample);
        hash.update(sample);
    }

    // Identifies a file by its size, its volume's size and sampled content, so it can be found again after a remount.
    static String key(Context audioContext, String scope) {
        // Tracks on stable volumes get no content key.
        if (!unstable(audioContext, scope)) {
            return null;
        }
        String relative = UsbAutoLibrary.relativePath(audioContext, scope);
        if (relative.isEmpty()) {
            return null;
        }
        File audio = new File(UsbAutoLibrary.audioPath(scope));
        try (RandomAccessFile input = new RandomAccessFile(audio, "r")) {
            long length = input.length();
            if (length == 0) {
                return null;
            }
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            // Hashing the file length and the volume's total size first separates files whose
            // sampled bytes are identical.
            hash.update((length + "/" + audio.getTotalSpace()).getBytes(StandardCharsets.US_ASCII));
            // Files of 2048 bytes or fewer are hashed once, whole. Longer files are sampled at the
            // start, the middle and the end, reusing one buffer. For example, length 10000 reads
            // at offsets 0, 3976 and 7952.
            int firstSize = (int) Math.min(length, SAMPLE_SIZE);
            byte[] sample = new byte[firstSize];
            hashSample(input, hash, sample, 0);
            if (length > SAMPLE_SIZE) {
                long start = length - firstSize;
                hashSample(input, hash, sample, start / 2);
                hashSample(input, hash, sample, start);
            }
            // URL-safe Base64 contains no '/', so relative() can split the key at its first '/'.
            String identity = Base64.encodeToString(hash.digest(), Base64.NO_WRAP | Base64.URL_SAFE);
            return identity + "/" + relative;
        } catch (IOException | NoSuchAlgorithmException | SecurityException ignored) {
            return null;
        }
    }

    /**
     * When a folder bookmark exists, returns the list track whose key matches it, or else the
     * first track, so tracks must be non-empty in that case. Only when there is no folder bookmark
     * does it defer to ListeningPosition.
     */
    static String lastTrack(Context audioContext, String selectedScope, List<String> tracks) {
        String folderKey = folder(selectedScope);
        if (folderKey != null) {
            String saved = prefs(audioContext).getString(folderKey + "/track", "");
            if (!saved.isEmpty()) {
                for (String track : tracks) {
                    if (matches(audioContext, track, saved)) {
                        return track;
                    }
                }
                return tracks.get(0);
            }
        }
        return ListeningPosition.lastTrack(audioContext, selectedScope, tracks);
    }

    private static boolean matches(
            Context audioContext, String track, String saved) {
        // The relative-path comparison runs before key(), so the file is opened and hashed only
        // for a plausible match.
        return !saved.isEmpty()
                && unstable(audioContext, track)
                && relative(saved).equals(UsbAutoLibrary.relativePath(audioContext, track))
                && saved.equals(key(audioContext, track));
    }

    /**
     * The folder bookmark is checked before the recent one, and the saved position is returned
     * when track equals either. A different key with the same relative path returns 0, so a
     * changed file at that path starts from the beginning. Any other track, and a null track,
     * return the caller's remembered value.
     */
    static int position(
            Context audioContext, String selectedScope, String track, int remembered) {
        if (track == null) {
            return remembered;
        }
        SharedPreferences data = prefs(audioContext);
        String folderKey = folder(selectedScope);
        String folderTrack = folderKey == null ? "" : data.getString(folderKey + "/track", "");
        String latestTrack = data.getString("recent/track", "");
        String target;
        if (track.equals(folderTrack)) {
            target = folderKey + "/position";
        } else if (track.equals(latestTrack)) {
            target = "recent/position";
        } else {
            String relative = relative(track);
            // For example, with saved "abc/Music/a.mp3" and track "xyz/Music/a.mp3", the relative
            // parts are equal and 0 is returned.
            if (!relative.equals(relative(folderTrack)) && !relative.equals(relative(latestTrack))) {
                return remembered;
            }
            return 0;
        }
        return data.getInt(target, 0);
    }

    private static SharedPreferences prefs(Context audioContext) {
        return audioContext.getSharedPreferences("usb_remount_resume", Context.MODE_PRIVATE);
    }

    private static void put(
            SharedPreferences.Editor update, String prefix, String track, int position) {
        update.putString(prefix + "/track", track)
                .putInt(prefix + "/position", Math.max(0, position));
    }

    /**
     * Acts only when a key is pending, no library path is active, and the source is "local_files".
     * For the first list track whose key equals the pending one, it moves the selection from the
     * old path to the new one, clears the pending state and plays that index.
     */
    static boolean reconnect(Context audioContext, Object radio, List<?> tracks) {
        if (detachedKey == null
                || !LibraryPlayback.activePath().isEmpty()
                || !"local_files".equals(AudioCenter.source(audioContext))) {
            return false;
        }
        for (int index = 0; index < tracks.size(); index++) {
            String attached = LibraryPlayback.path(tracks.get(index));
            if (matches(audioContext, attached, detachedKey)) {
                UsbSelection.rebind(audioContext, radio, detachedPath, attached, tracks);
                cancelReconnect();
                LibraryPlayback.play(radio, index);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops everything through the first '/', the hash part of a key. Input without '/' comes back
     * whole.
     */
    private static String relative(String track) {
        return track.substring(track.indexOf('/') + 1);
    }

    private static boolean samePosition(
            SharedPreferences data, String prefix, String track, int position) {
        return track.equals(data.getString(prefix + "/track", ""))
                && data.getInt(prefix + "/position", -1) == position;
    }

    /**
     * Returns early in three cases. A null track is ignored. Position 0 for the pending detached
     * track that is already the recent one is ignored, which keeps its stored position intact. A
     * write that would leave both records unchanged is skipped, which avoids needless apply()
     * calls.
     */
    static void save(
            Context audioContext, String selectedScope, String track, int position) {
        if (track == null) {
            return;
        }
        SharedPreferences data = prefs(audioContext);
        if (position == 0 && track.equals(detachedKey)
                && track.equals(data.getString(RECENT + "/track", ""))) {
            return;
        }
        String folderKey = folder(selectedScope);
        if (samePosition(data, RECENT, track, position)
                && (folderKey == null || samePosition(data, folderKey, track, position))) {
            return;
        }

        SharedPreferences.Editor update = data.edit();
        put(update, RECENT, track, position);
        if (folderKey != null) {
            put(update, folderKey, track, position);
        }
        update.apply();
    }

    private static boolean unstable(Context audioContext, String track) {
        return VOLATILE_VOLUME.matcher(UsbAutoLibrary.volumeId(audioContext, track)).matches();
    }
}
