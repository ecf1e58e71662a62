/*
 * Moves playback to a newly mounted USB volume automatically and undoes the move when that volume
 * is removed. mounted() marks a volume as waiting. scanned(), called directly or through
 * reconsider(), later picks a track on that volume once the library lists it. unmounted() sets a
 * restore flag, and reconsider() acts on it by bringing back the earlier source and track. The
 * static fields carry this state between calls: waiting is the volume still to handle ("" accepts
 * any volume), selected is the volume switched to, and the prior fields hold what to restore.
 */
package com.brarifen.pro;

import android.content.Context;

import java.util.List;

public final class UsbAudioSwitch {
    private static final String LOCAL = "local_files";
    private static Context owner;
    private static String waiting, selected, priorSource, priorTrack;
    private static boolean restorePending, resumePrior;

    private UsbAudioSwitch() {
    }

    /**
     * Drops every pending or active switch, including the saved restore, so a later unmount
     * changes nothing.
     */
    static void cancelAutomaticSwitch() {
        UsbResume.cancelReconnect();
        waiting = selected = null;
        clear();
    }

    private static void clear() {
        priorTrack = priorSource = null;
        restorePending = resumePrior = false;
    }

    /**
     * A null volume becomes "", which scanned() treats as matching any mounted volume; nothing
     * plays until scanned() finds tracks.
     */
    static void mounted(Context context, String volume) {
        owner = context.getApplicationContext();
        waiting = volume == null ? "" : volume;
    }

    static void reconsider() {
        Context context = owner;
        // Returning here keeps restorePending set, so the restore is retried on a later call.
        if (context == null || ExternalAudio.active()) return;
        if (restorePending) {
            Object audio = AudioCenter.radio(context);
            if (LOCAL.equals(AudioCenter.source(context)) && MediaPreference.enabled(context)) {
                String source = priorSource == null || priorSource.isEmpty() ? LOCAL : priorSource;
                AudioCenter.prefs(context).edit().putString("audio_source", source).apply();
                if (resumePrior) {
                    if ("internet".equals(source) && MediaControls.activate(context)) {
                        AudioCenter.command(audio, "playCurrentSource");
                    } else if (LOCAL.equals(source) && priorTrack != null
                            && !priorTrack.isEmpty()) {
                        List<?> tracks = LibraryPlayback.tracks(audio);
                        for (int i = 0; i < tracks.size(); i++) {
                            if (priorTrack.equals(LibraryPlayback.path(tracks.get(i)))) {
                                LibraryPlayback.play(audio, i);
                                break;
                            }
                        }
                    }
                }
            }
            // The restore happens only once: the saved state is cleared even when the source was
            // no longer local and nothing changed.
            clear();
        }
        // Handles any volume still waiting; selected is now null, so a switch here records the
        // restored playback as its prior state.
        scanned(context);
    }

    static void reconsiderAfterPhone(boolean phoneWasExternal) {
        // With phoneWasExternal true the waiting volume is forgotten, so reconsider() can only
        // restore and cannot switch.
        if (phoneWasExternal) waiting = null;
        reconsider();
    }

    public static void scanned(Context context) {
        if (!PlaybackSourceMode.usbAllowed(context)) return;
        if (waiting == null || ExternalAudio.active()
                || !MediaPreference.enabled(context)) return;
        Object audio = AudioCenter.radio(context);
        List<?> tracks = LibraryPlayback.tracks(audio);
        // UsbResume gets the first chance; if it takes over, the waiting volume is consumed here.
        if (UsbResume.reconnect(context, audio, tracks)) {
            waiting = null;
            return;
        }
        int bookmarked = -1;
        int fallback = -1;
        String sourceVolume = "";
        for (int i = 0; i < tracks.size(); i++) {
            Object track = tracks.get(i);
            String path = LibraryPlayback.path(track);
            if (!LibraryPlayback.playable(context, path,
                    AudioCenter.str(AudioCenter.get(track, "title")))) continue;
            String candidate = UsbAutoLibrary.volumeId(context, path);
            // A track qualifies only on a recognised, mounted volume that equals the waiting
            // volume, unless waiting is "".
            if (candidate.isEmpty() || !(waiting.isEmpty() || waiting.equals(candidate))
                    || !UsbAutoLibrary.mounted(candidate)) continue;
            // The first qualifying track is the fallback and the loop continues to the first
            // bookmarked one: qualifying tracks 3, 5, 8 with only 5 bookmarked give fallback 3 and
            // bookmarked 5.
            if (fallback < 0) {
                fallback = i;
                sourceVolume = candidate;
            }
            if (LibraryPlayback.hasBookmark(context, path)) {
                bookmarked = i;
                sourceVolume = candidate;
                break;
            }
        }
        // With no qualifying track, waiting stays set so a later scan retries.
        if (fallback < 0) return;
        if (bookmarked < 0) bookmarked = fallback;
        final String id = sourceVolume;
        waiting = null;
        String currentSource = AudioCenter.source(context);
        int state = AudioCenter.number(audio, "state");
        String activeTrack = LibraryPlayback.activePath();
        // No switch when the source is already local, state is 2 and the active track lies on the
        // chosen volume.
        if (LOCAL.equals(currentSource) && state == 2
                && id.equals(UsbAutoLibrary.volumeId(context, activeTrack))) return;
        // Prior state is captured only on the first switch, so moving between USB volumes still
        // restores what ran before any of them.
        if (selected == null) {
            priorSource = currentSource;
            priorTrack = activeTrack;
            resumePrior = state == 1 || state == 2;
        }
        selected = id;
        // In state 1 or 2 the chosen track plays at once; otherwise playback stops and only the
        // source and index are stored.
        if (state == 1 || state == 2) {
            LibraryPlayback.play(audio, bookmarked);
        } else {
            AudioCenter.command(audio, "stop");
            AudioCenter.prefs(context).edit().putString("audio_source", LOCAL)
                    .putInt("local_index", bookmarked).apply();
            LibraryPlayback.setIndex(audio, bookmarked);
        }
    }

    static void unmounted(Context context, String path) {
        PlaybackSourceMode.usbDetached(context);
        if (waiting != null && !waiting.isEmpty()
                && !UsbAutoLibrary.mounted(waiting)) waiting = null;
        if (selected == null || UsbAutoLibrary.mounted(selected)) return;
        String removed = selected;
        selected = null;
        String volume = UsbAutoLibrary.volumeId(context, path);
        // Restores only while the source is still local and the removed volume matches the path's
        // volume, or the path is empty; otherwise the saved state is discarded.
        if (LOCAL.equals(AudioCenter.source(context))
                && (path.isEmpty() || removed.equals(volume))) {
            restorePending = true;
            reconsider();
        } else {
            clear();
        }
    }
}
