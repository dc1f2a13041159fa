/*
 * Decodes variable-length elements using varint statuses: 0 for an empty payload, -1 for missing,
 * a positive byte count, or a value below -1 for a run of -status - 1 elements. A run reuses the
 * value already decoded instead of reading a payload. The pool method copies from the box just
 * before the run. The array method repeats box.get() from the shared box, which still holds the
 * latest decoded or initialized value. The 4-byte trailer gives the count, and any unread byte is
 * an error.
 */
package edu.ixlaza.pmglab.ccf.type.decoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;
import edu.ixlaza.pmglab.utils.Assert;

public enum SharedDynamicLengthDecoder implements Decoder<Box<?, ?>> {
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

        for (int i = 0; i < num; i++) {
            status = reader.getVarInt32();
            if (status == 0) {
                container.fastGet(offset + i).decode(Bytes.EMPTY);
            } else if (status == -1) {
                container.fastGet(offset + i).init();
            } else if (status > 0) {
                reader.getBytes(wrapper, status);
                container.fastGet(offset + i).decode(wrapper);
            } else {
                // The source is the element just before the run. Every run element takes its value
                // from it through setValueFrom, so no payload is read for them.
                Box<?, ?> lastBox = container.fastGet(offset + i - 1);
                // there are multiple shared elements
                long count = -(long) status - 1;
                // Rejects runs longer than the elements left; for example, count 3 at i = 8 with
                // num 10 fails.
                if (count > num - i) {
                    throw new CCFCodingException("Invalid input length");
                }
                for (int j = 0; j < count; j++) {
                    container.fastGet(offset + i).setValueFrom(lastBox);
                    i++;
                }
                // Undoes the last i++ of the run so the outer loop continues at the first element
                // after it.
                i--;
            }
        }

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

        for (int i = 0; i < num; i++) {
            status = reader.getVarInt32();
            if (status == 0) {
                container[i] = box.decode(Bytes.EMPTY).get();
            } else if (status == -1) {
                container[i] = box.init().get();
            } else if (status > 0) {
                reader.getBytes(wrapper, status);
                container[i] = box.decode(wrapper).get();
            } else {
                // there are multiple shared elements
                long count = -(long) status - 1;
                if (count > num - i) {
                    throw new CCFCodingException("Invalid input length");
                }
                for (int j = 0; j < count; j++) {
                    // Runs only call get(), so the box still holds the value of the last element
                    // set before the run.
                    container[i] = box.get();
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
