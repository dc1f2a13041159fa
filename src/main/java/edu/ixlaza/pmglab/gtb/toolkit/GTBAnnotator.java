/*
 * Runs annotation batches over a GTB file with several threads and writes the result to one output
 * file. setInput and InputSetting.setOutput build the annotator, the add methods queue batches,
 * metadata and options, and then submit or append runs everything. In both runs the input is split
 * into one reader per thread; each thread opens its own database readers, annotates each variant
 * and writes it through a multi-thread writer, telling the listener of every read and write.
 * submit rewrites a whole GTB file per batch and may drop records. append copies the input's field
 * groups unchanged and adds one group set per batch.
 */
package edu.ixlaza.pmglab.gtb.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.header.CCFHeader;
import edu.ixlaza.pmglab.ccf.header.CCFHeaders;
import edu.ixlaza.pmglab.ccf.loader.FieldGroupDataCodec;
import edu.ixlaza.pmglab.ccf.loader.FieldGroupMetaCodec;
import edu.ixlaza.pmglab.ccf.loader.MetaCodec;
import edu.ixlaza.pmglab.ccf.loader.OptionCodec;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseBatch;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseException;
import edu.ixlaza.pmglab.ccf.toolkit.listener.IAnnotationListener;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.writer.ChannelAppendStream;
import edu.ixlaza.pmglab.io.writer.ChannelWriterStream;

import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds an annotation run over the variants of a GTB file. Instances come from
 * setInput(...).setOutput(...). Each batch reads every input variant, lets its databases annotate
 * it and writes the result to output; a database field is the variant property of the field's
 * full name.
 */
public class GTBAnnotator {
    /**
     * Batches run in insertion order; each add method appends one batch.
     */
    final List<DatabaseBatch<Variant>> batches = new List<>();
    final GTBReaderOption input;
    final File output;
    /**
     * Caller metadata; each run starts from a copy of it and adds the metadata of every batch.
     */
    final ICCFMeta meta = new CCFMeta();
    /**
     * Options written at the end of a run; append writes the input table's options first and these
     * after them.
     */
    final ICCFOptions options = new CCFOptions();
    /**
     * Never null because setListener replaces null with EMPTY, so runs call it without checks.
     */
    IAnnotationListener<Variant> listener = IAnnotationListener.EMPTY;

    private GTBAnnotator(GTBReaderOption reference, File output) {
        this.input = reference;
        this.output = output;
    }

    /**
     * The genotypes and all input fields are loaded, so databases can see every input property,
     * and submit copies all of them to the output.
     */
    public static InputSetting setInput(String input) throws IOException {
        return new InputSetting(new GTBReaderOption(input));
    }

    public static InputSetting setInput(File input) throws IOException {
        return new InputSetting(new GTBReaderOption(input));
    }

    public static InputSetting setInput(LiveFile input) throws IOException {
        return new InputSetting(new GTBReaderOption(input));
    }

    public static InputSetting setInput(CCFTable input) throws IOException {
        return new InputSetting(new GTBReaderOption(input));
    }

    /**
     * Uses the caller's option as it is, so its own genotype and field settings apply to the run.
     */
    public static InputSetting setInput(GTBReaderOption input) {
        return new InputSetting(input);
    }

    public GTBAnnotator addMeta(CCFMetaItem meta) {
        this.meta.add(meta);
        return this;
    }

    public GTBAnnotator addMeta(Iterable<CCFMetaItem> metas) {
        this.meta.adds(metas);
        return this;
    }

    public GTBAnnotator clearOptions() {
        this.options.clear();
        return this;
    }

    public GTBAnnotator addOption(CCFMetaItem option) {
        this.options.add(option);
        return this;
    }

    public GTBAnnotator addOptions(Iterable<CCFMetaItem> options) {
        this.options.adds(options);
        return this;
    }

    public GTBAnnotator clearMeta() {
        this.meta.clear();
        return this;
    }

    /**
     * Only removes duplicates among the caller's items; batch metadata added during a run is not
     * deduplicated.
     */
    public GTBAnnotator dropDuplicateMeta() {
        this.meta.dropDuplicates();
        return this;
    }

    public GTBAnnotator setListener(IAnnotationListener<Variant> listener) {
        if (listener == null) {
            this.listener = IAnnotationListener.EMPTY;
        } else {
            this.listener = listener;
        }

        return this;
    }

    /**
     * Writes output as a CCF file holding the input's field groups, then for each batch a group
     * set with only that batch's fields, then metadata and options. Every record is written,
     * whatever annotate returns.
     */
    public void append(int threads) throws IOException {
        // 调用监听器
        listener.start(batches, output);

        threads = RuntimeProperty.verifyThreads(threads);

        ICCFMeta meta = new CCFMeta().adds(this.meta);
        Set<String> groups = new THashSet<>();


        ThreadQueue queue = new ThreadQueue(threads);

        // Readers are created once and shared by all batches, so each task rewinds its reader
        // before reading.
        List<GTBReader> readers = new GTBReader(input).part(threads);

        ChannelWriterStream writer = new ChannelWriterStream(output);
        // Input groups go first; groups collects every group name so a batch that repeats one
        // throws, and groupIndex numbers the groups across the whole file.
        int groupIndex = this.mergeFieldData(groups, 0, input.getTable(), writer);

        for (DatabaseBatch<Variant> batch : batches) {
            meta.adds(batch.getMeta());
            listener.startBatch(batch, output);

            // A batch with no fields or no databases adds nothing, yet the listener is told that
            // every input record was read and written.
            if (batch.numOfFields() <= 0 || batch.numOfDatabases() <= 0) {
                listener.stopBatch(batch, output, input.numOfRecords(), input.numOfRecords());
                continue;
            }

            // Each batch is written to its own temporary file with one writer slot per thread,
            // then merged into output once all threads finish.
            CCFWriter writers = CCFWriter.setOutput(RuntimeProperty.createTempFile())
                    .addFields(batch.getAllFields())
                    .instance(threads);

            // Variants carry input and batch properties together, so databases can read input
            // values while they fill batch fields.
            IFieldCollection fields = batch.getAllFields();

            // 提交写入任务
            for (int i = 0; i < readers.size(); i++) {
                final int threadId = i;
                queue.addTask((status, context) -> {
                    // 获取当前读取器
                    final GTBReader reader = readers.get(threadId);
                    reader.seek(0);
                    // One record per task is reused for every variant and holds the batch fields
                    // in the order of fields.
                    BoxRecord record = new BoxRecord(fields);
                    Variant variant;

                    // Database readers are opened inside the task so each thread gets its own
                    // position state.
                    List<Database.Reader<?, Variant, ?>> databases = new List<>();
                    for (Database<?, Variant> database : batch.getAllDatabases()) {
                        databases.add(database.instance());
                    }

                    while ((variant = reader.read()) != null) {
                        listener.stepBatch(batch, output, 1, 0);

                        // tell() has already moved past the variant just read, so one less points
                        // at that variant.
                        long pointer = reader.tell() - 1;

                        // 注释所有的数据库
                        for (Database.Reader<?, Variant, ?> database : databases) {
                            database.annotate(pointer, variant);
                        }

                        // 写入记录
                        for (int j = 0; j < fields.numOfFields(); j++) {
                            // Only batch fields go into the record, because the input's fields
                            // were copied into output before the first batch.
                            record.set(j, variant.getProperty(fields.getField(j).fullName()));
                        }
                        writers.write(threadId, record);
                        listener.stepBatch(batch, output, 0, 1);
                    }

                    // 断开写入
                    writers.finish(threadId);

                    for (Database.Reader<?, Variant, ?> database : databases) {
                        database.close();
                    }
                });
            }

            // 等待所有线程停止
            queue.await();

            // 关闭写入器
            writers.close();
            // Appends the temporary table's groups after the earlier ones, advancing groupIndex,
            // and then deletes the temporary file.
            groupIndex = this.mergeFieldData(groups, groupIndex, new CCFTable(writers.getFile()), writer);
            FileUtils.delete(writers.getFile());

            listener.stopBatch(batch, output, input.numOfRecords(), input.numOfRecords());
        }

        // The queue serves every batch and is closed only after the last one.
        queue.close();

        for (GTBReader reader : readers) {
            reader.close();
        }

        // 保存元信息和设置; the records keep their order, so the input's options (individuals and
        // coordinate index) still hold
        MetaCodec.saveTo(meta, writer);
        OptionCodec.saveTo(new CCFOptions().adds(input.getTable().getOptions()).adds(options), writer);
        writer.close();

        listener.stop(batches, output);
    }

    /**
     * Writes output as a full GTB file for each batch, with individuals when genotypes are loaded,
     * the input's fields and the fields of this and all earlier batches. A record is written only
     * if every database of the batch accepts it, so the record count can shrink from batch to
     * batch.
     */
    public void submit(int threads) throws IOException {
        // 调用监听器
        listener.start(batches, output);

        threads = RuntimeProperty.verifyThreads(threads);

        GTBReaderOption input = this.input;
        ICCFMeta meta = new CCFMeta().adds(this.meta);

        ThreadQueue queue = new ThreadQueue(threads);
        // Grows by each batch's fields and is never reset, so a later batch also writes the fields
        // of earlier batches.
        FieldGroupMetas fields = new FieldGroupMetas(this.input.getAllSupplementaryFields());

        for (DatabaseBatch<Variant> batch : batches) {
            meta.adds(batch.getMeta());
            listener.startBatch(batch, output);

            AtomicLong batchReads = new AtomicLong();
            AtomicLong batchWrites = new AtomicLong();

            // Only a batch without databases is skipped; one with databases but no fields still
            // rewrites the file.
            if (batch.numOfDatabases() <= 0) {
                listener.stopBatch(batch, output, batchReads.get(), batchWrites.get());
                continue;
            }

            // 确定读取器
            List<GTBReader> readers = new GTBReader(input).part(threads);
            fields.addFields(batch.getAllFields());

            GTBWriter writers = GTBWriter.setOutput(output)
                    .addFields(fields)
                    .addIndividuals(input.loadGenotype() ? input.getGTBManager().getIndividuals() : null)
                    .instance(threads);

            // 提交写入任务
            for (int i = 0; i < readers.size(); i++) {
                final int threadId = i;
                queue.addTask((status, context) -> {
                    // Counted locally and added to the shared atomics once per task, so threads do
                    // not update them for each record.
                    long read = 0;
                    long write = 0;

                    // 获取当前读取器
                    GTBReader reader = readers.get(threadId);
                    Variant record;

                    List<Database.Reader<?, Variant, ?>> databases = new List<>();
                    for (Database<?, Variant> database : batch.getAllDatabases()) {
                        databases.add(database.instance());
                    }

                    while ((record = reader.read()) != null) {
                        read++;

                        listener.stepBatch(batch, output, 1, 0);

                        long pointer = reader.tell() - 1;

                        boolean accept = true;
                        // The first database that returns false rejects the record, and the
                        // batch's later databases are not called for it.
                        for (Database.Reader<?, Variant, ?> database : databases) {
                            if (!database.annotate(pointer, record)) {
                                accept = false;
                                break;
                            }
                        }

                        if (accept) {
                            // 写入记录
                            writers.write(threadId, record);
                            write++;
                            listener.stepBatch(batch, output, 0, 1);
                        }
                    }

                    // 断开写入
                    writers.finish(threadId);

                    for (Database.Reader<?, Variant, ?> database : databases) {
                        database.close();
                    }

                    reader.close();

                    batchReads.addAndGet(read);
                    batchWrites.addAndGet(write);
                });
            }

            // 等待所有线程停止
            queue.await();

            // 关闭读写器
            readers.close();
            writers.close();

            // Later batches read the file this batch wrote, so they see its new fields and none of
            // the records it dropped.
            input = new GTBReaderOption(new GTBManager(output), input.loadGenotype(), true);

            listener.stopBatch(batch, output, batchReads.get(), batchWrites.get());
        }

        queue.close();

        // 保存元信息和设置
        if (meta.size() > 0 || options.size() > 0) {
            ChannelAppendStream appender = new ChannelAppendStream(output);

            MetaCodec.saveTo(meta, appender);
            OptionCodec.saveTo(options, appender);

            appender.close();
        }

        listener.stop(batches, output);
    }

    /**
     * Copies the table's field groups into output as raw blocks without decoding them, numbering
     * them from groupIndex, and returns the next free index. A group name already in groups throws
     * DatabaseException before any of this table's data is written; each checked name is added to
     * groups.
     */
    private int mergeFieldData(Set<String> groups,
                               int groupIndex,
                               CCFTable table,
                               ChannelWriterStream output) throws IOException {
        IFieldCollection fields = table.getAllFields();

        for (String group : fields.getAllFieldGroupNames()) {
            if (groups.contains(group)) {
                throw new DatabaseException("Duplicated field group: " + fields.getFieldGroup(group));
            } else {
                groups.add(group);
            }
        }

        // An empty table contributes only its group metadata and no data section.
        if (table.numOfRecords() > 0) {
            ISeekableReaderStream reader = table.getFile().openAsBinary();

            for (String groupName : fields.getAllFieldGroupNames()) {
                FieldGroupMetaCodec.saveTo(groupIndex, table.getFieldGroup(groupName), output);

                CCFHeaders blocks = table.getFieldGroupBlocks(groupName);
                // The thread's shared byte stream first holds the section header, then serves as
                // the copy buffer once that header has been written out.
                ByteStream temp = ByteStream.getThreadInstance();
                temp.putVarInt32(groupIndex);
                // Header layout: group index, a zero, the block count, then record count and byte
                // length for each block.
                temp.putVarInt32(0);
                temp.putVarInt32(blocks.numOfBlocks());

                long length = 0;
                for (CCFHeader block : blocks) {
                    temp.putVarInt32(block.numOfRecords());
                    temp.putVarInt32(block.length());
                    length += block.length();
                }

                output.write(FieldGroupDataCodec.getType().ordinal());
                // The section length covers header plus block bytes: a 6-byte header with blocks
                // of 100 and 50 bytes gives 156.
                output.writeLong(temp.length() + length, 8);
                output.write(temp.bytes(), temp.offset(), temp.length());

                // 开始写出数据区
                for (CCFHeader block : blocks) {
                    int count = block.length();
                    reader.seek(block.tell());

                    int byteToWrite;
                    // read can return fewer bytes than asked, so the loop repeats until the whole
                    // block is copied; each pass asks for at most the buffer capacity.
                    while (count > 0) {
                        byteToWrite = reader.read(temp.bytes(), 0, Math.min(temp.capacity(), count));
                        output.write(temp.bytes(), 0, byteToWrite);
                        count -= byteToWrite;
                    }
                }

                groupIndex++;
            }

            reader.close();
        } else {
            for (String groupName : fields.getAllFieldGroupNames()) {
                FieldGroupMetaCodec.saveTo(groupIndex++, table.getFieldGroup(groupName), output);
            }
        }

        return groupIndex;
    }

    /**
     * A single database, or each iterable, becomes a batch of its own; null is ignored.
     */
    public GTBAnnotator addDatabase(Database<?, Variant> database) {
        if (database != null) {
            batches.add(DatabaseBatch.add(database).build());
        }

        return this;
    }

    public GTBAnnotator addDatabases(Iterable<Database<?, Variant>> databases) {
        if (databases != null) {
            batches.add(DatabaseBatch.add(databases).build());
        }

        return this;
    }

    public GTBAnnotator addDatabases(DatabaseBatch<Variant> database) {
        if (database != null) {
            batches.add(database);
        }

        return this;
    }

    /**
     * Holds the input option until an output file is given, which produces the annotator.
     */
    public static class InputSetting {
        final List<DatabaseBatch<Variant>> batches = new List<>();
        final GTBReaderOption reference;

        private InputSetting(GTBReaderOption reference) {
            this.reference = reference;
        }

        public GTBAnnotator setOutput(File output) {
            return new GTBAnnotator(reference, output);
        }

        public GTBAnnotator setOutput(String output) {
            return new GTBAnnotator(reference, new File(output));
        }
    }
}
