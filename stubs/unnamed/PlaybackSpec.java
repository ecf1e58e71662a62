/*
 * Stand-in part of the playback engine behind RadioPlayer: where an entry plays from and how long
 * it is known to last (unset for a live stream). The MIME type, DRM settings, stream keys and
 * subtitles change nothing in the stand-in, which reads no media.
 */
package unnamed;

import android.net.Uri;

import java.util.List;

public final class PlaybackSpec {
    final Uri uri;
    final long durationMs;

    public PlaybackSpec(Uri uri, String mimeType, Object drm, List<?> streamKeys, ArrayFrozenList subtitles, long durationMs) {
        this.uri = uri;
        this.durationMs = durationMs;
    }
}
