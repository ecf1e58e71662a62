/*
 * Stand-in part of the playback engine behind RadioPlayer: collects a set of small numbers (event
 * numbers, for a listener), sized for the numbers expected.
 */
package unnamed;

import java.util.BitSet;

public final class ConfigBuilder {
    private final BitSet flags;

    public ConfigBuilder(int size) {
        flags = new BitSet(size);
    }

    void add(int flag) {
        flags.set(flag);
    }

    public BitSet build() {
        return (BitSet) flags.clone();
    }
}
