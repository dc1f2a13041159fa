/*
 * Parses a bound pair into an Interval. One value is cut by the splitter, while two values are
 * taken as min and max directly, and an empty piece becomes an open (null) bound. Both bounds go
 * through the same element converter, and no ordering between min and max is checked here.
 */
package edu.ixlaza.pmglab.commandParser.converter.container;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.IntegerConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.splitter.ISplitter;
import edu.ixlaza.pmglab.commandParser.splitter.MinusSplitter;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.container.array.StringArray;

/**
 * @Description: 区间类参数
 */
public class IntervalConverter<T extends Comparable<T>> implements IConverter<Interval<T>> {
    final IConverter<T> valueConverter;
    final ISplitter splitter;

    public IntervalConverter() {
        // The intermediate wildcard cast lets the integer singleton be cast, unchecked, to
        // IConverter<T>, so the no-argument form yields integer intervals.
        this((IConverter<T>) (IConverter<?>)IntegerConverter.INSTANCE, MinusSplitter.INSTANCE);
    }

    public IntervalConverter(IConverter<T> valueConverter) {
        this(valueConverter, MinusSplitter.INSTANCE);
    }

    public IntervalConverter(IConverter<T> valueConverter, ISplitter splitter) {
        this.valueConverter = valueConverter;
        this.splitter = splitter;
    }

    @Override
    public Interval<T> convert(String name, String... values) {
        // No values at all means a fully open interval.
        if (values.length == 0) {
            return new Interval<>(null, null);
        }

        if (values.length == 1) {
            values = splitter.split(values[0]);
            if (values.length == 0)
                return new Interval<>(null, null);
            // A single piece is a point interval: "5" gives min = max = 5, and an empty piece
            // gives both null.
            if (values.length == 1) {
                T minValue;
                if (values[0].length() == 0) {
                    minValue = null;
                } else {
                    minValue = valueConverter.convert(name, values[0]);
                }

                return new Interval<>(minValue, minValue);
            }

            // Two pieces: if the splitter turns "3-" into ["3", ""], the result is [3, null], open
            // above.
            if (values.length == 2) {
                T minValue;
                if (values[0].length() == 0) {
                    minValue = null;
                } else {
                    minValue = valueConverter.convert(name, values[0]);
                }

                T maxValue;
                if (values[1].length() == 0) {
                    maxValue = null;
                } else {
                    maxValue = valueConverter.convert(name, values[1]);
                }
                return new Interval<>(minValue, maxValue);
            }

            // More than two pieces; values now holds the split pieces, so only the first of them
            // appears in the message.
            throw new ParameterException(IConverter.getErrorString(name, values[0], "an interval"));
        }

        // Two separate values skip the splitter and follow the same empty-means-null rule.
        if (values.length == 2) {
            T minValue;
            if (values[0].length() == 0) {
                minValue = null;
            } else {
                minValue = valueConverter.convert(name, values[0]);
            }

            T maxValue;
            if (values[1].length() == 0) {
                maxValue = null;
            } else {
                maxValue = valueConverter.convert(name, values[1]);
            }
            return new Interval<>(minValue, maxValue);
        }

        throw new ParameterException(IConverter.getErrorString(name, StringArray.wrap(values).join(" "), "an interval (0-2 positional parameters required)"));
    }

    @Override
    public Class<Interval<T>> getComponentType() {
        // A throwaway instance supplies the runtime class, since a class literal cannot carry the
        // type argument.
        return (Class<Interval<T>>) new Interval<>(null, null).getClass();
    }

    @Override
    public int getDefaultArity() {
        return 1;
    }

    @Override
    public String toString() {
        // Help text for the expected format, placing the splitter's own string form between the
        // placeholders.
        return "<min>" + splitter + "<max>";
    }
}
