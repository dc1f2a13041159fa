/*
 * Reads records from a CCF table through a Pointer that holds the current record index and the
 * allowed range. The constructor builds one CCFFieldGroupDecoder per field group of the selected
 * fields, all sharing one Decompressor. Each read asks the decoders to fill a record at
 * pointer.tell() and then advances the pointer. part splits the range into new readers built from
 * the same unmodifiable option and closes this one. close is guarded so it runs once.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.pointer.Pointer;
import edu.ixlaza.pmglab.io.file.LiveFile;

import gnu.trove.map.hash.THashMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class CCFReader implements Closeable, AutoCloseable, IFieldCollection {
    final IReaderOption<?> option;

    final IFieldCollection fields;
    /**
     * Maps a field group name to its decoder; the keys are the group names of the selected fields.
     */
    final Map<String, CCFFieldGroupDecoder> readers = new THashMap<>();
    final Decompressor decompressor;
    /**
     * Template whose keys set the layout of the records that read() and getRecord() hand out.
     */
    final BoxRecord record;
    final Pointer pointer;

    private volatile boolean closed = false;

    /**
     * 初始化一个CCF读取器
     */
    public CCFReader(String input) throws IOException {
        this(new ReaderOption(new CCFTable(input)).addAllFields());
    }

    /**
     * 初始化一个CCF读取器
     */
    public CCFReader(File input) throws IOException {
        this(new ReaderOption(new CCFTable(input)).addAllFields());
    }

    /**
     * 初始化一个CCF读取器
     */
    public CCFReader(LiveFile input) throws IOException {
        this(new ReaderOption(new CCFTable(input)).addAllFields());
    }


    /**
     * 根据CCF表来初始化CCF读取器
     */
    public CCFReader(CCFTable input) throws IOException {
        this(new ReaderOption(input).addAllFields());
    }

    /**
     * 初始化一个CCF读取器
     */
    public CCFReader(IReaderOption<?> options) throws IOException {
        this(options, null);
    }

    /**
     * A null pointer means the whole table, [0, numOfRecords); part passes each sub-range's
     * pointer instead.
     */
    private CCFReader(IReaderOption<?> options, Pointer pointer) throws IOException {
        // 构建 ReaderOption 不可变对象，供分区时创建新的读取器使用
        option = options.asUnmodifiable();

        // Each reader builds its own Decompressor, shared only by its own group decoders; readers
        // made by part each build another.
        decompressor = new Decompressor(options.getTable());

        fields = option.getAllFields();
        for (String group : fields.getAllFieldGroupNames()) {
            readers.put(group, new CCFFieldGroupDecoder(options.getTable().getFieldGroupBlocks(group), fields.getFieldGroup(group), decompressor));
        }
        record = new BoxRecord(fields);
        this.pointer = pointer == null ? new Pointer(option.numOfRecords()) : pointer;
    }

    public CCFTable getTable() {
        return option.getTable();
    }

    /**
     * 获取reader构建使用的option
     *
     * @return option对象
     */
    public IReaderOption<?> getReaderOption() {
        return option;
    }

    /**
     * 从读取器中获取1行记录(读取指针增加1)， 使用该方法无需构建 record 对象
     *
     * @return 读取的记录对象，返回null则说明引导器中没有数据了
     */
    public IRecord read() throws IOException {
        if (closed) {
            throw new IllegalStateException("IO Stream closed");
        }
        if (hasNext()) {
            // A new Record is made on each call, so a returned record is never overwritten by
            // later reads; every group decoder fills it.
            IRecord record = new Record(this.record.keys());
            for (CCFFieldGroupDecoder reader : readers.values()) {
                reader.read(this.pointer.tell(), record);
            }
            // The pointer moves only after all groups are read, so each group sees the same record
            // index.
            this.pointer.next();
            return record;
        }
        return null;
    }

    /**
     * 从读取器中读取1行记录(读取指针增加1)
     *
     * @param record 需要将结果填入的record对象
     * @return 返回true则说明读取成功，返回false说明没有成功读取
     */
    public boolean read(final IRecord record) throws IOException {
        if (closed) {
            throw new IllegalStateException("IO Stream closed");
        }
        if (hasNext()) {
            for (String group : fields.getAllFieldGroupNames()) {
                // Groups missing from the caller's record are skipped, so their blocks are not
                // decompressed.
                if (record.containsGroup(group)) {
                    readers.get(group).read(this.pointer.tell(), record);
                }
            }

            this.pointer.next();

            return true;
        }
        return false;
    }

    /**
     * 获取 Record 属性
     *
     * @return 与读取器字段一致的新 BoxRecord 对象
     */
    public BoxRecord getRecord() {
        return new BoxRecord(record.keys());
    }

    /**
     * @return 获取引导器的可读范围
     */
    public LongInterval available() {
        return pointer.available();
    }


    /**
     * 获取当前引导器的读取范围
     *
     * @return release struct
     */
    public Pointer getPointer() {
        // A clone is returned, so moving it does not move this reader.
        return pointer.clone();
    }

    /**
     * 获取引导器当前位置
     *
     * @return 返回引导器当前位置
     */
    public long tell() {
        return pointer.tell();
    }

    /**
     * 是否存在可读取数据(位置指针尚未达到num_of_records，即[0,num_of_records))
     */
    public boolean hasNext() {
        return pointer.hasNext();
    }

    /**
     * 获取还剩多少行未读取
     *
     * @return 剩余未读取的行数
     */
    public long remaining() {
        // Reports 0 once closed, whatever the pointer holds.
        return closed ? 0 : pointer.remaining();
    }

    /**
     * 改变引导器当前位置
     *
     * @param pointer 引导器位置
     * @return 总是返回 true
     */
    public boolean seek(long pointer) throws IOException {
        this.pointer.seek(pointer);
        return true;
    }


    /**
     * 清除限制
     */
    public CCFReader clearLimit() {
        this.pointer.clearLimit();
        return this;
    }

    /**
     * 设置读取范围
     *
     * @param min 开始读取点
     * @param max 截止读取点(不包括)
     * @return 返回一个CCF读取器
     */
    public CCFReader limit(final long min, final long max) {
        this.pointer.limit(min, max);
        return this;
    }

    /**
     * 设置读取范围
     *
     * @param interval 引导范围
     * @return 返回一个CCF读取器
     */
    public CCFReader limit(final LongInterval interval) {
        this.pointer.limit(interval);
        return this;
    }

    /**
     * 关闭CCF读取器并释放内部字段引用
     */
    @Override
    public void close() throws IOException {
        // The check and set run under the lock, so concurrent calls close the decoders only once;
        // the closing itself runs outside the lock.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // The finally closes the Decompressor even when a decoder's close throws.
        try {
            for (CCFFieldGroupDecoder reader : readers.values()) {
                reader.close();
            }
        } finally {
            // 关闭底层输入流
            decompressor.close();
        }
    }

    /**
     * 判断读取器是否关闭
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * 对reader进行分区，分区后当前读取器将被关闭
     *
     * @param nParts 分区数
     * @return 返回CCF引导器列表
     */
    public List<CCFReader> part(int nParts) throws IOException {
        try {
            // Each sub-range pointer becomes a reader of its own, with fresh decoders and
            // Decompressor built from the stored option.
            final List<Pointer> pointers = this.pointer.part(nParts);
            final List<CCFReader> readers = new List<>();

            // 分割读取范围
            for (Pointer pointer : pointers) {
                readers.add(new CCFReader(option, pointer));
            }

            return readers;
        } finally {
            // This reader is closed in every case, including when splitting or building a part
            // throws.
            close();
        }
    }

    /**
     * 获取CCF的记录数
     *
     * @return 返回CCF的记录数
     */
    public long numOfRecords() {
        return option.numOfRecords();
    }

    /**
     * 获取CCF的字段数
     *
     * @return 返回CCF的字段数
     */
    public int numOfFields() {
        return option.numOfFields();
    }


    public IFieldCollection getAllFields() {
        return fields;
    }
}
