/*
 * Holds an array of floats and converts it between comma-separated text and a one-byte-per-element
 * binary form. Text is parsed by the char2Object methods and written back out by toBytes. Encoding
 * writes a variable-length count, then passes each element through the reused Float8Box field,
 * which writes that element into the same stream. decode reads one byte per element back through
 * the same helper and requires the input to end exactly after the last one. A null argument, empty
 * text and empty bytes reset the box through init.
 */
package edu.ixlaza.pmglab.ccf.type.array;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.ccf.type.basic.Float8Box;
import edu.ixlaza.pmglab.ccf.type.decoder.Decoder;
import edu.ixlaza.pmglab.ccf.type.decoder.DynamicLengthDecoder;
import edu.ixlaza.pmglab.container.array.FloatArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TFloatIterator;

public class Float8ArrayBox extends GenericBox<FloatArray, Float8ArrayBox> {
    /**
     * A single helper overwritten for every element during encode, encodeTo and decode, so the
     * per-element conversion needs no allocation.
     */
    private final Float8Box box = new Float8Box();

    /**
     * Replaces the value with a new one-element array holding the given number.
     */
    public final Float8ArrayBox set(float value) {
        this.value = new FloatArray(1);
        this.value.set(0, value);

        return this;
    }

    /**
     * A null array resets the box through init instead of storing null.
     */
    public final Float8ArrayBox set(float[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new FloatArray(value);
        }

        return this;
    }

    @Override
    public Float8ArrayBox newInstance() {
        return new Float8ArrayBox();
    }

    @Override
    public final Float8ArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }
        StringSplitter values = new StringSplitter(',').init(chars);

        FloatArray returns = new FloatArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, Float.parseFloat(values.next()));
        }

        values.clear();

        returns.setLength(index);
        value = returns;
        return this;
    }

    @Override
    public final Float8ArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);

        FloatArray returns = new FloatArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toFloat());
        }

        values.clear();

        returns.setLength(index);

        value = returns;
        return this;
    }

    @Override
    public Decoder<? extends Box<?, ?>> getDecoder() {
        return DynamicLengthDecoder.INSTANCE;
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (value == null) {
            return 0;
        }

        int length = container.putVarInt32(value.length());

        for (int i = 0, l = value.length(); i < l; i++) {
            length += box.set(value.get(i)).encodeTo(container);
        }

        return length;
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();
        container.putVarInt32(value.length());

        for (int i = 0, l = value.length(); i < l; i++) {
            box.set(value.get(i)).encodeTo(container);
        }

        return container.toBytes(true);
    }

    @Override
    public Float8ArrayBox decode(Bytes container) {
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // Each element is read as exactly one byte, so a count of 5 needs at least 5 remaining
        // bytes. A count larger than the remaining input is rejected before any array is
        // allocated.
        if (size < 0 || (long) size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        FloatArray returns = new FloatArray(size);

        for (int i = 0; i < size; i++) {
            // Each stored byte is turned back into a float by the helper box, so the resulting
            // values are whatever it decodes, not the floats that were first set.
            returns.set(i, box.decode(reader.getByte()).floatValue());
        }

        // Leftover bytes after the last element mean the count and the payload disagree, so the
        // input is rejected.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        // Only decoded arrays are wrapped as unmodifiable; set and char2Object leave them plain.
        value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();

        TFloatIterator iterator = value.iterator();
        // The flag makes every element after the first get a leading comma.
        boolean next = false;
        while (iterator.hasNext()) {
            if (next) {
                builder.write((int) ',');
            } else {
                next = true;
            }

            builder.writeChar(iterator.next());
        }

        return builder.toBytes(true);
    }
}
