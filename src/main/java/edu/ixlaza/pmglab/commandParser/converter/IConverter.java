package edu.ixlaza.pmglab.commandParser.converter;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

/**
 * Converts the values given to a {@link edu.ixlaza.pmglab.commandParser.annotation.option.CustomOption}
 * into the value of its field. Implementations are instantiated by the parser: an enum by its first
 * constant, a class by its no-argument constructor.
 *
 * @param <T> type of the converted value
 */
public interface IConverter<T> {
    /**
     * @param name   the option name, for error messages
     * @param params the values that followed the option
     * @throws ParameterException if the values cannot be converted
     */
    T convert(String name, String... params);

    /**
     * Message for a value that cannot be converted.
     */
    static String getErrorString(String name, String value, String expected) {
        // Worked: name "--sep", value "x y", expected "an enum" gives: Invalid parameter "--sep x
        // y": should be an enum.
        return "Invalid parameter \"" + name + " " + value + "\": should be " + expected;
    }
}
