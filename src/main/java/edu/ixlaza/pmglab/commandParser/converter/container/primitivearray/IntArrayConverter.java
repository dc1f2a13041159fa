/*
 * Converts option values to an int[] by parsing them with an ArrayConverter built on
 * IntegerConverter and unboxing the Integer[] it returns into a fresh primitive array.
 */
package edu.ixlaza.pmglab.commandParser.converter.container.primitivearray;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.IntegerConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;

public enum IntArrayConverter implements IConverter<int[]> {
    INSTANCE;

    final ArrayConverter<Integer> converter = new ArrayConverter<>(IntegerConverter.INSTANCE);

    @Override
    public int[] convert(String name, String... values) {
        Integer[] value = converter.convert(name, values);

        int[] convertedValues = new int[value.length];

        // Unboxing here throws NullPointerException if the delegate yields a null element.
        for (int i = 0; i < value.length; i++) {
            convertedValues[i] = value[i];
        }

        return convertedValues;
    }

    @Override
    public Class<int[]> getComponentType() {
        return int[].class;
    }

    @Override
    public int getDefaultArity() {
        // The arity comes straight from the boxed array converter.
        return converter.getDefaultArity();
    }


}
