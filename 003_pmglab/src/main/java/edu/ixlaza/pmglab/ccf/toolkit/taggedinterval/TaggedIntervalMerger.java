package edu.ixlaza.pmglab.ccf.toolkit.taggedinterval;

import edu.ixlaza.pmglab.ccf.CCFFieldGroupMeta;
import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFFormat;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFPartWriter;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.indexer.CCFIndexer;
import edu.ixlaza.pmglab.ccf.indexer.RefinedBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.Entry;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.Parallelizable;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.example.ProcessBarTask;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class TaggedIntervalMerger<K, V extends Comparable<V>> extends Parallelizable {
    final BaseArray<Item<K, V>> items = new Array<>();
    final TaggedInterval.Mapper<K, V> mapper;
    final File outputFile;
    final CCFMeta meta = new CCFMeta();
    final Wrapper<CCFFormat> format = new Wrapper<>(CCFFormat.FAST_FORMAT);
    final CCFFieldGroupMetas fields = new CCFFieldGroupMetas();
    final BaseArray<Function<IRecord, Boolean>> filters = new Array<>();
    final Wrapper<Function<TaggedPoint, TaggedPoint>> updateRule = new Wrapper<>(TaggedIntervalReader.ADD_ONE);

    boolean silent = true;
    /**
     * Every setter and submit take this lock, so configuration cannot change during a merge.
     */
    private final Lock LOCK = new ReentrantLock();

    public static <K, V extends Comparable<V>> TaggedIntervalMerger<K, V> of(String outputFile, TaggedInterval.Mapper<K, V> mapper) {
        return new TaggedIntervalMerger<>(outputFile, mapper);
    }

    public static <K, V extends Comparable<V>> TaggedIntervalMerger<K, V> of(java.io.File outputFile, TaggedInterval.Mapper<K, V> mapper) {
        return new TaggedIntervalMerger<>(outputFile, mapper);
    }

    /**
     * Accepts only a String path or a java.io.File; any other type fails here.
     */
    private TaggedIntervalMerger(Object outputFile, TaggedInterval.Mapper<K, V> mapper) {
        Assert.that(outputFile != null);

        if (outputFile instanceof String) {
            this.outputFile = new File((String) outputFile);
        } else if (outputFile instanceof java.io.File) {
            this.outputFile = new File((java.io.File) outputFile);
        } else {
            throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
        }

        // The merger keeps an unmodifiable view of the mapper, and each input table is read
        // through it.
        this.mapper = mapper.asUnmodifiable();
    }

    public TaggedIntervalMerger<K, V> addItem(Object table, BiConsumer<Entry<TaggedPoint<K, V>, BaseArray<IRecord>>, IRecord> converter) throws IOException {
        LOCK.lock();
        try {
            TaggedIntervalReaderOption<K, V> readerOption = TaggedIntervalReaderOption.of(table, mapper);
            // The indexer groups each table's records by tag and orders them by interval start, so
            // submit can scan one tag at a time.
            CCFIndexer<K, V> indexer = new CCFIndexer.Builder<>(ReaderOption.of(readerOption.getTable(), readerOption.getMandatoryFields()))
                    .setThreads(getThreads())
                    .silent(silent)
                    .setTagMapper(record -> readerOption.convert(record).getTag(), FieldType.unknown)
                    .setValueMapper(record -> readerOption.convert(record).getStart().getValue(), FieldType.unknown)
                    .build();

            if (converter == null) {
                // Without a converter, the first record of the found group supplies every added
                // field it holds; a null or empty group leaves the record unchanged.
                converter = (records, record) -> {
                    if (records != null && records.getValue().size() > 0) {
                        IRecord values = records.getValue().get(0);

                        for (CCFFieldMeta field : fields) {
                            if (values.containsKey(field.getFullFieldName())) {
                                record.set(field, values.get(field));
                            }
                        }
                    }
                };
            }

            items.add(new Item<>(readerOption, indexer, converter, mapper));
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public TaggedIntervalMerger<K, V> setThreads(int nThreads) {
        LOCK.lock();
        try {
            super.setThreads(nThreads);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addMeta(String key, String value) {
        LOCK.lock();
        try {
            meta.add(key, value);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addMeta(CCFFieldMeta key, String value) {
        LOCK.lock();
        try {
            meta.add(key, value);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addMeta(ByteCode key, ByteCode value) {
        LOCK.lock();
        try {
            meta.add(key, value);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addMeta(CCFMeta meta) {
        LOCK.lock();
        try {
            this.meta.add(meta);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> clearMeta() {
        LOCK.lock();
        try {
            meta.clear();
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> dropDuplicationMeta() {
        LOCK.lock();
        try {
            meta.dropDuplication();
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> setCCFFormat(CCFFormat format) {
        LOCK.lock();
        try {
            this.format.set(format);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addField(String fieldName, FieldType fieldType) {
        return addFields(CCFFieldMeta.of(fieldName, fieldType));
    }

    public TaggedIntervalMerger<K, V> addFields(Iterable<CCFFieldMeta> fields) {
        if (fields != null) {
            LOCK.lock();
            try {
                for (CCFFieldMeta field : fields) {
                    if (field == null) {
                        return this;
                    }

                    // Fields already given by the mapper are skipped, since the writer adds the
                    // mapper fields on its own.
                    if (!mapper.getFields().containsField(field)) {
                        this.fields.addField(field);
                    }
                }
            } finally {
                LOCK.unlock();
            }
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> clearFields() {
        LOCK.lock();
        try {
            fields.clear();
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    /**
     * 更新规则，可能会导致一段连续的区间不一致，所以需要慎重
     */
    public TaggedIntervalMerger<K, V> update(Function<TaggedPoint, TaggedPoint> updateRule) {
        LOCK.lock();
        try {
            this.updateRule.set(updateRule);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addRecordFilter(Function<IRecord, Boolean> filter) {
        if (filter == null) {
            return this;
        }

        LOCK.lock();
        try {
            filters.add(filter);
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> silent(boolean silent) {
        LOCK.lock();
        try {
            this.silent = silent;
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public CCFTable submit() throws IOException {
        LOCK.lock();
        try {
            // 提取所有的 tags
            Set<K> tags = new LinkedHashSet<>();
            for (Item<K, V> item : items) {
                tags.addAll(item.indexer.getTags());
            }

            // Every tag weighs 1, so tags are spread over the threads by count, not by record
            // count.
            BaseArray<BaseArray<K>> tasks = Interval.divide(new Array<>(tags), entry -> 1L, getThreads());
            ThreadQueue pool = new ThreadQueue(getThreads());
            pool.addTasks(ProcessBarTask.start("records", "Merged", !silent));
            // One part writer per task; the output rows group by task and, within a task, follow
            // tag order and ascending start.
            CCFPartWriter writers = CCFWriter.Builder.of(outputFile)
                    .addFields(mapper.getFields())
                    .addFields(fields)
                    .setFormat(format.get())
                    .build(tasks.size())
                    .writeMeta(meta);

            int index = 0;
            for (int i = 0; i < tasks.size(); i++) {
                int threadIndex = i;
                // Each task writes only to its own writer, so the threads share no writer state.
                int writerIndex = index++;
                pool.addTasks((status, context) -> {
                    ProcessBar bar = context.cast(ProcessBar.class);
                    BaseArray<K> task = tasks.get(threadIndex);
                    CCFWriter writer = writers.getWriter(writerIndex);
                    // Readers are built inside the task, so every thread has its own read
                    // positions over the shared indexers.
                    BaseArray<TaggedIntervalReader<K, V>> readers = new Array<>();
                    IRecord record = writer.getRecord();
                    IRecord tempRecord = writer.getRecord();

                    // 为每一个table构建一种reader
                    for (Item<K, V> item : items) {
                        readers.add(new TaggedIntervalReader<>(item.readerOption).setIndexer(item.indexer));
                    }

                    for (K tag : task) {
                        // get min value
                        V regionStart = null;
                        // Each reader is limited to the record range of this tag, or to an empty
                        // range when the input has no such tag, so later finds cannot run into
                        // another tag's records.
                        for (int j = 0; j < items.size(); j++) {
                            RefinedBuckets<V> buckets = items.get(j).indexer.getTag(tag);

                            if (buckets == null) {
                                readers.get(j).limit(0L, 0L);
                            } else {
                                readers.get(j).seek(0L);
                                readers.get(j).limit(buckets.getRecordIndexRange());

                                // The scan begins at the smallest start value any input holds for
                                // this tag; it stays null when no input has the tag, and then the
                                // tag writes nothing.
                                if (regionStart == null || regionStart.compareTo(buckets.getMinValue()) > 0) {
                                    regionStart = buckets.getMinValue();
                                }
                            }
                        }

                        // 所有文件同属一个tag
                        TaggedPoint<K, V> start = regionStart == null ? null : new TaggedPoint<>(tag, regionStart);
                        TaggedPoint<K, V> end = start;
                        TaggedPoint<K, V> tempEnd = null;
                        end:
                        while (start != null) {
                            record.clear();

                            // 这里需要找到有效的最小值
                            boolean find = false;
                            for (int j = 0; j < items.size(); j++) {
                                // Every converter is called once per point, with null for inputs
                                // that miss it, so each can clear or keep its own fields.
                                if (readers.get(j).find(start)) {
                                    Entry<TaggedPoint<K, V>, BaseArray<IRecord>> records = readers.get(j).read(null, true);
                                    items.get(j).converter.accept(records, record);
                                    find = true;
                                } else {
                                    items.get(j).converter.accept(null, record);
                                }
                            }

                            // A point is written only when at least one input covers it and all
                            // record filters accept it; otherwise skip one step and realign to the
                            // next covered value.
                            if (find && filter(record)) {
                                end = start;
                                tempEnd = updateRule.get().apply(start);

                                // 最大化延长唯一区间
                                while (true) {
                                    tempRecord.clear();

                                    // 这里需要找到有效的最小值
                                    boolean tempFind = false;
                                    for (int j = 0; j < items.size(); j++) {
                                        if (readers.get(j).find(tempEnd)) {
                                            Entry<TaggedPoint<K, V>, BaseArray<IRecord>> records = readers.get(j).read(null, true);
                                            items.get(j).converter.accept(records, tempRecord);
                                            tempFind = true;
                                        } else {
                                            items.get(j).converter.accept(null, tempRecord);
                                        }
                                    }

                                    boolean equals = true;
                                    if (tempFind) {
                                        for (CCFFieldMeta field : fields) {
                                            Object v1 = tempRecord.get(field), v2 = record.get(field);
                                            if (v1 == null || v2 == null) {
                                                throw new NullPointerException("The record object does not contain the specified field: "
                                                        + field.getFullFieldName() + " (" + field.getFieldType() + ")");
                                            }

                                            if (!v1.equals(v2)) {
                                                equals = false;
                                                break;
                                            }
                                        }
                                    }

                                    // Extend only when some input covers the probe point and every
                                    // added field matches the current record; mapper fields are
                                    // not compared, so intervals with equal extra fields join into
                                    // one output row.
                                    if (tempFind && equals) {
                                        // 对齐到最小的end位置之后，再 +1 才有可能是新的位置
                                        end = null;
                                        for (int j = 0; j < items.size(); j++) {
                                            Entry<TaggedInterval<K, V>, BaseArray<IRecord>> interval = readers.get(j).readInterval(null);
                                            if (end == null || interval.getKey().getEnd().compareTo(end) < 0) {
                                                end = interval.getKey().getEnd();
                                            }
                                        }
                                        // The next probe is one step past that common end, as
                                        // given by the update rule; with the default rule, an end
                                        // of 100 gives a probe at 101.
                                        tempEnd = updateRule.get().apply(end);
                                        continue;
                                    }

                                    // 遇到空缺 / 不相同区间时停止 -> 确定了新的end，记录相同的数据
                                    mapper.fill(new TaggedInterval<>(start, end), record);
                                    writer.write(record);
                                    bar.addProcessed(1L);

                                    // Nothing covers the probe point, so the next row can begin
                                    // only where some reader next has data for this tag;
                                    // adjustStart returns null when none does, which ends the loop
                                    // for this tag.
                                    if (!tempFind)  {
                                        start = adjustStart(readers, updateRule.get().apply(tempEnd));
                                        continue end;
                                    }

                                    // 不相同区间紧接着开始，直接以已读取的记录继续延长
                                    start = tempEnd;

                                    // Swap the two records so record holds the new range's values;
                                    // both come from the same writer, so either may be written.
                                    IRecord switchRecord = tempRecord;
                                    tempRecord = record;
                                    record = switchRecord;

                                    end = start;
                                    tempEnd = updateRule.get().apply(start);
                                }
                            } else {
                                start = adjustStart(readers, updateRule.get().apply(start));
                            }
                        }
                    }

                    // 关闭 tagged interval reader
                    for (TaggedIntervalReader<K, V> reader : readers) {
                        reader.close();
                    }
                    writer.close();
                });
            }

            pool.addTasks(ProcessBarTask.stop());
            // Closing the pool waits for every task before the parts are closed and the finished
            // table is loaded.
            pool.close();
            writers.close();

            return CCFTable.load(outputFile);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * A record passes only if every filter returns true; with no filters every record passes.
     */
    private boolean filter(IRecord record) {
        for (Function<IRecord, Boolean> filter : filters) {
            if (!filter.apply(record)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Finds the smallest value at or after pos, over all readers, that still belongs to pos's tag;
     * returns pos itself when that value equals pos, and null when no reader has one.
     */
    private TaggedPoint<K, V> adjustStart(BaseArray<TaggedIntervalReader<K, V>> readers, TaggedPoint<K, V> pos) throws IOException {
        V regionStart = null;
        for (TaggedIntervalReader<K, V> reader : readers) {
            reader.find(pos);
            Entry<TaggedPoint<K, V>, BaseArray<IRecord>> records = reader.read(null, true);
            // A record with another tag means the reader has passed the tag's range and does not
            // count.
            if (records != null &&
                    records.getKey().getTag().equals(pos.getTag()) &&
                    (regionStart == null || records.getKey().getValue().compareTo(regionStart) < 0
                    )) {
                regionStart = records.getKey().getValue();
            }
        }

        if (regionStart == null) {
            return null;
        }

        if (regionStart.compareTo(pos.getValue()) == 0) {
            return pos;
        }

        return new TaggedPoint<>(pos.getTag(), regionStart);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Merge multiple tagged-interval-based *.ccf into a single *.ccf:");
        builder.append("\n    Input File Name: ");
        for (Item<K, V> item : items) {
            builder.append("\n        ").append(item.readerOption.getTable().getFilePath());
        }

        builder.append("\n    Output File Name: " + outputFile);
        builder.append("\n    CCF Format: " + format.get());
        builder.append("\n    Number of Parallel Threads: " + getThreads());
        builder.append("\n    Store Metas: " + (meta.size() > 0));

        if (fields.numOfFields() > 0) {
            builder.append("\n    Fields in FieldGroup (" + fields.numOfFields() + " in total):");
            for (CCFFieldGroupMeta fieldGroup : fields.getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }
        }

        return builder.toString();
    }

    private static class Item<K, V extends Comparable<V>> {
        private final TaggedIntervalReaderOption<K, V> readerOption;
        private final BiConsumer<Entry<TaggedPoint<K, V>, BaseArray<IRecord>>, IRecord> converter;
        private final CCFIndexer<K, V> indexer;

        private Item(TaggedIntervalReaderOption<K, V> readerOption,
                     CCFIndexer<K, V> indexer,
                     BiConsumer<Entry<TaggedPoint<K, V>, BaseArray<IRecord>>, IRecord> converter,
                     TaggedInterval.Mapper<K, V> mapper) throws IOException {
            this.readerOption = readerOption;
            this.indexer = indexer;
            this.converter = converter;
        }
    }
}
