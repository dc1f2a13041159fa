/*
 * Holds a set of 8-bit integers and converts it to and from comma-separated text and a binary
 * form. In binary form the set is a varint element count followed by each element written with
 * putByte, in hash-set iteration order. decode reads this back into an unmodifiable set. The text
 * parsers, unlike the wider integer boxes, do not skip empty pieces.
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
import gnu.trove.iterator.TByteIterator;
import gnu.trove.set.TByteSet;
import gnu.trove.set.hash.TByteHashSet;

public class Int8SetBox extends GenericBox<TByteSet, Int8SetBox> {

    /**
     * Replaces the current set with a new one that contains only this byte.
     */
    public Int8SetBox set(byte value) {
        this.value = new TByteHashSet(1);
        this.value.add(value);
        return this;
    }

    /**
     * A null array resets through init(); duplicate bytes merge, so {2, 2, 8} keeps two elements.
     */
    public Int8SetBox set(byte[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new TByteHashSet(value);
        }
        return this;
    }

    @Override
    public Int8SetBox newInstance() {
        return new Int8SetBox();
    }

    @Override
    public Int8SetBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            // The set is sized for comma count plus one pieces, e.g. 3 for "1,2,3".
            TByteSet returns = new TByteHashSet(ValueUtils.count(chars, ',') + 1);

            while (values.hasNext()) {
                // Every piece is parsed, empty ones included, so "1,,2" makes Byte.parseByte throw
                // NumberFormatException, as does any value outside -128 to 127 such as "200".
                returns.add(Byte.parseByte(values.next()));
            }
            this.value = returns;
        }

        return this;
    }

    @Override
    public Int8SetBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            TByteSet returns = new TByteHashSet(chars.valueCount((byte) ',') + 1);

            while (values.hasNext()) {
                // Each piece, empty or not, goes straight to toByte.
                returns.add(values.next().toByte());
            }

            values.clear();

            this.value = returns;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // A null set writes nothing and returns 0; otherwise it returns the count prefix's bytes
        // plus those written for each element.
        if (value == null) {
            return 0;
        } else {
            int length = container.putVarInt32(value.size());
            TByteIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                length += container.putByte(iterator.next());
            }

            return length;
        }
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        } else {
            // The temps buffer is cleared first, so the result holds only this set's encoding.
            ByteStream container = temps.get().clear();

            container.putVarInt32(this.value.size());
            TByteIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                container.putByte(iterator.next());
            }

            return container.toBytes(true);
        }
    }

    @Override
    public Int8SetBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();
            // Each element takes at least one byte, so a negative count or one larger than the
            // remaining bytes is rejected.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }

            TByteSet returns = new TByteHashSet(size);
            for (int i = 0; i < size; i++) {
                returns.add(reader.getByte());
            }

            // Extra bytes after the counted elements are rejected, so the input must match its
            // count exactly.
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
        // Null and empty sets both give Bytes.EMPTY. Otherwise elements are written with writeChar
        // and joined by commas.
        if (value == null || value.size() == 0) {
            return Bytes.EMPTY;
        } else {
            ByteStream builder = temps.get().clear();

            TByteIterator iterator = value.iterator();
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
