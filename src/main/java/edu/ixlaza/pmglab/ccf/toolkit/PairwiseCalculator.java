/*
 * Computes a score record for pairs of input records and writes the scores to a new CCF table,
 * splitting the work across threads. Chainable setters, all guarded by one lock, collect the
 * settings: a converter from records to V, a pairwise calculator, thresholds that decide which
 * pairs are scored, read-in and write-out filters, and the output fields, format and metadata.
 * submit splits the input into one reader part per thread. Each thread slides a window of
 * converted records forward and pairs every record that starts inside its own part with the
 * records that follow it. Scores go to that thread's writer part, and the finished output is
 * loaded back as a CCFTable.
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
import edu.ixlaza.pmglab.ccf.ICCFFilter;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.Entry;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.Parallelizable;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.example.ProcessBarTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The thread count inherited from Parallelizable sets both the number of input parts and the
 * number of output writer parts in submit.
 */
public class PairwiseCalculator<V> extends Parallelizable {
    /**
     * Held in its asUnmodifiable form; submit reads its record count and splits it into one part
     * per thread.
     */
    final ReaderOption readerOption;
    /**
     * Collected by the addMeta methods and written to the output before any score record.
     */
    final CCFMeta meta = new CCFMeta();
    final CCFWriter.Builder outputBuilder;

    /**
     * The default is an unchecked cast that passes each record through unchanged as V.
     */
    final Wrapper<Function<IRecord, V>> converter = new Wrapper<>(record -> (V) record);
    /**
     * Starts empty; submit applies whatever it holds to every accepted pair and drops a null
     * result.
     */
    final Wrapper<BiFunction<V, V, IRecord>> calculator = new Wrapper<>();

    /**
     * A pair is accepted only if every threshold accepts it. With no thresholds every pair passes,
     * so the window grows to hold the rest of the input.
     */
    final BaseArray<BiFunction<V, V, Boolean>> thresholds = new Array<>();
    final ICCFFilter readInFilters;
    /**
     * A score record is written only if every filter here accepts it.
     */
    final BaseArray<Function<IRecord, Boolean>> writeOutFilters = new Array<>(1, true);

    /**
     * True by default, so the progress bar stays hidden unless silent(false) is called.
     */
    boolean silent = true;

    /**
     * Held by every setter and for the whole of submit, so the settings cannot change while a
     * submit runs and two submits never overlap.
     */
    final ReentrantLock LOCK = new ReentrantLock();

    public static <V> PairwiseCalculator<V> of(Object managerObject, String outputFile) throws IOException {
        return new PairwiseCalculator<>(ReaderOption.of(managerObject), outputFile);
    }

    public static <V> PairwiseCalculator<V> of(Object tableObject, File outputFile) throws IOException {
        return new PairwiseCalculator<>(ReaderOption.of(tableObject), outputFile);
    }

    /**
     * Only a String or a File is accepted as the output; any other type throws
     * UnsupportedOperationException.
     */
    private PairwiseCalculator(ReaderOption option, Object outputFile) throws IOException {
        this.readerOption = option.asUnmodifiable();
        this.readInFilters = new CCFFilter();

        if (outputFile instanceof String) {
            this.outputBuilder = CCFWriter.Builder.of(((String) outputFile));
        } else if (outputFile instanceof File) {
            this.outputBuilder = CCFWriter.Builder.of(((File) outputFile));
        } else {
            throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
        }
    }

    public PairwiseCalculator<V> setConverter(Function<IRecord, V> converter) {
        LOCK.lock();
        try {
            this.converter.set(converter);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> setCalculator(BiFunction<V, V, IRecord> calculator) {
        LOCK.lock();
        try {
            this.calculator.set(calculator);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * A null threshold is ignored rather than stored.
     */
    public PairwiseCalculator<V> addThreshold(BiFunction<V, V, Boolean> threshold) {
        if (threshold == null) {
            return this;
        }

        LOCK.lock();
        try {
            this.thresholds.add(threshold);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Overridden so a chained call keeps the PairwiseCalculator type; submit reads this value for
     * its part counts.
     */
    @Override
    public PairwiseCalculator<V> setThreads(int threads) {
        LOCK.lock();
        try {
            super.setThreads(threads);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> addField(String fieldName, FieldType fieldType) {
        LOCK.lock();
        try {
            this.outputBuilder.addField(fieldName, fieldType);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> addFields(Iterable<CCFFieldMeta> fields) {
        LOCK.lock();
        try {
            this.outputBuilder.addFields(fields);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> setCCFFormat(CCFFormat ccfFormat) {
        LOCK.lock();
        try {
            this.outputBuilder.setFormat(ccfFormat);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> addMeta(String key, String value) {
        LOCK.lock();
        try {
            this.meta.add(key, value);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> addMeta(CCFFieldMeta field, String value) {
        LOCK.lock();
        try {
            this.meta.add(field, value);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> addMeta(ByteCode key, ByteCode value) {
        LOCK.lock();
        try {
            this.meta.add(key, value);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> addMeta(CCFMeta meta) {
        LOCK.lock();
        try {
            this.meta.add(meta);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public PairwiseCalculator<V> clearMeta() {
        LOCK.lock();
        try {
            this.meta.clear();
        } finally {
            LOCK.unlock();
        }
        return this;
    }


    public PairwiseCalculator<V> dropDuplicationMeta() {
        LOCK.lock();
        try {
            this.meta.dropDuplication();
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public edu.ixlaza.pmglab.container.File getOutputFile() {
        return this.outputBuilder.getOutputFile();
    }

    /**
     * A null filter is ignored; the others are merged into the single CCFFilter that read passes
     * to every reader.
     */
    public PairwiseCalculator<V> addReadInFilter(ICCFFilter filter) {
        if (filter != null) {
            LOCK.lock();
            try {
                this.readInFilters.addFilters(filter);
            } finally {
                LOCK.unlock();
            }
        }

        return this;
    }

    public PairwiseCalculator<V> addWriteOutFilter(Function<IRecord, Boolean> filter) {
        if (filter != null) {
            LOCK.lock();
            try {
                this.writeOutFilters.add(filter);
            } finally {
                LOCK.unlock();
            }
        }
        return this;
    }

    public PairwiseCalculator<V> silent(boolean silent) {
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

            // One writer part per thread, with the metadata written before any record.
            CCFPartWriter writers = this.outputBuilder
                    .build(getThreads())
                    .writeMeta(this.meta);

            // Reader i and writer i form a pair, so each worker writes only the scores that start
            // in its own input part.
            BaseArray<CCFReader> readers = new CCFReader(this.readerOption).part(getThreads());
            // With no input records, the empty output is closed and loaded without starting any
            // thread.
            if (this.readerOption.numOfRecords() == 0) {
                writers.close();
                return CCFTable.load(writers.getOutputFile());
            }

            ThreadQueue pool = new ThreadQueue(this.getThreads());
            // The progress task is queued before the workers and its stop task after them.
            pool.addTasks(ProcessBarTask.start("pairs", "Calculated", !this.silent));
            for (int i = 0; i < this.getThreads(); i++) {
                int writerIndex = i;
                pool.addTasks((ITask) (status, context) -> {
                    ProcessBar bar = context.cast(ProcessBar.class);
                    CCFReader reader = readers.get(writerIndex);
                    CCFWriter writer = writers.getWriter(writerIndex);

                    // 当前分块最后一条记录的索引
                    long maxPointer = reader.rangeOfRecordIndex().end() - 1;
                    // The limit is lifted so the reader runs past the end of its part. Records
                    // after the part can then still be partners of the part's last records, while
                    // maxPointer alone decides which records may open a pair.
                    reader.limit(0, Long.MAX_VALUE);

                    BaseArray<Entry<V, Long>> windows = new Array<>();
                    Entry<V, Long> firstObject = this.read(reader);
                    if (firstObject != null) {
                        // Read-in filters can skip records, so the first accepted index may
                        // already lie past this part; in that case the part opens no pairs.
                        if (firstObject.getValue() > maxPointer) {
                            writer.close();
                            reader.close();
                            windows.close();
                            return;
                        }

                        Entry<V, Long> secondObject;
                        l1:
                        while (true) {
                            // Each new record joins the window, and reading continues as long as
                            // it still passes the thresholds against the current first record.
                            if ((secondObject = this.read(reader)) != null) {
                                windows.add(secondObject);
                                if (this.applyThreshold(firstObject.getKey(), secondObject.getKey())) {
                                    continue;
                                }
                            }

                            // The window is empty here only after the input is exhausted and every
                            // record has been used as a first record.
                            if (windows.size() == 0) {
                                break;
                            }

                            // The current first record is paired with window entries in order,
                            // stopping at the first entry that fails a threshold. Example with
                            // thresholds that accept values at most 2 apart and values 0,1,2,3:
                            // first 0 reads 1, 2, then 3, which fails; pairs (0,1) and (0,2) are
                            // written; 1 becomes first and, because 1 and 3 pass, reading resumes.
                            do {
                                for (Entry<V, Long> entry : windows) {
                                    if (!this.applyThreshold(firstObject.getKey(), entry.getKey())) {
                                        break;
                                    }

                                    IRecord score = this.calculator.get().apply(firstObject.getKey(), entry.getKey());
                                    if (score != null && this.applyWriteOutFilter(score)) {
                                        writer.write(score);
                                        bar.addProcessed(1);
                                    }
                                }

                                // The next window entry becomes the first record. If it lies
                                // beyond this part, the next part pairs it itself, so stopping
                                // here keeps any pair from being written twice. The do-while
                                // repeats without reading while the new first record still fails
                                // against the last window entry, since no further record could
                                // pass either.
                                firstObject = windows.popFirst();
                                if (firstObject.getValue() > maxPointer) {
                                    break l1;
                                }
                            } while ((windows.size() > 0 && !this.applyThreshold(firstObject.getKey(), windows.lastGet(0).getKey())));
                        }
                    }

                    writer.close();
                    reader.close();
                    windows.close();
                });
            }
            pool.addTasks(ProcessBarTask.stop());
            pool.close();

            writers.close();
            return CCFTable.load(writers.getOutputFile());
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * The converted value is paired with tell() - 1, the index of the record just returned; submit
     * compares this index with maxPointer.
     */
    private Entry<V, Long> read(CCFReader reader) throws IOException {
        IRecord record = reader.read(this.readInFilters);
        if (record == null) {
            return null;
        }

        return new Entry<>(this.converter.get().apply(record), reader.tell() - 1);
    }

    /**
     * Returns true only when every threshold accepts the pair, so an empty list accepts all pairs.
     */
    private boolean applyThreshold(V firstObject, V secondObject) {
        for (BiFunction<V, V, Boolean> threshold : this.thresholds) {
            if (!threshold.apply(firstObject, secondObject)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true only when every write-out filter accepts the record; an empty list accepts all.
     */
    private boolean applyWriteOutFilter(IRecord record) {
        for (Function<IRecord, Boolean> filter : this.writeOutFilters) {
            if (!filter.apply(record)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Summarises the settings; the write-out filters and the read and write field groups are
     * listed only when there are any.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Pairwise Record Calculator:");
        builder.append("\n    Input File Name: ").append(this.readerOption.getFilePath());
        builder.append("\n    Output File Name: ").append(this.outputBuilder.getOutputFile());
        builder.append("\n    Number of Parallel Threads: ").append(this.getThreads());
        builder.append("\n    Store Metas: ").append(this.meta.size() > 0);
        builder.append("\n    Record Mapper: ").append(this.converter.get());
        builder.append("\n    Calculator Model: ").append(this.calculator.get());
        builder.append("\n    Thresholds: ").append(this.thresholds);
        if (this.writeOutFilters.size() > 0) {
            builder.append("\n    Write Out Filter: ").append(this.writeOutFilters);
        }

        if (this.readerOption.numOfFields() > 0) {
            builder.append("\n    Read In Fields (" + this.readerOption.numOfFields() + " in total):");
            for (CCFFieldGroupMeta fieldGroup : this.readerOption.getFields().getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }
        }

        CCFFieldGroupMetas fields = this.outputBuilder.getFieldManager();
        if (fields.numOfFields() > 0) {
            builder.append("\n    Write Out Fields (" + fields.numOfFields() + " in total):");

            for (CCFFieldGroupMeta fieldGroup : fields.getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }
        }

        return builder.toString();
    }
}
