/*
 * Converts one or more values into a typed Java array. Each value is cut by the splitter, each
 * piece goes through the element converter, and the results are copied into an array whose class
 * is rebuilt from the element converter's component type. Defaults are StringConverter and
 * CommaSplitter.
 */
package edu.ixlaza.pmglab.commandParser.converter.container;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.StringConverter;
import edu.ixlaza.pmglab.commandParser.splitter.CommaSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.ISplitter;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;

public class ArrayConverter<T> implements IConverter<T[]> {
    final IConverter<T> valueConverter;
    final ISplitter splitter;

    public ArrayConverter() {
        this((IConverter<T>) StringConverter.INSTANCE, CommaSplitter.INSTANCE);
    }

    public ArrayConverter(IConverter<T> valueConverter) {
        this(valueConverter, CommaSplitter.INSTANCE);
    }

    public ArrayConverter(IConverter<T> valueConverter, ISplitter splitter) {
        this.valueConverter = valueConverter;
        this.splitter = splitter;
    }

    @Override
    public T[] convert(String name, String... values) {
        BaseArray<T> results = new Array<>();
        for (String value : values) {
            for (String param : splitter.split(value))
                results.add(valueConverter.convert(name, param));
        }

        try {
            Class<T> tClass = valueConverter.getComponentType();

            // JVM binary name of a reference array: String gives "[Ljava.lang.String;", which
            // Class.forName resolves to String[].class.
            String arrayClassName = "[L" + tClass.getName() + ";";

            return results.toArray((Class<T[]>) Class.forName(arrayClassName));
        } catch (ClassNotFoundException e) {
            // Reached when the built name does not resolve, as for a primitive component type such
            // as int ("[Lint;"); the untyped array is returned through an unchecked cast.
            return (T[]) results.toArray();
        }
    }

    @Override
    public Class<T[]> getComponentType() {
        try {
            Class<T> tClass = valueConverter.getComponentType();

            String arrayClassName = "[L" + tClass.getName() + ";";
            // Same name construction as in convert; null means no array class could be resolved.
            return (Class<T[]>) Class.forName(arrayClassName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public int getDefaultArity() {
        return 1;
    }
}
