/*
 * Holds a list of single-precision floats and converts it between comma-separated text and a
 * binary layout. char2Object fills the list from text and toBytes writes it back. encodeTo or
 * encode writes a varint32 count followed by each element as a full float, and decode reads that
 * layout back, so no precision is lost. Null or empty input resets the box through init, and
 * decode stores its result as an unmodifiable list.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.list.FloatList;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TFloatIterator;

/**
 * Dynamic array container for saving float32-like elements
 */
public class Float32ListBox extends GenericBox<FloatList, Float32ListBox> {
    /**
     * Replaces any current contents with a new list holding this one value.
     */
    public final Float32ListBox set(float value) {
        this.value = new FloatList(1);
        this.value.add(value);
        return this;
    }

    /**
     * A null array resets through init; any other array is given to FloatList.wrap.
     */
    public final Float32ListBox set(float[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = FloatList.wrap(value);
        }
        return this;
    }

    @Override
    public Float32ListBox newInstance() {
        return new Float32ListBox();
    }

    @Override
    public final Float32ListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            // Sized to the number of fields: the comma count plus one, so "4,5" reserves two
            // slots.
            FloatList returns = new FloatList(ValueUtils.count(chars, ',') + 1);
            while (values.hasNext()) {
                // A field that is not a valid float makes Float.parseFloat throw before value is
                // assigned, so the previous list survives a failed parse.
                returns.add(Float.parseFloat(values.next()));
            }
            values.clear();
            this.value = returns;
        }
        return this;
    }

    @Override
    public final Float32ListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            // Same approach as the String overload, applied to bytes; the detach argument is not
            // used.
            FloatList returns = new FloatList(chars.valueCount((byte) ',') + 1);
            while (values.hasNext()) {
                returns.add(values.next().toFloat());
            }
            values.clear();
            this.value = returns;
        }
        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        // The running total starts with the size of the count prefix and then adds each written
        // float, giving the total bytes appended.
        int length = container.putVarInt32(this.value.size());
        int l = this.value.size();
        for (int i = 0; i < l; i++) {
            length += container.putFloat(this.value.fastGet(i));
        }

        return length;
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.size());
        int l = this.value.size();
        for (int i = 0; i < l; i++) {
            container.putFloat(this.value.fastGet(i));
        }

        return container.toBytes(true);
    }

    @Override
    public Float32ListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
            return this;
        }

        ByteStream reader = container.toByteStream();
        int size = reader.getVarInt32();
        // Rejects a negative count, or one larger than the remaining byte count, before a list of
        // that capacity is allocated.
        if (size < 0 || size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        FloatList returns = new FloatList(size);

        for (int i = 0; i < size; i++) {
            returns.add(reader.getFloat());
        }

        // Only input that ends exactly after the last element is accepted.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        reader.close();
        // Decoded lists are read-only; lists from set and char2Object are not wrapped this way.
        this.value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // Both null and empty lists print as empty bytes, which char2Object reads back as init
        // rather than as an empty list.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        TFloatIterator iterator = this.value.iterator();
        // The flag skips the separator before the first element only, so three values give
        // "a,b,c".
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
