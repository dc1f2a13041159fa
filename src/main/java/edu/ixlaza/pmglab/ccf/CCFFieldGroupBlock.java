/*
 * Describes one stored block of a field group: where its bytes start, how long they are, how many
 * records it holds and the inclusive range of record indices it covers. The public constructor
 * asserts a non-negative position and range and at least one record. FAKE_BLOCK is a zero-length
 * placeholder whose range is -1 to -1. encodeTo serializes only the record count and the data
 * length.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

/**
 * 字段组的块描述
 *
 */
public final class CCFFieldGroupBlock {
    /**
     * 所在的输入流的下标
     */
    final long blockSeek;
    /**
     * Byte length of the block's data.
     */
    final int blockDataLength;
    final int recordNums;
    /**
     * Inclusive at both ends: a block covering records 100 to 199 has start 100 and end 199.
     */
    final Interval<Long> recordIndex;

    /**
     * 伪块，仅用作占位符
     */
    static final CCFFieldGroupBlock FAKE_BLOCK = new CCFFieldGroupBlock();

    private CCFFieldGroupBlock() {
        this.blockSeek = 0;
        this.blockDataLength = 0;
        this.recordNums = 0;
        // With -1 at both ends, contains matches no non-negative record index.
        this.recordIndex = new Interval<>(-1L, -1L);
    }

    /**
     * 字段组的块描述
     *
     * @param blockSeek      块数据在文件中的偏移位置
     * @param blockDataLength 块数据的长度
     * @param recordNums      块中记录的总数
     */
    public CCFFieldGroupBlock(long blockSeek, int blockDataLength, int recordNums, long minRecordIndex, long maxRecordIndex) {
        Assert.that(blockSeek >= 0);
        Assert.that(recordNums > 0);
        Assert.that(minRecordIndex >= 0);
        Assert.that(maxRecordIndex >= 0);

        this.blockSeek = blockSeek;
        this.blockDataLength = blockDataLength;
        this.recordNums = recordNums;
        this.recordIndex = new Interval<>(minRecordIndex, maxRecordIndex);
    }

    /**
     * 是否含有该下标
     *
     * @param blockIndex 记录下标
     * @return 是否含有该下标
     */
    public boolean contains(long blockIndex) {
        // Both ends are inclusive, so for range 100 to 199, 199 is contained and 200 is not.
        return recordIndex.start() <= blockIndex && recordIndex.end() >= blockIndex;
    }

    /**
     * 获取块偏移位
     *
     * @return 块偏移位
     */
    public long getBlockSeek() {
        return this.blockSeek;
    }

    /**
     * 获取块数据长度
     *
     * @return 块数据长度
     */
    public int getBlockDataLength() {
        return this.blockDataLength;
    }

    /**
     * 获取块记录数
     *
     * @return 块记录数
     */
    public int numOfRecords() {
        return this.recordNums;
    }

    public long getMinRecordIndex() {
        return recordIndex.start();
    }

    public long getMaxRecordIndex() {
        return recordIndex.end();
    }

    public Interval<Long> getRecordIndex() {
        return this.recordIndex;
    }

    public boolean isFakeBlock(CCFFieldGroupBlock block) {
        // Compares the argument by identity with the shared placeholder; the receiver is not
        // examined.
        return block == FAKE_BLOCK;
    }

    /**
     * 将区块信息写入到指定的缓存中
     *
     * @param cache 写入信息的缓冲区
     * @return 写入的字节数
     */
    public int encodeTo(VolumeByteStream cache) {
        // 第一行为块中的数据量
        // 第二行为块的大小
        ByteCode recordNumMark = new ByteCode(ValueUtils.ValueEncoder.dynamicLengthEncode(numOfRecords()));
        // Each value is written with the variable-length encoding, and neither the seek position
        // nor the record range is written.
        ByteCode blockDataLengthMark = new ByteCode(ValueUtils.ValueEncoder.dynamicLengthEncode(getBlockDataLength()));

        // 写入主索引
        cache.writeSafety(recordNumMark);
        cache.writeSafety(blockDataLengthMark);
        // Sum of the two encoded lengths, which grows with the size of the count and the length.
        return recordNumMark.length() + blockDataLengthMark.length();
    }
}
