/*
 * Holds one signed 32-bit integer that is written in a variable-length binary form, with the same
 * number and text conversions as the fixed-width boxes. Setters store into the single int field
 * and narrow wider inputs by Java casts. The parsing and coding methods are final, so subclasses
 * keep this text and wire handling. The encoder and decoder pair is inherited from VarIntBox.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ASCIIUtility;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.VarIntCodec;
import edu.ixlaza.pmglab.ccf.type.Box;

/**
 * {@link VarInt32Box}
 * 相应元组中的 <b style="color:red">VarInt32</b>数据类型
 * <p>
 * 采用<b style="color:red">压缩</b>的数据编码方式
 */
public class VarInt32Box extends VarIntBox<Integer, VarInt32Box> {

    /**
     * Default 0, the value init() restores.
     */
    private int value = 0;

    // face::type convertion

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
        return this.value;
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
    public VarInt32Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public VarInt32Box set(short value) {
        this.value = value;
        return this;
    }

    @Override
    public VarInt32Box set(int value) {
        this.value = value;
        return this;
    }

    @Override
    public VarInt32Box set(long value) {
        // Keeps the low 32 bits: 4294967297 becomes 1.
        this.value = (int) value;
        return this;
    }

    @Override
    public VarInt32Box set(float value) {
        // A float beyond the int range saturates, so 3e9f becomes 2147483647, and NaN becomes 0.
        this.value = (int) value;
        return this;
    }

    @Override
    public VarInt32Box set(double value) {
        this.value = (int) value;
        return this;
    }

    @Override
    public VarInt32Box newInstance() {
        return new VarInt32Box();
    }

    @Override
    public VarInt32Box init() {
        this.value = 0;

        return this;
    }

    @Override
    public VarInt32Box set(Number value) {
        if (value == null) {
            init();
        } else {
            this.value = value.intValue();
        }

        return this;
    }

    @Override
    public VarInt32Box setValueFrom(Box<?, ?> otherBox) {
        // Another VarInt32Box has its field copied. Any other box must return an Integer from
        // get(), or the cast throws ClassCastException.
        if (otherBox.getClass() == VarInt32Box.class) {
            this.value = ((VarInt32Box) otherBox).value;
        } else {
            this.value = (Integer) otherBox.get();
        }

        return this;
    }

    @Override
    public Integer get() {
        return this.value;
    }

    @Override
    public final VarInt32Box char2Object(String chars) {
        // Null or empty text resets to 0. Integer.parseInt throws NumberFormatException on text
        // that is not numeric or is outside the int range.
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = Integer.parseInt(chars);
        return this;
    }

    @Override
    public final VarInt32Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = chars.toInt();
        return this;
    }

    // face::encoder and decoder

    @Override
    public final int encodeTo(ByteStream container) {
        // Writes the variable-length form into the caller's stream and returns the count
        // putVarInt32 reports. encode below builds a separate Bytes through VarIntCodec instead.
        return container.putVarInt32(this.value);
    }

    @Override
    public final Bytes encode() {
        return new Bytes(VarIntCodec.encode(value));
    }

    @Override
    public final VarInt32Box decode(Bytes container) {
        // Stores the decoded number through set, so the matching set overload decides how it lands
        // in the int field.
        this.set(container.decodeVarInt32());

        return this;
    }

    // face::convertion
    @Override
    public final Bytes toBytes() {
        // Gives the textual form of the number, unlike encode, which gives the compact binary
        // form.
        return new Bytes(ASCIIUtility.toASCII(this.value));
    }
}
