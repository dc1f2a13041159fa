/*
 * Holds one row of a delimited text table: a header of distinct field names and one Bytes value
 * slot per field, reachable by name or by position in header order. The setters turn strings and
 * numbers into Bytes and return the record for chaining. setFrom copies values from another
 * record, either slot by slot when both hold one header object, or by matching field names.
 */
package edu.ixlaza.pmglab.io.text;

import edu.ixlaza.pmglab.bytecode.ASCIIUtility;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.indexable.FixedIndexableMap;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;

/**
 * @Description: 数据行
 */
public class TextRecord {
    /**
     * 字段表头
     */
    final IndexableSet<String> keys;

    /**
     * 字段取值
     */
    final FixedIndexableMap<String, Bytes> values;

    /**
     * 初始化一个数据行
     * @param keys 字段表头
     */
    public TextRecord(IndexableSet<String> keys) {
        // The values map is built over this same stored keys reference, so the indices used by
        // getByIndex and putByIndex follow header order. setFrom compares these stored references
        // with ==, so only records holding the very same keys object take its positional copy.
        this.keys = keys.asUnmodifiable();
        this.values = new FixedIndexableMap<>(this.keys);
    }

    public IndexableSet<String> keys() {
        return this.keys;
    }

    public List<Bytes> values() {
        // Presized to the field count and filled by index 0 to size-1 in header order; the list is
        // built fresh on each call, so later set calls do not change a list already returned.
        List<Bytes> values = new List<>(this.keys.size());

        int i = 0;
        int l = this.keys.size();
        while (i < l) {
            values.add(this.values.getByIndex(i++));
        }

        return values.asUnmodifiable();
    }

    /**
     * 返回数据行的字段数量
     * @return 字段数量
     */
    public int size() {
        return this.keys.size();
    }

    /**
     * 通过字段名获取字段取值
     * @param field 字段名
     * @return 字段取值
     */
    public Bytes get(String field) {
        return values.get(field);
    }

    /**
     * Tries the names in order and returns the value of the first one present in the header, even
     * if that value is null; for example gets("CHROM", "#CHROM") on a header holding only "#CHROM"
     * returns that field. Throws only when no name matches.
     */
    public Bytes gets(String... fields) {
        for (String field : fields) {
            int index = keys.indexOf(field);

            if (index != -1) {
                return values.get(field);
            }
        }

        throw new IllegalArgumentException("get value by unknown key: " + List.wrap(fields));
    }

    /**
     * 通过字段下标获取字段取值
     * @param fieldIndex 字段下标
     * @return 字段取值
     */
    public Bytes get(int fieldIndex) {
        return values.getByIndex(fieldIndex);
    }

    /**
     * 获得某个字段的下标
     * @param field 字段名
     * @return 字段下标
     */
    public int indexOf(String field) {
        return keys.indexOf(field);
    }

    /**
     * 获得某个下标对应的字段名
     * @param index 下标
     * @return 字段名
     */
    public String keyOf(int index) {
        return keys.valueOf(index);
    }

    /**
     * 是否包含某个字段
     * @param key 字段名
     * @return 是否包含该字段
     */
    public boolean containsKey(String key) {
        return keys.contains(key);
    }

    /**
     * 设置字段取值
     * @param index 字段下标
     * @param value 字段取值
     */
    public TextRecord set(int index, String value) {
        // A null string stays null, an empty string maps to the shared Bytes.EMPTY, and any other
        // text is wrapped in a new Bytes.
        if (value == null) {
            this.values.putByIndex(index, null);
        } else if (value.length() == 0) {
            this.values.putByIndex(index, Bytes.EMPTY);
        } else {
            this.values.putByIndex(index, new Bytes(value));
        }
        return this;
    }

    public TextRecord setFrom(TextRecord source, boolean fillNull) {
        if (source == null) {
            return this;
        }

        // Same header object, so every slot is copied by position with no name lookups.
        if (keys() == source.keys()) {
            int l = this.keys.size();

            for (int i = 0; i < l; i++) {
                this.values.putByIndex(i, source.get(i));
            }
        } else if (fillNull) {
            int l = this.keys.size();

            // With fillNull, fields of this record that the source lacks are set to null instead
            // of keeping their old values.
            for (int i = 0; i < l; i++) {
                int sourceIndex = source.indexOf(this.keys.valueOf(i));

                if (sourceIndex != -1) {
                    this.values.putByIndex(i, source.get(sourceIndex));
                } else {
                    this.values.putByIndex(i, null);
                }
            }
        } else {
            // Without fillNull, unmatched fields keep their current values. count starts at the
            // source's field count and drops by one per match, so the scan stops once every source
            // field has been placed; e.g. with 5 fields here and a 2-field source matching indices
            // 0 and 1, the loop ends after index 1.
            int count = source.size();
            int l = this.keys.size();

            for (int i = 0; i < l && count != 0; i++) {
                int sourceIndex = source.indexOf(this.keys.valueOf(i));

                if (sourceIndex != -1) {
                    this.values.putByIndex(i, source.get(sourceIndex));
                    count--;
                }
            }
        }

        return this;
    }

    /**
     * 设置字段取值
     * @param field 字段名
     * @param value 字段取值
     */
    public TextRecord set(String field, String value) {
        if (value == null) {
            this.values.put(field, null);
        } else if (value.length() == 0) {
            this.values.put(field, Bytes.EMPTY);
        } else {
            this.values.put(field, new Bytes(value));
        }
        return this;
    }

    /**
     * 设置字段取值
     * @param field 字段名
     * @param value 字段取值
     */
    public TextRecord set(String field, long value) {
        this.values.put(field, new Bytes(ASCIIUtility.toASCII(value)));
        return this;
    }

    /**
     * 设置字段取值
     * @param field 字段名
     * @param value 字段取值
     */
    public TextRecord set(String field, double value) {
        this.values.put(field, new Bytes(ASCIIUtility.toASCII(value)));
        return this;
    }
    /**
     * 设置字段取值
     * @param index 字段下标
     * @param value 字段取值
     */
    public TextRecord set(int index, Bytes value) {
        this.values.putByIndex(index, value);
        return this;
    }

    /**
     * 设置字段取值
     * @param field 字段名
     * @param value 字段取值
     */
    public TextRecord set(String field, Bytes value) {
        this.values.put(field, value);
        return this;
    }

    @Override
    public String toString() {
        // Renders as {name=value, name=value} in header order; an empty header gives "{}" and an
        // unset value prints as null through StringBuilder.append.
        Iterator<String> keys = this.keys.iterator();

        if (!keys.hasNext()) {
            return "{}";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('{');

            while(true) {
                String key = keys.next();
                Bytes value = this.get(key);
                sb.append(key).append('=').append(value);
                if (!keys.hasNext()) {
                    return sb.append('}').toString();
                }

                sb.append(',').append(' ');
            }
        }
    }

    /**
     * Only the values are cleared; the header and the field count stay as they were.
     */
    public void clear() {
        values.clear();
    }
}
