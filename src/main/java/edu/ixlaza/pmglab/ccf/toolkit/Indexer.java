/*
 * Builds a block index over the records of a CCF input through a fluent chain. setInput wraps a
 * reader option, getTagFrom adds the function that groups records by tag, and one of three value
 * getters picks a generic, int or long variant whose build or save does the work. Build splits the
 * input into several readers, one task each. Every task groups its records into per-tag dynamic
 * bucket sets fed with each value and its record position, then merges them into one shared map
 * under a lock. Once the pool closes, the buckets are refined, turned into LiteTable rows sorted
 * by starting pointer, and wrapped in an indexer; save also appends that table to the local file
 * as a named option.
 */
package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.indexer.generics.Bucket;
import edu.ixlaza.pmglab.ccf.indexer.generics.BucketFlusher;
import edu.ixlaza.pmglab.ccf.indexer.generics.CCFIndexer;
import edu.ixlaza.pmglab.ccf.indexer.generics.DynamicCrudeBuckets;
import edu.ixlaza.pmglab.ccf.indexer.generics.RefinedBuckets;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.DynamicCrudeIntBuckets;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.IntBucket;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.IntBucketFlusher;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.CCFLongIndexer;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.DynamicCrudeLongBuckets;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.LongBucket;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.LongBucketFlusher;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.RefinedLongBuckets;
import edu.ixlaza.pmglab.ccf.loader.OptionCodec;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.listener.IListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.io.file.FileType;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;
import edu.ixlaza.pmglab.io.writer.IWriterStream;
import edu.ixlaza.pmglab.io.writer.WriterStream;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * Only static entry points; every chain starts at one of the setInput overloads and ends at build
 * or save on one of the three setting classes.
 */
public class Indexer {
    private Indexer() {
        // Throwing here means even a reflective call to the private constructor fails, so no
        // instance can exist.
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    /// 根据记录总数分级确定每个 bucket 的记录数上限
    private static int getBlockFlusherSize(long numOfRecords) {
        // Record counts are mapped to bucket sizes that double at each step, from 128 (2^7) up to
        // 131072 (2^17). Only the first bound is strict, so exactly 0x10_0000 (2^20) records gives
        // 256. Worked cases: 500,000 records gives 128; 10,000,000 (below 2^24) gives 256;
        // 100,000,000 (above 2^26 but within 2^28) gives 1024. Zero or negative counts fall into
        // the first branch and give 128.
        if (numOfRecords < 0x10_0000L) {
            return 128;
        } else if (numOfRecords <= 0x100_0000L) {
            return 256;
        } else if (numOfRecords <= 0x400_0000L) {
            return 512;
        } else if (numOfRecords <= 0x1000_0000L) {
            return 1024;
        } else if (numOfRecords <= 0x4000_0000L) {
            return 2048;
        } else if (numOfRecords <= 0x1_0000_0000L) {
            return 4096;
        } else if (numOfRecords <= 0x4_0000_0000L) {
            return 8192;
        } else if (numOfRecords <= 0x10_0000_0000L) {
            return 16384;
        } else if (numOfRecords <= 0x20_0000_0000L) {
            return 0x8000;
        } else if (numOfRecords <= 0x40_0000_0000L) {
            return 0x1_0000;
        }

        // Reached only when the count exceeds 0x40_0000_0000 (2^38).
        return 0x2_0000;
    }

    /**
     * The generic overload keeps the caller's own option type I, so later listeners and settings
     * stay typed on it.
     */
    public static <I extends IReaderOption<I>> InputSetting<I> setInput(I input) {
        return new InputSetting<>(input);
    }

    public static InputSetting<ReaderOption> setInput(String file, String... fields) throws IOException {
        // With no field names, every field is loaded through addAllFields. Otherwise only the
        // named fields are loaded, so the tag and value getters should read only those fields.
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(file).addAllFields());
        }

        return new InputSetting<>(new ReaderOption(file, fields));
    }

    public static InputSetting<ReaderOption> setInput(File file, String... fields) throws IOException {
        // The same rule applies as for the String path: an empty field list means all fields.
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(file).addAllFields());
        }

        return new InputSetting<>(new ReaderOption(file, fields));
    }

    public static InputSetting<ReaderOption> setInput(LiveFile file, String... fields) throws IOException {
        // The same empty-list rule applies; it is repeated for each kind of source.
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(file).addAllFields());
        }

        return new InputSetting<>(new ReaderOption(file, fields));
    }

    /**
     * Unlike the file-based overloads, this one declares no IOException, since it starts from an
     * already open table.
     */
    public static InputSetting<ReaderOption> setInput(CCFTable table, String... fields) {
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(table).addAllFields());
        }

        return new InputSetting<>(new ReaderOption(table, fields));
    }

    /**
     * First step of the chain: it holds only the reader option until a tag getter is supplied.
     */
    public static class InputSetting<I extends IReaderOption<I>> {
        final I input;

        private InputSetting(I input) {
            this.input = input;
        }

        /**
         * The field type given here becomes the type of the TAG column in the output table, so it
         * should describe the values tagGetter returns.
         */
        public <T> TagSetting<I, T> getTagFrom(Function<BoxRecord, T> tagGetter, IFieldType tagType) {
            return new TagSetting<>(input, tagGetter, tagType);
        }
    }

    /**
     * Second step of the chain. The chosen value getter decides which of the three index settings,
     * and so which bucket and indexer types, are used.
     */
    public static class TagSetting<I extends IReaderOption<I>, T> {
        final I input;
        final Function<BoxRecord, T> tagGetter;
        final IFieldType tagType;

        private TagSetting(I input, Function<BoxRecord, T> tagGetter, IFieldType tagType) {
            this.input = input;
            this.tagGetter = tagGetter;
            this.tagType = tagType;
        }

        /**
         * Generic path: values are boxed V objects, and valueType becomes the column type of
         * VALUE_START and VALUE_END.
         */
        public <V extends Comparable<V>> IndexSetting<I, T, V> getValueFrom(Function<BoxRecord, V> valueGetter, IFieldType valueType) {
            return new IndexSetting<>(input, tagGetter, tagType, valueGetter, valueType);
        }

        /**
         * Int path: values stay primitive, and the value columns are fixed to varInt32 by
         * IntIndexSetting.
         */
        public IntIndexSetting<I, T> getIntValueFrom(ToIntFunction<BoxRecord> valueGetter) {
            return new IntIndexSetting<>(input, tagGetter, tagType, valueGetter);
        }

        /**
         * Long path: values stay primitive, and the value columns are fixed to varInt64 by
         * LongIndexSetting.
         */
        public LongIndexSetting<I, T> getLongValueFrom(ToLongFunction<BoxRecord> valueGetter) {
            return new LongIndexSetting<>(input, tagGetter, tagType, valueGetter);
        }
    }

    /**
     * Last step of the generic chain. Only the flusher and the listener can still change; after
     * that, build or save reads the input and produces the index.
     */
    public static class IndexSetting<I extends IReaderOption<I>, T, V extends Comparable<V>> {
        final I input;
        final Function<BoxRecord, T> tagGetter;
        final IFieldType tagType;
        final Function<BoxRecord, V> valueGetter;
        final IFieldType valueType;
        /**
         * Predicate handed to every DynamicCrudeBuckets that build creates, both per task and for
         * the merged map. The default answers true once a bucket's count reaches the size chosen
         * by getBlockFlusherSize.
         */
        BucketFlusher<V> flusher;
        /**
         * Starts as EMPTY so build can call start, step and stop without any null check.
         */
        IListener<I, Void> listener = IListener.EMPTY;

        private IndexSetting(I input, Function<BoxRecord, T> tagGetter, IFieldType tagType, Function<BoxRecord, V> valueGetter, IFieldType valueType) {
            this.input = input;
            this.tagGetter = tagGetter;
            this.tagType = tagType;
            this.valueGetter = valueGetter;
            this.valueType = valueType;

            // The size is computed once from the input's record count and captured by the lambda.
            // For example, 3,000,000 records capture 256.
            int flusherSize = getBlockFlusherSize(input.numOfRecords());
            this.flusher = (bucket, value, pointer) -> bucket.getCount() >= flusherSize;
        }

        public IndexSetting<I, T, V> buildBucketIf(BucketFlusher<V> flusher) {
            // Passing null restores the size-based default instead of keeping an earlier custom
            // flusher.
            if (flusher == null) {
                int flusherSize = getBlockFlusherSize(input.numOfRecords());
                this.flusher = (bucket, value, pointer) -> bucket.getCount() >= flusherSize;
            } else {
                this.flusher = flusher;
            }
            return this;
        }

        public IndexSetting<I, T, V> setListener(IListener<I, Void> listener) {
            // Passing null resets to EMPTY, keeping the field non-null for build.
            if (listener == null) {
                this.listener = IListener.EMPTY;
            } else {
                this.listener = listener;
            }
            return this;
        }

        public CCFIndexer<T, V> build(int threads) throws IOException {
            // 1. 检查 threads 参数是否合理
            threads = RuntimeProperty.verifyThreads(threads);

            // 2. 建立汇总所有线程结果的容器
            Map<T, DynamicCrudeBuckets<V>> crudeBuckets = new THashMap<>();

            // 3. 建立这个索引文件的CCFReader Queue
            List<CCFReader> readers = new CCFReader(input).part(threads);

            // 4. 启动监听器
            this.listener.start(input, null);

            // 5. 开辟线程池 & 执行索引任务
            try (ThreadQueue pool = new ThreadQueue(readers.size())) {
                // The code after this try block reads crudeBuckets, so it depends on the pool's
                // close returning only after every queued task has finished.
                for (int i = 0; i < readers.size(); i++) {
                    // Copied into an effectively final local so the lambda can capture the index
                    // of its own reader.
                    int threadId = i;
                    pool.addTask((status, context) -> {
                        // A private map for this task alone, so scanning needs no lock; the shared
                        // map is touched only once, at the end.
                        Map<T, DynamicCrudeBuckets<V>> partialIndexer = new THashMap<>();

                        // 分配到的CCFReader
                        try (CCFReader reader = readers.get(threadId)) {
                            // 当前Record缓冲
                            BoxRecord record = reader.getRecord();

                            // 记录上一个读到的record的tag信息，若出现连续 or 重复的tag，则合并
                            T lastTag;
                            V value;
                            T tag;

                            // 先读第一个record
                            if (reader.read(record)) {
                                // The first record is handled outside the loop to seed lastTag and
                                // lastBuckets. If this part has no records, the task skips
                                // straight to merging an empty map.
                                tag = tagGetter.apply(record);
                                value = valueGetter.apply(record);

                                lastTag = tag;
                                DynamicCrudeBuckets<V> lastBuckets = new DynamicCrudeBuckets<>(this.flusher);
                                partialIndexer.put(tag, lastBuckets);
                                // tell() is read after read(), so subtracting one gives the
                                // position of the record just read; that position is the pointer
                                // stored in the bucket.
                                lastBuckets.update(value, reader.tell() - 1);

                                // 接收一个参数
                                listener.step(input, null, 1, 1);

                                // Every later record goes through the same tag check, value update
                                // and step call.
                                while (reader.read(record)) {
                                    tag = tagGetter.apply(record);
                                    value = valueGetter.apply(record);

                                    // 连续tag,合并buckets
                                    if (!Objects.equals(tag, lastTag)) {
                                        // A run of equal tags reuses lastBuckets with no map
                                        // lookup. For tags A, A, B, A, the map is consulted only
                                        // at B and at the second A, which gets back A's existing
                                        // set, so one tag's records share a single set even across
                                        // runs.
                                        lastTag = tag;

                                        if (!partialIndexer.containsKey(tag)) {
                                            partialIndexer.put(tag, lastBuckets = new DynamicCrudeBuckets<>(this.flusher));
                                        } else {
                                            // lastTag was just set to tag, so this fetches the set
                                            // for the current record's tag.
                                            lastBuckets = partialIndexer.get(lastTag);
                                        }
                                    }
                                    // The value and the record's pointer are added to the current
                                    // tag's set for every record read.
                                    lastBuckets.update(value, reader.tell() - 1);

                                    // 接收一个参数
                                    listener.step(input, null, 1, 1);
                                }
                            }

                            // 合并到crudeBuckets
                            synchronized (crudeBuckets) {
                                // The lock is taken once per task, after its reader is exhausted.
                                // A tag new to the shared map gets a fresh set with the same
                                // flusher, and the task's partial set is then merged into it.
                                for (T partialTag : partialIndexer.keySet()) {
                                    if (!crudeBuckets.containsKey(partialTag)) {
                                        crudeBuckets.put(partialTag, new DynamicCrudeBuckets<>(this.flusher));
                                    }
                                    crudeBuckets.get(partialTag).update(partialIndexer.get(partialTag));
                                }
                            }
                        }
                    });
                }
            }

            // 6. 转换Bucket记录
            this.listener.stop(input, null, input.numOfRecords(), input.numOfRecords());

            // Refining happens only after all tasks have merged, so each tag is refined once, from
            // its complete set.
            Map<T, RefinedBuckets<V>> refinedBuckets = new THashMap<>();
            for (T tag : crudeBuckets.keySet()) {
                refinedBuckets.put(tag, crudeBuckets.get(tag).refined());
            }

            // 7. 构造liteTable
            LiteTable liteTable = new LiteTable("INDEXER")
                    .addField("TAG", this.tagType)
                    .addField("VALUE_START", this.valueType)
                    .addField("VALUE_END", this.valueType)
                    .addField("COUNT", FieldType.varInt64)
                    .addField("POINTER_START", FieldType.varInt64)
                    .addField("POINTER_END", FieldType.varInt64)
                    .addField("ORDERED", FieldType.bool);
            // One row is written per refined bucket, and the argument order of alloc matches the
            // addField order: tag, value range, count, pointer range, ordered flag.
            for (T tag : refinedBuckets.keySet()) {
                for (Bucket<V> bucket : refinedBuckets.get(tag)) {
                    liteTable.alloc(tag, bucket.getMinValue(),
                            bucket.getMaxValue(),
                            bucket.getCount(),
                            bucket.getMinPointer(),
                            bucket.getMaxPointer(),
                            bucket.isOrdered());

                }
            }

            // 以POINTER_START为序
            liteTable.sort(Comparator.comparingLong(o -> (Long) o.get("POINTER_START")));

            // The rows were sorted by POINTER_START just before this, across all tags; the cast to
            // Long reads back the varInt64 column from each row.
            return new CCFIndexer<>(liteTable.asUnmodifiable());
        }

        /**
         * The key is checked against the table's existing options before any work, so a duplicate
         * fails without scanning the input.
         */
        public CCFIndexer<T, V> save(String key, int threads) throws IOException {
            if (this.input.getTable().getOptions().contains(key)) {
                throw new CCFComponentException("Duplicated option: " + key);
            }

            // 构造Indexer
            CCFIndexer<T, V> indexer = this.build(threads);

            // Only LOCAL files can be appended to. For any other file type, the index has already
            // been built when the FileSystemException is thrown, and it is not returned.
            if (this.input.getFile().getFileType() == FileType.LOCAL) {
                // APPEND keeps the existing file contents and writes the new option item after
                // them.
                IWriterStream appender = new WriterStream(((LocalFile) this.input.getFile()).getFile(), WriterStream.Option.APPEND);
                // The index is stored as a litetable-typed meta item under the caller's key, taken
                // from the built indexer.
                OptionCodec.saveTo(new CCFMetaItem(key, FieldType.litetable, indexer.toLiteTable()), appender);
                appender.close();
                return indexer;
            } else {
                throw new FileSystemException("Readonly file stream: " + this.input.getFile());
            }
        }
    }

    /**
     * Same flow as IndexSetting, but values are read as primitive ints and kept in the int bucket
     * types. The value columns are varInt32 and the table is named INT_INDEXER.
     */
    public static class IntIndexSetting<I extends IReaderOption<I>, T> {
        final I input;
        final Function<BoxRecord, T> tagGetter;
        final IFieldType tagType;
        final ToIntFunction<BoxRecord> valueGetter;
        /**
         * Fixed rather than passed in, because ToIntFunction always yields int.
         */
        final IFieldType valueType = FieldType.varInt32;
        IntBucketFlusher flusher;
        IListener<I, Void> listener = IListener.EMPTY;

        private IntIndexSetting(I input, Function<BoxRecord, T> tagGetter, IFieldType tagType, ToIntFunction<BoxRecord> valueGetter) {
            this.input = input;
            this.tagGetter = tagGetter;
            this.tagType = tagType;
            this.valueGetter = valueGetter;

            int flusherSize = getBlockFlusherSize(input.numOfRecords());
            // The default flusher is sized from the record count, as in the generic setting.
            this.flusher = (bucket, value, pointer) -> bucket.getCount() >= flusherSize;
        }

        public IntIndexSetting<I, T> buildBucketIf(IntBucketFlusher flusher) {
            // Passing null restores the size-based default.
            if (flusher == null) {
                int flusherSize = getBlockFlusherSize(input.numOfRecords());
                this.flusher = (bucket, value, pointer) -> bucket.getCount() >= flusherSize;
            } else {
                this.flusher = flusher;
            }
            return this;
        }

        public IntIndexSetting<I, T> setListener(IListener<I, Void> listener) {
            // Passing null falls back to EMPTY.
            if (listener == null) {
                this.listener = IListener.EMPTY;
            } else {
                this.listener = listener;
            }
            return this;
        }

        public CCFIntIndexer<T> build(int threads) throws IOException {
            // 1. 检查 threads 参数是否合理
            threads = RuntimeProperty.verifyThreads(threads);

            // 2. 建立汇总所有线程结果的容器
            Map<T, DynamicCrudeIntBuckets> crudeBuckets = new THashMap<>();

            // 3. 建立这个索引文件的CCFReader Queue
            List<CCFReader> readers = new CCFReader(input).part(threads);

            // 4. 启动监听器
            this.listener.start(input, null);

            // 5. 开辟线程池 & 执行索引任务
            try (ThreadQueue pool = new ThreadQueue(readers.size())) {
                // The code after this try block reads crudeBuckets, so it relies on the pool
                // having finished every task once close returns.
                for (int i = 0; i < readers.size(); i++) {
                    int threadId = i;
                    pool.addTask((status, context) -> {
                        // A per-task map, so the scan runs without locking.
                        Map<T, DynamicCrudeIntBuckets> partialIndexer = new THashMap<>();

                        // 分配到的CCFReader
                        try (CCFReader reader = readers.get(threadId)) {
                            // 当前Record缓冲
                            BoxRecord record = reader.getRecord();

                            // 记录上一个读到的record的tag信息，若出现连续 or 重复的tag，则合并
                            T lastTag;
                            int value;
                            T tag;

                            // 先读第一个record
                            if (reader.read(record)) {
                                tag = tagGetter.apply(record);
                                value = valueGetter.applyAsInt(record);

                                lastTag = tag;
                                DynamicCrudeIntBuckets lastBuckets = new DynamicCrudeIntBuckets(this.flusher);
                                // Updating before the put has the same effect as the generic
                                // order, since the map holds the same object.
                                lastBuckets.update(value, reader.tell() - 1);
                                partialIndexer.put(tag, lastBuckets);


                                // 接收一个参数
                                listener.step(input, null, 1, 1);

                                while (reader.read(record)) {
                                    tag = tagGetter.apply(record);
                                    value = valueGetter.applyAsInt(record);

                                    // 合并连续的tag值
                                    if (!Objects.equals(tag, lastTag)) {
                                        lastTag = tag;
                                        if (!partialIndexer.containsKey(tag)) {
                                            partialIndexer.put(tag, lastBuckets = new DynamicCrudeIntBuckets(this.flusher));
                                        } else {
                                            lastBuckets = partialIndexer.get(lastTag);
                                        }
                                    }

                                    // The pointer is the reader position minus one, taken after
                                    // the read.
                                    lastBuckets.update(value, reader.tell() - 1);

                                    // 接收一个参数
                                    listener.step(input, null, 1, 1);
                                }
                            }

                            // 合并到crudeBuckets
                            synchronized (crudeBuckets) {
                                // The shared map is entered once per task, under its lock.
                                for (T partialTag : partialIndexer.keySet()) {
                                    if (!crudeBuckets.containsKey(partialTag)) {
                                        crudeBuckets.put(partialTag, new DynamicCrudeIntBuckets(this.flusher));
                                    }
                                    crudeBuckets.get(partialTag).update(partialIndexer.get(partialTag));
                                }
                            }
                        }
                    });
                }
            }

            // 6. 转换Bucket记录
            this.listener.stop(input, null, input.numOfRecords(), input.numOfRecords());

            Map<T, RefinedIntBuckets> refinedBuckets = new THashMap<>();
            for (T tag : crudeBuckets.keySet()) {
                // Refined only after all partial results are merged.
                refinedBuckets.put(tag, crudeBuckets.get(tag).refined());
            }

            // 7. 构造liteTable
            LiteTable liteTable = new LiteTable("INT_INDEXER")
                    .addField("TAG", this.tagType)
                    .addField("VALUE_START", this.valueType)
                    .addField("VALUE_END", this.valueType)
                    .addField("COUNT", FieldType.varInt64)
                    .addField("POINTER_START", FieldType.varInt64)
                    .addField("POINTER_END", FieldType.varInt64)
                    .addField("ORDERED", FieldType.bool);
            for (T tag : refinedBuckets.keySet()) {
                for (IntBucket bucket : refinedBuckets.get(tag)) {
                    liteTable.alloc(tag, bucket.getMinValue(),
                            bucket.getMaxValue(),
                            bucket.getCount(),
                            bucket.getMinPointer(),
                            bucket.getMaxPointer(),
                            bucket.isOrdered());

                }
            }

            // Rows from every tag are ordered by their first record pointer; the column is
            // varInt64, hence the cast to Long.
            liteTable.sort(Comparator.comparingLong(o -> (Long) o.get("POINTER_START")));

            return new CCFIntIndexer<>(liteTable.asUnmodifiable());
        }

        /**
         * A duplicate option key is rejected before the input is read.
         */
        public CCFIntIndexer<T> save(String key, int threads) throws IOException {
            if (this.input.getTable().getOptions().contains(key)) {
                throw new CCFComponentException("Duplicated option: " + key);
            }

            // 构造Indexer
            CCFIntIndexer<T> indexer = this.build(threads);

            // Non-local inputs fail only after build has already scanned the whole input.
            if (this.input.getFile().getFileType() == FileType.LOCAL) {
                IWriterStream appender = new WriterStream(((LocalFile) this.input.getFile()).getFile(), WriterStream.Option.APPEND);
                // The option is appended as a litetable meta item named by key.
                OptionCodec.saveTo(new CCFMetaItem(key, FieldType.litetable, indexer.toLiteTable()), appender);
                appender.close();
                return indexer;
            } else {
                throw new FileSystemException("Readonly file stream: " + this.input.getFile());
            }
        }
    }

    /**
     * Long-valued twin of IntIndexSetting: it reads primitive longs with the long bucket types,
     * fixes the value columns to varInt64 and names the table LONG_INDEXER.
     */
    public static class LongIndexSetting<I extends IReaderOption<I>, T> {
        final I input;
        final Function<BoxRecord, T> tagGetter;
        final IFieldType tagType;
        final ToLongFunction<BoxRecord> valueGetter;
        /**
         * Fixed because ToLongFunction always yields long.
         */
        final IFieldType valueType = FieldType.varInt64;
        LongBucketFlusher flusher;
        IListener<I, Void> listener = IListener.EMPTY;

        private LongIndexSetting(I input, Function<BoxRecord, T> tagGetter, IFieldType tagType, ToLongFunction<BoxRecord> valueGetter) {
            this.input = input;
            this.tagGetter = tagGetter;
            this.tagType = tagType;
            this.valueGetter = valueGetter;

            int flusherSize = getBlockFlusherSize(input.numOfRecords());
            // The default bucket size comes from the record count, captured once here.
            this.flusher = (bucket, value, pointer) -> bucket.getCount() >= flusherSize;
        }

        public LongIndexSetting<I, T> buildBucketIf(LongBucketFlusher flusher) {
            // Passing null restores the size-based default flusher.
            if (flusher == null) {
                int flusherSize = getBlockFlusherSize(input.numOfRecords());
                this.flusher = (bucket, value, pointer) -> bucket.getCount() >= flusherSize;
            } else {
                this.flusher = flusher;
            }
            return this;
        }

        public LongIndexSetting<I, T> setListener(IListener<I, Void> listener) {
            // Passing null is turned into EMPTY.
            if (listener == null) {
                this.listener = IListener.EMPTY;
            } else {
                this.listener = listener;
            }
            return this;
        }

        public CCFLongIndexer<T> build(int threads) throws IOException {
            // 1. 检查 threads 参数是否合理
            threads = RuntimeProperty.verifyThreads(threads);

            // 2. 建立汇总所有线程结果的容器
            Map<T, DynamicCrudeLongBuckets> crudeBuckets = new THashMap<>();

            // 3. 建立这个索引文件的CCFReader Queue
            List<CCFReader> readers = new CCFReader(input).part(threads);

            // 4. 启动监听器
            this.listener.start(input, null);

            // 5. 开辟线程池 & 执行索引任务
            try (ThreadQueue pool = new ThreadQueue(readers.size())) {
                // After this try block, crudeBuckets is read without a lock, so every task must be
                // done when close returns.
                for (int i = 0; i < readers.size(); i++) {
                    int threadId = i;
                    pool.addTask((status, context) -> {
                        Map<T, DynamicCrudeLongBuckets> partialIndexer = new THashMap<>();

                        // 分配到的CCFReader
                        try (CCFReader reader = readers.get(threadId)) {
                            // 当前Record缓冲
                            BoxRecord record = reader.getRecord();

                            // 记录上一个读到的record的tag信息，若出现连续 or 重复的tag，则合并
                            T lastTag;
                            long value;
                            T tag;

                            // 先读第一个record
                            if (reader.read(record)) {
                                tag = tagGetter.apply(record);
                                value = valueGetter.applyAsLong(record);

                                lastTag = tag;
                                DynamicCrudeLongBuckets lastBuckets = new DynamicCrudeLongBuckets(this.flusher);
                                // The first record's position is tell() minus one, measured after
                                // the read.
                                lastBuckets.update(value, reader.tell() - 1);
                                partialIndexer.put(tag, lastBuckets);


                                // 接收一个参数
                                listener.step(input, null, 1, 1);

                                while (reader.read(record)) {
                                    tag = tagGetter.apply(record);
                                    value = valueGetter.applyAsLong(record);

                                    // 合并连续的tag值
                                    if (!Objects.equals(tag, lastTag)) {
                                        lastTag = tag;
                                        if (!partialIndexer.containsKey(tag)) {
                                            partialIndexer.put(tag, lastBuckets = new DynamicCrudeLongBuckets(this.flusher));
                                        } else {
                                            lastBuckets = partialIndexer.get(lastTag);
                                        }
                                    }

                                    lastBuckets.update(value, reader.tell() - 1);

                                    // 接收一个参数
                                    listener.step(input, null, 1, 1);
                                }
                            }

                            // 合并到crudeBuckets
                            synchronized (crudeBuckets) {
                                // Each task merges its partial sets into the shared map once,
                                // while holding the lock.
                                for (T partialTag : partialIndexer.keySet()) {
                                    if (!crudeBuckets.containsKey(partialTag)) {
                                        crudeBuckets.put(partialTag, new DynamicCrudeLongBuckets(this.flusher));
                                    }
                                    crudeBuckets.get(partialTag).update(partialIndexer.get(partialTag));
                                }
                            }
                        }
                    });
                }
            }

            // 6. 转换Bucket记录
            this.listener.stop(input, null, input.numOfRecords(), input.numOfRecords());

            Map<T, RefinedLongBuckets> refinedBuckets = new THashMap<>();
            for (T tag : crudeBuckets.keySet()) {
                // Each tag's merged set is refined once, after all tasks are done.
                refinedBuckets.put(tag, crudeBuckets.get(tag).refined());
            }

            // 7. 构造liteTable
            LiteTable liteTable = new LiteTable("LONG_INDEXER")
                    .addField("TAG", this.tagType)
                    .addField("VALUE_START", this.valueType)
                    .addField("VALUE_END", this.valueType)
                    .addField("COUNT", FieldType.varInt64)
                    .addField("POINTER_START", FieldType.varInt64)
                    .addField("POINTER_END", FieldType.varInt64)
                    .addField("ORDERED", FieldType.bool);
            // One row is written per refined long bucket, with fields in the declared column
            // order.
            for (T tag : refinedBuckets.keySet()) {
                for (LongBucket bucket : refinedBuckets.get(tag)) {
                    liteTable.alloc(tag, bucket.getMinValue(),
                            bucket.getMaxValue(),
                            bucket.getCount(),
                            bucket.getMinPointer(),
                            bucket.getMaxPointer(),
                            bucket.isOrdered());

                }
            }

            // The rows are sorted by POINTER_START, cast from the varInt64 column value.
            liteTable.sort(Comparator.comparingLong(o -> (Long) o.get("POINTER_START")));

            return new CCFLongIndexer<>(liteTable.asUnmodifiable());
        }

        /**
         * The option key must be new to the table; this check runs before building.
         */
        public CCFLongIndexer<T> save(String key, int threads) throws IOException {
            if (this.input.getTable().getOptions().contains(key)) {
                throw new CCFComponentException("Duplicated option: " + key);
            }

            // 构造Indexer
            CCFLongIndexer<T> indexer = this.build(threads);

            // Only a LOCAL file can take the appended option; other types throw after the build.
            if (this.input.getFile().getFileType() == FileType.LOCAL) {
                IWriterStream appender = new WriterStream(((LocalFile) this.input.getFile()).getFile(), WriterStream.Option.APPEND);
                // The built index is saved as a litetable meta item under key, at the end of the
                // file.
                OptionCodec.saveTo(new CCFMetaItem(key, FieldType.litetable, indexer.toLiteTable()), appender);
                appender.close();
                return indexer;
            } else {
                throw new FileSystemException("Readonly file stream: " + this.input.getFile());
            }
        }
    }
}
