/*
 * Holds a String for a tuple field, set from raw bytes, text or another box, and written back as
 * bytes. Null is kept as its own state: it writes nothing to a stream, encodes to Bytes.EMPTY and
 * prints as an empty string. Empty input stores "" rather than null.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;

import java.nio.charset.StandardCharsets;

/**
 * {@link StringBox}
 * 相应元组中的 <b style="color:red">STRING</b>数据类型
 */
public class StringBox extends GenericBox<String, StringBox> {

    /**
     * Null input resets through init(), zero-length input stores "", and any other input takes the
     * text form of the Bytes.
     */
    public StringBox set(Bytes value) {
        if (value == null) {
            init();
        } else if (value.length() == 0) {
            this.value = "";
        } else {
            this.value = value.toString();
        }

        return this;
    }

    public StringBox set(byte[] value) {
        if (value == null) {
            init();
        } else if (value.length == 0) {
            this.value = "";
        } else {
            // The byte array is read as UTF-8.
            this.value = new String(value, StandardCharsets.UTF_8);
        }

        return this;
    }

    @Override
    public StringBox newInstance() {
        return new StringBox();
    }

    @Override
    public StringBox char2Object(String chars) {
        // Unlike the number boxes, empty text is kept as "" rather than reset; only null resets.
        if (chars == null) {
            init();

            return this;
        }

        this.value = chars;
        return this;
    }

    @Override
    public StringBox char2Object(Bytes chars, boolean detach) {
        if (chars == null) {
            init();

            return this;
        }

        this.value = chars.toString();
        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // A null value writes nothing to the stream and reports 0.
        if (this.value == null) {
            return 0;
        }

        return container.putString(this.value, false);
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        return new Bytes(this.value);
    }

    @Override
    public StringBox decode(Bytes container) {
        this.value = container.toString();
        return this;
    }

    @Override
    public StringBox setValueFrom(Box<?, ?> otherBox) {
        // Accepts a box of any type by taking its text form, not its get() value; a null box
        // gives null.
        this.value = otherBox.isNull() ? null : otherBox.toString();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // Null and "" both give Bytes.EMPTY.
        if (this.value == null || this.value.length() == 0) {
            return Bytes.EMPTY;
        }

        return new Bytes(this.value);
    }

    @Override
    public String toString() {
        if (this.value == null) {
            return "";
        }

        return value;
    }
}
