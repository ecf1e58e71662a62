/*
 * Stand-in part of the playback engine behind RadioPlayer: the engine's event log. After each
 * round it logs which events each listener was told, until it is released (a task posted on
 * callbackHandler, tag 4 of TaggedTask).
 */
package unnamed;

import android.os.Looper;
import android.util.Log;

import java.util.BitSet;

public final class EventCollector implements FlagsCallback {
    public final MessageHandler callbackHandler = new MessageHandler(Looper.getMainLooper(), null);
    private boolean released;

    @Override
    public void invoke(AttachmentListener listener, BitSet events) {
        if (!released) Log.d("EventCollector", listener.getClass().getSimpleName() + " told " + events);
    }

    void release() {
        released = true;
    }
}
