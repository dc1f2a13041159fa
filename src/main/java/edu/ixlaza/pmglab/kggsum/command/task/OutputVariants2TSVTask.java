/*
 * Exports an annotated variant set to a text table, one row per variant. The input is a GTB file
 * named in the shared context. execute decides whether a recorded earlier output can be reused,
 * picks the extra columns and calls standardOutput. standardOutput registers the columns and a
 * list of per-column getters, then streams variants through a Processor pipeline on threadNum
 * threads. execute must run before standardOutput, because it sets the compulsoryOutputFields and
 * hasGeneFeature fields that standardOutput reads.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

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
import edu.ixlaza.pmglab.ccf.toolkit.output.TextOutputOption;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.ShortList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import gnu.trove.set.TIntSet;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

public class OutputVariants2TSVTask implements ITask {
    /**
     * Target file of the export; execute replaces it with the path the task tracker recorded for
     * an earlier run, when there is one.
     */
    File outputFile;

    /**
     * Null until execute fills it with CHROM, POS, REF and ALT; these columns always come first in
     * the output.
     */
    IndexableSet<String> compulsoryOutputFields;

    /**
     * Passed to the pipeline's submit call as the number of worker threads.
     */
    int threadNum;

    /**
     * When non-null, execute exports only these groups' fields plus P, Beta and SE columns per
     * group, instead of every field.
     */
    String[] groupNames;

    /**
     * Overwritten in execute from whether the input has a GeneFeature field group, so the initial
     * value only matters if standardOutput runs first.
     */
    boolean hasGeneFeature = true;
    /**
     * When true, execute keeps the RefGene, GENCODE and KnownGene fields as columns, and
     * standardOutput adds a combined GeneFeature@GeneFeatureDetails column.
     */
    boolean addGeneFeatureDetails = false;

    /**
     * With makeDir set, output goes into a subdirectory named after this class's simple name,
     * created before the file path is built; the file name itself comes from InputOutputFileSet.
     */
    public OutputVariants2TSVTask(File outputDir, boolean makeDir, String[] groupNames, int threadNum) {
        if (makeDir) {
            // 设置注释任务的输出目录
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            // 仅创建目录，不创建文件
            outputDir.mkdirs();
        }

        this.groupNames = groupNames;

        // 设置注释文件的路径
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getOutputFileName());
        this.threadNum = threadNum;
    }

    /**
     * Uses the given file path exactly, with no directory creation.
     */
    public OutputVariants2TSVTask(File outputFile, String[] groupNames, int threadNum) {
        this.groupNames = groupNames;
        this.outputFile = outputFile;
        this.threadNum = threadNum;
    }

    /**
     * Collects the simple names of every field in the selected groups and returns them. It also
     * fills the caller's set with each name's part after the last colon; "a:b" yields "b", and a
     * name without a colon is copied whole. A null groupNames leaves both sets empty.
     */
    private IndexableSet<String> defineCustomizedOutputFields(GTBManager inputManager,
                                                              IndexableSet<String> customizedOutputFieldsNoGroup) {
        IndexableSet<String> customizedOutputFields = new LinkedSet<>();
        if (groupNames != null) {
            for (String groupName : groupNames) {
                FieldGroupMeta fields = inputManager.getFieldGroup(groupName);
                for (FieldMeta field : fields) {
                    customizedOutputFields.add(field.simpleName());
                }
            }
        }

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
     * Maps a gene feature id to a classification label. Ids 0 and 1 compare the lengths of allele
     * 0 and allele 1, so they need at least two alleles. A longer first allele means a deletion;
     * an equal or shorter one means an insertion. For example, alleles "AT" and "A" with id 0 give
     * Frame_Shift_Del. Any id outside 0 to 15, negatives included, gives "Unknown".
     */
    private String variantClassification(IndexableSet<String> alleles, int id) {
        if (id == 0) {
            if (alleles.valueOf(0).length() > alleles.valueOf(1).length()) {
                return "Frame_Shift_Del";
            }
            return "Frame_Shift_Ins";
        }

        if (id == 1) {
            if (alleles.valueOf(0).length() > alleles.valueOf(1).length()) {
                return "In_Frame_Del";
            }
            return "In_Frame_Ins";
        }

        if (id == 2) {
            return "Translation_Start_Site";
        }

        if (id == 3) {
            return "Nonstop_Mutation";
        }

        if (id == 4) {
            return "Nonsense_Mutation";
        }

        if (id == 5) {
            return "Splice_Site";
        }

        if (id == 6) {
            return "Missense_Mutation";
        }

        if (id == 7) {
            return "Silent";
        }

        if (id == 8) {
            return "Exon";
        }

        if (id == 9) {
            return "5'UTR";
        }

        if (id == 10) {
            return "3'UTR";
        }

        if (id == 11) {
            return "Intron";
        }

        if (id == 12) {
            return "5'Flank";
        }

        if (id == 13) {
            return "3'Flank";
        }

        if (id == 14) {
            return "RNA";
        }

        if (id == 15) {
            return "IGR";
        }

        return "Unknown";
    }

    private IndexableSet<String> defineStandardOutputFields(GTBManager inputManager,
                                                            String[] otherOutputFields) {
        // Starts from a copy so the compulsory set itself is not extended.
        IndexableSet<String> standardOutputFields = new LinkedSet<>(compulsoryOutputFields);

        // A null list means "all fields". The GeneFeature group is left out here because
        // standardOutput writes its columns through dedicated getters.
        if (otherOutputFields == null) {
            inputManager.getAllFields().forEach(
                    standardOutputField -> {
                        if (standardOutputField.groupName().equals("GeneFeature")) {
                            return;
                        }

                        standardOutputFields.add(standardOutputField.fullName());
                    }
            );
        } else {
            standardOutputFields.addAll(otherOutputFields);
        }

        return standardOutputFields;
    }

    private void standardOutput(GTBManager inputManager, String[] otherOutputFields, List<String> otherHitGeneFields,
                                Context context) throws IOException {
        // Lookup tables from the context that turn the integer indexes stored in variant
        // properties into gene symbols, gene IDs and transcript IDs.
        IndexableSet<String> geneSymbolMap = (IndexableSet<String>) context.cast("geneSymbolIDMap");
        IndexableSet<String> geneIDMap = (IndexableSet<String>) context.cast("geneIDMap");
        IndexableSet<String> transcriptIDMap = (IndexableSet<String>) context.cast("transcriptIDMap");

        // These three flags decide which sources feed the optional details column.
        boolean hasRefGene = inputManager.containsField("GeneFeature@RefGene");
        boolean hasGEncode = inputManager.containsField("GeneFeature@GENCODE");
        boolean hasKnownGene = inputManager.containsField("GeneFeature@KnownGene");

        IndexableSet<String> standardOutputFields = defineStandardOutputFields(
                inputManager, otherOutputFields
        );

        boolean hasStuckGenes = inputManager.containsField("GeneFeature@StuckGenes");

        // Takes only the first field whose name ends in "@HitGenes"; any later ones are not picked
        // up by this search.
        Iterable<String> allFieldNames = inputManager.getAllFieldNames();
        String hitGeneFieldName = null;
        for (String name : allFieldNames) {
            if (name.endsWith("@HitGenes")) {
                hitGeneFieldName = name;
                break;
            }
        }
        boolean hasHitGenes = hitGeneFieldName != null;

        FieldGroupMeta fields;
        List<String> diffOutputFields = new List<>();

        // Keeps the requested columns that are not compulsory, preserving their order, so they can
        // be added after CHROM, POS, REF and ALT.
        for (String name : standardOutputFields) {
            if (compulsoryOutputFields.contains(name)) {
                continue;
            }

            diffOutputFields.add(name);
        }

        // Fields of a PCMR group, if present, are appended as extra columns whatever was
        // requested.
        if (inputManager.containsFieldGroup("PCMR")) {
            fields = inputManager.getFieldGroup("PCMR");
            for (FieldMeta f : fields) {
                diffOutputFields.add(f.fullName());
            }
        }

        TextOutputOption outputOption = new TextOutputOption(outputFile).addMeta(inputManager.getMeta()).dropDuplicateMeta();

        // Compulsory columns are registered first, which fixes them as the leading columns.
        for (String name : compulsoryOutputFields) {
            outputOption.addField(name);
        }

        for (String name : diffOutputFields) {
            outputOption.addField(name);
        }

        // Getters run after the generic property copy for each record, so they overwrite that copy
        // with formatted values for the columns they own.
        List<BiConsumer<Variant, TextRecord>> valueGetters = new List<>();

        valueGetters.add(
                (variant, output) -> {
                    output.set("CHROM", variant.getChromosome().toBytes());
                }
        );

        valueGetters.add(
                (variant, output) -> {
                    // The position is written as ASCII digits, e.g. 12345 becomes the bytes
                    // "12345".
                    output.set("POS", new Bytes(ASCIIUtility.toASCII(variant.getPosition())));
                }
        );

        valueGetters.add(
                (variant, output) -> {
                    // A variant with no alleles gets "." as REF.
                    output.set("REF", variant.numOfAlleles() >= 1 ? variant.alleleOfIndex(0) : ".");
                }
        );

        valueGetters.add(
                (variant, output) -> {
                    // ALT is "." when only the reference allele exists. Otherwise alleles 1 onward
                    // are joined with commas, and the write position is moved back one byte to
                    // drop the trailing comma; alleles A, G, T give "G,T".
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
                }
        );

        if (hasGeneFeature) {
            outputOption.addField("GeneFeature@MarkFeatureGene");
            outputOption.addField("GeneFeature@MarkGeneFeature");

            valueGetters.add(
                    (variant, output) -> {
                        // A missing property or a negative index both print "."; otherwise the
                        // index selects a gene symbol from geneSymbolMap.
                        if (variant.getProperty("GeneFeature@MarkFeatureGene") == null) {
                            output.set("GeneFeature@MarkFeatureGene", ".");
                        } else {
                            int geneIndex = (int) variant.getProperty("GeneFeature@MarkFeatureGene");
                            if (geneIndex < 0) {
                                output.set("GeneFeature@MarkFeatureGene", ".");
                            } else {
                                output.set("GeneFeature@MarkFeatureGene",
                                        geneSymbolMap.valueOf(geneIndex)
                                );
                            }
                        }
                    }
            );

            valueGetters.add(
                    (variant, output) -> {
                        // Same null and negative handling as the gene column, but the index is
                        // turned into a feature name by VarGeneFeatureType.
                        if (variant.getProperty("GeneFeature@MarkGeneFeature") == null) {
                            output.set("GeneFeature@MarkGeneFeature", ".");
                        } else {
                            int geneIndex = (int) variant.getProperty("GeneFeature@MarkGeneFeature");
                            if (geneIndex < 0) {
                                output.set("GeneFeature@MarkGeneFeature", ".");
                            } else {
                                output.set("GeneFeature@MarkGeneFeature",
                                        VarGeneFeatureType.getFeatureName(
                                                (int) variant.getProperty("GeneFeature@MarkGeneFeature")
                                        )
                                );
                            }
                        }
                    }
            );

            if (addGeneFeatureDetails) {
                outputOption.addField("GeneFeature@GeneFeatureDetails");

                valueGetters.add(
                        (variant, output) -> {
                            // Concatenates the detail text of every gene feature from the
                            // available sources, each followed by ';'. The last separator is
                            // removed; if nothing was written, "." is printed.
                            ByteStream cache = ByteStream.getThreadInstance();

                            if (hasRefGene) {
                                for (IGeneFeature geneFeature : IGeneFeature.instancesOf((List<Bytes>) variant.getProperty("GeneFeature@RefGene"))) {
                                    cache.write(geneFeature.toDetail(geneSymbolMap, geneIDMap, transcriptIDMap));
                                    cache.write(';');
                                }
                            }

                            if (hasGEncode) {
                                for (IGeneFeature geneFeature : IGeneFeature.instancesOf((List<Bytes>) variant.getProperty("GeneFeature@GENCODE"))) {
                                    cache.write(geneFeature.toDetail(geneSymbolMap, geneIDMap, transcriptIDMap));
                                    cache.write(';');
                                }
                            }

                            if (hasKnownGene) {
                                for (IGeneFeature geneFeature : IGeneFeature.instancesOf((List<Bytes>) variant.getProperty("GeneFeature@KnownGene"))) {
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
                        }
                );
            }

            outputOption.addField("GeneFeature@HitGeneFeatures");

            valueGetters.add(
                    (variant, output) -> {
                        // A new ThreadLocal is built on each call, so each record gets a fresh
                        // ByteStream.
                        ThreadLocal<ByteStream> caches = ThreadLocal.withInitial(
                                ByteStream::new
                        );

                        if (variant.getProperty("GeneFeature@HitGeneFeatures") == null) {
                            output.set("GeneFeature@HitGeneFeatures", ".");
                        } else {
                            ByteStream cache = caches.get();
                            cache.clear();
                            // Holds classification ids; negative entries are skipped and the rest
                            // are named through variantClassification with this variant's alleles.
                            // Ids 6, -1 and 11 give "Missense_Mutation,Intron". If every id is
                            // negative, the column is ".".
                            ShortList indexes = (ShortList) variant.getProperty("GeneFeature@HitGeneFeatures");
                            for (int i = 0; i < indexes.size(); i++) {
                                int index = indexes.fastGet(i);
                                if (index >= 0) {
                                    cache.write(
                                            variantClassification(variant.getAlleles(), index).getBytes()
                                    );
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
                    }
            );

            if (hasStuckGenes) {
                outputOption.addField("GeneFeature@StuckGenes");

                valueGetters.add(
                        (variant, output) -> {
                            ThreadLocal<ByteStream> caches = ThreadLocal.withInitial(
                                    ByteStream::new
                            );

                            if (variant.getProperty("GeneFeature@StuckGenes") == null) {
                                output.set("GeneFeature@StuckGenes", ".");
                            } else {
                                ByteStream cache = caches.get();
                                cache.clear();

                                // Entries are gene-symbol indexes in a Trove int set, so their
                                // output order follows the set's iteration order, not insertion
                                // order.
                                TIntSet indexes = (TIntSet) variant.getProperty("GeneFeature@StuckGenes");

                                // Returning true from the Trove forEach procedure keeps the
                                // iteration going, including after a skipped negative index.
                                indexes.forEach(index -> {
                                    if (index < 0) {
                                        return true;
                                    }
                                    cache.write(
                                            geneSymbolMap.valueOf(index).getBytes()
                                    );
                                    cache.write(',');

                                    return true;
                                });

                                if (cache.length() == 0) {
                                    output.set("GeneFeature@StuckGenes", ".");
                                } else {
                                    cache.wSeek(cache.wTell() - 1);
                                    output.set("GeneFeature@StuckGenes", cache.toBytes(true));
                                }
                            }
                        }
                );
            }
        }

        if (hasHitGenes) {
            outputOption.addField(hitGeneFieldName);

            // Copied into a local variable that is never reassigned, because the lambda can only
            // capture an effectively final local.
            String finalHitGeneFieldName = hitGeneFieldName;

            valueGetters.add(
                    (variant, output) -> {
                        ThreadLocal<ByteStream> caches = ThreadLocal.withInitial(
                                ByteStream::new
                        );

                        if (variant.getProperty(finalHitGeneFieldName) == null) {
                            output.set(finalHitGeneFieldName, ".");
                        } else {
                            ByteStream cache = caches.get();
                            cache.clear();
                            // Stored as an IntList of gene-symbol indexes; negatives are dropped
                            // and the symbols are joined with commas, with "." when none remain.
                            IntList indexes = (IntList) variant.getProperty(finalHitGeneFieldName);
                            for (int i = 0; i < indexes.size(); i++) {
                                int index = indexes.fastGet(i);
                                if (index >= 0) {
                                    cache.write(
                                            geneSymbolMap.valueOf(index).getBytes()
                                    );
                                    cache.write(',');
                                }
                            }

                            if (cache.length() == 0) {
                                output.set(finalHitGeneFieldName, ".");
                            } else {
                                cache.wSeek(cache.wTell() - 1);
                                output.set(finalHitGeneFieldName, cache.toBytes(true));
                            }
                        }
                    }
            );
        }

        // HitGenes fields found by execute in the selected groups each get their own column,
        // formatted like the main hit-gene column.
        if (!otherHitGeneFields.isEmpty()) {
            for (String fieldName : otherHitGeneFields) {
                outputOption.addField(fieldName);

                valueGetters.add(
                        (variant, output) -> {
                            ThreadLocal<ByteStream> caches = ThreadLocal.withInitial(
                                    ByteStream::new
                            );

                            if (variant.getProperty(fieldName) == null) {
                                output.set(fieldName, ".");
                            } else {
                                ByteStream cache = caches.get();
                                cache.clear();
                                IntList indexes = (IntList) variant.getProperty(fieldName);
                                for (int i = 0; i < indexes.size(); i++) {
                                    int index = indexes.fastGet(i);
                                    if (index >= 0) {
                                        cache.write(
                                                geneSymbolMap.valueOf(index).getBytes()
                                        );
                                        cache.write(',');
                                    }
                                }

                                if (cache.length() == 0) {
                                    output.set(fieldName, ".");
                                } else {
                                    cache.wSeek(cache.wTell() - 1);
                                    output.set(fieldName, cache.toBytes(true));
                                }
                            }
                        }
                );
            }
        }

        outputOption.addFields(diffOutputFields);

        Processor.setInput(
                        new GTBInputOption(new GTBReaderOption(inputManager, false, true))
                )
                .setOutput(outputOption)
                .bridge(new Variant2TextRecord(outputOption.getAllFields())
                        .setValue((input, output) -> {
                            // Every registered column is first filled with the variant's property
                            // rendered as a string; the getters that follow then replace the
                            // columns they format.
                            for (String field : output.keys()) {
                                output.set(field, input.getPropertyAsString(field));
                            }

                            for (BiConsumer<Variant, TextRecord> valueGetter : valueGetters) {
                                valueGetter.accept(input, output);
                            }

                            return true;
                        }))
                .submit(threadNum);
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // 1. 定义输入文件
        // 上一级 Task 的输入文件为注释完成的备选变异集
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");

        // 2. 定义 GTB 注释读取器
        GTBManager inputManager = new GTBManager(inputFile);

        // Decides whether the GeneFeature columns and getters are set up in standardOutput.
        hasGeneFeature = inputManager.containsFieldGroup("GeneFeature");

        // Must be set before standardOutput, which copies and checks against this set.
        compulsoryOutputFields = new LinkedSet<>(new String[]{"CHROM", "POS", "REF", "ALT"});

        // 是否更新了注释文件，如果更新了，需要重新运行
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");

        // An absent flag is treated as "updated", which forces the export to run.
        if (updatedVariantSet == null) {
            updatedVariantSet = true;
        }

        Set<String> finalResultPathSet = (Set<String>) context.cast("FinalResultPathSet");

        if (finalResultPathSet == null) {
            finalResultPathSet = new HashSet<>();
        }

        // The task is keyed by this class name and the MD5 of the input file, so a changed input
        // does not match an earlier record.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(
                this.getClass().getName(), Utility.MD5File(inputFile), "NO MD5"
        );

        // 查询是否需要运行此任务
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        // 获取已存在的历史文件路径
        outputPathOpt.ifPresent(file -> outputFile = file);

        // Reuse needs all three conditions: the input was not updated, the tracker has a recorded
        // path, and that file still exists. If any one fails, the export runs again.
        if (!updatedVariantSet && outputPathOpt.isPresent() && outputFile.exists()) {
            // 无需重新运行，沿用已有的输出文件
        } else {
            List<String> outputColArray = new List<>();
            List<String> otherHitGeneFields = new List<>();
            IndexableSet<String> alreadyIncludedGroup = new LinkedSet<>();

            // For each selected group, three columns are added: group@P, group@Beta and group@SE.
            // Group "X" gives X@P, X@Beta and X@SE.
            String[] mrIVValues = new String[]{"P", "Beta", "SE"};

            if (groupNames != null) {
                for (String groupName : groupNames) {
                    alreadyIncludedGroup.add(groupName);
                    FieldGroupMeta fieldGroupMeta = inputManager.getFieldGroup(groupName);

                    for (FieldMeta fieldMeta : fieldGroupMeta) {
                        if (fieldMeta.simpleName().equals("HitGenes")) {
                            otherHitGeneFields.add(fieldMeta.fullName());
                        }
                    }

                    for (String mrIVValue : mrIVValues) {
                        outputColArray.add(groupName + "@" + mrIVValue);
                    }
                }
            } else {
                for (FieldMeta fieldMeta : inputManager.getAllFields()) {
                    // Without details, the three raw gene source fields are skipped and their
                    // group is not marked as included through them.
                    if (!addGeneFeatureDetails &&
                            (fieldMeta.simpleName().equals("GENCODE") || fieldMeta.simpleName().equals("RefGene")
                                    || fieldMeta.simpleName().equals("KnownGene"))) {
                        continue;
                    }
                    alreadyIncludedGroup.add(fieldMeta.groupName());

                    // HitGenes fields get a formatted column in standardOutput instead of a plain
                    // string copy.
                    if (fieldMeta.simpleName().equals("HitGenes")) {
                        otherHitGeneFields.add(fieldMeta.fullName());
                    } else {
                        outputColArray.add(fieldMeta.fullName());
                    }
                }
            }

            // SOURCE and GTY_SUM are marked as included so the leftover pass below never exports
            // their fields.
            alreadyIncludedGroup.add("SOURCE");
            alreadyIncludedGroup.add("GTY_SUM");
            if (hasGeneFeature) {
                alreadyIncludedGroup.add("GeneFeature");
            }

            Iterable<FieldGroupMeta> fieldGroups = inputManager.getAllFieldGroups();

            // Any group not yet covered contributes all its fields as extra columns, even when
            // groupNames restricted the selection.
            for (FieldGroupMeta fieldGroupMeta : fieldGroups) {
                if (alreadyIncludedGroup.contains(fieldGroupMeta.groupName())) {
                    continue;
                }
                for (FieldMeta field : fieldGroupMeta) {
                    outputColArray.add(field.fullName());
                }
            }

            // 定义结果文件的列
            String[] otherOutputFields = outputColArray.toArray(new String[0]);

            // With no variants, the method returns before output, tracker record and context
            // update, so FinalResultPathSet is not changed.
            if (inputManager.numOfVariants() == 0) {
                SetupApplication.GlobalLogger.info("No variants are retained for output finally!");
                return;
            }

            // 3. 进行标准化输出
            standardOutput(inputManager, otherOutputFields, otherHitGeneFields, context);

            // The completion is recorded with the written path, which is what checkTask returns on
            // a later run with the same input.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        }

        // 4. 记录程序运行信息
        SetupApplication.GlobalLogger.info("{} retained variants and annotations are saved in {}.",
                inputManager.numOfVariants(), outputFile);

        // 5. 并且记录最终文件
        finalResultPathSet.add(this.outputFile.getCanonicalPath());

        // Stored back so that a set created here because the context had none is visible to later
        // tasks.
        context.put("FinalResultPathSet", finalResultPathSet);
    }
}
