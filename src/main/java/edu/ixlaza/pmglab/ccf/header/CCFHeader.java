package edu.ixlaza.pmglab.ccf.header;

/**
 * Header of one block of a field group: where its data lies in the file and which records
 * [minRecordIndex, maxRecordIndex] it holds.
 */
public final class CCFHeader {
    /**
     * A block that holds no record, for readers that have not loaded a block yet.
     */
    public static final CCFHeader FAKE_BLOCK = new CCFHeader(-1, 0, 0, 0, -1);

    /**
     * The record range is inclusive at both ends. A block with min 10 and max 19 holds 10 records.
     */
    private final long pointer;
    private final int length;
    private final int numOfRecords;
    private final long minRecordIndex;
    private final long maxRecordIndex;

    /**
     * @param pointer        file position of the block data
     * @param length         byte length of the block data
     * @param numOfRecords   number of records in the block
     * @param minRecordIndex index of the first record (inclusive)
     * @param maxRecordIndex index of the last record (inclusive)
     */
    public CCFHeader(long pointer, int length, int numOfRecords, long minRecordIndex, long maxRecordIndex) {
        this.pointer = pointer;
        this.length = length;
        this.numOfRecords = numOfRecords;
        this.minRecordIndex = minRecordIndex;
        this.maxRecordIndex = maxRecordIndex;
    }

    /**
     * This is -1 for FAKE_BLOCK.
     */
    public long tell() {
        return pointer;
    }

    public int length() {
        return length;
    }

    public int numOfRecords() {
        return numOfRecords;
    }

    public long getMinRecordIndex() {
        return minRecordIndex;
    }

    public long getMaxRecordIndex() {
        return maxRecordIndex;
    }

    /**
     * FAKE_BLOCK has min 0 and max -1, so this returns false for every index.
     */
    public boolean contains(long recordIndex) {
        return recordIndex >= minRecordIndex && recordIndex <= maxRecordIndex;
    }

    @Override
    public String toString() {
        return "records=[" + minRecordIndex + ", " + maxRecordIndex + "], pointer=" + pointer + ", length=" + length;
    }
}
