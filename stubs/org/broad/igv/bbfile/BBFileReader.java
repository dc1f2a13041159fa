/*
 * Stand-in for the IGV bigWig/bigBed reader (org.broad.igv.bbfile), written here because that library
 * is not served by Maven Central. Only the members its callers use; it reads the files after the
 * public UCSC bigWig/bigBed format description.
 */
package org.broad.igv.bbfile;

import org.broad.tribble.util.SeekableStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a bigWig or bigBed file: the header (either byte order), the chromosome B+ tree and the
 * leaves of the R-tree index, which give the data blocks of the full-resolution level in file order.
 */
public class BBFileReader {
    static final int BIGWIG_MAGIC = 0x888FFC26;
    static final int BIGBED_MAGIC = 0x8789F2EB;
    static final int CHROM_TREE_MAGIC = 0x78CA8C91;
    static final int R_TREE_MAGIC = 0x2468ACE0;

    private final String path;
    private final SeekableStream stream;
    private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
    private final boolean bigWig;
    private final long dataOffset;
    private final long uncompressBufSize;
    final Map<Integer, String> chromosomes = new HashMap<>();
    private final List<long[]> blocks = new ArrayList<>();

    public BBFileReader(String path, SeekableStream stream) throws IOException {
        this.path = path;
        this.stream = stream;
        ByteBuffer header = read(0, 64);
        int magic = header.getInt(0);
        if (magic != BIGWIG_MAGIC && magic != BIGBED_MAGIC) {
            magic = header.order(ByteOrder.BIG_ENDIAN).getInt(0);
            if (magic != BIGWIG_MAGIC && magic != BIGBED_MAGIC) {
                throw new IOException(path + " is not a bigWig or bigBed file");
            }
            this.order = ByteOrder.BIG_ENDIAN;
        }
        this.bigWig = magic == BIGWIG_MAGIC;
        this.dataOffset = header.getLong(16);
        this.uncompressBufSize = header.getInt(52) & 0xFFFFFFFFL;

        long chromTreeOffset = header.getLong(8);
        ByteBuffer chromTree = read(chromTreeOffset, 32);
        if (chromTree.getInt(0) != CHROM_TREE_MAGIC) {
            throw new IOException(path + ": bad chromosome tree");
        }
        readChromNode(chromTreeOffset + 32, chromTree.getInt(8), chromTree.getInt(12));

        long indexOffset = header.getLong(24);
        if (read(indexOffset, 48).getInt(0) != R_TREE_MAGIC) {
            throw new IOException(path + ": bad R-tree index");
        }
        readIndexNode(indexOffset + 48);
    }

    /**
     * @return number of records: bigBed features (from the data section), or bigWig values summed
     * over all sections
     */
    public long getDataCount() throws IOException {
        if (!bigWig) {
            return read(dataOffset, 8).getLong();
        }
        // For bigWig this stub inflates every block and adds up each section's itemCount, unlike
        // IGV's reader, which returns the count stored at the start of the data section.
        long count = 0;
        for (int i = 0; i < blocks.size(); i++) {
            ByteBuffer data = readBlock(i);
            while (data.remaining() >= 24) {
                int type = data.get(data.position() + 20);
                int items = data.getShort(data.position() + 22) & 0xFFFF;
                count += items;
                data.position(data.position() + 24 + items * (type == 1 ? 12 : type == 2 ? 8 : 4));
            }
        }
        return count;
    }

    public BigWigIterator getBigWigIterator() throws IOException {
        if (!bigWig) {
            throw new IOException(path + " is not a bigWig file");
        }
        return new BigWigIterator(this);
    }

    public BigBedIterator getBigBedIterator() throws IOException {
        if (bigWig) {
            throw new IOException(path + " is not a bigBed file");
        }
        return new BigBedIterator(this);
    }

    int numOfBlocks() {
        return blocks.size();
    }

    /**
     * Reads data block {@code index}, inflated when the file is compressed (uncompressBufSize > 0).
     */
    ByteBuffer readBlock(int index) throws IOException {
        long[] block = blocks.get(index);
        ByteBuffer data = read(block[0], (int) block[1]);
        if (uncompressBufSize == 0) {
            return data;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data.array());
            byte[] out = new byte[(int) uncompressBufSize];
            int length = inflater.inflate(out);
            return ByteBuffer.wrap(out, 0, length).order(order);
        } catch (DataFormatException e) {
            throw new IOException(path + ": bad compressed block", e);
        } finally {
            inflater.end();
        }
    }

    private void readChromNode(long offset, int keySize, int valSize) throws IOException {
        ByteBuffer node = read(offset, 4);
        boolean leaf = node.get(0) != 0;
        int count = node.getShort(2) & 0xFFFF;
        ByteBuffer items = read(offset + 4, count * (keySize + (leaf ? valSize : 8)));
        byte[] key = new byte[keySize];
        for (int i = 0; i < count; i++) {
            items.get(key);
            if (leaf) {
                int end = 0;
                while (end < keySize && key[end] != 0) {
                    end++;
                }
                chromosomes.put(items.getInt(), new String(key, 0, end, StandardCharsets.UTF_8));
                items.position(items.position() + valSize - 4);
            } else {
                readChromNode(items.getLong(), keySize, valSize);
            }
        }
    }

    private void readIndexNode(long offset) throws IOException {
        ByteBuffer node = read(offset, 4);
        boolean leaf = node.get(0) != 0;
        int count = node.getShort(2) & 0xFFFF;
        ByteBuffer items = read(offset + 4, count * (leaf ? 32 : 24));
        for (int i = 0; i < count; i++) {
            // skips startChromIx, startBase, endChromIx, endBase
            items.position(items.position() + 16);
            if (leaf) {
                blocks.add(new long[]{items.getLong(), items.getLong()});
            } else {
                readIndexNode(items.getLong());
            }
        }
    }

    private ByteBuffer read(long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        stream.seek(offset);
        for (int n = 0; n < length; ) {
            int r = stream.read(bytes, n, length - n);
            if (r < 0) {
                throw new EOFException(path + ": unexpected end of file");
            }
            n += r;
        }
        return ByteBuffer.wrap(bytes).order(order);
    }
}
