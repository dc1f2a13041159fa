/*
 * Range check shared by the range validators: implementations supply only the interval, and the
 * default validate refuses values outside it.
 */
package edu.ixlaza.pmglab.commandParser.validator.range;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.validator.IValidator;
import edu.ixlaza.pmglab.container.interval.Interval;

/**
 * Accepts the values inside a closed range.
 */
public interface IRangeValidator<T extends Comparable<T>> extends IValidator<T> {
    /**
     * @return the accepted values, both ends included
     */
    Interval<T> range();

    @Override
    default void validate(String name, T value) throws ParameterException {
        Interval<T> range = range();
        // Null is refused first, so the interval never sees it; the message then reads "null is
        // outside the range".
        if (value == null || !range.contains(value)) {
            throw new ParameterException("Invalid value of option " + name + ": " + value + " is outside the range [" + range.start() + ", " + range.end() + "]");
        }
    }
}
