/*
 * Stores a list of 64-bit longs and converts it between comma-separated text and a compact binary
 * form. char2Object parses the text, and toBytes joins the elements back with commas. encode and
 * encodeTo write the element count as a 32-bit varint, then each element's difference from its
 * predecessor as a 64-bit varint. decode sums those differences back up, checks the count against
 * the bytes available and refuses trailing data.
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
import edu.ixlaza.pmglab.container.array.LongArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TLongIterator;

public class Int64ArrayBox extends GenericBox<LongArray, Int64ArrayBox> {

    /**
     * Replaces the contents with a one-element array holding value.
     */
    public Int64ArrayBox set(long value) {
        this.value = new LongArray(1);
        this.value.set(0, value);
        return this;
    }

    /**
     * A null array resets the box through init(). Otherwise a new LongArray is built from it.
     */
    public Int64ArrayBox set(long[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new LongArray(value);
        }

        return this;
    }

    @Override
    public Int64ArrayBox newInstance() {
        return new Int64ArrayBox();
    }

    /**
     * Sizing uses comma count plus one, and setLength afterwards cuts the array down to the number
     * of parsed tokens. Long.parseLong throws NumberFormatException on a bad token, and value is
     * assigned only after the loop, so a failed parse leaves the old contents.
     */
    @Override
    public Int64ArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        StringSplitter values = new StringSplitter(',').init(chars);
        LongArray returns = new LongArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, Long.parseLong(values.next()));
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * Same flow as the String overload, but tokens are split from the bytes and converted with
     * toLong.
     */
    @Override
    public Int64ArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
        LongArray returns = new LongArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toLong());
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * The binary size varies with the element count and the delta widths, so the shared
     * dynamic-length decoder is used.
     */
    @Override
    public Decoder<? extends Box<?, ?>> getDecoder() {
        return DynamicLengthDecoder.INSTANCE;
    }

    /**
     * The return value sums the bytes reported by each put call. The count is written with the
     * 32-bit varint and the deltas with the 64-bit one, and decode must read them in that same
     * order.
     */
    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        int length = container.putVarInt32(this.value.length());

        long lastValue = 0;
        int i, l = this.value.length();
        for (i = 0; i < l; i++) {
            long value = this.value.get(i);
            // For [100, 90, 95] the deltas are 100, -10, 5. Overflow in the long subtraction
            // wraps, and the wrapping addition in decode recovers the original value.
            length += container.putVarInt64(value - lastValue);
            lastValue = value;
        }

        return length;
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        // The buffer from temps is cleared before writing; toBytes(true) produces the result from
        // what was written.
        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.length());

        long lastValue = 0;
        int i, l = this.value.length();
        for (i = 0; i < l; i++) {
            long value = this.value.get(i);
            container.putVarInt64(value - lastValue);
            lastValue = value;
        }

        return container.toBytes(true);
    }

    @Override
    public Int64ArrayBox decode(Bytes container) {
        // Empty input maps to init(), the counterpart of encode writing Bytes.EMPTY for a null
        // value.
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // The count is validated before the LongArray is allocated, so a negative or oversized
        // count fails with CCFCodingException.
        if (size < 0 || size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        LongArray returns = new LongArray(size);

        long lastValue = 0;
        int i;
        for (i = 0; i < size; i++) {
            // Adding each delta to the previous value turns 100, -10, 5 back into 100, 90, 95.
            long value = lastValue + reader.getVarInt64();
            returns.set(i, value);
            lastValue = value;
        }

        // Leftover bytes mean the payload does not match the declared count, so decoding fails
        // instead of ignoring them.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        reader.close();
        // The decoded array is stored through asUnmodifiable(), unlike the arrays that set and
        // char2Object assign.
        this.value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // A null value and an empty array both produce Bytes.EMPTY.
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        TLongIterator iterator = value.iterator();
        boolean next = false;
        // The next flag skips the separator for the first element only.
        while (iterator.hasNext()) {
            if (next) {
                builder.write(',');
            } else next = true;
            builder.writeChar(iterator.next());
        }
        return builder.toBytes(true);
    }
}
