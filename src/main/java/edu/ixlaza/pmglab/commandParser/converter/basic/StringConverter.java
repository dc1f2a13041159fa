/*
 * Singleton converter that passes one raw value through unchanged; any other count of values,
 * including none, is rejected with a ParameterException that echoes the values joined by spaces.
 */
package edu.ixlaza.pmglab.commandParser.converter.basic;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.array.StringArray;

public enum StringConverter implements IConverter<String> {
    INSTANCE;

    @Override
    public String convert(String name, String... values) {
        if (values.length == 1)
            return values[0];

        throw new ParameterException(IConverter.getErrorString(name, StringArray.wrap(values).join(" "), "a string (1 positional argument required)"));
    }

    @Override
    public Class<String> getComponentType() {
        return String.class;
    }

    @Override
    public int getDefaultArity() {
        return 1;
    }
}
