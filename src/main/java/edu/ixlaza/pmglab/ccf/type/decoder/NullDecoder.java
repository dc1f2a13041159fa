/*
 * Decodes a block whose elements are all missing: the input holds only the 4-byte trailer, which
 * gives the count. One method initializes each of num boxes appended to a pool. The other
 * initializes one box and fills a new Object array with its get() result.
 */
package edu.ixlaza.pmglab.ccf.type.decoder;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;
import edu.ixlaza.pmglab.utils.Assert;

public enum NullDecoder implements Decoder<Box<?, ?>> {
    INSTANCE;

    @Override
    public int decodeTo(Bytes cache, LinkedObjectPool<Box<?, ?>> container) {
        if (cache == null || cache.length() == 0) {
            return 0;
        }

        // A non-empty input must be exactly the trailer; null or empty input already returned no
        // elements above.
        if (cache.length() != 4) {
            // there is no additional data for null records
            throw new CCFCodingException("Invalid input length");
        }

        int flag = Decoder.flag(cache.toByteStream());
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength == 0); // fixed length is not supported

        int offset = container.size();
        container.require(num);

        // Elements go after the ones already in the pool, starting at offset.
        for (int i = 0; i < num; i++) {
            container.fastGet(offset + i).init();
        }

        return num;
    }

    @Override
    public Object[] decodeTo(Bytes cache, Box<?, ?> box) {
        if (cache == null || cache.length() == 0) {
            return EmptyArray.OBJECT;
        }

        if (cache.length() != 4) {
            // there is no additional data for null records
            throw new CCFCodingException("Invalid input length");
        }

        int flag = Decoder.flag(cache.toByteStream());
        int num = Decoder.length(flag);
        int fixedLength = Decoder.fixedLength(flag);
        Assert.that(fixedLength == 0); // fixed length is not supported

        // init() runs once, and every slot then takes box.get() from that same initialized state.
        box.init();

        Object[] returns = new Object[num];
        for (int i = 0; i < num; i++) {
            returns[i] = box.get();
        }

        return returns;
    }
}
