/*
 * Stores a list of strings and converts it between comma-separated text and a length-prefixed
 * binary form. char2Object splits text on commas; the byte overload decodes each token as UTF-8,
 * and toBytes joins the elements with commas. encode and encodeTo write a varint count and then
 * each element through putString. decode reads the same count and that many getString values, and
 * rejects bad counts and trailing bytes.
 */
package edu.ixlaza.pmglab.ccf.type.array;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.ccf.type.decoder.Decoder;
import edu.ixlaza.pmglab.ccf.type.decoder.DynamicLengthDecoder;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.utils.ValueUtils;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class StringArrayBox extends GenericBox<StringArray, StringArrayBox> {

    /**
     * Replaces the contents with a one-element array holding value.
     */
    public StringArrayBox set(String value) {
        this.value = new StringArray(1);
        this.value.set(0, value);
        return this;
    }

    /**
     * A null array resets the box through init(); otherwise it is wrapped in a new StringArray.
     */
    public StringArrayBox set(String[] value) {
        if (value == null) {
            init();
        } else {
            this.value = new StringArray(value);
        }

        return this;
    }

    @Override
    public StringArrayBox newInstance() {
        return new StringArrayBox();
    }

    /**
     * Capacity is the comma count plus one, and setLength then trims it to the tokens returned.
     * Tokens are stored as the splitter returns them, with no number conversion, so this overload
     * cannot fail on content the way the numeric boxes can.
     */
    @Override
    public StringArrayBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        StringSplitter values = new StringSplitter(',').init(chars);
        StringArray returns = new StringArray(ValueUtils.count(chars, ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next());
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * Each token is decoded from UTF-8 before storing. Like the String overload, value is replaced
     * only after the loop finishes.
     */
    @Override
    public StringArrayBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
            return this;
        }

        BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
        StringArray returns = new StringArray(chars.valueCount((byte) ',') + 1);

        int index = 0;
        while (values.hasNext()) {
            returns.set(index++, values.next().toString(StandardCharsets.UTF_8));
        }

        values.clear();
        returns.setLength(index);

        value = returns;

        return this;
    }

    /**
     * String lengths vary, so the encoded size does too, and the dynamic-length decoder is
     * returned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Decoder<? extends Box<?, ?>> getDecoder() {
        return DynamicLengthDecoder.INSTANCE;
    }

    /**
     * Returns the count's varint size plus the bytes putString reports for each element. A null
     * value writes nothing and returns 0.
     */
    @Override
    public int encodeTo(ByteStream container) {
        if (value == null) {
            return 0;
        }

        int length = container.putVarInt32(this.value.length());

        int i, l = value.length();
        for (i = 0; i < l; i++) {
            // Elements are written in order with the same putString flag in encodeTo and encode,
            // and decode reads them back one by one with getString.
            length += container.putString(value.get(i), true);
        }

        return length;
    }

    @Override
    public Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        }

        // The buffer from temps is cleared before the count and strings are written.
        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.length());

        int i, l = value.length();
        for (i = 0; i < l; i++) {
            container.putString(value.get(i), true);
        }

        return container.toBytes(true);
    }

    @Override
    public StringArrayBox decode(Bytes container) {
        // Empty input resets through init(), the counterpart of Bytes.EMPTY from encode on a null
        // value.
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();

        int size = reader.getVarInt32();
        // The declared count is checked against the remaining bytes before the StringArray is
        // allocated.
        if (size < 0 || size > reader.rRemaining()) {
            throw new CCFCodingException("Invalid input length");
        }
        StringArray returns = new StringArray(size);

        int i;
        for (i = 0; i < size; i++) {
            returns.set(i, reader.getString());
        }

        // If bytes remain after the last string, the count and payload disagree and
        // CCFCodingException is thrown.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();

        // The decoded array is stored through asUnmodifiable().
        value = returns.asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // Null and empty arrays both give Bytes.EMPTY.
        if (value == null || value.length() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();
        Iterator<String> iterator = value.iterator();
        boolean next = false;
        while (iterator.hasNext()) {
            // The flag adds a comma before each string except the first.
            if (next) {
                builder.write(',');
            } else next = true;
            builder.writeChar(iterator.next());
        }
        return builder.toBytes(true);
    }
}
