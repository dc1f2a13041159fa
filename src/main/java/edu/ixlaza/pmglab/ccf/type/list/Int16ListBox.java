/*
 * Holds a list of shorts and converts it between comma-separated text and a binary layout. The
 * char2Object overloads parse text and toBytes writes it. encodeTo or encode emits a varint32
 * element count followed by each short written with putShort, and decode reads that layout back
 * into a read-only list. Null or empty input resets through init, and malformed or badly sized
 * input throws.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.list.ShortList;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TShortIterator;

/**
 * Dynamic array container for saving short-like elements
 */
public class Int16ListBox extends GenericBox<ShortList, Int16ListBox> {
    /**
     * Replaces the current contents with a one-element list.
     */
    public Int16ListBox set(short value) {
        this.value = new ShortList(1);
        this.value.add(value);
        return this;
    }

    /**
     * A null array resets through init; otherwise the array is handed to ShortList.wrap.
     */
    public Int16ListBox set(short[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = ShortList.wrap(value);
        }
        return this;
    }

    @Override
    public Int16ListBox newInstance() {
        return new Int16ListBox();
    }

    @Override
    public Int16ListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            // Capacity equals the number of fields, commas plus one: "1,2,3" reserves three slots.
            ShortList returns = new ShortList(ValueUtils.count(chars, ',') + 1);
            while (values.hasNext()) {
                // Short.parseShort throws NumberFormatException for a value outside -32768 to
                // 32767, such as "40000", and value is left unchanged because it is assigned only
                // after the loop.
                returns.add(Short.parseShort(values.next()));
            }
            values.clear();
            this.value = returns;
        }
        return this;
    }

    @Override
    public Int16ListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            // Same sizing and parsing over raw bytes; the detach flag is not used.
            ShortList returns = new ShortList(chars.valueCount((byte) ',') + 1);
            while (values.hasNext()) {
                returns.add(values.next().toShort());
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

        // The result counts the varint prefix plus the bytes written for each short.
        int length = container.putVarInt32(this.value.size());
        int l = this.value.size();
        for (int i = 0; i < l; i++) {
            length += container.putShort(this.value.fastGet(i));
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
            container.putShort(this.value.fastGet(i));
        }

        return container.toBytes(true);
    }

    @Override
    public Int16ListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
            return this;
        }

        ByteStream reader = container.toByteStream();
        int size = reader.getVarInt32();
        // A negative count, or one above the number of bytes left, is rejected before any list is
        // allocated.
        if (size < 0 || size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        ShortList returns = new ShortList(size);

        for (int i = 0; i < size; i++) {
            returns.add(reader.getShort());
        }

        // Extra bytes after the declared elements mean the input is invalid.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        reader.close();
        // Decoded lists are read-only, while lists from set and char2Object remain modifiable.
        this.value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // An empty list prints as empty bytes, and char2Object turns that into init rather than an
        // empty list.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        TShortIterator iterator = this.value.iterator();
        // The flag puts a comma before every element after the first, so [3, 4] prints as "3,4".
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
