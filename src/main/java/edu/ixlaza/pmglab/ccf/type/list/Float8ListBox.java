/*
 * Holds a list of floats whose binary form stores each element as a single byte through a
 * Float8Box. Text goes through the char2Object overloads and toBytes as a comma-separated list.
 * encodeTo or encode writes a varint32 count followed by one Float8Box encoding per element.
 * decode reads the count, then one byte per element, and turns each byte back into a float with
 * the same box. The one box field is reused for every element, so encoding and decoding on one
 * instance share its state. Null or empty input resets through init.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.ccf.type.basic.Float8Box;
import edu.ixlaza.pmglab.container.list.FloatList;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TFloatIterator;

/**
 * Dynamic array container for saving float8-like elements
 */
public class Float8ListBox extends GenericBox<FloatList, Float8ListBox> {
    /**
     * float8 编码器
     */
    private final Float8Box box = new Float8Box();

    /**
     * Replaces the current contents with a one-element list.
     */
    public final Float8ListBox set(float value) {
        this.value = new FloatList(1);
        this.value.add(value);
        return this;
    }

    /**
     * A null array resets the box through init; otherwise the array is passed to FloatList.wrap.
     */
    public final Float8ListBox set(float[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = FloatList.wrap(value);
        }
        return this;
    }

    @Override
    public Float8ListBox newInstance() {
        return new Float8ListBox();
    }

    @Override
    public final Float8ListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            // One slot per field: commas plus one, so "0.5,1" reserves two.
            FloatList returns = new FloatList(ValueUtils.count(chars, ',') + 1);
            while (values.hasNext()) {
                // Parsing happens at full float precision; the reduction to the byte form happens
                // only when encoding.
                returns.add(Float.parseFloat(values.next()));
            }
            values.clear();
            this.value = returns;
        }
        return this;
    }

    @Override
    public final Float8ListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            // Same parsing as the String overload, over bytes; detach is ignored.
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

        int length = container.putVarInt32(this.value.size());
        int l = this.value.size();
        for (int i = 0; i < l; i++) {
            // Each element is loaded into the shared box and then written by it, and the byte
            // counts it returns are added to the count prefix length.
            length += this.box.set(this.value.fastGet(i)).encodeTo(container);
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
            this.box.set(this.value.fastGet(i)).encodeTo(container);
        }

        return container.toBytes(true);
    }

    @Override
    public Float8ListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
            return this;
        }

        ByteStream reader = container.toByteStream();
        int size = reader.getVarInt32();
        // Since decode reads one byte per element, a count larger than the remaining bytes cannot
        // be satisfied, so it is rejected before allocation.
        if (size < 0 || size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        FloatList returns = new FloatList(size);

        for (int i = 0; i < size; i++) {
            // Each stored byte is converted back to a float by the shared box, so decoded values
            // are whatever that byte form can hold, not the original floats.
            returns.add(this.box.decode(reader.getByte()).floatValue());
        }

        // Input is accepted only if it ends exactly after the last element byte.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        reader.close();
        // The decoded list is stored read-only.
        this.value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // Null and empty lists both print as empty bytes, which char2Object reads back as init.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        TFloatIterator iterator = this.value.iterator();
        // Separators are written only between elements, never before the first or after the last.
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
