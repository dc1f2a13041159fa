/*
 * Adds new fields to an existing CCF table. The source table is cloned to the output path, unless
 * the output is the source file itself. The source records are then read in parallel partitions,
 * and the registered converters fill the new fields on each record. Records go through
 * per-partition writers into a temporary cache file, whose schema holds only the added fields. The
 * cache bytes are then copied into the output file, and the result is reloaded as a table. Every
 * setter and submit take the same lock, so the settings cannot change while a submit runs. With no
 * added fields, submit only writes the metadata.
 */
package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.ccf.CCFConfig;
import edu.ixlaza.pmglab.ccf.CCFFieldGroupMeta;
import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFFormat;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFPartWriter;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.exception.InvalidFieldGroupException;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.Parallelizable;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.example.ProcessBarTask;
import edu.ixlaza.pmglab.unifyIO.FileStream;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class CCFAppender extends Parallelizable {
    // reading options of the input file
    final ReaderOption readerOption;

    // output file
    final File outputFile;

    /**
     * Metadata that submit writes to the output, either directly when no fields were added or
     * through the partition writers.
     */
    final CCFMeta meta = new CCFMeta();
    final CCFFieldGroupMetas fields = new CCFFieldGroupMetas();
    /**
     * Converters run in the order they were added, once per record. Single-argument converters are
     * stored wrapped so they ignore the pointer.
     */
    final BaseArray<BiConsumer<IRecord, Long>> converters = new Array<>();
    /**
     * Starts as true, so the progress bar stays hidden unless silent(false) is called.
     */
    boolean silent = true;

    /**
     * Guards every setting below and is held for the whole of submit, so a configuration call made
     * during a submit waits until the submit finishes.
     */
    final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Defaults to FAST_FORMAT and is read only when submit builds the partition writers.
     */
    final Wrapper<CCFFormat> format = new Wrapper<>(CCFFormat.FAST_FORMAT);

    public static CCFAppender of(Object table, String outputFile) {
        return new CCFAppender(ReaderOption.of(table), outputFile);
    }

    public static CCFAppender of(Object table, java.io.File outputFile) {
        return new CCFAppender(ReaderOption.of(table), outputFile);
    }

    /**
     * The public factories pass only a String or a java.io.File. Any other type throws
     * UnsupportedOperationException, and a null output would fail with a NullPointerException at
     * getClass.
     */
    private CCFAppender(ReaderOption readerOption, Object outputFile) {
        this.readerOption = readerOption.asUnmodifiable();

        if (outputFile instanceof String) {
            this.outputFile = new File((String) outputFile);
        } else if (outputFile instanceof java.io.File) {
            this.outputFile = new File((java.io.File) outputFile);
        } else {
            throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public ReaderOption getReaderOption() {
        return readerOption;
    }

    @Override
    public CCFAppender setThreads(int nThreads) {
        this.LOCK.lock();
        try {
            super.setThreads(nThreads);
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    /**
     * Setting up the format specification of the output file
     *
     * @param format CCFFormat
     * @return CCFAppender
     */
    public CCFAppender setCCFFormat(CCFFormat format) {
        this.LOCK.lock();
        try {
            this.format.set(format);
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    public CCFAppender addMeta(String key, String value) {
        this.LOCK.lock();
        try {
            this.meta.add(key, value);
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    public CCFAppender addMeta(ByteCode key, ByteCode value) {
        this.LOCK.lock();
        try {
            this.meta.add(key, value);
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    public CCFAppender addMeta(CCFMeta meta) {
        this.LOCK.lock();
        try {
            this.meta.add(meta);
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    public CCFAppender clearMeta() {
        this.LOCK.lock();
        try {
            this.meta.clear();
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    /**
     * Runs under the lock like the other metadata setters, so it cannot interleave with a submit
     * that is writing the metadata.
     */
    public CCFAppender dropDuplicationMeta() {
        this.LOCK.lock();
        try {
            this.meta.dropDuplication();
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    public CCFAppender addField(String fieldName, FieldType fieldType) {
        return addFields(CCFFieldMeta.of(fieldName, fieldType));
    }

    /**
     * A null iterable and null entries are skipped. A field whose group name already exists in the
     * source table throws InvalidFieldGroupException. Fields accepted before the failing one stay
     * added.
     */
    public CCFAppender addFields(Iterable<CCFFieldMeta> fields) {
        if (fields == null) {
            return this;
        }

        this.LOCK.lock();
        try {
            for (CCFFieldMeta field : fields) {
                if (field == null) {
                    continue;
                }

                if (readerOption.getTable().containsFieldGroup(field.getFieldGroupName())) {
                    throw new InvalidFieldGroupException("Duplicate field group '" + field.getFieldGroupName() + "' is not allowed under the appender method");
                }

                this.fields.addField(field);
            }
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    public CCFAppender clearFields() {
        this.LOCK.lock();
        try {
            this.fields.clear();
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    /**
     * Adding a converter to handle records.
     * Through copying fields from other files or computing the value of fields on the fly, this method provides
     * a flexible solution for filling records.
     *
     * @param valueConverter a function that accepts the record, and no return
     * @return CCFAppender
     */
    public CCFAppender addValueConverter(Consumer<IRecord> valueConverter) {
        if (valueConverter == null) {
            return this;
        }

        this.LOCK.lock();
        try {
            // The pointer argument is dropped here, so this converter sees only the record.
            this.converters.add((record, pointer) -> valueConverter.accept(record));
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    /**
     * The Long passed to this converter is reader.tell() minus one, computed right after each
     * read.
     */
    public CCFAppender addValueConverter(BiConsumer<IRecord, Long> valueConverter) {
        if (valueConverter == null) {
            return this;
        }

        this.LOCK.lock();
        try {
            this.converters.add(valueConverter);
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    /**
     * Disable progress bar display
     *
     * @param silent enable or not
     * @return CCFAppender
     */
    public CCFAppender silent(boolean silent) {
        this.LOCK.lock();
        try {
            this.silent = silent;
        } finally {
            this.LOCK.unlock();
        }

        return this;
    }

    public CCFTable submit() throws IOException {
        this.LOCK.lock();
        try {
            // clone the contents from the read file to the target file
            if (!outputFile.equals(this.getReaderOption().getFilePath().getFileObject())) {
                outputFile.deleteInExists();
                readerOption.getTable().cloneTo(outputFile);
            }

            // 0-writing mode
            if (fields.numOfFields() == 0) {
                if (meta.size() > 0) {
                    FileStream outputStream = new FileStream(outputFile, 9);
                    meta.saveTo(outputStream);
                    outputStream.close();
                }

                return CCFTable.load(outputFile);
            }

            // The record template combines the source fields with the added ones. This lets a
            // converter read source values and set the new fields on the same record.
            IRecord tempRecord = new Record(new CCFFieldGroupMetas(readerOption.getFields()).addFields(fields));

            // The partition count comes from the thread setting. The writers are built with
            // readers.size(), so partition i always pairs with writer i.
            BaseArray<CCFReader> readers = new CCFReader(readerOption).part(getThreads());
            File cacheFile = CCFConfig.createTempFile();

            CCFPartWriter writers = CCFWriter.Builder.of(cacheFile)
                    .addFields(fields)
                    .setFormat(format.get())
                    .build(readers.size());

            // writing content to the temp file
            ThreadQueue pool = new ThreadQueue(getThreads());
            // #0 start the progress bar
            pool.addTasks(ProcessBarTask.start(new ProcessBar(readerOption.numOfRecords()).setUnit("records").setHeader("Appended"), !this.silent));

            // process entries
            for (int i = 0; i < readers.size(); i++) {
                // The loop index is copied into a local that the lambda can capture.
                int localThreadId = i;

                // retrieve the progress bar from the context
                pool.addTasks((status, context) -> {
                    ProcessBar bar = (ProcessBar) context.cast(ProcessBar.class);

                    // #2.1 assign partition
                    CCFReader reader = readers.get(localThreadId);
                    CCFWriter writer = writers.getWriter(localThreadId);
                    // #2.2 allocate memory for loading a record
                    IRecord record = tempRecord.newInstance();

                    while (reader.read(record)) {
                        for (BiConsumer<IRecord, Long> converter : converters) {
                            // The pointer is taken after the read has advanced the reader, so
                            // subtracting one refers to the record just loaded.
                            converter.accept(record, reader.tell() - 1);
                        }

                        // write resulted data into the temp file
                        writer.write(record);

                        // #2.3 add count for the process bar
                        bar.addProcessed(1);
                    }

                    // finish this thread
                    reader.close();
                    // Each partition closes its own reader and writer before the task ends.
                    writer.close();
                });
            }

            // #3 stop the process bar after finish the task
            pool.addTasks(ProcessBarTask.stop());

            // shutdown the pool after finish all threads.
            pool.close();
            // The metadata is written only after pool.close has returned, so it follows all the
            // partition output in the cache file.
            writers.writeMeta(meta);

            writers.close();

            // copy the results from the cache file to the target file
            FileStream inputStream = new FileStream(cacheFile, 3);
            FileStream outputStream = new FileStream(outputFile, 9);
            // The full cache file, from offset 0 to its size, is transferred into the output
            // file's channel.
            inputStream.writeTo(0, inputStream.size(), outputStream.getChannel());

            inputStream.close();
            outputStream.close();

            cacheFile.delete();

            // The output is reloaded so the returned table reflects the cloned contents plus the
            // copied cache data.
            return CCFTable.load(outputFile);

        } finally {
            this.LOCK.unlock();
        }
    }

    @Override
    public String toString() {
        // The read-in and write-out sections are printed only when they have fields. The metadata
        // line shows only whether any metadata is set.
        StringBuilder builder = new StringBuilder();

        builder.append("Append the specified fields to the *.ccf:"
                + "\n    Input File Name: " + this.readerOption.getFilePath()
                + "\n    Output File Name: " + this.outputFile
                + "\n    Number of Parallel Threads: " + this.getThreads()
                + "\n    Store Metas: " + (this.meta.size() > 0)
        );

        if (readerOption.numOfFields() > 0) {
            builder.append("\n    Read In Fields (" + this.getReaderOption().numOfFields() + " in total):");

            for (CCFFieldGroupMeta fieldGroup : this.getReaderOption().getFields().getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }
        }

        if (fields.numOfFields() > 0) {
            builder.append("\n    Write Out Fields (" + this.fields.numOfFields() + " in total):");

            for (CCFFieldGroupMeta fieldGroup : this.fields.getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }
        }

        return builder.toString();
    }
}
