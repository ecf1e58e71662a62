/*
 * Stand-in part of the playback engine behind RadioPlayer: one owner told of bandwidth samples;
 * removed once its engine is released.
 */
package unnamed;

public final class BandwidthListenerEntry {
    public final Object owner;
    public boolean removed;

    BandwidthListenerEntry(Object owner) {
        this.owner = owner;
    }
}
