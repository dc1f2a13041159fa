/*
 * Handles int8 map fields, whose text form is "k1=v1;k2=v2" and which parse into an unmodifiable
 * map that keeps key order. The binary form holds only the values, one byte per key, in the
 * iteration order of a key set the caller supplies, so keys are not stored in the encoding.
 * decodeMap requires the target ReusableMap to have one entry per encoded byte and passes the
 * bytes to setValues in the same positional order. encodeMap and decodeMap must therefore use the
 * same key order.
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

enum Int8MapType implements IMapType {
    INSTANCE;

    @Override
    public String toString() {
        return "int8map";
    }

    @Override
    public Object parseValue(String string) {
        Map<String, Byte> values = new LinkedHashMap<>();
        // Empty segments from ";;" or a trailing ';' are skipped.
        for (String pair : string.split(";")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            // A pair that starts with '=' has an empty key and is dropped.
            if (index == 0) {
                continue;
            } else if (index == -1) {
                // A repeated key throws an exception instead of overwriting the earlier value.
                if (values.containsKey(pair)) {
                    throw new UnsupportedOperationException("Duplicate key: " + pair);
                }
                values.put(pair, (byte) 0);
            } else {
                String key = pair.substring(0, index);
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }
                // The text after the first '=' must be a decimal value in the byte range, or
                // parseByte throws.
                values.put(key, Byte.parseByte(pair.substring(index + 1)));
            }
        }
        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        Map<String, Byte> values = new LinkedHashMap<>();
        // Uses the same pair layout as the String version, but reads directly from the ByteCode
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
                values.put(key,(byte) 0);
            } else {
                String key = pair.subByteCode(0, index).toString();
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }
                values.put(key, pair.subByteCode(index + 1).toByte());
            }
        }
        return Collections.unmodifiableMap(values);
    }

    @Override
    public ByteCode encodeMap(Object object, Set<String> keys) {
        Map<String, ?> values = (Map<String, ?>) object;
        // The size check, together with the containsKey check for each key below, requires the map
        // to hold exactly the expected keys.
        if (keys.size() != values.size()) {
            throw new UnsupportedOperationException("The encoded Map object is inconsistent with the expected number of keys: " + keys.size() + " (" + values.size() + " given)");
        }
        VolumeByteStream cache = new VolumeByteStream(keys.size());

        // The iteration order of keys determines the byte position of each value, which decodeMap
        // relies on.
        for (String key : keys) {
            if (!values.containsKey(key)) {
                throw new UnsupportedOperationException("The key '" + key + "' is missing when encoding the Map object");
            }
            Object value = values.get(key);

            if (value instanceof Number) {
                if (value instanceof Float ||
                        value instanceof Double) {
                    throw new NumberFormatException(value.getClass() + " cannot be cast to int8");
                }
                // As in Int8Type, numbers outside the byte range are rejected rather than wrapped.
                long number = ((Number) value).longValue();
                if (number < Byte.MIN_VALUE || number > Byte.MAX_VALUE) {
                    throw new NumberFormatException(value + " is out of range for int8");
                }
                cache.write(ValueUtils.ValueEncoder.encodeByte((byte) number));
            } else if (value instanceof String) {
                // A string value is parsed with parseByte, which enforces the same -128..127
                // range.
                cache.write(ValueUtils.ValueEncoder.encodeByte(Byte.parseByte((String) value)));
            } else if (value instanceof ByteCode) {
                cache.write(ValueUtils.ValueEncoder.encodeByte(((ByteCode) value).toByte()));
            } else {
                throw new NumberFormatException(value.getClass() + " cannot be cast to int8");
            }
        }
        return cache.toUnmodifiableByteCode();
    }

    @Override
    public void decodeMap(ByteCode encodedSequence, ReusableMap<String, Object> values) {
        // Each encoded byte corresponds to one entry, so the byte length must equal the number of
        // entries.
        if (values.size() != encodedSequence.length()) {
            throw new UnsupportedOperationException("Illegal encoding sequence exception");
        }

        byte[] value = encodedSequence.unsafeGetBytes();
        int offset = encodedSequence.unsafeGetStart();
        // The bytes are boxed in place from the backing array, starting at the ByteCode's start
        // offset.
        Byte[] returns = new Byte[values.size()];

        for (int i = 0; i < returns.length; i++) {
            returns[i] = value[offset + i];
        }

        values.setValues(returns);
    }
}
