package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.ccf.CCFConfig;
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
import java.util.function.Function;

/**
 * Export CCF table to another CCF table, can be used for drop useless fields, drop/keep records, add new field, etc...
 */

public class CCFExporter extends Parallelizable {
    final ReaderOption readerOption;
    final File outputFile;
    final CCFMeta meta = new CCFMeta();
    final CCFFieldGroupMetas fields = new CCFFieldGroupMetas();
    final BaseArray<BiConsumer<IRecord, Long>> converters = new Array<>();
    final BaseArray<Function<IRecord, Boolean>> filters = new Array<>();
    final CCFFilter readInFilters = new CCFFilter();
    final Wrapper<CCFFormat> format = new Wrapper<>(CCFFormat.FAST_FORMAT);

    boolean silent = true;

    /**
     * Every setter and submit take this lock, so configuration cannot change while an export is
     * running. Because it is reentrant, addField can call addFields safely.
     */
    final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Create a CCF Exporter.
     *
     * @param tableObject the object that denotes the source of a CCF table
     * @param outputFile  output file path
     */
    public static CCFExporter of(Object tableObject, String outputFile) {
        return new CCFExporter(ReaderOption.of(tableObject), outputFile);
    }

    public static CCFExporter of(Object tableObject, java.io.File outputFile) {
        return new CCFExporter(ReaderOption.of(tableObject), outputFile);
    }

    /**
     * Create a CCF exporter.
     *
     * @param outputFile output file, can be `String` or `java.io.File`.
     */
    private CCFExporter(ReaderOption option, Object outputFile) {
        // The reader option is kept unmodifiable. The output metadata starts from the source
        // table's metadata, and the write-out fields start as the read-in fields.
        this.readerOption = option.asUnmodifiable();

        if (outputFile instanceof String) {
            this.outputFile = new File((String) outputFile);
        } else if (outputFile instanceof java.io.File) {
            this.outputFile = new File((java.io.File) outputFile);
        } else {
            // Only String and java.io.File are accepted. A null output file fails here with
            // NullPointerException from getClass.
            throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
        }

        this.meta.add(this.readerOption.getTable().getMeta());
        this.fields.addFields(this.readerOption.getFields());
    }

    /**
     * get output file.
     */
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Get the reader option for the tables to be exported.
     */
    public ReaderOption getReaderOption() {
        return readerOption;
    }


    /**
     * Set the number of threads to be used to export records.
     *
     * @param nThreads n threads
     */
    @Override
    public CCFExporter setThreads(int nThreads) {
        LOCK.lock();
        try {
            super.setThreads(nThreads);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set the output format to CCF.
     * The fast format without compression is faster but will occupy a larger size.
     * The compressed format is smaller but will take longer.
     * We recommend using the compressed format for long-term storage, and the uncompressed format for temporary files.
     *
     * @param format use fast format or compressed format
     */
    public CCFExporter setCCFFormat(CCFFormat format) {
        LOCK.lock();
        try {
            this.format.set(format);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add a pair of key-value metadata, i.e., file-level attributes
     */
    public CCFExporter addMeta(String key, String value) {
        LOCK.lock();
        try {
            this.meta.add(key, value);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    public CCFExporter addMeta(ByteCode key, ByteCode value) {
        LOCK.lock();
        try {
            this.meta.add(key, value);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add all metadata.
     */
    public CCFExporter addMeta(CCFMeta meta) {
        LOCK.lock();
        try {
            this.meta.add(meta);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Clear the exist metadata. This operation will wipe metadata from reader option.
     */
    public CCFExporter clearMeta() {
        LOCK.lock();
        try {
            // This clears everything, including the metadata copied from the source table when the
            // exporter was built.
            this.meta.clear();
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Remove the metadata with the same key, only the first metadata will be retained.
     */
    public CCFExporter dropDuplicationMeta() {
        LOCK.lock();
        try {
            this.meta.dropDuplication();
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add a CCF field (column).
     */
    public CCFExporter addField(String fieldName, FieldType fieldType) {
        return addFields(CCFFieldMeta.of(fieldName, fieldType));
    }

    /**
     * Add CCF fields (can be one or more fields).
     */
    public CCFExporter addFields(Iterable<CCFFieldMeta> fields) {
        LOCK.lock();
        try {
            this.fields.addFields(fields);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Reset fields.
     */
    public CCFExporter clearFields() {
        LOCK.lock();
        try {
            // With no fields left, submit takes the block copy path and writes only metadata.
            this.fields.clear();
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set value converter for records. This method is valid for both single-threaded and multi-threaded tasks.
     */
    public CCFExporter addValueConverter(Consumer<IRecord> valueConverter) {
        // A null converter is ignored rather than stored. The same applies to null filters below.
        if (valueConverter == null) {
            return this;
        }
        LOCK.lock();
        try {
            // The one-argument converter is wrapped so it ignores the record index.
            this.converters.add((record, entry) -> valueConverter.accept(record));
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set value converter for records. This method is valid for both single-threaded and multi-threaded tasks.
     */
    public CCFExporter addValueConverter(BiConsumer<IRecord, Long> valueConverter) {
        if (valueConverter == null) {
            return this;
        }
        LOCK.lock();
        try {
            this.converters.add(valueConverter);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Set filters for records. A record is kept only if every filter returns true for it.
     * <p>
     * This method is valid for both single-threaded and multi-threaded tasks.
     */
    public CCFExporter addRecordFilter(Function<IRecord, Boolean> filter) {
        if (filter == null) {
            return this;
        }
        LOCK.lock();
        try {
            this.filters.add(filter);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Add filter for records reading in. This filter is applied while the records are read in.
     */
    public CCFExporter addReadInFilter(CCFFilter filter) {
        if (filter == null) {
            return this;
        }
        LOCK.lock();
        try {
            // Read-in filters are merged into one filter. Its record index part limits the rows
            // given to the readers, and the rest is checked on each read.
            this.readInFilters.addFilters(filter);
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Make the exporting silent. Set to false if want to display a process bar.
     */
    public CCFExporter silent(boolean silent) {
        LOCK.lock();
        try {
            this.silent = silent;
        } finally {
            LOCK.unlock();
        }
        return this;
    }

    /**
     * Submit the task to run.
     */
    public CCFTable submit() throws IOException {
        LOCK.lock();
        try {
            // blocks can be copied directly when nothing is converted or filtered and the written field groups are unchanged
            boolean fastMode = converters.size() == 0 && readInFilters.isEmpty() && filters.size() == 0;
            if (fastMode) {
                // A group qualifies for block copying only if it is both read in and identical to
                // the group stored in the source table. One mismatch sends the whole export to the
                // record-by-record path.
                for (CCFFieldGroupMeta writeOutFields : fields.getAllFieldGroups()) {
                    CCFFieldGroupMetas readInFields = readerOption.getFields();
                    if (!readInFields.containsFieldGroup(writeOutFields)) {
                        fastMode = false;
                        break;
                    }
                    CCFFieldGroupMeta originFields = readerOption.getTable().getFieldGroup(writeOutFields.getFieldGroupName());
                    if (!originFields.equals(writeOutFields)) {
                        fastMode = false;
                        break;
                    }
                }
            }

            // Block copy path, taken when fastMode holds or no write-out fields remain. Each
            // write-out group's stored blocks go byte-for-byte from the source file, so the
            // read-in filters, converters and record filters are not applied and the format set by
            // setCCFFormat is not used here.
            if (fastMode || fields.numOfFields() == 0) {
                FileStream inputStream = new FileStream(this.readerOption.getFilePath().getFilePath(), 3);
                File tempOut = CCFConfig.createTempFile();
                FileStream outputStream = new FileStream(tempOut, 7);

                // Groups are copied in the order of the write-out field list, and the metadata is
                // written after all of them. Reordering these steps changes the layout of the
                // temporary file.
                for (CCFFieldGroupMeta fieldGroup : fields.getAllFieldGroups()) {
                    readerOption.getTable().getFieldGroupBlocks(fieldGroup.getFieldGroupName()).saveTo(inputStream, outputStream);
                }

                this.meta.saveTo(outputStream);

                inputStream.close();
                outputStream.close();
                // Output is built in a temporary file and only moved to the output path after both
                // streams are closed. If renameTo reports failure, an IOException is thrown instead
                // of loading whatever is then at the output path.
                if (!tempOut.renameTo(this.outputFile)) {
                    throw new IOException("Cannot move " + tempOut + " to " + this.outputFile);
                }
            } else {
                // The record index filter is applied by the reader as a row limit, and the reader
                // is then split into one part per thread. The remaining read-in filters are passed
                // to each read call below.
                BaseArray<CCFReader> readers = new CCFReader(this.readerOption).limit(readInFilters.getRecordIndexFilter()).part(getThreads());
                CCFPartWriter writers = CCFWriter.Builder.of(this.outputFile).addFields(this.fields).setFormat(format.get()).
                        build(readers.size()).writeMeta(this.meta);

                ThreadQueue pool = new ThreadQueue(getThreads());
                // The progress-bar task is queued first and its stop task last, around the
                // per-part tasks that share the bar through the context. With silent set to true,
                // no bar is shown.
                pool.addTasks(ProcessBarTask.start(new ProcessBar().setUnit("records").setHeader("Exported"), !silent));

                // The template record holds the read-in fields plus the write-out fields. This
                // lets converters read source values and fill new write-out fields in the same
                // record.
                IRecord tempRecord = new Record(new CCFFieldGroupMetas(this.readerOption.getFields()).addFields(this.fields));
                for (int i = 0; i < readers.size(); i++) {
                    final int threadId = i;
                    pool.addTasks((status, context) -> {
                        ProcessBar bar = context.cast(ProcessBar.class);
                        CCFReader reader = readers.get(threadId);
                        CCFWriter writer = writers.getWriter(threadId);
                        // Each task gets its own record instance. Converters and filters may still
                        // run concurrently on different threads, so they must not share mutable
                        // state.
                        IRecord writeOutRecord = tempRecord.newInstance();
                        nextRecord:
                        while (reader.read(writeOutRecord, readInFilters)) {
                            for (BiConsumer<IRecord, Long> function : converters) {
                                // tell() has already moved past the record just read, so tell() -
                                // 1 is the index of the current record. For example, after reading
                                // the first record of a part that starts at 0, the converter
                                // receives 0.
                                function.accept(writeOutRecord, reader.tell() - 1);
                            }
                            // Filters run after all converters, so they see converted values. A
                            // record is written only if every filter returns true. The first false
                            // skips it, and the remaining filters are not called.
                            for (Function<IRecord, Boolean> filter : filters) {
                                if (!filter.apply(writeOutRecord)) {
                                    continue nextRecord;
                                }
                            }
                            writer.write(writeOutRecord);
                            bar.addProcessed(1);
                        }

                        // Each task closes its own writer and reader. The part writer is closed
                        // only after pool.close(), which is expected to wait for all tasks.
                        writer.close();
                        reader.close();
                    });
                }
                pool.addTasks(ProcessBarTask.stop());
                pool.close();
                writers.close();
            }
            // The result is the table loaded back from the output path.
            return CCFTable.load(this.outputFile);
        } finally {
            LOCK.unlock();
        }
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Export records from *.ccf as Chunked Columnar Format:" + "\n" + "    " +
                "Input File Name: " + readerOption.getFilePath() + "\n" + "    " +
                "Output File Name: " + this.outputFile + "\n" + "    " +
                "Number of Parallel Threads: " + getThreads() + "\n" + "    " +
                "Store Metas: " + (meta.size() > 0));

        // Field listings are printed only when the corresponding field set is non-empty.
        if (readerOption.numOfFields() > 0) {
            builder.append("\n    Read In Fields (" + readerOption.numOfFields() + " in total):");

            for (CCFFieldGroupMeta fieldGroup : readerOption.getFields().getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }
        }

        if (fields.numOfFields() > 0) {
            builder.append("\n    Write Out Fields (" + fields.numOfFields() + " in total):");

            for (CCFFieldGroupMeta fieldGroup : fields.getAllFieldGroups()) {
                builder.append("\n        ").append(fieldGroup);
            }

        }
        return builder.toString();
    }
}
