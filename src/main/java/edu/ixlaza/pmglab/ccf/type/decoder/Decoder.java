package edu.ixlaza.pmglab.ccf.type.decoder;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;

public interface Decoder<T extends Box<?, ?>> {
    /**
     * get the meta info of CCF (last four bytes)
     *
     * @param reader bit stream reader holding the whole byte buffer
     * @return a 32-bit integer encoding the meta info
     */
    static int flag(ByteStream reader) {
        // Reads the trailer, rewinds, then pulls the write position back by four so that
        // rRemaining() covers only the payload.
        reader.rSeek(reader.rRemaining() - 4);
        int flag = reader.getInt();
        reader.rSeek(0);
        reader.wSeek(reader.wTell() - 4);

        return flag;
    }

    static int length(int flag) {
        // The low 23 bits hold the element count, up to 8,388,607.
        return flag & ((1 << 23) - 1);
    }

    static int fixedLength(int flag) {
        // Bits 23 to 31 hold the fixed width, 0 to 511. For example, (3 << 23) | 10 means 10
        // elements of 3 bytes.
        return (flag >> 23) & ((1 << 9) - 1);
    }

    int decodeTo(Bytes cache, LinkedObjectPool<T> container);

    Object[] decodeTo(Bytes cache, T box);
}
