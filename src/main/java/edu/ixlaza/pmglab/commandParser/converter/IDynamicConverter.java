package edu.ixlaza.pmglab.commandParser.converter;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;

/**
 * Converts the keyword arguments of a {@link edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption}
 * (declared arguments filled in with their defaults) into the value of its field.
 *
 * @param <T> type of the converted value
 */
public interface IDynamicConverter<T> {
    /**
     * @param name    the option name, for error messages
     * @param options argument name to value
     * @throws ParameterException if the arguments are not valid
     */
    T convert(String name, Map<String, String> options);
}
