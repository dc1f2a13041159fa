/*
 * Holds one signed 32-bit integer for a tuple field and converts it between Java numbers, decimal
 * text and a fixed four-byte binary form. All setters write the single int field, narrowing long,
 * float and double by Java casts. The text parsers treat null or empty input as zero. getEncoder
 * and getDecoder return the fixed-length coder pair sized to 4 bytes, while encode, encodeTo and
 * decode move the value through byte streams directly.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.ASCIIUtility;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.decoder.FixedLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.ccf.type.encoder.FixedLengthEncoder;

/**
 * {@link Int32Box}
 * 相应元组中的 <b style="color:red">Int32</b>数据类型
 * <p>
 * 采用<b style="color:red">固定长度</b>的数据编码方式
 */
public class Int32Box extends NumberBox<Int32Box> {

    /**
     * Default 0 matches what init() restores.
     */
    private int value = 0;

    @Override
    public Int32Box newInstance() {
        return new Int32Box();
    }

    @Override
    public Int32Box init() {
        this.value = 0;

        return this;
    }

    @Override
    public Int32Box set(Number value) {
        if (value == null) {
            init();
        } else {
            this.value = value.intValue();
        }

        return this;
    }

    @Override
    public Int32Box setValueFrom(Box<?, ?> otherBox) {
        // Exact class test: another Int32Box has its field copied. Any other box must return an
        // Integer from get(); a Long or Short there throws ClassCastException even when the number
        // would fit.
        if (otherBox.getClass() == Int32Box.class) {
            this.value = ((Int32Box) otherBox).value;
        } else {
            this.value = (Integer) otherBox.get();
        }

        return this;
    }

    @Override
    public Integer get() {
        return value;
    }

    @Override
    public Int32Box char2Object(String chars) {
        // Null or empty text resets to 0. Integer.parseInt throws NumberFormatException for text
        // like "3000000000" that lies outside the int range.
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = Integer.parseInt(chars);
        return this;
    }

    @Override
    public Int32Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = chars.toInt();
        return this;
    }

    // face::encoder and decoder

    @Override
    public Encoder<Int32Box> getEncoder() {
        // Width 4 matches the int written by putInt; a new encoder is created per call.
        return new FixedLengthEncoder<>(4);
    }

    @Override
    public FixedLengthDecoder getDecoder() {
        return FixedLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        return container.putInt(this.value);
    }

    @Override
    public Bytes encode() {
        // The shared scratch stream is cleared before writing so only this value's bytes end up in
        // the result.
        ByteStream container = temps.get().clear();
        container.putInt(this.value);

        return container.toBytes(true);
    }

    @Override
    public Int32Box decode(Bytes container) {
        this.value = container.decodeInt();

        return this;
    }

    // face::convertion
    @Override
    public Bytes toBytes() {
        return new Bytes(ASCIIUtility.toASCII(value));
    }

    @Override
    public byte byteValue() {
        return (byte) this.value;
    }

    @Override
    public short shortValue() {
        // Keeps the low 16 bits: 70000 gives 4464.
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
    public Int32Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public Int32Box set(short value) {
        this.value = value;
        return this;
    }

    @Override
    public Int32Box set(int value) {
        this.value = value;
        return this;
    }

    @Override
    public Int32Box set(long value) {
        // Keeps the low 32 bits: 4294967297 (2^32 + 1) becomes 1.
        this.value = (int) value;
        return this;
    }

    @Override
    public Int32Box set(float value) {
        // A float outside the int range saturates, so 3e9f becomes 2147483647, and NaN becomes 0.
        this.value = (int) value;
        return this;
    }

    @Override
    public Int32Box set(double value) {
        this.value = (int) value;
        return this;
    }
}
