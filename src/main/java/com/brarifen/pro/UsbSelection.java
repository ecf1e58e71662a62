/*
 * Holds one active selection over the radio's local track list: ordered paths, the owning radio
 * object, an optional scope, and whether it is a continuous collection. start() keeps the source
 * paths that are playable now, records them and plays the bookmarked track. neighbor() and
 * finishIfLast() walk the recorded order and skip tracks that are not playable at the moment.
 * onPlay() drops the selection once playback leaves it, and rebind() rewrites paths when a volume
 * returns under a new id. All state is static and applies only to the radio held in owner.
 */
package com.brarifen.pro;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class UsbSelection {
    /**
     * Returned when no selection covers the radio or the current track.
     */
    static final int LEGACY_QUEUE = -2;
    /**
     * Returned when stepping runs past either end of the selection.
     */
    static final int END_OF_SELECTION = -1;

    private static Object owner;
    private static List<String> paths;
    private static String scope;
    private static boolean collection;

    private UsbSelection() { }

    /**
     * Maps each playable path to its index in the radio's list; putIfAbsent keeps the earliest
     * index when a path appears twice.
     */
    private static Map<String, Integer> available(Context switchContext, Object radio) {
        Map<String, Integer> mounted = new HashMap<>();
        List<?> tracks = LibraryPlayback.tracks(radio);
        for (int index = 0; index < tracks.size(); ++index) {
            Object local = tracks.get(index);
            String trackPath = LibraryPlayback.path(local);
            String title = AudioCenter.str(AudioCenter.get(local, "title"));
            if (LibraryPlayback.playable(switchContext, trackPath, title)) {
                mounted.putIfAbsent(trackPath, index);
            }
        }
        return mounted;
    }

    /**
     * Acts only when no later playable track exists; LEGACY_QUEUE and real indexes both return
     * false. A continuous collection also clears its bookmarks before playback stops and state 3
     * is set.
     */
    static boolean finishIfLast(Context switchContext, Object radio, String finished) {
        if (neighbor(switchContext, radio, finished, 1) != END_OF_SELECTION) {
            return false;
        }
        if (collection) {
            ListeningPosition.complete(switchContext, scope);
            UsbResume.complete(switchContext, scope);
        }
        AudioCenter.command(radio, "stopPlayer");
        AudioCenter.state(radio, 3);
        AudioCenter.sampledAt = 0;
        MediaControls.update(3);
        return true;
    }

    /**
     * Direction is normalized to -1 or +1, and 0 counts as forward. For example, with paths [a, b,
     * c], current a, b unplayable and c at list index 7, the result is 7.
     */
    static int neighbor(
            Context switchContext, Object radio, String current, int direction) {
        if (radio != owner || paths == null) {
            return LEGACY_QUEUE;
        }
        int position = paths.indexOf(current);
        if (position < 0) {
            return LEGACY_QUEUE;
        }
        Map<String, Integer> mounted = available(switchContext, radio);
        int step = direction < 0 ? -1 : 1;
        while (true) {
            position += step;
            if (position < 0 || position >= paths.size()) {
                return END_OF_SELECTION;
            }
            Integer localIndex = mounted.get(paths.get(position));
            if (localIndex != null) {
                return localIndex;
            }
        }
    }

    /**
     * The selection survives only if this radio owns it, the index is in range, and that track's
     * path is selected. collection is left as is, but neighbor() returns LEGACY_QUEUE once paths
     * is null, so it is never read.
     */
    static void onPlay(Object radio, int index) {
        if (paths == null) {
            return;
        }

        List<?> tracks = LibraryPlayback.tracks(radio);
        if (radio != owner || index < 0 || index >= tracks.size()
                || !paths.contains(LibraryPlayback.path(tracks.get(index)))) {
            owner = null;
            paths = null;
            scope = null;
        }
    }

    /**
     * Works only when the owner's selection contains the detached path. Each old path is replaced
     * by the track with the same relative path on the attached volume, keeping the order and
     * dropping paths with no counterpart. The attached track is added if still missing. A folder
     * scope moves volumes, for example "folder/usbdisk1/Music" to "folder/usbdisk2/Music".
     */
    static void rebind(
            Context switchContext, Object radio,
            String detached, String attached, List<?> tracks) {
        if (radio != owner || paths == null || !paths.contains(detached)) {
            return;
        }

        String attachedVolume = UsbAutoLibrary.volumeId(switchContext, attached);
        Map<String, String> relativeToPath = new HashMap<>();
        for (Object local : tracks) {
            String trackPath = LibraryPlayback.path(local);
            if (attachedVolume.equals(UsbAutoLibrary.volumeId(switchContext, trackPath))) {
                relativeToPath.put(UsbAutoLibrary.relativePath(switchContext, trackPath), trackPath);
            }
        }

        // The LinkedHashSet keeps the old order and removes duplicates when two old paths resolve
        // to the same new one.
        Set<String> replacement = new LinkedHashSet<>();
        for (String oldPath : paths) {
            String resolved = relativeToPath.get(
                    UsbAutoLibrary.relativePath(switchContext, oldPath));
            if (resolved != null) {
                replacement.add(resolved);
            }
        }
        replacement.add(attached);
        paths = new ArrayList<>(replacement);
        if (scope != null && scope.startsWith("folder/")) {
            String oldPrefix = "folder/" + UsbAutoLibrary.volumeId(
                    switchContext, detached) + "/";
            if (scope.startsWith(oldPrefix)) {
                scope = "folder/" + attachedVolume + "/"
                        + scope.substring(oldPrefix.length());
            }
        }
    }

    static String scope(Object radio, String audiobook) {
        return radio == owner && paths != null && paths.contains(audiobook) ? scope : null;
    }

    /**
     * Returns false without changing any state when the source is empty, releaseForUser refuses,
     * or no source path is playable now. Returns true only if the chosen track became the active
     * path.
     */
    static boolean start(
            Context switchContext, List<String> source, int queue,
            String audiobookScope, boolean continuous) {
        if (source.isEmpty() || !ExternalAudio.releaseForUser(switchContext)) {
            return false;
        }

        Object radio = AudioCenter.radio(switchContext);
        Map<String, Integer> mounted = available(switchContext, radio);
        List<String> accepted = new ArrayList<>();
        for (String selected : source) {
            if (mounted.containsKey(selected)) {
                accepted.add(selected);
            }
        }
        if (accepted.isEmpty()) {
            return false;
        }

        UsbAudioSwitch.cancelAutomaticSwitch();
        owner = radio;
        paths = accepted;
        scope = audiobookScope;
        collection = continuous;
        ContentUi.queueGroup = queue;
        String first = UsbResume.lastTrack(switchContext, scope, accepted);
        LibraryPlayback.play(radio, mounted.get(first));
        AudioCenter.sampledAt = 0;
        return first.equals(LibraryPlayback.activePath());
    }
}
