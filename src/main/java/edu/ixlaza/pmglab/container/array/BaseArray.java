package edu.ixlaza.pmglab.container.array;

import com.sun.istack.internal.NotNull;

import edu.ixlaza.pmglab.check.Assert;
import edu.ixlaza.pmglab.container.BiDict;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Pair;
import edu.ixlaza.pmglab.container.VolumeByteSafeOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;

/**
 * .定义的数组对象
 *
 */
public interface BaseArray<T> extends Iterable<T>, RandomAccess, Cloneable, Serializable {
    long serialVersionUID = 1L;

    /**
     * This is the default initial capacity for implementations that use it.
     */
    int DEFAULT_SIZE = 16;

    /**
     * 设置是否对OOV进行数组进行扩容操作
     *
     * @param autoExpansion 是否对OOV进行数组进行扩容操作
     */
    BaseArray<T> setAutoExpansion(boolean autoExpansion);

    /**
     * 是否对OOV进行数组进行扩容操作
     *
     * @return 是否对OOV进行数组进行扩容操作
     */
    boolean isAutoExpansion();

    /**
     * 获取数组的长度
     *
     * @return 数组的长度
     */
    int size();

    /**
     * 判断是否为空
     *
     * @return 为否空数组
     */
    boolean isEmpty();

    /**
     * 获取容量大小
     *
     * @return 容量的大小
     */
    int getCapacity();

    /**
     * 判断是否包含某个元素
     *
     * @param element 待判断的元素
     * @return 是否包含某个元素
     */
    default boolean contains(T element) {
        // Null is matched by identity and any other value by equals, so contains(null) finds null
        // entries without a NullPointerException. The scan is linear.
        if (element == null) {
            for (T value : this) {
                if (value == null) {
                    return true;
                }
            }
        } else {
            for (T value : this) {
                if (element.equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断是否包含数组中的所有元素
     *
     * @param elements 目标Array
     * @return 是否包含数组中的所有元素
     */
    default boolean containsAll(@NotNull T[] elements) {
        for (T e : elements) {
            if (!contains(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否包含数组中的所有元素
     *
     * @param elements 目标Array
     * @return 是否包含数组中的所有元素
     */
    default boolean containsAll(@NotNull BaseArray<T> elements) {
        for (T e : elements) {
            if (!contains(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 返回元素的下标，未找到替返回 -1
     *
     * @param element 待判断元素
     * @return 元素的下标，未找到替返回 -1
     */
    default int indexOf(T element) {
        int index = 0;
        // This is a linear scan from the head that returns the first match, with null handled
        // separately as in contains.
        if (element == null) {
            for (T value : this) {
                if (value == null) {
                    return index;
                }
                index++;
            }
        } else {
            for (T value : this) {
                if (element.equals(value)) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    /**
     * 返回元素的下标，未找到替返回 -1
     *
     * @param elements 待判断元素
     * @return 元素的下标，未找到替返回 -1
     */
    default int[] indexOfAll(@NotNull T[] elements) {
        // Each slot holds the head-first position of the matching element, or -1 if it is absent.
        // Duplicate inputs each get their own lookup.
        int[] indexes = new int[elements.length];

        for (int i = 0; i < elements.length; i++) {
            indexes[i] = indexOf(elements[i]);
        }

        return indexes;
    }

    /**
     * 返回元素的下标，未找到替返回 -1
     *
     * @param elements 待判断元素
     * @return 元素的下标，未找到替返回 -1
     */
    default int[] indexOfAll(@NotNull BaseArray<T> elements) {
        int[] indexes = new int[elements.size()];

        int index = 0;

        for (T element : elements) {
            indexes[index++] = indexOf(element);
        }

        return indexes;
    }

    /**
     * 从尾部开始查找元素，返回其按反向迭代计数的位置，未找到返回 -1
     *
     * @param element 待判断元素
     * @return 按反向迭代计数的位置，未找到返回 -1
     */
    default int lastIndexOf(T element) {
        // The returned position counts steps from the tail, not an index from the head. For
        // example, in [x, y, z], lastIndexOf(z) is 0 and lastIndexOf(x) is 2.
        Iterator<T> lastIterator = lastIterator();
        int index = 0;
        if (element == null) {
            while (lastIterator.hasNext()) {
                T value = lastIterator.next();
                if (value == null) {
                    return index;
                }

                index++;
            }
        } else {
            while (lastIterator.hasNext()) {
                T value = lastIterator.next();
                if (element.equals(value)) {
                    return index;
                }

                index++;
            }
        }

        return -1;
    }

    /**
     * 从尾部开始查找元素，返回其按反向迭代计数的位置，未找到返回 -1
     *
     * @param elements 待判断元素
     * @return 按反向迭代计数的位置，未找到返回 -1
     */
    default int[] lastIndexOfAll(@NotNull T[] elements) {
        int[] indexes = new int[elements.length];

        for (int i = 0; i < elements.length; i++) {
            indexes[i] = lastIndexOf(elements[i]);
        }

        return indexes;
    }

    /**
     * 从尾部开始查找元素，返回其按反向迭代计数的位置，未找到返回 -1
     *
     * @param elements 待判断元素
     * @return 按反向迭代计数的位置，未找到返回 -1
     */
    default int[] lastIndexOfAll(@NotNull BaseArray<T> elements) {
        // Each entry is a tail-counted position, as returned by lastIndexOf.
        int[] indexes = new int[elements.size()];

        int index = 0;

        for (T element : elements) {
            indexes[index++] = lastIndexOf(element);
        }

        return indexes;
    }

    /**
     * 添加元素到尾部
     *
     * @param element 数据元素
     */
    void add(T element);

    /**
     * 添加元素到尾部
     *
     * @param elements 数据数组
     */
    void addAll(@NotNull BaseArray<T> elements);

    /**
     * 添加元素到尾部
     *
     * @param elements 数据数组
     */
    default void addAll(@NotNull T[] elements) {
        addAll(elements, 0, elements.length);
    }

    /**
     * 添加元素到尾部
     */
    default void addAll(@NotNull T[] elements, int offset, int length) {
        // The slice is wrapped in a new Array and then passed to the BaseArray addAll of the
        // implementation.
        addAll(new Array(elements, offset, length));
    }

    /**
     * 删除指定元素
     *
     * @param element 待删除元素
     */
    void remove(T element);

    /**
     * 删除指定元素
     *
     * @param elements 待删除元素
     */
    default void removeAll(@NotNull T[] elements) {
        // Each call to remove handles one element. How many copies it removes is decided by the
        // implementation.
        for (T element : elements) {
            remove(element);
        }
    }

    /**
     * 删除指定元素
     *
     * @param arrays 待删除元素
     */
    default void removeAll(BaseArray<T> arrays) {
        for (T element : arrays) {
            remove(element);
        }
    }

    /**
     * 按照元素位置删除元素
     *
     * @param index 待删除元素下标
     */
    void removeByIndex(int index);

    /**
     * 按照元素位置删除元素
     *
     * @param indexes 待删除元素下标
     */
    void removeByIndexes(int... indexes);

    /**
     * 刷新不再被引用的控间
     */
    void flush();

    /**
     * 弹出第一个元素
     *
     * @return 第一个元素
     */
    T popFirst();

    /**
     * 弹出前k个元素
     *
     * @param topK top k
     * @return 弹出前k个元素
     */
    BaseArray<T> popFirst(int topK);

    /**
     * 弹出最后一个元素
     *
     * @return 弹出最后一个元素
     */
    T popLast();

    /**
     * 弹出最后k个元素
     *
     * @param topK top k
     * @return 弹出最后k个元素
     */
    BaseArray<T> popLast(int topK);

    /**
     * 按照元素位置获取元素
     *
     * @param index 元素位置
     * @return 按照元素位置获取元素
     */
    T get(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    Object get(int... index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    boolean getBoolean(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    byte getByte(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    short getShort(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    int getInt(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    long getLong(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    float getFloat(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    double getDouble(int index);

    /**
     * 按照元素位置获取元素
     *
     * @param index 切片位置
     * @return 按照元素位置获取元素
     */
    String getString(int index);

    /**
     * 设置元素
     *
     * @param index   数组下标
     * @param element 待设置的元素
     */
    void set(int index, T element);

    /**
     * 将字符串数据的key转变为指定类型数据
     *
     * @param value 字符串
     * @return 具体类型的数据
     */
    default T convertString(String value) {
        // The default simply casts the string, and a mismatched T only fails later, when the value
        // is used. Typed subtypes are expected to override this method.
        return (T) value;
    }

    /**
     * 在指定位置插入数据
     *
     * @param index   元素下标
     * @param element 元素
     */
    void insert(int index, T element);

    /**
     * 获取子数组
     *
     * @param fromIndex 起始下标
     * @param toIndex   结束下标
     * @return 子数组
     */
    BaseArray<?> get(int fromIndex, int toIndex);

    /**
     * 清空所有的数据
     */
    void clear();

    /**
     * 关闭
     */
    void close();

    /**
     * 确保容量
     */
    void makeSureCapacity(int minCapacity);

    /**
     * 获取迭代器
     */
    Iterator<T> iterator();

    /**
     * 获取迭代器
     */
    Iterator<T> lastIterator();

    /**
     * 输出string格式
     *
     * @param maxNums 输出最大数量
     * @return string格式
     */
    default String toString(int maxNums) {
        // maxNums is capped at Integer.MAX_VALUE - 2. An empty array prints "[]" even when maxNums
        // is 0, because the size check comes first.
        Assert.valueRange(maxNums, 0, Integer.MAX_VALUE - 2);

        int cacheSize = this.size();
        if (cacheSize == 0) {
            return "[]";
        }
        if (maxNums == 0) {
            return "[...]";
        }

        StringBuilder b = new StringBuilder();
        b.append('[');

        if (maxNums >= cacheSize) {
            for (int i = 0; i < cacheSize; i++) {
                b.append(this.get(i));

                if (i == cacheSize - 1) {
                    b.append(']');
                } else {
                    b.append(", ");
                }
            }
        } else {
            // This loop stops once maxNums elements have been written. For example, with size 5
            // and maxNums 2 the output is "[e0, e1, ...]".
            for (int i = 0; i < cacheSize; i++) {
                b.append(this.get(i));

                if (i + 1 == maxNums) {
                    b.append(", ...]");
                    return b.toString();
                } else {
                    b.append(", ");
                }
            }
        }

        return b.toString();
    }

    /**
     * 复制
     *
     * @return 新的数组
     */
    BaseArray<T> clone();

    /**
     * 转换为数组列表
     *
     * @return 数组列表
     */
    default ArrayList<T> toArrayList() {
        ArrayList<T> lists = new ArrayList<>();

        for (T element : this) {
            lists.add(element);
        }

        return lists;
    }

    /**
     * 转换为HashSet
     *
     * @return HashSet
     */
    default HashSet<T> toHashSet() {
        HashSet<T> sets = new HashSet<>();

        for (T element : this) {
            sets.add(element);
        }

        return sets;
    }

    /**
     * 转换为Set
     *
     * @return Set
     */
    default Set<T> toSet() {
        HashSet<T> sets = new HashSet<>();

        for (T element : this) {
            sets.add(element);
        }

        // The returned set is a read-only view. Duplicates collapse, and iteration order is not
        // kept.
        return Collections.unmodifiableSet(sets);
    }

    /**
     * 数组化
     *
     * @return 数组
     */
    default T[] toArray() {
        // Builds the result array with the runtime component type of the backing cache, so a
        // String-backed array yields a real String[] rather than an Object[] that would fail a
        // later cast. An Object[] cache gets a plain Object[] instead.
        T[] copy = (T[]) (getCacheClass() == Object[].class ? new Object[size()] : (Object[]) java.lang.reflect.Array.newInstance(getCacheClass().getComponentType(), size()));
        int index = 0;

        for (T element : this) {
            copy[index++] = element;
        }

        return copy;
    }

    /**
     * 数组化
     *
     * @return 数组
     */
    default T[] toArray(Class<T[]> tClass) {
        T[] copy = (T[]) java.lang.reflect.Array.newInstance(tClass.getComponentType(), size());
        int index = 0;

        for (T element : this) {
            copy[index++] = element;
        }

        return copy;
    }

    /**
     * 数组化
     *
     * @return 数组
     */
    default T[] toArray(T[] tempArray) {
        // Only the runtime class of tempArray is used. Its contents and length are ignored.
        return toArray((Class<T[]>) tempArray.getClass());
    }

    /**
     * 转换为新的数组结构
     *
     * @return 新的数组结构
     */
    default Object toBaseArray() {
        return toArray();
    }

    /**
     * 转换为新的双字典结构
     *
     * @return 新的双字典结构
     */
    default BiDict<T, Integer> toBiDict() {
        // Builds the dictionary from a copy of the elements, not from the live array.
        return BiDict.of((T[]) toArray());
    }

    /**
     * 移除重复信息
     */
    default void dropDuplicated() {
        HashSet<T> existsElements = new HashSet<>();
        int pointer = 0;

        // Compacts in place: the first occurrence of each element is written to the next free slot
        // (pointer) while the same array is being iterated. Writing is always at or behind the
        // read position, so no unread element is overwritten. HashSet accepts null, so at most one
        // null is kept.
        for (T element : this) {
            if (!existsElements.contains(element)) {
                existsElements.add(element);
                set(pointer++, element);
            }
        }

        // After compaction, the slots from pointer to size()-1 hold leftovers. For example, [a, b,
        // a, c] compacts to [a, b, c, c] with pointer 3, so one popLast removes the trailing copy.
        int popLength = size() - pointer;

        for (int i = 0; i < popLength; i++) {
            popLast();
        }
    }

    default <N> BaseArray<N> apply(@NotNull Function<T, N> function) {
        // For an empty source there is no element to sample, so the result is a generic Array that
        // keeps this array's auto-expansion flag. Otherwise the concrete type is chosen from the
        // mapped first element, which means function is applied to element 0 twice. The result is
        // built by instanceOf(value) with default settings, so its auto-expansion flag is not
        // copied from this array.
        BaseArray<N> out = null;

        if (this.size() == 0) {
            out = new Array<>(this.size(), this.isAutoExpansion());
        } else {
            out = instanceOf(function.apply(this.get(0)));
        }

        for (T element : this) {
            out.add(function.apply(element));
        }

        return out;
    }

    default <N> BaseArray<N> apply(@NotNull Function<T, N> function, @NotNull Class<N[]> outClass) {
        // A null outClass falls back to choosing the type from the first mapped element. Known
        // boxed array classes get the matching primitive-backed container, presized to size() and
        // keeping the auto-expansion flag.
        if (outClass == null) {
            return apply(function);
        } else {
            BaseArray<N> out = null;

            if (Boolean[].class.equals(outClass)) {
                out = (BaseArray<N>) new BooleanArray(this.size(), this.isAutoExpansion());
            } else if (Byte[].class.equals(outClass)) {
                out = (BaseArray<N>) new ByteArray(this.size(), this.isAutoExpansion());
            } else if (Short[].class.equals(outClass)) {
                out = (BaseArray<N>) new ShortArray(this.size(), this.isAutoExpansion());
            } else if (Integer[].class.equals(outClass)) {
                out = (BaseArray<N>) new IntArray(this.size(), this.isAutoExpansion());
            } else if (Long[].class.equals(outClass)) {
                out = (BaseArray<N>) new LongArray(this.size(), this.isAutoExpansion());
            } else if (Float[].class.equals(outClass)) {
                out = (BaseArray<N>) new FloatArray(this.size(), this.isAutoExpansion());
            } else if (Double[].class.equals(outClass)) {
                out = (BaseArray<N>) new DoubleArray(this.size(), this.isAutoExpansion());
            } else if (String[].class.equals(outClass)) {
                out = (BaseArray<N>) new StringArray(this.size(), this.isAutoExpansion());
            } else {
                // The same sampling rule as the one-argument apply is used here, but this path
                // presizes to size() and copies the auto-expansion flag explicitly.
                if (this.size() == 0) {
                    out = new Array<>(this.size(), this.isAutoExpansion());
                } else {
                    out = instanceOf(function.apply(this.get(0)), this.size());
                    out.setAutoExpansion(this.isAutoExpansion());
                }
            }

            for (T element : this) {
                out.add(function.apply(element));
            }

            return out;
        }
    }

    default BaseArray<T> filter(@NotNull Function<T, Boolean> function) {
        // Cloning and then clearing keeps the concrete container type and its settings for the
        // filtered result. A null Boolean returned by function throws NullPointerException when
        // unboxed.
        BaseArray<T> out = this.clone();
        out.clear();
        for (T element : this) {
            if (function.apply(element)) {
                out.add(element);
            }
        }

        return out;
    }

    default T reduce(@NotNull Function<Pair<T, T>, T> function) {
        // The fold starts from the first element. An empty array makes next() fail, and a single
        // element is returned without calling function. The Pair holds (accumulated value, next
        // element).
        Iterator<T> iterator = iterator();
        T currentValue = iterator.next();

        while (iterator.hasNext()) {
            currentValue = function.apply(new Pair<>(currentValue, iterator.next()));
        }

        return currentValue;
    }

    default T lastReduce(@NotNull Function<Pair<T, T>, T> function) {
        // This fold runs from the tail, using the same rules as reduce. The accumulator stays on
        // the left of each Pair.
        Iterator<T> iterator = lastIterator();
        T currentValue = iterator.next();

        while (iterator.hasNext()) {
            currentValue = function.apply(new Pair<>(currentValue, iterator.next()));
        }

        return currentValue;
    }

    default BaseArray<Integer> where(@NotNull Function<T, Boolean> function) {
        // Collects the head-first indexes of the elements that pass the test, in ascending order.
        IntArray result = new IntArray();
        int index = 0;

        for (T element : this) {
            if (function.apply(element)) {
                result.add(index);
            }

            index++;
        }

        return result;
    }

    /**
     * 按比较器排序
     *
     * @param comparator 比较器
     */
    void sort(Comparator<T> comparator);

    /**
     * 排序
     */
    void sort();

    /**
     * 获取缓存类
     *
     * @return 缓存类
     */
    Class<?> getCacheClass();

    /**
     * 获取数据类型
     *
     * @return 数据类型
     */
    ArrayType getArrayType();

    /**
     * 根据当前数据类型进行编码
     * * 占6位，最大表征64类
     *
     * @return 根据当前数据类型进行编码
     */
    default byte[] encode() throws IOException {
        // flush runs before serialization so that unreferenced space is released before the object
        // is written.
        flush();
        final VolumeByteSafeOutputStream vbos = new VolumeByteSafeOutputStream(1024);
        final ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(vbos));

        oos.writeObject(this);
        // Closing the stream pushes the BufferedOutputStream contents into vbos. Without it,
        // size() would miss the buffered tail.
        oos.close();

        // The cache may be larger than the written data, so only the first size() bytes are copied
        // out.
        return Arrays.copyOfRange(vbos.getCache(), 0, vbos.size());
    }

    /**
     * 根据当前数据类型进行编码
     * * 占6位，最大表征64类
     */
    default void encode(OutputStream outputStream) throws IOException {
        outputStream.write(encode());
    }

    /**
     * 对传入数组进行解码
     */
    static BaseArray<?> decode(byte[] compressedInfo) throws IOException, ClassNotFoundException {
        return decode(compressedInfo, 0, compressedInfo.length);
    }

    /**
     * 对传入数组进行解码
     */
    static BaseArray<?> decode(byte[] compressedInfo, int offset, int length) throws IOException, ClassNotFoundException {
        // Only the low 6 bits of the first byte select the concrete decoder, which is why the
        // header comment says at most 64 kinds fit. Any value not listed falls through to the
        // generic Array decoder. The first byte is read at offset in the buffer. An empty
        // buffer throws ArrayIndexOutOfBoundsException here.
        switch (compressedInfo[offset] & 0b00111111) {
            case 0b00000101:
                return BooleanArray.decode(compressedInfo, offset, length);
            case 0b00001101:
                return ByteArray.decode(compressedInfo, offset, length);
            case 0b00010101:
                return ShortArray.decode(compressedInfo, offset, length);
            case 0b00011101:
                return IntArray.decode(compressedInfo, offset, length);
            case 0b00100101:
                return LongArray.decode(compressedInfo, offset, length);
            case 0b00101001:
                return HalfFloatArray.decode(compressedInfo, offset, length);
            case 0b00101101:
                return FloatArray.decode(compressedInfo, offset, length);
            case 0b00110101:
                return DoubleArray.decode(compressedInfo, offset, length);
            case 0b00111101:
                return StringArray.decode(compressedInfo, offset, length);
            default:
                return Array.decode(compressedInfo, offset, length);
        }
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static BooleanArray wrap(@NotNull boolean[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static BooleanArray wrap(@NotNull boolean[] src, int offset, int segment) {
        return BooleanArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static ByteArray wrap(@NotNull byte[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static ByteArray wrap(@NotNull byte[] src, int offset, int segment) {
        return ByteArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static ShortArray wrap(@NotNull short[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static ShortArray wrap(@NotNull short[] src, int offset, int segment) {
        return ShortArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static IntArray wrap(@NotNull int[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static IntArray wrap(@NotNull int[] src, int offset, int segment) {
        return IntArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static LongArray wrap(@NotNull long[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static LongArray wrap(@NotNull long[] src, int offset, int segment) {
        return LongArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static FloatArray wrap(@NotNull float[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static FloatArray wrap(@NotNull float[] src, int offset, int segment) {
        return FloatArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static DoubleArray wrap(@NotNull double[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static DoubleArray wrap(@NotNull double[] src, int offset, int segment) {
        return DoubleArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static StringArray wrap(@NotNull String[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static StringArray wrap(@NotNull String[] src, int offset, int segment) {
        return StringArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @return array
     */
    static FileArray wrap(@NotNull File[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static FileArray wrap(@NotNull File[] src, int offset, int segment) {
        return FileArray.wrap(src, offset, segment);
    }

    /**
     * wrap an array into array
     *
     * @param src src array
     * @param <T> element type
     * @return array
     */
    static <T> Array<T> wrap(@NotNull T[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * wrap an array into array
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @param <T>     element type
     * @return array
     */
    static <T> Array<T> wrap(@NotNull T[] src, int offset, int segment) {
        return Array.wrap(src, offset, segment);
    }


    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static BooleanArray of(@NotNull boolean[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static BooleanArray of(@NotNull boolean[] src, int offset, int segment) {
        return new BooleanArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static ByteArray of(@NotNull byte[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static ByteArray of(@NotNull byte[] src, int offset, int segment) {
        return new ByteArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static ShortArray of(@NotNull short[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static ShortArray of(@NotNull short[] src, int offset, int segment) {
        return new ShortArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static IntArray of(@NotNull int[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static IntArray of(@NotNull int[] src, int offset, int segment) {
        return new IntArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static LongArray of(@NotNull long[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static LongArray of(@NotNull long[] src, int offset, int segment) {
        return new LongArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static FloatArray of(@NotNull float[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static FloatArray of(@NotNull float[] src, int offset, int segment) {
        return new FloatArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static DoubleArray of(@NotNull double[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static DoubleArray of(@NotNull double[] src, int offset, int segment) {
        return new DoubleArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static StringArray of(@NotNull String[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static StringArray of(@NotNull String[] src, int offset, int segment) {
        return new StringArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @return array
     */
    static FileArray of(@NotNull File[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @return array
     */
    static FileArray of(@NotNull File[] src, int offset, int segment) {
        return new FileArray(src, offset, segment);
    }

    /**
     * create an array from src
     *
     * @param src src array
     * @param <T> element type
     * @return array
     */
    static <T> Array<T> of(@NotNull T[] src) {
        return of(src, 0, src.length);
    }

    /**
     * create an array from src
     *
     * @param src     src array
     * @param offset  offset
     * @param segment segment length
     * @param <T>     element type
     * @return array
     */
    static <T> Array<T> of(@NotNull T[] src, int offset, int segment) {
        return new Array<>(src, offset, segment);
    }

    /**
     * instantiation
     *
     * @param value src value
     * @param <T>   element type
     * @return empty BaseArray matching the type of value
     */
    static <T> BaseArray instanceOf(T value) {
        // Picks an empty container by the runtime type of a sample value. Null and unlisted types
        // get the generic Array.
        if (value instanceof Boolean) {
            return new BooleanArray();
        } else if (value instanceof Byte) {
            return new ByteArray();
        } else if (value instanceof Short) {
            return new ShortArray();
        } else if (value instanceof Integer) {
            return new IntArray();
        } else if (value instanceof Long) {
            return new LongArray();
        } else if (value instanceof Float) {
            return new FloatArray();
        } else if (value instanceof Double) {
            return new DoubleArray();
        } else if (value instanceof String) {
            return new StringArray();
        } else if (value instanceof File) {
            return new FileArray();
        } else {
            return new Array<>();
        }
    }

    /**
     * instantiation
     *
     * @param value src value
     * @param <T>   element type
     * @return empty BaseArray matching the type of value
     */
    static <T> BaseArray instanceOf(T value, int size) {
        // Works like instanceOf(value), but passes size through as the initial capacity.
        if (value instanceof Boolean) {
            return new BooleanArray(size);
        } else if (value instanceof Byte) {
            return new ByteArray(size);
        } else if (value instanceof Short) {
            return new ShortArray(size);
        } else if (value instanceof Integer) {
            return new IntArray(size);
        } else if (value instanceof Long) {
            return new LongArray(size);
        } else if (value instanceof Float) {
            return new FloatArray(size);
        } else if (value instanceof Double) {
            return new DoubleArray(size);
        } else if (value instanceof String) {
            return new StringArray(size);
        } else if (value instanceof File) {
            return new FileArray(size);
        } else {
            return new Array<>(size);
        }
    }

    default BaseArray<?> asType(ArrayType newType) {
        // Converting to the same type returns a clone, never this array itself. A Default
        // (generic) source can only take this branch; converting it to any other type throws.
        if (this.getArrayType().equals(newType)) {
            return this.clone();
        } else if (this.getArrayType().equals(ArrayType.Default)) {
            throw new UnsupportedOperationException("undefined convert from " + this.getArrayType() + " to " + newType);
        } else {
            BaseArray newColumn;

            if (this.getArrayType().equals(ArrayType.StringArray)) {
                switch (newType) {
                    case Default:
                        newColumn = new Array<>(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);

                            // For a String source, null or the StringArray default value maps to
                            // the target type's default value. Every other value goes through the
                            // typed getter at the same index.
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.Default.getDefaultValue());
                            } else {
                                newColumn.add(value);
                            }
                        }
                        break;
                    case BooleanArray:
                        newColumn = new BooleanArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.BooleanArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getBoolean(i));
                            }
                        }
                        break;
                    case ByteArray:
                        newColumn = new ByteArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.ByteArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getByte(i));
                            }
                        }
                        break;
                    case ShortArray:
                        newColumn = new ShortArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.ShortArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getShort(i));
                            }
                        }
                        break;
                    case IntArray:
                        newColumn = new IntArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.IntArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getInt(i));
                            }
                        }
                        break;
                    case LongArray:
                        newColumn = new LongArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.LongArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getLong(i));
                            }
                        }
                        break;
                    case HalfFloatArray:
                        newColumn = new HalfFloatArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.HalfFloatArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getFloat(i));
                            }
                        }
                        break;
                    case FloatArray:
                        newColumn = new FloatArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.FloatArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getFloat(i));
                            }
                        }
                        break;
                    case DoubleArray:
                        newColumn = new DoubleArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.DoubleArray.getDefaultValue());
                            } else {
                                newColumn.add(this.getDouble(i));
                            }
                        }
                        break;
                    case FileArray:
                        newColumn = new FileArray(this.size());
                        for (int l = this.size(), i = 0; i < l; i++) {
                            T value = this.get(i);
                            if (value == null || ArrayType.StringArray.getDefaultValue().equals(value)) {
                                newColumn.add(ArrayType.FileArray.getDefaultValue());
                            } else {
                                // File conversion is built from the string form of the element.
                                // Null or default entries become the FileArray default value
                                // instead.
                                newColumn.add(new File(this.getString(i)));
                            }
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("undefined convert from " + this.getArrayType() + " to " + newType);
                }
            } else {
                // A File source converts only to StringArray, through getFilePath, and returns
                // early. Every other target throws.
                if (this.getArrayType().equals(ArrayType.FileArray)) {
                    if (newType.equals(ArrayType.StringArray)) {
                        newColumn = new StringArray(this.size());

                        for (T value : this) {
                            newColumn.add(((File) value).getFilePath());
                        }
                        return newColumn;
                    } else {
                        throw new UnsupportedOperationException("undefined convert from " + this.getArrayType() + " to " + newType);
                    }
                } else {
                    if (this.getArrayType().equals(ArrayType.BooleanArray)) {
                        switch (newType) {
                            // A Boolean source has no default-value mapping, so every element goes
                            // through the typed getter. Converting Boolean to FileArray throws.
                            case Default:
                                newColumn = new Array<>(this.size());

                                for (T value : this) {
                                    newColumn.add(value);
                                }
                                break;
                            case ByteArray:
                                newColumn = new ByteArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getByte(i));
                                }
                                break;
                            case ShortArray:
                                newColumn = new ShortArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getShort(i));
                                }
                                break;
                            case IntArray:
                                newColumn = new IntArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getInt(i));
                                }
                                break;
                            case LongArray:
                                newColumn = new LongArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getLong(i));
                                }
                                break;
                            case HalfFloatArray:
                                newColumn = new HalfFloatArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getFloat(i));
                                }
                                break;
                            case FloatArray:
                                newColumn = new FloatArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getFloat(i));
                                }
                                break;
                            case DoubleArray:
                                newColumn = new DoubleArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getDouble(i));
                                }
                                break;
                            case StringArray:
                                newColumn = new StringArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getString(i));
                                }
                                break;
                            default:
                                throw new UnsupportedOperationException("undefined convert from " + this.getArrayType() + " to " + newType);
                        }
                    } else {
                        switch (newType) {
                            case Default:
                                // Only the Default target copies the elements as they are, apart
                                // from the default-value rewrite. FileArray is not a listed target
                                // here and so throws.
                                newColumn = new Array<>(this.size());

                                for (T value : this) {
                                    // For the remaining numeric types, an element equal to the
                                    // source type's default value is rewritten to the target
                                    // type's default value rather than converted numerically. This
                                    // keeps a "missing" marker recognisable after conversion.
                                    if (this.getArrayType().getDefaultValue().equals(value)) {
                                        newColumn.add(ArrayType.Default.getDefaultValue());
                                    } else {
                                        newColumn.add(value);
                                    }
                                }
                                break;
                            case BooleanArray:
                                newColumn = new BooleanArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    newColumn.add(this.getBoolean(i));
                                }
                                break;
                            case ByteArray:
                                newColumn = new ByteArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.ByteArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getByte(i));
                                    }
                                }
                                break;
                            case ShortArray:
                                newColumn = new ShortArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.ShortArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getShort(i));
                                    }
                                }
                                break;
                            case IntArray:
                                newColumn = new IntArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.IntArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getInt(i));
                                    }
                                }
                                break;
                            case LongArray:
                                newColumn = new LongArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.LongArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getLong(i));
                                    }
                                }
                                break;
                            case HalfFloatArray:
                                newColumn = new HalfFloatArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.HalfFloatArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getFloat(i));
                                    }
                                }
                                break;
                            case FloatArray:
                                newColumn = new FloatArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.FloatArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getFloat(i));
                                    }
                                }
                                break;
                            case DoubleArray:
                                newColumn = new DoubleArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.DoubleArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getDouble(i));
                                    }
                                }
                                break;
                            case StringArray:
                                newColumn = new StringArray(this.size());
                                for (int l = this.size(), i = 0; i < l; i++) {
                                    if (this.getArrayType().getDefaultValue().equals(this.get(i))) {
                                        newColumn.add(ArrayType.StringArray.getDefaultValue());
                                    } else {
                                        newColumn.add(this.getString(i));
                                    }
                                }
                                break;
                            default:
                                throw new UnsupportedOperationException("undefined convert from " + this.getArrayType() + " to " + newType);
                        }
                    }
                }
            }

            return newColumn;
        }
    }
}
