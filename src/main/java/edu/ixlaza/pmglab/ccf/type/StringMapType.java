/*
 * Handles string map fields, whose text form "k1=v1;k2=v2" parses into an unmodifiable map that
 * keeps insertion order. The binary form stores only the values, as a StringArray ordered by the
 * caller's key set. decodeMap decodes that array and passes the strings to a ReusableMap in the
 * same order, so encodeMap and decodeMap must agree on key order.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.ReusableMap;
import edu.ixlaza.pmglab.container.array.ArrayType;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.StringArray;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

enum StringMapType implements IMapType {
    INSTANCE;

    @Override
    public String toString() {
        return "stringmap";
    }

    @Override
    public Object parseValue(String string) {
        Map<String, String> values = new LinkedHashMap<>();
        // Empty segments are skipped, a pair with an empty key such as "=x" is dropped, and a key
        // without '=' gets "". For example, "a=1;;b" gives {a=1, b=""}.
        for (String pair : string.split(";")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            if (index == 0) {
                continue;
            }  else if (index == -1) {
                // A repeated key throws an exception instead of replacing the earlier value.
                if (values.containsKey(pair)) {
                    throw new UnsupportedOperationException("Duplicate key: " + pair);
                }
                values.put(pair, "");
            } else {
                String key = pair.substring(0, index);
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }
                // Only the first '=' separates key from value, so "a=b=c" gives key "a" with value
                // "b=c".
                values.put(key, pair.substring(index + 1));
            }
        }
        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        Map<String, String> values = new LinkedHashMap<>();
        // Uses the same pair rules as the String version, but reads directly from the ByteCode
        // segments.
        for (ByteCode pair : bytecode.split(";")) {
            if (pair.length() == 0) {
                continue;
            }

            int index = pair.indexOf((byte) '=');
            if (index == -1) {
                String key = pair.toString();
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }
                values.put(key,  "");
            } else {
                String key = pair.subByteCode(0, index).toString();
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }
                values.put(key, pair.subByteCode(index + 1).toString());
            }
        }
        return Collections.unmodifiableMap(values);
    }

    @Override
    public ByteCode encodeMap(Object object, Set<String> keys) {
        Map<String, ?> values = (Map<String, ?>) object;
        // The count check, together with the containsKey check for each key, requires the map to
        // hold exactly the expected keys.
        if (keys.size() != values.size()) {
            throw new UnsupportedOperationException("The encoded Map object is inconsistent with the expected number of keys: " + keys.size() + " (" + values.size() + " given)");
        }
        StringArray cache = new StringArray(values.size());

        for (String key : keys) {
            if (!values.containsKey(key)) {
                throw new UnsupportedOperationException("The key '" + key + "' is missing when encoding the Map object");
            }
            Object value = values.get(key);

            // Only String and ByteCode values are accepted; a ByteCode is stored as its toString
            // text.
            if (value instanceof String || value instanceof ByteCode) {
                cache.add(value.toString());
            } else {
                throw new NumberFormatException(value.getClass() + " cannot be cast to string");
            }
        }
        return cache.encode().toUnmodifiableByteCode();
    }

    @Override
    public void decodeMap(ByteCode encodedSequence, ReusableMap<String, Object> values) {
        // The decoded strings are copied into an array in encoded order and handed to setValues.
        BaseArray<String> decoded = (BaseArray<String>) ArrayType.decode(encodedSequence);
        String[] returns = new String[decoded.size()];
        for (int i = 0; i < decoded.size(); i++) {
            returns[i] = decoded.get(i);
        }
        values.setValues(returns);
    }
}
