/*
 * Converts 64-bit integer field values between decimal text, Long objects and an 8-byte binary
 * form. Strings and ByteCode inputs are parsed to a Long and passed back through encode, so every
 * accepted input ends in the Number branch. decode reads the 8 bytes in place, starting at the
 * ByteCode's start offset in its backing array. The element width of 8 given to the fixed-length
 * multiple-value encoder matches the length that decode asserts.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

enum Int64Type implements FieldType {
    INSTANCE;

    static final long MAX = Long.MAX_VALUE;
    static final long MIN = Long.MIN_VALUE;

    @Override
    public String toString() {
        return "int64";
    }

    @Override
    public Object parseValue(String string) {
        return Long.parseLong(string);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        return bytecode.toLong();
    }

    @Override
    public ByteCode encode(Object object) {
        // Integer-valued Number types are narrowed with longValue; Float and Double are rejected
        // so that a fraction is not dropped by longValue.
        if (object instanceof Number) {
            if (object instanceof Float ||
                    object instanceof Double) {
                throw new NumberFormatException(object.getClass() + " cannot be cast to int64");
            }
            Number value = (Number) object;
            return ByteCode.unmodifiableByteCode(ValueUtils.ValueEncoder.encodeLong(value.longValue()));
        } else if (object instanceof String) {
            // For example, "42" parses to Long 42, which then takes the Number branch on the
            // recursive call.
            return encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }

        throw new NumberFormatException(object.getClass() + " cannot be cast to int64");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // decode only accepts exactly 8 bytes, the same width the multiple-value encoder uses for
        // each element.
        Assert.that(byteCode.length() == 8);

        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();

        return ValueUtils.ValueDecoder.decodeLong(
                value[offset],
                value[offset + 1],
                value[offset + 2],
                value[offset + 3],
                value[offset + 4],
                value[offset + 5],
                value[offset + 6],
                value[offset + 7]
        );
    }

    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        return new FixedLengthFieldValueEncoder(maxElementNum, maxMemory, 8, this);
    }

    @Override
    public ByteCode toText(Object value) {
        // A null value renders as empty text; otherwise the value must be a Long, because casting
        // an Object to long unboxes through Long and throws ClassCastException for an Integer.
        if (value == null) {
            return ByteCode.EMPTY;
        }
        return ByteCode.unmodifiableByteCode(ValueUtils.Value2Text.long2bytes((long) value));
    }

    @Override
    public Object getMissingValue() {
        // A missing int64 value is represented as 0.
        return 0L;
    }
}
