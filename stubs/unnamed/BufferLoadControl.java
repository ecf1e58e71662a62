/*
 * Stand-in part of the playback engine behind RadioPlayer: the buffer limits. requireAtLeast checks
 * a pair of them; the stand-in buffers no media, so the limits are not acted on.
 */
package unnamed;

import java.util.Map;

public final class BufferLoadControl {
    public static void requireAtLeast(int value, int least, String name, String leastName) {
        Checks.checkWithMessage(name + " cannot be less than " + leastName, value >= least);
    }

    public BufferLoadControl(SegmentAllocator allocator, int minBufferAudioMs, int minBufferVideoMs,
                             int maxBufferAudioMs, int maxBufferVideoMs, int bufferForPlaybackMs,
                             int bufferForPlaybackVideoMs, int bufferForPlaybackAfterRebufferMs,
                             int bufferForPlaybackAfterRebufferVideoMs, boolean prioritizeTimeOverSize,
                             Map<String, Integer> targetBufferBytesByPlayer) {
    }
}
