/*
 * Stand-in part of the playback engine behind RadioPlayer: the engine's playback thread. It keeps
 * the playlist the engine sends (message 17), opens the chosen source when asked to prepare, and
 * answers the engine; message 7 ends the thread. It reads and decodes no media.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.IOException;
import java.util.ArrayList;

public final class PlaybackLoop implements Handler.Callback {
    static final int PREPARE = 0;
    /** Answers to the engine. */
    static final int ANSWERED = 0, OPENED = 1, FAILED = 2;

    public final Looper playbackLooper;
    public final MessageHandler handler;
    public boolean released;
    private final PlayerEngine engine;
    private ArrayList<SourceHolder> holders = new ArrayList<>();
    private int index;
    /** The audio settings playback would use (message 31). */
    private AudioSettings audioSettings;

    PlaybackLoop(PlayerEngine engine) {
        this.engine = engine;
        HandlerThread thread = new HandlerThread("Playback", Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        playbackLooper = thread.getLooper();
        handler = new MessageHandler(playbackLooper, this);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 17:
                SourceListUpdate update = (SourceListUpdate) message.obj;
                holders = update.holders;
                index = Math.max(update.startIndex, 0);
                answer(ANSWERED, null);
                break;
            case PREPARE:
                try {
                    holders.get(index).source.prepare();
                    answer(OPENED, null);
                } catch (IOException e) {
                    answer(FAILED, e);
                }
                break;
            case 31:
                audioSettings = (AudioSettings) message.obj;
                break;
            case 7:
                ((ReleaseSignal) message.obj).signal();
                playbackLooper.quit();
                break;
            default:
                return false;
        }
        return true;
    }

    private void answer(int what, Exception error) {
        engine.playbackHandler.target.obtainMessage(what, 1, 0, error).sendToTarget();
    }
}
