/*
 * Base of the column encoders. Subclasses write elements into cache and increment elementNum.
 * Flush appends an int trailer that packs the fixed element length above the low 23 bits, which
 * hold the element count. It then hands out the bytes and clears state for the next block.
 */
package edu.ixlaza.pmglab.ccf.type.encoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;

/**
 * 基本编码器
 *
 */
public abstract class Encoder<T extends Box<?, T>> {
    // 编码缓冲区
    final ByteStream cache = new ByteStream();
    // 循环使用容器
    final Bytes container;
    /**
     * Per-element byte length, 0 for variable-length encoders; limited to 0..511 so it fits in the
     * nine bits above the count.
     */
    final int fixedLength;
    int elementNum = 0;

    /**
     * 默认为共享结构体对象
     *
     * @param fixedLength 定长
     */
    public Encoder(int fixedLength) {
        this(fixedLength, true);
    }

    public Encoder(int fixedLength, boolean share) {
        if (fixedLength > 511 || fixedLength < 0) {
            throw new CCFCodingException("The FixedLengthEncoder requires that the length of each element does not exceed 511 and is not less than 0");
        }

        this.fixedLength = fixedLength;
        // 是否共享结构体对象
        if (share) {
            this.container = new Bytes();
        } else {
            this.container = null;
        }
    }

    public abstract int encode(T value);

    public Bytes flush() {
        // 元素个数校验
        if (this.elementNum >= (1 << 23)) {
            throw new CCFCodingException("The maximum number of elements allowed for the encoder is 8388607");
        }

        // Example: fixedLength 8 and 3 elements give 8 << 23 | 3 = 67108867.
        this.cache.putInt(this.fixedLength << 23 | this.elementNum);

        // 获取实际数据
        Bytes codec;
        if (this.container != null) {
            codec = this.cache.toBytes(this.container);
        } else {
            codec = this.cache.toBytes(true);
        }

        // Count and buffer are cleared only after the bytes are taken, ready for the next block.
        this.elementNum = 0;
        this.cache.clear();

        return codec;
    }

    // 释放实际持有的数据
    public void close() {
        this.elementNum = 0;
        this.cache.close();

        if (this.container != null) {
            this.container.reset();
        }
    }
}
