/*
 * Builds, saves and reloads a per-tag index over a CCF file, where each tag maps to a list of
 * value/pointer buckets. The builder first tries to load a saved index from the data file's path
 * plus ".idx"; if that fails, it rebuilds. A rebuild splits the file across threads and maps every
 * record to a tag and a value. Each thread fills its own per-tag buckets, then merges them into a
 * shared map. Saving writes one row per bucket, and loading groups the rows back by tag. A
 * builder-wide lock serializes the setters with loading and rebuilding.
 */
package edu.ixlaza.pmglab.ccf.indexer;

import edu.ixlaza.pmglab.ccf.CCFFieldGroupMeta;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.container.Entry;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.Parallelizable;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.easytools.ValueUtils;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Pipeline;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.example.ProcessBarTask;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * 为 CCF 文件建立索引
 */
@OptionGroup(name = "Options", items = {
        @Option(names = {"--bucket-size", "-s"}, description = "Set the maximum number of records in each index block. Smaller index block sizes can improve random access performance but increase additional storage and index table lookup overhead.", type = int.class, defaultTo = "4096")
})
public interface CCFIndexer<K, V extends Comparable<V>> extends Iterable<K> {
    // Field group shared by save and load: bucket count and pointer bounds stored as varInt64
    // alongside the tag and value columns.
    CCFFieldGroupMeta FIELDS = CCFFieldGroupMeta.of("INDEXER")
            .addField("COUNT", FieldType.varInt64)
            .addField("POINTER_START", FieldType.varInt64)
            .addField("POINTER_END", FieldType.varInt64)
            .asUnmodifiable();

    /**
     * 标记 Tag 的类型
     */
    FieldType getTagFieldType();

    /**
     * 值的类型
     */
    FieldType getValueFieldType();

    /**
     * 获取一个 Tag (例如染色体) 的索引信息
     *
     * @param tag 需要索引的 Tag
     * @return 这个 Tag 对应的 Bucket, 使用 {@link Builder#setTagSorter(Comparator)} 可以添加排序器
     */
    RefinedBuckets<V> getTag(K tag);

    /**
     * 获取所有的 Tag
     */
    Set<K> getTags();

    /**
     * 是否包含某个 Tag
     *
     * @param tag 需要索引的 Tag
     * @return 是否包含某个 Tag
     */
    default boolean containsTag(K tag) {
        // Relies on getTag returning null for unknown tags, which both implementations below do
        // through Map.get.
        return getTag(tag) != null;
    }

    /**
     * Tag 的总数量
     */
    int numOfTags();

    /**
     * 将 Indexer 保存到文件
     *
     * @param outputFileName 设置输出的索引路径
     * @return 保存后的索引文件
     */
    default File save(String outputFileName) throws IOException {
        return save(new java.io.File(outputFileName));
    }

    /**
     * 将 Indexer 保存到文件
     *
     * @param outputFile 设置输出的索引路径
     * @return 保存后的索引文件
     */
    default File save(java.io.File outputFile) throws IOException {
        // Schema is TAG, VALUE_START and VALUE_END using the indexer's own field types, then
        // COUNT, POINTER_START and POINTER_END; rows are set by short names, which load reads back
        // by the same names.
        CCFMeta meta = new CCFMeta();

        CCFWriter writer = CCFWriter
                .Builder
                .of(outputFile)
                .addField(FIELDS.getFieldGroupName() + "::TAG", getTagFieldType())
                .addField(FIELDS.getFieldGroupName() + "::VALUE_START", getValueFieldType())
                .addField(FIELDS.getFieldGroupName() + "::VALUE_END", getValueFieldType())
                .addFields(FIELDS)
                .build();

        // 获取 INDEXER 的 Record
        IRecord record = writer.getRecord();

        // Tags are collected first so they can be written in pointer order rather than iteration
        // order.
        BaseArray<Entry<K, RefinedBuckets<V>>> bucketList = new Array<>();

        for (K tag : this) {
            RefinedBuckets<V> buckets = getTag(tag);
            bucketList.add(new Entry<>(tag, buckets));
        }

        // 按指针排序
        bucketList.sort(Comparator.comparingLong(o -> o.getValue().getMinPointer()));

        for (Entry<K, RefinedBuckets<V>> bucketsEntry : bucketList) {
            // One row per bucket; the same record object is reused and fully overwritten before
            // each write.
            for (Bucket<V> bucket : bucketsEntry.getValue()) {
                record.set("TAG", bucketsEntry.getKey());
                record.set("VALUE_START", bucket.getMinValue());
                record.set("VALUE_END", bucket.getMaxValue());
                record.set("COUNT", bucket.getCount());
                record.set("POINTER_START", bucket.getMinPointer());
                record.set("POINTER_END", bucket.getMaxPointer());

                writer.write(record);
            }
        }

        // Meta is written before close; the returned File wraps the path just written.
        writer.writeMeta(meta);
        writer.close();

        return new File(outputFile);
    }

    // Human-readable dump: a line per tag with its total, then each bucket indented under it.
    default String print() {
        if (numOfTags() == 0) {
            return "<empty>";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Indexer: ");

        for (K tag : this) {
            RefinedBuckets<V> buckets = getTag(tag);
            builder
                    .append("\n")
                    .append("    ")
                    .append("Tag ")
                    .append(tag)
                    .append(": ")
                    .append(buckets.getCount())
                    .append(" records in total");


            // Bucket numbers restart at 1 for each tag.
            int bucketIndex = 1;
            for (Bucket<V> bucket : buckets) {
                builder
                        .append("\n")
                        .append("        ")
                        .append("Bucket ")
                        .append(bucketIndex)
                        .append(": ")
                        .append(bucket);
                bucketIndex++;
            }
        }
        return builder.toString();
    }

    @SuppressWarnings("all")
    static <K, V extends Comparable<V>> CCFIndexer<K, V> load(Object indexerFile) throws IOException {
        // 尝试加载已存在的索引
        try {
            // Accepts whatever the CCFReader constructor accepts, so save's output can be passed
            // back in as a path.
            CCFReader reader = new CCFReader(indexerFile);

            IRecord record = reader.getRecord();
            Map<K, BaseArray<Bucket<V>>> buckets = new LinkedHashMap<>();
            // Rows are grouped by tag; LinkedHashMap keeps tags in the order they first appear,
            // which save made pointer order.
            while (reader.read(record)) {
                K tag = (K) record.get("TAG");
                V start = (V) record.get("VALUE_START");
                V end = (V) record.get("VALUE_END");
                long count = (long) record.get("COUNT");
                long pointerStart = (long) record.get("POINTER_START");
                long pointerEnd = (long) record.get("POINTER_END");

                if (!buckets.containsKey(tag)) {
                    buckets.put(tag, new Array<>());
                }

                // The Bucket constructor asserts its invariants, so one inconsistent row sends
                // control to the catch below and the whole load yields null.
                buckets.get(tag).add(new Bucket<>(count, start, end, pointerStart, pointerEnd));
            }

            java.util.Map<K, RefinedBuckets<V>> refinedBuckets = new LinkedHashMap<>();
            for (K tag : buckets.keySet()) {
                refinedBuckets.put(tag, new RefinedBuckets<>(buckets.get(tag), true));
            }

            // All rows are already copied into maps; the field-type getters below still query this
            // reader's schema.
            reader.close();
            
            return new CCFIndexer<K, V>() {
                @Override
                public FieldType getTagFieldType() {
                    return reader.getFieldType("TAG");
                }

                @Override
                public FieldType getValueFieldType() {
                    return reader.getFieldType("VALUE_START");
                }

                @Override
                public RefinedBuckets<V> getTag(K tag) {
                    return refinedBuckets.get(tag);
                }

                @Override
                public Set<K> getTags() {
                    return refinedBuckets.keySet();
                }

                @Override
                public int numOfTags() {
                    return refinedBuckets.size();
                }

                @Override
                public Iterator<K> iterator() {
                    return refinedBuckets.keySet().iterator();
                }

                @Override
                public String toString() {
                    return print();
                }
            };
        } catch (Exception | Error ignored) {
        }
        // Any failure, including a missing or unreadable file, is swallowed and reported as null,
        // which build treats as a cue to rebuild.
        return null;
    }

    /**
     * INDEX 文件中的一个 Record 对应一个 {@link Bucket}
     *
     * @param <K> Tag  记录索引标签的类型, 例如染色体
     * @param <V> 值   记录按值索引的类型, 例如 Pos
     */
    class Builder<K, V extends Comparable<V>> extends Parallelizable {
        /**
         * Settings live in Wrapper holders so the indexer returned by rebuild reads them through
         * the same objects.
         */
        final ReaderOption readerOption;
        final Wrapper<Function<IRecord, K>> tagMapper = new Wrapper<>();
        final Wrapper<Comparator<Object>> tagSorter = new Wrapper<>(null);
        final Wrapper<Function<IRecord, V>> valueMapper = new Wrapper<>();
        final Wrapper<FieldType> tagFieldType = new Wrapper<>();
        final Wrapper<FieldType> valueFiledType = new Wrapper<>();
        /**
         * Starts a new bucket once the current one holds 16384 records.
         */
        final Wrapper<Function<Bucket<V>, Boolean>> partitioner = new Wrapper<>(bucket -> bucket.getCount() >= 1024 * 16); // 16384 个记录为一个区间
        /**
         * Passed both to each record update and to refinement.
         */
        boolean allowDuplicates = true;
        boolean silent = true;
        /**
         * Held by every setter, loadFrom and rebuild, so settings cannot change while an index is
         * loaded or built.
         */
        final ReentrantLock LOCK = new ReentrantLock();

        public Builder(ReaderOption option) {
            this.readerOption = option.asUnmodifiable();
        }

        /**
         * 设置 Tag 映射器
         *
         * @param mapper    将 Record 转成 Tag 的函数
         * @param fieldType 标记 Tag 的类型
         * @return Builder 实例
         */
        public Builder<K, V> setTagMapper(Function<IRecord, K> mapper, FieldType fieldType) {
            LOCK.lock();
            try {
                this.tagMapper.set(mapper);
                this.tagFieldType.set(fieldType);
            } finally {
                LOCK.unlock();
            }
            return this;
        }

        /**
         * 设置值的映射器
         *
         * @param mapper    将 Record 转成 Value 的函数
         * @param fieldType 标记值的类型
         * @return Builder 实例
         */
        public Builder<K, V> setValueMapper(Function<IRecord, V> mapper, FieldType fieldType) {
            LOCK.lock();
            try {
                this.valueMapper.set(mapper);
                this.valueFiledType.set(fieldType);
            } finally {
                LOCK.unlock();
            }
            return this;
        }

        /**
         * 设定构建过程是否打印过程信息.
         *
         * @param silent 是否取消打印过程信息
         * @return Builder 实例
         */
        public Builder<K, V> silent(boolean silent) {
            LOCK.lock();
            try {
                this.silent = silent;
            } finally {
                LOCK.unlock();
            }
            return this;
        }

        /**
         * 设定每个区间的大小 (默认每 16384 个记录为一个索引区间)
         *
         * @param bucketSize 索引区间的大小
         * @return Builder 实例
         */
        public Builder<K, V> setBucketSize(int bucketSize) {
            // The bound passed through ValueUtils.valueOf with limits 1 and Integer.MAX_VALUE is
            // captured by a partitioner that splits once a bucket reaches that count.
            int maxSize = ValueUtils.valueOf(bucketSize, 1, Integer.MAX_VALUE);
            return setBucketPartitioner(bucket -> bucket.getCount() >= maxSize);
        }

        /**
         * 设定分区器
         *
         * @param partitioner 分区器, 用于判断是否需要重新划分一个区间
         * @return Builder 实例
         */
        public Builder<K, V> setBucketPartitioner(Function<Bucket<V>, Boolean> partitioner) {
            LOCK.lock();
            try {
                this.partitioner.set(partitioner);
            } finally {
                LOCK.unlock();
            }
            return this;
        }

        /**
         * 设定是否允许重叠的索引
         *
         * @param allowDuplicates 是否允许重叠的索引
         * @return Builder 实例
         */
        public Builder<K, V> setAllowDuplicates(boolean allowDuplicates) {
            LOCK.lock();
            try {
                this.allowDuplicates = allowDuplicates;
            } finally {
                LOCK.unlock();
            }
            return this;
        }

        @Override
        public Builder<K, V> setThreads(int threads) {
            LOCK.lock();
            try {
                super.setThreads(threads);
            } finally {
                LOCK.unlock();
            }
            return this;
        }

        public ReaderOption getReaderOption() {
            return readerOption;
        }

        /**
         * 加载当前 CCF 关联的索引文件 (假设该 CCF 的索引文件是 同目录下且同名 + .idx)
         *
         * @return CCF 的索引
         */
        public CCFIndexer<K, V> load() throws IOException {
            // The index is looked for next to the data file, e.g. data.ccf loads data.ccf.idx.
            return loadFrom(this.readerOption.getFilePath() + ".idx");
        }

        /**
         * 加载指定的索引文件
         *
         * @param indexerFileName 索引文件路径
         * @return CCF 的索引
         */
        public CCFIndexer<K, V> loadFrom(Object indexerFileName) throws IOException {
            LOCK.lock();
            try {
                CCFIndexer<K, V> indexer = CCFIndexer.load(indexerFileName);
                // A loaded index fixes the field types to those stored in the file, overriding any
                // set by the mappers.
                if (indexer != null) {
                    this.valueFiledType.set(indexer.getValueFieldType());
                    this.tagFieldType.set(indexer.getTagFieldType());
                }
                return indexer;
            } finally {
                LOCK.unlock();
            }
        }

        /**
         * 构建索引 (优先加载索引文件)
         *
         * @return 构建后的索引
         */
        public CCFIndexer<K, V> build() throws IOException {
            // Reuses a saved index whenever load returns one; mapper, partitioner and sorter
            // settings only take effect on rebuild.
            CCFIndexer<K, V> indexer = load();
            if (indexer != null) {
                return indexer;
            }

            return rebuild();
        }

        /**
         * 重建索引 (跳过索引文件)
         *
         * @return 构建后的索引
         */
        @SuppressWarnings("resource")
        public CCFIndexer<K, V> rebuild() throws IOException {
            LOCK.lock();
            try {
                // Shared result map; tasks write to it only inside the synchronized block below.
                Map<K, OrderedCrudeBuckets<V>> crudeBuckets = new LinkedHashMap<>();

                // One part reader per thread, and one task per part.
                BaseArray<CCFReader> readers = new CCFReader(readerOption).part(getThreads());

                ThreadQueue pool = new ThreadQueue(readers.size());
                // Progress pipeline added ahead of the tasks; the bar is shown only when silent is
                // false.
                pool.addTasks(new Pipeline[]{ProcessBarTask.start(new ProcessBar(readerOption.numOfRecords()).setUnit("records").setHeader("Indexed"), !silent)});
                // Shared counter that hands each task a distinct index into readers.
                pool.setParam(AtomicInteger.class, new AtomicInteger(0));

                // Cleared by any task that fails; once cleared, the other tasks stop early and
                // skip merging.
                AtomicBoolean ordered = new AtomicBoolean(true);

                for (int i = 0; i < readers.size(); i++) {
                    pool.addTasks(new ITask[]{new ITask() {
                        @Override
                        public void execute(Status status, Context context) {
                            int threadId = context.<AtomicInteger>cast(AtomicInteger.class).getAndIncrement();
                            ProcessBar bar = context.cast(ProcessBar.class);

                            // Per-thread buckets avoid locking for each record; they are merged
                            // into the shared map only once the part is fully read.
                            Map<K, OrderedCrudeBuckets<V>> threadCrudeBucket = new LinkedHashMap<>();

                            try (CCFReader partReader = readers.get(threadId)) {
                                IRecord coordinateRecord = partReader.getRecord();

                                while (partReader.read(coordinateRecord)) {
                                    K tag = tagMapper.get().apply(coordinateRecord);
                                    V value = valueMapper.get().apply(coordinateRecord);

                                    if (!threadCrudeBucket.containsKey(tag)) {
                                        threadCrudeBucket.put(tag, new OrderedCrudeBuckets<>(partitioner.get()));
                                    }

                                    // The value of partReader.tell() minus one is stored as the
                                    // pointer of the record just read.
                                    threadCrudeBucket.get(tag).update(value, partReader.tell() - 1, allowDuplicates);
                                    bar.addProcessed(1);

                                    // Checked after each record so a failure in another task stops
                                    // this one early.
                                    if (!ordered.get()) {
                                        break;
                                    }
                                }

                                // A task that saw a failure does not merge its partial buckets.
                                if (ordered.get()) {
                                    synchronized (crudeBuckets) {
                                        for (K tag : threadCrudeBucket.keySet()) {
                                            if (!crudeBuckets.containsKey(tag)) {
                                                crudeBuckets.put(tag, new OrderedCrudeBuckets<>(partitioner.get()));
                                            }
                                            crudeBuckets.get(tag).update(threadCrudeBucket.get(tag));
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {
                                // Any throwable, including one from a mapper or a bucket update,
                                // is turned into the unordered failure reported below.
                                ordered.set(false);
                            }
                        }

                        @Override
                        public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable throwable) {
                            return ErrorPolicy.STOP_EXECUTOR;
                        }
                    }});
                }
                // The stop pipeline follows the tasks; the pool is closed before the ordered flag
                // is checked.
                pool.addTasks(new Pipeline[]{ProcessBarTask.stop()});
                pool.close();

                if (!ordered.get()) {
                    // Thrown for any task failure, not only for disorder in the file.
                    throw new UnsupportedOperationException("Failed to build index for unordered CCF file with index field");
                }

                Map<K, RefinedBuckets<V>> refinedBuckets;
                if (tagSorter.get() == null) {
                    // With no sorter, tags keep the order in which they were first merged, which
                    // depends on which task merged first.
                    refinedBuckets = new LinkedHashMap<>();

                    for (K tag : crudeBuckets.keySet()) {
                        refinedBuckets.put(tag, crudeBuckets.get(tag).refined(allowDuplicates));
                    }
                } else {
                    // A TreeMap orders the tags by the sorter; the check below then needs adjacent
                    // tags to touch in pointer space.
                    refinedBuckets = new TreeMap<>(tagSorter.get());

                    for (K tag : crudeBuckets.keySet()) {
                        refinedBuckets.put(tag, crudeBuckets.get(tag).refined(allowDuplicates));
                    }

                    // 排序后的各个 Tag 在指针上必须首尾相接
                    long lastPointer = -1;
                    for (RefinedBuckets<V> bucket : refinedBuckets.values()) {
                        // E.g. if one tag ends at pointer 99, the next must start at 100; a gap or
                        // overlap is rejected as unordered.
                        if (lastPointer != -1 && lastPointer != bucket.getMinPointer() - 1) {
                            ordered.set(false);
                            throw new UnsupportedOperationException("Failed to build index for unordered CCF file with index field");
                        }
                        lastPointer = bucket.getMaxPointer();
                    }
                }

                // Field types are read live from the builder's wrappers, so a later setTagMapper
                // or setValueMapper changes what this indexer reports.
                return new CCFIndexer<K, V>() {

                    @Override
                    public FieldType getTagFieldType() {
                        return tagFieldType.get();
                    }

                    @Override
                    public FieldType getValueFieldType() {
                        return valueFiledType.get();
                    }

                    @Override
                    public RefinedBuckets<V> getTag(K tag) {
                        return refinedBuckets.get(tag);
                    }

                    @Override
                    public Set<K> getTags() {
                        return refinedBuckets.keySet();
                    }

                    @Override
                    public int numOfTags() {
                        return refinedBuckets.size();
                    }

                    @Override
                    public Iterator<K> iterator() {
                        return refinedBuckets.keySet().iterator();
                    }

                    @Override
                    public String toString() {
                        // Unlike print, an empty index skips the file header too.
                        if (refinedBuckets.size() == 0) {
                            return "<empty>";
                        }

                        return "File: " + readerOption.getFilePath() + "\n" +
                                "Number of Records: " + readerOption.numOfRecords() + "\n" +
                                print();
                    }
                };
            } finally {
                LOCK.unlock();
            }
        }

        /**
         * 设定对 Tag 进行排序所使用的排序器
         *
         * @param sorter 排序器 (Comparator)
         * @return Builder 实例
         */
        public Builder<K, V> setTagSorter(Comparator<Object> sorter) {
            LOCK.lock();
            try {
                this.tagSorter.set(sorter);
            } finally {
                LOCK.unlock();
            }
            return this;
        }
    }
}
