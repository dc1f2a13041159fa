/*
 * Reads field-group data chunk headers from a seekable stream. At the chunk start it reads a
 * varint group index and chunk index, then a block count checked by readNumOfBlocks, then one
 * varint record-count and data-length pair per block. It wraps these in a DataChunk whose pointer
 * is the stream position just past the block headers. decode returns that chunk directly. decodeTo
 * first checks the group index against the given group array, then builds and appends the chunk
 * only when that group reports isLoad.
 */
package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.header.CCFLiteHeader;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.IOException;

public class FieldGroupDataCodec {
    private FieldGroupDataCodec() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    public static CCFChunk.Type getType() {
        return CCFChunk.Type.FIELD_GROUP_DATA;
    }

    public static DataChunk decode(CCFChunk chunk, ISeekableReaderStream reader) throws IOException {
        // The reader is positioned explicitly because the payload start comes from the chunk
        // descriptor, not from wherever the stream was left.
        reader.seek(chunk.start);

        int groupIndex = reader.readVarInt32();
        int chunkIndex = reader.readVarInt32();

        int numOfBlocks = readNumOfBlocks(chunk, reader);
        List<CCFLiteHeader> blocks = new List<>(numOfBlocks);

        for (int i = 0; i < numOfBlocks; i++) {
            int numOfRecords = reader.readVarInt32();
            int lengthOfData = reader.readVarInt32();
            blocks.add(new CCFLiteHeader(numOfRecords, lengthOfData));
        }

        // reader.tell() here is the first byte after the last block header, where the block
        // payloads begin; the block lengths are measured from this pointer.
        return new DataChunk(groupIndex, chunkIndex, reader.tell(), blocks);
    }

    public static void decodeTo(CCFChunk chunk, ISeekableReaderStream reader, Array<CCFLoader.DataGroup> groups) throws IOException {
        reader.seek(chunk.start);

        int groupIndex = reader.readVarInt32();

        // 检查 groupIndex 是否越界
        if (groupIndex < 0) {
            throw new CCFComponentException("Illegal field group ID: " + groupIndex + " (< 0)");
        }

        if (groupIndex >= groups.length()) {
            throw new CCFComponentException("Undefined field group meta for field group ID '" + groupIndex + "'");
        }

        // 找不到的时候返回 null
        CCFLoader.DataGroup group = groups.get(groupIndex);
        if (group == null) {
            throw new CCFComponentException("Undefined field group meta for field group ID '" + groupIndex + "'");
        }

        // For a group that is not being loaded, nothing after the group index is read, so neither
        // the chunk index nor the block headers are checked.
        if (group.isLoad()) {
            int chunkIndex = reader.readVarInt32();
            if (chunkIndex < 0) {
                throw new CCFComponentException("Illegal field group data chunk ID: " + chunkIndex + " (< 0)");
            }

            int numOfBlocks = readNumOfBlocks(chunk, reader);
            List<CCFLiteHeader> blocks = new List<>(numOfBlocks);

            for (int i = 0; i < numOfBlocks; i++) {
                int numOfRecords = reader.readVarInt32();
                int lengthOfData = reader.readVarInt32();
                blocks.add(new CCFLiteHeader(numOfRecords, lengthOfData));
            }

            group.addChunk(new DataChunk(groupIndex, chunkIndex, reader.tell(), blocks));
        }
    }

    private static int readNumOfBlocks(CCFChunk chunk, ISeekableReaderStream reader) throws IOException {
        int numOfBlocks = reader.readVarInt32();
        if (numOfBlocks < 0) {
            throw new CCFComponentException("Illegal number of blocks: " + numOfBlocks + " (< 0)");
        }

        // each block header holds two varints of at least one byte each
        long remaining = chunk.start + chunk.length - reader.tell();
        // The remaining bytes are counted after the block-count varint was read. For example, with
        // start 100, length 20 and tell() at 104, 16 bytes remain, so at most 8 blocks pass and 9
        // is rejected.
        if (numOfBlocks > remaining / 2) {
            throw new CCFComponentException("Illegal number of blocks: " + numOfBlocks + " (exceeds the length of the data chunk)");
        }
        return numOfBlocks;
    }

    /**
     * Locates one data chunk: its group and chunk ids, the file offset where block data starts,
     * and the per-block record counts and byte lengths in file order.
     */
    public static class DataChunk implements Comparable<DataChunk> {
        final int groupId;
        final int chunkId;
        final long pointer;
        final List<CCFLiteHeader> blocks;

        public DataChunk(int groupId, int chunkId, long pointer, List<CCFLiteHeader> blocks) {
            this.groupId = groupId;
            this.chunkId = chunkId;
            this.pointer = pointer;
            this.blocks = blocks;
        }

        public int getGroupId() {
            return groupId;
        }

        public int getChunkId() {
            return chunkId;
        }

        public long getPointer() {
            return pointer;
        }

        public List<CCFLiteHeader> getBlocks() {
            return blocks;
        }

        @Override
        public int compareTo(DataChunk o) {
            // Ordering uses only chunkId, so chunks of different groups that share an id compare
            // as equal; sorting is meaningful within one group.
            return Integer.compare(this.chunkId, o.chunkId);
        }
    }
}
