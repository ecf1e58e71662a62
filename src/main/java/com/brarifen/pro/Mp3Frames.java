/*
 * Finds where MP3 audio starts inside a file region beginning at off, returning an offset relative
 * to off. It skips an ID3v2 tag by its header size. It then scans up to 96 KiB for a Layer III
 * frame header whose computed length lands exactly on a second matching header. It returns 0 when
 * nothing qualifies.
 */
package com.brarifen.pro;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class Mp3Frames {
    private static final int[] MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES = {44100, 48000, 32000};

    private Mp3Frames() {}
    static long audioOffset(FileChannel ch, long off, long size) throws IOException {
        if (size < 8) return 0;
        ByteBuffer head = ByteBuffer.allocate(10);
        read(ch, head, off);
        byte[] h = head.array();
        // The tag size is four 7-bit syncsafe bytes; their OR being non-negative means no top bit
        // is set. Size bytes 0,0,2,1 give 10 + 256 + 1 = 267.
        long at = (head.position() >= 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3'
                && (h[6] | h[7] | h[8] | h[9]) >= 0)
                ? 10 + ((h[6] & 0x7f) << 21) + ((h[7] & 0x7f) << 14)
                + ((h[8] & 0x7f) << 7) + (h[9] & 0x7f)
                : 0;
        // ID3v2.4 footer present
        if (at > 0 && (h[3] == 4 && (h[5] & 0x10) != 0)) at += 10;
        if (at < 0 || at >= size - 8) return 0;
        ByteBuffer buf = ByteBuffer.allocate((int) Math.min(size - at, 96 * 1024));
        read(ch, buf, off + at);
        int len = buf.position(); byte[] b = buf.array();
        for (int i = 0; i + 8 <= len; i++) {
            int size0 = frameSize(b, i);
            // A candidate counts only if the next header is valid too and agrees on the
            // version/layer byte and the sample-rate bits, which rejects stray 0xFF bytes inside
            // data.
            if (size0 <= 0 || i + size0 + 4 > len
                    || frameSize(b, i + size0) <= 0
                    || b[i + 1] != b[i + size0 + 1]
                    || (b[i + 2] & 0x0c) != (b[i + size0 + 2] & 0x0c)) continue;
            return at + i;
        }
        return 0;
    }

    private static int frameSize(byte[] b, int i) {
        if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) return -1;
        int ver = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3, rate = (b[i + 2] >> 2) & 3;
        int rateIndex = (b[i + 2] >> 4) & 15;
        if (ver == 1 || layer != 1 || rate == 3 || rateIndex == 0 || rateIndex == 15) return -1;
        // Version 3 is MPEG-1; MPEG-2 halves and MPEG-2.5 quarters the base rate.
        int sampleRate = RATES[rate] / (ver == 3 ? 1 : (ver == 2 ? 2 : 4));
        // Layer III frame length: MPEG-1 index 9 (128 kbps) at 44100 Hz gives 144000*128/44100 =
        // 417 bytes, plus one when the padding bit is set.
        return ((ver == 3 ? 144000 * MPEG1[rateIndex] : 72000 * MPEG2[rateIndex]) / sampleRate) + ((b[i + 2] >> 1) & 1);
    }

    /**
     * Reads at absolute positions until the buffer is full or a read returns no bytes, so
     * position() is the count actually read and callers use it as the valid length.
     */
    private static void read(FileChannel ch, ByteBuffer b, long off) throws IOException {
        while (b.hasRemaining() && ch.read(b, off + b.position()) > 0) {}
    }
}
