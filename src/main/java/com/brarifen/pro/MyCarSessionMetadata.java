/*
 * Keeps a MediaSession's metadata and position in step with the player state in AudioCenter's
 * static fields. publish can be called repeatedly: it remembers what it last published and calls
 * setMetadata only when the source, title, artist, duration or cover object changes. It then
 * rewrites the playback position only when the position has drifted or must be cleared. A new
 * MediaControls.session resets that memory.
 */
package com.brarifen.pro;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import java.util.Objects;

final class MyCarSessionMetadata {
    /**
     * Last session seen; a different session resets published and positionKnown so the new one
     * gets full metadata.
     */
    private static MediaSession previousSession;
    private static String sourceKey;
    private static String title;
    private static String artist;
    private static Bitmap cover;
    private static long duration;
    private static boolean published;
    private static boolean positionKnown;

    static void publish() {
        MediaSession session = MediaControls.session;
        if (session == null) return;
        if (previousSession != session) {
            previousSession = session; published = false; positionKnown = false;
        }
        // An inactive session has its metadata cleared once and the remembered state dropped.
        if (!session.isActive()) {
            if (published) session.setMetadata(null);
            published = false; positionKnown = false; cover = null; return;
        }
        boolean local = AudioCenter.local;
        String key = AudioCenter.path;
        // Cover art and embedded tags are used only when coverKey equals the current local path,
        // so art loaded for another track is never attached; otherwise the plain title and artist
        // are used.
        boolean coverMatches = local && key != null && !key.isEmpty() && key.equals(AudioCenter.coverKey);
        Bitmap art = coverMatches ? AudioCenter.cover : null;
        if (art != null && art.isRecycled()) art = null;
        String outTitle = coverMatches && nonEmpty(AudioCenter.metadataTitle)
                ? AudioCenter.metadataTitle : AudioCenter.title;
        String outArtist = coverMatches && nonEmpty(AudioCenter.metadataArtist)
                ? AudioCenter.metadataArtist : AudioCenter.artist;
        // Non-local sources report no duration, which also turns off position syncing below.
        long outDuration = local ? Math.max(0, AudioCenter.duration) : 0;
        boolean sameSource = published && Objects.equals(key, sourceKey);
        if (!sameSource || !Objects.equals(title, outTitle) || !Objects.equals(artist, outArtist)
                || duration != outDuration || cover != art) {
            MediaMetadata.Builder b = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, nonEmpty(outTitle) ? outTitle : "MyCar");
            if (nonEmpty(outArtist)) b.putString(MediaMetadata.METADATA_KEY_ARTIST, outArtist);
            if (outDuration > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, outDuration);
            if (art != null) b.putBitmap(MediaMetadata.METADATA_KEY_ART, thumbnail(art));
            session.setMetadata(b.build());
            sourceKey = key; title = outTitle; artist = outArtist;
            duration = outDuration; cover = art; published = true;
        }
        PlaybackState current = session.getController().getPlaybackState();
        if (current == null) return;
        boolean showLiveDuration = outDuration > 0;
        long desired = showLiveDuration
                ? Math.min(outDuration, Math.max(0, AudioCenter.position)) : -1;
        long now = SystemClock.elapsedRealtime();
        long current_position = current.getPosition();
        // While playing, the reported position is extrapolated to now: 10000 updated 2000 ms ago
        // at speed 1 gives 12000.
        if (current_position >= 0 && current.getState() == PlaybackState.STATE_PLAYING) {
            current_position += Math.round((now - current.getLastPositionUpdateTime())
                    * current.getPlaybackSpeed());
        }
        // With a duration, the position is rewritten for a new source, an unknown session
        // position, or drift over 850 ms: against 12000, a desired 13000 is rewritten and 12500 is
        // left alone. Without one, desired is -1, written only if the last call had a duration and
        // the session still shows a position.
        boolean realSeek = showLiveDuration
                ? !sameSource || current.getPosition() < 0
                    || Math.abs(current_position - desired) > 850
                : positionKnown && current.getPosition() >= 0;
        if (realSeek) {
            // Copies the current state, keeping its state and speed, and stamps the new position
            // with now.
            session.setPlaybackState(new PlaybackState.Builder(current)
                    .setState(current.getState(), desired, current.getPlaybackSpeed(), now).build());
        }
        positionKnown = showLiveDuration;
    }

    /**
     * Shrinks so the longer side is 384, e.g. 1024x768 becomes 384x288; smaller images come back
     * as the same object.
     */
    private static Bitmap thumbnail(Bitmap source) {
        final int maxSize = 384;
        int largest = Math.max(source.getWidth(), source.getHeight());
        if (largest <= maxSize) return source;
        float scale = maxSize / (float) largest;
        return Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    private static boolean nonEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
