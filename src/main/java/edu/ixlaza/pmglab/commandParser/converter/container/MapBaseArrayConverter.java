/*
 * Builds an ordered, read-only map from keys to BaseArray values. Each value is cut into elements
 * by the element splitter, and each element into key and value text by the key-value splitter. The
 * value text goes through an inner BaseArrayConverter, and a lone non-empty key maps to null. Any
 * key already present, even from an earlier value, raises a ParameterException.
 */
package edu.ixlaza.pmglab.commandParser.converter.container;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.StringConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.splitter.CommaSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.splitter.FirstColonSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.ISplitter;
import edu.ixlaza.pmglab.container.array.BaseArray;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description: (不可变)
 */
public class MapBaseArrayConverter<K, V> implements IConverter<Map<K, BaseArray<V>>> {
    final IConverter<K> keyConverter;

    /**
     * Built in the constructor from the caller's element converter and the array splitter, so each
     * value text can produce several elements.
     */
    final BaseArrayConverter<V> valueConverter;
    final ISplitter keyValueSplitter;
    final ISplitter elementSplitter;

    public MapBaseArrayConverter() {
        this((IConverter<K>) StringConverter.INSTANCE,
                (IConverter<V>) StringConverter.INSTANCE,
                FirstColonSplitter.INSTANCE,
                CommaSplitter.INSTANCE,
                EmptySplitter.INSTANCE);
    }

    public MapBaseArrayConverter(IConverter<K> keyConverter, IConverter<V> valueConverter) {
        this(keyConverter, valueConverter, FirstColonSplitter.INSTANCE, CommaSplitter.INSTANCE, EmptySplitter.INSTANCE);
    }

    /**
     * Arguments run key-value splitter, array splitter, element splitter; keys and elements stay
     * strings.
     */
    public MapBaseArrayConverter(ISplitter keyValueSplitter, ISplitter arraySplitter, ISplitter elementSplitter) {
        this((IConverter<K>) StringConverter.INSTANCE, (IConverter<V>) StringConverter.INSTANCE, keyValueSplitter, arraySplitter, elementSplitter);
    }

    public MapBaseArrayConverter(IConverter<K> keyConverter, IConverter<V> valueConverter, ISplitter keyValueSplitter, ISplitter arraySplitter, ISplitter elementSplitter) {
        this.keyConverter = keyConverter;

        this.valueConverter = new BaseArrayConverter<>(valueConverter, arraySplitter);

        this.keyValueSplitter = keyValueSplitter;
        this.elementSplitter = elementSplitter;
    }

    @Override
    public Map<K, BaseArray<V>> convert(String name, String... values) {
        LinkedHashMap<K, BaseArray<V>> results = new LinkedHashMap<>();

        for (String value : values) {
            for (String param : elementSplitter.split(value)) {
                String[] kvs = keyValueSplitter.split(param);

                // Flag case: a single non-empty piece maps its key to null, so readers of the map
                // must allow null values.
                if (kvs.length == 1 && kvs[0].length() > 0) {
                    // for a flag parameter
                    K key = keyConverter.convert(name, kvs[0]);
                    if (results.containsKey(key))
                        throw new ParameterException("Invalid parameter \"" + name + "\": duplication key \"" + kvs[0] + "\"");

                    results.put(keyConverter.convert(name, kvs[0]), null);
                } else if (kvs.length != 2) {
                    // Reached for zero pieces, more than two pieces, or one empty piece; the whole
                    // raw value is quoted in the error.
                    throw new ParameterException(IConverter.getErrorString(name, value, "a map"));
                } else {
                    K key = keyConverter.convert(name, kvs[0]);
                    if (results.containsKey(key))
                        throw new ParameterException("Invalid parameter \"" + name + "\": duplication key \"" + kvs[0] + "\"");

                    // The key is converted a second time for the put, so the key converter should
                    // give equal keys for equal text; insertion order is kept by the
                    // LinkedHashMap.
                    results.put(keyConverter.convert(name, kvs[0]), valueConverter.convert(name, kvs[1]));
                }
            }
        }

        return Collections.unmodifiableMap(results);
    }

    @Override
    public int getDefaultArity() {
        // arity == -1: no limit for the argument
        return -1;
    }
}
