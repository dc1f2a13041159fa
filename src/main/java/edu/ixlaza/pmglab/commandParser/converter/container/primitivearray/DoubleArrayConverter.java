/*
 * Turns option values into a double[] by letting an ArrayConverter over DoubleConverter parse them
 * into Double[], then unboxing that result into a new primitive array.
 */
package edu.ixlaza.pmglab.commandParser.converter.container.primitivearray;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.DoubleConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;

public enum DoubleArrayConverter implements IConverter<double[]> {
    INSTANCE;

    final ArrayConverter<Double> converter = new ArrayConverter<>(DoubleConverter.INSTANCE);

    @Override
    public double[] convert(String name, String... values) {
        Double[] value = converter.convert(name, values);

        double[] convertedValues = new double[value.length];

        // Each Double is unboxed on assignment, so the delegate must return no null elements.
        for (int i = 0; i < value.length; i++) {
            convertedValues[i] = value[i];
        }

        return convertedValues;
    }

    @Override
    public Class<double[]> getComponentType() {
        return double[].class;
    }

    @Override
    public int getDefaultArity() {
        return converter.getDefaultArity();
    }
}
