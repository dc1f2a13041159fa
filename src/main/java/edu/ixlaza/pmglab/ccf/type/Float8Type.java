/*
 * Converts a single small floating-point value between text, a one-byte binary form and output
 * text, and supplies a fixed-width encoder for many values. Float8ArrayType.toText shares its text
 * formatter.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

enum Float8Type implements FieldType {
    INSTANCE;

    Float8Type() {

    }

    @Override
    public String toString() {
        return "float8";
    }

    @Override
    public Object parseValue(String string) {
        // The NaN markers match the 64-bit parser: the empty string, a lone '.' or '-', and "na"
        // or "nan" in any case. Other text goes to Float.parseFloat.
        return string.length() == 0 || (string.length() == 1 && (string.charAt(0) == '.' || string.charAt(0) == '-')) || string.equalsIgnoreCase("na") || string.equalsIgnoreCase("nan") ? Float.NaN : Float.parseFloat(string);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        return bytecode.toFloat();
    }

    @Override
    public ByteCode encode(Object object) {
        if (object instanceof Number) {
            // Any Number, a Double included, is narrowed to float before it is packed into one
            // byte.
            return ByteCode.unmodifiableByteCode(ValueUtils.ValueEncoder.encodeMiniFloat(((Number) object).floatValue()));
        }
        if (object instanceof String) {
            return encode(parseValue((String) object));
        }
        if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }
        throw new NumberFormatException(object.getClass() + " cannot be cast to float8");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // Exactly one byte is required, and it is decoded on its own.
        Assert.that(byteCode.length() == 1);
        return ValueUtils.ValueDecoder.decodeMiniFloat(byteCode.byteAt(0));
    }

    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        // 1 is the byte width of each value, the same width decode reads.
        return new FixedLengthFieldValueEncoder(maxElementNum, maxMemory, 1, this);
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) return ByteCode.EMPTY;
        // The value must be a Float, so a Double throws ClassCastException.
        return ByteCode.unmodifiableByteCode(convertToTextFormat((Float) value));
    }

    static byte[] convertToTextFormat(float float8Value) {
        // Unlike the 64-bit formatter, this one has no branch for small values: every value is
        // widened to double and goes to double2bytes.
        return ValueUtils.Value2Text.double2bytes(float8Value, 2);
    }

    @Override
    public Object getMissingValue() {
        return Float.NaN;
    }
}
