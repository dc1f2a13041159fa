/*
 * Turns a single command-line value into a constant of the enum class given to the constructor. It
 * tries the exact text first, then its upper-cased form, and reports any lookup failure or wrong
 * value count as a ParameterException.
 */
package edu.ixlaza.pmglab.commandParser.converter;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.EnumSet;

/**
 * @Description: 枚举类型型参数
 */
public class EnumConverter<T extends Enum<T>> implements IConverter<T> {
    private final Class<T> tClass;

    public EnumConverter(Class<T> tClass) {
        this.tClass = tClass;
    }

    @Override
    public T convert(String name, String... values) {
        if (values.length == 1) {
            try {
                try {
                    return Enum.valueOf(tClass, values[0]);
                } catch (IllegalArgumentException e) {
                    // Fallback for lower- or mixed-case input: "red" fails the exact lookup but
                    // matches a constant RED here.
                    return Enum.valueOf(tClass, values[0].toUpperCase());
                }
            } catch (Exception e) {
                throw new ParameterException("Invalid parameter \"" + name + "\": should be one of the following " + EnumSet.allOf(tClass));
            }
        }

        throw new ParameterException(IConverter.getErrorString(name, String.join(" ", values), "an enum (1 positional argument required)"));
    }

    public Class<T> getComponentType() {
        return tClass;
    }

    public int getDefaultArity() {
        return 1;
    }
}
