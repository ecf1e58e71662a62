/*
 * Stand-in part of the playback engine behind RadioPlayer: a random order of the playlist's
 * windows, drawn from its generator.
 */
package unnamed;

import java.util.Random;

public final class PlaylistShuffle {
    public final Random random;
    final int[] order;

    public PlaylistShuffle(Random random) {
        this(random, new int[0]);
    }

    private PlaylistShuffle(Random random, int[] order) {
        this.random = random;
        this.order = order;
    }

    /** A new shuffle of length windows (Fisher-Yates), drawn from this shuffle's generator. */
    public PlaylistShuffle withLength(int length) {
        int[] shuffled = new int[length];
        for (int i = 0; i < length; i++) {
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        return new PlaylistShuffle(random, shuffled);
    }
}
