/*
 * Parses option values into a long[]: an ArrayConverter over LongConverter does the parsing, and
 * convert copies the resulting Long[] into a primitive array of equal length.
 */
package edu.ixlaza.pmglab.commandParser.converter.container.primitivearray;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.LongConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;

public enum LongArrayConverter implements IConverter<long[]> {
    INSTANCE;

    final ArrayConverter<Long> converter = new ArrayConverter<>(LongConverter.INSTANCE);

    @Override
    public long[] convert(String name, String... values) {
        Long[] value = converter.convert(name, values);

        long[] convertedValues = new long[value.length];

        for (int i = 0; i < value.length; i++) {
            convertedValues[i] = value[i];
        }

        return convertedValues;
    }

    @Override
    public Class<long[]> getComponentType() {
        return long[].class;
    }

    @Override
    public int getDefaultArity() {
        // The arity is that of the boxed array converter, so using long[] does not change how many
        // values are consumed.
        return converter.getDefaultArity();
    }
}
