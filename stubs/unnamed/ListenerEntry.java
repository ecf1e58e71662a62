/*
 * Stand-in part of the playback engine behind RadioPlayer: a listener in an EventDispatcher, the
 * events it was told since the last round ended, and whether it was released (then it is told
 * nothing more).
 */
package unnamed;

public final class ListenerEntry {
    public final AttachmentListener listener;
    public ConfigBuilder flags = new ConfigBuilder(32);
    public boolean pendingFlags;
    public boolean released;

    ListenerEntry(AttachmentListener listener) {
        this.listener = listener;
    }

    void tell(int event, TaggedEvent data) {
        if (released) return;
        flags.add(event);
        pendingFlags = true;
        listener.onEvent(event, data);
    }
}
