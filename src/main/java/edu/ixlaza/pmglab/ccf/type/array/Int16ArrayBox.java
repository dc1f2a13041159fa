/*
 * Holds an array of 16-bit integers and converts it between comma-separated text and a binary
 * form. The char2Object methods parse a String or raw bytes, and toBytes writes the values back
 * with commas between them. encode and encodeTo write a variable-length count followed by two
 * bytes per element through putShort, and decode reads that layout back. decode accepts only input
 * whose length matches the count exactly. A null argument, empty text and empty bytes reset the
 * box through init.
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
import edu.ixlaza.pmglab.container.array.ShortArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TShortIterator;

public class Int16ArrayBox extends GenericBox<ShortArray, Int16ArrayBox> {
    /**
     * Replaces the value with a one-element array holding the given short.
     */
    public Int16ArrayBox set(short value) {
        this.value = new ShortArray(1);
        this.value.set(0, value);

        return this;
    }

    /**
     * A null array resets the box through init rather than storing null.
     */
    public Int16ArrayBox set(short[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new ShortArray(value);
        }

        return this;
    }

    @Override
    public Int16ArrayBox newInstance() {
        return new Int16ArrayBox();
    }

    @Override
    public Int16ArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }
        StringSplitter values = new StringSplitter(',').init(chars);

        ShortArray returns = new ShortArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, Short.parseShort(values.next()));
        }

        values.clear();

        returns.setLength(index);
        value = returns;
        return this;
    }

    @Override
    public Int16ArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);

        ShortArray returns = new ShortArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toShort());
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
            length += container.putShort(value.get(i));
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
            container.putShort(value.get(i));
        }

        return container.toBytes(true);
    }

    @Override
    public Int16ArrayBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // A short takes two bytes, so a count of 4 needs at least 8 remaining bytes. The long cast
        // keeps a count above about 1.07 billion from overflowing int when doubled and passing the
        // check, and no array is allocated for a bad count.
        if (size < 0 || (long) size * 2 > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        ShortArray returns = new ShortArray(size);

        for (int i = 0; i < size; i++) {
            returns.set(i, reader.getShort());
        }

        // Trailing bytes are rejected, so a count of 4 followed by 9 bytes fails here.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        // Decoded arrays become unmodifiable, unlike those stored by set and char2Object.
        value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();

        TShortIterator iterator = value.iterator();
        // Only the first element is written without a preceding comma.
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
