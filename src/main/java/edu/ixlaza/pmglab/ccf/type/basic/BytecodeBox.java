/*
 * Holds raw bytes with null as the missing value. The text and binary forms are the bytes
 * themselves, so char2Object, encode and toBytes pass them through unchanged.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.GenericBox;

/**
 * {@link BytecodeBox}
 * 相应元组中的 <b style="color:red">BYTECODE</b>数据类型: raw bytes, stored as they are.
 */
public class BytecodeBox extends GenericBox<Bytes, BytecodeBox> {
    @Override
    public BytecodeBox newInstance() {
        return new BytecodeBox();
    }

    @Override
    public BytecodeBox char2Object(String chars) {
        if (chars == null) {
            return init();
        }

        // Unlike most boxes, empty text gives an empty, non-null value rather than init().
        this.value = new Bytes(chars);
        return this;
    }

    @Override
    public BytecodeBox char2Object(Bytes chars, boolean detach) {
        if (chars == null) {
            return init();
        }

        // Without detach the box keeps the caller's bytes, so the caller must leave them unchanged
        // while the value is held.
        this.value = detach ? chars.detach() : chars;
        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // A missing value writes nothing and returns 0, the same as an empty value, so decode()
        // turns both into Bytes.EMPTY.
        if (this.value == null) {
            return 0;
        }

        return container.write(this.value);
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        return this.value;
    }

    /**
     * Decoders reuse the given bytes for the next value, so they are copied.
     */
    @Override
    public BytecodeBox decode(Bytes container) {
        this.value = container.length() == 0 ? Bytes.EMPTY : container.detach();
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        return this.value;
    }
}
