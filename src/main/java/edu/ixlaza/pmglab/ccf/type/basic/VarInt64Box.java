/*
 * Holds one signed 64-bit integer written in a variable-length binary form, with conversions to
 * and from Java numbers and decimal text. Every setter widens its input into the single long
 * field, except float and double, which are cast. The getters narrow by Java casts. Text parsing
 * and byte coding are final, and the encoder and decoder pair is inherited from VarIntBox.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ASCIIUtility;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.VarIntCodec;
import edu.ixlaza.pmglab.ccf.type.Box;

/**
 * {@link VarInt64Box}
 * 相应元组中的 <b style="color:red">VarInt64</b>数据类型
 * <p>
 * 采用<b style="color:red">压缩</b>的数据编码方式
 */
public class VarInt64Box extends VarIntBox<Long, VarInt64Box> {

    /**
     * Default 0, the same value init() restores.
     */
    private long value = 0;

    @Override
    public byte byteValue() {
        return (byte) this.value;
    }

    @Override
    public short shortValue() {
        return (short) this.value;
    }

    @Override
    public int intValue() {
        // Keeps the low 32 bits: 4294967297 gives 1.
        return (int) this.value;
    }

    @Override
    public long longValue() {
        return this.value;
    }

    @Override
    public float floatValue() {
        return this.value;
    }

    @Override
    public double doubleValue() {
        return this.value;
    }

    @Override
    public VarInt64Box set(byte value) {
        this.value = value;

        return this;
    }

    @Override
    public VarInt64Box set(short value) {
        this.value = value;

        return this;
    }

    @Override
    public VarInt64Box set(int value) {
        this.value = value;
        return this;
    }

    @Override
    public VarInt64Box set(long value) {
        this.value = value;

        return this;
    }

    @Override
    public VarInt64Box set(float value) {
        // A float outside the long range saturates to Long.MAX_VALUE or Long.MIN_VALUE, and NaN
        // becomes 0.
        this.value = (long) value;

        return this;
    }

    @Override
    public VarInt64Box set(double value) {
        this.value = (long) value;

        return this;
    }

    @Override
    public VarInt64Box newInstance() {
        return new VarInt64Box();
    }

    @Override
    public VarInt64Box init() {
        this.value = 0;

        return this;
    }

    @Override
    public VarInt64Box set(Number value) {
        if (value == null) {
            init();
        } else {
            this.value = value.longValue();
        }

        return this;
    }

    @Override
    public VarInt64Box setValueFrom(Box<?, ?> otherBox) {
        // Another VarInt64Box has its field copied. Any other box must return a Long from get();
        // an Integer there throws ClassCastException even though it would fit.
        if (otherBox.getClass() == VarInt64Box.class) {
            this.value = ((VarInt64Box) otherBox).value;
        } else {
            this.value = (Long) otherBox.get();
        }

        return this;
    }

    @Override
    public Long get() {
        return this.value;
    }

    @Override
    public final VarInt64Box char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        // Null or empty text resets to 0. Long.parseLong throws NumberFormatException for text
        // like "9223372036854775808", which is one past Long.MAX_VALUE.
        this.value = Long.parseLong(chars);
        return this;
    }

    @Override
    public final VarInt64Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = chars.toLong();
        return this;
    }

    // face::encoder and decoder

    @Override
    public final int encodeTo(ByteStream container) {
        // longValue() returns the field unchanged, so the full 64-bit value is written.
        return container.putVarInt64(this.longValue());
    }

    @Override
    public final Bytes encode() {
        return new Bytes(VarIntCodec.encode(value));
    }

    @Override
    public final VarInt64Box decode(Bytes container) {
        // Stores the decoded number through set, so the matching overload decides how it lands in
        // the long field.
        this.set(container.decodeVarInt64());

        return this;
    }

    // face::convertion
    @Override
    public final Bytes toBytes() {
        return new Bytes(ASCIIUtility.toASCII(this.value));
    }
}
