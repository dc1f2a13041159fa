/*
 * Reads the records of one stored field group block by block. It decompresses only the selected
 * fields of the block that holds the requested record and caches them until a record outside that
 * block is asked for. decode parses a group's on-disk layout into CCFFieldGroupBlocks with file
 * offsets and record ranges. read and seek use those blocks to locate records, with fill swapping
 * the cached block, and seek tests a FieldGroupFilter against a scratch record. All these methods
 * share the cache fields, and when seek finds no match it reloads the block it had saved before
 * scanning.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.exception.BrokenCCFException;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.ReusableMap;
import edu.ixlaza.pmglab.easytools.ValueUtils;
import edu.ixlaza.pmglab.unifyIO.FileStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Function;

class CCFFieldGroupReader {
    final CCFFieldGroupBlocks fieldBlocks;
    final CCFFieldGroupMeta selectedFields;
    final LinkedHashSet<String> selectedFieldNames;
    final FieldDecompressor decompressor;
    /**
     * Scratch record over the selected fields; seek fills it for each candidate record before
     * calling doFilter.
     */
    final IRecord filterRecord;

    // cache
    ReusableMap<String, Object[]> activeFieldData = null;
    /**
     * Starts at FAKE_BLOCK so that contains() can be called before any block has been loaded.
     */
    CCFFieldGroupBlock activeBlock = CCFFieldGroupBlock.FAKE_BLOCK;
    /**
     * -1 means no block has been loaded yet.
     */
    int activeBlockIndex = -1;

    CCFFieldGroupReader(CCFFieldGroupBlocks fieldBlocks, CCFFieldGroupMeta selectedFields, FieldDecompressor decompressor) {
        this.fieldBlocks = fieldBlocks;
        this.decompressor = decompressor;
        this.selectedFields = selectedFields;
        this.filterRecord = new Record(new CCFFieldGroupMetas(this.selectedFields));
        this.selectedFieldNames = new LinkedHashSet<>(this.selectedFields.numOfFields());
        for (CCFFieldMeta field : selectedFields) {
            this.selectedFieldNames.add(field.getFullFieldName());
        }
    }

    CCFFieldGroupMeta getSelectedFields() {
        return selectedFields;
    }

    /**
     * To find the block, it first tries block 0 and otherwise searches from block 1 when nothing
     * is loaded yet. When a block is loaded, it passes the block after the active one, clamped to
     * the last block index, as the search start, which suits forward sequential reads.
     */
    void read(long recordIndex, IRecord record) {
        if (!activeBlock.contains(recordIndex)) {
            int recordBlockIndex;
            if (activeBlockIndex == -1) {
                if (fieldBlocks.numOfBlocks() > 0 && fieldBlocks.getBlock(0).contains(recordIndex)) {
                    recordBlockIndex = 0;
                } else {
                    recordBlockIndex = fieldBlocks.getBlockIndexByRecordIndex(recordIndex, 1);
                }
            } else {
                recordBlockIndex = fieldBlocks.getBlockIndexByRecordIndex(recordIndex, Math.min(activeBlockIndex + 1, fieldBlocks.numOfBlocks() - 1));
            }
            CCFFieldGroupBlock recordBlock = fieldBlocks.getBlock(recordBlockIndex);
            fill(recordBlockIndex, recordBlock);
        }
        // Offset inside the block; for example, record 1050 in a block whose minimum record index
        // is 1000 reads slot 50 of each value array.
        int index = (int) (recordIndex - activeBlock.getMinRecordIndex());
        // Only fields of the record's group with this group's name are filled; a field with no
        // decompressed array keeps its current value.
        for (CCFFieldMeta field : record.getFieldGroup(selectedFields.getFieldGroupName())) {
            Object[] values = this.activeFieldData.get(field.getFullFieldName());
            if (values == null) {
                continue;
            }
            record.set(field.getFullFieldName(), values[index]);
        }
    }

    /**
     * Reloading the active index does nothing. Otherwise the old map is cleared and handed back to
     * decompress for reuse, and an IOException is rethrown as BrokenCCFException naming the group.
     */
    void fill(int blockIndex, CCFFieldGroupBlock block) {
        try {
            if (activeBlockIndex == blockIndex) {
                return;
            }
            if (activeFieldData != null) {
                this.activeFieldData.clear();
            }
            this.activeBlock = block;
            this.activeBlockIndex = blockIndex;
            this.activeFieldData = decompressor.decompress(fieldBlocks.getFieldGroup(), selectedFieldNames, activeBlock.getBlockSeek(), activeBlock.getBlockDataLength(), activeFieldData);
        } catch (IOException e) {
            throw new BrokenCCFException("Error thrown when parsing: " + fieldBlocks.getFieldGroupName());
        }
    }

    /**
     * Variant used by seek that also passes the per-field filters to decompress and returns false
     * when decompress returns null. activeBlock and activeBlockIndex are updated either way, and
     * activeFieldData becomes null in the false case.
     */
    boolean fill(int blockIndex, CCFFieldGroupBlock block, Map<CCFFieldMeta, Function<Object, Boolean>> filters) {
        try {
            if (activeBlockIndex == blockIndex) {
                return true;
            }

            this.activeBlock = block;
            this.activeBlockIndex = blockIndex;
            this.activeFieldData = decompressor.decompress(fieldBlocks.getFieldGroup(), selectedFieldNames, activeBlock.getBlockSeek(), activeBlock.getBlockDataLength(), filters, activeFieldData);
            return activeFieldData != null;
        } catch (IOException e) {
            throw new BrokenCCFException("Error thrown when parsing: " + fieldBlocks.getFieldGroupName());
        }
    }

    /**
     * Returns the first record index in [startRecordIndex, maxRecordIndex) that passes the filter,
     * or -1. An empty filter returns startRecordIndex at once, even when it is not below
     * maxRecordIndex.
     */
    long seek(long startRecordIndex, long maxRecordIndex, FieldGroupFilter filter) {
        if (filter.isEmpty()) {
            return startRecordIndex;
        }
        // With no field-level filters, every record has to be loaded and tested one by one.
        if (filter.fieldFilters.size() == 0) {
            if (startRecordIndex < maxRecordIndex) {
                this.read(startRecordIndex, filterRecord);
                if (filter.doFilter(filterRecord)) {
                    return startRecordIndex;
                }
            }
            // Saved after the start record is read, so a miss reloads the block that holds that
            // record.
            ReusableMap<String, Object[]> cacheFieldData = this.activeFieldData;
            CCFFieldGroupBlock cacheBlock = this.activeBlock;
            int cacheBlockIndex =  this.activeBlockIndex;

            // find possible matched value in the side of filtered field
            for (long currentRecordIndex = startRecordIndex + 1; currentRecordIndex < maxRecordIndex; currentRecordIndex++) {
                this.read(currentRecordIndex, filterRecord);
                if (filter.doFilter(filterRecord)) {
                    return currentRecordIndex;
                }
            }

            fill(cacheBlockIndex, cacheBlock);
        } else {
            // With field filters, each block is first screened by the filtering fill, and only
            // blocks that pass are read record by record.
            ReusableMap<String, Object[]> cacheFieldData = this.activeFieldData;
            CCFFieldGroupBlock cacheBlock = this.activeBlock;
            int cacheBlockIndex =  this.activeBlockIndex;

            for (long currentRecordIndex = startRecordIndex; currentRecordIndex < maxRecordIndex; currentRecordIndex++) {
                if (!activeBlock.contains(currentRecordIndex)) {
                    int recordBlockIndex;
                    if (activeBlockIndex == -1) {
                        if ((fieldBlocks.numOfBlocks() > 0) && (fieldBlocks.getBlock(0).contains(currentRecordIndex))) {
                            recordBlockIndex = 0;
                        } else {
                            recordBlockIndex = fieldBlocks.getBlockIndexByRecordIndex(currentRecordIndex, 1);
                        }
                    } else {
                        recordBlockIndex = fieldBlocks.getBlockIndexByRecordIndex(currentRecordIndex, Math.min(activeBlockIndex + 1, fieldBlocks.numOfBlocks() - 1));
                    }
                    CCFFieldGroupBlock recordBlock = fieldBlocks.getBlock(recordBlockIndex);
                    // Example: if a block starting at record 200 with 50 records is rejected, the
                    // index is set to 249 and the next step starts at 250, in the next block.
                    if (!fill(recordBlockIndex, recordBlock, filter.fieldFilters)) {
                        // jump to the last record of this block; the loop step moves on to the next block
                        currentRecordIndex = recordBlock.getMinRecordIndex() + recordBlock.recordNums - 1;
                        continue;
                    }
                }
                read(currentRecordIndex, filterRecord);
                if (filter.doFilter(filterRecord)) {
                    return currentRecordIndex;
                }
            }

            // If nothing was loaded before the scan, the saved state is put back directly without
            // decompressing; otherwise the saved block is decompressed again.
            if (cacheBlockIndex == -1) {
                this.activeFieldData = cacheFieldData;
                this.activeBlock = cacheBlock;
                this.activeBlockIndex = cacheBlockIndex;
            } else {
                fill(cacheBlockIndex, cacheBlock);
            }
        }
        return -1;
    }

    /**
     * Drops the cached block and values and resets the block index to -1.
     */
    void close() {
        this.activeBlockIndex = -1;
        if (activeFieldData != null) {
            this.activeFieldData.clear();
        }
        this.activeFieldData = null;
        this.activeBlock = null;
    }

    /**
     * Reads, in order, the meta length, the encoded CCFFieldGroupMeta, the total block data size,
     * the total header size, the block data and then the header. The header is a run of (record
     * count, data length) pairs, one per block, and the blocks are laid back to back from the
     * start of the block data. Example: pairs (100, 4000) and (50, 1500) starting at offset 20
     * give a block at 20 covering records 0 to 99 and a block at 4020 covering records 100 to 149.
     */
    static CCFFieldGroupBlocks decode(FileStream fileStream) throws IOException {
        // creating a field group
        long fileSize = fileStream.size();
        int metaLength = checkLength(ValueUtils.ValueDecoder.dynamicLengthDecode(fileStream), fileSize - fileStream.tell());
        CCFFieldGroupMeta fieldGroupMeta = CCFFieldGroupMeta.decode(new ByteCode(fileStream.read(metaLength)));
        long blockDataTotalSize = ValueUtils.ValueDecoder.dynamicLengthDecode(fileStream);
        long headerTotalSize = ValueUtils.ValueDecoder.dynamicLengthDecode(fileStream);
        long lastPointer = fileStream.tell();
        long remaining = fileSize - lastPointer;
        // Each size is checked against the bytes left in the file, so the header must fit after
        // the block data.
        if (blockDataTotalSize < 0 || blockDataTotalSize > remaining) {
            throw new BrokenCCFException("Invalid block data size: " + blockDataTotalSize);
        }
        int headerLength = checkLength(headerTotalSize, remaining - blockDataTotalSize);
        long blockDataEnd = lastPointer + blockDataTotalSize;
        // move to the position of header
        fileStream.seek(lastPointer + blockDataTotalSize);

        // reading field group block header
        byte[] footer = fileStream.read(headerLength);
        CCFFieldGroupBlocks field = new CCFFieldGroupBlocks(fieldGroupMeta);
        long totalRecordNums = 0;
        FileStream footerReader = new FileStream(new ByteArrayInputStream(footer));
        while (!footerReader.endOfFile()) {
            // create block
            int recordNum = checkLength(ValueUtils.ValueDecoder.dynamicLengthDecode(footerReader), Integer.MAX_VALUE);
            // A block's length may not exceed the bytes from its start to the end of the block
            // data.
            int blockDataLength = checkLength(ValueUtils.ValueDecoder.dynamicLengthDecode(footerReader), blockDataEnd - lastPointer);
            field.addBlock(new CCFFieldGroupBlock(lastPointer, blockDataLength, recordNum, totalRecordNums, totalRecordNums + recordNum - 1));
            totalRecordNums += recordNum;
            lastPointer += blockDataLength;
        }
        return field;
    }

    /**
     * Rejects negative values, values over the limit and values beyond int range; for example,
     * length 10 with limit 8 throws, while length 8 returns 8.
     */
    private static int checkLength(long length, long limit) {
        if (length < 0 || length > limit || length > Integer.MAX_VALUE) {
            throw new BrokenCCFException("Invalid length in field group header: " + length);
        }
        return (int) length;
    }
}
