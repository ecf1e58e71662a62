/*
 * Stand-in part of the playback engine behind RadioPlayer: a message made for a MessageHandler,
 * sent when the caller is ready.
 */
package unnamed;

import android.os.Message;

public final class PendingMessage {
    public Message message;

    public void sendToTarget() {
        message.sendToTarget();
    }
}
