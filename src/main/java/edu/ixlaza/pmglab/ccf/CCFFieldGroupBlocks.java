/*
 * Collects the block descriptors of one field group in order and answers questions about them:
 * total records, total bytes, and which block holds a given record index.
 * getBlockIndexByRecordIndex relies on the blocks being stored with ascending, non-overlapping
 * record ranges. saveTo writes the group's metadata, copies the raw block bytes out of a source
 * stream as one contiguous run, and appends an index with each block's record count and length.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.exception.BrokenCCFException;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.ValueUtils;
import edu.ixlaza.pmglab.unifyIO.FileStream;

import java.io.IOException;
import java.util.Iterator;

/**
 * 字段组的块
 *
 */
public class CCFFieldGroupBlocks implements Iterable<CCFFieldGroupBlock> {
    final CCFFieldGroupMeta fieldGroup;
    final BaseArray<CCFFieldGroupBlock> blocks;

    CCFFieldGroupBlocks(CCFFieldGroupMeta fieldGroup) {
        this.blocks = new Array<>();
        this.fieldGroup = fieldGroup;
    }

    public CCFFieldGroupBlock getBlock(int index) {
        return blocks.get(index);
    }

    public FieldType getFieldType(String fieldName) {
        return fieldGroup.getFieldType(fieldName);
    }

    /**
     * 获取字段组名称
     *
     * @return 字段组名称
     */
    public String getFieldGroupName() {
        return fieldGroup.getFieldGroupName();
    }

    /**
     * 获取字段组
     *
     * @return 字段组对象
     */
    public CCFFieldGroupMeta getFieldGroup() {
        return fieldGroup;
    }

    public int numOfFields() {
        return fieldGroup.numOfFields();
    }

    void addBlock(CCFFieldGroupBlock block) {
        blocks.add(block);
    }

    public int numOfBlocks() {
        return blocks.size();
    }

    /**
     * 获取所有块的数据长度
     *
     * @return 数据块的数据长度
     */
    public long lengthOfBlockData() {
        // Summed as a long, because many int block lengths together can exceed the int range.
        long totalBlockDataLength = 0;

        for (CCFFieldGroupBlock block : blocks) {
            totalBlockDataLength += block.getBlockDataLength();
        }
        return totalBlockDataLength;
    }

    /**
     * 获取所有的记录总数
     *
     * @return 记录总数
     */
    public long numOfRecords() {
        long recordNums = 0;

        for (CCFFieldGroupBlock block : blocks) {
            recordNums += block.numOfRecords();
        }
        return recordNums;
    }

    @Override
    public Iterator<CCFFieldGroupBlock> iterator() {
        return blocks.iterator();
    }

    /**
     * startBlockIndex is a hint, with -1 meaning none. If the hinted block holds the record, its
     * index is returned at once; otherwise the search is limited to the side of the hint where the
     * record must lie. A record index held by no block raises BrokenCCFException.
     */
    public int getBlockIndexByRecordIndex(final long recordIndex, final int startBlockIndex) {
        int minBlockIndex;
        int maxBlockIndex;

        if (startBlockIndex == -1) {
            minBlockIndex = 0;
            maxBlockIndex = blocks.size() - 1;
        } else {
            if (blocks.get(startBlockIndex).recordIndex.start() > recordIndex) {
                minBlockIndex = 0;
                maxBlockIndex = startBlockIndex - 1;
            } else if (blocks.get(startBlockIndex).recordIndex.end() >= recordIndex) {
                return startBlockIndex;
            } else {
                minBlockIndex = startBlockIndex + 1;
                maxBlockIndex = blocks.size() - 1;
            }
        }

        // 二分查找的初始中点，按首块的记录数估计
        int middlePoint = (int) Math.min(recordIndex / blocks.get(0).numOfRecords(), blocks.size() - 1);
        // The first probe is a guess based on the first block's size. With 100 records per block
        // and recordIndex 250, middlePoint starts at 2, and a block covering 200 to 299 is
        // returned in one step; after that, each probe halves the window.
        CCFFieldGroupBlock middleBlock;
        
        // 二分查找
        while (minBlockIndex <= maxBlockIndex) {
            // 获取中点
            middleBlock = blocks.get(middlePoint);

            if (middleBlock.getMinRecordIndex() > recordIndex) {
                // middleRecord > index -> 必然在左边
                maxBlockIndex = middlePoint - 1;
                // 取出左边的中点
                middlePoint = (minBlockIndex + maxBlockIndex) / 2;
            } else {
                if (middleBlock.getMaxRecordIndex() >= recordIndex) {
                    // 如果找到了数据则进行返回
                    return middlePoint;
                } else {
                    // 如果没找到
                    // middleRecord < index -> 必然在右边
                    minBlockIndex = middlePoint + 1;
                    // 取出右边的中点
                    middlePoint = (minBlockIndex + maxBlockIndex) / 2;
                }
            }
        }

        throw new BrokenCCFException();
    }

    /**
     * Output layout: the CCFType.VALUE marker byte, the encoded metadata length and bytes, the
     * total block data size, the index size, then the block data, then the index.
     */
    public void saveTo(FileStream source, FileStream outputFileStream) throws IOException {
        // 写入类型标记
        outputFileStream.write((byte) CCFType.VALUE.ordinal());
        // 写入字段组信息
        ByteCode fieldGroupMetaEncoded = fieldGroup.encode();
        outputFileStream.write(ValueUtils.ValueEncoder.dynamicLengthEncode(fieldGroupMetaEncoded.length()));
        outputFileStream.write(fieldGroupMetaEncoded);

        // 写入块数据的总大小
        long blockDataTotalSize = lengthOfBlockData();
        outputFileStream.write(ValueUtils.ValueEncoder.dynamicLengthEncode(blockDataTotalSize));

        // With no blocks, only an index size of zero follows and no data is copied.
        if (blocks.size() > 0) {
            VolumeByteStream cache = new VolumeByteStream();

            for (CCFFieldGroupBlock block : this) {
                block.encodeTo(cache);
            }

            // 写入索引大小
            outputFileStream.write(ValueUtils.ValueEncoder.dynamicLengthEncode(cache.size()));
            // Copies blockDataTotalSize bytes starting at the first block's seek, so the blocks
            // must lie back to back in source in this order.
            source.writeTo(getBlock(0).getBlockSeek(), blockDataTotalSize, outputFileStream.getChannel());
            outputFileStream.write(cache.getCache(), 0, cache.size());
            cache.close();
        } else {
            // 写入索引大小
            outputFileStream.write(ValueUtils.ValueEncoder.dynamicLengthEncode(0L));
        }
    }
}
