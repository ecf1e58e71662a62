/*
 * Stand-in part of the playback engine behind RadioPlayer: one playlist entry as the timeline
 * holds it, its period uid and its source. NONE is the period of an empty timeline.
 */
package unnamed;

public final class HolderSnapshot {
    static final HolderSnapshot NONE = new HolderSnapshot(new Object(), null);

    public final Object periodUid;
    public final StreamSource source;

    public HolderSnapshot(Object periodUid, StreamSource source) {
        this.periodUid = periodUid;
        this.source = source;
    }
}
