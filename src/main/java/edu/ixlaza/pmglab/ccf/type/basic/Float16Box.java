/*
 * Holds a float with NaN as the missing value and codes it in two bytes through putHalfFloat and
 * getHalfFloat. Columns use a fixed-length encoder of width 2 with the shared fixed-length
 * decoder. The numeric getters and setters convert with plain Java casts, and text goes through
 * Float.parseFloat and Float.toString.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.decoder.FixedLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.ccf.type.encoder.FixedLengthEncoder;

/**
 * {@link Float16Box}
 * 相应元组中的 <b style="color:red">Float16</b>(半精度浮点)数据类型
 * <p>
 * Fixed-length coding of 2 bytes; NaN is the missing value.
 */
public class Float16Box extends NumberBox<Float16Box> {
    /**
     * Kept as a full float; only the two-byte coding narrows it, so get() can differ before and
     * after an encode and decode.
     */
    private float value = Float.NaN;

    @Override
    public Float16Box newInstance() {
        return new Float16Box();
    }

    @Override
    public Float16Box init() {
        this.value = Float.NaN;
        return this;
    }

    @Override
    public Float16Box set(Number value) {
        // A null Number clears the box to NaN instead of throwing.
        if (value == null) {
            init();
        } else {
            this.value = value.floatValue();
        }

        return this;
    }

    @Override
    public Float16Box setValueFrom(Box<?, ?> otherBox) {
        // A NumberBox source is read through floatValue() without boxing. Other boxes must return
        // a Number or null from get(), or the cast throws ClassCastException; null clears the box.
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
    public Float16Box char2Object(String chars) {
        // Text that isMissing accepts gives NaN; any other text that is not a float makes
        // parseFloat throw NumberFormatException.
        if (chars == null || chars.length() == 0 || isMissing(chars)) {
            return init();
        }

        this.value = Float.parseFloat(chars);
        return this;
    }

    @Override
    public Float16Box char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            return init();
        }

        // Parsing a String copy keeps no reference to the bytes, so detach needs no handling.
        return char2Object(chars.toString());
    }

    @Override
    public Encoder<Float16Box> getEncoder() {
        return new FixedLengthEncoder<>(2);
    }

    @Override
    public FixedLengthDecoder getDecoder() {
        return FixedLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        return container.putHalfFloat(this.value);
    }

    @Override
    public Bytes encode() {
        ByteStream container = temps.get().clear();
        container.putHalfFloat(this.value);
        return container.toBytes(true);
    }

    @Override
    public Float16Box decode(Bytes container) {
        this.value = container.toByteStream().getHalfFloat();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // NaN prints as "NaN", which char2Object reads back as NaN either through isMissing or
        // through parseFloat.
        return new Bytes(Float.toString(this.value));
    }

    @Override
    public byte byteValue() {
        // Java narrows through int first, so 300.7 gives int 300 and then byte 44; NaN gives 0,
        // the same as a stored zero.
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
    public Float16Box set(byte value) {
        this.value = value;
        return this;
    }

    @Override
    public Float16Box set(short value) {
        this.value = value;
        return this;
    }

    @Override
    public Float16Box set(int value) {
        this.value = value;
        return this;
    }

    @Override
    public Float16Box set(long value) {
        // Large longs round to the nearest float, e.g. 16777217 becomes 16777216.
        this.value = value;
        return this;
    }

    @Override
    public Float16Box set(float value) {
        this.value = value;
        return this;
    }

    @Override
    public Float16Box set(double value) {
        this.value = (float) value;
        return this;
    }
}
