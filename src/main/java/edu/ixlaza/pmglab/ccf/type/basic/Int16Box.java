/*
 * Holds one signed 16-bit integer for a tuple field and converts it between Java numbers, decimal
 * text and a fixed two-byte binary form. Every setter writes the single short field, and wider
 * inputs are narrowed by Java casts. The text parsers treat null or empty input as zero.
 * getEncoder and getDecoder return the fixed-length coder pair sized to 2 bytes, while encode,
 * encodeTo and decode do the byte work on this box directly.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ASCIIUtility;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.decoder.FixedLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.ccf.type.encoder.FixedLengthEncoder;

/**
 * {@link Int16Box}
 * 相应元组中的 <b style="color:red">Int16</b>数据类型
 * <p>
 * 采用<b style="color:red">固定长度</b>的数据编码方式
 */
public class Int16Box extends NumberBox<Int16Box> {

    /**
     * Starts at 0, the same value init() restores, so a new box and a reset box read the same.
     */
    private short value = 0;

    @Override
    public Int16Box newInstance() {
        return new Int16Box();
    }

    @Override
    public Int16Box init() {
        this.value = 0;

        return this;
    }

    @Override
    public Int16Box set(Number value) {
        if (value == null) {
            init();
        } else {
            this.value = value.shortValue();
        }

        return this;
    }

    @Override
    public Int16Box setValueFrom(Box<?, ?> otherBox) {
        // Exact class test: another Int16Box has its field copied directly. Any other box must
        // return a Short from get(), or the cast throws ClassCastException, and a null from get()
        // fails on unboxing.
        if (otherBox.getClass() == Int16Box.class) {
            this.value = ((Int16Box) otherBox).value;
        } else {
            this.value = (Short) otherBox.get();
        }

        return this;
    }

    @Override
    public Short get() {
        return value;
    }

    @Override
    public Int16Box char2Object(String chars) {
        // Null and empty text both reset to 0 instead of throwing. Other text goes to
        // Short.parseShort, which throws NumberFormatException for out-of-range text such as
        // "40000".
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = Short.parseShort(chars);
        return this;
    }

    @Override
    public Int16Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        this.value = chars.toShort();
        return this;
    }

    // face::encoder and decoder

    @Override
    public Encoder<Int16Box> getEncoder() {
        // Width 2 matches the short written by encodeTo and encode; a new encoder is built on each
        // call.
        return new FixedLengthEncoder<>(2);
    }

    @Override
    public FixedLengthDecoder getDecoder() {
        return FixedLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        return container.putShort(this.value);
    }

    @Override
    public Bytes encode() {
        // Reuses the inherited scratch stream. Clearing it first keeps bytes from earlier writes
        // out of the result.
        ByteStream container = temps.get().clear();
        container.putShort(this.value);

        return container.toBytes(true);
    }

    @Override
    public Int16Box decode(Bytes container) {
        this.value = container.decodeShort();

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
        return this.value;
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
    public Int16Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public Int16Box set(short value) {
        this.value = value;
        return this;
    }

    @Override
    public Int16Box set(int value) {
        // Keeps the low 16 bits: 70000 becomes 70000 - 65536 = 4464.
        this.value = (short) value;
        return this;
    }

    @Override
    public Int16Box set(long value) {
        this.value = (short) value;
        return this;
    }

    @Override
    public Int16Box set(float value) {
        // The float goes to int first and then to short, so 40000.7f becomes 40000 and then
        // -25536.
        this.value = (short) value;
        return this;
    }

    @Override
    public Int16Box set(double value) {
        this.value = (short) value;
        return this;
    }
}
