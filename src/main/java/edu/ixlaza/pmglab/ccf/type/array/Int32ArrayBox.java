/*
 * Stores a list of 32-bit ints and converts it between text and a binary form. The char2Object
 * overloads parse comma-separated text, and toBytes joins the elements back with commas. encode
 * and encodeTo write a varint element count, then one varint per element holding its difference
 * from the previous element, starting from zero. decode rebuilds the values by a running sum and
 * rejects input whose count or leftover bytes do not fit.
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
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TIntIterator;

public class Int32ArrayBox extends GenericBox<IntArray, Int32ArrayBox> {

    /**
     * Replaces any previous contents with a new one-element array.
     */
    public Int32ArrayBox set(int value) {
        this.value = new IntArray(1);
        this.value.set(0, value);
        return this;
    }

    /**
     * A null array resets the box through init(). Otherwise the array is wrapped in a new
     * IntArray.
     */
    public Int32ArrayBox set(int[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new IntArray(value);
        }

        return this;
    }

    @Override
    public Int32ArrayBox newInstance() {
        return new Int32ArrayBox();
    }

    /**
     * Capacity is sized from the comma count plus one, so "1,2,3" starts at 3, and setLength then
     * trims it to the tokens actually read. If Integer.parseInt rejects a token, the
     * NumberFormatException leaves before value is assigned, so the previous contents stay.
     */
    @Override
    public Int32ArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        StringSplitter values = new StringSplitter(',').init(chars);
        IntArray returns = new IntArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, Integer.parseInt(values.next()));
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * Mirrors the String overload over raw bytes, converting each token with toInt. value is
     * replaced only after every token has been read.
     */
    @Override
    public Int32ArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
        IntArray returns = new IntArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toInt());
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * The encoded size depends on the element count and on the width of each varint delta, so a
     * dynamic-length decoder is returned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Decoder<? extends Box<?, ?>> getDecoder() {
        return DynamicLengthDecoder.INSTANCE;
    }

    /**
     * Returns the number of bytes written, as the sum of the putVarInt32 results. A null value
     * writes nothing and returns 0, while an empty array still writes a zero count.
     */
    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        int length = container.putVarInt32(this.value.length());

        int lastValue = 0, l = this.value.length();

        int i;
        for (i = 0; i < l; i++) {
            int value = this.value.get(i);
            // Each element is encoded as its difference from the previous one, so [5, 7, 3] is
            // written as count 3 then 5, 2, -4. If the int subtraction overflows it wraps, and
            // decode's wrapping addition restores the exact value.
            length += container.putVarInt32(value - lastValue);
            lastValue = value;
        }

        return length;
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        // The buffer from temps is cleared first so that no bytes from an earlier use end up in
        // the output.
        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.length());

        int lastValue = 0, l = this.value.length();

        int i;
        for (i = 0; i < l; i++) {
            int value = this.value.get(i);
            container.putVarInt32(value - lastValue);
            lastValue = value;
        }

        return container.toBytes(true);
    }

    @Override
    public Int32ArrayBox decode(Bytes container) {
        // An empty input resets through init(). This pairs with encode returning Bytes.EMPTY for a
        // null value.
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // A negative count, or one larger than the bytes left, is rejected before the array is
        // allocated.
        if (size < 0 || size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        IntArray returns = new IntArray(size);

        int i, lastValue = 0;
        for (i = 0; i < size; i++) {
            // The running sum undoes the deltas: reading 5, 2, -4 yields 5, 7, 3.
            int value = lastValue + reader.getVarInt32();
            returns.set(i, value);
            lastValue = value;
        }

        // Bytes left after the last element mean the count and payload disagree, so the input is
        // rejected rather than partly accepted.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        reader.close();
        // Only decoded arrays pass through asUnmodifiable(); the arrays built by set and
        // char2Object are stored as they are.
        this.value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // Null and empty arrays both yield Bytes.EMPTY, so the text form does not tell them apart.
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        TIntIterator iterator = value.iterator();
        boolean next = false;
        while (iterator.hasNext()) {
            // The flag puts a comma before every element except the first, so three elements get
            // two separators.
            if (next) {
                builder.write(',');
            } else next = true;
            builder.writeChar(iterator.next());
        }
        return builder.toBytes(true);
    }
}
