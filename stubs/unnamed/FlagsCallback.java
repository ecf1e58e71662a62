/*
 * Stand-in part of the playback engine behind RadioPlayer: told, after each round of events, which
 * events one listener was told in it.
 */
package unnamed;

import java.util.BitSet;

public interface FlagsCallback {
    void invoke(AttachmentListener listener, BitSet events);
}
