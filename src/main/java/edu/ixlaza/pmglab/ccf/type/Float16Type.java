/*
 * Handles a single float16 field. It parses text, treating several spellings as a missing value
 * (NaN), encodes any number, text or `ByteCode` into two half-float bytes, decodes those bytes,
 * and formats floats as text. `convertToTextFormat` is also used by Float16ArrayType, and
 * `getMultipleValueEncoder` gives `FixedLengthFieldValueEncoder` a fixed two-byte width.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

/**
 * float16
 * <p>
 * 以定长字节编码的16位浮点数
 *
 */
enum Float16Type implements FieldType {
    INSTANCE;

    @Override
    public String toString() {
        return "float16";
    }

    @Override
    public Object parseValue(String string) {
        // Empty text, a lone '.' or '-', or "na"/"nan" in any case mean missing and return NaN;
        // any other text must satisfy `Float.parseFloat`.
        if (string.length() == 0 || (string.length() == 1 && (string.charAt(0) == '.' || string.charAt(0) == '-')) || string.equalsIgnoreCase("na") || string.equalsIgnoreCase("nan")) {
            return Float.NaN;
        }

        return Float.parseFloat(string);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        return bytecode.toFloat();
    }

    @Override
    public ByteCode encode(Object object) {
        if (object instanceof Number) {
            return ByteCode.unmodifiableByteCode(ValueUtils.ValueEncoder.encodeHalfFloat(((Number) object).floatValue()));
        } else if (object instanceof String) {
            // `parseValue` returns a `Float`, so the recursive call ends in the `Number` branch.
            return encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }

        throw new NumberFormatException(object.getClass() + " cannot be cast to float16");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // Exactly two bytes, one encoded half float, are accepted.
        Assert.that(byteCode.length() == 2);

        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();

        return ValueUtils.ValueDecoder.decodeHalfFloat(value[offset], value[offset + 1]);
    }

    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        return new FixedLengthFieldValueEncoder(maxElementNum, maxMemory, 2, this);
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        // The cast unboxes a `Float`; any other boxed type fails with `ClassCastException`.
        return ByteCode.unmodifiableByteCode(convertToTextFormat((float) value));
    }

    static byte[] convertToTextFormat(float float16Value) {
        // Values below 1e-4, which includes zero and every negative value, are printed by
        // `String.valueOf`. NaN fails the comparison and takes the `double2bytes` path, which is
        // passed 4 as its last argument.
        if (float16Value < 1e-4) {
            return String.valueOf(float16Value).getBytes();
        }

        return ValueUtils.Value2Text.double2bytes(float16Value, 4);
    }

    @Override
    public Object getMissingValue() {
        return Float.NaN;
    }
}
