/*
 * Holds an array of doubles and converts it between text and binary forms. The char2Object methods
 * parse comma-separated text from a String or from raw bytes, and toBytes joins the values back
 * together with commas. encode and encodeTo write a variable-length count followed by eight bytes
 * per element through putDouble. decode reverses that and rejects any input whose byte length does
 * not match the count. A null argument, empty text and empty bytes all reset the box through init.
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
import edu.ixlaza.pmglab.container.array.DoubleArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TDoubleIterator;

public class Float64ArrayBox extends GenericBox<DoubleArray, Float64ArrayBox> {
    /**
     * Replaces the value with a single-element array holding the given double.
     */
    public final Float64ArrayBox set(double value) {
        this.value = new DoubleArray(1);
        this.value.set(0, value);

        return this;
    }

    /**
     * A null array resets the box through init rather than storing null.
     */
    public final Float64ArrayBox set(double[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new DoubleArray(value);
        }

        return this;
    }

    @Override
    public Float64ArrayBox newInstance() {
        return new Float64ArrayBox();
    }

    @Override
    public final Float64ArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }
        StringSplitter values = new StringSplitter(',').init(chars);

        DoubleArray returns = new DoubleArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, Double.parseDouble(values.next()));
        }

        values.clear();

        returns.setLength(index);
        value = returns;
        return this;
    }

    @Override
    public final Float64ArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);

        DoubleArray returns = new DoubleArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toDouble());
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
            length += container.putDouble(value.get(i));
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
            container.putDouble(value.get(i));
        }

        return container.toBytes(true);
    }

    @Override
    public Float64ArrayBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // Every double takes eight bytes, so a count of 2 needs at least 16 remaining bytes. The
        // long cast keeps a count such as 300,000,000, whose product passes the int limit, from
        // wrapping to a small value, and the array is not allocated for a bad count.
        if (size < 0 || (long) size * 8 > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        DoubleArray returns = new DoubleArray(size);

        for (int i = 0; i < size; i++) {
            returns.set(i, reader.getDouble());
        }

        // Rejects trailing bytes, so a count of 2 followed by 17 bytes fails here.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        // Only decoded arrays are wrapped as unmodifiable; set and char2Object store plain arrays.
        value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();

        TDoubleIterator iterator = value.iterator();
        // Stays false until the first element is written, so commas appear only between values.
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
