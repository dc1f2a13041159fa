/*
 * Holds a set of 64-bit integers and converts it to and from comma-separated text and a binary
 * form. In binary form the set is a varint32 element count followed by each element as a varint64,
 * in hash-set iteration order. decode reads that layout and stores an unmodifiable set; text
 * parsing skips empty pieces and keeps a modifiable set.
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
import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

public class Int64SetBox extends GenericBox<TLongSet, Int64SetBox> {

    /**
     * Any existing set is dropped and replaced with a single-element set.
     */
    public Int64SetBox set(long value) {
        this.value = new TLongHashSet(1);
        this.value.add(value);
        return this;
    }

    /**
     * A null array resets through init(); equal values merge, so {1, 1, 2} leaves two elements.
     */
    public Int64SetBox set(long[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new TLongHashSet(value);
        }
        return this;
    }

    @Override
    public Int64SetBox newInstance() {
        return new Int64SetBox();
    }

    @Override
    public Int64SetBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            // Capacity is one more than the comma count, e.g. 2 for "10,20".
            TLongSet returns = new TLongHashSet(ValueUtils.count(chars, ',') + 1);

            String value;
            while (values.hasNext()) {
                value = values.next();
                // Empty pieces are skipped, so "10,,20," gives {10, 20}. A piece Long.parseLong
                // cannot read, including one beyond the long range, throws NumberFormatException.
                if (value.length() > 0) {
                    returns.add(Long.parseLong(value));
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public Int64SetBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            TLongSet returns = new TLongHashSet(chars.valueCount((byte) ',') + 1);

            Bytes element;
            while (values.hasNext()) {
                element = values.next();
                // Empty pieces are skipped here as well, and the rest are converted with toLong.
                if (element.length() > 0) {
                    returns.add(element.toLong());
                }
            }

            values.clear();

            this.value = returns;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // A null set adds nothing and reports 0 bytes; otherwise the total covers the count prefix
        // and every varint64 element.
        if (value == null) {
            return 0;
        } else {
            int length = container.putVarInt32(value.size());
            TLongIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                length += container.putVarInt64(iterator.next());
            }

            return length;
        }
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        } else {
            // The reused temps buffer is cleared so only this call's bytes end up in the result.
            ByteStream container = temps.get().clear();

            container.putVarInt32(this.value.size());
            TLongIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                container.putVarInt64(iterator.next());
            }

            return container.toBytes(true);
        }
    }

    @Override
    public Int64SetBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();
            // The count is still a varint32, and because every varint64 element needs at least one
            // byte, a count above the remaining bytes is rejected.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }

            TLongSet returns = new TLongHashSet(size);

            for (int i = 0; i < size; i++) {
                returns.add(reader.getVarInt64());
            }

            // Any bytes left over after the counted elements are treated as a malformed payload.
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
        // Null and empty sets both return Bytes.EMPTY. Otherwise each element is passed to
        // writeChar, with a comma before every element but the first.
        if (value == null || value.size() == 0) {
            return Bytes.EMPTY;
        } else {
            ByteStream builder = temps.get().clear();

            TLongIterator iterator = value.iterator();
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
