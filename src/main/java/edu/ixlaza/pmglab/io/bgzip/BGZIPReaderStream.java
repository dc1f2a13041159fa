package edu.ixlaza.pmglab.io.bgzip;

import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads a BGZF stream block by block. Positions are virtual offsets
 * ({@code (blockAddress << 16) | offsetInBlock}), so a position told by {@link #tell()} can be
 * sought back to. A single read never crosses a block boundary.
 */
public class BGZIPReaderStream extends ISeekableReaderStream {
    final ISeekableReaderStream input;
    /**
     * nowrap = true reads raw deflate data, because the gzip header and trailer are parsed by hand
     * below.
     */
    final Inflater inflater = new Inflater(true);
    final CRC32 crc = new CRC32();
    final byte[] compressed = new byte[BGZIPConstants.MAX_BLOCK_SIZE];
    /**
     * Both buffers hold a whole block. The inflated size is kept within this by the ISIZE check.
     */
    final byte[] block = new byte[BGZIPConstants.MAX_BLOCK_SIZE];

    /**
     * File offset of the loaded block and of the block after it.
     */
    long blockAddress = 0;
    long nextBlockAddress = 0;
    int blockLength = 0;
    int blockOffset = 0;

    public BGZIPReaderStream(ISeekableReaderStream input) {
        this.input = input;
    }

    private void readFully(byte[] dst, int off, int len) throws IOException {
        while (len > 0) {
            int n = input.read(dst, off, len);
            if (n == -1) {
                throw new EOFException("Truncated BGZF block at " + blockAddress);
            }
            off += n;
            len -= n;
        }
    }

    private static int uint16(byte[] src, int off) {
        // gzip fields are little-endian.
        return (src[off] & 0xFF) | ((src[off + 1] & 0xFF) << 8);
    }

    private static long uint32(byte[] src, int off) {
        // long keeps values of 2^31 and above positive, such as the CRC.
        return uint16(src, off) | ((long) uint16(src, off + 2) << 16);
    }

    /**
     * Loads and inflates the block that starts at address; an address at or past the end of the
     * input gives an empty block.
     */
    private void loadBlock(long address) throws IOException {
        blockAddress = address;
        blockOffset = 0;
        blockLength = 0;

        // Past the end, the block is empty and nextBlockAddress equals address, so ensureData
        // stops there.
        if (address >= input.length()) {
            nextBlockAddress = address;
            return;
        }

        input.seek(address);
        // ID1 ID2 CM FLG MTIME(4) XFL OS XLEN(2)
        readFully(compressed, 0, 12);
        if ((compressed[0] & 0xFF) != 0x1f || (compressed[1] & 0xFF) != 0x8b || compressed[2] != 8 || (compressed[3] & 4) == 0) {
            throw new ZipException("Not a BGZF block at file offset " + address);
        }

        int xlen = uint16(compressed, 10);
        readFully(compressed, 12, xlen);

        // look for the BC subfield among the extra subfields
        int blockSize = -1;
        // Each subfield is SI1, SI2, a two-byte SLEN and then SLEN bytes. With XLEN 6 and only BC,
        // the size sits at bytes 16 and 17.
        for (int i = 12; i + 4 <= 12 + xlen; ) {
            int subLength = uint16(compressed, i + 2);
            if (compressed[i] == 'B' && compressed[i + 1] == 'C' && subLength == 2) {
                // The stored size is the total size minus one, so a stored 27 means a 28-byte
                // block.
                blockSize = uint16(compressed, i + 4) + 1;
                break;
            }
            i += 4 + subLength;
        }

        if (blockSize == -1) {
            throw new ZipException("Missing BGZF block size at file offset " + address);
        }

        // The deflate data is what remains after the header and the trailer. For blockSize 28 and
        // XLEN 6, that is 28 - 18 - 8 = 2 bytes.
        int dataLength = blockSize - 12 - xlen - BGZIPConstants.TRAILER_SIZE;
        if (dataLength < 0) {
            throw new ZipException("Invalid BGZF block size at file offset " + address);
        }
        readFully(compressed, 12 + xlen, dataLength + BGZIPConstants.TRAILER_SIZE);

        int trailer = 12 + xlen + dataLength;
        long expectedCRC = uint32(compressed, trailer);
        int expectedSize = (int) uint32(compressed, trailer + 4);
        // ISIZE must fit the block buffer before inflating into it.
        if (expectedSize > BGZIPConstants.MAX_BLOCK_SIZE) {
            throw new ZipException("Invalid BGZF data size at file offset " + address);
        }

        inflater.reset();
        inflater.setInput(compressed, 12 + xlen, dataLength);
        int length = 0;
        try {
            while (length < expectedSize && !inflater.finished()) {
                int n = inflater.inflate(block, length, expectedSize - length);
                // The loop stops once the inflater wants more input than the block holds, so it
                // cannot spin. Any shortfall is caught by the length check below.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                length += n;
            }
        } catch (DataFormatException e) {
            throw new ZipException("Corrupt BGZF block at file offset " + address + ": " + e.getMessage());
        }

        crc.reset();
        crc.update(block, 0, length);
        // Both the inflated size and the CRC must match the trailer.
        if (length != expectedSize || crc.getValue() != expectedCRC) {
            throw new ZipException("Corrupt BGZF block at file offset " + address);
        }

        blockLength = length;
        nextBlockAddress = address + blockSize;
    }

    /**
     * Makes the loaded block hold unread data; returns false at the end of the stream.
     */
    private boolean ensureData() throws IOException {
        // The next block is loaded only now, so that tell() at the end of a block still names it.
        while (blockOffset == blockLength) {
            // The end is decided by file length alone. An empty end-of-file block loads with
            // length 0, and the loop then moves past it.
            if (nextBlockAddress >= input.length()) {
                return false;
            }
            loadBlock(nextBlockAddress);
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!ensureData()) {
            return -1;
        }
        return block[blockOffset++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!ensureData()) {
            return -1;
        }

        // A read never spans two blocks, so a short count does not mean the stream has ended.
        int count = Math.min(len, blockLength - blockOffset);
        System.arraycopy(block, blockOffset, b, off, count);
        blockOffset += count;
        return count;
    }

    @Override
    public int available() {
        // Only the loaded block is counted. 0 at the end of a block does not mean the stream has
        // ended.
        return blockLength - blockOffset;
    }

    /**
     * Moves to a virtual offset.
     */
    @Override
    public void seek(long position) throws IOException {
        // The upper 48 bits are the block's file offset and the lower 16 the offset inside it.
        // 0x12340005 gives block 0x1234, offset 5.
        long address = position >>> 16;
        int offset = (int) (position & 0xFFFF);

        // The block is reloaded when it differs, or when nothing is loaded yet (both addresses 0
        // on a new stream, or past the end). This way seek(0) on a new stream loads the first
        // block.
        if (address != blockAddress || (blockLength == 0 && nextBlockAddress == blockAddress)) {
            loadBlock(address);
        }

        // An offset equal to blockLength is allowed, since tell() gives it at the end of a block.
        if (offset > blockLength) {
            throw new IOException("Invalid virtual offset " + position + ": block at " + address + " holds " + blockLength + " bytes");
        }
        blockOffset = offset;
    }

    /**
     * @return the virtual offset of the next byte
     */
    @Override
    public long tell() {
        return (blockAddress << 16) | blockOffset;
    }

    /**
     * The uncompressed length is not stored in a BGZF stream.
     */
    @Override
    public long length() {
        throw new UnsupportedOperationException("The uncompressed length of a BGZF stream is unknown");
    }

    @Override
    public void close() throws IOException {
        // end() frees the inflater's native memory. The underlying input is closed as well.
        inflater.end();
        input.close();
    }
}
