/*
 * Builds one tagged-interval output table from several inputs. The setters collect the inputs,
 * extra value fields, metadata, record filters, a thread count and a point-stepping rule, all
 * under one lock, and submit then reads them. submit gathers the union of tags across inputs,
 * splits the tags into tasks and runs them on a thread pool. Each task walks its tags point by
 * point, and every input's converter fills a record from the records at that point. A range grows
 * while the next point gives equal values in the added fields, then the mapper fills its interval
 * and it is written to the task's own writer instance; metadata is added after all tasks end.
 */
package edu.ixlaza.pmglab.ccf.toolkit.taggedinterval;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFConfiguration;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.utils.Assert;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Merges the value fields of several tagged-interval tables into one table of non-overlapping
 * intervals: each input's converter fills the output record from the records that cover a point,
 * and neighbouring points with equal values are joined into one interval.
 */
public class TaggedIntervalMerger<K, V extends Comparable<V>> {
    /**
     * One entry per addItem call, in call order; submit pairs each reader with its converter by
     * that index.
     */
    final List<Item<K, V>> items = new List<>();
    /**
     * Kept as returned by asUnmodifiable; it supplies the interval fields to the writer and fills
     * each written record with its start and end.
     */
    final TaggedInterval.Mapper<K, V> mapper;
    final File outputFile;
    final CCFMeta meta = new CCFMeta();
    /**
     * Defaults to a no-op, so the writer keeps its default options unless configureFileOptions
     * replaces this.
     */
    Configurator<CCFConfiguration> format = configuration -> {
    };
    /**
     * Value fields added on top of the mapper's fields; only these are compared to decide whether
     * neighbouring points hold the same values, and the default converter copies only these.
     */
    final FieldGroupMetas fields = new FieldGroupMetas();
    /**
     * A range is written only if every filter returns true; an empty list passes all records.
     */
    final List<Function<IRecord, Boolean>> filters = new List<>();
    /**
     * Maps a point to the next point to examine; submit applies it to start points and to interval
     * ends to step forward.
     */
    Function<TaggedPoint, TaggedPoint> updateRule = TaggedIntervalReader.ADD_ONE;
    int threads = RuntimeProperty.INIT_THREADS;
    /**
     * Held by every setter and for the whole of submit, so the configuration cannot change while a
     * merge runs.
     */
    private final Lock LOCK = new ReentrantLock();

    public static <K, V extends Comparable<V>> TaggedIntervalMerger<K, V> of(String outputFile, TaggedInterval.Mapper<K, V> mapper) {
        return new TaggedIntervalMerger<>(outputFile, mapper);
    }

    public static <K, V extends Comparable<V>> TaggedIntervalMerger<K, V> of(java.io.File outputFile, TaggedInterval.Mapper<K, V> mapper) {
        return new TaggedIntervalMerger<>(outputFile, mapper);
    }

    /**
     * Takes Object so both factory methods share one path; a null file fails the assertion, any
     * type other than String or File throws, and a null mapper fails on asUnmodifiable.
     */
    private TaggedIntervalMerger(Object outputFile, TaggedInterval.Mapper<K, V> mapper) {
        Assert.that(outputFile != null);

        if (outputFile instanceof String) {
            this.outputFile = new File((String) outputFile);
        } else if (outputFile instanceof java.io.File) {
            this.outputFile = (java.io.File) outputFile;
        } else {
            throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
        }

        this.mapper = mapper.asUnmodifiable();
    }

    public TaggedIntervalMerger<K, V> addItem(Object table, BiConsumer<TEntry<TaggedPoint<K, V>, List<IRecord>>, IRecord> converter) throws IOException {
        LOCK.lock();
        try {
            // A ready reader option is used as given; anything else is passed with this merger's
            // mapper to TaggedIntervalReaderOption.of.
            TaggedIntervalReaderOption<K, V> readerOption = table instanceof TaggedIntervalReaderOption ? (TaggedIntervalReaderOption<K, V>) table : TaggedIntervalReaderOption.of(table, mapper);

            if (converter == null) {
                // The default converter copies from the first record at the point each added field
                // whose full name that record contains, and leaves the output untouched when there
                // are no records. It reads the fields list at call time, so fields added after
                // addItem are still copied.
                converter = (records, record) -> {
                    if (records != null && records.getValue().size() > 0) {
                        IRecord values = records.getValue().get(0);

                        for (FieldMeta field : fields) {
                            if (values.containsKey(field.fullName())) {
                                record.set(field, values.get(field.fullName()));
                            }
                        }
                    }
                };
            }

            items.add(new Item<>(readerOption, converter));
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public TaggedIntervalMerger<K, V> setThreads(int nThreads) {
        LOCK.lock();
        try {
            // The requested count is checked by RuntimeProperty.verifyThreads before it replaces
            // the current one.
            this.threads = RuntimeProperty.verifyThreads(nThreads);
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

    public TaggedIntervalMerger<K, V> addMeta(Iterable<CCFMetaItem> meta) {
        LOCK.lock();
        try {
            this.meta.adds(meta);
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
            meta.dropDuplicates();
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> configureFileOptions(Configurator<CCFConfiguration> format) {
        LOCK.lock();
        try {
            this.format = format;
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addField(String fieldName, IFieldType fieldType) {
        return addFields(FieldMeta.of(fieldName, fieldType));
    }

    public TaggedIntervalMerger<K, V> addFields(Iterable<FieldMeta> fields) {
        if (fields != null) {
            LOCK.lock();
            try {
                // A null element ends the loop, so later fields are not added; fields the mapper
                // already has are skipped, since the writer receives the mapper's fields
                // separately.
                for (FieldMeta field : fields) {
                    if (field == null) {
                        return this;
                    }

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
            this.updateRule = updateRule;
        } finally {
            LOCK.unlock();
        }

        return this;
    }

    public TaggedIntervalMerger<K, V> addRecordFilter(Function<IRecord, Boolean> filter) {
        // A null filter is not stored, because filter() calls every stored one.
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

    public CCFTable submit() throws IOException {
        LOCK.lock();
        try {
            // 为每一个table构建一种reader, which groups the table's records by tag and orders them
            // by interval, so submit can scan one tag at a time.
            List<TaggedIntervalReader<K, V>> tableReaders = new List<>();
            for (Item<K, V> item : items) {
                // Readers are built in item order, so reader j belongs to items.get(j) for all of
                // submit.
                tableReaders.add(new TaggedIntervalReader<>(item.readerOption));
            }

            // 提取所有的 tags
            Set<K> tags = new LinkedHashSet<>();
            // LinkedHashSet keeps first-seen order across the inputs and keeps one copy of a tag
            // that several inputs share.
            for (TaggedIntervalReader<K, V> reader : tableReaders) {
                tags.addAll(reader.getTags());
            }

            // Each tag weighs 1, so the tags are split by count into groups for the threads; with
            // no tags the list is empty.
            List<List<K>> tasks = new List<>(tags).divide(entry -> 1L, threads);
            // Columns are the mapper's fields followed by the added fields; one writer instance is
            // made per task, and one when there are no tags.
            CCFWriter writers = CCFWriter.setOutput(outputFile)
                    .addFields(mapper.getFields())
                    .addFields(fields)
                    .configureFileOptions(format)
                    .instance(Math.max(1, tasks.size()));

            // Try-with-resources closes the pool before the metadata is added and the writer is
            // closed.
            try (ThreadQueue pool = new ThreadQueue(threads)) {
            for (int i = 0; i < tasks.size(); i++) {
                int threadIndex = i;
                // Each task writes only to its own part, so the threads share no writer state.
                int writerIndex = i;
                pool.addTask((status, context) -> {
                    List<K> task = tasks.get(threadIndex);
                    // Readers are made for the task, so every thread has its own read positions
                    // over the shared records.
                    List<TaggedIntervalReader<K, V>> readers = new List<>();
                    // record holds the values of the range being grown and tempRecord those at the
                    // next point; they swap roles when a differing range follows directly.
                    IRecord record = writers.getRecord();
                    IRecord tempRecord = writers.getRecord();

                    for (TaggedIntervalReader<K, V> reader : tableReaders) {
                        readers.add(reader.copy());
                    }

                    for (K tag : task) {
                        // get min value
                        V regionStart = null;
                        // Each reader is limited to the records of this tag, or to none when the
                        // input has no such tag, so later finds cannot run into another tag's
                        // records.
                        for (int j = 0; j < items.size(); j++) {
                            readers.get(j).limit(tag);
                            V minValue = readers.get(j).getMinValue(tag);

                            // Keeps the smallest first value over all inputs; for example minimum
                            // values 10, null and 4 give a region start of 4.
                            if (minValue != null && (regionStart == null || regionStart.compareTo(minValue) > 0)) {
                                regionStart = minValue;
                            }
                        }

                        // 所有文件同属一个tag
                        TaggedPoint<K, V> start = regionStart == null ? null : new TaggedPoint<>(tag, regionStart);
                        TaggedPoint<K, V> end = start;
                        TaggedPoint<K, V> tempEnd = null;
                        // Labelled so the extension loop can restart the walk with a new start
                        // after a gap.
                        end:
                        while (start != null) {
                            record.clear();

                            // 这里需要找到有效的最小值
                            boolean find = false;
                            // Every converter is called once per point, with null for an input
                            // that has nothing there, so each input is consulted at every point.
                            for (int j = 0; j < items.size(); j++) {
                                if (readers.get(j).find(start)) {
                                    TEntry<TaggedPoint<K, V>, List<IRecord>> records = readers.get(j).read();
                                    items.get(j).converter.accept(records, record);
                                    find = true;
                                } else {
                                    items.get(j).converter.accept(null, record);
                                }
                            }

                            // A point with no data in any input, or rejected by a filter, is
                            // skipped: the walk moves to the nearest record at or after the next
                            // point.
                            if (find && filter(record)) {
                                end = start;
                                tempEnd = updateRule.apply(start);

                                // 最大化延长唯一区间
                                while (true) {
                                    tempRecord.clear();

                                    // 这里需要找到有效的最小值
                                    boolean tempFind = false;
                                    for (int j = 0; j < items.size(); j++) {
                                        if (readers.get(j).find(tempEnd)) {
                                            TEntry<TaggedPoint<K, V>, List<IRecord>> records = readers.get(j).read();
                                            items.get(j).converter.accept(records, tempRecord);
                                            tempFind = true;
                                        } else {
                                            items.get(j).converter.accept(null, tempRecord);
                                        }
                                    }

                                    // With no data at tempEnd the flag stays true, but it is not
                                    // used alone, since the check below also needs tempFind.
                                    boolean equals = true;
                                    if (tempFind) {
                                        // A field that a converter leaves unset holds null in
                                        // both records.
                                        for (FieldMeta field : fields) {
                                            Object v1 = tempRecord.get(field), v2 = record.get(field);

                                            if (!Objects.equals(v1, v2)) {
                                                equals = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (tempFind && equals) {
                                        // 对齐到最小的end位置之后，再 +1 才有可能是新的位置
                                        end = null;
                                        // Example: if input A's interval reaches 20 and input B's
                                        // reaches 15, end becomes 15 and the next test point is
                                        // the rule applied to 15, so the values after B's interval
                                        // are checked too.
                                        for (int j = 0; j < items.size(); j++) {
                                            TEntry<TaggedInterval<K, V>, List<IRecord>> interval = readers.get(j).readInterval();
                                            // null: nothing of this input lies at or after the point
                                            if (interval != null && (end == null || interval.getKey().getEnd().compareTo(end) < 0)) {
                                                end = interval.getKey().getEnd();
                                            }
                                        }
                                        tempEnd = updateRule.apply(end);
                                        continue;
                                    }

                                    // 遇到空缺 / 不相同区间时停止 -> 确定了新的end，记录相同的数据
                                    // A range that directly follows another one starts without the
                                    // check above, so the filters are applied here too.
                                    if (filter(record)) {
                                        // The mapper writes start and end into the record's
                                        // interval fields before the record goes to this task's
                                        // writer instance.
                                        mapper.fill(new TaggedInterval<>(start, end), record);
                                        writers.write(writerIndex, record);
                                    }

                                    // At a gap the next start is searched from the point after
                                    // tempEnd, since tempEnd itself had no data.
                                    if (!tempFind)  {
                                        start = adjustStart(readers, updateRule.apply(tempEnd));
                                        continue end;
                                    }

                                    // 不相同区间紧接着开始，直接以已读取的记录继续延长
                                    start = tempEnd;

                                    // Swapping keeps the values read at tempEnd as the new range's
                                    // values without reading them again, and reuses the old record
                                    // as the next scratch record.
                                    IRecord switchRecord = tempRecord;
                                    tempRecord = record;
                                    record = switchRecord;

                                    end = start;
                                    tempEnd = updateRule.apply(start);
                                }
                            } else {
                                start = adjustStart(readers, updateRule.apply(start));
                            }
                        }
                    }

                    // 关闭 tagged interval reader
                    for (TaggedIntervalReader<K, V> reader : readers) {
                        // Only this task's copies are closed; the readers in tableReaders are not
                        // closed here.
                        reader.close();
                    }
                    // Marks this task's writer instance as done once all its tags are written.
                    writers.finish(writerIndex);
                });
            }
            }

            // Metadata is added only after the pool has closed, then the closed file is opened as
            // a table for the caller.
            writers.addMeta(meta);
            writers.close();

            return new CCFTable(outputFile);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Returns false at the first filter that rejects the record, so later filters are not called
     * for it.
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
     * Moves every reader to pos and returns the smallest position among the records they read that
     * carry pos's tag, or null when none has one. pos itself is returned when it is that minimum.
     * Example: readers reaching values 30 and 25 for the tag from pos 22 give a new point at 25.
     */
    private TaggedPoint<K, V> adjustStart(List<TaggedIntervalReader<K, V>> readers, TaggedPoint<K, V> pos) throws IOException {
        V regionStart = null;
        for (TaggedIntervalReader<K, V> reader : readers) {
            reader.find(pos);
            TEntry<TaggedPoint<K, V>, List<IRecord>> records = reader.read();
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
        // Lists input files in item order, then the output file, the thread count, whether any
        // metadata is set and the added field groups.
        StringBuilder builder = new StringBuilder("Merge multiple tagged-interval-based *.ccf into a single *.ccf:");
        builder.append("\n    Input File Name: ");
        for (Item<K, V> item : items) {
            builder.append("\n        ").append(item.readerOption.getTable().getFile());
        }

        builder.append("\n    Output File Name: " + outputFile);
        builder.append("\n    Number of Parallel Threads: " + threads);
        builder.append("\n    Store Metas: " + (meta.size() > 0));

        if (fields.numOfFields() > 0) {
            builder.append("\n    Fields in FieldGroup (" + fields.numOfFields() + " in total):");
            for (FieldGroupMeta fieldGroup : fields.getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }
        }

        return builder.toString();
    }

    /**
     * Pairs one input's reader option with the converter that turns its records at a point into
     * output values.
     */
    private static class Item<K, V extends Comparable<V>> {
        private final TaggedIntervalReaderOption<K, V> readerOption;
        private final BiConsumer<TEntry<TaggedPoint<K, V>, List<IRecord>>, IRecord> converter;

        private Item(TaggedIntervalReaderOption<K, V> readerOption,
                     BiConsumer<TEntry<TaggedPoint<K, V>, List<IRecord>>, IRecord> converter) {
            this.readerOption = readerOption;
            this.converter = converter;
        }
    }
}
