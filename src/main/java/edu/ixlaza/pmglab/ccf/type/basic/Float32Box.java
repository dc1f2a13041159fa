/*
 * Holds a float with NaN as the missing value and codes it in four bytes with putFloat, read back
 * by decode(). Columns use a fixed-length encoder of width 4 with the shared fixed-length decoder.
 * Text goes through Float.parseFloat and Float.toString, and the numeric views are Java casts of
 * the one field.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.decoder.FixedLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.ccf.type.encoder.FixedLengthEncoder;

/**
 * {@link Float32Box}
 * 相应元组中的 <b style="color:red">Float32</b>数据类型
 * <p>
 * Fixed-length coding of 4 bytes; NaN is the missing value.
 */
public class Float32Box extends NumberBox<Float32Box> {
    private float value = Float.NaN;

    @Override
    public Float32Box newInstance() {
        return new Float32Box();
    }

    @Override
    public Float32Box init() {
        this.value = Float.NaN;
        return this;
    }

    @Override
    public Float32Box set(Number value) {
        // A null Number gives NaN, the missing value, rather than an exception.
        if (value == null) {
            init();
        } else {
            this.value = value.floatValue();
        }

        return this;
    }

    @Override
    public Float32Box setValueFrom(Box<?, ?> otherBox) {
        // Any NumberBox source, whatever its width, is read through floatValue(); other boxes must
        // yield a Number or null from get(), else ClassCastException.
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
    public Float32Box char2Object(String chars) {
        // Empty text and text accepted by isMissing both give NaN; malformed text makes parseFloat
        // throw NumberFormatException.
        if (chars == null || chars.length() == 0 || isMissing(chars)) {
            return init();
        }

        this.value = Float.parseFloat(chars);
        return this;
    }

    @Override
    public Float32Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        // The detour through a String means the value never points into the given bytes.
        return char2Object(chars.toString());
    }

    @Override
    public Encoder<Float32Box> getEncoder() {
        return new FixedLengthEncoder<>(4);
    }

    @Override
    public FixedLengthDecoder getDecoder() {
        return FixedLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        return container.putFloat(this.value);
    }

    @Override
    public Bytes encode() {
        ByteStream container = temps.get().clear();
        container.putFloat(this.value);
        return container.toBytes(true);
    }

    @Override
    public Float32Box decode(Bytes container) {
        // Reads an int and reinterprets its bits as a float, so NaN and the infinities come back
        // as bit patterns rather than through text.
        this.value = Float.intBitsToFloat(container.decodeInt());
        return this;
    }

    @Override
    public Bytes toBytes() {
        // A missing value prints as "NaN", and char2Object reads that back as NaN.
        return new Bytes(Float.toString(this.value));
    }

    @Override
    public byte byteValue() {
        return (byte) this.value;
    }

    @Override
    public short shortValue() {
        // Narrowing goes through int, so 40000.5 gives int 40000 and then short -25536.
        return (short) this.value;
    }

    @Override
    public int intValue() {
        // Out-of-range floats saturate, e.g. 3e9 gives Integer.MAX_VALUE, and NaN gives 0.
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
    public Float32Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public Float32Box set(short value) {
        this.value = value;
        return this;
    }

    @Override
    public Float32Box set(int value) {
        // Ints above 2^24 may round, e.g. 16777217 is stored as 16777216.
        this.value = value;
        return this;
    }

    @Override
    public Float32Box set(long value) {
        this.value = value;
        return this;
    }

    @Override
    public Float32Box set(float value) {
        this.value = value;
        return this;
    }

    @Override
    public Float32Box set(double value) {
        this.value = (float) value;
        return this;
    }
}
