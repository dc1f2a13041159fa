/*
 * Holds an array of floats and moves it between text and binary forms. Text is parsed by the two
 * char2Object methods and written back out by toBytes as comma-joined values. The binary form,
 * written by encode and encodeTo and read by decode, is a variable-length element count followed
 * by one four-byte float per element. decode accepts only input whose length matches that count
 * exactly. A null argument, empty text and empty bytes reset the box through init.
 */
package edu.ixlaza.pmglab.ccf.type.array;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.ccf.type.decoder.Decoder;
import edu.ixlaza.pmglab.ccf.type.decoder.DynamicLengthDecoder;
import edu.ixlaza.pmglab.container.array.FloatArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TFloatIterator;

public class Float32ArrayBox extends GenericBox<FloatArray, Float32ArrayBox> {
    /**
     * Stores a fresh one-element array containing the given value.
     */
    public final Float32ArrayBox set(float value) {
        this.value = new FloatArray(1);
        this.value.set(0, value);

        return this;
    }

    /**
     * A null array resets the box through init instead of leaving a null value.
     */
    public final Float32ArrayBox set(float[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new FloatArray(value);
        }

        return this;
    }

    @Override
    public Float32ArrayBox newInstance() {
        return new Float32ArrayBox();
    }

    @Override
    public final Float32ArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }
        StringSplitter values = new StringSplitter(',').init(chars);

        FloatArray returns = new FloatArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, Float.parseFloat(values.next()));
        }

        values.clear();

        returns.setLength(index);
        value = returns;
        return this;
    }

    @Override
    public final Float32ArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);

        FloatArray returns = new FloatArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toFloat());
        }

        values.clear();

        returns.setLength(index);

        value = returns;
        return this;
    }

    @Override
    public Decoder<? extends Box<?, ?>> getDecoder() {
        return DynamicLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (value == null) {
            return 0;
        }

        int length = container.putVarInt32(value.length());

        for (int i = 0, l = value.length(); i < l; i++) {
            length += container.putFloat(value.get(i));
        }

        return length;
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();
        container.putVarInt32(value.length());

        for (int i = 0, l = value.length(); i < l; i++) {
            container.putFloat(value.get(i));
        }

        return container.toBytes(true);
    }

    @Override
    public Float32ArrayBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // At four bytes per float, a count of 3 needs at least 12 remaining bytes. Doing the
        // multiplication in long keeps a count like 600,000,000, whose product exceeds the int
        // range, from wrapping and passing, and the array is never allocated for a bad count.
        if (size < 0 || (long) size * 4 > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        FloatArray returns = new FloatArray(size);

        for (int i = 0; i < size; i++) {
            returns.set(i, reader.getFloat());
        }

        // The input must end exactly after the last float; a count of 3 with 13 bytes remaining is
        // rejected here.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        // Decoded arrays are wrapped as unmodifiable; arrays stored by set and char2Object are
        // not.
        value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();

        TFloatIterator iterator = value.iterator();
        // The flag skips the separator before the first element only, so three values produce two
        // commas.
        boolean next = false;
        while (iterator.hasNext()) {
            if (next) {
                builder.write((int) ',');
            } else {
                next = true;
            }

            builder.writeChar(iterator.next());
        }

        return builder.toBytes(true);
    }
}
