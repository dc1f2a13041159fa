/*
 * Converts float16 array field values between text, `float[]` arrays and a packed binary form that
 * uses two bytes per element. `parseValue` turns text or a `ByteCode` into a `float[]`. `encode`
 * accepts a single number, several array kinds, or text and `ByteCode` that it parses first, and
 * writes each element through the half-float encoder. `decode` reverses that packing, and `toText`
 * joins elements with commas using Float16Type's number formatting. The single enum instance holds
 * no state, so every method depends only on its arguments.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.ValueUtils;

/**
 * float16array
 * <p>
 * 以定长字节编码的16位浮点数
 *
 */
enum Float16ArrayType implements FieldType {
    INSTANCE;

    @Override
    public String toString() {
        return "float16array";
    }

    @Override
    public Object parseValue(String string) {
        String[] values;

        // Commas take priority over semicolons: in "1,2;3" the second element is "2;3", which
        // `Float.parseFloat` rejects with `NumberFormatException`. `String.split` drops trailing
        // empty pieces, so "1,2," gives two elements, while "1,,na" gives three: 1.0, NaN, NaN.
        if (string.contains(",")) {
            values = string.split(",");
        } else if (string.contains(";")) {
            values = string.split(";");
        } else {
            // Text with neither separator is a single element, except the empty string, which
            // yields an empty array rather than a one-element NaN array.
            values = string.isEmpty() ? new String[0] : new String[]{string};
        }

        float[] array = new float[values.length];

        for (int i = 0; i < values.length; i++) {
            // An empty element, a lone '.' or '-', or "na"/"nan" in any case, marks a missing
            // element as NaN. Float.parseFloat itself only accepts the exact spelling "NaN".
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
        // Splitting into elements and the per-element conversion are left to `ByteCode.toArray`
        // and `toFloat`; the missing-value spellings tested by the String variant are not checked
        // here.
        BaseArray<ByteCode> values = bytecode.toArray();

        float[] array = new float[values.size()];

        for (int i = 0; i < values.size(); i++) {
            array[i] = values.get(i).toFloat();
        }

        return array;
    }

    @Override
    public ByteCode encode(Object object) {
        // A lone number is encoded as a one-element array of exactly two bytes.
        if (object instanceof Number) {
            // 先转换为byteCode
            VolumeByteStream cache = new VolumeByteStream(2);
            cache.write(ValueUtils.ValueEncoder.encodeHalfFloat(((Number) object).floatValue()));
            return cache.toUnmodifiableByteCode();
        } else if (object instanceof float[]) {
            float[] values = (float[]) object;

            // Capacity is two bytes per element, so 3 values reserve 6 bytes, which matches what
            // the loop writes.
            VolumeByteStream cache = new VolumeByteStream(2 * values.length);
            for (float value : values) {
                cache.write(ValueUtils.ValueEncoder.encodeHalfFloat(value));
            }

            return cache.toUnmodifiableByteCode();
        } else if (object instanceof Number[]) {
            Number[] values = (Number[]) object;

            VolumeByteStream cache = new VolumeByteStream(2 * values.length);
            for (Number value : values) {
                cache.write(ValueUtils.ValueEncoder.encodeHalfFloat(value.floatValue()));
            }

            return cache.toUnmodifiableByteCode();
        } else if (object instanceof double[]) {
            // 进行强转
            double[] values = (double[]) object;

            VolumeByteStream cache = new VolumeByteStream(2 * values.length);
            for (double value : values) {
                // Each double is narrowed to float before half-float encoding, so it passes
                // through two narrowing steps.
                cache.write(ValueUtils.ValueEncoder.encodeHalfFloat((float) value));
            }

            return cache.toUnmodifiableByteCode();
        } else if (object instanceof BaseArray) {
            // The cast is unchecked; an element that is not a `Number` fails with
            // `ClassCastException` when the loop reaches it.
            BaseArray<? extends Number> parsedValues = (BaseArray<? extends Number>) object;

            VolumeByteStream cache = new VolumeByteStream(parsedValues.size() * 2);
            for (Number value : parsedValues) {
                cache.write(ValueUtils.ValueEncoder.encodeHalfFloat(value.floatValue()));
            }

            return cache.toUnmodifiableByteCode();
        } else if (object instanceof String) {
            // Text and `ByteCode` are parsed to a `float[]` first, so the recursive call ends in
            // the `float[]` branch.
            return encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }

        throw new NumberFormatException(object.getClass() + " cannot be cast to float[] or Float[]");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // Each element takes two bytes, so an odd length cannot be split into whole elements: 6
        // bytes decode to 3 floats, while 5 bytes are rejected.
        if ((byteCode.length() & 1) != 0) {
            throw new NumberFormatException("Illegal encoding sequence exception");
        }

        // Reads straight from the `ByteCode`'s backing array, starting at its start offset and
        // stepping two bytes per element.
        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();

        float[] returns = new float[byteCode.length() >> 1];

        for (int i = 0; i < returns.length; i++) {
            returns[i] = ValueUtils.ValueDecoder.decodeHalfFloat(value[offset], value[offset + 1]);
            offset += 2;
        }

        return returns;
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        // Only `float[]` is accepted here; a non-null value of another type raises
        // `ClassCastException`.
        float[] convertedValues = (float[]) value;
        if (convertedValues.length == 0) {
            return ByteCode.EMPTY;
        }

        VolumeByteStream cache = new VolumeByteStream();
        cache.writeSafety(Float16Type.convertToTextFormat(convertedValues[0]));
        for (int i = 1; i < convertedValues.length; i++) {
            // Byte 44 is ASCII ',', the separator `parseValue(String)` checks first, so the text
            // can be split back into the same number of elements.
            cache.writeSafety((byte) 44);
            cache.writeSafety(Float16Type.convertToTextFormat(convertedValues[i]));
        }

        return cache.toUnmodifiableByteCode();
    }

    @Override
    public Object getMissingValue() {
        // A missing array is an empty array, not NaN, and a new array is returned on each call.
        return new float[0];
    }
}
