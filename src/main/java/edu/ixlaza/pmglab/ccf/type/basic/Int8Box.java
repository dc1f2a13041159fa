/*
 * Holds one signed 8-bit integer for a tuple field and converts it between Java numbers, decimal
 * text and a single-byte binary form. Each setter writes the one byte field, and every wider input
 * is narrowed by a Java cast. Null or empty text reads as zero. getEncoder and getDecoder give the
 * fixed-length coder pair sized to 1 byte.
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
 * {@link Int8Box}
 * 相应元组中的 <b style="color:red">Int8</b>数据类型
 * <p>
 * 采用<b style="color:red">固定长度</b>的数据编码方式
 */
public class Int8Box extends NumberBox<Int8Box> {

    /**
     * Default 0, the same value init() sets.
     */
    private byte value = 0;

    @Override
    public Int8Box newInstance() {
        return new Int8Box();
    }

    @Override
    public Int8Box init() {
        this.value = 0;

        return this;
    }

    @Override
    public Int8Box set(Number value) {
        if (value == null) {
            init();
        } else {
            this.value = value.byteValue();
        }

        return this;
    }

    @Override
    public Int8Box setValueFrom(Box<?, ?> otherBox) {
        // Another Int8Box has its field copied. Any other box must return a Byte from get(), or
        // the cast throws ClassCastException.
        if (otherBox.getClass() == Int8Box.class) {
            this.value = ((Int8Box) otherBox).value;
        } else {
            this.value = (Byte) otherBox.get();
        }

        return this;
    }

    @Override
    public Byte get() {
        return value;
    }

    @Override
    public Int8Box char2Object(String chars) {
        // Null or empty text resets to 0. Byte.parseByte only accepts -128 to 127, so "200" throws
        // NumberFormatException.
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = Byte.parseByte(chars);
        return this;
    }

    @Override
    public Int8Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = chars.toByte();
        return this;
    }

    // face::encoder and decoder

    @Override
    public Encoder<Int8Box> getEncoder() {
        // Width 1 matches the single byte putByte writes.
        return new FixedLengthEncoder<>(1);
    }

    @Override
    public FixedLengthDecoder getDecoder() {
        return FixedLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        return container.putByte(this.value);
    }

    @Override
    public Bytes encode() {
        // Builds the one-byte result with Bytes.byteToBytes rather than going through the scratch
        // stream used by the wider boxes.
        return Bytes.byteToBytes(this.value);
    }

    @Override
    public Int8Box decode(Bytes container) {
        this.value = container.decodeByte();

        return this;
    }

    // face::convertion
    @Override
    public Bytes toBytes() {
        return new Bytes(ASCIIUtility.toASCII(value));
    }

    @Override
    public byte byteValue() {
        return this.value;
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
    public Int8Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public Int8Box set(short value) {
        // Keeps the low 8 bits: (short) 200 becomes -56.
        this.value = (byte) value;
        return this;
    }

    @Override
    public Int8Box set(int value) {
        this.value = (byte) value;
        return this;
    }

    @Override
    public Int8Box set(long value) {
        this.value = (byte) value;
        return this;
    }

    @Override
    public Int8Box set(float value) {
        // The float is cast to int and then to byte, so 300.7f becomes 300 and then 44.
        this.value = (byte) value;
        return this;
    }

    @Override
    public Int8Box set(double value) {
        // Same two-step narrowing for double: 300.7 becomes 300 and then 300 - 256 = 44.
        this.value = (byte) value;
        return this;
    }
}
