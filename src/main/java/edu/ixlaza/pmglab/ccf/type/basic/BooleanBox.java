/*
 * Holds a primitive boolean that is never missing, parses text with Boolean.parseBoolean and codes
 * one value in one byte when encoded alone. Columns use the boolean encoder and decoder, not the
 * length-prefixed default of Box.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.decoder.BooleanDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.BooleanEncoder;

/**
 * {@link BooleanBox}
 * 相应元组中的 <b style="color:red">BOOL</b>数据类型
 * <p>
 * A column packs eight values per byte; false is the initial value.
 */
public class BooleanBox extends Box<Boolean, BooleanBox> {
    /**
     * Being primitive, false serves as both the initial value and what a null Boolean becomes in
     * set(Boolean).
     */
    private boolean value = false;

    @Override
    public BooleanBox newInstance() {
        return new BooleanBox();
    }

    @Override
    public BooleanBox init() {
        this.value = false;
        return this;
    }

    @Override
    public BooleanBox set(Boolean value) {
        this.value = value != null && value;
        return this;
    }

    public BooleanBox set(boolean value) {
        this.value = value;
        return this;
    }

    public boolean booleanValue() {
        return this.value;
    }

    @Override
    public Boolean get() {
        return this.value;
    }

    @Override
    public boolean isNull() {
        // Always false, so an encoder never writes a missing entry for this type; an unset box
        // encodes as false.
        return false;
    }

    @Override
    public BooleanBox setValueFrom(Box<?, ?> otherBox) {
        // A BooleanBox source is copied without boxing. Any other box must return a Boolean or
        // null from get(), or the cast throws ClassCastException.
        if (otherBox instanceof BooleanBox) {
            this.value = ((BooleanBox) otherBox).value;
        } else {
            set((Boolean) otherBox.get());
        }

        return this;
    }

    @Override
    public BooleanBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        // parseBoolean gives true only for "true" in any letter case, so "1", "yes" or "T" all
        // give false.
        this.value = Boolean.parseBoolean(chars);
        return this;
    }

    @Override
    public BooleanBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        return char2Object(chars.toString());
    }

    @Override
    public int encodeTo(ByteStream container) {
        // Writes straight into the container instead of going through the scratch stream that
        // encode() uses.
        return container.putBoolean(this.value);
    }

    @Override
    public Bytes encode() {
        ByteStream container = temps.get().clear();
        container.putBoolean(this.value);
        return container.toBytes(true);
    }

    @Override
    public BooleanBox decode(Bytes container) {
        // Empty bytes read as false. Otherwise only the first byte counts, and any nonzero byte,
        // e.g. 1 or -1, gives true.
        this.value = container.length() > 0 && container.decodeByte() != 0;
        return this;
    }

    @Override
    public Bytes toBytes() {
        return new Bytes(Boolean.toString(this.value));
    }

    @Override
    public BooleanEncoder getEncoder() {
        return new BooleanEncoder();
    }

    @Override
    public BooleanDecoder getDecoder() {
        return BooleanDecoder.INSTANCE;
    }
}
