package edu.ixlaza.pmglab.ccf.header;

/**
 * Header of one block as written in a field group data chunk: its record count and data length.
 * While writing, it also keeps the file position of the block.
 */
public final class CCFLiteHeader {
    /**
     * This is -1 when the header was made by the two-argument constructor.
     */
    private final long pointer;
    private final int numOfRecords;
    private final int length;

    public CCFLiteHeader(int numOfRecords, int length) {
        // -1 marks a file position that is not known.
        this(-1, numOfRecords, length);
    }

    /**
     * @param pointer      position of the block in the file it was written to
     * @param numOfRecords number of records in the block
     * @param length       byte length of the block data
     */
    public CCFLiteHeader(long pointer, int numOfRecords, int length) {
        this.pointer = pointer;
        this.numOfRecords = numOfRecords;
        this.length = length;
    }

    public long tell() {
        return pointer;
    }

    public int numOfRecords() {
        return numOfRecords;
    }

    public int length() {
        return length;
    }

    @Override
    public String toString() {
        return "records=" + numOfRecords + ", length=" + length;
    }
}
