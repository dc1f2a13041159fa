/*
 * Adds new annotation fields to a GTB file without touching its existing fields or variants. The
 * constructor empties the write-out fields and meta, so only the appended fields and new meta are
 * written. Overrides reject the options that would change the variant set or genotypes (normalize,
 * filterByVariant, getReadInFilters, storeGenotypes) and refuse fields whose group already exists.
 * submit exports the source to outputFile and reads that copy back in parts. It annotates each
 * variant with the databases and converters, writes only the write-out fields as CCF records to a
 * temporary file, then copies that file into outputFile and reloads it.
 */
package edu.ixlaza.pmglab.gbc.annotation;

import edu.ixlaza.pmglab.ccf.CCFConfig;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFPartWriter;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.example.ProcessBarTask;
import edu.ixlaza.pmglab.gbc.GTBFilter;
import edu.ixlaza.pmglab.gbc.GTBFormat;
import edu.ixlaza.pmglab.gbc.GTBManager;
import edu.ixlaza.pmglab.gbc.GTBReader;
import edu.ixlaza.pmglab.gbc.GTBReaderOption;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.toolkit.GTBExporter;
import edu.ixlaza.pmglab.unifyIO.FileStream;

import java.io.File;
import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class GTBAppendAnnotator extends GTBAnnotator {
    public static GTBAppendAnnotator of(Object managerObject, String outputFile) throws IOException {
        return new GTBAppendAnnotator(managerObject, outputFile);
    }

    public static GTBAppendAnnotator of(Object managerObject, File outputFile) throws IOException {
        return new GTBAppendAnnotator(managerObject, outputFile);
    }

    /**
     * Clearing here means the inherited addDatabase, which calls the overridden addWriteOutFields,
     * registers only the new fields under the stricter checks.
     */
    GTBAppendAnnotator(Object managerObject, Object outputFile) throws IOException {
        super(managerObject, outputFile);
        this.writeOutFields.clear();
        this.meta.clear();
    }

    /**
     * 仅限于用于写出模式, 而无法选择取消写出基因型数据
     */
    @Override
    public GTBAppendAnnotator storeGenotypes(boolean storeGenotypes) {
        // Always throws, so genotypes are written in this mode.
        throw new UnsupportedOperationException();
    }

    @Override
    public GTBAppendAnnotator addWriteOutFields(Iterable<CCFFieldMeta> fields) {
        if (fields == null) {
            return this;
        }

        for (CCFFieldMeta field : fields) {
            if (field == null) {
                continue;
            }

            // Mandatory groups throw UnsupportedOperationException here rather than the parent's
            // InvalidFieldGroupException.
            if (field.getFieldGroupName().equals(GTBFormat.COORDINATE_FIELDS.getFieldGroupName())
                    || field.getFieldGroupName().equals(GTBFormat.GENOTYPE_FIELDS.getFieldGroupName())) {
                throw new UnsupportedOperationException("Modify mandatory fields of the GTB is not allowed");
            }

            // Compares the field's group name, not its field name, with the groups already in the
            // source, so a new field cannot join an existing group.
            if (this.manager.containsFieldGroup(field.getFieldGroupName())) {
                throw new UnsupportedOperationException("The appended field name (or field group name) duplicates an existing field name in the file");
            }

            this.writeOutFields.addField(field);
        }
        return this;
    }

    /**
     * 追加模式下不写出已有的字段
     */
    @Override
    public GTBAppendAnnotator writeAllFields() {
        // A no-op, so source fields are never written out a second time.
        return this;
    }

    @Override
    public GTBAppendAnnotator normalize(boolean normalize) {
        throw new UnsupportedOperationException("Normalizing cannot be performed in append mode");
    }

    @Override
    public GTBAppendAnnotator filterByVariant(Function<Variant, Boolean> filter) {
        throw new UnsupportedOperationException("Filtering cannot be performed in append mode");
    }

    @Override
    public GTBFilter getReadInFilters() {
        throw new UnsupportedOperationException("Filtering cannot be performed in append mode");
    }

    @Override
    public GTBManager submit() throws IOException {
        // 首先将已有的文件拷贝到对应位置
        GTBExporter.of(manager, outputFile).submit();

        // 从 output 文件中读取, 对结果进行写出
        BaseArray<GTBReader> readers = new GTBReader(GTBReaderOption.of(outputFile, this.readInSubjects.size() > 0, this.readInFields))
                .part(getThreads());

        // 缓存 & 之后要将对应的文件写出再写回到原有文件中, 使用 InputStream 从临时文件中读取, 在原文件中写出
        edu.ixlaza.pmglab.container.File cacheFile = CCFConfig.createTempFile();

        // 创建输出流
        CCFPartWriter writers = CCFWriter.Builder.of(cacheFile)
                .addFields(this.writeOutFields)
                .setFormat(this.manager.getGtbFormat())
                .build(readers.size())
                .writeMeta(meta);

        // 建立 subject 对应关系
        IntArray subjectIndexes = new IntArray(readInSubjects.size());
        boolean equalGenotype = readInSubjects.size() == this.manager.numOfSubjects();
        for (int subjectIndex = 0; subjectIndex < readInSubjects.size(); subjectIndex++) {
            subjectIndexes.add(this.manager.indexOfSubject(readInSubjects.valueOf(subjectIndex)));

            if (equalGenotype && subjectIndex != subjectIndexes.get(subjectIndex)) {
                equalGenotype = false;
            }
        }

        // 开始构建任务
        ThreadQueue threadQueue = new ThreadQueue(getThreads());
        threadQueue.addTasks(ProcessBarTask.start("variants", "Annotated", !silent));
        boolean finalEqualGenotype = equalGenotype;

        for (int i = 0; i < readers.size(); i++) {
            int partId = i;
            threadQueue.addTasks((status, context) -> {
                ProcessBar bar = context.cast(ProcessBar.class);

                // 获取实例
                GTBReader reader = readers.get(partId);
                CCFWriter writer = writers.getWriter(partId);
                // One record per task is reused for every variant; the loop below overwrites each
                // field before every write.
                IRecord writeRecord = writer.getRecord();
                Database.Reader<?>[] databaseReaders = new Database.Reader[databases.size()];

                for (int databaseIndex = 0; databaseIndex < databaseReaders.length; databaseIndex++) {
                    databaseReaders[databaseIndex] = databases.get(databaseIndex).instance();
                }

                Variant variant;
                // 依次进行 vcf 读取操作
                while ((variant = reader.read()) != null) {
                    if (!finalEqualGenotype) {
                        variant.subGenotypes(subjectIndexes);
                    }

                    for (Database.Reader<?> databaseReader : databaseReaders) {
                        databaseReader.annotate(variant, (reader.tell()) - 1);
                    }

                    for (BiConsumer<Variant, Long> function : converters) {
                        function.accept(variant, (reader.tell()) - 1);
                    }

                    // Iterates the record's field names and pulls a property of the same name from
                    // the annotated variant.
                    for (String fieldName : writeRecord) {
                        writeRecord.set(fieldName, variant.getProperty(fieldName));
                    }

                    writer.write(writeRecord);
                    bar.addProcessed(1);
                }

                reader.close();
                writer.close();

                for (Database.Reader<?> databaseReader : databaseReaders) {
                    databaseReader.close();
                }
            });
        }

        threadQueue.addTasks(ProcessBarTask.stop());

        threadQueue.close();
        writers.close();

        // 把缓存的输出结果复制到 outputFile 中
        FileStream inputStream = new FileStream(cacheFile, 3);
        FileStream outputStream = new FileStream(getOutputFile(), 9);
        // Copies the whole temporary file, from offset 0 to its size, into the output file's
        // channel.
        inputStream.writeTo(0, inputStream.size(), outputStream.getChannel());
        inputStream.close();
        outputStream.close();
        // The temporary file is removed only after both streams are closed.
        cacheFile.delete();

        if (autoReleaseMemory) {
            for (Database database : this.databases) {
                database.GC();
            }
        }

        // Reloads the output so the returned manager sees the copied source plus the appended
        // fields.
        return GTBManager.load(outputFile);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints the format setting, although submit uses the source file's format.
        builder.append("Annotate *.gtb with external databases:\n    Input File Name: " + manager.getFilePath() +
                "\n    Output File Name: " + outputFile +
                "\n    GTB Format: " + this.format.get() +
                "\n    Number of Parallel Threads: " + getThreads());
        if (this.databases.size() > 0) {
            builder.append("\n    Database: ");
            for (Database database : databases) {
                builder.append("\n        " + database);
            }
        }
        return builder.toString();
    }
}
