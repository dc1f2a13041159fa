/*
 * Holds an array of floats and converts it between comma-separated text, a compact binary form and
 * joined text output. The two char2Object methods parse text or raw bytes, and toBytes writes the
 * array back out with commas between the values. encode and encodeTo write a variable-length count
 * followed by one half-precision value per element, and decode reads exactly that layout back,
 * rejecting input that is too short or too long. A null argument, empty input and empty bytes all
 * reset the box through init instead of storing a value.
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

public class Float16ArrayBox extends GenericBox<FloatArray, Float16ArrayBox> {
    /**
     * Replaces the current value with a new one-element array holding the given number.
     */
    public final Float16ArrayBox set(float value) {
        this.value = new FloatArray(1);
        this.value.set(0, value);

        return this;
    }

    /**
     * A null array resets the box through init rather than leaving a null value in place.
     */
    public final Float16ArrayBox set(float[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new FloatArray(value);
        }

        return this;
    }

    @Override
    public Float16ArrayBox newInstance() {
        return new Float16ArrayBox();
    }

    @Override
    public final Float16ArrayBox char2Object(String chars) {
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
    public final Float16ArrayBox char2Object(Bytes chars, boolean detach) {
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
            length += container.putHalfFloat(value.get(i));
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
            container.putHalfFloat(value.get(i));
        }

        return container.toBytes(true);
    }

    @Override
    public Float16ArrayBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // Each element takes two bytes, so a count of 3 needs at least 6 remaining bytes. The long
        // cast stops a huge count such as 1,500,000,000 from overflowing int and slipping past the
        // check, and the check runs before the array is allocated.
        if (size < 0 || (long) size * 2 > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        FloatArray returns = new FloatArray(size);

        for (int i = 0; i < size; i++) {
            returns.set(i, reader.getHalfFloat());
        }

        // Leftover bytes mean the count and the payload disagree; with a count of 3, seven
        // remaining bytes fail here.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        // Only decoded values are wrapped as unmodifiable; set and char2Object store plain arrays.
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
        // next is false only before the first element, so a comma comes before every element
        // except the first.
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
