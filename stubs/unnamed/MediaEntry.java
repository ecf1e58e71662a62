/*
 * Stand-in part of the playback engine behind RadioPlayer: one playlist entry. Of its parts the
 * stand-in uses the playback spec (uri and duration); clipping, live settings, metadata and
 * request details change nothing in it.
 */
package unnamed;

public final class MediaEntry {
    final PlaybackSpec playback;

    public MediaEntry(String id, ClipSpec clip, PlaybackSpec playback, LiveSpec live, EntryMetadata metadata, RequestInfo request) {
        this.playback = playback;
    }
}
