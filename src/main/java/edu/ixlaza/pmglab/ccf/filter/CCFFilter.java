/*
 * Finds the next record pointer in a CCF file that passes a set of pointer filters and record
 * filters, on top of a CCFReader that the instance opens and closes. Filters accumulate in two
 * lists, either added directly or copied from a Builder. The Builder also carries a pointer range,
 * which the constructor applies to the reader as its limit. Each filter() call starts at the
 * reader's current pointer, runs search(), then moves the reader according to the found or
 * not-found action, so repeated calls with MOVE_NEXT walk through every match in order. All
 * filters combine with AND, and the first rejecting filter ends the checks for that pointer.
 */
package edu.ixlaza.pmglab.ccf.filter;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.toolkit.filter.ILongFilter;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.pointer.Pointer;

import java.io.IOException;
import java.util.Iterator;

public class CCFFilter {
    /**
     * 文件的reader
     */
    protected final CCFReader reader;

    /**
     * 单条记录只读取一次
     */
    protected final BoxRecord record;

    /**
     * 自定义的过滤条件
     */
    protected final List<ILongFilter> pointers = new List<>();

    /**
     * 自定义的过滤条件
     */
    protected final List<IFilter<BoxRecord>> records = new List<>();

    /**
     * 构造函数
     *
     * @param option 读取器配置
     * @throws IOException 打开读取器失败时抛出
     */
    public CCFFilter(IReaderOption<?> option) throws IOException {
        this.reader = new CCFReader(option);
        // One BoxRecord is taken from the reader and reused; every read in search() overwrites
        // this same object, which the record filters then inspect.
        this.record = reader.getRecord();
    }

    /**
     * The Builder's filters are added to this instance's own lists, so clearing the Builder's
     * lists later leaves these untouched. The reader is limited to the Builder's pointer range
     * before the record is obtained.
     */
    protected CCFFilter(Builder options) throws IOException {
        this.reader = new CCFReader(options.option);
        this.pointers.addAll(options.pointers);
        this.records.addAll(options.records);
        this.reader.limit(options.getPointerRange());
        this.record = reader.getRecord();
    }

    /**
     * 限制读取的范围为区间[start, end)
     *
     * @param start 读取范围的起点
     * @param end   读取范围的终点
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter limit(long start, long end) {
        this.reader.limit(start, end);
        return this;
    }

    /**
     * 限制读取的范围为区间[start, end)
     *
     * @param interval 读取范围的上下限
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter limit(LongInterval interval) {
        this.reader.limit(interval);
        return this;
    }

    /**
     * 取消读取范围限制，与{@link #limit(long, long)}、{@link #limit(LongInterval)}方法相反，用于恢复默认的读取范围（即分块的区间）。
     *
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter clearLimit() {
        this.reader.clearLimit();
        return this;
    }

    /**
     * 添加自定义的用于过滤记录的过滤器（指针过滤器）
     *
     * @param filter 指针过滤器
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter addPointerFilter(ILongFilter filter) throws IOException {
        // Null filters are ignored rather than stored, so the lists never hold null and search()
        // calls each filter without a null check.
        if (filter != null) {
            pointers.add(filter);
        }

        return this;
    }

    /**
     * 获取当前用于过滤记录指针的过滤器列表
     *
     * @return 当前添加的指针过滤器
     */
    public List<ILongFilter> getPointerFilters() {
        return pointers.asUnmodifiable();
    }

    /**
     * 移除所有的指针过滤器
     *
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter clearPointerFilters() {
        this.pointers.clear();
        return this;
    }

    /**
     * 添加自定义的用于过滤记录的过滤器（记录过滤器）
     *
     * @param filter 记录过滤器
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter addRecordFilter(IFilter<BoxRecord> filter) {
        if (filter != null) {
            this.records.add(filter);
        }

        return this;
    }

    /**
     * 添加自定义的用于过滤具体某个字段值的过滤器
     *
     * @param field 字段名
     * @param filter 字段值过滤器
     * @return 当前读取器自身，用于方法链式调用
     */
    public <V extends Box<?, ?>> CCFFilter addValueFilter(String field, IFilter<V> filter) {
        // The field name is resolved once here, not once per record. The lambda captures the
        // resulting FieldMeta, and the cast to V is unchecked, so a type mismatch only shows up
        // when the caller's filter uses the box.
        FieldMeta fieldMeta = this.reader.getField(field);
        if (filter != null) {
            this.records.add((BoxRecord recorder) -> {
                Box<?, ?> box = recorder.getBox(fieldMeta);
                return filter.filter((V) box);
            });
        }

        return this;
    }

    /**
     * 添加自定义的用于过滤具体某个字段值的过滤器
     *
     * @param field 字段
     * @param filter 字段值过滤器
     * @return 当前读取器自身，用于方法链式调用
     */
    public <V extends Box<?, ?>> CCFFilter addValueFilter(FieldMeta field, IFilter<V> filter) {
        // Same wrapping as the name-based overload, but using the given FieldMeta directly without
        // a lookup.
        if (filter != null) {
            this.records.add((BoxRecord recorder) -> {
                Box<?, ?> box = recorder.getBox(field);
                return filter.filter((V) box);
            });
        }
        return this;
    }

    /**
     * 获取当前用于过滤记录的过滤器（不包括指针过滤器）
     *
     * @return 当前添加的记录过滤器
     */
    public List<IFilter<BoxRecord>> getRecordFilters() {
        return this.records.asUnmodifiable();
    }

    /**
     * 移除所有的记录过滤器
     *
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter clearRecordFilters() {
        this.records.clear();
        return this;
    }

    /**
     * 移动读取器的当前指针
     *
     * @param pointer 目标指针
     * @return 当前读取器自身，用于方法链式调用
     * @throws IOException 移动指针失败时抛出
     */
    public CCFFilter seek(long pointer) throws IOException {
        this.reader.seek(pointer);
        return this;
    }

    /**
     * 读取器的当前指针
     *
     * @return 返回的是下一条将读取的记录的指针，而不是当前记录的指针。
     */
    public long tell() {
        return this.reader.tell();
    }

    /**
     * 过滤的结果。如果找到结果，那么指针停留在下一条记录；如果没找到，那么指针停留在末尾
     *
     * @return 找到的记录指针，没找到时为 -1
     * @throws IOException 读取失败时抛出
     */
    public long filter() throws IOException {
        return this.filter(FoundAction.MOVE_NEXT, NotFoundAction.MOVE_END);
    }

    /**
     * 过滤的结果
     *
     * @param foundAction 如果找到了结果，指针将移动的位置
     * @param notFoundAction 如果没找到结果，指针将移动的位置
     * @return 找到的记录指针，没找到时为 -1
     * @throws IOException 读取失败时抛出
     */
    public long filter(FoundAction foundAction, NotFoundAction notFoundAction) throws IOException {
        // Null actions are rejected before anything is read or moved, so on this error the reader
        // position is unchanged.
        if (foundAction == null || notFoundAction == null) {
            throw new NullPointerException();
        }
        // The start pointer is remembered because search() moves the reader whenever it reads
        // records, and KEEP must return to it.
        long mark = this.reader.tell();
        long result = this.search();

        // With MOVE_TO_TRY the reader stays where search() left it. That is after the last record
        // read when record filters ran. It is unchanged when only pointer filters ran, when
        // nothing remained, or when every pointer was rejected before any read.
        if (result == -1) {
            if (notFoundAction == NotFoundAction.KEEP) {
                this.reader.seek(mark);
            } else if (notFoundAction == NotFoundAction.MOVE_END) {
                this.reader.seek(Long.MAX_VALUE);
            } else if (notFoundAction == NotFoundAction.MOVE_TO_TRY) {
                // 指针停留在搜索结束的位置
            } else {
                // Reached only for a constant not handled above, which is rejected like a null
                // action.
                throw new NullPointerException();
            }
        } else {
            if (foundAction == FoundAction.KEEP) {
                this.reader.seek(mark);
            } else if (foundAction == FoundAction.MOVE_TO) {
                this.reader.seek(result);
            } else if (foundAction == FoundAction.MOVE_NEXT) {
                // MOVE_NEXT places the reader just after the match, so the next filter() call
                // resumes at result + 1 and cannot return the same pointer twice.
                this.reader.seek(result + 1);
            } else if (foundAction == FoundAction.MOVE_END) {
                this.reader.seek(Long.MAX_VALUE);
            } else {
                throw new NullPointerException();
            }
        }
        return result;
    }

    private long search() throws IOException {
        // With nothing left to read, the search fails at once and the reader is not touched.
        if (this.reader.remaining() == 0) {
            return -1;
        }

        // 没有过滤器条件：直接返回指针
        if (pointers.size() == 0 && records.size() == 0) {
            // With no filters the current pointer is the match and no record is read, so the
            // default MOVE_NEXT just advances by one.
            return this.reader.tell();
        }

        // Only record filters: records are read in order, each read advances the reader, and the
        // loop ends when read returns false.
        if (pointers.size() == 0) {
            // 只过滤记录
            Label1: while (this.reader.read(this.record)) {
                for (IFilter<BoxRecord> filter : this.records) {
                    if (!filter.filter(this.record)) {
                        continue Label1;
                    }
                }

                // read() has already moved past the matching record, so its pointer is tell() - 1.
                // For example, reading from 10, record 10 fails and record 11 passes; tell() is
                // then 12, so 11 is returned.
                return this.reader.tell() - 1;
            }
        } else {
            if (records.size() == 0) {
                // 只过滤记录指针
                long pointer = this.reader.tell();
                // Only pointer filters: candidate pointers are tested as plain numbers up to the
                // end of the reader's available range, without reading records or moving the
                // reader. For example, from tell() 5 with a filter accepting only 7, pointers 5
                // and 6 are skipped and 7 is returned.
                Label2: while (pointer < this.reader.available().end()) {
                    for (ILongFilter filter : pointers) {
                        if (!filter.filter(pointer)) {
                            // The increment must happen before continue; otherwise the same
                            // rejected pointer would be tested again forever.
                            pointer++;
                            continue Label2;
                        }
                    }

                    return pointer;
                }
            } else {
                // 过滤记录和记录指针
                long pointer = this.reader.tell();
                // Pointer filters run first, so a record whose pointer is rejected is never read;
                // only pointers that pass them cost a seek and a read.
                Label3: while (pointer < this.reader.available().end()) {
                    for (ILongFilter filter : pointers) {
                        if (!filter.filter(pointer)) {
                            pointer++;
                            continue Label3;
                        }
                    }

                    // The explicit seek is needed because pointers skipped by the pointer filters
                    // were never read, so the reader may be behind the candidate pointer.
                    this.reader.seek(pointer);
                    this.reader.read(this.record);

                    for (IFilter<BoxRecord> filter : this.records) {
                        if (!filter.filter(this.record)) {
                            // A record rejection also advances the candidate. The reader now sits
                            // one past this record, and the next candidate that passes the pointer
                            // filters is sought again explicitly.
                            pointer++;
                            continue Label3;
                        }
                    }

                    return pointer;
                }
            }
        }

        // Reached when the records ran out or every candidate in the available range was rejected.
        return -1;
    }

    /**
     * 清空
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter clear() {
        // Clears the limit and both filter lists but keeps the reader open and leaves its fields
        // unchanged, so the same instance can be set up again and reused.
        this.reader.clearLimit();
        this.pointers.clear();
        this.records.clear();
        return this;
    }

    /**
     * 关闭
     * @return 当前读取器自身，用于方法链式调用
     */
    public CCFFilter close() throws IOException {
        // Performs the same reset as clear() and then closes the reader, so any later read or seek
        // goes to a closed reader.
        this.reader.clearLimit();
        this.pointers.clear();
        this.records.clear();
        this.reader.close();
        return this;
    }

    /**
     * Collects fields, a pointer range and filters before any reader exists. Field calls are
     * applied straight to the given option object, so they change that object for other users too.
     * The range and filters stay here until build() copies them into a new CCFFilter.
     */
    public static class Builder {
        protected final List<ILongFilter> pointers = new List<>();
        protected final List<IFilter<BoxRecord>> records = new List<>();
        protected final Pointer pointer;
        protected final IReaderOption<?> option;

        /**
         * 构造函数
         *
         * @param option 读取器配置
         */
        public Builder(IReaderOption<?> option) {
            this.option = option;
            // The Pointer is created from the option's record count and only tracks the range; no
            // file is opened until build().
            this.pointer = new Pointer(this.option.numOfRecords());
        }

        public Builder clearFields() {
            this.option.clearFields();
            return this;
        }

        /**
         * 读取所有字段
         *
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addAllFields() {
            this.option.addAllFields();
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param field 字段名
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addField(String field) {
            this.option.addField(field);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param field 字段
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addField(FieldMeta field) {
            this.option.addField(field);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param fields 字段名
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addFields(String... fields) {
            this.option.addFields(fields);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param fields 字段集合
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addFields(IFieldCollection fields) {
            this.option.addFields(fields);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param fields 字段
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addFields(FieldMeta... fields) {
            this.option.addFields(fields);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param fields 字段名
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addFields(Iterable<String> fields) {
            this.option.addFields(fields);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param fieldGroup 字段组名
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addFieldGroup(String fieldGroup) {
            this.option.addFieldGroup(fieldGroup);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param fieldGroups 字段组名
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addFieldGroups(String... fieldGroups) {
            this.option.addFieldGroups(fieldGroups);
            return this;
        }

        /**
         * 添加目标字段
         *
         * @param fieldGroups 字段组名
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addFieldGroups(Iterable<String> fieldGroups) {
            this.option.addFieldGroups(fieldGroups);
            return this;
        }

        /**
         * 获取当前的目标字段
         *
         * @return 当前的目标字段
         */
        public IFieldCollection getAllFields() {
            return this.option.getAllFields();
        }

        /**
         * 获取字段数量
         *
         * @return 字段数量
         */
        public int numOfFields() {
            return this.option.numOfFields();
        }

        /**
         * 获取字段组数量
         *
         * @return 字段组数量
         */
        public int numOfFieldGroups() {
            return this.option.numOfFieldGroups();
        }

        /**
         * 限制读取的范围为区间[start, end)
         * @param start 读取范围的起点
         * @param end   读取范围的终点
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder limit(long start, long end) {
            this.pointer.limit(start, end);
            return this;
        }

        /**
         * 限制读取的范围为区间[start, end)
         * @param interval 读取范围的上下限
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder limit(LongInterval interval) {
            this.pointer.limit(interval);
            return this;
        }

        /**
         * 取消读取范围限制，与{@link #limit(long, long)}、{@link #limit(LongInterval)}方法相反，
         * 用于恢复默认的读取范围（即分块的区间）。
         *
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder clearLimit() {
            this.pointer.clearLimit();
            return this;
        }

        /**
         * 添加自定义的用于过滤记录的过滤器（指针过滤器）
         *
         * @param filter 指针过滤器
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addPointerFilter(ILongFilter filter) throws IOException {
            if (filter != null) {
                this.pointers.add(filter);
            }
            return this;
        }

        /**
         * 获取当前添加的指针过滤器
         *
         * @return 当前添加的指针过滤器
         */
        public List<ILongFilter> getPointers() {
            return this.pointers.asUnmodifiable();
        }

        /**
         * 清空所有的指针过滤器
         *
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder clearPointerFilters() {
            this.pointers.clear();
            return this;
        }

        /**
         * 添加自定义的用于过滤记录的过滤器（记录过滤器）
         *
         * @param filter 记录过滤器
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder addRecordFilter(IFilter<BoxRecord> filter) {
            if (filter != null) {
                this.records.add(filter);
            }
            return this;
        }

        /**
         * 添加自定义的用于过滤具体某个字段值的过滤器
         *
         * @param field 字段名
         * @param filter 字段值过滤器
         * @return 当前读取器自身，用于方法链式调用
         */
        public <V extends Box<?, ?>> Builder addValueFilter(String field, IFilter<V> filter) {
            // Unlike the CCFFilter overload, the name is resolved against the option, since no
            // reader exists yet.
            FieldMeta fieldMeta = this.option.getField(field);
            if (filter != null) {
                this.records.add((BoxRecord recorder) -> {
                    Box<?, ?> box = recorder.getBox(fieldMeta);
                    return filter.filter((V) box);
                });
            }
            return this;
        }

        /**
         * 添加自定义的用于过滤具体某个字段值的过滤器
         *
         * @param field 字段
         * @param filter 字段值过滤器
         * @return 当前读取器自身，用于方法链式调用
         */
        public <V extends Box<?, ?>> Builder addValueFilter(FieldMeta field, IFilter<V> filter) {
            if (filter != null) {
                this.records.add((BoxRecord recorder) -> {
                    Box<?, ?> box = recorder.getBox(field);
                    return filter.filter((V) box);
                });
            }
            return this;
        }

        /**
         * 获取当前用于过滤记录的过滤器（不包括指针过滤器）
         *
         * @return 当前添加的记录过滤器
         */
        public List<IFilter<BoxRecord>> getRecordFilters() {
            return this.records.asUnmodifiable();
        }

        /**
         * 清空所有的记录过滤器
         *
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder clearRecordFilters() {
            this.records.clear();
            return this;
        }

        /**
         * 清空
         *
         * @return 当前读取器自身，用于方法链式调用
         */
        public Builder clear() {
            // Resets the range and both filter lists, but not the fields already added to the
            // option.
            this.pointer.clearLimit();
            this.pointers.clear();
            this.records.clear();
            return this;
        }

        /**
         * 获取记录指针的范围
         *
         * @return 当前添加的记录指针的范围
         */
        public LongInterval getPointerRange() {
            return this.pointer.available();
        }

        /**
         * 获取当前的配置
         *
         * @return 配置
         */
        public IReaderOption<?> getOption() {
            return this.option;
        }

        /**
         * 当前配置是否为空
         *
         * @return 布尔值
         */
        public boolean isEmpty() {
            // A set range counts as non-empty even with no filters, because it still restricts
            // which pointers the built filter reads.
            if (this.pointer.isLimited()) {
                return false;
            }

            if (this.records.size() > 0) {
                return false;
            }

            if (this.pointers.size() > 0) {
                return false;
            }

            return true;
        }

        /**
         * 构造
         *
         * @return 读取器
         * @throws IOException 打开读取器失败时抛出
         */
        public CCFFilter build() throws IOException {
            // Each call opens a new reader through the constructor, so building twice gives two
            // filters that each have their own reader over the same option.
            return new CCFFilter(this);
        }
    }
}
