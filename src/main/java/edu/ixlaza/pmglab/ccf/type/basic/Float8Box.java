/*
 * Holds a float with NaN as missing and stores it in one byte as a code in hundredths, built by
 * toByte and read back by decode(byte). Columns use a fixed-length encoder of width 1. Between
 * encodes the box keeps the full float, so rounding and clamping happen only in the coding. Text
 * and the numeric views work as for the other float boxes.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.decoder.FixedLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.ccf.type.encoder.FixedLengthEncoder;

/**
 * {@link Float8Box}
 * 相应元组中的 <b style="color:red">Float8</b>(单字节浮点)数据类型
 * <p>
 * One byte per value: the value rounded to two decimals in [-1.26, 1.26]; 127 and -127 stand for
 * the infinities (and saturate larger values), -128 for NaN, the missing value.
 */
public class Float8Box extends NumberBox<Float8Box> {
    /**
     * Three reserved codes. Every other byte from -126 to 126 is the value times 100.
     */
    private static final byte NAN = -128;
    private static final byte NEGATIVE_INFINITY = -127;
    private static final byte POSITIVE_INFINITY = 127;

    private float value = Float.NaN;

    @Override
    public Float8Box newInstance() {
        return new Float8Box();
    }

    @Override
    public Float8Box init() {
        this.value = Float.NaN;
        return this;
    }

    @Override
    public Float8Box set(Number value) {
        if (value == null) {
            init();
        } else {
            this.value = value.floatValue();
        }

        return this;
    }

    @Override
    public Float8Box setValueFrom(Box<?, ?> otherBox) {
        if (otherBox instanceof NumberBox) {
            this.value = ((NumberBox<?>) otherBox).floatValue();
        } else {
            set((Number) otherBox.get());
        }

        return this;
    }

    @Override
    public Float get() {
        return this.value;
    }

    @Override
    public Float8Box char2Object(String chars) {
        if (chars == null || chars.length() == 0 || isMissing(chars)) {
            return init();
        }

        this.value = Float.parseFloat(chars);
        return this;
    }

    @Override
    public Float8Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        return char2Object(chars.toString());
    }

    @Override
    public Encoder<Float8Box> getEncoder() {
        return new FixedLengthEncoder<>(1);
    }

    @Override
    public FixedLengthDecoder getDecoder() {
        return FixedLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // Codes through toByte, so 0.456 goes into the container as 46 while the box itself still
        // holds 0.456.
        return container.putByte(toByte(this.value));
    }

    @Override
    public Bytes encode() {
        ByteStream container = temps.get().clear();
        container.putByte(toByte(this.value));
        return container.toBytes(true);
    }

    @Override
    public Float8Box decode(Bytes container) {
        // Reads a single byte and leaves the mapping to decode(byte).
        return decode(container.decodeByte());
    }

    /**
     * Takes the value from its one-byte code.
     */
    public Float8Box decode(byte code) {
        // NAN is checked first, then the infinities, and any other code is divided by 100, e.g.
        // -50 gives -0.5 and 126 gives 1.26.
        if (code == NAN) {
            this.value = Float.NaN;
        } else if (code == POSITIVE_INFINITY) {
            this.value = Float.POSITIVE_INFINITY;
        } else if (code == NEGATIVE_INFINITY) {
            this.value = Float.NEGATIVE_INFINITY;
        } else {
            this.value = code / 100f;
        }

        return this;
    }

    /**
     * For example, 0.456 gives 46, read back as 0.46.
     */
    static byte toByte(float value) {
        // Math.round(NaN) is 0, so NaN is tested first
        if (Float.isNaN(value)) {
            return NAN;
        }

        // Infinite inputs stay infinite after the multiply, and Math.round turns them into
        // Integer.MAX_VALUE or MIN_VALUE, so the clamps below catch them.
        int code = Math.round(value * 100);
        // Clamping at 127 means any value of 1.27 or more, e.g. 1.3 with code 130, reads back as
        // positive infinity. Likewise -1.27 or less reads back as negative infinity, and no number
        // ever codes to -128, so that code stays NaN.
        if (code >= POSITIVE_INFINITY) {
            return POSITIVE_INFINITY;
        } else if (code <= NEGATIVE_INFINITY) {
            return NEGATIVE_INFINITY;
        }

        // Math.round rounds halves up, so 0.125 gives 12.5 and then code 13, while -0.125 gives
        // -12.5 and then code -12.
        return (byte) code;
    }

    @Override
    public Bytes toBytes() {
        // Prints the held float, not the coded one, so 0.456 prints as "0.456" before encoding and
        // as "0.46" after a decode.
        return new Bytes(Float.toString(this.value));
    }

    @Override
    public byte byteValue() {
        // Narrowing goes through int, so 1.9 gives 1 and NaN gives 0, the same as a stored zero.
        return (byte) this.value;
    }

    @Override
    public short shortValue() {
        return (short) this.value;
    }

    @Override
    public int intValue() {
        return (int) this.value;
    }

    @Override
    public long longValue() {
        return (long) this.value;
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
    public Float8Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public Float8Box set(short value) {
        this.value = value;
        return this;
    }

    @Override
    public Float8Box set(int value) {
        this.value = value;
        return this;
    }

    @Override
    public Float8Box set(long value) {
        this.value = value;
        return this;
    }

    @Override
    public Float8Box set(float value) {
        this.value = value;
        return this;
    }

    @Override
    public Float8Box set(double value) {
        this.value = (float) value;
        return this;
    }
}
