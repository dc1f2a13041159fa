/*
 * Describes a named group of typed fields, where each field can be reached by its full name or its
 * simple name. Fields are added through the addField overloads, which rebind fields from other
 * groups to this one and skip duplicates. Once asUnmodifiable has been called, adding a new field
 * throws. encode and decode convert the group to and from a string array holding the group name
 * followed by name/type pairs, and decoded groups come back unmodifiable. getFields builds a new
 * group holding a chosen subset in request order.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.exception.InvalidFieldGroupException;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.CallableSet;
import edu.ixlaza.pmglab.container.array.ArrayType;
import edu.ixlaza.pmglab.container.array.StringArray;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 字段组信息
 * <p>
 * 通常使用 fieldGroupName::fieldName 的方式描述字段信息
 *
 */
public final class CCFFieldGroupMeta implements Iterable<CCFFieldMeta> {
    private final String fieldGroupName;
    /**
     * Each field is stored under two keys, its full name and its simple name, so getField and
     * containsField(String) accept either.
     */
    private final CallableSet<CCFFieldMeta> fields;
    /**
     * Starts true and is only ever set to false; it also serves as the lock for addField.
     */
    private final AtomicBoolean modifiable;

    /**
     * 创建字段组信息
     *
     * @param fieldGroupName 字段组名称
     * @return 字段组对象
     */
    public static CCFFieldGroupMeta of(String fieldGroupName) {
        return new CCFFieldGroupMeta(CCFFieldMeta.standardizedFieldName(fieldGroupName));
    }

    private CCFFieldGroupMeta(String fieldGroupName) {
        this.fields = new CallableSet<>();
        this.fieldGroupName = fieldGroupName;
        this.modifiable = new AtomicBoolean(true);
    }

    /**
     * 添加字段
     *
     * @param field 字段信息
     * @return 字段组对象
     */
    public CCFFieldGroupMeta addField(String field, FieldType fieldType) {
        // Names that are null, empty or already contain "::" go to the single-argument factory
        // unchanged; all others are qualified with this group's name.
        if (field == null || field.length() == 0 || field.contains("::")) {
            return addField(CCFFieldMeta.of(field, fieldType));
        }
        return addField(CCFFieldMeta.of(fieldGroupName, field, fieldType));
    }

    public CCFFieldGroupMeta addFields(Map<String, FieldType> fields) {
        if (fields == null) {
            return this;
        }

        // Fields are added in the map's iteration order, which becomes the group's field order
        // when a LinkedHashMap is passed, as decode does.
        for (String field : fields.keySet()) {
            addField(field, fields.get(field));
        }
        return this;
    }

    /**
     * 添加字段
     *
     * @param field 字段信息
     * @return 字段组对象
     */
    public CCFFieldGroupMeta addField(CCFFieldMeta field) {
        synchronized (modifiable) {
            if (field == null) {
                return this;
            }

            // A field from another group is rebuilt under this group's name, keeping its simple
            // name and type.
            if (!field.getFieldGroupName().equals(fieldGroupName)) {
                field = CCFFieldMeta.of(fieldGroupName, field.getSimpleFieldName(), field.getFieldType());
            }

            // An equal field that is already present is accepted silently before the modifiable
            // check, so re-adding it to an unmodifiable group does not throw.
            if (containsField(field)) {
                // 如果已经存在了，则直接返回
                return this;
            }

            if (modifiable.get()) {
                // A different field with the same full name is swapped in place through replace,
                // while a new name is stored under both of its keys.
                if (fields.containsKey(field.getFullFieldName())) {
                    // 如果已经存在了，则更新为新的，为了能够建立索引
                    // 则替换它
                    fields.replace(fields.get(field.getFullFieldName()), field);
                } else {
                    fields.put(field.getFullFieldName(), field);
                    fields.put(field.getSimpleFieldName(), field);
                }
                return this;
            }

            // 否则抛出错误
            throw new IllegalStateException("This object is immutable");
        }
    }

    public CCFFieldGroupMeta addFields(Iterable<CCFFieldMeta> fields) {
        if (fields == null) {
            return this;
        }
        for (CCFFieldMeta field : fields) {
            addField(field);
        }
        return this;
    }

    /**
     * 获取多个字段
     *
     * @param fieldNames 字段组
     * @return 字段组集合（保留字段顺序）
     */
    public CCFFieldGroupMeta getFields(String... fieldNames) {
        // The result is a new, modifiable group with the same name. Names that are not found are
        // skipped, so the subset may be smaller than the request.
        CCFFieldGroupMeta fields = new CCFFieldGroupMeta(fieldGroupName);
        if (fieldNames == null) {
            return fields;
        }
        CCFFieldMeta field;
        for (String fieldName : fieldNames) {
            field = getField(fieldName);
            if (field != null) {
                fields.addField(field);
            }
        }
        return fields;
    }

    /**
     * 获取多个字段
     *
     * @param fieldNames 字段组
     * @return 字段组集合（保留字段顺序）
     */
    public CCFFieldGroupMeta getFields(Iterable<String> fieldNames) {
        CCFFieldGroupMeta fields = new CCFFieldGroupMeta(fieldGroupName);
        if (fieldNames == null) {
            return fields;
        }
        CCFFieldMeta field;
        for (String fieldName : fieldNames) {
            field = getField(fieldName);
            if (field != null) {
                fields.addField(field);
            }
        }
        return fields;
    }

    public CCFFieldMeta getField(String field) {
        return fields.get(field);
    }

    public CCFFieldMeta getField(int fieldIndex) {
        return fields.getByIndex(fieldIndex);
    }

    public int indexOfField(String field) {
        return fields.indexOfValueByKey(field);
    }

    public int indexOfField(CCFFieldMeta field) {
        return fields.indexOfValue(field);
    }

    public Set<CCFFieldMeta> getAllFields() {
        // Read-only view, so later changes to the group still show through it.
        return Collections.unmodifiableSet(this.fields);
    }

    public FieldType getFieldType(String fieldName) {
        CCFFieldMeta ccfField = getField(fieldName);
        return ccfField == null ? null : ccfField.getFieldType();
    }

    /**
     * 字段组中是否含有某个字段
     *
     * @param field 字段信息
     * @return 返回指定的字段是否存在
     */
    public boolean containsField(String field) {
        return fields.containsKey(field);
    }

    /**
     * 字段组中是否含有某个字段
     *
     * @param field 字段信息
     * @return 返回指定的字段是否存在
     */
    public boolean containsField(CCFFieldMeta field) {
        return fields.containsValue(field);
    }

    public String getFieldGroupName() {
        return this.fieldGroupName;
    }

    public int numOfFields() {
        return this.fields.size();
    }

    public ByteCode encode() {
        // 第一行为字段组名，之后每个字段依次写入字段名和类型名（共2N + 1行）
        StringArray encoded = new StringArray((numOfFields() << 1) + 1);
        CCFFieldMeta field;

        encoded.add(fieldGroupName);

        for (CCFFieldMeta eachField : this) {
            String fieldName = eachField.getSimpleFieldName();
            // 获取字段类型
            field = eachField;
            encoded.add(fieldName);
            encoded.add(field.getFieldType().toString().toLowerCase());
        }

        return encoded.encode().toUnmodifiableByteCode();
    }

    public static CCFFieldGroupMeta decode(ByteCode byteCode) {
        // The cast assumes the bytes decode to a string array like the one encode produces.
        StringArray arrays = (StringArray) ArrayType.decode(byteCode);

        // A valid array has an odd size of at least 3: the group name plus at least one name/type
        // pair.
        if (arrays.size() < 3 || (arrays.size() & 1) == 0) {
            throw new InvalidFieldGroupException("Invalid FieldGroupMeta format");
        }

        // For 5 entries this gives 2 fields, with field i's name at 2i + 1 and its type at 2i + 2.
        int numOfFields = (arrays.size() - 1) >> 1;
        String fieldGroupName = arrays.get(0);
        // 解析fieldName和简单类型，需要保证递推解析的时候的准确性
        Map<String, FieldType> types = new LinkedHashMap<>(numOfFields);
        String simpleFieldName;
        FieldType fieldType;

        for (int i = 0; i < numOfFields; i++) {
            // 读取字段名
            simpleFieldName = arrays.get((i << 1) + 1);
            // 读取Type
            fieldType = FieldType.get(arrays.get((i << 1) + 2));
            // The type is looked up by its stored name, and an unregistered name stops decoding
            // with InvalidFieldGroupException.
            if (fieldType == null) {
                throw new InvalidFieldGroupException("Unable to recognize the fieldType '" + arrays.get((i << 1) + 2) + "', please check if the fieldType converter has been loaded (via FieldType.add(MyFieldType.class))");
            }
            types.put(simpleFieldName, fieldType);
        }

        // Rebuilt through of and addFields, so the group name is standardized again, and the group
        // is frozen before it is returned.
        return CCFFieldGroupMeta.of(fieldGroupName).addFields(types).asUnmodifiable();
    }

    @Override
    public Iterator<CCFFieldMeta> iterator() {
        return fields.iterator();
    }

    /**
     * 设置为不可变对象
     *
     * @return 返回该对象
     */
    public CCFFieldGroupMeta asUnmodifiable() {
        // The change is one-way, since nothing in this class sets the flag back to true.
        if (isModifiable()) {
            modifiable.set(false);
        }
        return this;
    }

    public boolean isModifiable() {
        return this.modifiable.get();
    }

    @Override
    public String toString() {
        // Produces a string such as "name: a (TYPE), b (TYPE)".
        StringBuilder builder = new StringBuilder(getFieldGroupName() + ": ");
        StringArray values = new StringArray(numOfFields());
        for (CCFFieldMeta field : this) {
            values.add(field.getSimpleFieldName() + " (" + field.getFieldType() + ")");
        }
        builder.append(values.join(", "));
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof CCFFieldGroupMeta) {
            CCFFieldGroupMeta other = (CCFFieldGroupMeta) obj;

            // Equality is positional: the same count and equal fields at each index. The group
            // name is not compared directly, while hashCode uses only the name.
            if (numOfFields() != other.numOfFields()) {
                return false;
            }

            for (int i = 0; i < numOfFields(); i++) {
                if (!getField(i).equals(other.getField(i))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return fieldGroupName.hashCode();
    }

    public String[] getFieldNames() {
        String[] names = new String[numOfFields()];
        int index = 0;
        for (CCFFieldMeta field : this) {
            // Full names, in iteration order.
            names[index++] = field.getFullFieldName();
        }
        return names;
    }
}
