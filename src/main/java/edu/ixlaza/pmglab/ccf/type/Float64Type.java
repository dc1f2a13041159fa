/*
 * Converts a single 64-bit floating-point value between text, an eight-byte binary form and output
 * text, and supplies a fixed-width encoder for many values. Float64ArrayType.toText also uses its
 * text formatter for each element.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

enum Float64Type implements FieldType {
    INSTANCE;

    Float64Type() {
    }

    @Override
    public String toString() {
        return "float64";
    }

    @Override
    public Object parseValue(String string) {
        // The empty string, a lone '.' or '-', and "na" or "nan" in any case give NaN; anything
        // else goes to Double.parseDouble, which throws on malformed text.
        return string.length() == 0 || (string.length() == 1 && (string.charAt(0) == '.' || string.charAt(0) == '-')) || string.equalsIgnoreCase("na") || string.equalsIgnoreCase("nan") ? Double.NaN : Double.parseDouble(string);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        return bytecode.toDouble();
    }

    @Override
    public ByteCode encode(Object object) {
        if (object instanceof Number) {
            return ByteCode.unmodifiableByteCode(ValueUtils.ValueEncoder.encodeDouble(((Number) object).doubleValue()));
        }
        if (object instanceof String) {
            // Text is parsed into a Double, which the Number branch above then encodes.
            return encode(parseValue((String) object));
        }
        if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }
        throw new NumberFormatException(object.getClass() + " cannot be cast to float64");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // Exactly eight bytes are required, the same width passed to the fixed-length encoder
        // below.
        Assert.that(byteCode.length() == 8);
        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();

        return ValueUtils.ValueDecoder.decodeDouble(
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
        // 8 is the byte width of each value, the same width decode reads.
        return new FixedLengthFieldValueEncoder(maxElementNum, maxMemory, 8, this);
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) return ByteCode.EMPTY;
        // The value must be a Double, so a Float throws ClassCastException.
        return ByteCode.unmodifiableByteCode(convertToTextFormat((Double) value));
    }

    static byte[] convertToTextFormat(double float64Value) {
        // Values below 1e-8, which include zero and every negative number, use String.valueOf, so
        // -2.5 prints as "-2.5". Larger values and NaN, which fails the comparison, go to
        // double2bytes.
        return float64Value < 1e-8 ? String.valueOf(float64Value).getBytes() : ValueUtils.Value2Text.double2bytes(float64Value, 8);
    }

    @Override
    public Object getMissingValue() {
        return Double.NaN;
    }
}
