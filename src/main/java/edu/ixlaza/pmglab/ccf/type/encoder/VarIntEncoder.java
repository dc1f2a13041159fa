package edu.ixlaza.pmglab.ccf.type.encoder;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.basic.VarIntBox;

/**
 * Delta-encodes long values as varints, each relative to the previous value, starting from 0 in
 * every block.
 */
public class VarIntEncoder<K, T extends VarIntBox<K, T>> extends Encoder<T> {
    long lastValue = 0;

    public VarIntEncoder() {
        super(0, true);
    }

    public int encode(long currentValue) {
        // Example: 100, 103, 101 are written as 100, 3, -2.
        int length = this.cache.putVarInt64(currentValue - lastValue);
        this.lastValue = currentValue;

        this.elementNum++;
        return length;
    }

    @Override
    public int encode(T value) {
        return encode(value.longValue());
    }

    @Override
    public Bytes flush() {
        try {
            return super.flush();
        } finally {
            // Deltas restart from 0 after each flush, even if the flush throws.
            this.lastValue = 0;
        }
    }
}
