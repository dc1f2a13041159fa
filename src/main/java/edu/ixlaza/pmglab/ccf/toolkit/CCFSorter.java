/*
 * Sorts the records of a CCF table into a new CCF file by a key computed from each record, using a
 * rough-then-refined bucket scheme. The constructor fixes the input view and the output path, and
 * copies the input's meta and fields. Fluent setters, each guarded by one shared lock, configure
 * the tag and element mappers, bucket builder, converters, filters, format and thread count.
 * submit indexes record positions per tag into crude buckets in parallel, splits them into
 * size-capped refined buckets, spreads those over threads by record count, and has each thread
 * read, order, convert, filter and write its buckets into its own output part. isOrdered reports
 * true when there are no comparable fields, no element mapper or no records, and otherwise whether
 * building an indexer with the same mappers completes without throwing.
 */
package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.ccf.CCFFieldGroupMeta;
import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFFilter;
import edu.ixlaza.pmglab.ccf.CCFFormat;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFPartWriter;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.indexer.Bucket;
import edu.ixlaza.pmglab.ccf.indexer.CCFIndexer;
import edu.ixlaza.pmglab.ccf.indexer.CrudeBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.annotation.option.Range;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.Entry;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.easytools.Parallelizable;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.easytools.ValueUtils;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.example.ProcessBarTask;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Sort CCF file with comparable elements
 *
 * @param <T> Comparable type
 */
@OptionGroup(name = "Rough-Refined Bucket Sort Algorithm Options", items = {
        @Option(names = {"--comparable-field", "-cf"}, type = String[].class, arity = -1, splitter = EmptySplitter.class, format = "--comparable-field <field> <field> ...", description = "Specify fields as sorting keys instead of using the entire record object. These fields include the tag value and sorting values."),
        @Option(names = {"--tag", "-tag"}, type = String.class, format = "--tag <rule>", defaultTo = "0", description = "Specify the generation rules for the tag values using Java expression. The tags are unordered, and records within the same tag are sorted by value. In the expression, use 'record.get(string)' to retrieve the values of specified fields."),
        @Option(names = {"--sort-tag", "-st"}, type = String.class, format = "--sort-tag <rule>", description = "Specify the sorting method for the tag values using Java expression. If not specified, the tag values will not be sorted. In the expression, 'value1' represents the first tag value, 'value2' represents the second tag value, and the expression returns -1, 0, 1 representing value1 < value2, value1 = value2, value1 > value2."),
        @Option(names = {"--value", "-v"}, type = String.class, required = true, format = "--value <rule>", description = "Specify the generation rules for sorting values using Java expression. In the expression, use 'record.get(string)' to retrieve the values of specified fields."),
        @Option(names = {"--sort-value", "-sv"}, type = String.class, format = "--sort-value <rule>", defaultTo = "Integer.compare((int) value1, (int) value2)", description = "Specify the sorting method for the sorting values using Java expression. In the expression, 'value1' represents the first value, 'value2' represents the second value, and the expression returns -1, 0, 1 representing value1 < value2, value1 = value2, value1 > value2."),
        @Option(names = {"--bucket", "-b"}, type = String.class, format = "--bucket <rule>", defaultTo = "(int) value", description = "Use Java expressions to map sorting values with the same tag value to positive integers. The sorting algorithm further divides them into different bucket objects based on the mapped integer values. In the expression, 'value' represents the sorting value."),
        @Option(names = "--bucket-size", type = int.class, range = @Range(min = 131072, max = 4194304, floating = false), defaultTo = "1048576", description = "Set the maximum size of each sub-bucket during sorting, which directly affects whether sorting can be performed under limited memory. Typically, larger records and densely distributed data require smaller '--bucket-size'.")
})
public class CCFSorter<T extends Comparable<T>> extends Parallelizable {
    // Unmodifiable view of the input table and the fields read from it; the write pass reads full
    // output records through it.
    final ReaderOption readerOption;
    final File outputFile;
    // Meta written into the output header, seeded with the input table's meta.
    final CCFMeta meta = new CCFMeta();
    // Fields declared on the output writer, seeded with every field the reader option reads.
    final CCFFieldGroupMetas fields = new CCFFieldGroupMetas();
    // Fields read during indexing; tag and element mappers only ever see records carrying these
    // fields.
    final CCFFieldGroupMetas comparableFields = new CCFFieldGroupMetas();
    // Each converter receives a full record and its pointer from the index pass, in the order
    // added, before any filter runs.
    final BaseArray<BiConsumer<IRecord, Long>> converters = new Array<>();
    // A record is written only if every filter returns true.
    final BaseArray<Function<IRecord, Boolean>> filters = new Array<>();
    // Cap handed to refined() when crude buckets are split for the write pass.
    final Wrapper<Integer> maxRefinedBucketSize = new Wrapper<>(1048576);
    // When null, refined buckets keep the order in which tags were first merged.
    final Wrapper<Comparator<Object>> tagSorter = new Wrapper<>(null);
    // Default mapper puts every record under tag 0, so all records form one group.
    final Wrapper<Function<IRecord, Object>> tagMapper = new Wrapper<>((record -> 0));
    // Must be set before submit, which throws while this is null.
    final Wrapper<Function<IRecord, T>> elementMapper = new Wrapper<>(null);
    // Passed to every CrudeBuckets to map an element to its bucket index.
    final Wrapper<Function<T, Integer>> bucketBuilder = new Wrapper<>(null);
    final Wrapper<CCFFormat> format = new Wrapper<>(CCFFormat.FAST_FORMAT);
    // True hides both progress bars, since submit passes !silent to them.
    boolean silent = true;
    // Serialises every setter with submit, so configuration cannot change while a sort runs;
    // setters called from other threads block until it finishes.
    final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Create a comparable CCF file sorter
     *
     * @param tableObject ccf file path
     * @param outputFile  output ccf file path
     */
    @SuppressWarnings("unchecked")
    public CCFSorter(Object tableObject, Object outputFile) {
        // Only a String path or a java.io.File is accepted for the output; any other type raises
        // UnsupportedOperationException.
        this.readerOption = ReaderOption.of(tableObject).asUnmodifiable();
        if (outputFile instanceof String) {
            this.outputFile = new File((String) outputFile);
        } else if (outputFile instanceof java.io.File) {
            this.outputFile = new File((java.io.File) outputFile);
        } else {
            throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
        }

        // copy meta message
        this.meta.add(readerOption.getTable().getMeta());

        // set fields
        this.comparableFields.addFields(readerOption.getFields());
        // Both field sets start as all read fields, so by default the key functions see whole
        // records and the output keeps every field.
        this.fields.addFields(readerOption.getFields());
    }

    public boolean isOrdered() {
        // With no key fields or no element mapper there is nothing to compare, so the table counts
        // as ordered.
        if (this.comparableFields.numOfFields() == 0 || this.elementMapper.get() == null) {
            return true;
        }

        if (this.readerOption.numOfRecords() == 0) {
            return true;
        }

        // Stays null if building the indexer throws, which turns the result to false.
        CCFIndexer<?, T> indexer = null;
        // Exception and Error are both caught, so any failure in the mappers or the rebuild yields
        // false instead of propagating.
        try {
            indexer = new CCFIndexer.Builder<>(ReaderOption.of(this.readerOption.getTable(), this.comparableFields))
                    .silent(this.silent)
                    .setThreads(getThreads())
                    .setTagSorter(this.tagSorter.get())
                    .setTagMapper((Function<IRecord, Object>) this.tagMapper.get(), FieldType.unknown)
                    .setValueMapper((Function<IRecord, T>) this.elementMapper.get(), FieldType.unknown).rebuild();
        } catch (Exception | Error ignored) {

        }

        return indexer != null;
    }

    public File getOutputFile() {
        return this.outputFile;
    }

    public ReaderOption getReaderOption() {
        return this.readerOption;
    }

    @Override
    public CCFSorter<T> setThreads(int threads) {
        LOCK.lock();
        try {
            super.setThreads(threads);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add meta message
     *
     * @param keyString   key string
     * @param valueString value string
     * @return this sorter
     */
    public CCFSorter<T> addMeta(String keyString, String valueString) {
        LOCK.lock();
        try {
            // Appended to the meta written into the output header alongside the copied input meta.
            this.meta.add(keyString, valueString);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add meta message
     *
     * @param keyBytes   key string
     * @param valueBytes value string
     * @return this sorter
     */
    public CCFSorter<T> addMeta(ByteCode keyBytes, ByteCode valueBytes) {
        LOCK.lock();
        try {
            this.meta.add(keyBytes, valueBytes);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add meta message
     *
     * @param meta meta
     * @return this sorter
     */
    public CCFSorter<T> addMeta(CCFMeta meta) {
        LOCK.lock();
        try {
            this.meta.add(meta);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Drop all meta message
     */
    public CCFSorter<T> clearMeta() {
        LOCK.lock();
        try {
            // Also drops the meta copied from the input table in the constructor.
            this.meta.clear();
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Drop duplication meta message
     */
    public CCFSorter<T> dropDuplicationMeta() {
        LOCK.lock();
        try {
            this.meta.dropDuplication();
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add fields
     *
     * @param fieldName field name, format: {@code group};{@code field}
     * @param type      field type
     * @return this sorter
     */
    public CCFSorter<T> addField(String fieldName, FieldType type) {
        // The field name takes the form group;field and is appended to the output fields.
        return this.addFields(CCFFieldMeta.of(fieldName, type));
    }

    /**
     * Add fields
     *
     * @param fields Array of field info
     * @return this sorter
     */
    public CCFSorter<T> addFields(Iterable<CCFFieldMeta> fields) {
        if (fields != null) {
            LOCK.lock();
            try {
                // Null is ignored; fields are appended to, not replacing, the output field set.
                this.fields.addFields(fields);
            } finally {
                LOCK.unlock();
            }
        }
        return this;
    }

    /**
     * Drop all fields added
     */
    public CCFSorter<T> clearFields() {
        LOCK.lock();
        try {
            // With no output fields, submit writes only the header and meta, without records.
            this.fields.clear();
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set file format
     *
     * @param format CCF format, {@link CCFFormat}
     * @return this sorter
     */
    public CCFSorter<T> setCCFFormat(CCFFormat format) {
        LOCK.lock();
        try {
            // Applied only on the sorting path; the header-only path builds its writer without
            // setting a format.
            this.format.set(format);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add field handler
     *
     * @param converter filed converter
     * @return this sorter
     */
    @SuppressWarnings("unused")
    public CCFSorter<T> addValueConverter(Consumer<IRecord> converter) {
        if (converter != null) {
            LOCK.lock();
            try {
                // Wraps the single-argument converter so it is stored like the others, ignoring
                // the pointer.
                this.converters.add((record, ptr) -> converter.accept(record));
            } finally {
                LOCK.unlock();
            }
        }
        return this;
    }

    /**
     * Add field handler
     *
     * @param converter filed converter
     * @return this sorter
     */
    @SuppressWarnings("all")
    public CCFSorter<T> addValueConverter(BiConsumer<IRecord, Long> converter) {
        if (converter != null) {
            LOCK.lock();
            try {
                this.converters.add(converter);
            } finally {
                LOCK.unlock();
            }
        }
        return this;
    }

    /**
     * Add record filter
     *
     * @param mask remove data if mask is false; retain data if mask is true
     * @return this sorter
     */
    public CCFSorter<T> addRecordFilter(Function<IRecord, Boolean> mask) {
        if (mask == null) {
            return this;
        }
        LOCK.lock();
        try {
            // Filters run in insertion order after all converters; the first false discards the
            // record and stops the check.
            this.filters.add(mask);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set tag generator function
     *
     * @param tagMapper tag generator function
     * @return this sorter
     */
    @SuppressWarnings("all")
    public CCFSorter<T> setTagMapper(Function<IRecord, Object> tagMapper) {
        LOCK.lock();
        try {
            // Grouping uses the returned object as a map key, and the write pass compares it with
            // equals, so tags need consistent equals and hashCode.
            this.tagMapper.set(tagMapper);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set function to sort between tag objects
     *
     * @param tagComparator function to sort tag objects
     * @return this sorter
     */
    @SuppressWarnings("all")
    public CCFSorter<T> setTagSorter(Comparator<Object> tagComparator) {
        LOCK.lock();
        try {
            // Compares only tags, so the order of buckets that share a tag comes from refined().
            this.tagSorter.set(tagComparator);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set the max bucket size for the second sort
     *
     * @param size max bucket size, default 1048576, range: {@code [128, 4194304]}
     * @return this sorter
     */
    public CCFSorter<T> setRefinedBucketSize(int size) {
        LOCK.lock();
        try {
            // The requested size is passed through ValueUtils.valueOf with bounds 128 and 4194304
            // before it is stored.
            this.maxRefinedBucketSize.set(ValueUtils.valueOf(size, 128, 4194304));
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set fields to be compared
     *
     * @param fields fields to be compared
     * @return this sorter
     */
    public CCFSorter<T> setComparableFields(String... fields) {
        LOCK.lock();
        try {
            // Clearing first makes this a replacement, not an addition, of the key fields.
            this.comparableFields.clear();
            // Names are resolved against the fields the reader option reads.
            this.comparableFields.addFields(this.readerOption.getFields().getFields(fields));
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set fields to be compared
     *
     * @param fields fields to be compared
     * @return this sorter
     */
    public CCFSorter<T> setComparableFields(Iterable<CCFFieldMeta> fields) {
        LOCK.lock();
        try {
            this.comparableFields.clear();
            for (CCFFieldMeta field : fields) {
                // Fields the reader option does not read are skipped without error; if none
                // remain, isOrdered returns true.
                if (this.readerOption.containsField(field)) {
                    this.comparableFields.addField(field);
                }
            }
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set comparator and bucket builder
     *
     * @param elementMapper   comparator to compare with different elements
     * @param bucketGenerator bucket builder to map element to positive integer index
     * @return this sorter
     */
    public CCFSorter<T> setElementMapper(Function<IRecord, T> elementMapper, Function<T, Integer> bucketGenerator) {
        // A null element mapper leaves both values unchanged; a non-null one stores the bucket
        // generator too, even if that is null.
        if (elementMapper != null) {
            LOCK.lock();
            try {
                this.elementMapper.set(elementMapper);
                this.bucketBuilder.set(bucketGenerator);
            } finally {
                LOCK.unlock();
            }
        }
        return this;
    }

    /**
     * Set the switch of message display
     *
     * @param mask {@code true} is on
     * @return this sorter
     */
    public CCFSorter<T> silent(boolean mask) {
        LOCK.lock();
        try {
            // True hides the progress bars.
            this.silent = mask;
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Submit
     *
     * @return table of output
     * @throws IOException I/O error
     */
    public CCFTable submit() throws IOException {
        // Index reads use only the comparable fields, keeping records small while keys and tags
        // are computed.
        ReaderOption comparableOptions = ReaderOption.of(this.readerOption.getTable(), this.comparableFields);

        if (this.elementMapper.get() == null) {
            throw new UnsupportedOperationException();
        }

        LOCK.lock();
        try {
            ThreadQueue pool = new ThreadQueue(getThreads());

            // Shared tag-to-crude-bucket map; LinkedHashMap keeps the order in which tags were
            // first merged, which is the output order when no tag sorter is set.
            Map<Object, CrudeBuckets<T>> crudeBuckets = new LinkedHashMap<>();

            // One part reader per task, each covering a slice of the input.
            BaseArray<CCFReader> readers = new CCFReader(comparableOptions).part(getThreads());
            // The progress bar total is the input's record count, advanced by each record indexed.
            pool.addTasks(ProcessBarTask.start(new ProcessBar(this.readerOption.numOfRecords()).setUnit("records").setHeader("Rough-Indexed"), !silent));
            for (int threadId = 0; threadId < readers.size(); threadId++) {
                final int finalThreadId = threadId;
                // Each task fills its own map without locking and merges it into the shared map
                // only once, after its part is read.
                pool.addTasks((status, context) -> {
                    ProcessBar bar = context.cast(ProcessBar.class);
                    Map<Object, CrudeBuckets<T>> threadCrudeBucket = new LinkedHashMap<>();
                    CCFReader partReader = readers.get(finalThreadId);
                    IRecord record = partReader.getRecord();
                    while (partReader.read(record)) {
                        Object tag = this.tagMapper.get().apply(record);

                        if (!threadCrudeBucket.containsKey(tag)) {
                            // tell() has already moved past the record just read, so minus one is
                            // that record's position, which the write pass later seeks back to.
                            threadCrudeBucket.put(tag, new CrudeBuckets<>(this.bucketBuilder.get()).update(this.elementMapper.get().apply(record), partReader.tell() - 1));
                        } else {
                            threadCrudeBucket.get(tag).update(this.elementMapper.get().apply(record), partReader.tell() - 1);
                        }
                        bar.addProcessed(1);
                    }
                    partReader.close();

                    if (threadCrudeBucket.size() != 0) {
                        // The shared map is updated under its own monitor because several tasks
                        // may finish and merge at the same time.
                        synchronized (crudeBuckets) {
                            for (Object tag : threadCrudeBucket.keySet()) {
                                CrudeBuckets<T> bucket = threadCrudeBucket.get(tag);
                                if (!crudeBuckets.containsKey(tag)) {
                                    crudeBuckets.put(tag, new CrudeBuckets<>(this.bucketBuilder.get()));
                                }
                                crudeBuckets.get(tag).update(threadCrudeBucket.get(tag));
                            }
                        }
                    }
                });
            }
            pool.addTasks(ProcessBarTask.stop());
            // All indexing tasks must finish before crudeBuckets is read below.
            pool.await();

            // No records indexed, or no output fields: only the header and meta are written, and
            // the resulting file is loaded and returned.
            if ((crudeBuckets.size() == 0) || (this.fields.numOfFields() == 0)) {
                // write meta
                CCFWriter.Builder.of(this.outputFile)
                        .addFields(this.fields)
                        .build()
                        .writeMeta(this.meta).close();

                return CCFTable.load(this.outputFile);
            }

            // 获取细粒度的排序桶
            BaseArray<Entry<Object, Bucket<T>>> taskRefinedBuckets = new Array<>();
            // Each tag's crude buckets are split into refined buckets using the size cap; pairing
            // each bucket with its tag lets the write pass re-check tag membership.
            for (Object tag : crudeBuckets.keySet()) {
                for (Bucket<T> bucket : crudeBuckets.get(tag).refined(this.maxRefinedBucketSize.get())) {
                    taskRefinedBuckets.add(new Entry<>(tag, bucket));
                }
            }

            if (this.tagSorter.get() != null) {
                // 使用 tag 排序器对 精细排序桶 排序
                taskRefinedBuckets.sort((o1, o2) -> this.tagSorter.get().compare(o1.getKey(), o2.getKey()));
            }

            // Groups the refined buckets into at most one group per thread, weighing each bucket
            // by its record count.
            BaseArray<BaseArray<Entry<Object, Bucket<T>>>> taskIndexes = Interval.divide(taskRefinedBuckets, entry -> entry.getValue().getCount(), getThreads());
            // Opened with one part per group; task i writes group i into part i.
            CCFPartWriter writers = CCFWriter.Builder.of(this.outputFile)
                    .setFormat(this.format.get())
                    .addFields(this.fields).build(taskIndexes.size())
                    .writeMeta(this.meta);
            pool.addTasks(ProcessBarTask.start(new ProcessBar().setUnit("records").setHeader("Sorted"), !silent));
            // Bounded by both the group count and the thread count, so no task is started without
            // a group.
            for (int adjustedThreadId = 0; adjustedThreadId < Math.min(taskIndexes.size(), getThreads()); adjustedThreadId++) {
                int finalAdjustedThreadId = adjustedThreadId;
                pool.addTasks((status, context) -> {
                    ProcessBar bar = context.cast(ProcessBar.class);
                    BaseArray<Entry<Object, Bucket<T>>> taskRefinedBucket = taskIndexes.get(finalAdjustedThreadId);
                    CCFWriter writer = writers.getWriter(finalAdjustedThreadId);
                    // reader yields full output records by pointer; indexReader recomputes keys
                    // from the comparable fields.
                    CCFReader reader = new CCFReader(this.readerOption);
                    CCFReader indexReader = new CCFReader(comparableOptions);
                    IRecord writeOutRecord = writer.getRecord();
                    CCFFilter localFilter = new CCFFilter();
                    BaseArray<Entry<T, Long>> cachedPointers = new Array<>();
                    BaseArray<Entry<Integer, IRecord>> taskRecords;
                    // Buffer size for one batch: 128 for small inputs, otherwise 268435456 /
                    // (fields * 50) clamped to [128, 262144], e.g. 10 fields gives 536870, clamped
                    // to 262144, and 100 fields gives 53687.
                    if (this.readerOption.numOfRecords() < 128) {
                        taskRecords = new Array<>(128, false);
                    } else {
                        // 每个IRecord对象大约 (50 * numOfFields)B
                        taskRecords = new Array<>(ValueUtils.valueOf(268435456 / (this.readerOption.numOfFields() * 50), 128, 262144), false);
                    }

                    // Shares the record buffer's capacity so a batch of pointers never produces
                    // more records than the buffer holds.
                    BaseArray<Entry<Integer, Entry<T, Long>>> taskPointers = new Array<>(taskRecords.getCapacity());

                    for (Entry<Object, Bucket<T>> bucket : taskRefinedBucket) {
                        // Empty buckets are skipped before any seek or read.
                        if (bucket.getValue().getCount() == 0) {
                            continue;
                        }

                        // Both readers are limited to the record range the bucket spans, so scans
                        // for this bucket touch only that window.
                        reader.limit(bucket.getValue().getRecordIndexRange()).seek(0);
                        indexReader.limit(bucket.getValue().getRecordIndexRange()).seek(0);

                        // 判断精细排序桶是否紧凑
                        if (bucket.getValue().isCompact()) {
                            // In a compact bucket every record in the range belongs to it, so all
                            // are collected without checking tag or membership.
                            IRecord readInRecord = indexReader.getRecord();
                            while (indexReader.read(readInRecord)) {
                                cachedPointers.add(new Entry<>(this.elementMapper.get().apply(
                                        readInRecord
                                ), indexReader.tell() - 1));
                            }
                        } else {
                            // 使用过滤器检索记录
                            localFilter.clear();
                            // In a non-compact range, other tags' or buckets' records are
                            // interleaved, so only records whose tag equals this bucket's tag and
                            // whose element the bucket contains are kept.
                            localFilter.addRecordFilter(record1 -> this.tagMapper.get().apply(record1).equals(bucket.getKey()) && bucket.getValue().contains(this.elementMapper.get().apply(record1)));
                            IRecord readInRecord = indexReader.getRecord();
                            while (indexReader.read(readInRecord, localFilter)) {
                                cachedPointers.add(new Entry<>(this.elementMapper.get().apply(
                                        readInRecord
                                ), indexReader.tell() - 1));
                            }
                        }

                        // Orders by element via its compareTo; each pointer moves with its key.
                        cachedPointers.sort(Map.Entry.comparingByKey());

                        // Checks whether key order also has strictly increasing pointers, e.g.
                        // keys 1,2,3 at pointers 5,8,9 pass, while pointers 5,4,9 fail; a pass
                        // lets records stream in file order.
                        boolean isOrdered = true;
                        Entry<T, Long> lastPointer = cachedPointers.get(0);
                        for (int i = 1; i < cachedPointers.size(); i++) {
                            Entry<T, Long> pointer = cachedPointers.get(i);
                            if ((pointer.getKey().compareTo(lastPointer.getKey()) < 0) || (pointer.getValue() <= lastPointer.getValue())) {
                                isOrdered = false;
                                break;
                            }
                            lastPointer = pointer;
                        }

                        if (isOrdered) {
                            // Streaming path: one reusable record is read and written per pointer,
                            // since sort order equals file order here.
                            for (Entry<T, Long> pointer : cachedPointers) {
                                // 已经按照ptr升序排序
                                reader.seek(pointer.getValue());
                                reader.read(writeOutRecord);

                                // 修改记录
                                for (BiConsumer<IRecord, Long> c : this.converters) {
                                    c.accept(writeOutRecord, pointer.getValue());
                                }

                                // 过滤记录
                                skip:
                                {
                                    for (Function<IRecord, Boolean> mask : this.filters) {
                                        if (!mask.apply(writeOutRecord)) {
                                            // 如果返回False，那么丢弃该记录
                                            break skip;
                                        }
                                    }

                                    writer.write(writeOutRecord);
                                    bar.addProcessed(1);
                                }
                            }
                            // Emptied so the next bucket starts with no leftover pointers.
                            cachedPointers.clear();
                        } else {
                            // Non-streaming path: the sorted pointers are consumed in batches that
                            // fit the buffers.
                            while (cachedPointers.size() > 0) {
                                int l;
                                // Takes the smaller of the buffer's remaining room and the
                                // pointers left.
                                if (taskPointers.remaining() < cachedPointers.size()) {
                                    l = taskPointers.remaining();
                                } else {
                                    l = cachedPointers.size();
                                }

                                for (int i = 0; i < l; i++) {
                                    // popFirst keeps sort order, so i is each pointer's rank
                                    // within this batch.
                                    taskPointers.add(new Entry<>(i, cachedPointers.popFirst()));
                                }

                                // Reading in pointer order makes each seek move forward through
                                // the input.
                                taskPointers.sort(Comparator.comparingLong(o -> o.getValue().getValue()));
                                for (Entry<Integer, Entry<T, Long>> pointer : taskPointers) {
                                    // 已经按照ptr升序排序
                                    reader.seek(pointer.getValue().getValue());
                                    // A fresh record per pointer, since each is held in the buffer
                                    // until the batch is written.
                                    IRecord record = writeOutRecord.newInstance();
                                    reader.read(record);

                                    // 修改记录
                                    for (BiConsumer<IRecord, Long> c : this.converters) {
                                        c.accept(record, pointer.getValue().getValue());
                                    }

                                    // 过滤记录
                                    skip:
                                    {
                                        for (Function<IRecord, Boolean> mask : this.filters) {
                                            if (!mask.apply(record)) {
                                                // 如果返回False，那么丢弃该记录
                                                break skip;
                                            }
                                        }
                                        // Discarded records are never buffered; survivors keep
                                        // their rank, so their relative order is unchanged.
                                        taskRecords.add(new Entry<>(pointer.getKey(), record));
                                    }
                                }

                                // 按照原始顺序输出
                                taskRecords.sort(Comparator.comparingInt(Entry::getKey));
                                // Sorting by rank restores key order, e.g. ranks 0,1,2 at pointers
                                // 9,3,7 are read as 3,7,9 and written as ranks 0,1,2.
                                for (Entry<Integer, IRecord> record : taskRecords) {
                                    writer.write(record.getValue());
                                    bar.addProcessed(1);
                                }
                                // Both buffers are emptied so the next batch starts with full
                                // capacity.
                                taskRecords.clear();
                                taskPointers.clear();
                            }
                        }
                    }
                    // Each task releases its own buffers and readers once all its buckets are
                    // written.
                    taskRecords.close();
                    taskPointers.close();
                    reader.close();
                    indexReader.close();
                });
            }

            pool.addTasks(ProcessBarTask.stop());
            // The pool is closed before the part writers, then the output is loaded back as a
            // table.
            pool.close();
            writers.close();
            return CCFTable.load(this.outputFile);
        } finally {
            LOCK.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        // Lists the configuration; read-in and write-out field groups appear only when their sets
        // are non-empty.
        StringBuilder msg = new StringBuilder();
        msg.append("Sort records in *.ccf by specified fields:")
                .append("\n    Input File Name: ").append(this.readerOption.getFilePath())
                .append("\n    Output File Name: ").append(this.outputFile)
                .append("\n    Number of Parallel Threads: ").append(getThreads())
                .append("\n    Max Refined Bucket Size: ").append(this.maxRefinedBucketSize.get())
                .append("\n    Store Metas: ").append(this.meta.size() > 0)
                .append("\n    Sort By: ").append(StringArray.wrap(Array.wrap(this.comparableFields).apply(CCFFieldMeta::toString)).join(", "));

        if (this.readerOption.numOfFields() > 0) {
            msg.append("\n    Read In Fields (" + this.readerOption.numOfFields() + " in total):");
            for (CCFFieldGroupMeta fieldGroup : this.readerOption.getFields().getAllFieldGroups()) {
                msg.append("\n        ").append(fieldGroup.toString());
            }
        }

        if (fields.numOfFields() > 0) {
            msg.append("\n    Write Out Fields (" + this.fields.numOfFields() + " in total):");
            for (CCFFieldGroupMeta fieldGroup : this.fields.getAllFieldGroups()) {
                msg.append("\n        ").append(fieldGroup.toString());
            }
        }

        return msg.toString();
    }
}
