/*
 * Holds a list of int values and converts it between comma-separated text and a compact binary
 * form. char2Object parses text into the list and toBytes prints it back. encodeTo and encode
 * write a varint element count followed by one varint per element that holds its difference from
 * the previous element, with the first element taken against 0. decode reverses that by running
 * sums and stores the result as an unmodifiable list.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TIntIterator;

/**
 * An implementation of the box for an integer list.
 */
public class Int32ListBox extends GenericBox<IntList, Int32ListBox> {

    /**
     * Replaces any current list with a new one-element list holding the value.
     */
    public Int32ListBox set(int value) {
        this.value = new IntList(1);
        this.value.add(value);

        return this;
    }

    /**
     * A null array falls back to init(); otherwise the array is wrapped as the new value.
     */
    public Int32ListBox set(int[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = IntList.wrap(value);
        }

        return this;
    }

    @Override
    public Int32ListBox newInstance() {
        return new Int32ListBox();
    }

    @Override
    public Int32ListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);

            // Capacity is the comma count plus one, which matches the number of fields; "4,8,15"
            // has two commas and so gets three slots.
            IntList returns = new IntList(ValueUtils.count(chars, ',') + 1);

            while (values.hasNext()) {
                // Integer.parseInt throws NumberFormatException on a field that is not a decimal
                // int; the box keeps its old value because the new list is assigned only after
                // every field parses.
                returns.add(
                        Integer.parseInt(values.next())
                );
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public Int32ListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            BytesSplitter values = new BytesSplitter((byte) 44).init(chars);

            // Sized the same way as the String overload, but by counting comma bytes (44) in the
            // raw bytes.
            IntList returns = new IntList(chars.valueCount((byte) 44) + 1);

            while (values.hasNext()) {
                returns.add(
                        values.next().toInt()
                );
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        } else {
            // The return value is the total number of bytes written: the count's varint plus every
            // delta's varint.
            int length = container.putVarInt32(this.value.size());
            int lastValue = 0;
            for (int i = 0, l = this.value.size(); i < l; i++) {
                int value = this.value.fastGet(i);
                // Deltas keep sorted or clustered values small, so [10, 12, 15] is written as
                // count 3 and then 10, 2, 3. The subtraction may wrap in int arithmetic, and
                // decode's addition wraps back to the same value.
                length += container.putVarInt32(value - lastValue);
                lastValue = value;
            }

            return length;
        }
    }

    @Override
    public Bytes encode() {
        // Null encodes to Bytes.EMPTY, which decode turns back into init(). An empty list instead
        // encodes as a lone count of 0 and decodes to an empty list.
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.size());
        int lastValue = 0;
        for (int i = 0, l = this.value.size(); i < l; i++) {
            int value = this.value.fastGet(i);
            container.putVarInt32(value - lastValue);
            lastValue = value;
        }

        return container.toBytes(true);
    }

    @Override
    public Int32ListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();
            // A varint takes at least one byte, so a count larger than the unread bytes cannot be
            // valid and is rejected before any list is allocated.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }
            IntList returns = new IntList(size);

            int value;
            int lastValue = 0;
            for (int i = 0; i < size; i++) {
                // Running sum undoing the deltas: 10, 10+2, 12+3 gives back [10, 12, 15].
                value = lastValue + reader.getVarInt32();
                returns.add(value);
                lastValue = value;
            }
            // Leftover bytes mean the count did not match the payload, so the input is rejected
            // rather than partly read.
            if (reader.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }
            reader.close();

            this.value = returns.asUnmodifiable();
        }

        return this;
    }

    @Override
    public Bytes toBytes() {
        // An empty list prints as Bytes.EMPTY, the same as null, and char2Object reads that back
        // as init() rather than as an empty list.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        boolean next = false;

        TIntIterator iterator = this.value.iterator();
        while (iterator.hasNext()) {
            // The flag puts a comma (byte 44) before every element except the first.
            if (next) {
                builder.write(44);
            } else {
                next = true;
            }

            builder.writeChar(iterator.next());
        }

        return builder.toBytes(true);
    }
}
