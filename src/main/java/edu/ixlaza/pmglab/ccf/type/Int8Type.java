/*
 * Converts single int8 field values between decimal text, Byte objects and a one-byte binary form.
 * encode sends Strings and ByteCode through parseValue and back into itself, and range-checks
 * other integer Numbers against MIN and MAX before narrowing. decode reads the single byte in
 * place from the backing array. The width of 1 passed to the fixed-length encoder matches the
 * length that decode asserts.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

enum Int8Type implements FieldType {
    INSTANCE;

    /**
     * These bounds are also used by Int8ArrayType for its element range checks.
     */
    static final byte MAX = Byte.MAX_VALUE;
    static final byte MIN = Byte.MIN_VALUE;

    @Override
    public String toString() {
        return "int8";
    }

    @Override
    public Object parseValue(String string) {
        return Byte.parseByte(string);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        return bytecode.toByte();
    }

    @Override
    public ByteCode encode(Object object) {
        // A Byte is always in range, so it skips the checks below.
        if (object instanceof Byte) {
            Byte value = (Byte) object;
            return ByteCode.unmodifiableByteCode(ValueUtils.ValueEncoder.encodeByte(value));
        } else if (object instanceof Number) {
            Number value = (Number) object;
            if (value instanceof Float ||
                    value instanceof Double) {
                throw new NumberFormatException(value.getClass() + " cannot be cast to int8");
            }

            // For example, 128 is rejected, although byteValue would turn it into -128.
            if (value.longValue() < MIN ||
                    value.longValue() > MAX) {
                throw new NumberFormatException("Value out of range [-128, 127]. Value:\"" + object + "\" Radix:10");
            }
            return ByteCode.unmodifiableByteCode(ValueUtils.ValueEncoder.encodeByte(value.byteValue()));
        } else if (object instanceof String) {
            // parseByte rejects out-of-range text before the recursive call, so the value comes
            // back as a Byte.
            return encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }

        throw new NumberFormatException(object.getClass() + " cannot be cast to int8");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // decode only accepts exactly one byte.
        Assert.that(byteCode.length() == 1);

        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();

        return ValueUtils.ValueDecoder.decodeByte(
                value[offset]
        );
    }

    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        return new FixedLengthFieldValueEncoder(maxElementNum, maxMemory, 1, this);
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }
        // The value must be a Byte, because the cast from Object to byte unboxes through Byte.
        return ByteCode.unmodifiableByteCode(ValueUtils.Value2Text.byte2bytes((byte) value));
    }

    @Override
    public Object getMissingValue() {
        // A missing int8 value is represented as 0.
        return (byte) 0;
    }
}
