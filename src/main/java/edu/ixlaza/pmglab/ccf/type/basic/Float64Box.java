/*
 * Holds a double with NaN as the missing value and codes it in eight bytes with putDouble, read
 * back by decode(). Columns use a fixed-length encoder of width 8 with the shared fixed-length
 * decoder. Text goes through Double.parseDouble and Double.toString, and the numeric views are
 * Java casts of the one field.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.decoder.FixedLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.ccf.type.encoder.FixedLengthEncoder;

/**
 * {@link Float64Box}
 * 相应元组中的 <b style="color:red">Float64</b>数据类型
 * <p>
 * Fixed-length coding of 8 bytes; NaN is the missing value.
 */
public class Float64Box extends NumberBox<Float64Box> {
    private double value = Double.NaN;

    @Override
    public Float64Box newInstance() {
        return new Float64Box();
    }

    @Override
    public Float64Box init() {
        this.value = Double.NaN;
        return this;
    }

    @Override
    public Float64Box set(Number value) {
        // A null Number clears the box to NaN.
        if (value == null) {
            init();
        } else {
            this.value = value.doubleValue();
        }

        return this;
    }

    @Override
    public Float64Box setValueFrom(Box<?, ?> otherBox) {
        // Sources are read through doubleValue(), so a float from a Float32Box widens without
        // loss; non-number boxes must return a Number or null from get().
        if (otherBox instanceof NumberBox) {
            this.value = ((NumberBox<?>) otherBox).doubleValue();
        } else {
            set((Number) otherBox.get());
        }

        return this;
    }

    @Override
    public Double get() {
        return this.value;
    }

    @Override
    public Float64Box char2Object(String chars) {
        // Empty text or text accepted by isMissing gives NaN; other text that is not a double
        // throws NumberFormatException.
        if (chars == null || chars.length() == 0 || isMissing(chars)) {
            return init();
        }

        this.value = Double.parseDouble(chars);
        return this;
    }

    @Override
    public Float64Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        // Converting to a String first leaves no reference to the given bytes, so detach is not
        // needed.
        return char2Object(chars.toString());
    }

    @Override
    public Encoder<Float64Box> getEncoder() {
        return new FixedLengthEncoder<>(8);
    }

    @Override
    public FixedLengthDecoder getDecoder() {
        return FixedLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        return container.putDouble(this.value);
    }

    @Override
    public Bytes encode() {
        ByteStream container = temps.get().clear();
        container.putDouble(this.value);
        return container.toBytes(true);
    }

    @Override
    public Float64Box decode(Bytes container) {
        // Reads a long and reinterprets its bits as a double, the reverse of what putDouble is
        // paired with.
        this.value = Double.longBitsToDouble(container.decodeLong());
        return this;
    }

    @Override
    public Bytes toBytes() {
        // NaN prints as "NaN", which char2Object turns back into NaN.
        return new Bytes(Double.toString(this.value));
    }

    @Override
    public byte byteValue() {
        // Java narrows through int, so 1e10 saturates to 2147483647 and its low byte gives -1; NaN
        // gives 0.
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
        // Saturates at the long range, e.g. 1e19 gives Long.MAX_VALUE, and NaN gives 0.
        return (long) this.value;
    }

    @Override
    public float floatValue() {
        // Doubles beyond the float range become infinities, e.g. 1e40 gives
        // Float.POSITIVE_INFINITY.
        return (float) this.value;
    }

    @Override
    public double doubleValue() {
        return this.value;
    }

    @Override
    public Float64Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public Float64Box set(short value) {
        this.value = value;
        return this;
    }

    @Override
    public Float64Box set(int value) {
        this.value = value;
        return this;
    }

    @Override
    public Float64Box set(long value) {
        this.value = value;
        // Longs above 2^53 may round, e.g. 9007199254740993 becomes 9007199254740992.
        return this;
    }

    @Override
    public Float64Box set(float value) {
        this.value = value;
        return this;
    }

    @Override
    public Float64Box set(double value) {
        this.value = value;
        return this;
    }
}
