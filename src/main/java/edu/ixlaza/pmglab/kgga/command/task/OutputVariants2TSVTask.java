/*
 * Exports the annotated variant set, a GTB file taken from the context under
 * "AnnotationBaseVariantSet", to a text table. execute first asks the global task tracker whether
 * this export was already done, and writes only when the variant set was updated, the output file
 * is missing or no record exists. In standard mode, defineStandardInputFields chooses the field
 * names and standardOutput builds fixed CHROM/POS/REF/ALT and gene columns with per-variant
 * lambdas before the other annotations. In customized mode, defineCustomizedOutputFields and
 * defineCustomizedOutputOptions pick the columns, and execute copies each value by resolving
 * column names to full field names. The gene lambdas read the symbol, gene ID and transcript ID
 * maps that other tasks must already have placed in the context.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.annotation.VarGeneFeatureType;
import edu.ixlaza.pmglab.annotation.database.gene.IGeneFeature;
import edu.ixlaza.pmglab.bytecode.ASCIIUtility;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2TextRecord;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.TextOutputOption;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.ShortList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.writer.IHeaderFormatter;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.function.BiConsumer;

public class OutputVariants2TSVTask implements ITask {
    /**
     * Target file, placed under the output directory with the name given by InputOutputFileSet;
     * execute may replace it with the path the tracker recorded for an earlier run of this task.
     */
    File outputFile;
    /**
     * Extra field names. In standard mode a null value exports every annotation field, while a
     * non-null value limits the extras to exactly these names; in customized mode they are
     * appended after the group fields.
     */
    String[] otherOutputFields;
    boolean toOutputGeneFeature = false;
    /**
     * Selects standardOutput when true and the customized path when false; only the group-based
     * constructor clears it.
     */
    boolean standardOutput = true;
    /**
     * Never changed in the shown code; it gates both the per-database GeneFeature@ fields and the
     * GeneFeatureDetails column.
     */
    boolean addGeneFeatureDetails = true;

    /**
     * When false, the standard layout has only CHROM, POS, REF, ALT and the other annotations,
     * with no gene columns.
     */
    boolean hasGeneFeature = true;
    /**
     * Names of field groups whose fields form the customized columns; null means no group fields.
     */
    String[] customizedGroups;
    /**
     * Worker count for Processor.submit; the group-based and IO-options constructors keep this
     * default of 4.
     */
    int threadNum = 4;

    /**
     * Standard layout with gene columns and every annotation field.
     */
    public OutputVariants2TSVTask(File outputDir, int threadNum) {
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getOutputFileName());
        this.threadNum = threadNum;
    }

    /**
     * Standard layout in which the gene columns can be switched off.
     */
    public OutputVariants2TSVTask(File outputDir, boolean hasGeneFeature, int threadNum) {
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getOutputFileName());
        this.threadNum = threadNum;
        this.hasGeneFeature = hasGeneFeature;
    }

    /**
     * Customized layout from groups plus extra fields, run with the default thread count.
     */
    public OutputVariants2TSVTask(File outputDir, String[] customizedGroups, String[] otherOutputFields) {
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getOutputFileName());
        this.otherOutputFields = otherOutputFields;
        this.customizedGroups = customizedGroups;
        this.standardOutput = false;
    }

    /**
     * Standard layout whose extra columns are limited to otherOutputFields.
     */
    public OutputVariants2TSVTask(GeneralIOOptions inputsOptions, File outputDir, String[] otherOutputFields, boolean toOutputGeneFeature) {
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getOutputFileName());
        this.otherOutputFields = otherOutputFields;
        this.toOutputGeneFeature = toOutputGeneFeature;
    }

    /**
     * 定义自定义的字段
     *
     * @param inputManager                      GTB输入文件数据
     * @param customizedOutputFieldsNoGroup     输出字段列表
     * @return                                  输入字段名列表
     */
    private IndexableSet<String> defineCustomizedOutputFields(GTBManager inputManager, IndexableSet<String> customizedOutputFieldsNoGroup) {
        IndexableSet<String> customizedOutputFields = new LinkedSet<>();
        if (this.customizedGroups != null) {
            // Every field of each named group is added by its simple name, or by its full name when
            // another group already used that simple name. LinkedSet drops repeats and keeps
            // first-seen order.
            java.util.Map<String, String> seenNames = new java.util.HashMap<>();
            // Groups are visited in the given order, so when two groups share a simple name the
            // field of the earlier group keeps the short name.
            for (String groupName : this.customizedGroups) {
                FieldGroupMeta fields = inputManager.getFieldGroup(groupName);
                for (FieldMeta field : fields) {
                    // putIfAbsent returns the full name first recorded for this simple name. If
                    // group G1 gives simple name "AF" first, a later "AF" with a different full
                    // name is added by its full name, while a repeat of the same full name yields
                    // "AF" again and the set absorbs it.
                    String first = seenNames.putIfAbsent(field.simpleName(), field.fullName());
                    customizedOutputFields.add(first == null || first.equals(field.fullName()) ? field.simpleName() : field.fullName());
                }
            }
        }

        // Extra names are added exactly as given and after all group fields; a name already
        // present keeps its earlier position.
        if (this.otherOutputFields != null) {
            customizedOutputFields.addAll(this.otherOutputFields);
        }

        // Text up to and including the last ':' is dropped to fill the caller's set, e.g. "grp:AF"
        // becomes "AF" and a name with no colon is copied unchanged.
        for (String field : customizedOutputFields) {
            int index = field.lastIndexOf(":");
            if (index >= 0) {
                customizedOutputFieldsNoGroup.add(field.substring(index + 1));
            } else {
                customizedOutputFieldsNoGroup.add(field);
            }
        }

        return customizedOutputFields;
    }

    /**
     * 将基因特征编码转换为直观的字符串
     *
     * @param alleles   所有的等位基因
     * @param id        基因特征编码
     * @return          编码对应的字符串
     */
    private String variantClassification(IndexableSet<String> alleles, int id) {
        // Ids 0 and 1 are told apart as deletion or insertion by comparing the lengths of allele 0
        // (REF) and allele 1, e.g. REF "AT" and ALT "A" with id 0 gives "Frame_Shift_Del"; equal
        // lengths count as an insertion. Ids 2 to 15 ignore the alleles, and any other id gives
        // "Unknown".
        if (id == 0) {
            if (alleles.valueOf(0).length() > alleles.valueOf(1).length()) {
                return "Frame_Shift_Del";
            } else {
                return "Frame_Shift_Ins";
            }
        } else if (id == 1) {
            if (alleles.valueOf(0).length() > alleles.valueOf(1).length()) {
                return "In_Frame_Del";
            } else {
                return "In_Frame_Ins";
            }
        } else if (id == 2) {
            return "Translation_Start_Site";
        } else if (id == 3) {
            return "Nonstop_Mutation";
        } else if (id == 4) {
            return "Nonsense_Mutation";
        } else if (id == 5) {
            return "Splice_Site";
        } else if (id == 6) {
            return "Missense_Mutation";
        } else if (id == 7) {
            return "Silent";
        } else if (id == 8) {
            return "Exon";
        } else if (id == 9) {
            return "5'UTR";
        } else if (id == 10) {
            return "3'UTR";
        } else if (id == 11) {
            return "Intron";
        } else if (id == 12) {
            return "5'Flank";
        } else if (id == 13) {
            return "3'Flank";
        } else if (id == 14) {
            return "RNA";
        } else if (id == 15) {
            return "IGR";
        }
        return "Unknown";
    }

    /**
     * 定义自定义输出选项
     *
     * @param inputManager                      变异信息集
     * @param customizedOutputFields            输出字段列表（包含组与字段名）
     * @param customizedOutputFieldsNoGroup     输出字段列表（不包含组名）
     * @param context                           公共资源
     * @return                                  输出选项
     */
    private TextOutputOption defineCustomizedOutputOptions(GTBManager inputManager,
                                                          IndexableSet<String> customizedOutputFields,
                                                          IndexableSet<String> customizedOutputFieldsNoGroup,
                                                          Context context) {
        // 获得公共资源
        IndexableSet<String> geneSymbolMap = context.cast("geneSymbolIDMap");
        IndexableSet<String> geneIDMap = context.cast("geneIDMap");
        IndexableSet<String> transcriptIDMap = context.cast("transcriptIDMap");

        // 判断可能包含的基因注释字段
        boolean hasRefGene = inputManager.containsField("GeneFeature@RefGene");
        boolean hasGEncode = inputManager.containsField("GeneFeature@GENCODE");
        boolean hasKnownGene = inputManager.containsField("GeneFeature@KnownGene");

        // 定义输出选项
        TextOutputOption outputOption = new TextOutputOption(this.outputFile).setHeaderFormatter(IHeaderFormatter.DIRECTLY);

        for (String field : customizedOutputFields) {
            // Only the exact name "MarkFeatureGene" is left out; a group-qualified form of it
            // still becomes a column.
            if (field.equals("MarkFeatureGene")) {
                continue;
            }
            outputOption.addField(field);
        }

        return outputOption;
    }

    /**
     * 定义标准的搜索字段
     * @param inputManager  变异信息集
     * @return              字段名称
     */
    private IndexableSet<String> defineStandardInputFields(GTBManager inputManager) {
        IndexableSet<String> standardGtbInputFields;
        // The gene names listed here are later removed again by standardOutput, whose fixed
        // columns produce them; they stay in this set so they appear in the returned field names.
        if (this.hasGeneFeature) {
            standardGtbInputFields = new LinkedSet<>(new String[]{
                    "CHROM",
                    "POS",
                    "REF",
                    "ALT",
                    "MarkFeatureGene",
                    "MarkGeneFeature",
                    "HitGenes",
                    "HitGeneFeatures"}
            );
        } else {
            standardGtbInputFields = new LinkedSet<>(new String[]{
                    "CHROM",
                    "POS",
                    "REF",
                    "ALT",
            });
        }

        // Each gene database field is added only when the input has it, so inputs without any of
        // them get no per-database entries.
        if (this.addGeneFeatureDetails) {
            // 判断可能包含的基因注释字段
            if (inputManager.containsField("GeneFeature@RefGene")) {
                standardGtbInputFields.add("GeneFeature@RefGene");
            }
            if (inputManager.containsField("GeneFeature@GENCODE")) {
                standardGtbInputFields.add("GeneFeature@GENCODE");
            }
            if (inputManager.containsField("GeneFeature@KnownGene")) {
                standardGtbInputFields.add("GeneFeature@KnownGene");
            }
        }

        // Without extra names, every non-core field is added by full name in group order; the
        // LinkedSet drops repeats of names already listed.
        if (this.otherOutputFields == null) {
            Iterable<FieldGroupMeta> allFieldGroups = inputManager.getAllFieldGroups();
            for (FieldGroupMeta fieldGroup : allFieldGroups) {
                for (FieldMeta field : fieldGroup) {
                    // GeneFeature@ fields are skipped because they are only added explicitly
                    // above. SOURCE@ fields are skipped unless they end in _CHROM or _POS. The
                    // core GTB fields (CHROM, POS, ALLELE, GT) are not annotations.
                    if (GTBManager.FIELDS.containsField(field) || field.fullName().startsWith("GeneFeature@") ||
                            (field.fullName().startsWith("SOURCE@") && !field.fullName().endsWith("_CHROM") && !field.fullName().endsWith("_POS"))) {
                        continue;
                    }
                    standardGtbInputFields.add(field.fullName());
                }
            }
        } else {
            // Given extra names are taken as they are and are not checked against the input's
            // fields.
            standardGtbInputFields.addAll(this.otherOutputFields);
        }

        return standardGtbInputFields;
    }

    /**
     * 标准化输出搜索字段
     *
     * @param inputManager          GTB输入文件数据
     * @param gtbInputFields        输入的GTB文件字段
     * @param context               全局资源
     */
    private void standardOutput(GTBManager inputManager, IndexableSet<String> gtbInputFields, Context context) throws IOException {
        // These maps turn integer indexes stored in gene properties into gene symbols, gene IDs
        // and transcript IDs; they must already be in the context.
        IndexableSet<String> geneSymbolMap = context.cast("geneSymbolIDMap");
        IndexableSet<String> geneIDMap = context.cast("geneIDMap");
        IndexableSet<String> transcriptIDMap = context.cast("transcriptIDMap");

        // 判断可能包含的基因注释字段
        boolean hasRefGene = inputManager.containsField("GeneFeature@RefGene");
        boolean hasGEncode = inputManager.containsField("GeneFeature@GENCODE");
        boolean hasKnownGene = inputManager.containsField("GeneFeature@KnownGene");

        // 定义输出选项
        IndexableSet<String> compulsoryOutputFields = List.wrap(
                "CHROM",
                "POS",
                "REF",
                "ALT",
                "MarkFeatureGene",
                "MarkGeneFeature",
                "HitGenes",
                "HitGeneFeatures",
                "GeneFeatureDetails"
        ).toIndexableSet();

        List<String> diffOutputFields = new List<>();
        for (String name : gtbInputFields) {
            if (name.startsWith("GeneFeature@") || compulsoryOutputFields.contains(name)) {
                // 强制输出基因相关信息
                continue;
            }
            diffOutputFields.add(name);
        }

        // Column order: CHROM, POS, REF, ALT, then gene columns if enabled, then the pass-through
        // fields; the input's metadata is copied with duplicates dropped.
        TextOutputOption outputOption = new TextOutputOption(this.outputFile)
                .addField("CHROM")
                .addField("POS")
                .addField("REF")
                .addField("ALT")
                .addMeta(inputManager.getMeta())
                .dropDuplicateMeta();

        // 添加计算变量
        List<BiConsumer<Variant, TextRecord>> valueGetters = new List<>();
        // 输出CHROM
        valueGetters.add((variant, output) -> output.set("CHROM", variant.getChromosome().toBytes()));
        // 输出POS
        valueGetters.add((variant, output) -> output.set("POS", new Bytes(ASCIIUtility.toASCII(variant.getPosition()))));
        // 输出REF
        valueGetters.add((variant, output) -> output.set("REF", variant.numOfAlleles() >= 1 ? variant.alleleOfIndex(0) : "."));
        // 输出ALT
        valueGetters.add((variant, output) -> {
            // ALT joins alleles 1 and up with commas; stepping the write position back one removes
            // the trailing comma, e.g. alleles A, G, T give "G,T". A variant with only REF gets
            // ".".
            if (variant.numOfAlleles() <= 1) {
                output.set("ALT", ".");
            } else {
                ByteStream container = ByteStream.getThreadInstance();
                for (int i = 1; i < variant.numOfAlleles(); i++) {
                    container.writeChar(variant.alleleOfIndex(i));
                    container.write(',');
                }
                container.wSeek(container.wTell() - 1);
                output.set("ALT", container.toBytes(true));
            }
        });

        if (this.hasGeneFeature) {
            // 输出MarkFeatureGene
            outputOption.addField("GeneFeature@MarkFeatureGene");
            outputOption
                    .addField("GeneFeature@MarkGeneFeature");
            valueGetters.add((variant, output) -> {
                // A missing property and a negative index both give "."; any other index is looked
                // up in the gene symbol map.
                if (variant.getProperty("GeneFeature@MarkFeatureGene") == null) {
                    output.set("GeneFeature@MarkFeatureGene", ".");
                } else {
                    int geneIndex = variant.getProperty("GeneFeature@MarkFeatureGene");
                    if (geneIndex < 0) {
                        output.set("GeneFeature@MarkFeatureGene", ".");
                    } else {
                        output.set("GeneFeature@MarkFeatureGene", geneSymbolMap.valueOf(geneIndex));
                    }
                }

            });
            // 输出MarkGeneFeature
            valueGetters.add((variant, output) -> {
                if (variant.getProperty("GeneFeature@MarkGeneFeature") == null) {
                    output.set("GeneFeature@MarkGeneFeature", ".");
                } else {
                    int geneIndex = variant.getProperty("GeneFeature@MarkGeneFeature");
                    if (geneIndex < 0) {
                        output.set("GeneFeature@MarkGeneFeature", ".");
                    } else {
                        // Non-negative codes are turned into names by VarGeneFeatureType.
                        output.set("GeneFeature@MarkGeneFeature", VarGeneFeatureType.getFeatureName((Integer) variant.getProperty("GeneFeature@MarkGeneFeature")));
                    }
                }
            });

            if (this.addGeneFeatureDetails) {
                // 输出GeneFeatureDetails
                outputOption.addField("GeneFeature@GeneFeatureDetails");
                // Features from each present database are rendered with toDetail and separated by
                // ';'; the last ';' is dropped, and a variant with no features gets ".".
                valueGetters.add((variant, output) -> {
                    ByteStream cache = ByteStream.getThreadInstance();
                    if (hasRefGene) {
                        for (IGeneFeature geneFeature : IGeneFeature.instancesOf(variant.getProperty("GeneFeature@RefGene"))) {
                            cache.write(geneFeature.toDetail(geneSymbolMap, geneIDMap, transcriptIDMap));
                            cache.write(';');
                        }
                    }
                    if (hasGEncode) {
                        for (IGeneFeature geneFeature : IGeneFeature.instancesOf(variant.getProperty("GeneFeature@GENCODE"))) {
                            cache.write(geneFeature.toDetail(geneSymbolMap, geneIDMap, transcriptIDMap));
                            cache.write(';');
                        }
                    }
                    if (hasKnownGene) {
                        for (IGeneFeature geneFeature : IGeneFeature.instancesOf(variant.getProperty("GeneFeature@KnownGene"))) {
                            cache.write(geneFeature.toDetail(geneSymbolMap, geneIDMap, transcriptIDMap));
                            cache.write(';');
                        }
                    }
                    if (cache.length() == 0) {
                        output.set("GeneFeature@GeneFeatureDetails", ".");
                    } else {
                        cache.wSeek(cache.wTell() - 1);
                        output.set("GeneFeature@GeneFeatureDetails", cache.toBytes(true));
                    }
                });
            }

            // 输出HitGenes
            outputOption.addField("GeneFeature@HitGenes");
            valueGetters.add((variant, output) -> {
                // A new ThreadLocal is made on each call, so every call gets a fresh ByteStream,
                // which is cleared before use.
                ThreadLocal<ByteStream> caches = ThreadLocal.withInitial(ByteStream::new);
                if (variant.getProperty("GeneFeature@HitGenes") == null) {
                    output.set("GeneFeature@HitGenes", ".");
                } else {
                    ByteStream cache = caches.get();
                    cache.clear();

                    IntList indexes = variant.getProperty("GeneFeature@HitGenes");
                    for (int i = 0; i < indexes.size(); i++) {
                        int index = indexes.fastGet(i);
                        // Negative indexes are skipped, so [3, -1, 7] yields the symbols for 3 and
                        // 7 joined by a comma; if every index is negative the column is ".".
                        if (index >= 0) {
                            cache.write(geneSymbolMap.valueOf(index).getBytes());
                            cache.write(',');
                        }
                    }

                    if (cache.length() == 0) {
                        output.set("GeneFeature@HitGenes", ".");
                    } else {
                        cache.wSeek(cache.wTell() - 1);
                        output.set("GeneFeature@HitGenes", cache.toBytes(true));
                    }
                }
            });

            // 输出HitGeneFeatures
            outputOption.addField("GeneFeature@HitGeneFeatures");
            valueGetters.add((variant, output) -> {
                ThreadLocal<ByteStream> caches = ThreadLocal.withInitial(ByteStream::new);
                if (variant.getProperty("GeneFeature@HitGeneFeatures") == null) {
                    output.set("GeneFeature@HitGeneFeatures", ".");
                } else {
                    ByteStream cache = caches.get();
                    cache.clear();

                    // Feature codes are stored as shorts and each non-negative one is named
                    // through variantClassification using this variant's alleles; the joining and
                    // "." rules match HitGenes.
                    ShortList indexes = variant.getProperty("GeneFeature@HitGeneFeatures");
                    for (int i = 0; i < indexes.size(); i++) {
                        int index = indexes.fastGet(i);
                        if (index >= 0) {
                            cache.write(variantClassification(variant.getAlleles(), index).getBytes());
                            cache.write(',');
                        }
                    }

                    if (cache.length() == 0) {
                        output.set("GeneFeature@HitGeneFeatures", ".");
                    } else {
                        cache.wSeek(cache.wTell() - 1);
                        output.set("GeneFeature@HitGeneFeatures", cache.toBytes(true));
                    }
                }
            });
        }

        // 添加其他的字段
        outputOption.addFields(diffOutputFields);

        // Each variant is read from the GTB input; every output column first gets the property of
        // the same name as a string, then the getters replace the computed columns. The work runs
        // on threadNum threads.
        Processor.setInput(new GTBInputOption(new GTBReaderOption(inputManager, false, true)))
                .setOutput(outputOption)
                .bridge(
                        new Variant2TextRecord(outputOption.getAllFields())
                                .setValue((input, output) -> {
                                    for (String field : output.keys()) {
                                        output.set(field, input.getPropertyAsString(field));
                                    }

                                    for (BiConsumer<Variant, TextRecord> valueGetter : valueGetters) {
                                        valueGetter.accept(input, output);
                                    }

                                    return true;
                                })
                )
                .setListener(new InputOutputListener<>())
                .submit(this.threadNum);
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        context.getTracker();

        // 输入文件信息
        File liveFile = context.cast("AnnotationBaseVariantSet");
        // The manager is opened on the file named in the context; this task needs that value to be
        // set.
        GTBManager inputManager = new GTBManager(liveFile);

        // A missing flag counts as false, so only an explicit true forces a rewrite of an existing
        // output.
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        // 添加任务信息
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), String.valueOf(inputManager.hashCode()), this.digest());
        // The task record is keyed by class name, the input manager's hash code and the fixed
        // digest; checkTask returns the path saved when a matching record exists.
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> this.outputFile = file);

        // 可以输出
        if (updatedVariantSet || !this.outputFile.exists() || !outputPathOpt.isPresent()) {
            // With no variants nothing is written and no completion is recorded, so a later run
            // will check again.
            if (inputManager.numOfVariants() == 0) {
                SetupApplication.GlobalLogger.info("No variants are retained for output finally!");
                return;
            }

            IndexableSet<String> gtbInputFields = null;
            String[] inputFieldNames = null;

            // 定义输出选项
            IndexableSet<String> customizedOutputFieldsNoHead = new LinkedSet<>();

            if (this.standardOutput) {
                // 标准化输出
                gtbInputFields = defineStandardInputFields(inputManager);
                standardOutput(inputManager, gtbInputFields, context);
            } else {
                // 定义GTB文件的搜索字段
                gtbInputFields = defineCustomizedOutputFields(inputManager, customizedOutputFieldsNoHead);
                // 定义自定义输出选项
                TextOutputOption outputOption = defineCustomizedOutputOptions(inputManager, gtbInputFields, customizedOutputFieldsNoHead, context);
                // The columns are named by the simple names of the fields, whose values are read by their full names.
                java.util.Map<String, String> fullNames = new java.util.HashMap<>();
                if (this.customizedGroups != null) {
                    for (String groupName : this.customizedGroups) {
                        for (FieldMeta field : inputManager.getFieldGroup(groupName)) {
                            fullNames.putIfAbsent(field.simpleName(), field.fullName());
                        }
                    }
                }
                for (FieldMeta field : inputManager.getAllFields()) {
                    fullNames.putIfAbsent(field.simpleName(), field.fullName());
                }
                Processor.setInput(new GTBInputOption(new GTBReaderOption(inputManager, false, true)))
                        .setOutput(outputOption)
                        .bridge(new Variant2TextRecord(outputOption.getAllFields()).setValue((input, output) -> {
                            for (String field : output.keys()) {
                                String fullName = fullNames.getOrDefault(field, field);
                                Object value = input.getProperty(fullName);
                                // The stored integer for MarkGeneFeature is replaced by its
                                // feature name; any missing value is written as ".".
                                if (value instanceof Integer && fullName.equals("GeneFeature@MarkGeneFeature")) {
                                    value = VarGeneFeatureType.getFeatureName((Integer) value);
                                }
                                output.set(field, value == null ? "." : value.toString());
                            }
                            return true;
                        }))
                        .setListener(new InputOutputListener<>())
                        .submit(this.threadNum);
            }

            inputFieldNames = gtbInputFields.toArray(new String[0]);

            // The completion record stores the output path, so a later run with an existing file
            // can skip the export.
            completeTaskResult.setOutputPath(this.outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        }

        // 日志
        SetupApplication.GlobalLogger.info("{} retained variants and annotations are saved in {}.", inputManager.numOfVariants(), this.outputFile);
    }

    /**
     * 构造累积摘要
     *
     * @return 摘要字符串
     */
    private String digest() {
        // Only a constant string goes into the digest, so the tracker key does not change with the
        // chosen fields, groups or layout.
        StringBuilder sb = new StringBuilder(256);
        sb.append("OutputTSV");
        return ITrack.digest(sb.toString());
    }
}
