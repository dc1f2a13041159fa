/*
 * Converts values into a BaseArray. Each value is cut by the splitter and every piece is converted
 * by the element converter in input order. The filled Array is then returned through
 * BaseArray.unmodifiableArray. Defaults are StringConverter and CommaSplitter.
 */
package edu.ixlaza.pmglab.commandParser.converter.container;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.StringConverter;
import edu.ixlaza.pmglab.commandParser.splitter.CommaSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.ISplitter;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;

public class BaseArrayConverter<T> implements IConverter<BaseArray<T>> {
    final IConverter<T> valueConverter;
    final ISplitter splitter;

    public BaseArrayConverter() {
        this((IConverter<T>) StringConverter.INSTANCE, CommaSplitter.INSTANCE);
    }

    public BaseArrayConverter(IConverter<T> valueConverter) {
        this(valueConverter, CommaSplitter.INSTANCE);
    }

    public BaseArrayConverter(ISplitter splitter) {
        this((IConverter<T>) StringConverter.INSTANCE, splitter);
    }

    public BaseArrayConverter(IConverter<T> valueConverter, ISplitter splitter) {
        this.valueConverter = valueConverter;
        this.splitter = splitter;
    }

    @Override
    public BaseArray<T> convert(String name, String... values) {
        // No values, or splitters yielding no pieces, give an empty result rather than an error;
        // element errors come from valueConverter, which gets the parameter name for its messages.
        BaseArray<T> results = new Array<>();

        for (String value : values) {
            for (String param : splitter.split(value))
                results.add(valueConverter.convert(name, param));
        }

        return BaseArray.unmodifiableArray(results);
    }

    @Override
    public int getDefaultArity() {
        return 1;
    }
}
