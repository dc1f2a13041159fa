/*
 * Produces a float[] for an option: an ArrayConverter over FloatConverter does the parsing, and
 * its Float[] output is copied element by element into a primitive array.
 */
package edu.ixlaza.pmglab.commandParser.converter.container.primitivearray;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.FloatConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;

public enum FloatArrayConverter implements IConverter<float[]> {
    INSTANCE;

    final ArrayConverter<Float> converter = new ArrayConverter<>(FloatConverter.INSTANCE);

    @Override
    public float[] convert(String name, String... values) {
        Float[] value = converter.convert(name, values);

        float[] convertedValues = new float[value.length];

        for (int i = 0; i < value.length; i++) {
            convertedValues[i] = value[i];
        }

        return convertedValues;
    }

    @Override
    public Class<float[]> getComponentType() {
        return float[].class;
    }

    @Override
    public int getDefaultArity() {
        // The arity comes from the wrapped array converter, so float[] options take the same
        // number of values as the boxed form.
        return converter.getDefaultArity();
    }
}
