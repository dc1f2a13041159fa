/*
 * Builds an annotated copy of a GTB file. The constructor loads the source through GTBManager and
 * seeds the subjects, read-in fields, write-out fields and meta from it; the fluent setters then
 * adjust those settings, and submit() runs the pipeline. submit splits the reader into parts and
 * builds a part writer with one writer per part. It then queues one task per part that reads
 * variants, narrows genotypes to the chosen subjects when needed, optionally normalizes, applies
 * database readers and converters, drops variants any filter rejects, and writes the rest.
 * Settings are read only inside submit, so every setter must be called before it.
 */
package edu.ixlaza.pmglab.gbc.annotation;

import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.exception.InvalidFieldGroupException;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.IndexableSet;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.Parallelizable;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.example.ProcessBarTask;
import edu.ixlaza.pmglab.gbc.GTBFilter;
import edu.ixlaza.pmglab.gbc.GTBFormat;
import edu.ixlaza.pmglab.gbc.GTBManager;
import edu.ixlaza.pmglab.gbc.GTBMeta;
import edu.ixlaza.pmglab.gbc.GTBPartWriter;
import edu.ixlaza.pmglab.gbc.GTBReader;
import edu.ixlaza.pmglab.gbc.GTBReaderOption;
import edu.ixlaza.pmglab.gbc.GTBWriter;
import edu.ixlaza.pmglab.gbc.genome.Variant;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * 注释 GTB 文件, 支持以 {@link Database} 为单位进行添加.
 */
public class GTBAnnotator extends Parallelizable {
    /* 参数 */
    final GTBManager manager;
    final File outputFile;
    /**
     * Meta written at the start of the output: seeded with the source file's meta, then extended
     * by addMeta and by the meta of each added database.
     */
    final GTBMeta meta = new GTBMeta();
    /**
     * Defaults to GTBFormat.COORDINATE_FORMAT in the constructor; submit passes it to the writer
     * builder.
     */
    final Wrapper<GTBFormat> format;

    /* 读入参数 */
    final IndexableSet<String> readInSubjects = new IndexableSet<>();
    /**
     * When false, submit passes null subjects to the writer builder, so the output carries no
     * subject list.
     */
    final Wrapper<Boolean> storeGenotypes = new Wrapper<>(true);
    /**
     * Passed into GTBReaderOption, so it decides which fields the reader decodes; the constructor
     * fills it with every field of the source.
     */
    final CCFFieldGroupMetas readInFields = new CCFFieldGroupMetas();
    /**
     * Fields the writer is built with; seeded with every source field and extended by
     * addWriteOutFields and addDatabase.
     */
    final CCFFieldGroupMetas writeOutFields = new CCFFieldGroupMetas();
    final Wrapper<Boolean> normalize = new Wrapper<>(false);
    /**
     * Each converter receives the variant and the value reader.tell() - 1 taken after that variant
     * was read.
     */
    final BaseArray<BiConsumer<Variant, Long>> converters = new Array<>();

    /* 过滤器 */
    final BaseArray<Function<Variant, Boolean>> filters = new Array<>();
    /**
     * Applied inside reader.read, and its variant index filter also limits the reader before it is
     * split into parts.
     */
    final GTBFilter readInFilters;

    /* 用户添加的注释文件 */
    final BaseArray<Database> databases = new Array<>();

    /* 控制参数 */
    boolean silent = true;
    /**
     * When true, submit calls GC() on every added database after writing finishes.
     */
    boolean autoReleaseMemory = true;

    public static GTBAnnotator of(Object managerObject, String outputFile) throws IOException {
        return new GTBAnnotator(managerObject, outputFile);
    }

    public static GTBAnnotator of(Object managerObject, java.io.File outputFile) throws IOException {
        return new GTBAnnotator(managerObject, outputFile);
    }

    /**
     * Accepts a String or java.io.File path; any other type throws UnsupportedOperationException
     * and null fails the Assert. The manager is loaded first because readInFilters and all the
     * defaults are built from it.
     */
    GTBAnnotator(Object managerObject, Object outputFile) throws IOException {
        Assert.that(outputFile != null);

        this.manager = GTBManager.load(managerObject);
        this.readInFilters = new GTBFilter(manager);

        if (outputFile instanceof String) {
            this.outputFile = new File((String) outputFile);
        } else if (outputFile instanceof java.io.File) {
            this.outputFile = new File((java.io.File) outputFile);
        } else {
            throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
        }

        this.format = new Wrapper<>(GTBFormat.COORDINATE_FORMAT);
        this.readInFields.addFields(this.manager.getAllFields());
        this.writeOutFields.addFields(this.manager.getAllFields());
        this.readInSubjects.addAll(this.manager.getSubjects());
        this.meta.add(this.manager.getMeta());
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Overridden only to return this for chaining; the thread count is the number of parts submit
     * splits the reader into.
     */
    @Override
    public GTBAnnotator setThreads(int nThreads) {
        super.setThreads(nThreads);
        return this;
    }

    /**
     * 添加 meta 信息
     */
    public GTBAnnotator addMeta(String key, String value) {
        this.meta.add(key, value);
        return this;
    }

    public GTBAnnotator addMeta(ByteCode key, ByteCode value) {
        this.meta.add(key, value);
        return this;
    }

    public GTBAnnotator addMeta(CCFMeta meta) {
        this.meta.add(meta);
        return this;
    }

    /**
     * 清空已添加的 meta 信息
     */
    public GTBAnnotator clearMeta() {
        this.meta.clear();
        return this;
    }

    /**
     * 丢弃重复的 meta 信息
     */
    public GTBAnnotator dropDuplicationMeta() {
        this.meta.dropDuplication();
        return this;
    }

    /**
     * 设置 GTB 文件的结构信息
     */
    public GTBAnnotator setFormat(GTBFormat format) {
        this.format.set(format);
        return this;
    }

    /* ===========================================样本信息=========================================== */

    /**
     * 添加要读取的样本信息, 默认读取所有样本信息. 写出的基因型数据只保留读入的样本. 如不需要写出基因型数据, 请把 {@link #storeGenotypes} 指定为 false
     *
     * @param subject 样本信息
     */
    public GTBAnnotator addSubject(String subject) {
        // Null and names unknown to the source are ignored without error. Because the constructor
        // already adds every subject, narrowing the selection requires clearSubjects first.
        if (subject == null) {
            return this;
        }

        if (this.manager.containSubject(subject)) {
            this.readInSubjects.add(subject);
        }
        return this;
    }

    /**
     * 批量添加样本信息
     *
     * @param subjects 要添加的样本信息
     */
    public GTBAnnotator addSubjects(Iterable<String> subjects) {
        if (subjects == null) {
            return this;
        }

        for (String subject : subjects) {
            if (this.manager.containSubject(subject)) {
                this.readInSubjects.add(subject);
            }
        }
        return this;
    }

    /**
     * 读入所有样本信息
     */
    public GTBAnnotator addAllSubjects() {
        // Resets to the source's full subject list in source order, which lets submit skip
        // genotype subsetting.
        this.readInSubjects.clear();
        this.readInSubjects.addAll(this.manager.getSubjects());
        return this;
    }

    /**
     * 清空
     */
    public GTBAnnotator clearSubjects() {
        // With no subjects left, submit passes false as the second argument of GTBReaderOption.
        this.readInSubjects.clear();
        return this;
    }

    /**
     * 设置是否保留基因型数据, 默认保留. 如果不保留, 会得到一个只有位置信息和字段信息的精简(大概)GTB文件
     */
    public GTBAnnotator storeGenotypes(boolean storeGenotypes) {
        this.storeGenotypes.set(storeGenotypes);
        return this;
    }

    /* ===========================================读入字段=========================================== */

    /**
     * 指定要读入的字段, 只有指定的字段, 才能在后续的流程中被读取
     *
     * @param fieldNames 指定读入的字段
     */
    public GTBAnnotator specifyReadInFields(String... fieldNames) {
        if (fieldNames == null) {
            return this;
        }

        // Adds to the set the constructor already filled with every field; call clearReadInFields
        // first to read fewer fields.
        this.readInFields.addFields(this.manager.getFields(fieldNames));
        return this;
    }

    /**
     * 指定要读入的字段, 只有指定的字段, 才能在后续的流程中被读取
     *
     * @param readInFields 指定读入的字段
     */
    public GTBAnnotator specifyReadInFields(Iterable<CCFFieldMeta> readInFields) {
        if (readInFields == null) {
            return this;
        }

        for (CCFFieldMeta readInField : readInFields) {
            // Fields the source does not contain are skipped silently.
            if (this.manager.containsField(readInField)) {
                this.readInFields.addField(readInField);
            }
        }
        return this;
    }

    public GTBAnnotator readAllFields() {
        this.readInFields.clear();
        this.readInFields.addFields(this.manager.getAllFields());
        return this;
    }

    public GTBAnnotator clearReadInFields() {
        this.readInFields.clear();
        return this;
    }

    /* ===========================================输出字段=========================================== */

    /**
     * 添加输出的字段信息.
     *
     * @param fieldName 字段名称
     * @param fieldType 字段值类型
     */
    public GTBAnnotator addWriteOutField(String fieldName, FieldType fieldType) {
        // Builds a field meta from the name and type and sends it through the same group check as
        // addWriteOutFields.
        return addWriteOutFields(CCFFieldMeta.of(fieldName, fieldType));
    }

    /**
     * 添加多个字段, 为了避免误修改 GTB 文件的信息, 该处不允许直接修改字段组信息, 即每次指定的字段无法属于坐标字段组或者基因型字段组.
     */
    public GTBAnnotator addWriteOutFields(Iterable<CCFFieldMeta> fields) {
        if (fields == null) {
            return this;
        }

        for (CCFFieldMeta field : fields) {
            if (field == null) {
                continue;
            }

            // Rejects coordinate and genotype group fields with InvalidFieldGroupException; fields
            // earlier in the same iterable stay added.
            if (field.getFieldGroupName().equals(GTBFormat.COORDINATE_FIELDS.getFieldGroupName())
                    || field.getFieldGroupName().equals(GTBFormat.GENOTYPE_FIELDS.getFieldGroupName())) {
                throw new InvalidFieldGroupException("Modify mandatory fields of the GTB is not allowed");
            }

            this.writeOutFields.addField(field);
        }
        return this;
    }

    /**
     * 写出所有字段信息
     */
    public GTBAnnotator writeAllFields() {
        // Copies the current read-in fields into the write-out set without removing anything
        // already there.
        this.writeOutFields.addFields(this.readInFields);
        return this;
    }

    /**
     * 清空
     */
    public GTBAnnotator clearWriteOutFields() {
        this.writeOutFields.clear();
        return this;
    }

    /**
     * When true, submit writes each variant produced by variant.normalized() in place of the
     * variant that was read.
     */
    public GTBAnnotator normalize(boolean normalize) {
        this.normalize.set(normalize);
        return this;
    }

    /* ===========================================按 CCFFields 进行的字段添加=========================================== */

    /**
     * 字段数值转换器
     */
    public GTBAnnotator addValueConverter(Consumer<Variant> valueConverter) {
        if (valueConverter != null) {
            // Wrapped as a BiConsumer that ignores the position, so both overloads run in one list
            // in the order they were added.
            this.converters.add((variant, time) -> valueConverter.accept(variant));
        }
        return this;
    }

    public GTBAnnotator addValueConverter(BiConsumer<Variant, Long> valueConverter) {
        if (valueConverter != null) {
            this.converters.add(valueConverter);
        }
        return this;
    }

    /* ===========================================按 Variant 进行的筛选=========================================== */

    /**
     * 该过滤方式相对下面的{@link #getReadInFilters}是仅在写出阶段新增过滤条件, 对于读入的 gtb 并不添加新的过滤条件
     */
    public GTBAnnotator filterByVariant(Function<Variant, Boolean> filter) {
        // Filters run after database annotation and converters, so they can test annotated values;
        // a variant is written only if every filter returns true.
        if (filter == null) {
            return this;
        }

        this.filters.add(filter);
        return this;
    }

    /**
     * 获取 Variant 过滤器, 其过滤条件在读入 gtb 时生效, 从而可以降低对文件读入的压力.
     */
    public GTBFilter getReadInFilters() {
        // Returns the live filter object, so conditions set on it take effect when submit reads
        // the file.
        return readInFilters;
    }

    /* ===========================================外部数据库=========================================== */

    /**
     * 添加一系列外部数据库信息, 以依据这些信息对该文件进行注释.
     *
     * @param databases 数据库
     */
    public GTBAnnotator addDatabase(Iterable<Database> databases) {
        if (databases == null) {
            return this;
        }

        for (Database database : databases) {
            if (database == null) {
                continue;
            }

            // Each database field goes through addWriteOutFields first, so a mandatory-group field
            // throws before this database or its meta is registered. Databases earlier in the
            // iterable stay added.
            for (CCFFieldMeta field : database) {
                this.addWriteOutFields(field);
            }

            this.databases.add(database);
            this.meta.add(database.meta);
        }

        return this;
    }

    /**
     * 添加一系列外部数据库信息, 以依据这些信息对该文件进行注释.
     *
     * @param databases 数据库
     */
    public GTBAnnotator addDatabase(Database... databases) {
        if (databases == null) {
            return this;
        }

        // Wraps the varargs array and reuses the Iterable overload.
        return addDatabase(Array.wrap(databases));
    }

    /* ===========================================控制=========================================== */

    /**
     * 设置是否静默, 静默时不打印进度条
     */
    public GTBAnnotator silent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /**
     * 完成后立即释放内存
     */
    public GTBAnnotator autoReleaseMemory(boolean autoReleaseMemory) {
        this.autoReleaseMemory = autoReleaseMemory;
        return this;
    }

    /* ===========================================提交=========================================== */

    public GTBManager submit() throws IOException {
        // The reader is limited by the read-in variant index filter before splitting, so parts
        // cover only the variants that remain.
        BaseArray<GTBReader> readers = new GTBReader(GTBReaderOption.of(this.manager, this.readInSubjects.size() > 0, this.readInFields))
                .limit(readInFilters.getVariantIndexFilter())
                .part(getThreads());

        // The writer gets one part per reader part, so reader i and writer i form one task.
        GTBPartWriter writers = GTBWriter.Builder.of(outputFile)
                .addFields(this.writeOutFields)
                .addSubjects(this.storeGenotypes.get() ? readInSubjects : null)
                .setFormat(this.format.get())
                .build(readers.size())
                .writeMeta(meta);

        // 建立 subject 对应关系
        IntArray subjectIndexes = new IntArray(readInSubjects.size());
        // True only when the selected subjects are the source's subjects in source order. For
        // source A, B, C: the selection {A, B, C} gives indexes 0, 1, 2 and keeps it true; {B, A,
        // C} gives 1, 0, 2 and fails at index 0; {C, A} fails on size.
        boolean equalGenotype = readInSubjects.size() == this.manager.numOfSubjects();
        for (int subjectIndex = 0; subjectIndex < readInSubjects.size(); subjectIndex++) {
            subjectIndexes.add(this.manager.indexOfSubject(readInSubjects.valueOf(subjectIndex)));

            if (equalGenotype && subjectIndex != subjectIndexes.get(subjectIndex)) {
                equalGenotype = false;
            }
        }

        // 开始构建任务
        ThreadQueue threadQueue = new ThreadQueue(readers.size());
        // Copied into an effectively final local so the task lambdas can capture it.
        boolean finalEqualGenotype = equalGenotype;
        // The progress-bar start task is queued before the part tasks and the stop task after
        // them; each part task gets the bar through context.cast.
        threadQueue.addTasks(ProcessBarTask.start("variants", "Annotated", !silent));
        for (int i = 0; i < writers.numOfParts(); i++) {
            int partId = i;
            threadQueue.addTasks((status, context) -> {
                ProcessBar bar = context.cast(ProcessBar.class);
                GTBReader reader = readers.get(partId);
                GTBWriter writer = writers.getWriter(partId);
                // Each task opens its own Database.Reader instances, so no database reader is
                // shared between threads.
                Database.Reader<?>[] databaseReaders = new Database.Reader[databases.size()];

                for (int databaseIndex = 0; databaseIndex < databaseReaders.length; databaseIndex++) {
                    databaseReaders[databaseIndex] = databases.get(databaseIndex).instance();
                }

                Variant variant;

                // 依次进行 vcf 读取操作
                read:
                while ((variant = reader.read(readInFilters)) != null) {
                    if (!finalEqualGenotype) {
                        variant.subGenotypes(subjectIndexes);
                    }

                    if (normalize.get()) {
                        normal:
                        for (Variant normalizedVariant : variant.normalized()) {
                            for (Database.Reader<?> databaseReader : databaseReaders) {
                                // Every normalized variant from one source variant gets the same
                                // position value.
                                databaseReader.annotate(normalizedVariant, reader.tell() - 1);
                            }

                            for (BiConsumer<Variant, Long> function : converters) {
                                function.accept(normalizedVariant, (reader.tell()) - 1);
                            }

                            // 进行过滤
                            for (Function<Variant, Boolean> filter : filters) {
                                if (!filter.apply(normalizedVariant)) {
                                    // Skips only this normalized variant; the others from the same
                                    // source variant are still processed.
                                    continue normal;
                                }
                            }

                            writer.write(normalizedVariant);
                            // The bar counts variants written, not variants read.
                            bar.addProcessed(1);
                        }
                    } else {
                        for (Database.Reader<?> databaseReader : databaseReaders) {
                            databaseReader.annotate(variant, reader.tell() - 1);
                        }

                        for (BiConsumer<Variant, Long> function : converters) {
                            function.accept(variant, (reader.tell()) - 1);
                        }

                        // 进行过滤
                        for (Function<Variant, Boolean> filter : filters) {
                            if (!filter.apply(variant)) {
                                // Skips straight to the next source variant without writing this
                                // one.
                                continue read;
                            }
                        }

                        writer.write(variant);
                        bar.addProcessed(1);
                    }
                }

                // Each task closes its own reader, writer and database readers; the part writer is
                // closed once all tasks have finished.
                reader.close();
                writer.close();

                for (Database.Reader<?> databaseReader : databaseReaders) {
                    databaseReader.close();
                }
            });
        }
        threadQueue.addTasks(ProcessBarTask.stop());

        threadQueue.close();
        // The part writer is closed only after the queue is closed.
        writers.close();

        if (autoReleaseMemory) {
            for (Database database : this.databases) {
                database.GC();
            }
        }

        // Returns a fresh manager loaded from the output file, not the source manager.
        return GTBManager.load(this.outputFile);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // "Store Metas" only reports whether any meta entries are queued.
        builder.append("Annotate *.gtb with external databases:\n    Input File Name: " + manager.getFilePath() +
                "\n    Output File Name: " + outputFile +
                "\n    GTB Format: " + this.format.get() +
                "\n    Number of Parallel Threads: " + getThreads() +
                "\n    Normalize: " + this.normalize.get() +
                "\n    Store Genotypes: " + this.storeGenotypes.get() +
                "\n    Store Metas: " + (this.meta.size() > 0));
        if (this.databases.size() > 0) {
            builder.append("\n    Database: ");
            for (Database database : databases) {
                builder.append("\n        " + database);
            }
        }
        return builder.toString();
    }
}
