package edu.ixlaza.pmglab.io.bgzip;

/**
 * Layout of the blocked gzip format (BGZF): a series of gzip members of at most 64 KiB, each with
 * an extra field "BC" that holds the member's total size minus one, ended by an empty member.
 * A position in the uncompressed data is the virtual offset
 * {@code (blockAddress << 16) | offsetInBlock}.
 */
public final class BGZIPConstants {
    /**
     * The first 16 bytes of every block: gzip magic, deflate, FEXTRA, zero MTIME, XFL 0, OS 255,
     * XLEN 6 and the "BC" subfield of length 2.
     */
    public static final byte[] MAGIC_CODE = {
            (byte) 0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 0, (byte) 0xff, 6, 0, 'B', 'C', 2, 0
    };

    /**
     * The end-of-file marker: a block with no data.
     */
    public static final byte[] EMPTY_BGZIP_BLOCK = {
            (byte) 0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 0, (byte) 0xff, 6, 0, 'B', 'C', 2, 0,
            0x1b, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Largest size of a whole block, header and trailer included.
     */
    public static final int MAX_BLOCK_SIZE = 65536;

    /**
     * Most uncompressed bytes put into one block, small enough that even incompressible data fits
     * in {@link #MAX_BLOCK_SIZE} once deflated.
     */
    public static final int MAX_BLOCK_DATA_SIZE = 0xff00;

    /**
     * Size of the block header (with the BC extra field) and of the CRC32/ISIZE trailer.
     */
    public static final int HEADER_SIZE = 18;
    /**
     * The trailer is the CRC32 followed by ISIZE, each four little-endian bytes.
     */
    public static final int TRAILER_SIZE = 8;

    private BGZIPConstants() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    /**
     * Checks a deflate compression level: 0 (store) to 9 (best), or -1 for the default.
     *
     * @return the level
     */
    public static int checkCompressionLevel(int level) {
        // -1 passes through as the deflater's default level, and 0 stores the data without
        // compressing it.
        if (level < -1 || level > 9) {
            throw new IllegalArgumentException("Invalid compression level: " + level + " (0~9 or -1 expected)");
        }
        return level;
    }
}
