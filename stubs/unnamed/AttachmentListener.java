/*
 * Stand-in part of the playback engine behind RadioPlayer: what is attached to the engine to be
 * told of its events, one at a time, each with what it carries.
 */
package unnamed;

public interface AttachmentListener {
    /** Event numbers: the state, play-when-ready, an error (the engine's, or a release that timed out). */
    int STATE = 4, PLAY_WHEN_READY = 5, ERROR = 10;

    void onEvent(int event, TaggedEvent data);
}
