/*
 * Stores a list of bytes and converts it between comma-separated text and a binary form.
 * char2Object parses text tokens with Byte.parseByte or toByte, and toBytes writes elements joined
 * by commas. The binary form, written by encode and encodeTo, is a varint count followed by each
 * byte as it is, with no delta step. decode reads the count and that many bytes, and rejects
 * counts that don't fit and trailing data.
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
import edu.ixlaza.pmglab.container.array.ByteArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TByteIterator;

public class Int8ArrayBox extends GenericBox<ByteArray, Int8ArrayBox> {

    /**
     * Replaces the contents with a one-element array.
     */
    public Int8ArrayBox set(byte value) {
        this.value = new ByteArray(1);
        this.value.set(0, value);
        return this;
    }

    /**
     * Null resets the box through init(). A non-null array is wrapped in a new ByteArray.
     */
    public Int8ArrayBox set(byte[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new ByteArray(value);
        }

        return this;
    }

    @Override
    public Int8ArrayBox newInstance() {
        return new Int8ArrayBox();
    }

    /**
     * Capacity is the comma count plus one, trimmed by setLength to the tokens read.
     * Byte.parseByte accepts only -128 to 127, so "1,200" throws NumberFormatException, and value
     * keeps its old contents because it is assigned after the loop.
     */
    @Override
    public Int8ArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        StringSplitter values = new StringSplitter(',').init(chars);
        ByteArray returns = new ByteArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, Byte.parseByte(values.next()));
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * Byte-level twin of the String overload, converting each token with toByte.
     */
    @Override
    public Int8ArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
        ByteArray returns = new ByteArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toByte());
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * The encoded size grows with the element count, so the dynamic-length decoder is returned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Decoder<? extends Box<?, ?>> getDecoder() {
        return DynamicLengthDecoder.INSTANCE;
    }

    /**
     * Returns the total bytes written: the count's varint plus the sum of putByte's results. A
     * null value writes nothing and returns 0.
     */
    @Override
    public int encodeTo(ByteStream container) {
        if (value == null) {
            return 0;
        }

        int length = container.putVarInt32(this.value.length());

        int i, l = value.length();
        for (i = 0; i < l; i++) {
            // Unlike the wider int boxes, elements are written raw rather than as differences.
            length += container.putByte(value.get(i));
        }

        return length;
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        }

        // The buffer from temps is cleared so that only this array's encoding is returned.
        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.length());

        int i, l = value.length();
        for (i = 0; i < l; i++) {
            container.putByte(value.get(i));
        }

        return container.toBytes(true);
    }

    @Override
    public Int8ArrayBox decode(Bytes container) {
        // Empty input resets through init(), matching encode's Bytes.EMPTY for null.
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // A count that is negative or exceeds the remaining bytes fails before the ByteArray is
        // allocated.
        if (size < 0 || size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        ByteArray returns = new ByteArray(size);

        int i;
        for (i = 0; i < size; i++) {
            returns.set(i, reader.getByte());
        }

        // Any byte left after the declared count of elements makes the input invalid.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();

        // The decoded array is stored through asUnmodifiable().
        value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // Null and empty arrays both produce Bytes.EMPTY.
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        TByteIterator iterator = value.iterator();
        boolean next = false;
        while (iterator.hasNext()) {
            // A comma goes before every element after the first.
            if (next) {
                builder.write(',');
            } else next = true;
            builder.writeChar(iterator.next());
        }
        return builder.toBytes(true);
    }
}
