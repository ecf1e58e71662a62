/*
 * Stand-in part of the playback engine behind RadioPlayer: the engine's listeners. Events are
 * queued for the listeners there are at that moment and told in order on flush; each listener
 * that was told something then gets the round's events through flagsCallback.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public final class EventDispatcher {
    public final CopyOnWriteArraySet<ListenerEntry> entries = new CopyOnWriteArraySet<>();
    public final Thread thread;
    /** Listeners are removed only on thread. */
    public final boolean threadChecks = true;
    public final FlagsCallback flagsCallback;
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();

    EventDispatcher(Thread thread, FlagsCallback flagsCallback) {
        this.thread = thread;
        this.flagsCallback = flagsCallback;
    }

    public void addListener(AttachmentListener listener) {
        entries.add(new ListenerEntry(listener));
    }

    public void queueEvent(int event, TaggedEvent data) {
        for (ListenerEntry entry : entries) queued.add(() -> entry.tell(event, data));
    }

    public void flushEvents() {
        for (Runnable next = queued.poll(); next != null; next = queued.poll()) next.run();
        for (ListenerEntry entry : entries) {
            if (entry.released || !entry.pendingFlags) continue;
            entry.pendingFlags = false;
            flagsCallback.invoke(entry.listener, entry.flags.build());
            entry.flags = new ConfigBuilder(32);
        }
    }

    public void sendEvent(int event, TaggedEvent data) {
        queueEvent(event, data);
        flushEvents();
    }

    public void release() {
        for (ListenerEntry entry : entries) entry.released = true;
        entries.clear();
        queued.clear();
    }
}
