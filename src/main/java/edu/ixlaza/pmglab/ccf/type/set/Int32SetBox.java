/*
 * Holds a set of 32-bit integers and converts it to and from comma-separated text and a binary
 * form. In binary form the set is a varint element count followed by each element as a varint, in
 * the hash set's iteration order. decode reads that layout back and stores an unmodifiable set,
 * while text parsing skips empty pieces and keeps a modifiable set.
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
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

public class Int32SetBox extends GenericBox<TIntSet, Int32SetBox> {

    /**
     * Discards any current set and stores a fresh one containing just this value.
     */
    public Int32SetBox set(int value) {
        this.value = new TIntHashSet(1);
        this.value.add(value);
        return this;
    }

    /**
     * A null array resets through init(); repeated values collapse, so {7, 7, 9} yields {7, 9}.
     */
    public Int32SetBox set(int[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new TIntHashSet(value);
        }
        return this;
    }

    @Override
    public Int32SetBox newInstance() {
        return new Int32SetBox();
    }

    @Override
    public Int32SetBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            // The set is sized for comma count plus one pieces, e.g. 3 for "4,5,6".
            TIntSet returns = new TIntHashSet(ValueUtils.count(chars, ',') + 1);

            String value;
            while (values.hasNext()) {
                value = values.next();
                // Empty pieces are skipped, so ",4,,5" gives {4, 5}. A piece that is not a valid
                // int, such as "x" or "3000000000", makes Integer.parseInt throw
                // NumberFormatException.
                if (value.length() > 0) {
                    returns.add(Integer.parseInt(value));
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public Int32SetBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            TIntSet returns = new TIntHashSet(chars.valueCount((byte) ',') + 1);

            Bytes element;
            while (values.hasNext()) {
                element = values.next();
                // Empty pieces are skipped here too, and the remaining pieces are converted with
                // toInt.
                if (element.length() > 0) {
                    returns.add(element.toInt());
                }
            }

            values.clear();

            this.value = returns;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // Returns 0 without writing for a null set; otherwise it sums the bytes of the count and
        // of each varint element.
        if (value == null) {
            return 0;
        } else {
            int length = container.putVarInt32(value.size());
            TIntIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                length += container.putVarInt32(iterator.next());
            }

            return length;
        }
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        } else {
            // The temps buffer is cleared before use so that no earlier content leaks into the
            // returned bytes.
            ByteStream container = temps.get().clear();

            container.putVarInt32(this.value.size());
            TIntIterator iterator = value.iterator();

            while (iterator.hasNext()) {
                container.putVarInt32(iterator.next());
            }

            return container.toBytes(true);
        }
    }

    @Override
    public Int32SetBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();
            // A varint is at least one byte long, so a count below zero or above the remaining
            // byte count cannot be valid.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }

            TIntSet returns = new TIntHashSet(size);

            for (int i = 0; i < size; i++) {
                returns.add(reader.getVarInt32());
            }

            // Trailing bytes after the last counted element make the input invalid.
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
        // Null and empty sets both produce Bytes.EMPTY. Otherwise elements are written through
        // writeChar and separated by single commas.
        if (value == null || value.size() == 0) {
            return Bytes.EMPTY;
        } else {
            ByteStream builder = temps.get().clear();

            TIntIterator iterator = value.iterator();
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
