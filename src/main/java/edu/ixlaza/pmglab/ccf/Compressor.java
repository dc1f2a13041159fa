package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.compressor.ICompressor;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.io.writer.ChannelWriterStream;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the column of one field in a block: the frame length as a 4-byte little-endian int, then
 * the compressed frame of the encoder's output (which ends with the encoder's 4-byte trailer).
 */
final class Compressor implements Closeable {
    final ICompressor compressor;
    byte[] cache = new byte[0];

    Compressor(Class<? extends ICompressor> type, int level) {
        this.compressor = ICompressor.newInstance(type, level);
    }

    /**
     * Flushes the encoder and writes its compressed column.
     *
     * @return the number of bytes written
     */
    int compress(Encoder<?> encoder, ChannelWriterStream channel) throws IOException {
        Bytes src = encoder.flush();
        // The first 4 bytes of the frame hold its length, so the buffer must fit those 4 plus the
        // compressor's worst-case output.
        int bound = 4 + compressor.bound(src.length());

        // The cache only ever grows and is reused for every column, so bytes after 4 + length may
        // be left over from an earlier column.
        if (cache.length < bound) {
            cache = new byte[bound];
        }

        int length = compressor.compress(src.bytes(), src.offset(), src.length(), cache, 4);
        // The length is stored little-endian, e.g. 300 (0x12C) becomes 2C 01 00 00. Decompressor
        // reads it back in the same order.
        cache[0] = (byte) length;
        cache[1] = (byte) (length >>> 8);
        cache[2] = (byte) (length >>> 16);
        cache[3] = (byte) (length >>> 24);
        channel.write(cache, 0, 4 + length);

        return 4 + length;
    }

    @Override
    public void close() {
        compressor.close();
        cache = new byte[0];
    }
}
