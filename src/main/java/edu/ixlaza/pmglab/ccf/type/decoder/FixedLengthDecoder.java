/*
 * Decodes a block of elements that each take fixedLength bytes, a size given by the 4-byte trailer
 * that must be between 1 and 511. Fewer records than elements are stored when the first value
 * repeats. The first record fills element 0, the next dupCount elements copy it, and each later
 * element reads its own record in order. One method fills boxes appended to a pool; the other
 * returns a new Object array.
 */
package edu.ixlaza.pmglab.ccf.type.decoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;
import edu.ixlaza.pmglab.utils.Assert;

public enum FixedLengthDecoder implements Decoder<Box<?, ?>> {
    INSTANCE;

    @Override
    public int decodeTo(Bytes cache, LinkedObjectPool<Box<?, ?>> container) {
        if (cache == null || cache.length() == 0) {
            return 0;
        }

        ByteStream reader = cache.toByteStream();
        int flag = Decoder.flag(reader);
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength <= 511 && fixedLength > 0);

        int offset = container.size();
        container.require(num);

        Bytes wrapper = new Bytes();

        if (num > 0) {
            // number of elements that repeat the first value
            int dupCount = num - (cache.length() - 4) / fixedLength;
            // A negative count means more records than elements. A count of num means not even one
            // whole record is stored.
            if (dupCount < 0 || dupCount >= num) {
                throw new CCFCodingException("Invalid input length");
            }

            reader.getBytes(wrapper, fixedLength);
            container.fastGet(offset).decode(wrapper);

            // duplicates
            for (int i = 1; i < 1 + dupCount; i++) {
                // Each duplicate box takes the first box's value through setValueFrom rather than
                // being decoded again.
                container.fastGet(offset + i).setValueFrom(container.fastGet(offset));
            }

            for (int i = dupCount + 1; i < num; i++) {
                reader.getBytes(wrapper, fixedLength);
                container.fastGet(offset + i).decode(wrapper);
            }
        }

        // Integer division drops a partial record, so body bytes that are not a multiple of
        // fixedLength remain unread and are rejected here.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        wrapper.reset();
        reader.close();
        return num;
    }

    @Override
    public Object[] decodeTo(Bytes cache, Box<?, ?> box) {
        if (cache == null || cache.length() == 0) {
            return EmptyArray.OBJECT;
        }

        ByteStream reader = cache.toByteStream();
        int flag = Decoder.flag(reader);
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength <= 511 && fixedLength > 0);

        Object[] container = new Object[num];

        Bytes wrapper = new Bytes();

        if (num > 0) {
            // number of elements that repeat the first value
            int dupCount = num - (cache.length() - 4) / fixedLength;
            if (dupCount < 0 || dupCount >= num) {
                throw new CCFCodingException("Invalid input length");
            }

            reader.getBytes(wrapper, fixedLength);
            container[0] = box.decode(wrapper).get();

            // duplicates
            for (int i = 1; i < 1 + dupCount; i++) {
                // Duplicate slots hold the same reference as slot 0.
                container[i] = container[0];
            }

            for (int i = 1 + dupCount; i < num; i++) {
                reader.getBytes(wrapper, fixedLength);
                container[i] = box.decode(wrapper).get();
            }
        }

        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        wrapper.reset();
        reader.close();
        return container;
    }
}
