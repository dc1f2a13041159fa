/*
 * Sorts the records of a CCF table so that records with the same tag are grouped together and
 * ordered by a value within each group, and can also check whether a table is already in that
 * order. A fluent chain builds each job: setInput wraps the reader option, getTagFrom adds the tag
 * getter, and getValueFrom, getIntValueFrom or getLongValueFrom produces a setting object whose
 * isOrdered, bucketSort and memorySort do the work. The three setting classes run the same
 * algorithms for Comparable, int and long values. Each method first indexes the input in parallel,
 * one task per reader returned by part, and merges per-task results into a shared map under a
 * lock. The two sorts then run a second set of tasks, each writing through its own writer slot.
 * Tag groups come out in the tags' natural order when every tag is Comparable.
 */
package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.indexer.generics.Bucket;
import edu.ixlaza.pmglab.ccf.indexer.generics.BucketFlusher;
import edu.ixlaza.pmglab.ccf.indexer.generics.DynamicCrudeBuckets;
import edu.ixlaza.pmglab.ccf.indexer.generics.FixedCrudeBuckets;
import edu.ixlaza.pmglab.ccf.indexer.generics.RefinedBuckets;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.DynamicCrudeIntBuckets;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.FixedCrudeIntBuckets;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.IntBucket;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.IntBucketFlusher;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.DynamicCrudeLongBuckets;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.FixedCrudeLongBuckets;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.LongBucket;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.LongBucketFlusher;
import edu.ixlaza.pmglab.ccf.indexer.longvalue.RefinedLongBuckets;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.listener.ISortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.OutputConsumer;
import edu.ixlaza.pmglab.ccf.toolkit.output.OutputOption;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.function.TIntFunction;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

public class Sorter {

    /**
     * Throws even when reached by reflection, so no instance can exist; every entry point is
     * static.
     */
    private Sorter() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    /**
     * The tags in their natural order when they have one (chromosomes by index), else as given, so
     * that sorted records come out in the same group order whatever the tasks' completion order.
     */
    static <T> java.util.List<T> ordered(Collection<T> tags) {
        // Copies the tags into a new list, so the caller's collection is neither reordered nor
        // changed.
        java.util.List<T> order = new ArrayList<>(tags);
        // The test must hold for every tag. A null tag fails instanceof, so one null leaves the
        // whole list in its given order. An empty collection passes and sorts trivially. Tags that
        // are each Comparable must also be comparable with one another, because the sort compares
        // them pairwise.
        if (order.stream().allMatch(tag -> tag instanceof Comparable)) {
            // A null comparator sorts by natural order. For example, Integer tags given as 3, 1, 2
            // come back as 1, 2, 3. A mix of Comparable and non-Comparable tags skips this sort
            // and keeps the given order.
            order.sort(null);
        }
        return order;
    }

    /**
     * Wraps an option the caller has already built. Its field selection is used unchanged, and
     * this option is what the tag and value getters later see.
     */
    public static <I extends IReaderOption<I>> InputSetting<I> setInput(I input) {
        return new InputSetting<>(input);
    }

    /**
     * With no field names, the option is built with every field added. With names, only the listed
     * fields are read. For example, setInput("a.ccf") reads all fields, while setInput("a.ccf",
     * "POS") reads only POS.
     */
    public static InputSetting<ReaderOption> setInput(String file, String... fields) throws IOException {
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(file).addAllFields());
        }
        return new InputSetting<>(new ReaderOption(file, fields));
    }

    /**
     * Same rule as the String overload: an empty fields array selects every field.
     */
    public static InputSetting<ReaderOption> setInput(File file, String... fields) throws IOException {
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(file).addAllFields());
        }
        return new InputSetting<>(new ReaderOption(file, fields));
    }

    /**
     * Same rule as the String overload, for a LiveFile source.
     */
    public static InputSetting<ReaderOption> setInput(LiveFile file, String... fields) throws IOException {
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(file).addAllFields());
        }
        return new InputSetting<>(new ReaderOption(file, fields));
    }

    /**
     * Unlike the file-based overloads, building from an open CCFTable declares no IOException. The
     * empty-fields rule is the same.
     */
    public static InputSetting<ReaderOption> setInput(CCFTable table, String... fields) {
        if (fields.length == 0) {
            return new InputSetting<>(new ReaderOption(table).addAllFields());
        }
        return new InputSetting<>(new ReaderOption(table, fields));
    }

    /**
     * First stage of the fluent chain. It only carries the reader option forward until a tag
     * getter is supplied.
     */
    public static class InputSetting<I extends IReaderOption<I>> {
        final I input;

        private InputSetting(I input) {
            this.input = input;
        }

        /**
         * The tag getter is applied to each BoxRecord read during indexing. Records whose tags are
         * equal by Objects.equals form one group.
         */
        public <T> TagSetting<I, T> getTagFrom(Function<BoxRecord, T> tagGetter) {
            return new TagSetting<>(input, tagGetter);
        }
    }

    /**
     * Second stage. It holds the input and the tag getter and lets the caller pick one of three
     * value kinds.
     */
    public static class TagSetting<I extends IReaderOption<I>, T> {
        final I input;
        final Function<BoxRecord, T> tagGetter;

        private TagSetting(I input, Function<BoxRecord, T> tagGetter) {
            this.input = input;
            this.tagGetter = tagGetter;
        }

        /**
         * Values must be Comparable to themselves. They are compared with compareTo in isOrdered
         * and memorySort, and with Comparator.comparing in bucketSort.
         */
        public <V extends Comparable<V>> SorterSetting<I, T, V> getValueFrom(Function<BoxRecord, V> valueGetter) {
            return new SorterSetting<>(input, tagGetter, valueGetter);
        }

        /**
         * Primitive int values avoid boxing in isOrdered and memorySort and use the int bucket
         * classes.
         */
        public IntSorterSetting<I, T> getIntValueFrom(ToIntFunction<BoxRecord> valueGetter) {
            return new IntSorterSetting<>(input, tagGetter, valueGetter);
        }

        /**
         * Primitive long values use the long bucket classes and compare with plain long ordering.
         */
        public LongSorterSetting<I, T> getLongValueFrom(ToLongFunction<BoxRecord> valueGetter) {
            return new LongSorterSetting<>(input, tagGetter, valueGetter);
        }
    }

    /**
     * Holds the settings for sorting by a Comparable value. Setters return this so calls can be
     * chained, and every field keeps a usable default, so the sort methods can be called directly.
     */
    public static class SorterSetting<I extends IReaderOption<I>, T, V extends Comparable<V>> {
        final I input;
        final Function<BoxRecord, T> tagGetter;
        final Function<BoxRecord, V> valueGetter;
        /**
         * Receives progress events from all three methods. crudeIndex and sort are called from
         * several tasks at once, so an implementation must accept concurrent calls.
         */
        ISortListener<I, OutputOption<IRecord, ?>> listener = ISortListener.EMPTY;
        /**
         * Passed with the maximum to refined in bucketSort to size the refined buckets. The
         * default is 1024.
         */
        int minRefinedBucketSize = 1024;
        /**
         * The default is 2097152, which is 2 to the 21st power.
         */
        int maxRefinedBucketSize = 2097152;
        /**
         * Largest number of records loaded into memory at once when bucketSort reorders a bucket
         * that is out of order. The default is 65536.
         */
        int bufferSize = 65536;
        /**
         * Handed to each FixedCrudeBuckets that bucketSort builds. The default maps every value to
         * 0.
         */
        ToIntFunction<V> projection = value -> 0;

        private SorterSetting(I input, Function<BoxRecord, T> tagGetter, Function<BoxRecord, V> valueGetter) {
            this.input = input;
            this.tagGetter = tagGetter;
            this.valueGetter = valueGetter;
        }

        public SorterSetting<I, T, V> setMinBucketSize(int size) {
            // The size is passed to ValueUtils.valueOf with the bounds 2 and 1 << 28 (268435456),
            // and that result is stored. The maximum is set separately.
            this.minRefinedBucketSize = ValueUtils.valueOf(size, 2, 1 << 28);
            return this;
        }

        public SorterSetting<I, T, V> setMaxBucketSize(int size) {
            // Uses the bounds 128 and 1 << 28, which differ from the minimum's bounds.
            this.maxRefinedBucketSize = ValueUtils.valueOf(size, 128, 1 << 28);
            return this;
        }

        public SorterSetting<I, T, V> setBufferSize(int size) {
            // Uses the bounds 64 and 1 << 28. The value caps each read batch in bucketSort's
            // unordered path.
            this.bufferSize = ValueUtils.valueOf(size, 64, 1 << 28);
            return this;
        }

        public SorterSetting<I, T, V> projectValue(ToIntFunction<V> projection) {
            // A null projection restores the default, so the field is never null when bucketSort
            // builds its buckets.
            if (projection == null) {
                this.projection = v -> 0;
            } else {
                this.projection = projection;
            }
            return this;
        }

        public SorterSetting<I, T, V> setListener(ISortListener<I, OutputOption<IRecord, ?>> listener) {
            // A null listener restores ISortListener.EMPTY, so the methods can call the listener
            // without null checks.
            if (listener == null) {
                this.listener = ISortListener.EMPTY;
            } else {
                this.listener = listener;
            }
            return this;
        }

        /**
         * Returns true only if every tag's records form one contiguous run and values never
         * decrease inside that run, and tags that have a natural order (chromosomes) come in it.
         * Any reordering, including a tag that comes back after another tag, gives false.
         */
        public boolean isOrdered(int threads) throws IOException {
            // The thread count comes from RuntimeProperty.verifyThreads. The number of tasks still
            // follows the number of readers that part returns.
            threads = RuntimeProperty.verifyThreads(threads);

            // crude index for bucket sort
            Map<T, DynamicCrudeBuckets<V>> crudeBuckets = new LinkedHashMap<>();
            // The merged index (the LinkedHashMap above) is filled from every task under its own
            // lock. The readers come from part(threads), and each task indexes only the records of
            // its own reader.
            List<CCFReader> readers = new CCFReader(input).part(threads);
            // Reports true once a bucket holds 4096 or more entries. DynamicCrudeBuckets decides
            // what follows from that.
            BucketFlusher<V> flusher = (bucket, value, pointer) -> bucket.getCount() >= 4096;

            // Shared by all tasks. The first task that finds disorder clears it, the others notice
            // at their next record and stop early, and no merge happens once it is false.
            AtomicBoolean ordered = new AtomicBoolean(true);

            // Only the crude-index events are sent here. isOrdered reads records but writes none,
            // so no sort events are sent.
            this.listener.startCrudeIndex(input);
            // One task per reader. Leaving the try block closes the queue, and the result check
            // after the block relies on every task having finished.
            try (ThreadQueue pool = new ThreadQueue(readers.size())) {
                for (int i = 0; i < readers.size(); i++) {
                    final int threadId = i;
                    pool.addTask((s, c) -> {
                        // Each task's index is private and needs no locking until the merge.
                        final Map<T, DynamicCrudeBuckets<V>> partialIndexer = new THashMap<>();
                        try (final CCFReader reader = readers.get(threadId)) {
                            final BoxRecord record = reader.getRecord();
                            // A part with no records skips the scan. Its empty map still reaches
                            // the merge and adds nothing.
                            if (reader.read(record)) {
                                T tag = tagGetter.apply(record);
                                V value = valueGetter.apply(record);
                                T lastTag = tag;
                                V lastValue = value;
                                DynamicCrudeBuckets<V> lastBuckets = new DynamicCrudeBuckets<>(flusher);
                                partialIndexer.put(tag, lastBuckets);
                                // The reader's tell() after a read, minus one, is stored as the
                                // record's pointer. The same formula is used wherever a pointer is
                                // recorded.
                                lastBuckets.update(value, reader.tell() - 1);
                                this.listener.crudeIndex(input, 1);

                                while (reader.read(record)) {
                                    // Another task has already found disorder. Returning skips
                                    // this task's merge, and try-with-resources still closes the
                                    // reader.
                                    if (!ordered.get()) {
                                        return;
                                    }
                                    tag = tagGetter.apply(record);
                                    value = valueGetter.apply(record);

                                    if (!Objects.equals(tag, lastTag)) {
                                        lastTag = tag;
                                        // Inside one part, a tag returning after a different tag
                                        // means its records are split. For example, tags A, A, B,
                                        // A fail when the last A is read. A tag split across two
                                        // parts is not caught here: both parts merge into the same
                                        // buckets, and the checks on the merged buckets decide.
                                        if (partialIndexer.containsKey(tag)) {
                                            ordered.set(false);
                                            break;
                                        }
                                        partialIndexer.put(tag, lastBuckets = new DynamicCrudeBuckets<>(flusher));
                                    } else if (lastValue.compareTo(value) > 0) {
                                        ordered.set(false);
                                        break;
                                    }
                                    lastValue = value;
                                    lastBuckets.update(value, reader.tell() - 1);
                                    this.listener.crudeIndex(input, 1);
                                }
                            }
                            // Merges under the lock on the shared map. A task that broke out
                            // because of disorder reaches here with the flag false and merges
                            // nothing.
                            synchronized (crudeBuckets) {
                                if (ordered.get()) {
                                    for (T tag : partialIndexer.keySet()) {
                                        if (!crudeBuckets.containsKey(tag)) {
                                            crudeBuckets.put(tag, new DynamicCrudeBuckets<>(flusher));
                                        }
                                        // The first task to merge a tag creates its entry. Later
                                        // tasks add their buckets to that entry, so each tag ends
                                        // with one merged index whatever the part boundaries.
                                        crudeBuckets.get(tag).update(partialIndexer.get(tag));
                                    }
                                }
                            }
                        }
                    });
                }
            }
            this.listener.stopCrudeIndex(input);

            // If any task found disorder, the merged index may be incomplete. The method answers
            // false without looking at it.
            if (ordered.get()) {
                Map<T, RefinedBuckets<V>> indexer = new LinkedHashMap<>();
                for (T key : crudeBuckets.keySet()) {
                    // Builds each tag's refined buckets from its merged crude buckets. The
                    // isOrdered, isCompact and pointer range used below come from these.
                    indexer.put(key, crudeBuckets.get(key).refined());
                }
                // The tag groups must also come in the natural order of their tags, as bucketSort
                // writes them.
                long lastPointer = -1;
                // Walks the tags in the order ordered() gives. With Comparable tags, each tag's
                // smallest pointer must not be below the previous tag's largest. For example, tag
                // 1 at pointers 100 to 199 and tag 2 at 0 to 99 visit tag 1 first and set
                // lastPointer to 199, and tag 2's minimum of 0 is below it, so the answer is
                // false.
                for (T key : ordered(indexer.keySet())) {
                    RefinedBuckets<V> buckets = indexer.get(key);
                    // Non-Comparable tags skip the pointer test, since no natural order exists to
                    // follow. They still must be ordered and compact.
                    if (!buckets.isOrdered() || !buckets.isCompact() || (key instanceof Comparable && buckets.getMinPointer() < lastPointer)) {
                        return false;
                    }
                    // Starting from -1 lets the first tag pass the pointer test whatever its
                    // minimum pointer.
                    lastPointer = buckets.getMaxPointer();
                }
                return true;
            }
            return false;
        }

        /**
         * Sorts by bucketing. A parallel pass builds crude buckets per tag. These are refined into
         * buckets sized by the minimum and maximum settings and spread over tasks by record count.
         * Each task writes its buckets in turn, copying a bucket straight through when it is
         * already in order and otherwise sorting it in batches of at most bufferSize records.
         */
        public void bucketSort(OutputOption<IRecord, ?> output,
                               int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);

            // crude index for bucket sort
            Map<T, FixedCrudeBuckets<V>> crudeBuckets = new THashMap<>();
            // Unlike isOrdered, the index here is a THashMap with no insertion order. Group order
            // is set later by ordered().
            List<CCFReader> readers = new CCFReader(input).part(threads);
            // The same queue runs the indexing tasks and then the sort tasks.
            ThreadQueue queue = new ThreadQueue(threads);
            this.listener.startCrudeIndex(input);
            for (int i = 0; i < readers.size(); i++) {
                int threadId = i;
                queue.addTask((status, context) -> {
                    // Per-task crude buckets, merged into the shared map once the part is read.
                    Map<T, FixedCrudeBuckets<V>> threadCrudeBucket = new THashMap<>();
                    try (final CCFReader reader = readers.get(threadId)) {
                        final BoxRecord record = reader.getRecord();
                        if (reader.read(record)) {
                            T tag = tagGetter.apply(record);
                            V value = valueGetter.apply(record);

                            T lastTag = tag;
                            FixedCrudeBuckets<V> lastBuckets = new FixedCrudeBuckets<>(projection);
                            threadCrudeBucket.put(tag, lastBuckets);
                            lastBuckets.update(value, reader.tell() - 1);
                            this.listener.crudeIndex(input, 1);

                            while (reader.read(record)) {
                                tag = tagGetter.apply(record);
                                value = valueGetter.apply(record);

                                if (!Objects.equals(tag, lastTag)) {
                                    lastTag = tag;
                                    // Unlike isOrdered, a tag that returns is not an error here.
                                    // Its existing buckets are picked up again, and the record is
                                    // added to them.
                                    if (!threadCrudeBucket.containsKey(tag)) {
                                        threadCrudeBucket.put(tag, lastBuckets = new FixedCrudeBuckets<>(projection));
                                    } else {
                                        lastBuckets = threadCrudeBucket.get(tag);
                                    }
                                }
                                // Every record goes into the buckets of its tag, whatever its
                                // value order. The bucket classes track order and compactness
                                // themselves.
                                lastBuckets.update(value, reader.tell() - 1);

                                // crude index stream record
                                this.listener.crudeIndex(input, 1);
                            }
                        }
                    }
                    // An empty part takes no lock. Otherwise the merge creates the tag's entry on
                    // first sight and adds this task's buckets to it.
                    if (!threadCrudeBucket.isEmpty()) {
                        synchronized (crudeBuckets) {
                            for (T tag : threadCrudeBucket.keySet()) {
                                FixedCrudeBuckets<V> bucket = threadCrudeBucket.get(tag);
                                if (!crudeBuckets.containsKey(tag)) {
                                    crudeBuckets.put(tag, new FixedCrudeBuckets<>(projection));
                                }
                                crudeBuckets.get(tag).update(threadCrudeBucket.get(tag));
                            }
                        }
                    }
                });
            }
            // The refinement below needs every task's merge finished, so await comes before the
            // shared map is read.
            queue.await();
            this.listener.stopCrudeIndex(input);

            // refined index
            List<TEntry<T, Bucket<V>>> taskRefinedBuckets = new List<>();
            // The refined buckets are appended tag by tag in ordered() order. This fixes the group
            // order of the whole output, independent of which indexing task finished first.
            for (T tag : ordered(crudeBuckets.keySet())) {
                for (Bucket<V> intBucket : crudeBuckets.get(tag).refined(minRefinedBucketSize, maxRefinedBucketSize)) {
                    // Empty refined buckets are dropped so that no task gets work with no records.
                    if (intBucket.getCount() > 0) {
                        taskRefinedBuckets.add(new TEntry<>(tag, intBucket));
                    }
                }
            }
            // Splits the bucket list into groups for the tasks, weighted by record count. The
            // number of groups returned, not threads, sets both the writer count and the number of
            // sort tasks.
            List<List<TEntry<T, Bucket<V>>>> taskIndexes = taskRefinedBuckets.divide(e -> e.getValue().getCount(), threads);

            // output file
            OutputConsumer<IRecord> writer = output.getWriters(taskIndexes.size());

            // Sort events start only after the writers exist and the whole index is built.
            this.listener.startSort(input, output);
            // each item
            for (int i = 0; i < taskIndexes.size(); i++) {
                int threadId = i;

                // Each sort task owns the bucket group at its index and writes only through the
                // writer slot with that same index.
                queue.addTask((status, context) -> {
                    List<TEntry<T, Bucket<V>>> taskRefinedBucket = taskIndexes.get(threadId);

                    // dataReader is built from the table and gives the records that are written.
                    // indexReader is built from the input option, the same one the getters saw
                    // while indexing, so valueGetter reads the same fields again.
                    final CCFReader dataReader = new CCFReader(input.getTable());
                    final CCFReader indexReader = new CCFReader(input);
                    final BoxRecord indexRecord = indexReader.getRecord();

                    final BoxRecord dataRecord = dataReader.getRecord();

                    // New pooled records take the field keys of dataRecord, so a record read in a
                    // batch has the same layout as a record copied directly.
                    final LinkedObjectPool<BoxRecord> boxRecords = new LinkedObjectPool<>(() -> new BoxRecord(dataRecord.keys()));
                    final LinkedObjectPool<Element<V>> elements = new LinkedObjectPool<>(() -> {
                        Element<V> element = new Element<>();
                        element.pointer = -1;
                        element.record = null;
                        element.value = null;
                        return element;
                    });
                    List<Element<V>> batchRecords = new List<>();

                    for (TEntry<T, Bucket<V>> bucket : taskRefinedBucket) {
                        // Kept as a guard, since empty buckets are already filtered out before
                        // divide.
                        if (bucket.getValue().getCount() == 0) {
                            continue;
                        }

                        // Both readers are limited to the bucket's record range and rewound to its
                        // start before anything in this bucket is read.
                        dataReader.limit(bucket.getValue().getRecordIndexRange()).seek(0L);
                        indexReader.limit(bucket.getValue().getRecordIndexRange()).seek(0L);

                        // An ordered bucket needs no value sort. Its records are written in the
                        // order they are stored.
                        if (bucket.getValue().isOrdered()) {
                            // Compact and ordered: reading the limited range from start to end
                            // writes exactly this bucket's records.
                            if (bucket.getValue().isCompact()) {
                                while (dataReader.read(dataRecord)) {
                                    writer.write(threadId, dataRecord);
                                    this.listener.sort(input, output, 1);
                                }
                            } else {
                                // Ordered but not compact: the bucket's own pointers pick its
                                // records out of the range, one seek each.
                                TLongIterator pointers = bucket.getValue().iterator();
                                while (pointers.hasNext()) {
                                    dataReader.seek(pointers.next());
                                    dataReader.read(dataRecord);
                                    writer.write(threadId, dataRecord);
                                    this.listener.sort(input, output, 1);
                                }
                            }
                        } else {
                            // Prepares one pooled element per record in the bucket before they are
                            // filled by position.
                            elements.require((int) bucket.getValue().getCount());

                            // For a compact bucket, every record in the limited range belongs to
                            // it, so a plain scan fills the elements in order.
                            if (bucket.getValue().isCompact()) {
                                int index = 0;
                                while (indexReader.read(indexRecord)) {
                                    Element<V> element = elements.get(index);
                                    // The pointer is taken from indexReader. It is later used to
                                    // seek dataReader, so both readers must number records the
                                    // same way.
                                    element.pointer = indexReader.tell() - 1;
                                    element.value = valueGetter.apply(indexRecord);
                                    index++;
                                }
                            } else {
                                int index = 0;
                                TLongIterator pointers = bucket.getValue().iterator();
                                while (pointers.hasNext()) {
                                    indexReader.seek(pointers.next());
                                    indexReader.read(indexRecord);
                                    Element<V> element = elements.get(index);
                                    element.pointer = indexReader.tell() - 1;
                                    element.value = valueGetter.apply(indexRecord);
                                    index++;
                                }
                            }

                            // Orders the whole bucket by value once. Batches are then taken from
                            // the front, so each batch holds the next smallest values.
                            elements.sort(Comparator.comparing(o -> o.value));
                            while (elements.size() > 0) {
                                // The last batch may be short. For example, 150 elements with
                                // bufferSize 64 give batches of 64, 64 and 22.
                                int size = Math.min(bufferSize, elements.size());
                                boxRecords.require(size);

                                for (int j = 0; j < size; j++) {
                                    // popFirst removes the element from the sorted pool, so the
                                    // loop condition counts down to zero.
                                    batchRecords.add(elements.popFirst());
                                }

                                // Sorting the batch by pointer makes the reads move forward
                                // through the data instead of jumping around in value order.
                                batchRecords.sort(Comparator.comparingLong(o -> (o.pointer)));
                                for (int j = 0; j < size; j++) {
                                    Element<V> element = batchRecords.get(j);
                                    // Each record is read into its own pooled BoxRecord. A single
                                    // shared record would be overwritten before the batch is
                                    // written.
                                    dataReader.seek(element.pointer);
                                    BoxRecord record = boxRecords.popFirst();
                                    dataReader.read(record);
                                    element.record = record;
                                }

                                // Puts the batch back into value order for writing. Because every
                                // batch holds smaller values than the next, the bucket comes out
                                // fully ordered.
                                batchRecords.sort(Comparator.comparing(o -> (o.value)));
                                for (Element<V> record : batchRecords) {
                                    writer.write(threadId, record.record);
                                    this.listener.sort(input, output, 1);
                                }
                                // Both are emptied after each batch so the next batch starts from
                                // zero. Pooled records are not handed out twice in one batch.
                                batchRecords.clear();
                                boxRecords.clear();
                            }
                            // The pool is emptied before the next bucket refills it by position
                            // from index zero.
                            elements.clear();
                        }
                        // Releases the bucket after its records are written. It is not read again.
                        bucket.getValue().destroy();
                    }
                    // Called once per task, after all of its buckets are written.
                    batchRecords.close();
                    boxRecords.close();
                    elements.close();
                    dataReader.close();
                    indexReader.close();
                    taskRefinedBucket.close();
                    // Marks this task's writer slot done. It follows the task's last write.
                    writer.finish(threadId);
                });
            }
            // Closing the queue comes before writer.close, so every task has written and finished
            // its slot before the writers are closed.
            queue.close();
            // Closed once for all slots, after every task has called finish.
            writer.close();

            this.listener.stopSort(input, output);
        }

        /**
         * One record of an unordered bucket: its value for sorting, its pointer for the read, and
         * the record once it is loaded. The pool's factory starts pointer at -1 and the other
         * fields at null.
         */
        private static class Element<V extends Comparable<V>> {
            BoxRecord record;
            V value;
            long pointer;
        }

        /**
         * Sorts fully in memory. The indexing tasks keep a tag, value and pointer for every
         * record. One comparator orders them by tag group, then value, then pointer, and the sort
         * tasks read the records back in that order. Memory grows with the record count, unlike
         * bucketSort, which holds at most bufferSize records per task at once.
         */
        public void memorySort(OutputOption<IRecord, ?> output,
                               int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);

            // Filled by every indexing task under its own lock, and sorted once after all tasks
            // finish.
            List<MemoryObject<T, V>> pointers = new List<>();
            List<CCFReader> readers = new CCFReader(input).part(threads);

            ThreadQueue queue = new ThreadQueue(threads);
            // Groups come in the natural order of their tags (see ordered). Tags are added as each
            // part is merged, so otherwise the order follows which task finishes first.
            IndexableSet<T> tags = new LinkedSet<>();
            // The tag set shares the lock of the pointer list. Both are updated in the same
            // synchronized block.
            this.listener.startCrudeIndex(input);

            for (int i = 0; i < readers.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    // Each task collects its part without locking, then adds it to the shared list
                    // in a single locked pass.
                    List<MemoryObject<T, V>> objects = new List<>();

                    try (final CCFReader reader = readers.get(threadId)) {
                        final BoxRecord record = reader.getRecord();
                        while (reader.read(record)) {
                            T tag = tagGetter.apply(record);
                            V value = valueGetter.apply(record);
                            // Stores the record's pointer in the same tell() minus one form the
                            // other methods use.
                            objects.add(new MemoryObject<>(tag, value, reader.tell() - 1));

                            this.listener.crudeIndex(input, 1);
                        }
                    }
                    // An empty part takes no lock and adds no tags.
                    if (objects.size() != 0) {
                        synchronized (pointers) {
                            for (MemoryObject<T, V> object : objects) {
                                pointers.add(object);
                                tags.add(object.tag);
                            }
                        }
                    }
                });
            }
            // The sort below needs every part merged, so await comes first.
            queue.await();
            this.listener.stopCrudeIndex(input);

            // The group order comes from ordered(). A tag's index in this set is its group rank in
            // the comparator.
            IndexableSet<T> order = new LinkedSet<>(ordered(tags));
            // Compares group rank first, then value, then pointer. For example, (tag 1, 50,
            // pointer 9) comes before (tag 2, 10, pointer 3), and two records of the same tag and
            // value keep file order because of the pointer.
            Comparator<MemoryObject<T, V>> comparator = (o1, o2) -> {
                int status = Integer.compare(order.indexOf(o1.tag), order.indexOf(o2.tag));
                if (status == 0) {
                    status = o1.value.compareTo(o2.value);
                    if (status == 0) {
                        status = Long.compare(o1.pointer, o2.pointer);
                    }
                }
                return status;
            };

            // The pointer tie-break makes the comparator total, so the order does not depend on
            // the order in which parts were merged.
            pointers.sort(comparator);
            // Weight 1 per record spreads the sorted list over the tasks by record count. The
            // number of groups returned sets the number of writers and tasks.
            List<List<MemoryObject<T, V>>> tasks = pointers.divide(v -> 1L, threads);

            OutputConsumer<IRecord> writer = output.getWriters(tasks.size());

            this.listener.startSort(input, output);
            for (int i = 0; i < tasks.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    // Each task takes a contiguous slice of the sorted list and writes it through
                    // its own writer slot.
                    List<MemoryObject<T, V>> objects = tasks.get(threadId);

                    // Reads from the table, as bucketSort does for the records it writes. One
                    // reused record is enough, since each record is written before the next read.
                    CCFReader dataReader = new CCFReader(input.getTable());
                    BoxRecord record = dataReader.getRecord();

                    MemoryObject<T, V> object;
                    // popFirst empties the slice as it is written, so the loop ends when every
                    // record in the slice is out.
                    while (objects.size() > 0) {
                        object = objects.popFirst();
                        dataReader.seek(object.pointer);
                        dataReader.read(record);
                        writer.write(threadId, record);

                        this.listener.sort(input, output, 1);
                    }

                    dataReader.close();
                    // Each task finishes its slot after its last write.
                    writer.finish(threadId);
                });
            }
            // Closing the queue precedes closing the writer, so every slice is written before the
            // writers close.
            queue.close();

            writer.close();
            this.listener.stopSort(input, output);
        }

        /**
         * One entry per input record. It is immutable once built and ordered by the comparator in
         * memorySort.
         */
        private static class MemoryObject<T, V> {
            final T tag;
            final V value;
            final long pointer;

            public MemoryObject(T tag, V value, long pointer) {
                this.tag = tag;
                this.value = value;
                this.pointer = pointer;
            }
        }
    }

    /**
     * Same job as SorterSetting, for int values. Values stay primitive in isOrdered and memorySort
     * and use the int bucket classes.
     */
    public static class IntSorterSetting<I extends IReaderOption<I>, T> {
        final I input;
        final Function<BoxRecord, T> tagGetter;
        final ToIntFunction<BoxRecord> valueGetter;
        ISortListener<I, OutputOption<IRecord, ?>> listener = ISortListener.EMPTY;
        int minRefinedBucketSize = 1024;
        int maxRefinedBucketSize = 2097152;
        int bufferSize = 65536;
        /**
         * Unlike the generic and long settings, the default projection returns the value
         * unchanged.
         */
        TIntFunction projection = value -> value;

        private IntSorterSetting(I input, Function<BoxRecord, T> tagGetter, ToIntFunction<BoxRecord> valueGetter) {
            this.input = input;
            this.tagGetter = tagGetter;
            this.valueGetter = valueGetter;
        }

        public IntSorterSetting<I, T> setMinBucketSize(int size) {
            this.minRefinedBucketSize = ValueUtils.valueOf(size, 2, 1 << 28);
            return this;
        }

        public IntSorterSetting<I, T> setMaxBucketSize(int size) {
            this.maxRefinedBucketSize = ValueUtils.valueOf(size, 128, 1 << 28);
            return this;
        }

        public IntSorterSetting<I, T> setBufferSize(int size) {
            this.bufferSize = ValueUtils.valueOf(size, 64, 1 << 28);
            return this;
        }

        /**
         * A null argument restores the identity projection, not a constant one.
         */
        public IntSorterSetting<I, T> projectValue(TIntFunction projection) {
            if (projection == null) {
                this.projection = value -> value;
            } else {
                this.projection = projection;
            }
            return this;
        }

        public IntSorterSetting<I, T> setListener(ISortListener<I, OutputOption<IRecord, ?>> listener) {
            if (listener == null) {
                this.listener = ISortListener.EMPTY;
            } else {
                this.listener = listener;
            }
            return this;
        }

        /**
         * Same contract as the generic isOrdered. Values are compared with plain int ordering, and
         * tags that have a natural order (chromosomes) must come in it.
         */
        public boolean isOrdered(int threads) throws IOException {
            // The flow matches the generic isOrdered, with int values and the int bucket classes.
            threads = RuntimeProperty.verifyThreads(threads);

            // crude index for bucket sort
            Map<T, DynamicCrudeIntBuckets> crudeBuckets = new LinkedHashMap<>();
            List<CCFReader> readers = new CCFReader(input).part(threads);
            // Same 4096-entry threshold as the generic isOrdered, for int buckets.
            IntBucketFlusher flusher = (bucket, value, pointer) -> bucket.getCount() >= 4096;

            AtomicBoolean ordered = new AtomicBoolean(true);

            this.listener.startCrudeIndex(input);
            try (ThreadQueue pool = new ThreadQueue(readers.size())) {
                for (int i = 0; i < readers.size(); i++) {
                    final int threadId = i;
                    pool.addTask((s, c) -> {
                        final Map<T, DynamicCrudeIntBuckets> partialIndexer = new THashMap<>();
                        try (final CCFReader reader = readers.get(threadId)) {
                            final BoxRecord record = reader.getRecord();
                            if (reader.read(record)) {
                                T tag = tagGetter.apply(record);
                                int value = valueGetter.applyAsInt(record);
                                T lastTag = tag;
                                int lastValue = value;
                                DynamicCrudeIntBuckets lastBuckets = new DynamicCrudeIntBuckets(flusher);
                                partialIndexer.put(tag, lastBuckets);
                                lastBuckets.update(value, reader.tell() - 1);
                                this.listener.crudeIndex(input, 1);

                                while (reader.read(record)) {
                                    if (!ordered.get()) {
                                        return;
                                    }
                                    tag = tagGetter.apply(record);
                                    value = valueGetter.applyAsInt(record);

                                    if (!Objects.equals(tag, lastTag)) {
                                        lastTag = tag;
                                        if (partialIndexer.containsKey(tag)) {
                                            ordered.set(false);
                                            break;
                                        }
                                        partialIndexer.put(tag, lastBuckets = new DynamicCrudeIntBuckets(flusher));
                                    } else if (lastValue > value) {
                                        ordered.set(false);
                                        break;
                                    }
                                    lastValue = value;
                                    lastBuckets.update(value, reader.tell() - 1);
                                    this.listener.crudeIndex(input, 1);
                                }
                            }
                            synchronized (crudeBuckets) {
                                if (ordered.get()) {
                                    for (T tag : partialIndexer.keySet()) {
                                        if (!crudeBuckets.containsKey(tag)) {
                                            crudeBuckets.put(tag, new DynamicCrudeIntBuckets(flusher));
                                        }
                                        crudeBuckets.get(tag).update(partialIndexer.get(tag));
                                    }
                                }
                            }
                        }
                    });
                }
            }
            this.listener.stopCrudeIndex(input);

            if (ordered.get()) {
                Map<T, RefinedIntBuckets> indexer = new LinkedHashMap<>();
                for (T key : crudeBuckets.keySet()) {
                    indexer.put(key, crudeBuckets.get(key).refined());
                }
                // The tag groups must also come in the natural order of their tags, as the sorts
                // write them.
                long lastPointer = -1;
                // Same group-order test as the generic version. Comparable tags must sit in
                // non-overlapping, rising pointer ranges.
                for (T key : ordered(indexer.keySet())) {
                    RefinedIntBuckets buckets = indexer.get(key);
                    if (!buckets.isOrdered() || !buckets.isCompact() || (key instanceof Comparable && buckets.getMinPointer() < lastPointer)) {
                        return false;
                    }
                    lastPointer = buckets.getMaxPointer();
                }
                return true;
            }
            return false;
        }

        /**
         * The same two-phase bucket sort as the generic version. The crude buckets receive this
         * setting's int projection, which is the identity unless changed.
         */
        public void bucketSort(OutputOption<IRecord, ?> output,
                               int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);

            // crude index for bucket sort
            Map<T, FixedCrudeIntBuckets> crudeBuckets = new THashMap<>();
            List<CCFReader> readers = new CCFReader(input).part(threads);
            ThreadQueue queue = new ThreadQueue(threads);
            this.listener.startCrudeIndex(input);
            for (int i = 0; i < readers.size(); i++) {
                int threadId = i;
                queue.addTask((status, context) -> {
                    Map<T, FixedCrudeIntBuckets> threadCrudeBucket = new THashMap<>();
                    try (final CCFReader reader = readers.get(threadId)) {
                        final BoxRecord record = reader.getRecord();
                        if (reader.read(record)) {
                            T tag = tagGetter.apply(record);
                            int value = valueGetter.applyAsInt(record);

                            T lastTag = tag;
                            // Every FixedCrudeIntBuckets for this sort, per task or merged, gets
                            // the same projection.
                            FixedCrudeIntBuckets lastBuckets = new FixedCrudeIntBuckets(projection);
                            threadCrudeBucket.put(tag, lastBuckets);
                            lastBuckets.update(value, reader.tell() - 1);
                            this.listener.crudeIndex(input, 1);

                            while (reader.read(record)) {
                                tag = tagGetter.apply(record);
                                value = valueGetter.applyAsInt(record);

                                if (!Objects.equals(tag, lastTag)) {
                                    lastTag = tag;
                                    if (!threadCrudeBucket.containsKey(tag)) {
                                        threadCrudeBucket.put(tag, lastBuckets = new FixedCrudeIntBuckets(projection));
                                    } else {
                                        lastBuckets = threadCrudeBucket.get(tag);
                                    }
                                }
                                lastBuckets.update(value, reader.tell() - 1);

                                // crude index stream record
                                this.listener.crudeIndex(input, 1);
                            }
                        }
                    }
                    if (!threadCrudeBucket.isEmpty()) {
                        synchronized (crudeBuckets) {
                            for (T tag : threadCrudeBucket.keySet()) {
                                FixedCrudeIntBuckets bucket = threadCrudeBucket.get(tag);
                                if (!crudeBuckets.containsKey(tag)) {
                                    crudeBuckets.put(tag, new FixedCrudeIntBuckets(projection));
                                }
                                crudeBuckets.get(tag).update(threadCrudeBucket.get(tag));
                            }
                        }
                    }
                });
            }
            queue.await();
            this.listener.stopCrudeIndex(input);

            // refined index
            List<TEntry<T, IntBucket>> taskRefinedBuckets = new List<>();
            // ordered() again fixes the tag group order of the output before the buckets are
            // divided among tasks.
            for (T tag : ordered(crudeBuckets.keySet())) {
                for (IntBucket intBucket : crudeBuckets.get(tag).refined(minRefinedBucketSize, maxRefinedBucketSize)) {
                    if (intBucket.getCount() > 0) {
                        taskRefinedBuckets.add(new TEntry<>(tag, intBucket));
                    }
                }
            }
            List<List<TEntry<T, IntBucket>>> taskIndexes = taskRefinedBuckets.divide(e -> e.getValue().getCount(), threads);

            // output file
            OutputConsumer<IRecord> writer = output.getWriters(taskIndexes.size());

            this.listener.startSort(input, output);
            // each item
            for (int i = 0; i < taskIndexes.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    List<TEntry<T, IntBucket>> taskRefinedBucket = taskIndexes.get(threadId);

                    final CCFReader dataReader = new CCFReader(input.getTable());
                    final CCFReader indexReader = new CCFReader(input);
                    final BoxRecord indexRecord = indexReader.getRecord();

                    final BoxRecord outputRecord = dataReader.getRecord();

                    // New pooled records copy the keys of outputRecord so batched reads match the
                    // layout of direct copies.
                    final LinkedObjectPool<BoxRecord> boxRecords = new LinkedObjectPool<>(() -> new BoxRecord(outputRecord.keys()));
                    final LinkedObjectPool<Element> elements = new LinkedObjectPool<>(() -> {
                        Element element = new Element();
                        element.pointer = -1;
                        element.record = null;
                        element.value = 0;
                        return element;
                    });
                    List<Element> batchRecords = new List<>();

                    for (TEntry<T, IntBucket> bucket : taskRefinedBucket) {
                        if (bucket.getValue().getCount() == 0) {
                            continue;
                        }

                        dataReader.limit(bucket.getValue().getRecordIndexRange()).seek(0L);
                        indexReader.limit(bucket.getValue().getRecordIndexRange()).seek(0L);

                        if (bucket.getValue().isOrdered()) {
                            if (bucket.getValue().isCompact()) {
                                while (dataReader.read(outputRecord)) {
                                    writer.write(threadId, outputRecord);
                                    this.listener.sort(input, output, 1);
                                }
                            } else {
                                TLongIterator pointers = bucket.getValue().iterator();
                                while (pointers.hasNext()) {
                                    dataReader.seek(pointers.next());
                                    dataReader.read(outputRecord);
                                    writer.write(threadId, outputRecord);
                                    this.listener.sort(input, output, 1);
                                }
                            }
                        } else {
                            elements.require((int) bucket.getValue().getCount());

                            if (bucket.getValue().isCompact()) {
                                int index = 0;
                                while (indexReader.read(indexRecord)) {
                                    // Fills elements by position. The post-increment advances the
                                    // index for the next record in the bucket.
                                    Element element = elements.get(index++);
                                    element.pointer = indexReader.tell() - 1;
                                    element.value = valueGetter.applyAsInt(indexRecord);
                                }
                            } else {
                                int index = 0;
                                TLongIterator pointers = bucket.getValue().iterator();
                                while (pointers.hasNext()) {
                                    indexReader.seek(pointers.next());
                                    indexReader.read(indexRecord);
                                    Element element = elements.get(index++);
                                    element.pointer = indexReader.tell() - 1;
                                    element.value = valueGetter.applyAsInt(indexRecord);
                                }
                            }

                            // comparing boxes each int value to Integer for the comparison. The
                            // resulting order is the same as plain int order.
                            elements.sort(Comparator.comparing(o -> o.value));
                            while (elements.size() > 0) {
                                int size = Math.min(bufferSize, elements.size());
                                boxRecords.require(size);

                                for (int j = 0; j < size; j++) {
                                    batchRecords.add(elements.popFirst());
                                }

                                // Same pointer-order read pass as the generic version, so that
                                // seeks move forward through the data.
                                batchRecords.sort(Comparator.comparingLong(o -> (o.pointer)));
                                for (int j = 0; j < size; j++) {
                                    Element element = batchRecords.get(j);
                                    dataReader.seek(element.pointer);
                                    BoxRecord record = boxRecords.popFirst();
                                    dataReader.read(record);
                                    element.record = record;
                                }

                                // Restores value order for writing. Batches are taken in value
                                // order, so the bucket comes out ordered.
                                batchRecords.sort(Comparator.comparing(o -> (o.value)));
                                for (Element record : batchRecords) {
                                    writer.write(threadId, record.record);
                                    this.listener.sort(input, output, 1);
                                }
                                batchRecords.clear();
                                boxRecords.clear();
                            }
                            elements.clear();
                        }
                        bucket.getValue().destroy();
                    }
                    batchRecords.close();
                    boxRecords.close();
                    elements.close();
                    dataReader.close();
                    indexReader.close();
                    taskRefinedBucket.close();
                    writer.finish(threadId);
                });
            }
            queue.close();
            writer.close();

            this.listener.stopSort(input, output);
        }

        /**
         * Int form of the batch element. The pool's factory starts value at 0 and pointer at -1.
         */
        private static class Element {
            BoxRecord record;
            int value;
            long pointer;
        }

        /**
         * Same in-memory sort as the generic version. It holds one int value, tag and pointer per
         * record until the sorted slices are written.
         */
        public void memorySort(OutputOption<IRecord, ?> output,
                               int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);

            List<MemoryObject<T>> pointers = new List<>();
            List<CCFReader> readers = new CCFReader(input).part(threads);

            ThreadQueue queue = new ThreadQueue(threads);
            // Groups come in the natural order of their tags (see ordered), else in the order first
            // merged, which depends on task completion.
            IndexableSet<T> tags = new LinkedSet<>();
            this.listener.startCrudeIndex(input);

            for (int i = 0; i < readers.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    List<MemoryObject<T>> objects = new List<>();

                    try (final CCFReader reader = readers.get(threadId)) {
                        final BoxRecord record = reader.getRecord();
                        while (reader.read(record)) {
                            T tag = tagGetter.apply(record);
                            int value = valueGetter.applyAsInt(record);
                            objects.add(new MemoryObject<>(tag, value, reader.tell() - 1));

                            this.listener.crudeIndex(input, 1);
                        }
                    }
                    if (objects.size() != 0) {
                        synchronized (pointers) {
                            for (MemoryObject<T> object : objects) {
                                pointers.add(object);
                                tags.add(object.tag);
                            }
                        }
                    }
                });
            }
            queue.await();
            this.listener.stopCrudeIndex(input);

            IndexableSet<T> order = new LinkedSet<>(ordered(tags));
            Comparator<MemoryObject<T>> comparator = (o1, o2) -> {
                int status = Integer.compare(order.indexOf(o1.tag), order.indexOf(o2.tag));
                if (status == 0) {
                    // Plain int comparison. Ties fall through to the pointer, keeping file order.
                    status = Integer.compare(o1.value, o2.value);
                    if (status == 0) {
                        status = Long.compare(o1.pointer, o2.pointer);
                    }
                }
                return status;
            };

            pointers.sort(comparator);
            List<List<MemoryObject<T>>> tasks = pointers.divide(v -> 1L, threads);

            OutputConsumer<IRecord> writer = output.getWriters(tasks.size());

            this.listener.startSort(input, output);
            for (int i = 0; i < tasks.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    List<MemoryObject<T>> objects = tasks.get(threadId);

                    CCFReader dataReader = new CCFReader(input.getTable());
                    BoxRecord record = dataReader.getRecord();

                    MemoryObject<T> object;
                    while (objects.size() > 0) {
                        object = objects.popFirst();
                        dataReader.seek(object.pointer);
                        dataReader.read(record);
                        writer.write(threadId, record);

                        this.listener.sort(input, output, 1);
                    }

                    dataReader.close();
                    writer.finish(threadId);
                });
            }
            queue.close();

            writer.close();
            this.listener.stopSort(input, output);
        }

        /**
         * Int form of the per-record entry used by memorySort.
         */
        private static class MemoryObject<T> {
            final T tag;
            final int value;
            final long pointer;

            public MemoryObject(T tag, int value, long pointer) {
                this.tag = tag;
                this.value = value;
                this.pointer = pointer;
            }
        }
    }

    /**
     * Same job as SorterSetting, for long values, using the long bucket classes.
     */
    public static class LongSorterSetting<I extends IReaderOption<I>, T> {
        final I input;
        final Function<BoxRecord, T> tagGetter;
        final ToLongFunction<BoxRecord> valueGetter;
        ISortListener<I, OutputOption<IRecord, ?>> listener = ISortListener.EMPTY;
        int minRefinedBucketSize = 1024;
        int maxRefinedBucketSize = 2097152;
        int bufferSize = 65536;
        /**
         * The projection takes a boxed Long. The default maps every value to 0, like the generic
         * setting and unlike the int one.
         */
        ToIntFunction<Long> projection = value -> 0;

        private LongSorterSetting(I input, Function<BoxRecord, T> tagGetter, ToLongFunction<BoxRecord> valueGetter) {
            this.input = input;
            this.tagGetter = tagGetter;
            this.valueGetter = valueGetter;
        }

        public LongSorterSetting<I, T> setMinBucketSize(int size) {
            this.minRefinedBucketSize = ValueUtils.valueOf(size, 2, 1 << 28);
            return this;
        }

        public LongSorterSetting<I, T> setMaxBucketSize(int size) {
            this.maxRefinedBucketSize = ValueUtils.valueOf(size, 128, 1 << 28);
            return this;
        }

        public LongSorterSetting<I, T> setBufferSize(int size) {
            this.bufferSize = ValueUtils.valueOf(size, 64, 1 << 28);
            return this;
        }

        /**
         * A null argument restores the constant-zero projection.
         */
        public LongSorterSetting<I, T> projectValue(ToIntFunction<Long> projection) {
            if (projection == null) {
                this.projection = value -> 0;
            } else {
                this.projection = projection;
            }
            return this;
        }

        public LongSorterSetting<I, T> setListener(ISortListener<I, OutputOption<IRecord, ?>> listener) {
            if (listener == null) {
                this.listener = ISortListener.EMPTY;
            } else {
                this.listener = listener;
            }
            return this;
        }

        /**
         * Same contract and flow as the other two isOrdered methods, with plain long ordering. The
         * answer is true only if each part has no returning tag and no decreasing value within a
         * tag, and the merged buckets are ordered, compact and, for Comparable tags, laid out in
         * rising pointer ranges.
         */
        public boolean isOrdered(int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);


            // crude index for bucket sort
            Map<T, DynamicCrudeLongBuckets> crudeBuckets = new LinkedHashMap<>();
            List<CCFReader> readers = new CCFReader(input).part(threads);
            // Same 4096-entry threshold as the other flushers.
            LongBucketFlusher flusher = (bucket, value, pointer) -> bucket.getCount() >= 4096;

            AtomicBoolean ordered = new AtomicBoolean(true);

            this.listener.startCrudeIndex(input);
            try (ThreadQueue pool = new ThreadQueue(readers.size())) {
                for (int i = 0; i < readers.size(); i++) {
                    final int threadId = i;
                    pool.addTask((s, c) -> {
                        final Map<T, DynamicCrudeLongBuckets> partialIndexer = new THashMap<>();
                        try (final CCFReader reader = readers.get(threadId)) {
                            final BoxRecord record = reader.getRecord();
                            if (reader.read(record)) {
                                T tag = tagGetter.apply(record);
                                long value = valueGetter.applyAsLong(record);
                                T lastTag = tag;
                                long lastValue = value;
                                DynamicCrudeLongBuckets lastBuckets = new DynamicCrudeLongBuckets(flusher);
                                partialIndexer.put(tag, lastBuckets);
                                lastBuckets.update(value, reader.tell() - 1);
                                this.listener.crudeIndex(input, 1);

                                while (reader.read(record)) {
                                    if (!ordered.get()) {
                                        return;
                                    }
                                    tag = tagGetter.apply(record);
                                    value = valueGetter.applyAsLong(record);

                                    if (!Objects.equals(tag, lastTag)) {
                                        lastTag = tag;
                                        if (partialIndexer.containsKey(tag)) {
                                            ordered.set(false);
                                            break;
                                        }
                                        partialIndexer.put(tag, lastBuckets = new DynamicCrudeLongBuckets(flusher));
                                    } else if (lastValue > value) {
                                        ordered.set(false);
                                        break;
                                    }
                                    lastValue = value;
                                    lastBuckets.update(value, reader.tell() - 1);
                                    this.listener.crudeIndex(input, 1);
                                }
                            }
                            synchronized (crudeBuckets) {
                                if (ordered.get()) {
                                    for (T tag : partialIndexer.keySet()) {
                                        if (!crudeBuckets.containsKey(tag)) {
                                            crudeBuckets.put(tag, new DynamicCrudeLongBuckets(flusher));
                                        }
                                        crudeBuckets.get(tag).update(partialIndexer.get(tag));
                                    }
                                }
                            }
                        }
                    });
                }
            }
            this.listener.stopCrudeIndex(input);

            if (ordered.get()) {
                Map<T, RefinedLongBuckets> indexer = new LinkedHashMap<>();
                for (T key : crudeBuckets.keySet()) {
                    indexer.put(key, crudeBuckets.get(key).refined());
                }
                // Starts at -1, so the first tag in ordered() order always passes the pointer
                // test.
                long lastPointer = -1;
                for (T key : ordered(indexer.keySet())) {
                    RefinedLongBuckets buckets = indexer.get(key);
                    if (!buckets.isOrdered() || !buckets.isCompact() || (key instanceof Comparable && buckets.getMinPointer() < lastPointer)) {
                        return false;
                    }
                    lastPointer = buckets.getMaxPointer();
                }
                return true;
            }
            return false;
        }

        /**
         * Same two-phase bucket sort as the generic version, with long values and
         * FixedCrudeLongBuckets built with the long projection.
         */
        public void bucketSort(OutputOption<IRecord, ?> output,
                               int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);

            // crude index for bucket sort
            Map<T, FixedCrudeLongBuckets> crudeBuckets = new THashMap<>();
            List<CCFReader> readers = new CCFReader(input).part(threads);
            ThreadQueue queue = new ThreadQueue(threads);
            this.listener.startCrudeIndex(input);
            for (int i = 0; i < readers.size(); i++) {
                int threadId = i;
                queue.addTask((status, context) -> {
                    Map<T, FixedCrudeLongBuckets> threadCrudeBucket = new THashMap<>();
                    try (final CCFReader reader = readers.get(threadId)) {
                        final BoxRecord record = reader.getRecord();
                        if (reader.read(record)) {
                            T tag = tagGetter.apply(record);
                            long value = valueGetter.applyAsLong(record);

                            T lastTag = tag;
                            // Each crude bucket gets the boxed-Long projection. With the default,
                            // every value maps to 0.
                            FixedCrudeLongBuckets lastBuckets = new FixedCrudeLongBuckets(projection);
                            threadCrudeBucket.put(tag, lastBuckets);
                            lastBuckets.update(value, reader.tell() - 1);
                            this.listener.crudeIndex(input, 1);

                            while (reader.read(record)) {
                                tag = tagGetter.apply(record);
                                value = valueGetter.applyAsLong(record);

                                if (!Objects.equals(tag, lastTag)) {
                                    lastTag = tag;
                                    if (!threadCrudeBucket.containsKey(tag)) {
                                        threadCrudeBucket.put(tag, lastBuckets = new FixedCrudeLongBuckets(projection));
                                    } else {
                                        lastBuckets = threadCrudeBucket.get(tag);
                                    }
                                }
                                lastBuckets.update(value, reader.tell() - 1);

                                // crude index stream record
                                this.listener.crudeIndex(input, 1);
                            }
                        }
                    }
                    if (!threadCrudeBucket.isEmpty()) {
                        synchronized (crudeBuckets) {
                            for (T tag : threadCrudeBucket.keySet()) {
                                FixedCrudeLongBuckets bucket = threadCrudeBucket.get(tag);
                                if (!crudeBuckets.containsKey(tag)) {
                                    crudeBuckets.put(tag, new FixedCrudeLongBuckets(projection));
                                }
                                crudeBuckets.get(tag).update(threadCrudeBucket.get(tag));
                            }
                        }
                    }
                });
            }
            queue.await();
            this.listener.stopCrudeIndex(input);

            // refined index
            List<TEntry<T, LongBucket>> taskRefinedBuckets = new List<>();
            // Tags are visited in ordered() order, so groups are written in that order whichever
            // task indexed them.
            for (T tag : ordered(crudeBuckets.keySet())) {
                for (LongBucket intBucket : crudeBuckets.get(tag).refined(minRefinedBucketSize, maxRefinedBucketSize)) {
                    if (intBucket.getCount() > 0) {
                        taskRefinedBuckets.add(new TEntry<>(tag, intBucket));
                    }
                }
            }
            List<List<TEntry<T, LongBucket>>> taskIndexes = taskRefinedBuckets.divide(e -> e.getValue().getCount(), threads);

            // output file
            OutputConsumer<IRecord> writer = output.getWriters(taskIndexes.size());

            this.listener.startSort(input, output);
            // each item
            for (int i = 0; i < taskIndexes.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    List<TEntry<T, LongBucket>> taskRefinedBucket = taskIndexes.get(threadId);

                    final CCFReader dataReader = new CCFReader(input.getTable());
                    final CCFReader indexReader = new CCFReader(input);
                    final BoxRecord indexRecord = indexReader.getRecord();

                    final BoxRecord outputRecord = dataReader.getRecord();

                    // Pooled records copy the keys of outputRecord, matching records written by
                    // the direct-copy paths.
                    final LinkedObjectPool<BoxRecord> boxRecords = new LinkedObjectPool<>(() -> new BoxRecord(outputRecord.keys()));
                    final LinkedObjectPool<Element> elements = new LinkedObjectPool<>(() -> {
                        Element element = new Element();
                        element.pointer = -1;
                        element.record = null;
                        element.value = 0;
                        return element;
                    });
                    List<Element> batchRecords = new List<>();

                    for (TEntry<T, LongBucket> bucket : taskRefinedBucket) {
                        if (bucket.getValue().getCount() == 0) {
                            continue;
                        }

                        dataReader.limit(bucket.getValue().getRecordIndexRange()).seek(0L);
                        indexReader.limit(bucket.getValue().getRecordIndexRange()).seek(0L);

                        if (bucket.getValue().isOrdered()) {
                            if (bucket.getValue().isCompact()) {
                                while (dataReader.read(outputRecord)) {
                                    writer.write(threadId, outputRecord);
                                    this.listener.sort(input, output, 1);
                                }
                            } else {
                                TLongIterator pointers = bucket.getValue().iterator();
                                while (pointers.hasNext()) {
                                    dataReader.seek(pointers.next());
                                    dataReader.read(outputRecord);
                                    writer.write(threadId, outputRecord);
                                    this.listener.sort(input, output, 1);
                                }
                            }
                        } else {
                            elements.require((int) bucket.getValue().getCount());

                            if (bucket.getValue().isCompact()) {
                                int index = 0;
                                while (indexReader.read(indexRecord)) {
                                    Element element = elements.get(index);
                                    element.pointer = indexReader.tell() - 1;
                                    // The value is read again from indexReader, so it must match
                                    // what valueGetter returned while indexing the same record.
                                    element.value = valueGetter.applyAsLong(indexRecord);
                                    index++;
                                }
                            } else {
                                int index = 0;
                                TLongIterator pointers = bucket.getValue().iterator();
                                while (pointers.hasNext()) {
                                    indexReader.seek(pointers.next());
                                    indexReader.read(indexRecord);
                                    Element element = elements.get(index);
                                    element.pointer = indexReader.tell() - 1;
                                    element.value = valueGetter.applyAsLong(indexRecord);
                                    index++;
                                }
                            }

                            // comparing boxes each long to Long. The order equals plain long
                            // order.
                            elements.sort(Comparator.comparing(o -> o.value));
                            while (elements.size() > 0) {
                                int size = Math.min(bufferSize, elements.size());
                                boxRecords.require(size);

                                for (int j = 0; j < size; j++) {
                                    batchRecords.add(elements.popFirst());
                                }

                                batchRecords.sort(Comparator.comparingLong(o -> (o.pointer)));
                                for (int j = 0; j < size; j++) {
                                    Element element = batchRecords.get(j);
                                    dataReader.seek(element.pointer);
                                    BoxRecord record = boxRecords.popFirst();
                                    dataReader.read(record);
                                    element.record = record;
                                }

                                batchRecords.sort(Comparator.comparing(o -> (o.value)));
                                for (Element record : batchRecords) {
                                    writer.write(threadId, record.record);
                                    this.listener.sort(input, output, 1);
                                }
                                batchRecords.clear();
                                boxRecords.clear();
                            }
                            elements.clear();
                        }
                        bucket.getValue().destroy();
                    }
                    batchRecords.close();
                    boxRecords.close();
                    elements.close();
                    dataReader.close();
                    indexReader.close();
                    taskRefinedBucket.close();
                    writer.finish(threadId);
                });
            }
            queue.close();
            writer.close();

            this.listener.stopSort(input, output);
        }

        /**
         * Long form of the batch element, started by the pool's factory with value 0 and pointer
         * -1.
         */
        private static class Element {
            BoxRecord record;
            long value;
            long pointer;
        }

        /**
         * Same in-memory sort as the other two settings, keeping one long value, tag and pointer
         * per record.
         */
        public void memorySort(OutputOption<IRecord, ?> output,
                               int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);

            List<MemoryObject<T>> pointers = new List<>();
            List<CCFReader> readers = new CCFReader(input).part(threads);

            ThreadQueue queue = new ThreadQueue(threads);
            // Groups come in the natural order of their tags (see ordered), else in the order first
            // merged, which depends on task completion.
            IndexableSet<T> tags = new LinkedSet<>();
            this.listener.startCrudeIndex(input);

            for (int i = 0; i < readers.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    List<MemoryObject<T>> objects = new List<>();

                    try (final CCFReader reader = readers.get(threadId)) {
                        final BoxRecord record = reader.getRecord();
                        while (reader.read(record)) {
                            T tag = tagGetter.apply(record);
                            long value = valueGetter.applyAsLong(record);
                            objects.add(new MemoryObject<>(tag, value, reader.tell() - 1));

                            this.listener.crudeIndex(input, 1);
                        }
                    }
                    if (objects.size() != 0) {
                        synchronized (pointers) {
                            for (MemoryObject<T> object : objects) {
                                pointers.add(object);
                                tags.add(object.tag);
                            }
                        }
                    }
                });
            }
            queue.await();
            this.listener.stopCrudeIndex(input);

            IndexableSet<T> order = new LinkedSet<>(ordered(tags));
            Comparator<MemoryObject<T>> comparator = (o1, o2) -> {
                int status = Integer.compare(order.indexOf(o1.tag), order.indexOf(o2.tag));
                if (status == 0) {
                    // Long comparison. Equal values fall through to the pointer, so records with
                    // the same tag and value keep file order.
                    status = Long.compare(o1.value, o2.value);
                    if (status == 0) {
                        status = Long.compare(o1.pointer, o2.pointer);
                    }
                }
                return status;
            };

            pointers.sort(comparator);
            List<List<MemoryObject<T>>> tasks = pointers.divide(v -> 1L, threads);

            OutputConsumer<IRecord> writer = output.getWriters(tasks.size());

            this.listener.startSort(input, output);
            for (int i = 0; i < tasks.size(); i++) {
                int threadId = i;

                queue.addTask((status, context) -> {
                    List<MemoryObject<T>> objects = tasks.get(threadId);

                    CCFReader dataReader = new CCFReader(input.getTable());
                    BoxRecord record = dataReader.getRecord();

                    MemoryObject<T> object;
                    while (objects.size() > 0) {
                        object = objects.popFirst();
                        dataReader.seek(object.pointer);
                        dataReader.read(record);
                        writer.write(threadId, record);

                        this.listener.sort(input, output, 1);
                    }

                    dataReader.close();
                    writer.finish(threadId);
                });
            }
            queue.close();

            writer.close();
            this.listener.stopSort(input, output);
        }

        /**
         * Long form of the per-record entry that memorySort sorts and reads back.
         */
        private static class MemoryObject<T> {
            final T tag;
            final long value;
            final long pointer;

            public MemoryObject(T tag, long value, long pointer) {
                this.tag = tag;
                this.value = value;
                this.pointer = pointer;
            }
        }
    }
}
