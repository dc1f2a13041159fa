/*
 * Packs booleans into bytes, most significant bit first, eight per byte. On flush it pads the last
 * partial byte and lets the base encoder append its element-count trailer.
 */
package edu.ixlaza.pmglab.ccf.type.encoder;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.basic.BooleanBox;

public class BooleanEncoder extends Encoder<BooleanBox> {
    int code = 0;
    int index = 0;

    public BooleanEncoder() {
        super(0, true);
    }

    /**
     * Shifts the bit into code. The eighth bit emits the finished byte and returns 1; any other
     * call returns 0 bytes written.
     */
    public int encode(boolean value) {
        if (value) {
            this.code = this.code << 1 | 1;
        } else {
            this.code = this.code << 1;
        }

        this.index++;
        this.elementNum++;
        if (this.index == 8) {
            this.cache.write(this.code);

            this.index = 0;
            this.code = 0;
            return 1;
        }

        return 0;
    }

    @Override
    public int encode(BooleanBox value) {
        return encode(value.booleanValue());
    }

    @Override
    public Bytes flush() {
        if (this.index != 0) {
            // Left-aligns the remaining bits and zero-fills the rest: three bits 1,0,1 give code
            // 5, shifted left by 5 to 160.
            this.cache.putByte((byte) (this.code << 8 - this.index));
        }

        try {
            return super.flush();
        } finally {
            this.index = 0;
            this.code = 0;
        }
    }
}
