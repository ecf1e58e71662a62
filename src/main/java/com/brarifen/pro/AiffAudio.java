/*
 * Parses an AIFF, AIFF-C or AU header once in the constructor and records the sample layout.
 * MediaPlayer then reads a built 44-byte WAV header followed by PCM converted on each read.
 * setSource decides from the names whether to try this path. open builds the stream from a file
 * path or a content descriptor. The constructor throws on any layout it cannot serve, and
 * setSource then hands the source to MediaPlayer directly. readAt is synchronized because every
 * read fills the one shared pcmBuffer.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Locale;

/** Presents AIFF/AU PCM through Android's normal player as WAV, one reusable 32 KB buffer. */
public final class AiffAudio extends MediaDataSource {
    private final FileInputStream stream;
    private final FileChannel channel;
    private final boolean littleEndian;
    /**
     * Source bytes per sample (1 to 4). wavWidth is capped at 2, so 24- and 32-bit samples are cut
     * to their top 16 bits.
     */
    private final int sampleWidth;
    private final int wavWidth;
    /**
     * Absolute file offset of the first sample byte, not a count.
     */
    private final long samples;
    /**
     * PCM size after conversion; the stream is 44 bytes longer.
     */
    private final long bytes;
    private final byte[] header;
    /**
     * The extra 4 bytes, and the spare sample kept in readAt, let a full chunk plus one partial
     * sample fit: for 4-byte samples, 32772 bytes hold 8193 samples.
     */
    private final ByteBuffer pcmBuffer = ByteBuffer.allocate(32 * 1024 + 4);

    private AiffAudio(FileInputStream stream, long offset, long suppliedLength) throws IOException {
        this.stream = stream;
        channel = stream.getChannel();
        // Without a supplied length, everything from offset to the end of the channel is used.
        long length = suppliedLength >= 0 ? suppliedLength : channel.size() - offset;
        if (length < 12) throw new EOFException();
        ByteBuffer prefix = block(offset, 12);
        int magic = prefix.getInt();
        if (magic == 0x2e736e64) {
            if (length < 24) throw new EOFException();
            // Big-endian header words follow the magic: data offset and data size, then encoding,
            // rate and channels at offset 12.
            long data = Integer.toUnsignedLong(prefix.getInt());
            long size = Integer.toUnsignedLong(prefix.getInt());
            ByteBuffer au = block(offset + 12L, 12);
            int encoding = au.getInt();
            int rate = au.getInt();
            int channels = au.getInt();
            // Encodings 2 to 5 become 1 to 4 bytes through encoding - 1. A data offset below 24
            // would overlap the header.
            if (encoding < 2 || encoding > 5 || rate < 1 || rate > 384_000
                    || channels < 1 || channels > 8
                    || data < 24 || data > length) throw new IOException("Unsupported AU layout");
            // A data size of 0xffffffff means the samples run to the end of the file.
            long maximum = length - data;
            if (size == 0xffffffffL) size = maximum;
            sampleWidth = encoding - 1;
            // 4294967259 is 2^32 - 1 - 36, the largest data size for which the WAV RIFF size (36 +
            // bytes) still fits in 32 bits. The data must also hold whole frames.
            if (size == 0 || size > maximum
                    || size > 4294967259L || size % (sampleWidth * channels) != 0) {
                throw new IOException("Invalid AU length");
            }
            wavWidth = Math.min(sampleWidth, 2);
            // With 3-byte samples, 3000 source bytes become 2000 WAV bytes.
            bytes = size / sampleWidth * wavWidth;
            samples = offset + data;
            littleEndian = false;
            header = wavHeader(rate, channels, wavWidth, bytes);
            return;
        }
        if (magic != 0x464f524d) throw new IOException("Missing FORM");
        // Clamps the FORM size to the bytes that exist, so an oversized value cannot push the
        // chunk walk past the file.
        long end = offset + 8 + Math.min(length - 8, Integer.toUnsignedLong(prefix.getInt()));
        int type = prefix.getInt();
        boolean compressed = type == 0x41494643;
        if (!compressed && type != 0x41494646) throw new IOException("Unknown FORM");
        int channels = 0;
        long frames = 0;
        int width = 0;
        int rate = 0;
        boolean little = false;
        long audioOffset = -1;
        long audioLength = 0;
        long position = offset + 12;
        // A chunk needs its full 8-byte header before end; odd-sized chunks are followed by one
        // pad byte.
        while (position <= end - 8) {
            ByteBuffer chunk = block(position, 8);
            int id = chunk.getInt();
            long size = Integer.toUnsignedLong(chunk.getInt());
            position += 8;
            if (size > end - position) throw new EOFException();
            // This chunk holds channels, frame count, bit width and an 80-bit extended rate. With
            // the compressed form type it also holds a 4-byte format code.
            if (id == 0x434f4d4d && size >= (compressed ? 22 : 18)) {
                ByteBuffer common = block(position, compressed ? 22 : 18);
                channels = common.getShort() & 0xffff;
                frames = Integer.toUnsignedLong(common.getInt());
                width = common.getShort() & 0xffff;
                int exponent = common.getShort() & 0xffff;
                double significand = Integer.toUnsignedLong(common.getInt())
                        + Integer.toUnsignedLong(common.getInt()) / 4294967296d;
                // Exponent bias 16383 and a 64-bit mantissa read as hi + lo/2^32, hence the extra
                // -31. Exponent 16398, high word 2890137600, low 0 gives 2890137600 * 2^-16 =
                // 44100.
                double value = Math.scalb(significand, exponent - 16383 - 31);
                // Written as a negated range test so that NaN is rejected too.
                if (!(value >= 1 && value <= 384_000)) {
                    throw new IOException("Unsupported rate");
                }
                rate = (int) Math.round(value);
                if (compressed) {
                    int format = common.getInt();
                    // One format code marks little-endian samples and two others are accepted as
                    // big-endian; anything else is rejected.
                    little = format == 0x736f7774;
                    if (!little && format != 0x4e4f4e45 && format != 0x74776f73) {
                        throw new IOException("Compressed PCM");
                    }
                }
            } else if (id == 0x53534e44 && size >= 8) {
                // The chunk's first word counts bytes to skip after its 8-byte header before the
                // samples begin.
                long prelude = Integer.toUnsignedLong(block(position, 4).getInt());
                if (prelude > size - 8) throw new EOFException();
                audioOffset = position + 8 + prelude;
                audioLength = size - 8 - prelude;
            }
            // The walk stops once both the rate and the sample data are known.
            if (audioOffset >= 0 && rate > 0) break;
            position += size + (size & 1);
        }
        if (channels < 1 || channels > 8 || (width != 8 && width != 16 && width != 24 && width != 32)
                || audioOffset < 0) throw new IOException("Unsupported AIFF layout");
        sampleWidth = width / 8;
        wavWidth = Math.min(sampleWidth, 2);
        // Cannot overflow a long: at most 2^32 frames times 8 channels times 4 bytes.
        if (frames * channels * sampleWidth > audioLength
                || frames * channels * wavWidth > 4294967259L) {
            throw new IOException("Invalid PCM size");
        }
        bytes = frames * channels * wavWidth;
        samples = audioOffset;
        littleEndian = little;
        header = wavHeader(rate, channels, wavWidth, bytes);
    }

    private ByteBuffer block(long offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        read(channel, offset, buffer);
        ((Buffer) buffer).flip();
        return buffer;
    }

    private static boolean isAiff(String value) {
        if (value == null) return false;
        value = value.trim().toLowerCase(Locale.ROOT);
        return value.endsWith(".aif") || value.endsWith(".aiff") || value.endsWith(".aifc")
                || value.endsWith(".au") || value.endsWith(".snd");
    }

    private static AiffAudio open(Context context, Uri uri, String path, boolean content)
            throws IOException {
        long offset;
        long length;
        FileInputStream input;
        if (content) {
            AssetFileDescriptor descriptor = context.getContentResolver()
                    .openAssetFileDescriptor(uri, "r");
            if (descriptor == null) throw new FileNotFoundException();
            try {
                offset = descriptor.getStartOffset();
                length = descriptor.getLength();
                // The descriptor is duplicated so the stream stays open after the finally block
                // closes the original.
                input = new ParcelFileDescriptor.AutoCloseInputStream(
                        ParcelFileDescriptor.dup(descriptor.getFileDescriptor()));
            } finally {
                descriptor.close();
            }
        } else {
            input = new FileInputStream(path);
            offset = 0;
            length = -1;
        }
        try {
            return new AiffAudio(input, offset, length);
        } catch (IOException | RuntimeException e) {
            // Closes the stream on a parse failure so the descriptor isn't kept, then rethrows.
            input.close();
            throw e;
        }
    }

    private static void read(FileChannel channel, long offset, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            int count = channel.read(buffer, offset);
            // A read of zero or fewer bytes means the channel ended before the buffer was filled.
            if (count <= 0) throw new EOFException();
            offset += count;
        }
    }

    /**
     * Sets the player's source, converting AIFF/AU to WAV on the fly; other sources, and ones
     * that fail to parse, go to the player unchanged.
     */
    public static void setSource(MediaPlayer player, Context context, String uri,
            String displayName) throws IOException {
        Uri resolved = Uri.parse(uri);
        boolean content = "content".equals(resolved.getScheme());
        String path = "file".equals(resolved.getScheme()) ? resolved.getPath() : uri;
        // A match on the display name, the path, or a content URI's last segment selects the
        // converter.
        if (isAiff(displayName) || isAiff(path)
                || (content && isAiff(resolved.getLastPathSegment()))) {
            try {
                AiffAudio source = open(context, resolved, path, content);
                try {
                    player.setDataSource(source);
                    return;
                } catch (RuntimeException e) {
                    // The player refused the source, so its stream is released before rethrowing.
                    source.close();
                    throw e;
                }
            } catch (IOException malformed) {
                // Not parseable as AIFF/AU: hand the source to the player as is.
            }
        }
        // For schemes other than file, path holds the raw URI string. FileInputStream then fails
        // and the player receives the string itself.
        if (!content) {
            try (FileInputStream input = new FileInputStream(path)) {
                player.setDataSource(input.getFD());
            } catch (FileNotFoundException fallback) {
                player.setDataSource(path);
            }
            return;
        }
        try (AssetFileDescriptor descriptor = context.getContentResolver()
                .openAssetFileDescriptor(resolved, "r")) {
            if (descriptor != null) {
                // A negative declared length means the extent is unknown, so the whole descriptor
                // is passed.
                if (descriptor.getDeclaredLength() >= 0) {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getDeclaredLength());
                } else {
                    player.setDataSource(descriptor.getFileDescriptor());
                }
                return;
            }
        } catch (IOException | IllegalArgumentException fallback) {
            // Let the player open the URI itself.
        }
        // Reached when no descriptor was returned or opening it failed.
        player.setDataSource(context, resolved);
    }

    private static byte[] wavHeader(int rate, int channels, int width, long bytes) {
        ByteBuffer out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard little-endian WAV header: format 1 (PCM), byte rate rate*channels*width, block
        // align channels*width. For 44100 Hz 16-bit stereo these are 176400 and 4.
        out.putInt(0x46464952).putInt((int) (36 + bytes)).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate)
                .putInt(rate * channels * width).putShort((short) (channels * width))
                .putShort((short) (width * 8)).putInt(0x61746164).putInt((int) bytes);
        return out.array();
    }

    @Override
    public void close() throws IOException { stream.close(); }

    @Override
    public long getSize() { return 44 + bytes; }

    @Override
    public synchronized int readAt(long at, byte[] out, int outOffset, int wanted) throws IOException {
        if (wanted == 0) return 0;
        // A position before 0 or at or past the end returns -1.
        if (at < 0 || at >= getSize()) return -1;
        int total = (int) Math.min(wanted, getSize() - at);
        int produced = 0;
        // Header bytes come first: at 40 with wanted 10 copies 4 header bytes, then 6 PCM bytes
        // from pcmAt 0.
        int fromHeader = (int) Math.max(0, Math.min(header.length - at, total));
        if (fromHeader > 0) {
            System.arraycopy(header, (int) at, out, outOffset, fromHeader);
            produced = fromHeader;
        }
        long pcmAt = at + produced - header.length;
        int remaining = total - produced;
        while (remaining > 0) {
            // Limits the chunk to output bytes whose source samples fit the buffer, keeping one
            // sample spare for a mid-sample start.
            int wavChunk = Math.min(remaining, (pcmBuffer.capacity() / sampleWidth - 1) * wavWidth);
            // A read that starts mid-sample begins at that sample's first source byte and skips
            // output lanes.
            int skip = (int) (pcmAt % wavWidth);
            // Rounds up to whole source samples. With sampleWidth 3, wavWidth 2, pcmAt 5 and
            // wavChunk 4: skip 1, (1+4+1)/2 = 3 samples, 9 raw bytes starting at byte 6.
            int rawChunk = (skip + wavChunk + wavWidth - 1) / wavWidth * sampleWidth;
            ((Buffer) pcmBuffer).clear();
            ((Buffer) pcmBuffer).limit(rawChunk);
            read(channel, samples + pcmAt / wavWidth * sampleWidth, pcmBuffer);
            byte[] raw = pcmBuffer.array();
            for (int i = 0; i < wavChunk; i++) {
                int wave = skip + i;
                int frame = wave / wavWidth * sampleWidth;
                int lane = wave % wavWidth;
                // Keeps each sample's top wavWidth bytes, low byte first. For a big-endian 24-bit
                // sample, lane 0 takes the middle byte and lane 1 the first. XOR 0x80 turns signed
                // 8-bit into the unsigned 8-bit form WAV uses.
                out[outOffset + produced + i] = (byte) (raw[littleEndian
                        ? frame + sampleWidth - wavWidth + lane : frame + wavWidth - 1 - lane]
                        ^ (wavWidth == 1 ? 0x80 : 0));
            }
            pcmAt += wavChunk;
            produced += wavChunk;
            remaining -= wavChunk;
        }
        // Every call fills the whole clamped request or throws, so total is always returned.
        return total;
    }

}
