/*
 * Handles maps from text keys to 64-bit floating-point values. parseValue reads text of the form
 * key=value;key;... into an insertion-ordered, read-only map, where a key without '=' gets NaN and
 * a repeated key is an error. encodeMap writes only the values, eight bytes each, in the iteration
 * order of a key set the caller supplies, so the keys never appear in the bytes. decodeMap needs a
 * ReusableMap whose size matches that key set and gives it the decoded values in the order they
 * were written.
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
 * 注意用户输入的key不能有 `;` 和 `=`
 */
enum Float64MapType implements IMapType {
    INSTANCE;

    Float64MapType() {

    }

    @Override
    public String toString() {
        return "float64map";
    }

    @Override
    public Object parseValue(String string) {
        Map<String, Double> values = new LinkedHashMap<>();
        for (String pair : string.split(";")) {
            // Example: "a=1;b;;=3;c=2" yields a=1.0, b=NaN and c=2.0, because the empty piece and
            // the piece with no key before '=' are skipped.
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

                values.put(pair, Double.NaN);
            }

            // 键值对
            else {
                String key = pair.substring(0, index);
                // 检查重复键
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }

                // The value text goes straight to Double.parseDouble, so "a=" or "a=na" throws
                // NumberFormatException instead of giving NaN. When a piece has several '=' signs,
                // the key ends at the first one.
                values.put(key, Double.parseDouble(pair.substring(index + 1)));
            }
        }

        // The map is wrapped read-only, and LinkedHashMap keeps the keys in input order.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        Map<String, Double> values = new LinkedHashMap<>();
        for (ByteCode pair : bytecode.split(";")) {
            if (pair.length() == 0) continue;
            // Unlike the text parser, this method does not skip a piece that starts with '=', so
            // such a piece yields the empty key.
            int index = pair.indexOf((byte) '=');
            // 键值对但不赋值
            if (index == -1) {
                String key = pair.toString();
                // 检查重复键
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }

                values.put(key, Double.NaN);
            }

            // 键值对
            else {
                String key = pair.subByteCode(0, index).toString();
                // 检查重复键
                if (values.containsKey(key)) {
                    throw new UnsupportedOperationException("Duplicate key: " + key);
                }

                values.put(key, pair.subByteCode(index + 1).toDouble());
            }
        }

        return Collections.unmodifiableMap(values);
    }

    @Override
    public ByteCode encodeMap(Object object, Set<String> keys) {
        // The size check and the containsKey check for each expected key together require the
        // map's keys to equal the given set exactly. With keys {a, b}, the map {a, c} passes the
        // size test but fails at b.
        Map<String, ?> values = (Map<String, ?>) object;
        // 判断是否有多的键值
        if (keys.size() != values.size()) {
            throw new UnsupportedOperationException("The encoded Map object is inconsistent with the expected number of keys: " + keys.size() + " (" + values.size() + " given)");
        }

        VolumeByteStream cache = new VolumeByteStream(8 * keys.size());
        for (String key : keys) {
            if (!values.containsKey(key)) {
                throw new UnsupportedOperationException("The key '" + key + "' is missing when encoding the Map object");
            }

            // A key that is present with a null value falls through to the last branch and fails
            // with NullPointerException from getClass.
            Object value = values.get(key);
            if (value instanceof Number) {
                cache.write(ValueUtils.ValueEncoder.encodeDouble(((Number) value).doubleValue()));
            } else if (value instanceof String) {
                cache.write(ValueUtils.ValueEncoder.encodeDouble(Double.parseDouble((String) value)));
            } else if (value instanceof ByteCode) {
                cache.write(ValueUtils.ValueEncoder.encodeDouble(((ByteCode) value).toDouble()));
            } else {
                throw new NumberFormatException(value.getClass() + " cannot be cast to float64");
            }
        }
        return cache.toUnmodifiableByteCode();
    }

    @Override
    public void decodeMap(ByteCode encodedSequence, ReusableMap<String, Object> values) {
        // The length must be a whole number of eight-byte values and must match the number of
        // slots in the map, so three keys need exactly 24 bytes.
        if ((encodedSequence.length() & 0x07) != 0 || values.size() != (encodedSequence.length() >> 3)) {
            throw new UnsupportedOperationException("Illegal encoding sequence exception");
        }

        byte[] value = encodedSequence.unsafeGetBytes();
        int offset = encodedSequence.unsafeGetStart();
        Double[] returns = new Double[values.size()];
        for (int i = 0; i < returns.length; i++, offset += 8) {
            returns[i] = ValueUtils.ValueDecoder.decodeDouble(
                    value[offset],
                    value[offset + 1],
                    value[offset + 2],
                    value[offset + 3],
                    value[offset + 4],
                    value[offset + 5],
                    value[offset + 6],
                    value[offset + 7]
            );
        }

        // Values are set in the order they were written, so the map's slot order must match the
        // key order used when encoding.
        values.setValues(returns);
    }
}
