package edu.ixlaza.pmglab.ccf.type.encoder;

import edu.ixlaza.pmglab.ccf.type.Box;

/**
 * Counts elements without writing any bytes, so flush yields only the base trailer.
 */
public class NullEncoder<T extends Box<?, T>> extends Encoder<T>{
    public NullEncoder() {
        super(0);
    }

    @Override
    public int encode(T value) {
        elementNum++;
        return 0;
    }
}
