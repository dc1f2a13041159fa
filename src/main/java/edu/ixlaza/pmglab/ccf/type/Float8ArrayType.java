/*
 * Converts arrays of small floating-point numbers between text parsed into a float[], a binary
 * form of one byte per element produced by encodeMiniFloat, and comma-separated output text.
 * Parsing and the input types encode accepts mirror Float64ArrayType, but each value becomes a
 * float and is packed into a single byte. Because of this, decode needs no length check: n bytes
 * give n floats. Text and ByteCode input are parsed first and then encoded through the float[]
 * branch.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.ValueUtils;

enum Float8ArrayType implements FieldType {
    INSTANCE;

    Float8ArrayType() {

    }

    @Override
    public String toString() {
        return "float8array";
    }

    @Override
    public Object parseValue(String string) {
        String[] values;
        // A comma takes priority over ';' as the separator. "0.5;nan" gives [0.5, NaN] and ""
        // gives an empty array. String.split drops trailing empty pieces, and empty pieces in the
        // middle become NaN.
        if (string.contains(",")) {
            values = string.split(",");
        } else if (string.contains(";")) {
            values = string.split(";");
        } else {
            values = string.isEmpty() ? new String[0] : new String[]{string};
        }
        float[] array = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i].isEmpty() || values[i].length() == 1 && (values[i].charAt(0) == '.' || values[i].charAt(0) == '-') || values[i].equalsIgnoreCase("na") || values[i].equalsIgnoreCase("nan")) {
                array[i] = Float.NaN;
            } else {
                array[i] = Float.parseFloat(values[i]);
            }
        }
        return array;
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        BaseArray<ByteCode> values = bytecode.toArray();
        float[] array = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            // Splitting is left to ByteCode.toArray, and each piece is converted by toFloat
            // without the text parser's NaN markers.
            array[i] = values.get(i).toFloat();
        }
        return array;
    }

    @Override
    public ByteCode encode(Object object) {
        if (object instanceof Number) {
            // A single number becomes a one-element array of one byte.
            VolumeByteStream cache = new VolumeByteStream(1);
            cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(((Number) object).floatValue()));
            return cache.toUnmodifiableByteCode();
        }
        if (object instanceof float[]) {
            float[] values = (float[]) object;
            VolumeByteStream cache = new VolumeByteStream(values.length);
            for (float value : values) {
                cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(value));
            }
            return cache.toUnmodifiableByteCode();
        }
        if (object instanceof Number[]) {
            Number[] values = (Number[]) object;
            VolumeByteStream cache = new VolumeByteStream(values.length);
            for (Number value : values) {
                cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(value.floatValue()));
            }
            return cache.toUnmodifiableByteCode();
        }
        if (object instanceof double[]) {
            double[] values = (double[]) object;
            VolumeByteStream cache = new VolumeByteStream(values.length);
            for (double value : values) {
                // double values are narrowed to float before the one-byte encoding.
                cache.write(ValueUtils.ValueEncoder.encodeMiniFloat((float) value));
            }
            return cache.toUnmodifiableByteCode();
        }
        // The cast is unchecked, so an element that is not a Number fails with ClassCastException
        // inside the loop.
        if (object instanceof BaseArray<?>) {
            BaseArray<? extends Number> parsedValues = (BaseArray<? extends Number>) object;
            VolumeByteStream cache = new VolumeByteStream(parsedValues.size());
            for (Number value : parsedValues) {
                cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(value.floatValue()));
            }
            return cache.toUnmodifiableByteCode();
        }
        if (object instanceof String) {
            return encode(parseValue((String) object));
        }
        if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }
        // Classes not listed above end here, and a null object fails on this line with
        // NullPointerException from getClass.
        throw new NumberFormatException(object.getClass() + " cannot be cast to float[] or Float[]");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();
        // Each element is one byte, so a 5-byte ByteCode decodes to five floats and an empty one
        // to an empty array.
        float[] returns = new float[byteCode.length()];
        for (int i = 0; i < returns.length; i++) {
            returns[i] = ValueUtils.ValueDecoder.decodeMiniFloat(value[offset + i]);
        }
        return returns;
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        // Only float[] is accepted here, so a double[] throws ClassCastException even though
        // encode takes one.
        float[] convertedValues = (float[]) value;
        if (convertedValues.length == 0) {
            return ByteCode.EMPTY;
        }

        VolumeByteStream cache = new VolumeByteStream();
        cache.writeSafety(Float8Type.convertToTextFormat(convertedValues[0]));
        for (int i = 1; i < convertedValues.length; i++) {
            cache.writeSafety((byte) ',');
            cache.writeSafety(Float8Type.convertToTextFormat(convertedValues[i]));
        }

        return cache.toUnmodifiableByteCode();
    }

    @Override
    public Object getMissingValue() {
        // The missing value is an empty float[], which encodes to zero bytes.
        return new float[0];
    }
}
