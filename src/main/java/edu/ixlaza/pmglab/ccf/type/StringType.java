/*
 * Converts string field values to and from UTF-8 bytes. encode and toText write UTF-8, ByteCode
 * inputs are returned through asUnmodifiable without re-encoding, and decode and
 * parseValue(ByteCode) read text back with ByteCode.toString.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;

import java.nio.charset.StandardCharsets;

enum StringType implements FieldType {
    INSTANCE;

    @Override
    public String toString() {
        return "string";
    }

    @Override
    public Object parseValue(String string) {
        return string;
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        return bytecode.toString();
    }

    @Override
    public ByteCode encode(Object object) {
        if (object instanceof String) {
            // Strings are stored as their UTF-8 bytes.
            return ByteCode.unmodifiableByteCode(((String) object).getBytes(StandardCharsets.UTF_8));
        } else if (object instanceof ByteCode) {
            // A ByteCode is taken as already-encoded text and is not converted.
            return ((ByteCode) object).asUnmodifiable();
        }
        // Other types, including numbers, are rejected rather than converted with toString.
        throw new UnsupportedOperationException(object.getClass() + " cannot be cast to string");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        return byteCode.toString();
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }
        // The value must be a String; null renders as empty text.
        return ByteCode.unmodifiableByteCode(((String) value).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object getMissingValue() {
        return ".";
    }
}
