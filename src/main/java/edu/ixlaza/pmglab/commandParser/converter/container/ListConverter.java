/*
 * Converts values into a read-only List. Each value is cut by the splitter, each piece is
 * converted by the element converter in order, and the ArrayList is wrapped by
 * Collections.unmodifiableList. Defaults are StringConverter and CommaSplitter.
 */
package edu.ixlaza.pmglab.commandParser.converter.container;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.StringConverter;
import edu.ixlaza.pmglab.commandParser.splitter.CommaSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.ISplitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description: (不可变)
 */
public class ListConverter<T> implements IConverter<List<T>> {
    final IConverter<T> valueConverter;
    final ISplitter splitter;

    public ListConverter() {
        this((IConverter<T>) StringConverter.INSTANCE, CommaSplitter.INSTANCE);
    }

    public ListConverter(IConverter<T> valueConverter) {
        this(valueConverter, CommaSplitter.INSTANCE);
    }

    /**
     * Keeps string elements and changes only how each value is cut.
     */
    public ListConverter(ISplitter splitter) {
        this((IConverter<T>) StringConverter.INSTANCE, splitter);
    }

    public ListConverter(IConverter<T> valueConverter, ISplitter splitter) {
        this.valueConverter = valueConverter;
        this.splitter = splitter;
    }

    @Override
    public List<T> convert(String name, String... values) {
        ArrayList<T> results = new ArrayList<>();

        for (String value : values) {
            for (String param : splitter.split(value))
                results.add(valueConverter.convert(name, param));
        }

        // The wrapper makes add or remove on the returned list throw
        // UnsupportedOperationException; empty input yields an empty list, not an error.
        return Collections.unmodifiableList(results);
    }

    @Override
    public int getDefaultArity() {
        return 1;
    }
}
