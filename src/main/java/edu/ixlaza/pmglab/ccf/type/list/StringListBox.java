/*
 * Holds a list of strings and converts it between comma-separated text and a binary form. The
 * binary form is a varint count followed by each string written with putString(value, true) and
 * read back in order with getString. decode requires the strings to consume the input exactly and
 * stores an unmodifiable list. The text form joins the raw strings with commas and splits on
 * commas when parsing.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.ValueUtils;

/**
 * An implementation of the box for a string list.
 */
public class StringListBox extends GenericBox<List<String>, StringListBox> {

    /**
     * A null array falls back to init(); otherwise the array is wrapped as the new value.
     */
    public final StringListBox set(String[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = List.wrap(value);
        }

        return this;
    }

    @Override
    public StringListBox newInstance() {
        return new StringListBox();
    }

    @Override
    public final StringListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);

            // Capacity is the comma count plus one, so "a,b" gets two slots.
            List<String> returns = new List<>(ValueUtils.count(chars, ',') + 1);

            while (values.hasNext()) {
                // Fields are added as raw text with no unescaping, so a string written as "x,y" by
                // toBytes comes back as two elements.
                returns.add(values.next());
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public final StringListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            BytesSplitter values = new BytesSplitter((byte) 44).init(chars);

            List<String> returns = new List<>(chars.valueCount((byte) 44) + 1);

            while (values.hasNext()) {
                // Each byte field is turned into a String with toString().
                returns.add(
                        values.next().toString()
                );
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public final int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        } else {
            // Returns the total bytes written: the count's varint plus each string's encoded size.
            int length = container.putVarInt32(this.value.size());

            for (String value : this.value) {
                length += container.putString(value, true);
            }

            return length;
        }
    }

    @Override
    public final Bytes encode() {
        // Null encodes to Bytes.EMPTY, which decode maps back to init(). An empty list encodes as
        // a lone count of 0.
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.size());

        if (this.value.size() > 0) {
            for (String value : this.value) {
                container.putString(value, true);
            }
        }

        return container.toBytes(true);
    }

    @Override
    public final StringListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();

            int size = reader.getVarInt32();
            // Each string needs at least one byte, so a count above the unread bytes is rejected
            // before allocating.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }
            List<String> returns = new List<>(size);

            for (int i = 0; i < size; i++) {
                returns.add(reader.getString());
            }

            // Leftover bytes mean the count did not match the strings present, so the input is
            // rejected.
            if (reader.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }
            reader.close();

            this.value = returns.asUnmodifiable();
        }

        return this;
    }

    @Override
    public final Bytes toBytes() {
        // An empty list prints as Bytes.EMPTY, as null does.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        boolean next = false;

        for (String value : this.value) {
            if (next) {
                builder.write(44);
            } else {
                next = true;
            }

            // Strings are written without quoting, so commas inside them cannot be told apart from
            // separators when parsed again.
            builder.writeChar(value);
        }

        // As in the other list boxes here, the pooled builder is read with toBytes(true).
        return builder.toBytes(true);
    }
}
