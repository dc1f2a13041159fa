/*
 * Converts a generic map by passing every key and value through two element boxes, which may be
 * one shared instance. Text is ';'-separated segments of "key" or "key=value". Binary is a
 * varint32 count, then for each entry the key and the value, each as a varint32 length followed by
 * that element box's encoding, with -1 for a null element. A LinkedHashMap keeps entries in parse
 * or decode order, and the encoders write them in that order. The element boxes are reused as
 * scratch converters, so their held value changes with every entry processed.
 */
package edu.ixlaza.pmglab.ccf.type.map;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.utils.ValueUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapBox<K, V> extends GenericBox<Map<K, V>, MapBox<K, V>> {
    /**
     * Each key goes through this box via set, char2Object or decode, and the result is read back
     * immediately with get before the next entry overwrites it.
     */
    private final Box<K, ?> keyBox;

    private final Box<V, ?> valueBox;

    // 相同的类型共享同一个基础转换对象
    public MapBox(Box<?, ?> sharedBox) {
        // Both fields refer to the same box. newInstance detects this by identity so that copies
        // keep one shared box.
        this.keyBox = (Box<K, ?>) sharedBox;
        this.valueBox = (Box<V, ?>) sharedBox;
    }

    public MapBox(Box<K, ?> keyBox, Box<V, ?> valueBox) {
        this.keyBox = keyBox;
        this.valueBox = valueBox;
    }

    @Override
    public MapBox<K, V> newInstance() {
        // A copy of a shared-box map gets one fresh box used for both keys and values, not two
        // separate ones.
        if (keyBox == valueBox) {
            Box<?, ?> sharedBox = keyBox.newInstance();
            return new MapBox<>(sharedBox);
        }

        return new MapBox<>(keyBox.newInstance(), valueBox.newInstance());
    }

    @Override
    public final MapBox<K, V> char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            Iterator<String> values = new StringSplitter(';').init(chars);

            Map<K, V> returns = new LinkedHashMap<>(ValueUtils.count(chars, ';') + 1);

            String value;
            int index;
            while (values.hasNext()) {
                value = values.next();
                if (value.length() > 0) {
                    index = value.indexOf("=");

                    if (index == -1) {
                        // A segment without '=', such as "a", becomes a key mapped to null.
                        returns.put(keyBox.char2Object(value).get(), null);
                        continue;
                    }

                    // A segment that is only "=" is dropped entirely.
                    if (value.length() == 1) {
                        continue;
                    }

                    // "k=" parses the value from an empty string and "=v" parses the key from an
                    // empty string. What results is up to the element box's char2Object.
                    if (index == value.length() - 1) {
                        returns.put(keyBox.char2Object(value.substring(0, index)).get(), valueBox.char2Object("").get());
                    } else if (index == 0) {
                        returns.put(keyBox.char2Object("").get(), valueBox.char2Object(value.substring(1)).get());
                    } else {
                        returns.put(keyBox.char2Object(value.substring(0, index)).get(), valueBox.char2Object(value.substring(index + 1)).get());
                    }
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public final MapBox<K, V> char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            BytesSplitter splitter = new BytesSplitter((byte) ';').init(chars);
            // LinkedHashMap keeps segment order, so toBytes writes entries back in the order they
            // were parsed.
            Map<K, V> returns = new LinkedHashMap<>(chars.valueCount((byte) ';') + 1);

            Bytes value, wrapper = new Bytes();
            int index;
            while (splitter.hasNext()) {
                value = splitter.next();

                if (value.length() > 0) {
                    index = value.indexOf((byte) '=');
                    if (index == -1) {
                        // Unlike the String overload, "=" alone, "k=" and "=v" get no special
                        // case. Empty slices go straight to the element boxes, together with
                        // detach.
                        returns.put(keyBox.char2Object(value, detach).get(), null);
                        continue;
                    }

                    value.subBytesTo(0, index, wrapper);
                    // The key is extracted before wrapper is repointed at the value slice on the
                    // next line.
                    K key = keyBox.char2Object(wrapper, detach).get();

                    value.subBytesTo(index + 1, wrapper);
                    V v = valueBox.char2Object(wrapper, detach).get();

                    returns.put(key, v);
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public final int encodeTo(ByteStream container) {
        if (value == null) {
            return 0;
        }

        int length = container.putVarInt32(value.size());

        // Each element is first encoded into temp so that its length can be written before its
        // bytes.
        ByteStream temp = new ByteStream();
        Bytes wrapper = new Bytes();
        for (K key : value.keySet()) {
            keyBox.set(key);
            // A null element is written as length -1 with no payload, and decode maps -1 back to
            // the element box's init state. For example, a key encoding to 3 bytes is written as
            // varint 3 followed by those 3 bytes.
            if (keyBox.isNull()) {
                length += container.putVarInt32(-1);
            } else {
                keyBox.encodeTo(temp);
                temp.toBytes(wrapper);

                length += container.putVarInt32(wrapper.length());
                length += container.write(wrapper);
                // temp is cleared only after wrapper has been copied out, so the next element's
                // length counts only its own bytes.
                temp.clear();
            }

            valueBox.set(value.get(key));
            if (valueBox.isNull()) {
                length += container.putVarInt32(-1);
            } else {
                valueBox.encodeTo(temp);
                temp.toBytes(wrapper);

                length += container.putVarInt32(wrapper.length());
                length += container.write(wrapper);
                temp.clear();
            }
        }

        return length;
    }

    @Override
    public final Bytes encode() {
        if (value == null) {
            return Bytes.EMPTY;
        }

        // Uses fresh streams, not temps, but writes exactly the same layout as encodeTo.
        ByteStream container = new ByteStream();
        container.putVarInt32(value.size());

        ByteStream temp = new ByteStream();
        Bytes wrapper = new Bytes();
        for (K key : value.keySet()) {
            keyBox.set(key);
            if (keyBox.isNull()) {
                container.putVarInt32(-1);
            } else {
                keyBox.encodeTo(temp);
                temp.toBytes(wrapper);

                container.putVarInt32(wrapper.length());
                container.write(wrapper);
                temp.clear();
            }

            valueBox.set(value.get(key));
            if (valueBox.isNull()) {
                container.putVarInt32(-1);
            } else {
                valueBox.encodeTo(temp);
                temp.toBytes(wrapper);

                container.putVarInt32(wrapper.length());
                container.write(wrapper);
                temp.clear();
            }
        }

        return container.toBytes(false);
    }

    @Override
    public final MapBox<K, V> decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();

            Map<K, V> returns = new LinkedHashMap<>(size);
            K key;
            V v;
            Bytes wrapper = new Bytes();
            int length;
            for (int i = 0; i < size; i++) {
                // A length of -1 marks a null element, which becomes whatever the element box's
                // init().get() yields.
                length = reader.getVarInt32();
                if (length == -1) {
                    key = keyBox.init().get();
                } else {
                    // Reads exactly length bytes into the reused wrapper, then the element box
                    // decodes them.
                    reader.getBytes(wrapper, length);
                    key = keyBox.decode(wrapper).get();
                }

                length = reader.getVarInt32();
                if (length == -1) {
                    v = valueBox.init().get();
                } else {
                    reader.getBytes(wrapper, length);
                    v = valueBox.decode(wrapper).get();
                }

                // Duplicate keys in the input overwrite earlier ones, so the final size can be
                // smaller than the stored count.
                returns.put(key, v);
            }

            if (reader.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }

            reader.close();

            // A count of zero with no trailing bytes ends here and stores the shared empty map.
            // Any other result is stored as an unmodifiable view.
            if (returns.size() == 0) {
                this.value = Collections.EMPTY_MAP;
            } else {
                this.value = Collections.unmodifiableMap(returns);
            }
        }

        return this;
    }

    @Override
    public final Bytes toBytes() {
        // Null and empty maps both give Bytes.EMPTY.
        if (this.value == null || value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = new ByteStream();

        boolean next = false;

        for (K key : value.keySet()) {
            if (next) {
                builder.write(';');
            } else {
                next = true;
            }
            // '=' and the value are written only for non-null values. A null value therefore
            // becomes a bare "key", which char2Object reads back as that key mapped to null.
            builder.write(keyBox.set(key).toBytes());

            valueBox.set(value.get(key));
            if (!valueBox.isNull()) {
                builder.write('=');
                builder.write(valueBox.toBytes());
            }
        }

        return builder.toBytes(false);
    }
}
