package edu.ixlaza.pmglab.ccf.field;

import edu.ixlaza.pmglab.ccf.type.IFieldType;

/**
 * 可编辑的字段集合
 */
public interface IEditableFieldCollection extends IFieldCollection {
    /**
     * 添加一个字段元数据信息, 如果字段在集合中已经存在, 则根据实现策略:
     * 1. 抛出异常
     * 2. 更新字段
     * 3. 忽略添加, 保留已存在的字段
     *
     * @param field 字段的元数据信息
     * @return 当前的字段集合
     */
    IEditableFieldCollection addField(FieldMeta field);

    /**
     * 添加一个字段元数据信息, 字段会被默认分配到默认的分组中. 如果字段在集合中已经存在, 则根据实现策略:
     * 1. 抛出异常
     * 2. 更新字段
     * 3. 忽略添加, 保留已存在的字段
     *
     * @param name 字段的名称(不带分组前缀)
     * @param type 字段的数据类型
     * @return 当前的字段集合
     */
    default IEditableFieldCollection addField(String name, IFieldType type) {
        // Both convenience overloads go through addField(FieldMeta), so an implementation only has
        // to apply its duplicate policy there.
        return addField(FieldMeta.of(name, type));
    }

    /**
     * 添加一个字段元数据信息, 字段会被分配到指定的分组中. 如果字段在集合中已经存在, 则根据实现策略:
     * 1. 抛出异常
     * 2. 更新字段
     * 3. 忽略添加, 保留已存在的字段
     *
     * @param group 字段所分配的组
     * @param name  字段的名称(不带分组前缀)
     * @param type  字段的数据类型
     * @return 当前的字段集合
     */
    default IEditableFieldCollection addField(String group, String name, IFieldType type) {
        return addField(FieldMeta.of(group, name, type));
    }

    /**
     * 添加一组字段元数据信息. 如果字段在集合中已经存在, 则根据实现策略:
     * 1. 抛出异常
     * 2. 更新字段
     * 3. 忽略添加, 保留已存在的字段
     *
     * @param fields 字段的元数据集合
     * @return 当前的字段集合
     */
    default IEditableFieldCollection addFields(FieldMeta... fields) {
        // A null array or a null entry is skipped silently instead of throwing.
        if (fields != null) {
            for (FieldMeta field : fields) {
                if (field == null) {
                    continue;
                }

                addField(field);
            }
        }

        return this;
    }

    /**
     * 添加一组字段元数据信息. 如果字段在集合中已经存在, 则根据实现策略:
     * 1. 抛出异常
     * 2. 更新字段
     * 3. 忽略添加, 保留已存在的字段
     *
     * @param fields 字段的元数据集合
     * @return 当前的字段集合
     */
    default IEditableFieldCollection addFields(Iterable<FieldMeta> fields) {
        // Same null handling as the array version. The iterable is read once, in order.
        if (fields != null) {
            for (FieldMeta field : fields) {
                if (field == null) {
                    continue;
                }

                addField(field);
            }
        }

        return this;
    }

    /**
     * 清空一个集合的所有字段
     *
     * @return 当前的字段集合
     */
    IEditableFieldCollection clear();
}
