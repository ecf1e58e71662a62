/*
 * Stand-in part of the playback engine behind RadioPlayer: a handler on one looper (the playback
 * thread's, or the main looper for answers and callbacks), for messages and tasks.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class MessageHandler {
    public final Handler target;

    MessageHandler(Looper looper, Handler.Callback callback) {
        target = new Handler(looper, callback);
    }

    public static PendingMessage acquireMessage() {
        return new PendingMessage();
    }

    public PendingMessage createMessage(int what, Object obj) {
        PendingMessage message = acquireMessage();
        message.message = target.obtainMessage(what, obj);
        return message;
    }

    public void post(Runnable task) {
        target.post(task);
    }

    /** Drops every message and task not handled yet. */
    public void clear() {
        target.removeCallbacksAndMessages(null);
    }
}
