/*
 * Decodes a block of integers stored as varint deltas, each added to the previous value starting
 * from 0, with the 4-byte trailer giving the count. One method sets the values into boxes appended
 * to a pool. The other sets them one at a time into a shared box and collects its get() results in
 * a new Object array.
 */
package edu.ixlaza.pmglab.ccf.type.decoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.basic.VarIntBox;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;
import edu.ixlaza.pmglab.utils.Assert;

public enum VarIntDecoder implements Decoder<VarIntBox<?, ?>> {
    INSTANCE;

    @Override
    public int decodeTo(Bytes cache, LinkedObjectPool<VarIntBox<?, ?>> container) {
        if (cache == null || cache.length() == 0) {
            return 0;
        }

        ByteStream reader = cache.toByteStream();
        int flag = Decoder.flag(reader);
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength == 0); // fixed length is not supported

        int offset = container.size();
        container.require(num);

        long lastValue = 0;
        long currentValue;

        // lastValue carries the running total between iterations, so each value depends on all
        // earlier ones and the varints must be read in order. Example: deltas 5, 3, 0 give 5, 8,
        // 8. Long addition wraps on overflow.
        for (int i = 0; i < num; i++) {
            // values are stored as deltas from the previous value
            currentValue = lastValue + reader.getVarInt64();

            container.fastGet(offset + i).set(currentValue);

            lastValue = currentValue;
        }

        // Extra bytes after the num-th varint mean the count and the body disagree.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        return num;
    }

    @Override
    public Object[] decodeTo(Bytes cache, VarIntBox<?, ?> box) {
        if (cache == null || cache.length() == 0) {
            return EmptyArray.OBJECT;
        }

        ByteStream reader = cache.toByteStream();
        int flag = Decoder.flag(reader);
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength == 0); // fixed length is not supported

        Object[] container = new Object[num];

        long lastValue = 0;
        long currentValue;

        for (int i = 0; i < num; i++) {
            // values are stored as deltas from the previous value
            currentValue = lastValue + reader.getVarInt64();
            // The result of set is cast to VarIntBox so that get() can read the value just stored.
            container[i] = ((VarIntBox<?, ?>) box.set(currentValue)).get();
            lastValue = currentValue;
        }

        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        return container;
    }
}
