/*
 * Holds a list of long values and converts it between comma-separated text and a binary form. The
 * set overloads accept int or long input and widen int values to long. encodeTo writes a varint
 * count followed by 64-bit varint deltas, each element taken against the previous one and the
 * first against 0. decode reads the count and the deltas back, rebuilds the values by running
 * sums, and stores them as an unmodifiable list.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.list.LongList;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TLongIterator;

/**
 * An implementation of the box for a long list.
 */
public class Int64ListBox extends GenericBox<LongList, Int64ListBox> {

    /**
     * Builds a new one-element list, widening the int to long.
     */
    public Int64ListBox set(int value) {
        this.value = new LongList(1);
        this.value.add(value);

        return this;
    }

    public Int64ListBox set(long value) {
        this.value = new LongList(1);
        this.value.add(value);

        return this;
    }

    /**
     * A null array falls back to init(); otherwise the long array is wrapped as the new value.
     */
    public Int64ListBox set(long[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = LongList.wrap(value);
        }

        return this;
    }

    /**
     * Unlike set(long[]), an int array cannot be wrapped, so each element is widened and copied
     * into a new LongList sized to the array.
     */
    public Int64ListBox set(int[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = new LongList(value.length);
            for (int v : value) {
                this.value.add(v);
            }
        }

        return this;
    }

    @Override
    public Int64ListBox newInstance() {
        return new Int64ListBox();
    }

    @Override
    public Int64ListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);

            // Capacity is the comma count plus one, so "1,2,3" gets three slots.
            LongList returns = new LongList(ValueUtils.count(chars, ',') + 1);

            while (values.hasNext()) {
                // Long.parseLong throws NumberFormatException on a malformed field; the old value
                // stays because the new list is assigned only after the loop finishes.
                returns.add(
                        Long.parseLong(values.next())
                );
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public Int64ListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            BytesSplitter values = new BytesSplitter((byte) 44).init(chars);

            // Same sizing rule as the String overload, but by counting comma bytes (44).
            LongList returns = new LongList(chars.valueCount((byte) 44) + 1);

            while (values.hasNext()) {
                returns.add(
                        values.next().toLong()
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
            // The count is written as a 32-bit varint and the deltas as 64-bit varints; decode
            // reads them back with the same widths.
            int length = container.putVarInt32(this.value.size());

            long lastValue = 0L;
            for (int i = 0, l = this.value.size(); i < l; i++) {
                long value = this.value.fastGet(i);

                // Example: [100, 90, 95] is written as 100, -10, 5. The long subtraction may wrap,
                // and decode's addition wraps back to the same value.
                length += container.putVarInt64(value - lastValue);
                lastValue = value;
            }

            return length;
        }
    }

    @Override
    public Bytes encode() {
        // Null encodes to Bytes.EMPTY, which decode maps back to init().
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();
        container.putVarInt64(this.value.size());
        long lastValue = 0L;
        for (int i = 0, l = this.value.size(); i < l; i++) {
            long value = this.value.fastGet(i);
            container.putVarInt64(value - lastValue);

            lastValue = value;
        }

        return container.toBytes(true);
    }

    @Override
    public Int64ListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();

            int size = reader.getVarInt32();
            // Every element needs at least one byte, so a count larger than the unread bytes is
            // rejected before the list is allocated.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }
            LongList returns = new LongList(size);

            long value;
            long lastValue = 0;
            for (int i = 0; i < size; i++) {
                // Running sum: 100, 100-10, 90+5 restores [100, 90, 95].
                value = lastValue + reader.getVarInt64();
                returns.add(value);
                lastValue = value;
            }
            // Rejects trailing bytes left after the declared number of elements.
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
        // An empty list prints as Bytes.EMPTY, as null does, so the text form cannot tell the two
        // apart.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        boolean next = false;

        TLongIterator iterator = this.value.iterator();
        while (iterator.hasNext()) {
            // Puts a comma (byte 44) before every element except the first.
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
