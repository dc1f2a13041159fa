/*
 * Holds a set of 16-bit integers and converts it to and from comma-separated text and a compact
 * binary form. In binary form the set is a varint element count followed by each element written
 * with putShort, in the set's iteration order, which for a hash set is not insertion order. decode
 * reads that layout back and stores an unmodifiable set, while both text parsers skip empty pieces
 * and store a modifiable one.
 */
package edu.ixlaza.pmglab.ccf.type.set;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.TCollections;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.set.TShortSet;
import gnu.trove.set.hash.TShortHashSet;

public class Int16SetBox extends GenericBox<TShortSet, Int16SetBox> {

    /**
     * Replaces any current set with a new one holding only this value.
     */
    public Int16SetBox set(short value) {
        this.value = new TShortHashSet(1);
        this.value.add(value);
        return this;
    }

    /**
     * A null array resets through init(); duplicates collapse, so {3, 3, 5} gives a two-element
     * set.
     */
    public Int16SetBox set(short[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new TShortHashSet(value);
        }
        return this;
    }

    @Override
    public Int16SetBox newInstance() {
        return new Int16SetBox();
    }

    @Override
    public Int16SetBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            // Capacity is the comma count plus one: "1,2,3" has 2 commas and is sized for 3.
            TShortSet returns = new TShortHashSet(ValueUtils.count(chars, ',') + 1);

            String value;
            while (values.hasNext()) {
                value = values.next();
                // Empty pieces are skipped, so "1,,2" and "1,2," both give {1, 2}. A non-numeric
                // or out-of-range piece such as "40000" makes Short.parseShort throw
                // NumberFormatException.
                if (value.length() > 0) {
                    returns.add(Short.parseShort(value));
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public Int16SetBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            TShortSet returns = new TShortHashSet(chars.valueCount((byte) ',') + 1);

            Bytes element;
            while (values.hasNext()) {
                element = values.next();
                // Empty pieces are skipped as in the String form, and each remaining piece is
                // converted with toShort.
                if (element.length() > 0) {
                    returns.add(element.toShort());
                }
            }

            values.clear();

            this.value = returns;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // A null set writes nothing and returns 0. Otherwise the result is the byte count of the
        // size prefix plus every element.
        if (value == null) {
            return 0;
        } else {
            int length = container.putVarInt32(value.size());
            TShortIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                length += container.putShort(iterator.next());
            }

            return length;
        }
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        } else {
            // The buffer from temps is cleared first, so bytes from an earlier call are not
            // carried into this result.
            ByteStream container = temps.get().clear();

            container.putVarInt32(this.value.size());
            TShortIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                container.putShort(iterator.next());
            }

            return container.toBytes(true);
        }
    }

    @Override
    public Int16SetBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();
            // Each element takes at least one byte, so a negative count or one exceeding the
            // remaining bytes is rejected before allocation.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }

            TShortSet returns = new TShortHashSet(size);

            for (int i = 0; i < size; i++) {
                returns.add(reader.getShort());
            }

            // Bytes left after the counted elements are rejected; a payload must be consumed
            // exactly.
            if (reader.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }

            reader.close();
            this.value = TCollections.unmodifiableSet(returns);
        }

        return this;
    }

    @Override
    public Bytes toBytes() {
        // Null and empty sets both give Bytes.EMPTY. Otherwise each element goes through
        // writeChar, with commas only between elements.
        if (value == null || value.size() == 0) {
            return Bytes.EMPTY;
        } else {
            ByteStream builder = temps.get().clear();

            TShortIterator iterator = value.iterator();
            boolean next = false;

            while (iterator.hasNext()) {
                if (next) {
                    builder.write(',');
                } else {
                    next = true;
                }
                builder.writeChar(iterator.next());
            }

            return builder.toBytes(true);
        }
    }
}
