/*
 * Handles string array fields, which are String[] in Java and use ',' between elements in text, or
 * ';' when there is no comma. The binary form is whatever StringArray.encode produces, and decode
 * reverses it through ArrayType.decode. encode turns each accepted input into a StringArray before
 * encoding. Accepted inputs are a single String or ByteCode, arrays of either, a StringArray, a
 * ByteCodeArray, or any Iterable of Strings and ByteCodes. Anything else throws.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.ArrayType;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.ByteCodeArray;
import edu.ixlaza.pmglab.container.array.StringArray;

enum StringArrayType implements FieldType {
    INSTANCE;

    @Override
    public String toString() {
        return "stringarray";
    }

    @Override
    public Object parseValue(String string) {
        String[] values;
        // A comma takes precedence: "a;b,c" gives "a;b" and "c". String.split drops trailing empty
        // pieces, so "a,b," gives two elements. With no separator, the whole string, even an empty
        // one, becomes one element.
        if (string.contains(",")) {
            values = string.split(",");
        } else if (string.contains(";")) {
            values = string.split(";");
        } else {
            values = new String[]{string};
        }
        return values;
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        // Each element produced by ByteCode.toArray is converted to a String.
        BaseArray<ByteCode> values = bytecode.toArray();
        String[] array = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            array[i] = values.get(i).toString();
        }
        return array;
    }

    @Override
    public ByteCode encode(Object object) {
        if (object instanceof String) {
            // A single value is encoded as a one-element array.
            StringArray values = new StringArray(1);
            values.add((String) object);
            return values.encode().toUnmodifiableByteCode();
        } else if (object instanceof String[]) {
            StringArray values = new StringArray((String[]) object);
            return values.encode().toUnmodifiableByteCode();
        } else if (object instanceof ByteCode) {
            StringArray values = new StringArray(1);
            values.add(object.toString());
            return values.encode().toUnmodifiableByteCode();
        } else if (object instanceof ByteCode[]) {
            StringArray values = new StringArray();
            for (ByteCode value : (ByteCode[]) object) {
                values.add(value.toString());
            }
            return values.encode().toUnmodifiableByteCode();
        } else if (object instanceof Iterable) {
            // An existing StringArray is encoded directly, without building a new one.
            if (object instanceof StringArray) {
                StringArray values = (StringArray) object;
                return values.encode().toUnmodifiableByteCode();
            } else if (object instanceof ByteCodeArray) {
                ByteCodeArray originValues = (ByteCodeArray) object;
                StringArray values = new StringArray(originValues.size());
                for (ByteCode originValue : originValues) {
                    values.add(originValue.toString());
                }

                return values.encode().toUnmodifiableByteCode();
            } else {
                // Elements of a general Iterable must be ByteCode or String; any other type throws
                // ClassCastException at the String cast.
                Iterable<?> originValues = (Iterable<?>) object;
                StringArray values = new StringArray();
                for (Object originValue : originValues) {
                    if (originValue instanceof ByteCode) {
                        values.add(originValue.toString());
                        continue;
                    }
                    values.add((String) originValue);
                }

                return values.encode().toUnmodifiableByteCode();
            }
        }
        throw new UnsupportedOperationException(object.getClass() + " cannot be cast to String[]");
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // The cast assumes the decoded array holds strings, which matches what encode writes
        // through StringArray.
        BaseArray<String> values = (BaseArray<String>) ArrayType.decode(byteCode);
        String[] returns = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            returns[i] = values.get(i);
        }
        return returns;
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        String[] convertedValues = (String[]) value;
        if (convertedValues.length == 0) {
            return ByteCode.EMPTY;
        }

        // Elements are written as they are, joined by ','; for example {"a", "b"} becomes "a,b".
        VolumeByteStream cache = new VolumeByteStream();
        cache.writeSafety(convertedValues[0]);
        for (int i = 1; i < convertedValues.length; i++) {
            cache.writeSafety((byte) ','); // add ','
            cache.writeSafety(convertedValues[i]);
        }
        return cache.toUnmodifiableByteCode();
    }

    @Override
    public Object getMissingValue() {
        // Each call returns a new empty array as the missing value.
        return new String[0];
    }
}
