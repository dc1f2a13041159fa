/*
 * Builds an ordered, read-only map of single values. Each value is cut into elements, each element
 * into key and value text, and each side goes through its own converter. A lone non-empty key
 * becomes a flag mapped to null, and a key repeated across all values is an error.
 */
package edu.ixlaza.pmglab.commandParser.converter.container;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.StringConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.splitter.FirstEqualSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.ISplitter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapConverter<K, V> implements IConverter<Map<K, V>> {
    final IConverter<K> keyConverter;
    final IConverter<V> valueConverter;
    final ISplitter keyValueSplitter;
    final ISplitter elementSplitter;

    public MapConverter() {
        // Defaults are string keys and values, with FirstEqualSplitter between key and value and
        // EmptySplitter between elements.
        this((IConverter<K>) StringConverter.INSTANCE, (IConverter<V>) StringConverter.INSTANCE, FirstEqualSplitter.INSTANCE, EmptySplitter.INSTANCE);
    }

    public MapConverter(IConverter<K> keyConverter, IConverter<V> valueConverter) {
        this(keyConverter, valueConverter, FirstEqualSplitter.INSTANCE, EmptySplitter.INSTANCE);
    }

    public MapConverter(ISplitter keyValueSplitter, ISplitter elementSplitter) {
        this((IConverter<K>) StringConverter.INSTANCE, (IConverter<V>) StringConverter.INSTANCE, keyValueSplitter, elementSplitter);
    }

    public MapConverter(IConverter<K> keyConverter, IConverter<V> valueConverter, ISplitter keyValueSplitter, ISplitter elementSplitter) {
        this.keyConverter = keyConverter;
        this.valueConverter = valueConverter;

        this.keyValueSplitter = keyValueSplitter;
        this.elementSplitter = elementSplitter;
    }

    @Override
    public Map<K, V> convert(String name, String... values) {
        LinkedHashMap<K, V> results = new LinkedHashMap<>();

        for (String value : values) {
            for (String param : elementSplitter.split(value)) {
                String[] kvs = keyValueSplitter.split(param);

                // If the key-value splitter returns ["verbose"], that key is stored with a null
                // value; an empty single piece is rejected below instead.
                if (kvs.length == 1 && kvs[0].length() > 0) {
                    // for a flag parameter
                    K key = keyConverter.convert(name, kvs[0]);
                    if (results.containsKey(key))
                        throw new ParameterException("Invalid parameter \"" + name + "\": duplication key \"" + kvs[0] + "\"");

                    results.put(keyConverter.convert(name, kvs[0]), null);
                } else if (kvs.length != 2) {
                    // For any count other than one non-empty piece or two pieces, the error quotes
                    // the whole raw value.
                    throw new ParameterException(IConverter.getErrorString(name, value, "a map"));
                } else {
                    K key = keyConverter.convert(name, kvs[0]);
                    if (results.containsKey(key))
                        throw new ParameterException("Invalid parameter \"" + name + "\": duplication key \"" + kvs[0] + "\"");

                    // Key and value are converted with the same parameter name, so either failure
                    // reports that parameter; the key is converted again here, and the earlier
                    // conversion serves only the duplicate check.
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
