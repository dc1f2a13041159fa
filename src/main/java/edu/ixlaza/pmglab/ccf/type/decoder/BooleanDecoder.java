/*
 * Decodes a block of booleans packed one per bit, most significant bit first and eight to a byte,
 * followed by the 4-byte trailer that Decoder.flag reads to get the element count. One method
 * writes the values into boxes appended to a pool. The other returns them as a new Object array.
 * Both read the trailer, walk the bits in order and reject any byte left unread.
 */
package edu.ixlaza.pmglab.ccf.type.decoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.basic.BooleanBox;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;
import edu.ixlaza.pmglab.utils.Assert;

public enum BooleanDecoder implements Decoder<BooleanBox> {
    INSTANCE;

    @Override
    public int decodeTo(Bytes cache, LinkedObjectPool<BooleanBox> container) {
        if (cache == null || cache.length() == 0) {
            return 0;
        }

        ByteStream reader = cache.toByteStream();
        int flag = Decoder.flag(reader);
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength == 0); // fixed length is not supported

        // New values go after the elements already in the pool, at offset through offset + num -
        // 1. The return value is num, not the pool size.
        int offset = container.size();
        container.require(num);

        if (num > 0) {
            int code = reader.getByte();
            int index = 0;

            for (int i = 0; i < num; i++) {
                // Bit 7 holds the first value of each byte. For i = 10, i & 7 is 2, so bitIndex is
                // 5, the third bit of the second byte.
                int bitIndex = 7 - (i & 7);

                container.fastGet(offset + i).set(((code >> bitIndex) & 1) == 1);

                // A new byte is read only when another value follows, so num = 8 reads one byte
                // and num = 9 reads two. Any extra byte stays unread and fails the check below.
                if (++index == 8 && i != num - 1) {
                    code = reader.getByte();

                    index = 0;
                }
            }
        }

        // A data byte when num is 0, or more than ceil(num / 8) bytes, ends up here as an error.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        return num;
    }

    @Override
    public Object[] decodeTo(Bytes cache, BooleanBox box) {
        if (cache == null || cache.length() == 0) {
            return EmptyArray.OBJECT;
        }

        ByteStream reader = cache.toByteStream();
        int flag = Decoder.flag(reader);
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength == 0); // fixed length is not supported

        Object[] container = new Object[num];

        if (num > 0) {
            int code = reader.getByte();
            int index = 0;

            for (int i = 0; i < num; i++) {
                int bitIndex = 7 - (i & 7);

                container[i] = ((code >> bitIndex) & 1) == 1;

                if (++index == 8 && i != num - 1) {
                    code = reader.getByte();

                    index = 0;
                }
            }
        }

        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        return container;
    }
}
