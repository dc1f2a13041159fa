/*
 * Handles int8 array fields, which are byte[] in Java and comma-separated (or semicolon-separated)
 * decimal bytes in text. The binary form stores one byte per element with no length prefix, so
 * decode takes the element count from the ByteCode length. encode accepts a single Number, byte[],
 * Number[], a BaseArray of numbers, or text and ByteCode, which it parses to byte[] and then
 * re-encodes. Every boxed numeric element is range-checked against Int8Type's MIN and MAX. toText
 * writes the comma form, which parseValue(String) reads back.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.ValueUtils;

enum Int8ArrayType implements FieldType {
    INSTANCE;

    @Override
    public String toString() {
        return "int8array";
    }

    @Override
    public Object parseValue(String string) {
        String[] values;
        // A comma takes precedence over a semicolon: "1,2;3" splits into "1" and "2;3", and
        // parseByte then throws on the second piece.
        if (string.contains(",")) {
            values = string.split(",");
        } else if (string.contains(";")) {
            values = string.split(";");
        } else {
            // With no separator the whole string is one element; "" (the text of the missing
            // value) gives an empty array.
            values = string.isEmpty() ? new String[0] : new String[]{string};
        }
        byte[] array = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Byte.parseByte rejects text outside -128..127, so "200" throws
            // NumberFormatException.
            array[i] = Byte.parseByte(values[i]);
        }
        return array;
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        // Each element produced by ByteCode.toArray is converted on its own with toByte.
        BaseArray<ByteCode> values = bytecode.toArray();
        byte[] array = new byte[values.size()];
        for (int i = 0; i < values.size(); i++) {
            array[i] = values.get(i).toByte();
        }

        return array;
    }

    @Override
    public ByteCode encode(Object object) {
        VolumeByteStream cache;
        // A single number is encoded as a one-element array.
        if (object instanceof Number) {
            Number value = (Number) object;
            if (value instanceof Float ||
                    value instanceof Double) {
                throw new NumberFormatException(value.getClass() + " cannot be cast to int8");
            }
            // The range is checked on longValue before narrowing: 300 is rejected, although
            // byteValue would wrap it to 44.
            if (value.longValue() < Int8Type.MIN ||
                    value.longValue() > Int8Type.MAX) {
                throw new NumberFormatException("Value out of range [-128, 127]. Value:\"" + value + "\" Radix:10");
            }

            // The stream is sized to the element count because each element takes one byte.
            cache = new VolumeByteStream(1);
            cache.write(ValueUtils.ValueEncoder.encodeByte(value.byteValue()));

            return cache.toUnmodifiableByteCode();
        } else if (object instanceof byte[]) {
            // byte[] elements are already within range, so they are written as they are, with no
            // check.
            byte[] values = (byte[]) object;
            cache = new VolumeByteStream(values.length);
            for (byte value : values) {
                cache.write(value);
            }
            return cache.toUnmodifiableByteCode();
        } else if (object instanceof Number[]) {
            // Boxed elements receive the same float and range checks as a single Number.
            Number[] values = (Number[]) object;
            cache = new VolumeByteStream(values.length);
            for (Number value : values) {
                if (value instanceof Float ||
                        value instanceof Double) {
                    throw new NumberFormatException(value.getClass() + " cannot be cast to int8");
                }
                if (value.longValue() < Int8Type.MIN ||
                        value.longValue() > Int8Type.MAX) {
                    throw new NumberFormatException("Value out of range [-128, 127]. Value:\"" + value + "\" Radix:10");
                }

                cache.write(ValueUtils.ValueEncoder.encodeByte(value.byteValue()));
            }
            return cache.toUnmodifiableByteCode();
        } else if (object instanceof BaseArray) {
            // The unchecked cast means elements are only cast to Number as the loop reaches them.
            BaseArray<? extends Number> parsedValues = (BaseArray<? extends Number>) object;
            cache = new VolumeByteStream(parsedValues.size());

            for (Number value : parsedValues) {
                if (value instanceof Float ||
                        value instanceof Double) {
                    throw new NumberFormatException(value.getClass() + " cannot be cast to int8");
                }
                if (value.longValue() < Int8Type.MIN ||
                        value.longValue() > Int8Type.MAX) {
                    throw new NumberFormatException("Value out of range [-128, 127]. Value:\"" + value + "\" Radix:10");
                }

                cache.write(ValueUtils.ValueEncoder.encodeByte(value.byteValue()));
            }
            return cache.toUnmodifiableByteCode();
        } else if (object instanceof String) {
            // Text and ByteCode are parsed into byte[] and re-enter encode through the byte[]
            // branch.
            return encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return encode(parseValue((ByteCode) object));
        }
        throw new NumberFormatException(object.getClass() + " cannot be cast to byte[] or Byte[]");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        byte[] value = byteCode.unsafeGetBytes();
        int offset = byteCode.unsafeGetStart();

        // The bytes are copied out, so the returned array does not share the ByteCode's backing
        // storage; its length equals the element count.
        byte[] returns = new byte[byteCode.length()];
        System.arraycopy(value, offset, returns, 0, returns.length);

        return returns;
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        byte[] convertedValues = (byte[]) value;
        // An empty array renders as empty text, the same as null, and parseValue("") gives an
        // empty array back.
        if (convertedValues.length == 0) {
            return ByteCode.EMPTY;
        }

        VolumeByteStream cache = new VolumeByteStream();
        // The first element is written without a separator, and each later one is preceded by ',';
        // for example {1, -2} becomes "1,-2".
        cache.writeSafety(ValueUtils.Value2Text.byte2bytes(convertedValues[0]));
        for (int i = 1; i < convertedValues.length; i++) {
            cache.writeSafety((byte) ','); // add ','
            cache.writeSafety(ValueUtils.Value2Text.byte2bytes(convertedValues[i]));
        }

        return cache.toUnmodifiableByteCode();
    }

    @Override
    public Object getMissingValue() {
        // Each call returns a new empty array as the missing value.
        return new byte[0];
    }
}
