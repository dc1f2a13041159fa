/*
 * Builds an ordered, read-only map whose values are arrays. Every value is cut into elements, and
 * each element into a key and a value text. The key goes through the key converter, and the value
 * text through an ArrayConverter built from the value converter and the array splitter. A lone
 * non-empty key becomes a flag entry with a null array, and a key repeated anywhere across the
 * values aborts the conversion.
 */
package edu.ixlaza.pmglab.commandParser.converter.container;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.basic.StringConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.splitter.CommaSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.splitter.FirstColonSplitter;
import edu.ixlaza.pmglab.commandParser.splitter.ISplitter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapArrayConverter<K, V> implements IConverter<Map<K, V[]>> {
    final IConverter<K> keyConverter;

    /**
     * Wraps the caller's element converter, so one value text can yield several elements,
     * depending on the array splitter.
     */
    final ArrayConverter<V> valueConverter;
    final ISplitter keyValueSplitter;
    final ISplitter elementSplitter;

    public MapArrayConverter() {
        this((IConverter<K>) StringConverter.INSTANCE,
                (IConverter<V>) StringConverter.INSTANCE,
                FirstColonSplitter.INSTANCE,
                CommaSplitter.INSTANCE,
                EmptySplitter.INSTANCE);
    }

    public MapArrayConverter(IConverter<K> keyConverter, IConverter<V> valueConverter) {
        this(keyConverter, valueConverter, FirstColonSplitter.INSTANCE, CommaSplitter.INSTANCE, EmptySplitter.INSTANCE);
    }

    /**
     * Splitter order here is key-value, array, element, with string keys and elements.
     */
    public MapArrayConverter(ISplitter keyValueSplitter, ISplitter arraySplitter, ISplitter elementSplitter) {
        this((IConverter<K>) StringConverter.INSTANCE, (IConverter<V>) StringConverter.INSTANCE, keyValueSplitter, arraySplitter, elementSplitter);
    }

    public MapArrayConverter(IConverter<K> keyConverter, IConverter<V> valueConverter, ISplitter keyValueSplitter, ISplitter arraySplitter, ISplitter elementSplitter) {
        this.keyConverter = keyConverter;

        this.valueConverter = new ArrayConverter<>(valueConverter, arraySplitter);

        this.keyValueSplitter = keyValueSplitter;
        this.elementSplitter = elementSplitter;
    }

    @Override
    public Map<K, V[]> convert(String name, String... values) {
        LinkedHashMap<K, V[]> results = new LinkedHashMap<>();

        for (String value : values) {
            for (String param : elementSplitter.split(value)) {
                String[] kvs = keyValueSplitter.split(param);

                // Exactly one non-empty piece is a key without value; an empty element lands in
                // the next branch and is rejected.
                if (kvs.length == 1 && kvs[0].length() > 0) {
                    // for a flag parameter
                    K key = keyConverter.convert(name, kvs[0]);
                    // Duplicate detection relies on the converted key's equals and hashCode, so
                    // "A" and "a" clash only if the key converter maps them to equal keys.
                    if (results.containsKey(key))
                        throw new ParameterException("Invalid parameter \"" + name + "\": duplication key \"" + kvs[0] + "\"");

                    results.put(keyConverter.convert(name, kvs[0]), null);
                } else if (kvs.length != 2) {
                    // Zero pieces, or more than two, are rejected; the message shows the whole
                    // value, not just the failing element.
                    throw new ParameterException(IConverter.getErrorString(name, value, "a map"));
                } else {
                    K key = keyConverter.convert(name, kvs[0]);
                    if (results.containsKey(key))
                        throw new ParameterException("Invalid parameter \"" + name + "\": duplication key \"" + kvs[0] + "\"");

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
