/*
 * Stand-in part of the playback engine behind RadioPlayer: tells RadioPlayer's listeners of the
 * engine's events, as a MediaPlayer would: prepared once the engine first gets ready after
 * preparing, and errors. It also keeps RadioPlayer's snapshots (playing, position, duration) for
 * callers off the main looper.
 */
package unnamed;

import android.media.MediaPlayer;

import com.brarifen.radio.RadioPlayer;

public final class PlayerEventBridge implements AttachmentListener {
    private final RadioPlayer player;
    private boolean preparedTold;

    public PlayerEventBridge(RadioPlayer player) {
        this.player = player;
    }

    @Override
    public void onEvent(int event, TaggedEvent data) {
        PlayerEngine engine = player.internalPlayer;
        player.playing = engine.isPlaying();
        player.lastPositionMs = engine.currentPositionMs();
        player.lastDurationMs = engine.durationMs();
        if (event == ERROR) {
            preparedTold = false;
            int extra = data.tag == 24 ? MediaPlayer.MEDIA_ERROR_TIMED_OUT : MediaPlayer.MEDIA_ERROR_IO;
            if (player.errorListener != null) player.errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
        } else if (event == STATE) {
            int state = engine.snapshot.state;
            if (state == PlayerEngine.IDLE) preparedTold = false;
            if (state == PlayerEngine.READY && !preparedTold) {
                preparedTold = true;
                if (player.preparedListener != null) player.preparedListener.onPrepared(player);
            }
        }
    }
}
