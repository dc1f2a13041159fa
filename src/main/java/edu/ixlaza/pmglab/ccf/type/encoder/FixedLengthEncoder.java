/*
 * Encodes elements that must each be exactly fixedLength bytes. On flush it drops the leading
 * elements that repeat the first one byte for byte.
 */
package edu.ixlaza.pmglab.ccf.type.encoder;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;

/**
 * 等长编码器
 *
 */
public class FixedLengthEncoder<T extends Box<?, T>> extends Encoder<T> {
    public FixedLengthEncoder(int fixedLength) {
        super(fixedLength);

        // Tightens the base range: a length of 0 passes the base check but is rejected here.
        if (fixedLength > 511 || fixedLength < 1) {
            throw new CCFCodingException("The FixedLengthEncoder requires that the length of each element does not exceed 511 and is not less than 1");
        }
    }

    @Override
    public int encode(T value) {
        int length = value.encodeTo(this.cache);

        // Rejects any value whose encoding is not exactly fixedLength bytes.
        if (length != this.fixedLength) {
            throw new CCFCodingException("Invalid input length");
        }

        this.elementNum++;

        return length;
    }

    @Override
    public Bytes flush() {
        // 元素个数校验
        if (this.elementNum >= (1 << 23)) {
            throw new CCFCodingException("The maximum number of elements allowed for the encoder is 8388607");
        }

        // 判断内存数据是否是重复的
        int count = 0;
        // count is how many elements directly after the first equal it byte for byte; the scan
        // stops at the first element that differs.
        if (this.elementNum > 0) {
            byte[] codes = this.cache.bytes();
            int index = this.fixedLength;
            for (int i = 1; i < this.elementNum; i++) {
                int equality = 0;

                for (int j = 0; j < this.fixedLength; j++) {
                    if (codes[j] != codes[index++]) {
                        break;
                    }

                    equality++;
                }

                if (equality == this.fixedLength) {
                    count++;
                } else {
                    break;
                }
            }
        }

        // The trailer keeps the full elementNum, including the elements trimmed below.
        this.cache.putInt(this.fixedLength << 23 | this.elementNum);

        // 获取实际数据
        Bytes codec;
        if (this.container != null) {
            codec = this.cache.toBytes(this.container);
        } else {
            codec = this.cache.toBytes(true);
        }

        this.elementNum = 0;
        this.cache.clear();

        // 剪枝开头的重复数据
        if (count > 0) {
            int off = count * this.fixedLength;
            codec.reset(codec.offset() + off, codec.length() - off);
        }

        return codec;
    }
}
