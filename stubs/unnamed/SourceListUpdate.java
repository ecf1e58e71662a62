/*
 * Stand-in part of the playback engine behind RadioPlayer: a new playlist for the playback loop
 * (message 17) and the entry to start at. The loop keeps no position of its own, so the start
 * position and shuffle stay with the engine.
 */
package unnamed;

import java.util.ArrayList;

public final class SourceListUpdate {
    final ArrayList<SourceHolder> holders;
    final int startIndex;

    public SourceListUpdate(ArrayList<SourceHolder> holders, PlaylistShuffle shuffle, int startIndex, long startPositionUs) {
        this.holders = holders;
        this.startIndex = startIndex;
    }
}
