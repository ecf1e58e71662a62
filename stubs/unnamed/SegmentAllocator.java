/*
 * Stand-in part of the playback engine behind RadioPlayer: hands out the memory media is buffered
 * in; the stand-in buffers no media, so it hands out nothing.
 */
package unnamed;

public final class SegmentAllocator {
    public SegmentAllocator(byte tag) {
    }
}
