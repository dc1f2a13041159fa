/*
 * Decodes a block of variable-length elements, each led by a signed varint status, with the 4-byte
 * trailer giving the count. Status 0 decodes an empty payload, and -1 initializes the element as
 * missing. A positive status reads that many payload bytes. Any value below -1 starts a run of
 * -status - 1 elements that repeat the element before the run. One method decodes into boxes
 * appended to a pool; the other decodes through one reused box and fills a new Object array with
 * its get() results.
 */
package edu.ixlaza.pmglab.ccf.type.decoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;
import edu.ixlaza.pmglab.utils.Assert;

public enum DynamicLengthDecoder implements Decoder<Box<?, ?>> {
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
        Assert.that(fixedLength == 0); // fixed length is not supported

        int offset = container.size();
        container.require(num);

        Bytes wrapper = new Bytes();
        int status;

        // Holds the status of the latest element outside a run. It starts at -1, so a run at the
        // very start yields missing elements. Runs do not change it, so two runs in a row repeat
        // the same element.
        int last = -1;

        for (int i = 0; i < num; i++) {
            status = reader.getVarInt32();
            if (status == 0) {
                container.fastGet(offset + i).decode(Bytes.EMPTY);
                last = status;
            } else if (status == -1) {
                container.fastGet(offset + i).init();
                last = status;
            } else if (status > 0) {
                reader.getBytes(wrapper, status);
                container.fastGet(offset + i).decode(wrapper);
                last = status;
            } else {
                // there are multiple shared elements
                long count = -(long) status - 1;
                // A run may not go past the end: with num = 5 and i = 3, at most 2 elements
                // remain.
                if (count > num - i) {
                    throw new CCFCodingException("Invalid input length");
                }
                for (int j = 0; j < count; j++) {
                    // Each run element repeats the element before the run: missing, empty, or the
                    // payload still held in wrapper, decoded again.
                    if (last == -1) {
                        container.fastGet(offset + i).init();
                    } else {
                        container.fastGet(offset + i).decode(last == 0 ? Bytes.EMPTY : wrapper);
                    }
                    i++;
                }
                // The inner loop left i just past the run; stepping back once lets the outer i++
                // land there. Example: num 4, statuses 2 (two bytes) then -4: element 0 is
                // decoded, the run fills 1 to 3, i ends at 4, drops to 3, and the outer loop
                // stops.
                i--;
            }
        }

        // Leftover bytes before the trailer mean the statuses and payloads did not add up to the
        // count.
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
        Assert.that(fixedLength == 0); // fixed length is not supported

        Object[] container = new Object[num];

        Bytes wrapper = new Bytes();
        int status;

        int last = -1;

        for (int i = 0; i < num; i++) {
            status = reader.getVarInt32();
            if (status == 0) {
                container[i] = box.decode(Bytes.EMPTY).get();
                last = status;
            } else if (status == -1) {
                container[i] = box.init().get();
                last = status;
            } else if (status > 0) {
                reader.getBytes(wrapper, status);
                container[i] = box.decode(wrapper).get();
                last = status;
            } else {
                // there are multiple shared elements
                long count = -(long) status - 1;
                if (count > num - i) {
                    throw new CCFCodingException("Invalid input length");
                }
                for (int j = 0; j < count; j++) {
                    // Same run rule as the pool method: a missing value, an empty value, or the
                    // last payload decoded again through the shared box.
                    container[i] = last == -1 ? box.init().get() : box.decode(last == 0 ? Bytes.EMPTY : wrapper).get();
                    i++;
                }
                i--;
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
