/*
 * Handles maps from text keys to small floating-point values stored in one byte each. Parsing of
 * key=value;key;... text follows Float64MapType but produces Float values, with NaN for a key
 * given without '='. encodeMap writes one byte per key in the iteration order of the caller's key
 * set and stores no keys. decodeMap needs a ReusableMap with one slot per byte and fills its
 * values in that same order.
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

enum Float8MapType implements IMapType {
    INSTANCE;

    Float8MapType() {

    }

    @Override
    public String toString() {
        return "float8map";
    }

    @Override
    public Object parseValue(String string) {
        Map<String, Float> values = new LinkedHashMap<>();
        for (String pair : string.split(";")) {
            // Example: "x=0.5;y;=1" gives x=0.5 and y=NaN, and the piece "=1" is skipped because
            // it has no key.
            if (pair.length() == 0) continue;
            int index = pair.indexOf('=');
            // 错误的键值对
            if (index == 0) continue;

            // 键值对但不赋值
            else if (index == -1) {
                // 检查重复键
                if (values.containsKey(pair)) {
                    throw new UnsupportedOperationException("Duplicate key: " + pair);
                }

                values.put(pair, Float.NaN);
            }

            // 键值对
            else {
                String key = pair.substring(0, index);
                // 检查重复键
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }

                // Float.parseFloat takes the value text as it is, so "x=" or "x=na" throws
                // NumberFormatException.
                values.put(key, Float.parseFloat(pair.substring(index + 1)));
            }
        }

        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        Map<String, Float> values = new LinkedHashMap<>();
        for (ByteCode pair : bytecode.split(";")) {
            if (pair.length() == 0) continue;
            // This method keeps a piece that begins with '=' and gives it the empty key, unlike
            // the text parser.
            int index = pair.indexOf((byte) '=');
            // 键值对但不赋值
            if (index == -1) {
                String key = pair.toString();
                // 检查重复键
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }

                values.put(key, Float.NaN);
            }

            // 键值对
            else {
                String key = pair.subByteCode(0, index).toString();
                // 检查重复键
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }

                values.put(key, pair.subByteCode(index + 1).toFloat());
            }
        }

        return Collections.unmodifiableMap(values);
    }

    @Override
    public ByteCode encodeMap(Object object, Set<String> keys) {
        // Equal sizes plus a containsKey check for every expected key mean the map's keys must
        // match the set exactly.
        Map<String, ?> values = (Map<String, ?>) object;
        // 判断是否有多的键值
        if (keys.size() != values.size()) {
            throw new UnsupportedOperationException("The encoded Map object is inconsistent with the expected number of keys: " + keys.size() + " (" + values.size() + " given)");
        }

        // Each key takes one byte, so the buffer size is the key count.
        VolumeByteStream cache = new VolumeByteStream(keys.size());
        for (String key : keys) {
            if (!values.containsKey(key)) {
                throw new UnsupportedOperationException("The key '" + key + "' is missing when encoding the Map object");
            }

            // A null value falls through to the last branch, where getClass throws
            // NullPointerException.
            Object value = values.get(key);
            if (value instanceof Number) {
                cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(((Number) value).floatValue()));
            } else if (value instanceof String) {
                cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(Float.parseFloat((String) value)));
            } else if (value instanceof ByteCode) {
                cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(((ByteCode) value).toFloat()));
            } else {
                throw new NumberFormatException(value.getClass() + " cannot be cast to float8");
            }
        }
        return cache.toUnmodifiableByteCode();
    }

    @Override
    public void decodeMap(ByteCode encodedSequence, ReusableMap<String, Object> values) {
        // Each value is one byte, so the byte count must equal the number of map slots, and three
        // keys need exactly three bytes.
        if (values.size() != encodedSequence.length()) {
            throw new UnsupportedOperationException("Illegal encoding sequence exception");
        }
        byte[] value = encodedSequence.unsafeGetBytes();
        int offset = encodedSequence.unsafeGetStart();
        Float[] returns = new Float[values.size()];
        for (int i = 0; i < returns.length; i++) {
            returns[i] = ValueUtils.ValueDecoder.decodeMiniFloat(value[offset + i]);
        }

        // Values are set in the order they were written, so the map's slot order must match the
        // key order used when encoding.
        values.setValues(returns);
    }
}
