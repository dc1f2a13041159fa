/*
 * Converts arrays of 64-bit floating-point numbers between three forms: text parsed into a
 * double[], a binary form of eight bytes per element, and comma-separated output text. encode
 * accepts a single number, several array types or a BaseArray, and sends text and ByteCode input
 * back through parseValue before writing. decode reverses the binary form by reading the bytes in
 * eight-byte steps. toText separates elements with commas, the separator parseValue checks first.
 * The enum has one constant and no fields, so it keeps no state between calls.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.ValueUtils;

enum Float64ArrayType implements FieldType {
    INSTANCE;

    Float64ArrayType() {

    }

    @Override
    public String toString() {
        return "float64array";
    }

    @Override
    public Object parseValue(String string) {
        // A comma anywhere makes the comma the separator, and only text without commas is split on
        // ';'. Thus "1.5;na;3" yields [1.5, NaN, 3.0], while "1,2;3" splits on commas and
        // Double.parseDouble("2;3") throws NumberFormatException. String.split drops trailing
        // empty pieces, so "1,2," gives two elements, but "1,,2" keeps the empty middle piece as
        // NaN.
        String[] values;
        if (string.contains(",")) {
            values = string.split(",");
        } else if (string.contains(";")) {
            values = string.split(";");
        } else {
            // Text without a separator is a single element, and the empty string gives no elements
            // rather than one NaN.
            values = string.isEmpty() ? new String[0] : new String[]{string};
        }
        double[] array = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            // An empty element, a lone "." or "-", or "na"/"nan" in any case, marks a missing
            // element and becomes NaN.
            if (values[i].isEmpty() || values[i].length() == 1 && (values[i].charAt(0) == '.' || values[i].charAt(0) == '-') || values[i].equalsIgnoreCase("na") || values[i].equalsIgnoreCase("nan")) {
                array[i] = Double.NaN;
            } else {
                array[i] = Double.parseDouble(values[i]);
            }
        }
        return array;
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        BaseArray<ByteCode> values = bytecode.toArray();
        double[] array = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            array[i] = values.get(i).toDouble();
        }
        return array;
    }

    @Override
    public ByteCode encode(Object object) {
        // A single number is stored as a one-element array, so decode returns it as a double[] of
        // length 1.
        if (object instanceof Number) {
            VolumeByteStream cache = new VolumeByteStream(8);
            cache.write(ValueUtils.ValueEncoder.encodeDouble(((Number) object).doubleValue()));
            return cache.toUnmodifiableByteCode();
        }
        if (object instanceof double[]) {
            double[] values = (double[]) object;
            VolumeByteStream cache = new VolumeByteStream(8 * values.length);
            for (double value : values) {
                cache.write(ValueUtils.ValueEncoder.encodeDouble(value));
            }
            return cache.toUnmodifiableByteCode();
        }
        if (object instanceof Number[]) {
            Number[] values = (Number[]) object;
            VolumeByteStream cache = new VolumeByteStream(8 * values.length);
            for (Number value : values) {
                cache.write(ValueUtils.ValueEncoder.encodeDouble(value.doubleValue()));
            }
            return cache.toUnmodifiableByteCode();
        }
        // float values widen to double exactly before they are written.
        if (object instanceof float[]) {
            float[] values = (float[]) object;
            VolumeByteStream cache = new VolumeByteStream(8 * values.length);
            for (float value : values) {
                cache.write(ValueUtils.ValueEncoder.encodeDouble(value));
            }
            return cache.toUnmodifiableByteCode();
        }
        // The cast does not check the element type; an element that is not a Number fails with
        // ClassCastException when the loop reads it.
        if (object instanceof BaseArray<?>) {
            BaseArray<? extends Number> parsedValues = (BaseArray<? extends Number>) object;
            VolumeByteStream cache = new VolumeByteStream(parsedValues.size() * 8);
            for (Number value : parsedValues) {
                cache.write(ValueUtils.ValueEncoder.encodeDouble(value.doubleValue()));
            }
            return cache.toUnmodifiableByteCode();
        }
        // Text and ByteCode are parsed into a double[] first, and the recursive call writes it
        // through the double[] branch.
        if (object instanceof String) {
            return encode(parseValue((String) object));
        }
        if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }
        // Any other class ends here, and a null object also reaches this line and fails with
        // NullPointerException from getClass.
        throw new NumberFormatException(object.getClass() + " cannot be cast to double[] or Double[]");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // Each element takes eight bytes, so the low three bits of the length must be zero: 24
        // bytes decode to three values, while 20 bytes are rejected.
        if ((byteCode.length() & 0x07) != 0) {
            throw new NumberFormatException("Illegal encoding sequence exception");
        }
        // Reads the array behind the ByteCode from the start offset it reports, so element i
        // begins at start + 8 * i.
        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();
        double[] returns = new double[byteCode.length() >> 3];
        for (int i = 0; i < returns.length; i++, offset += 8) {
            returns[i] = ValueUtils.ValueDecoder.decodeDouble(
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
        return returns;
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        // Only double[] is accepted, and any other value throws ClassCastException. Each element
        // is formatted by Float64Type.convertToTextFormat, with commas between elements and none
        // after the last.
        double[] convertedValues = (double[]) value;
        if (convertedValues.length == 0) {
            return ByteCode.EMPTY;
        }

        VolumeByteStream cache = new VolumeByteStream();
        cache.writeSafety(Float64Type.convertToTextFormat(convertedValues[0]));
        for (int i = 1; i < convertedValues.length; i++) {
            cache.writeSafety((byte) ',');
            cache.writeSafety(Float64Type.convertToTextFormat(convertedValues[i]));
        }

        return cache.toUnmodifiableByteCode();
    }

    @Override
    public Object getMissingValue() {
        // The missing value is an empty array, which encode turns into zero bytes and decode turns
        // back into an empty array.
        return new double[0];
    }
}
