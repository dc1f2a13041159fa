/*
 * Converts float16 map fields between three forms: text made of semicolon-separated key=value
 * pairs, an insertion-ordered read-only `Map<String, Float>`, and a binary form that stores only
 * the values, two bytes each. Keys are never written. `encodeMap` takes the key set from its
 * caller and writes values in that set's order, and `decodeMap` relies on the `ReusableMap`
 * already holding one key per encoded value. A key given without '=' stands for a missing value
 * and is parsed as NaN.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.ReusableMap;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.easytools.ValueUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * float16map
 * <p>
 * 键值对形式存储的float16数据
 *
 */
enum Float16MapType implements IMapType {
    INSTANCE;

    @Override
    public String toString() {
        return "float16map";
    }

    @Override
    public Object parseValue(String string) {
        Map<String, Float> values = new LinkedHashMap<>();
        String key;

        // Worked example: "a=1;b;;=3;c=2" gives {a=1.0, b=NaN, c=2.0}, because the empty piece and
        // the pair with an empty key are skipped. A repeated key throws instead of overwriting the
        // earlier value.
        for (String pair : string.split(";")) {
            if (!(pair.length() == 0)) {
                int index = pair.indexOf('=');
                if (index == 0) {
                    continue;
                } else if (index == -1) {
                    if (values.containsKey(pair)) {
                        throw new UnsupportedOperationException("Duplicate key: " + pair);
                    }

                    values.put(pair, Float.NaN);
                } else {
                    key = pair.substring(0, index);
                    if (values.containsKey(key)) {
                        throw new UnsupportedOperationException("Duplicate key: " + key);
                    }

                    // The value text goes to `Float.parseFloat` unchanged, so "a=" or "a=na"
                    // throws `NumberFormatException`; only a bare key yields NaN.
                    values.put(key, Float.parseFloat(pair.substring(index + 1)));
                }
            }
        }

        // The `LinkedHashMap` keeps pairs in input order, and callers receive a read-only view of
        // it.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        Map<String, Float> values = new LinkedHashMap<>();
        String key;
        int index;
        for (ByteCode pair : bytecode.split(";")) {
            if (pair.length() == 0) {
                continue;
            }
            // Unlike the String variant, a pair that starts with '=' is not skipped here; its
            // value is stored under the empty key.
            index = pair.indexOf((byte) '=');
            if (index == -1) {
                key = pair.toString();
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }
                values.put(key, Float.NaN);
                continue;
            }

            key = pair.subByteCode(0, index).toString();
            if (values.containsKey(key)) {
                throw new UnsupportedOperationException("Duplicate key: " + key);
            }
            values.put(key, pair.subByteCode(index + 1).toFloat());
        }

        return Collections.unmodifiableMap(values);
    }

    @Override
    public ByteCode encodeMap(Object object, Set<String> keys) {
        Map<String, ?> values = (Map<String, ?>) object;

        // This size check and the containment test in the loop together require the map to hold
        // exactly the expected keys. A wrong count fails here; a same-sized map with a different
        // key fails in the loop.
        if (keys.size() != values.size()) {
            throw new UnsupportedOperationException("The encoded Map object is inconsistent with the expected number of keys: " + keys.size() + " (" + values.size() + " given)");
        }

        VolumeByteStream cache = new VolumeByteStream(2 * keys.size());

        // Values are written in the iteration order of `keys`, not of the map, so decoding depends
        // on the same key order. Each key takes two bytes, so three keys give six bytes.
        for (String key : keys) {
            if (!values.containsKey(key)) {
                throw new UnsupportedOperationException("The key '" + key + "' is missing when encoding the Map object");
            }

            Object value = values.get(key);
            if (value instanceof Number) {
                cache.write(ValueUtils.ValueEncoder.encodeHalfFloat(((Number) value).floatValue()));
            } else if (value instanceof String) {
                // String values are read with plain `Float.parseFloat`, without the NaN spellings
                // that Float16Type accepts.
                cache.write(ValueUtils.ValueEncoder.encodeHalfFloat(Float.parseFloat((String) value)));
            } else if (value instanceof ByteCode) {
                cache.write(ValueUtils.ValueEncoder.encodeHalfFloat(((ByteCode) value).toFloat()));
            } else {
                throw new NumberFormatException(value.getClass() + " cannot be cast to float16");
            }
        }

        return cache.toUnmodifiableByteCode();
    }

    @Override
    public void decodeMap(ByteCode encodedSequence, ReusableMap<String, Object> values) {
        // The byte count must be even and equal to two bytes per key already present in `values`;
        // a map with 3 keys needs exactly 6 bytes.
        if ((encodedSequence.length() & 1) != 0 || values.size() != (encodedSequence.length() >> 1)) {
            throw new UnsupportedOperationException("Illegal encoding sequence exception");
        }

        byte[] value = encodedSequence.unsafeGetBytes();
        int offset = encodedSequence.unsafeGetStart();

        Float[] returns = new Float[values.size()];

        for (int i = 0; i < returns.length; i++) {
            returns[i] = ValueUtils.ValueDecoder.decodeHalfFloat(value[offset], value[offset + 1]);
            offset += 2;
        }

        // Element i comes from bytes 2i and 2i+1 after the start offset, and the whole array is
        // handed to the reusable map at once.
        values.setValues(returns);
    }
}
