/*
 * Handles a single float32 field. It parses text, treating several spellings as a missing value
 * (NaN), encodes any number, text or `ByteCode` into four bytes, decodes those bytes, and formats
 * floats as text. `convertToTextFormat` is also used by Float32ArrayType, and
 * `getMultipleValueEncoder` gives `FixedLengthFieldValueEncoder` a fixed four-byte width.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

/**
 * float32
 * <p>
 * 以定长字节编码的32位浮点数
 *
 */
enum Float32Type implements FieldType {
    INSTANCE;

    @Override
    public String toString() {
        return "float32";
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
            return ByteCode.unmodifiableByteCode(ValueUtils.ValueEncoder.encodeFloat(((Number) object).floatValue()));
        } else if (object instanceof String) {
            // `parseValue` returns a `Float`, so the recursive call ends in the `Number` branch.
            return encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }

        throw new NumberFormatException(object.getClass() + " cannot be cast to float32");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // Exactly four bytes, one encoded float, are accepted.
        Assert.that(byteCode.length() == 4);

        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();

        return ValueUtils.ValueDecoder.decodeFloat(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]);
    }

    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        return new FixedLengthFieldValueEncoder(maxElementNum, maxMemory, 4, this);
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        // The cast unboxes a `Float`; any other boxed type fails with `ClassCastException`.
        return ByteCode.unmodifiableByteCode(convertToTextFormat((float) value));
    }

    static byte[] convertToTextFormat(float float32Value) {
        // Values below 1e-6, which includes zero and every negative value, are printed by
        // `String.valueOf`. NaN fails the comparison and takes the `double2bytes` path, which is
        // passed 6 as its last argument.
        if (float32Value < 1e-6) {
            return String.valueOf(float32Value).getBytes();
        }

        return ValueUtils.Value2Text.double2bytes(float32Value, 6);
    }

    @Override
    public Object getMissingValue() {
        return Float.NaN;
    }
}
