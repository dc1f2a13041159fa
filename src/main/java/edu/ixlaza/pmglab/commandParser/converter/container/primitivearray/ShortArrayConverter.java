/*
 * Builds a short[] from option values: an ArrayConverter around ShortConverter parses them into
 * Short[], and each element is then unboxed into a new primitive array.
 */
package edu.ixlaza.pmglab.commandParser.converter.container.primitivearray;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.ShortConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;

public enum ShortArrayConverter implements IConverter<short[]> {
    INSTANCE;

    /**
     * Created once with the enum constant and reused for every call.
     */
    final ArrayConverter<Short> converter = new ArrayConverter<>(ShortConverter.INSTANCE);

    @Override
    public short[] convert(String name, String... values) {
        Short[] value = converter.convert(name, values);

        short[] convertedValues = new short[value.length];

        for (int i = 0; i < value.length; i++) {
            // A null element in the delegate's result would make this unboxing assignment throw
            // NullPointerException.
            convertedValues[i] = value[i];
        }

        return convertedValues;
    }

    @Override
    public Class<short[]> getComponentType() {
        return short[].class;
    }

    @Override
    public int getDefaultArity() {
        return converter.getDefaultArity();
    }
}
