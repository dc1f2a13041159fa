/*
 * Decodes gzip member by member. Headers and trailers are parsed one byte at a time from a 64 KiB
 * cache, and the deflate body is handed to a raw Inflater straight from that same cache. The read
 * loop moves from parsing a header, to inflating into the caller's array while updating the CRC,
 * to checking the trailer once the inflater finishes. That is why the cache position must match
 * what the inflater actually used. The data ends when no further member header follows.
 */
package edu.ixlaza.pmglab.io.reader;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Decompresses a gzip stream (RFC 1952). Concatenated members, BGZF blocks among them, are read as
 * one stream; each member's CRC32 and size are checked.
 */
public class GZIPReaderStream extends IReaderStream {
    private static final int FEXTRA = 4;
    private static final int FNAME = 8;
    private static final int FCOMMENT = 16;
    private static final int FHCRC = 2;

    final IReaderStream input;
    /**
     * With nowrap the inflater takes raw deflate data, so the gzip header and trailer are handled
     * here.
     */
    final Inflater inflater = new Inflater(true);
    final CRC32 crc = new CRC32();
    final byte[] cache = new byte[65536];
    int cachePos = 0;
    int cacheLimit = 0;
    boolean inMember = false;
    /**
     * Only the first member must exist and start with the gzip magic bytes. After that, end of
     * input or other bytes simply end the stream.
     */
    boolean firstMember = true;
    boolean eof = false;

    public GZIPReaderStream(IReaderStream input) {
        this.input = input;
    }

    /**
     * @return the next compressed byte, or -1 at the end of the input
     */
    private int nextByte() throws IOException {
        if (cachePos == cacheLimit) {
            int len = input.read(cache, 0, cache.length);
            if (len <= 0) {
                return -1;
            }
            cachePos = 0;
            cacheLimit = len;
        }

        return cache[cachePos++] & 0xFF;
    }

    private int nextByteOrThrow() throws IOException {
        int b = nextByte();
        if (b == -1) {
            throw new EOFException("Unexpected end of GZIP stream");
        }
        return b;
    }

    private int nextShort() throws IOException {
        // Gzip fields are little-endian: the bytes 0x34 then 0x12 give 0x1234.
        return nextByteOrThrow() | (nextByteOrThrow() << 8);
    }

    private long nextInt() throws IOException {
        // The value is built in a long so an unsigned 32-bit value such as 0xFFFFFFFF stays
        // positive and compares equal to CRC32.getValue().
        return (nextShort() & 0xFFFFL) | ((nextShort() & 0xFFFFL) << 16);
    }

    /**
     * Reads a member header.
     *
     * @return false when the input holds no further member
     */
    private boolean readHeader() throws IOException {
        int id1 = nextByte();
        if (id1 == -1) {
            if (firstMember) {
                throw new EOFException("Empty GZIP stream");
            }
            return false;
        }

        int id2 = nextByte();
        if (id1 != 0x1f || id2 != 0x8b) {
            // Bytes after the last member that do not start a new one are not part of the data.
            if (firstMember) {
                throw new ZipException("Not in GZIP format");
            }
            return false;
        }

        // Method 8 is deflate, the only method accepted.
        if (nextByteOrThrow() != 8) {
            throw new ZipException("Unsupported compression method");
        }

        int flag = nextByteOrThrow();
        // MTIME, XFL, OS
        for (int i = 0; i < 6; i++) {
            nextByteOrThrow();
        }

        if ((flag & FEXTRA) != 0) {
            // XLEN counts the extra-field bytes, which are skipped unread, so the BGZF block-size
            // subfield is not used.
            int xlen = nextShort();
            for (int i = 0; i < xlen; i++) {
                nextByteOrThrow();
            }
        }

        if ((flag & FNAME) != 0) {
            while (nextByteOrThrow() != 0) ;
        }

        if ((flag & FCOMMENT) != 0) {
            while (nextByteOrThrow() != 0) ;
        }

        if ((flag & FHCRC) != 0) {
            nextShort();
        }

        firstMember = false;
        return true;
    }

    /**
     * setInput is always given everything from cachePos to cacheLimit, so the inflater's unused
     * input is the tail of the cache. Stepping back by getRemaining lands on the first trailer
     * byte.
     */
    private void readTrailer() throws IOException {
        // Bytes given to the inflater but not used by it belong to the trailer.
        cachePos = cacheLimit - inflater.getRemaining();

        long expectedCRC = nextInt();
        long expectedSize = nextInt();
        if (expectedCRC != crc.getValue()) {
            throw new ZipException("Corrupt GZIP trailer: CRC32 mismatch");
        }
        // ISIZE stores the length modulo 2^32, so the byte count is masked to compare correctly
        // for members over 4 GiB.
        if (expectedSize != (inflater.getBytesWritten() & 0xFFFFFFFFL)) {
            throw new ZipException("Corrupt GZIP trailer: size mismatch");
        }
    }

    @Override
    public int read() throws IOException {
        // Reads go through the array read so the CRC and member state are updated in one place.
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        while (!eof) {
            if (!inMember) {
                if (!readHeader()) {
                    eof = true;
                    break;
                }
                // Both are reset per member so the trailer check covers that member alone.
                inflater.reset();
                crc.reset();
                inMember = true;
            }

            int count;
            try {
                count = inflater.inflate(b, off, len);
            } catch (DataFormatException e) {
                throw new ZipException(e.getMessage());
            }

            // The loop returns as soon as any bytes are inflated, so a result shorter than len
            // does not mean the end.
            if (count > 0) {
                crc.update(b, off, count);
                return count;
            }

            // A finished member means its trailer comes next. After that the loop looks for
            // another header.
            if (inflater.finished()) {
                readTrailer();
                inMember = false;
            } else if (inflater.needsInput()) {
                // Header parsing may leave unread bytes in the cache, so the cache is refilled
                // only when it is empty.
                if (cachePos == cacheLimit) {
                    int n = input.read(cache, 0, cache.length);
                    if (n <= 0) {
                        throw new EOFException("Unexpected end of GZIP stream");
                    }
                    cachePos = 0;
                    cacheLimit = n;
                }
                inflater.setInput(cache, cachePos, cacheLimit - cachePos);
                // The inflater now holds these bytes, and readTrailer moves cachePos back by
                // whatever it did not consume.
                cachePos = cacheLimit;
            } else if (inflater.needsDictionary()) {
                throw new ZipException("GZIP member needs a preset dictionary");
            }
        }

        // Reached only once eof is set; later reads return -1 without touching the input.
        return -1;
    }

    @Override
    public void close() throws IOException {
        inflater.end();
        input.close();
    }
}
