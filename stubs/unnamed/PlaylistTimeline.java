/*
 * Stand-in part of the playback engine behind RadioPlayer: the playlist as windows, one period
 * (one source) per window, in playlist order or in the shuffle's order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistTimeline {
    final List<HolderSnapshot> holders;
    private final PlaylistShuffle shuffle;
    public final int windowCount;

    public PlaylistTimeline(List<HolderSnapshot> holders, PlaylistShuffle shuffle) {
        this.holders = new ArrayList<>(holders);
        this.shuffle = shuffle;
        windowCount = holders.size();
    }

    public boolean isEmpty() {
        return windowCount == 0;
    }

    public int firstWindowIndex(boolean shuffled) {
        if (isEmpty()) return -1;
        return shuffled ? shuffle.order[0] : 0;
    }

    public int indexOfPeriod(Object periodUid) {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).periodUid.equals(periodUid)) return i;
        }
        return -1;
    }

    public int periodCount() {
        return holders.size();
    }
}
