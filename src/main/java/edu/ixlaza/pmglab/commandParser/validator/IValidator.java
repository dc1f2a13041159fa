package edu.ixlaza.pmglab.commandParser.validator;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

/**
 * Checks the converted value of an option. Implementations are instantiated by the parser: an enum
 * by its first constant, a class by its no-argument constructor.
 *
 * @param <T> type of the value
 */
public interface IValidator<T> {
    /**
     * @param name  the option name
     * @param value the converted value
     * @throws ParameterException naming the option if the value is refused
     */
    void validate(String name, T value) throws ParameterException;
}
