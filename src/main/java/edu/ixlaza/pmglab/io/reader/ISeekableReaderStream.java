package edu.ixlaza.pmglab.io.reader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A binary input that can move its read position. Positions are counted in the stream's own
 * coordinates: bytes for plain files, virtual offsets for BGZF streams.
 */
public abstract class ISeekableReaderStream extends IReaderStream {
    /**
     * Moves the read position; the next read starts there.
     */
    public abstract void seek(long position) throws IOException;

    /**
     * @return the position of the next byte to be read
     */
    public abstract long tell();

    /**
     * @return the number of bytes of the source
     */
    public abstract long length();

    /**
     * Copies length bytes starting at position to output. The read position is left after the last
     * byte copied.
     *
     * @return the number of bytes copied, fewer than length only when the stream ends first
     */
    public long transferTo(long position, long length, OutputStream output) throws IOException {
        seek(position);

        // The cache holds at most 64 KiB and at least one byte, so a length of 0 still allocates a
        // usable array.
        byte[] cache = new byte[(int) Math.min(65536, Math.max(length, 1))];
        long total = 0;
        int len;
        // Each read asks for no more than is still wanted, so no byte past position + length is
        // consumed.
        while (total < length && (len = read(cache, 0, (int) Math.min(cache.length, length - total))) != -1) {
            output.write(cache, 0, len);
            total += len;
        }

        return total;
    }
}
