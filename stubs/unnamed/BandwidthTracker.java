/*
 * Stand-in part of the playback engine behind RadioPlayer: measures how fast media arrives, for
 * the owners of its listener entries. The stand-in loads no media, so nothing is measured.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BandwidthTracker {
    public final Listeners eventDispatcher = new Listeners();

    public static final class Listeners {
        public final CopyOnWriteArrayList<BandwidthListenerEntry> listenerEntries = new CopyOnWriteArrayList<>();
    }
}
