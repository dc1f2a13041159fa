/*
 * Defines a read-only, index-ordered collection of FieldMeta and derives nearly all behaviour from
 * a few primitives. Most query defaults forward to getAllFields(), so an implementation either
 * returns a backing collection there or overrides the primitives directly, as EMPTY does.
 * Iteration, name listing and equality walk positions 0 to numOfFields()-1 through getField(int).
 * Subset and intersection helpers build a FieldGroupMeta when one group is involved, or a
 * FieldGroupMetas otherwise. They then shrink the result: nothing gives EMPTY, one field gives
 * that FieldMeta, and a result matching an unmodifiable input returns that input.
 */
package edu.ixlaza.pmglab.ccf.field;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.iterator.EmptyIterator;
import edu.ixlaza.pmglab.container.iterator.FilterIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

/**
 * 字段元数据集合
 */
public interface IFieldCollection extends Iterable<FieldMeta> {
    /**
     * 返回一个空的字段集合
     */
    IFieldCollection EMPTY = new IFieldCollection() {
        // EMPTY overrides each query itself because its getAllFields returns itself; any query
        // left to the forwarding defaults would call itself without end.
        @Override
        public IFieldCollection getAllFields() {
            return this;
        }

        @Override
        public Iterable<String> getAllFieldGroupNames() {
            return () -> EmptyIterator.INSTANCE;
        }

        @Override
        public boolean containsFieldGroup(String group) {
            return false;
        }

        @Override
        public FieldMeta getField(int index) {
            // With no fields every index is out of range, including 0.
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        @Override
        public FieldGroupMeta getFieldGroup(String group) {
            // A missing group is reported as null, not as an empty group.
            return null;
        }

        @Override
        public int numOfFields() {
            return 0;
        }

        @Override
        public int numOfFieldGroups() {
            return 0;
        }

        @Override
        public int indexOfField(String name) {
            return -1;
        }

        @Override
        public int indexOfField(String group, String name) {
            return -1;
        }

        @Override
        public int indexOfField(FieldMeta field) {
            return -1;
        }
    };

    /**
     * 将所有字段以条目的方式迭代出来
     *
     * @return 所有字段元素的条目
     */
    IFieldCollection getAllFields();

    /**
     * 将所有字段作用计算函数之后用迭代器的方式迭代出来
     *
     * @param applier 需要作用到所有字段的计算函数
     * @param skipNull 是否跳过为空的计算结果
     * @return 所有字段元素的条目
     */
    default <T> Iterable<T> apply(Function<FieldMeta, T> applier, boolean skipNull) {
        // The source iterator is obtained here, once, so every iterator the returned Iterable
        // produces draws from this same cursor and the fields are delivered only once in total.
        Iterator<FieldMeta> iter = this.iterator();

        if (skipNull) {
            // With skipNull the mapped iterator is wrapped in a FilterIterator with
            // Objects::nonNull as its rule, so fields whose mapped value is null are dropped.
            return () -> new FilterIterator<>(() -> new Iterator<T>() {
                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }

                @Override
                public T next() {
                    return applier.apply(iter.next());
                }
            }, Objects::nonNull);
        }

        // Without skipNull each field maps one to one, nulls included; next() leaves end-of-data
        // handling to the source iterator.
        return () -> new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public T next() {
                return applier.apply(iter.next());
            }
        };
    }

    /**
     * 获得所有字段组名称的集合
     *
     * @return {@link String}集合
     */
    default Iterable<String> getAllFieldGroupNames() {
        // This and the following query defaults only forward to getAllFields(), so they work only
        // when that returns a collection that answers them without coming back here.
        return this.getAllFields().getAllFieldGroupNames();
    }

    /**
     * 检测是否包含指定名称的字段分组
     *
     * @param group 指定的字段分组名称
     * @return 如果包含, 则返回真
     */
    default boolean containsFieldGroup(String group) {
        return this.getAllFields().containsFieldGroup(group);
    }

    /**
     * 根据索引获得对应的字段元数据信息
     *
     * @param index 指定的字段索引
     * @return 对应索引的字段元数据信息
     */
    default FieldMeta getField(int index) {
        return this.getAllFields().getField(index);
    }

    /**
     * 获得指定名称的字段组
     *
     * @param group 指定的字段分组名称
     * @return 返回字段组元数据合集
     */
    default FieldGroupMeta getFieldGroup(String group) {
        return this.getAllFields().getFieldGroup(group);
    }

    /**
     * 获得字段的总数
     *
     * @return 字段总数
     */
    default int numOfFields() {
        return this.getAllFields().numOfFields();
    }

    /**
     * 获得字段组总数
     *
     * @return 字段组总数
     */
    default int numOfFieldGroups() {
        return this.getAllFields().numOfFieldGroups();
    }

    /**
     * 获得指定名称的字段索引
     *
     * @param name 字段在集合中的全名
     * @return 查询的字段索引, 若未找到, 则返回-1
     */
    default int indexOfField(String name) {
        return this.getAllFields().indexOfField(name);
    }

    /**
     * 获得指定名称的字段索引
     *
     * @param group 所属的字段组名称
     * @param name  字段在字段组内的名称
     * @return 查询的字段索引, 若未找到, 则返回-1
     */
    default int indexOfField(String group, String name) {
        return this.getAllFields().indexOfField(group, name);
    }

    /**
     * 获得指定字段的对应索引
     *
     * @param field 指定的字段索引
     * @return 查询的字段索引, 若未找到, 则返回-1
     */
    default int indexOfField(FieldMeta field) {
        return this.getAllFields().indexOfField(field);
    }

    /**
     * 获得指定名称的字段索引
     *
     * @param name 字段在集合中的名称
     * @param type 字段数据类型
     * @return 查询的字段索引, 若未找到, 则返回-1
     */
    default int indexOfField(String name, IFieldType type) {
        // Looks up by name first, then requires the stored type to be the same instance as type.
        // Example: field x of type T at index 2 gives 2 for (x, T), but -1 for (x, null) or for
        // any other type object.
        int index = indexOfField(name);
        if (index == -1) {
            return -1;
        }

        // 校验字段类型是否正确
        if (type != null && getFieldType(index) == type) {
            return index;
        }

        return -1;
    }

    /**
     * 获得指定名称的字段索引
     *
     * @param group 所属的字段组名称
     * @param name  字段在字段组内的名称
     * @param type  字段数据类型
     * @return 查询的字段索引, 若未找到, 则返回-1
     */
    default int indexOfField(String group, String name, IFieldType type) {
        // Same two-step check as the name-only form, with the lookup scoped to group.
        int index = indexOfField(group, name);
        if (index == -1) {
            return -1;
        }

        // 校验字段类型是否正确
        if (type != null && getFieldType(index) == type) {
            return index;
        }

        return -1;
    }

    /**
     * 获取所有满足要求的字段
     *
     * @param rule 用于过滤的规则
     * @return {@link Iterator<FieldMeta>}迭代器
     */
    default Iterator<FieldMeta> filter(IFilter<FieldMeta> rule) {
        // Walks this collection in position order, with rule deciding which fields are yielded.
        return new FilterIterator<>(this, rule);
    }

    /**
     * 获取所有属于满足名称的组名的字段
     *
     * @param rule 用于过滤的规则
     * @return {@link Iterator<FieldMeta>}迭代器
     */
    default Iterator<FieldMeta> filterByGroupName(IFilter<String> rule) {
        // A null rule is passed on unchanged; otherwise each field is tested on its group name
        // only. The three filters below differ only in the attribute they test.
        return new FilterIterator<>(this, rule == null ? null : (field) -> rule.filter(field.groupName()));
    }

    /**
     * 获取所有满足简单名的字段
     *
     * @param rule 用于过滤的规则
     * @return {@link Iterator<FieldMeta>}迭代器
     */
    default Iterator<FieldMeta> filterBySimpleName(IFilter<String> rule) {
        return new FilterIterator<>(this, rule == null ? null : (field) -> rule.filter(field.simpleName()));
    }

    /**
     * 获取所有满足全名的字段
     *
     * @param rule 用于过滤的规则
     * @return {@link Iterator<FieldMeta>}迭代器
     */
    default Iterator<FieldMeta> filterByFullName(IFilter<String> rule) {
        return new FilterIterator<>(this, rule == null ? null : (field) -> rule.filter(field.fullName()));
    }

    /**
     * 获取所有满足数据类型的字段
     *
     * @param rule 用于过滤的规则
     * @return {@link Iterator<FieldMeta>}迭代器
     */
    default Iterator<FieldMeta> filterByType(IFilter<IFieldType> rule) {
        return new FilterIterator<>(this, rule == null ? null : (field) -> rule.filter(field.type()));
    }

    /**
     * 根据名称查询字段元数据信息(忽略数据类型校验)
     *
     * @param name 字段的名称
     * @return 存在则返回对应的字段元数据信息, 否则返回null
     */
    default FieldMeta getField(String name) {
        // Resolves through the index so an unknown name maps to null instead of reaching
        // getField(int).
        int index = indexOfField(name);
        if (index == -1) {
            return null;
        }

        return getField(index);
    }

    /**
     * 根据名称查询字段元数据信息(忽略数据类型校验)
     *
     * @param group 字段的组名称
     * @param name  字段在字段组下的名称
     * @return 存在则返回对应的字段元数据信息, 否则返回null
     */
    default FieldMeta getField(String group, String name) {
        int index = indexOfField(group, name);
        if (index == -1) {
            return null;
        }

        return getField(index);
    }

    /**
     * 根据名称查询字段元数据信息(包括数据类型校验)
     *
     * @param name 字段的名称
     * @param type 字段数据类型
     * @return 存在则返回对应的字段元数据信息, 否则返回null
     */
    default FieldMeta getField(String name, IFieldType type) {
        int index = indexOfField(name, type);
        if (index == -1) {
            return null;
        }

        return getField(index);
    }

    /**
     * 根据名称查询字段元数据信息(包括数据类型校验)
     *
     * @param group 字段的组名称
     * @param name  字段在字段组下的名称
     * @param type  字段数据类型
     * @return 存在则返回对应的字段元数据信息, 否则返回null
     */
    default FieldMeta getField(String group, String name, IFieldType type) {
        int index = indexOfField(group, name, type);
        if (index == -1) {
            return null;
        }

        return getField(index);
    }

    /**
     * 以当前字段名称集合的选取指定字段子集合, 生成一个新的字段集合
     *
     * @param names 字段名称子集
     * @return 返回按照指定名称从当前字段集选取的生成的字段集合
     */
    default IFieldCollection subsetFields(String... names) {
        // No names or no fields gives EMPTY before any lookup.
        if (names == null || names.length == 0 || numOfFields() == 0) {
            return EMPTY;
        }

        // With one field or one name the answer is at most a single field, so the first name that
        // resolves is returned as the FieldMeta itself. Example: a source holding only a, asked
        // for names (z, a), returns a.
        if (numOfFields() == 1 || names.length == 1) {
            for (String name : names) {
                FieldMeta field = this.getField(name);

                if (field != null) {
                    return field;
                }
            }

            return EMPTY;
        } else {
            IEditableFieldCollection collection;
            // When this has one group, the chosen fields are gathered into a FieldGroupMeta of
            // that group; names are added in the order given.
            if (numOfFieldGroups() == 1) {
                collection = new FieldGroupMeta(getField(0).groupName());

                for (String name : names) {
                    collection.addField(getField(name));
                }
            } else {
                collection = new FieldGroupMetas();

                for (String name : names) {
                    collection.addField(getField(name));
                }
                // Fields picked from several groups that all land in one group are collapsed to
                // that group's FieldGroupMeta, so the result type matches the single-group case.
                if (collection.numOfFieldGroups() == 1 && collection.numOfFields() > 0) {
                    collection = collection.getFieldGroup(collection.getField(0).groupName());
                }
            }
            // Results are shrunk by size: none gives EMPTY and one gives that FieldMeta. Example:
            // fields {a, b, c} with names (a, c) give an unmodifiable two-field collection.
            if (collection != null && collection.numOfFields() != 0) {
                if (collection.numOfFields() == 1) {
                    return collection.getField(0);
                }

                // Because collection's static type is an IFieldCollection, this call resolves to
                // the equals(IFieldCollection) overload. An unmodifiable source whose fields all
                // reappear at the same positions is therefore returned instead of a copy.
                if (!isModifiable() && this.equals(collection)) {
                    return this;
                }

                return collection.asUnmodifiable();
            } else {
                return EMPTY;
            }
        }
    }

    /**
     * 以当前字段名称集合的选取指定字段子集合, 生成一个新的字段集合
     *
     * @param names 字段名称子集
     * @return 返回按照指定名称从当前字段集选取的生成的字段集合
     */
    default IFieldCollection subsetFields(Iterable<String> names) {
        // Unlike the varargs form, the number of names is not known up front, so only a one-field
        // source takes the shortcut. An empty Iterable over a larger source gathers nothing and
        // ends as EMPTY.
        if (names == null || numOfFields() == 0) {
            return EMPTY;
        }

        if (numOfFields() == 1) {
            for (String name : names) {
                FieldMeta field = this.getField(name);
                if (field != null) {
                    return field;
                }
            }

            return EMPTY;
        } else {
            IEditableFieldCollection collection;
            if (numOfFieldGroups() == 1) {
                collection = new FieldGroupMeta(getField(0).groupName());

                for (String name : names) {
                    collection.addField(getField(name));
                }
            } else {
                collection = new FieldGroupMetas();

                for (String name : names) {
                    collection.addField(getField(name));
                }

                if (collection.numOfFieldGroups() == 1 && collection.numOfFields() > 0) {
                    collection = collection.getFieldGroup(collection.getField(0).groupName());
                }
            }

            if (collection != null && collection.numOfFields() != 0) {
                if (collection.numOfFields() == 1) {
                    return collection.getField(0);
                }

                // Same reuse rule as the varargs form.
                if (!isModifiable() && this.equals(collection)) {
                    return this;
                }

                return collection.asUnmodifiable();
            } else {
                return EMPTY;
            }
        }
    }

    /**
     * 以当前字段名称集合的选取指定字段子集合, 生成一个新的字段集合
     *
     * @param excludes 需要排除的字段组
     * @return 返回除去排除字段之后剩余的子集
     */
    default IFieldCollection subsetFieldsExcludes(IFieldCollection excludes) {
        if (numOfFields() == 0) {
            return EMPTY;
        }

        // With nothing to exclude, this itself is returned, modifiable or not, rather than a copy.
        if (excludes == null || excludes.numOfFields() == 0) {
            return this;
        }

        IEditableFieldCollection collection;
        if (numOfFieldGroups() == 1) {
            collection = new FieldGroupMeta(getField(0).groupName());

            for (FieldMeta field : this) {
                // Membership is decided by excludes.containsField(FieldMeta), that is, by its
                // indexOfField(FieldMeta).
                if (!excludes.containsField(field)) {
                    collection.addField(field);
                }
            }
        } else {
            collection = new FieldGroupMetas();

            for (FieldMeta field : this) {
                if (!excludes.containsField(field)) {
                    collection.addField(field);
                }
            }

            if (collection.numOfFieldGroups() == 1 && collection.numOfFields() > 0) {
                collection = collection.getFieldGroup(collection.getField(0).groupName());
            }
        }

        if (collection != null && collection.numOfFields() != 0) {
            if (collection.numOfFields() == 1) {
                return collection.getField(0);
            }

            // Only sizes are compared: equal counts mean nothing was excluded, so an unmodifiable
            // source is reused. Example: source {a, b, c} with excludes {b} gives {a, c}; with
            // excludes {z} it gives this, when this is unmodifiable.
            if (!isModifiable() && collection.numOfFields() == this.numOfFields()) {
                return this;
            }

            return collection.asUnmodifiable();
        } else {
            return EMPTY;
        }
    }

    /**
     * 以当前字段集合和指定字段集合的交集, 生成一个新的字段集合
     *
     * @param collection 指定的字段集合
     * @return 当前字段集和指定字段集合的交集
     */
    default IFieldCollection intersectFields(IFieldCollection collection) {
        if (collection == null || collection.numOfFields() == 0 || numOfFields() == 0) {
            return EMPTY;
        } else {
            // Intersecting with itself returns this directly, modifiable or not.
            if (collection == this) {
                return this;
            } else {
                IEditableFieldCollection container;
                // The container takes this collection's group when it has only one, else the
                // argument's single group. Only when both span several groups is a FieldGroupMetas
                // built and possibly collapsed to one group.
                if (this.numOfFieldGroups() == 1) {
                    container = new FieldGroupMeta(this.getField(0).groupName());

                    for (FieldMeta field : this) {
                        if (collection.containsField(field)) {
                            container.addField(field);
                        }
                    }
                } else if (collection.numOfFieldGroups() == 1) {
                    container = new FieldGroupMeta(collection.getField(0).groupName());

                    for (FieldMeta field : this) {
                        if (collection.containsField(field)) {
                            container.addField(field);
                        }
                    }
                } else {
                    container = new FieldGroupMetas();

                    for (FieldMeta field : this) {
                        if (collection.containsField(field)) {
                            container.addField(field);
                        }
                    }

                    if (container.numOfFieldGroups() == 1 && container.numOfFields() > 0) {
                        container = container.getFieldGroup(container.getField(0).groupName());
                    }
                }

                // A null container can come only from the group collapse and is treated like an
                // empty result.
                if (container == null || container.numOfFields() == 0) {
                    return EMPTY;
                }

                if (container.numOfFields() == 1) {
                    return container.getField(0);
                }

                // Reuse prefers this over the argument when both qualify. Example: an unmodifiable
                // this {a, b} intersected with {a, b, c} keeps two fields, the count of this, so
                // this is returned.
                if (!this.isModifiable() && container.numOfFields() == this.numOfFields()) {
                    return this;
                }

                if (!collection.isModifiable()
                        && container.numOfFields() == collection.numOfFields()) {
                    return collection;
                }

                return container.asUnmodifiable();
            }
        }
    }

    /**
     * 根据名称获取字段的数据类型
     *
     * @param name 字段的名称
     * @return 字段数据类型
     */
    default IFieldType getFieldType(String name) {
        FieldMeta field = getField(name);

        // A missing name yields a null type rather than an exception.
        return field == null ? null : field.type();
    }

    /**
     * 根据名称获取字段的数据类型
     *
     * @param group 字段组名称
     * @param name  字段在字段组内的名称
     * @return 字段数据类型
     */
    default IFieldType getFieldType(String group, String name) {
        FieldMeta field = getField(group, name);

        return field == null ? null : field.type();
    }

    /**
     * 根据字段的索引获取类型
     *
     * @param index 字段的索引
     * @return 字段数据类型
     */
    default IFieldType getFieldType(int index) {
        // There is no guard here: a bad index fails inside getField, and on EMPTY any index throws
        // IndexOutOfBoundsException.
        return getField(index).type();
    }

    /**
     * 判断是否包含指定名称的字段
     *
     * @param name 指定名称
     * @return 如果包含, 则返回真
     */
    default boolean containsField(String name) {
        // Each containment check reduces to the -1 sentinel of the matching indexOfField.
        return indexOfField(name) != -1;
    }

    /**
     * 判断是否包含指定名称和数据类型的字段
     *
     * @param name 指定名称
     * @param type 字段数据类型
     * @return 如果包含, 则返回真
     */
    default boolean containsField(String name, IFieldType type) {
        return indexOfField(name, type) != -1;
    }

    /**
     * 判断是否包含指定名称的字段
     *
     * @param group 字段组名称
     * @param name  字段在字段组内的名称
     * @return 如果包含, 则返回真
     */
    default boolean containsField(String group, String name) {
        return indexOfField(group, name) != -1;
    }

    /**
     * 判断是否包含指定名称和数据类型的字段
     *
     * @param group 字段组名称
     * @param name  字段在字段组内的名称
     * @param type  字段数据类型
     * @return 如果包含, 则返回真
     */
    default boolean containsField(String group, String name, IFieldType type) {
        return indexOfField(group, name, type) != -1;
    }

    /**
     * 判断是否包含指定的字段
     *
     * @param field 指定的字段
     * @return 如果包含, 则返回真
     */
    default boolean containsField(FieldMeta field) {
        return indexOfField(field) != -1;
    }

    /**
     * 以{@link Iterable<FieldGroupMeta>}的形式返回所有的字段组
     *
     * @return 所有字段组的集合
     */
    default Iterable<FieldGroupMeta> getAllFieldGroups() {
        // Each call to iterator() starts a fresh pass over the group names, and each name is
        // resolved through getFieldGroup only when it is reached.
        return () -> new Iterator<FieldGroupMeta>() {
            final Iterator<String> groups = getAllFieldGroupNames().iterator();

            @Override
            public boolean hasNext() {
                return groups.hasNext();
            }

            @Override
            public FieldGroupMeta next() {
                if (groups.hasNext()) {
                    return getFieldGroup(groups.next());
                } else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    /**
     * 以{@link Iterable<String>}的形式获取所有字段元素的名称
     *
     * @return 所有字段元素名称的集合
     */
    default Iterable<String> getAllFieldNames() {
        return () -> {
            // The size is read when iterator() is called, so fields added later are not listed;
            // the names yielded are the fields' fullName values.
            final int num = IFieldCollection.this.numOfFields();

            return new Iterator<String>() {
                int index = 0;

                @Override
                public boolean hasNext() {
                    return index < num;
                }

                @Override
                public String next() {
                    // next() checks the snapshot bound itself and throws NoSuchElementException
                    // past the end.
                    if (index < num) {
                        return getField(index++).fullName();
                    } else {
                        throw new NoSuchElementException();
                    }
                }
            };
        };
    }

    /**
     * 判断两个集合的内容是否相同
     *
     * @param otherFields 字段集合
     * @return 如果相同, 则返回真
     */
    default boolean equals(IFieldCollection otherFields) {
        // This overloads Object.equals rather than overriding it, so hash-based containers and
        // equals(Object) callers do not use it. Fields are compared by position and identity: {a,
        // b} and {b, a} differ, while two empty collections of any types are equal.
        if (otherFields == null) {
            return false;
        }

        if (this == otherFields) {
            return true;
        }

        if (this.numOfFields() == 0 && otherFields.numOfFields() == 0) {
            return true;
        }

        if (this.numOfFields() != otherFields.numOfFields()) {
            return false;
        }

        int l = this.numOfFields();
        for (int fieldIndex = 0; fieldIndex < l; fieldIndex++) {
            if (getField(fieldIndex) != otherFields.getField(fieldIndex)) {
                return false;
            }
        }

        return true;
    }

    @Override
    default Iterator<FieldMeta> iterator() {
        // The iterator is index-based, so any implementation supplying numOfFields and getField
        // iterates in position order. The size is fixed when the iterator is made.
        final int num = IFieldCollection.this.numOfFields();

        return new Iterator<FieldMeta>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < num;
            }

            @Override
            public FieldMeta next() {
                if (index < num) {
                    return getField(index++);
                } else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    /**
     * 返回字段是否可修改
     *
     * @return 字段是否可修改
     */
    default boolean isModifiable() {
        // Collections are unmodifiable unless an implementation overrides this.
        return false;
    }

    /**
     * 根据策略，将字段设置为不可被修改
     *
     * @return 将字段集合本身变为不可被修改的集合
     */
    default IFieldCollection asUnmodifiable() {
        // The default has nothing to lock and returns the collection unchanged.
        return this;
    }
}
