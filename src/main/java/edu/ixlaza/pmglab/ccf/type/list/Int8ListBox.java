/*
 * Holds a list of byte values and converts it between comma-separated text and a binary form. The
 * binary form is a varint element count followed by exactly one raw byte per element, with no
 * delta step. decode checks that the count matches the payload length exactly and stores the
 * result as an unmodifiable list. The text paths parse each field into the list they build.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.list.ByteList;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.iterator.TByteIterator;

/**
 * An implementation of the box for a byte list.
 */
public class Int8ListBox extends GenericBox<ByteList, Int8ListBox> {

    /**
     * Replaces the value with a new one-element list.
     */
    public Int8ListBox set(byte value) {
        this.value = new ByteList(1);
        this.value.add(value);

        return this;
    }

    /**
     * A null array falls back to init(); otherwise the array is wrapped as the new value.
     */
    public Int8ListBox set(byte[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = ByteList.wrap(value);
        }

        return this;
    }

    @Override
    public Int8ListBox newInstance() {
        return new Int8ListBox();
    }

    @Override
    public Int8ListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);

            // Capacity is the comma count plus one, so "1,2" gets two slots.
            ByteList returns = new ByteList(ValueUtils.count(chars, ',') + 1);

            while (values.hasNext()) {
                // Byte.parseByte accepts only -128 to 127, so a field such as "200" throws
                // NumberFormatException and leaves the old value in place.
                returns.add(
                        Byte.parseByte(values.next())
                );
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public Int8ListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            BytesSplitter values = new BytesSplitter((byte) 44).init(chars);

            // Sized by counting comma bytes (44), as the String overload counts commas.
            ByteList returns = new ByteList(chars.valueCount((byte) 44) + 1);

            while (values.hasNext()) {
                returns.add(
                        values.next().toByte()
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
            int length = container.putVarInt32(this.value.size());
            for (int i = 0, l = this.value.size(); i < l; i++) {
                byte value = this.value.fastGet(i);

                // Each element adds exactly one byte, so the total is the count's varint plus
                // size(); for example, [1, -1] gives count 2 and then two bytes.
                length += container.putByte(value);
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
        container.putVarInt32(this.value.size());
        for (int i = 0, l = this.value.size(); i < l; i++) {
            byte value = this.value.fastGet(i);
            container.putByte(value);
        }

        return container.toBytes(true);
    }

    @Override
    public Int8ListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();

            int size = reader.getVarInt32();
            // Each element is exactly one byte, so a valid count equals the unread bytes. This
            // check rejects counts that are too large, and the leftover check below rejects counts
            // that are too small.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }
            ByteList returns = new ByteList(size);

            for (int i = 0; i < size; i++) {
                returns.add(
                        reader.getByte()
                );
            }

            // Any byte left over means the count was smaller than the payload.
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
        // An empty list prints as Bytes.EMPTY, as null does.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        boolean next = false;

        TByteIterator iterator = this.value.iterator();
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
