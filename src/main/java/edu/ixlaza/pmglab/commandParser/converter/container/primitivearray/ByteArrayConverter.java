/*
 * Parses option values into a byte[]: an ArrayConverter over ByteConverter does the parsing, and
 * convert copies its Byte[] result into a primitive array of the same length.
 */
package edu.ixlaza.pmglab.commandParser.converter.container.primitivearray;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.ByteConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;

public enum ByteArrayConverter implements IConverter<byte[]> {
    INSTANCE;

    final ArrayConverter<Byte> converter = new ArrayConverter<>(ByteConverter.INSTANCE);

    @Override
    public byte[] convert(String name, String... values) {
        Byte[] value = converter.convert(name, values);

        byte[] convertedValues = new byte[value.length];

        // Each element is unboxed, so a null entry from the delegate would throw
        // NullPointerException here.
        for (int i = 0; i < value.length; i++) {
            convertedValues[i] = value[i];
        }

        return convertedValues;
    }

    @Override
    public Class<byte[]> getComponentType() {
        return byte[].class;
    }

    @Override
    public int getDefaultArity() {
        return converter.getDefaultArity();
    }
}
