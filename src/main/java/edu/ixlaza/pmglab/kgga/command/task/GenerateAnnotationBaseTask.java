/*
 * Builds the base annotation GTB file for one converted genotype input, taken from the shared
 * Context. It first decides which subjects take part, using either a pedigree phenotype set or the
 * input's own individuals. A rebuild happens only if an upstream task changed the variant set, the
 * output file is missing, or the global task tracker has no matching run. A rebuild streams the
 * input variants through region, allele-number, liftover, subject-selection, biallelic-split and
 * genotype-count filters, then sorts and indexes the result. Subject counts, flags, the output
 * manager and the optional genotype file go back into the Context under string keys for later
 * tasks.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.IConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.iterator.SingletonIterable;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.HardyWeinbergCalculator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kgga.io.InputPhenotypeFileSet;
import edu.ixlaza.pmglab.progressbar.MultiProgressBar;
import edu.ixlaza.pmglab.progressbar.TextProgressRenderers;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntFunction;

/**
 * An executor task whose constructors only fix the output paths; all reading, filtering and
 * writing happen in execute, which expects an earlier task to have put the converted input under
 * "ConvertedOriginalGTBInputVariantFileSet".
 */
public class GenerateAnnotationBaseTask implements ITask {
    /**
     * Set by a constructor but replaced in execute by the tracker's recorded path whenever a
     * matching earlier run is found.
     */
    File outputFile;
    File outputGTYFile;
    /**
     * When true, the built rows keep genotypes and end up in outputGTYFile, and outputFile is then
     * rewritten as a copy carrying real file pointers.
     */
    boolean needGTY = false;
    /**
     * These four per-variant counts are written at Step-12 for each kept biallelic row; the
     * missing count is derived from the subject total rather than counted.
     */
    final FieldMeta RefHomGtyNum_ALL = FieldMeta.of("GTYSUM@RefHomGtyNum_ALL", FieldType.varInt32);
    final FieldMeta HetGtyNum_ALL = FieldMeta.of("GTYSUM@HetGtyNum_ALL", FieldType.varInt32);
    final FieldMeta AltHomGtyNum_ALL = FieldMeta.of("GTYSUM@AltHomGtyNum_ALL", FieldType.varInt32);
    final FieldMeta MissingGtyNum_ALL = FieldMeta.of("GTYSUM@MissingGtyNum_ALL", FieldType.varInt32);

    /**
     * Shared with the caller and raised by one per rebuild, so the caller can tell how many base
     * files were freshly produced in this run.
     */
    AtomicInteger newlyGeneratedBaseFileNum;
    GeneralIOOptions inputsOptions;
    VCFQualityControlOptions vcfQualityControlOptions;

    /**
     * @param makeDir 是否需要为当前 Task 新建文件夹
     */
    public GenerateAnnotationBaseTask(GeneralIOOptions inputsOptions, VCFQualityControlOptions vcfQualityControlOptions, File outputDir, boolean needGTY, boolean makeDir, int fileID, AtomicInteger newlyGeneratedBaseFileNum) {
        // With makeDir the files go into a subfolder named after this class's simple name, which
        // is created if absent.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        // The numeric suffix keeps several inputs apart in one folder; for example fileID 3 yields
        // the annotation file name followed by ".3".
        outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationFileName()) + "." + fileID);
        this.needGTY = needGTY;

        if (needGTY) {
            // The genotype file path is set only when genotypes are wanted; execute touches this
            // field only under needGTY, so it stays null otherwise.
            outputGTYFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationGtyFileName()) + "." + fileID);
        }

        this.newlyGeneratedBaseFileNum = newlyGeneratedBaseFileNum;
        this.inputsOptions = inputsOptions;
        this.vcfQualityControlOptions = vcfQualityControlOptions;
    }

    /**
     * @param makeDir 是否需要为当前 Task 新建文件夹
     */
    public GenerateAnnotationBaseTask(GeneralIOOptions inputsOptions, VCFQualityControlOptions vcfQualityControlOptions, File outputDir, boolean needGTY, boolean makeDir, AtomicInteger newlyGeneratedBaseFileNum) {
        // Same setup as the other constructor, but the file names carry no numeric suffix.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationFileName()));
        this.needGTY = needGTY;

        if (needGTY) {
            outputGTYFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationGtyFileName()));
        }

        this.newlyGeneratedBaseFileNum = newlyGeneratedBaseFileNum;
        this.inputsOptions = inputsOptions;
        this.vcfQualityControlOptions = vcfQualityControlOptions;
    }

    @Override
    public void execute(Status status, Context context) throws Exception {
        // Its individual UIDs, GTB handle, regions and reference genome drive everything below.
        VariantFileMeta convertedInputVariantFileSet = (VariantFileMeta) context.cast("ConvertedOriginalGTBInputVariantFileSet");

        /**
         * 参数信息汇总
         */
        boolean noPedFile = false;
        // Holds, for each ped subject in global order, the genotype column in this input, or -1
        // where the subject is absent; null means genotypes are used as read.
        IntList gtbIDofPedSubs;
        int allSubjectsSize;
        InputPhenotypeFileSet pedPhenoFileSet = this.inputsOptions.phenoFileSet; // ped分析需要表型文件
        if (pedPhenoFileSet != null) {
            // 仅 ped 分析需要加载表型文件
            GlobalPedIndividuals.append(pedPhenoFileSet);
            Set<String> subjectWithNas = GlobalPedIndividuals.getSubjectWithNas();
            if (!subjectWithNas.isEmpty())
                SetupApplication.GlobalLogger.warn("The following {} subject IDs are ignored due to missing phenotype or covariable values: {}",
                        subjectWithNas.size(), subjectWithNas);
            // Looks up each global ped subject among this input's individuals; a null result is
            // treated below as a one-to-one mapping 0..n-1.
            gtbIDofPedSubs = GlobalPedIndividuals.getIndividuals().getUIDs().findIndicesIn(convertedInputVariantFileSet.getIndividualUIDs());
            int subjectNum = GlobalPedIndividuals.size();
            if (gtbIDofPedSubs == null) {
                // ped 中的 subject ID 全在输入的 VCF 中
                gtbIDofPedSubs = new IntList();
                for (int i = 0; i < subjectNum; i++) gtbIDofPedSubs.add(i);
            } else {
                // Collects the positions whose column is -1; those positions are turned back into
                // subject names for the warning.
                IntList unavailableIDs = new IntList(gtbIDofPedSubs.where(value -> value == -1));
                // When none of the ped subjects has genotypes, the whole process exits with status
                // -1 instead of producing an empty file.
                if (unavailableIDs.size() == subjectNum) {
                    SetupApplication.GlobalLogger.error("All subject IDs in the ped-file are unavailable in GTB/VCF file. Aborting.");
                    System.exit(-1);
                }
                if (!unavailableIDs.isEmpty()) {
                    String names = unavailableIDs.apply((IntFunction<String>) index -> GlobalPedIndividuals.getIndividuals().getUIDs().valueOf(index)).toString(", ");
                    SetupApplication.GlobalLogger.warn("The following {} subject IDs are unavailable in GTB or VCF file:\n{}", unavailableIDs.size(), names);
                }
            }
            // Only subjects with a column count; for example 100 ped subjects with 5 absent gives
            // 95, which later serves as N in the call-rate and missing-count formulas.
            IntList sampleIDsInPed = new IntList();
            for (int i = 0; i < subjectNum; i++) {
                if (gtbIDofPedSubs.fastGet(i) != -1) sampleIDsInPed.add(i);
            }
            allSubjectsSize = sampleIDsInPed.size();
            SetupApplication.GlobalLogger.info("{} subjects are available for analysis.", allSubjectsSize);
            // With several inputs, a subject has genotypes when any input holds it (the later tasks
            // read only whether an entry is -1).
            IntList earlierIDs = (IntList) context.get("gtbIDofPedSubs");
            IntList availableIDs = gtbIDofPedSubs;
            // Example of the merge: subject i absent here (-1) but at column 7 in an earlier input
            // keeps 7; the merge is skipped if the earlier list has a different length.
            if (earlierIDs != null && earlierIDs.size() == subjectNum) {
                availableIDs = new IntList(subjectNum);
                for (int i = 0; i < subjectNum; i++) {
                    availableIDs.add(gtbIDofPedSubs.fastGet(i) != -1 ? gtbIDofPedSubs.fastGet(i) : earlierIDs.fastGet(i));
                }
            }
            // Only the merged list goes to the Context; the unmerged local list is still the one
            // used to pick genotypes from this input at Step-4.
            context.put("gtbIDofPedSubs", availableIDs);
        } else {
            // unrelated 分析样本信息基于原始VCF文件
            noPedFile = true;
            gtbIDofPedSubs = null;
            // Without a pedigree, every individual in the input counts as a subject, and the
            // global individual list is extended with any new UIDs.
            allSubjectsSize = convertedInputVariantFileSet.getIndividualUIDs().size();
            GlobalPedIndividuals.appendUniqueIDs(convertedInputVariantFileSet.getIndividualUIDs());
            // A later input may list the subjects in another order; its genotypes are then put in
            // the order of the subjects met first.
            IntList columns = GlobalPedIndividuals.getIndividuals().getUIDs().findIndicesIn(convertedInputVariantFileSet.getIndividualUIDs());
            // The loop stops at the first position i whose column differs from i and keeps the
            // whole mapping; if every column equals its position, the mapping stays null and no
            // reordering is done.
            for (int i = 0; i < columns.size() && gtbIDofPedSubs == null; i++) {
                if (columns.fastGet(i) != i) gtbIDofPedSubs = columns;
            }
            SetupApplication.GlobalLogger.info("{} subjects are available in the genotype file(s).", allSubjectsSize);
        }
        // Later tasks read the subject total and whether a pedigree was used from these keys.
        context.put("allSubjectsSize", allSubjectsSize);
        context.put("noPedFile", noPedFile);

        /**
         * 判断是否需要重新完整执行任务
         */
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        // An absent flag, as when no earlier task set it, counts as "not updated".
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }
        boolean needRedo = updatedVariantSet || !outputFile.exists();
        // The tracker key combines this class name, the input's hashCode and the filter digest, so
        // a change to any of these forbids reuse.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), String.valueOf(convertedInputVariantFileSet.hashCode()), digest());
        // Returns the previously recorded output path only when an earlier completed run matches
        // this key.
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        /**
         * 确定是否可以复用文件
         */
        // - 存在可复用的输出文件时，即使需要重新执行但也不需要对文件进行覆盖，因为重新执行时也是复用的文件
        outputPathOpt.ifPresent(file -> this.outputFile = file);
        // Reuse therefore needs three things at once: no upstream update, an existing output file
        // and a tracker match.
        needRedo = needRedo || !outputPathOpt.isPresent();

        // LongAdder is used because the converter runs on threadNum threads at once; these
        // counters grow only during a rebuild, so a reused run logs no summary.
        LongAdder countSnp = new LongAdder();
        LongAdder countIndel = new LongAdder();
        LongAdder countAlleleNum = new LongAdder();
        LongAdder countHweFail = new LongAdder();
        LongAdder countObsFail = new LongAdder();
        LongAdder countMaf = new LongAdder();
        LongAdder countAlt = new LongAdder();
        LongAdder countMinAC = new LongAdder();

        /**
         * 重新执行任务
         */
        if (needRedo) {
            this.newlyGeneratedBaseFileNum.addAndGet(1);

            List<FieldMeta> fieldMetasToAdd = new List<>();
            fieldMetasToAdd.add(RefHomGtyNum_ALL);
            fieldMetasToAdd.add(HetGtyNum_ALL);
            fieldMetasToAdd.add(AltHomGtyNum_ALL);
            fieldMetasToAdd.add(MissingGtyNum_ALL);

            // Each frequency or call-rate filter is switched on only when its option is set and
            // there is at least one subject.
            boolean needHweFilter = inputsOptions.hwe != null && allSubjectsSize > 0;
            double hweThreshold = needHweFilter ? inputsOptions.hwe : 0;
            boolean needNonMissingRateFilter = inputsOptions.minObsRate != null && allSubjectsSize > 0;
            float nonMissingRate = needNonMissingRateFilter ? inputsOptions.minObsRate.floatValue() : 0.0f;
            boolean needLocalMafFilter = inputsOptions.localMaf != null && allSubjectsSize > 0;
            FloatInterval localMafCut = needLocalMafFilter ? inputsOptions.localMaf : null;
            boolean needLocalAltFilter = inputsOptions.localAf != null && allSubjectsSize > 0;
            FloatInterval localAltCut = needLocalAltFilter ? inputsOptions.localAf : null;
            boolean isOnlySNP = inputsOptions.onlySnp;
            boolean isOnlyIndel = inputsOptions.onlyIndel;
            IntInterval alleleNumbers = vcfQualityControlOptions.rangeOfAlleleNum;
            // Compared with the alternate allele count at Step-7; a value of 0 or less lets every
            // row pass.
            int minAC = inputsOptions.localAltCount;
            int threadNum = inputsOptions.threads;

            // A null map means no region restriction of that kind; excluded regions are checked
            // before included ones.
            Map<Chromosome, IntIntervalTree<Void>> excludedRegions = convertedInputVariantFileSet.excludedRegions;
            boolean excludeVariants = excludedRegions != null;
            Map<Chromosome, IntIntervalTree<Void>> includedRegions = convertedInputVariantFileSet.includedRegions;
            boolean includeVariants = includedRegions != null;

            // The genotype file's canonical path becomes the file ID of every row, because the
            // built file is later renamed to that path.
            String sourceGtyFilePath = needGTY ? outputGTYFile.getCanonicalPath() : null;

            GTBReaderOption inputGTBOption = new GTBReaderOption(convertedInputVariantFileSet.getGTB(), true, false);
            // The output lists the global individuals only when genotypes are kept; otherwise no
            // individuals are attached.
            GTBOutputOption outputGTBOption = new GTBOutputOption(outputFile).setIndividuals(needGTY ? GlobalPedIndividuals.getIndividuals().getUIDs() : null);

            // Any SOURCE fields of the input are both read and written, so they pass through
            // unchanged.
            FieldGroupMeta sources = convertedInputVariantFileSet.getGTB().getFieldGroup("SOURCE");
            if (sources != null && sources.numOfFields() > 0) {
                inputGTBOption.addFields(sources);
                outputGTBOption.addFields(sources);
            }

            // The "Input" bar advances by alternate alleles read, and the "Output" bar by rows
            // kept.
            MultiProgressBar bar = new MultiProgressBar.Builder().setRenderers(
                    new TextProgressRenderers()
                            .add("Input", "variants")
                            .add("Output", "variants")
            ).build();

            // 执行
            final String SOURCE_FILE_ID = inputGTBOption.getFile().getPath(); // GTB: 单文件，所有变异共享同一个 ID
            // The file-level meta names the same source as the per-row SOURCE@FILE_ID property set
            // at Step-3.
            final CCFMetaItem fileIDs = CCFMetaItem.of("SOURCE@FILE_ID", needGTY ? sourceGtyFilePath : SOURCE_FILE_ID);
            final String finalSourceGtyFilePath = sourceGtyFilePath;
            final IntList finalGtbIDofPedSubs = gtbIDofPedSubs;
            final int finalAllSubjectsSize = allSubjectsSize; // 监视器内不可以直接引用参数，需要新建内部变量

            // The output declares the file ID, pointer and four count fields, plus two metas
            // describing the original coordinates in the input reference; the converter below runs
            // per variant on threadNum threads.
            Processor.setInput(new GTBInputOption(inputGTBOption))
                    .setOutput(outputGTBOption.addField(FieldMeta.of("SOURCE@FILE_ID", FieldType.string))
                                    .addField(FieldMeta.of("SOURCE@FILE_POINTER", FieldType.varInt64))
                                    .addFields(fieldMetasToAdd)
                                    .addMeta(fileIDs)
                                    .addMeta(CCFMetaItem.of("ORIGINAL_CHROM", "<Type=chromosome,Description=\"Chromosome as to " + convertedInputVariantFileSet.refG + ".\">"))
                                    .addMeta(CCFMetaItem.of("ORIGINAL_POS", "<Type=varInt32,Description=\"Physical position on the chromosome as to " + convertedInputVariantFileSet.refG + " (1-based coordinate).\">")),
                            (GTBInputOptions, newFile) -> {
                                // When genotypes are kept but the global individual list is empty,
                                // the new file takes the first input's individuals and all of its
                                // fields instead.
                                if (this.needGTY) {
                                    if (GlobalPedIndividuals.getIndividuals().isEmpty()) {
                                        newFile.addIndividuals(GTBInputOptions.get(0).getIndividuals());
                                        newFile.addFields(GTBInputOptions.get(0).getAllFields());
                                    }
                                }
                            })
                            .bridge(new IConverter<Variant, GTBInputOption, Variant, GTBOutputOption>() {
                                // Built once per conversion and shared by all threads; it equals
                                // LiftOver.ITSELF when no coordinate change is needed.
                                final LiftOver liftOver = convertedInputVariantFileSet.refG.to(inputsOptions.globalAnnotationGenomeVersion);

                                @Override
                                public Iterable<Variant> converter(Variant variant, GTBInputOption inputOption, long pointer, GTBOutputOption outputOptionsg) throws IOException {
                                    variant.prune();

                                    // 0. 仅保留索引不超过 24 的染色体
                                    if (variant.getChromosome().getIndex() > 24) return null;

                                    // Example: a variant inside an excluded interval is dropped
                                    // even if it also lies in an included one, because the
                                    // exclusion is tested first.
                                    if (excludeVariants) {
                                        if (excludedRegions.containsKey(variant.getChromosome()) && excludedRegions.get(variant.getChromosome()).contains(variant.getPosition()))
                                            return null;
                                    }
                                    if (includeVariants) {
                                        if (!includedRegions.containsKey(variant.getChromosome()) || !includedRegions.get(variant.getChromosome()).contains(variant.getPosition()))
                                            return null;
                                    }

                                    // Step-1. 变异等位型筛选
                                    if (alleleNumbers != null) {
                                        // Variants with no allele set or an allele count outside
                                        // the configured range are dropped and counted before any
                                        // liftover.
                                        IndexableSet<String> alleles = variant.getAlleles();
                                        if (alleles == null || !alleleNumbers.contains(alleles.size(), true)) {
                                            countAlleleNum.increment();
                                            return null;
                                        }
                                    }
                                    // Step-2. 坐标转换

                                    if (liftOver != LiftOver.ITSELF) {
                                        variant = liftOver.convert(variant);
                                        if (variant == null) return null;
                                        if (variant.getChromosome().getIndex() > 24) return null;
                                    }

                                    // Step-3. 设置 FILE-ID
                                    variant.setProperty("SOURCE@FILE_ID", needGTY ? finalSourceGtyFilePath : SOURCE_FILE_ID);
                                    // With genotypes kept, -1 is a placeholder that the second
                                    // pass replaces with the row's pointer in the renamed genotype
                                    // file.
                                    variant.setProperty("SOURCE@FILE_POINTER", needGTY ? -1L : pointer);

                                    // Step-4. 如果需要则提取 pedigree 的 subject，并获取自定义 pointer
                                    if (finalGtbIDofPedSubs != null) {
                                        // Reorders and subsets the genotype columns into global
                                        // subject order, so positions in the counts below follow
                                        // the subject list.
                                        IGenotypes gty = variant.getGenotypes().subGenotypes(finalGtbIDofPedSubs);
                                        variant.setGenotypes(gty);
                                    }

                                    // Counts at least 1 per input variant; a tri-allelic site
                                    // advances the input bar by 2.
                                    bar.step(Math.max(1, variant.numOfAlleles() - 1), 0);
                                    // The variant is split into one biallelic row per alternate
                                    // allele using SET_TO_MISSING, and each row runs through the
                                    // filter below on its own.
                                    List<Variant> returns = variant
                                            .biallelic(Variant.BiallelicMode.SET_TO_MISSING)
                                            .filter(v -> {
                                                // Step-5. 变异类型筛选：SNP，InDel

                                                if (isOnlySNP) {
                                                    // A row counts as a SNP only if every allele is a
                                                    // single standard base.
                                                    for (String allele : v.getAlleles()) {
                                                        if (allele.length() > 1 || !Variant.isStandardAllele(allele)) {
                                                            return false;
                                                        }
                                                    }
                                                    countSnp.increment();
                                                }
                                                if (isOnlyIndel) {
                                                    // After the split, index 0 and index 1 are the two
                                                    // alleles of the row, so equal lengths mean a
                                                    // substitution.
                                                    if (v.alleleOfIndex(0).length() == v.alleleOfIndex(1).length()) return false; // 长度相同不属于InDel
                                                    // 每个等位型须为标准命名 [ATCGN]，长度大于 1 且不超过 50 个核苷酸
                                                    for (String allele : v.getAlleles()) {
                                                        if (!Variant.isStandardAllele(allele) || allele.length() <= 1 || allele.length() > 50) {
                                                            return false;
                                                        }
                                                    }
                                                    countIndel.increment();
                                                }

                                                // Step-6. 统计基因型
                                                ICounter genotypeCounter = v.getGenotypes().counter();
                                                // Heterozygotes add both ordered forms 0/1 and 1/0,
                                                // so phased calls in either direction are counted
                                                // once each.
                                                final int ALL_COUNT_AA = genotypeCounter.count(Genotype.of(0, 0));
                                                final int ALL_COUNT_AB = genotypeCounter.count(Genotype.of(0, 1)) + genotypeCounter.count(Genotype.of(1, 0));
                                                final int ALL_COUNT_BB = genotypeCounter.count(Genotype.of(1, 1));

                                                // AC is the count of allele 1 and AN the number of
                                                // called alleles, which feed the frequency and
                                                // call-rate tests.
                                                final int ALL_COUNT_AC = genotypeCounter.getAC(1);
                                                final int ALL_COUNT_AN = genotypeCounter.getAN();

                                                // Step-7. 过滤最小等位基因数
                                                if (ALL_COUNT_AC < minAC) {
                                                    countMinAC.increment();
                                                    return false;
                                                }

                                                // Example: AC 30 and AN 200 give AF 0.15; AN 0 gives
                                                // 0 instead of dividing by zero.
                                                final float ALL_COUNT_AF = (ALL_COUNT_AN == 0 ? 0 : ALL_COUNT_AC * 1.0f / ALL_COUNT_AN);

                                                // Step-8. 检测 Missing 比例
                                                if (needNonMissingRateFilter) {
                                                    // Call rate is AN over twice the subject total; for
                                                    // example 100 subjects with AN 180 gives 0.9, which
                                                    // fails a 0.95 threshold.
                                                    if ((float) (ALL_COUNT_AN / (finalAllSubjectsSize * 2.0)) < nonMissingRate) {
                                                        countObsFail.increment();
                                                        return false;
                                                    }
                                                }

                                                // Step-9. 检测 alt 范围
                                                if (needLocalAltFilter) {
                                                    // Unlike the other filters, this counter records
                                                    // rows kept in the alternate-frequency range, not
                                                    // rows dropped.
                                                    if (!localAltCut.contains(ALL_COUNT_AF, true)) {
                                                        return false;
                                                    } else {
                                                        countAlt.increment();
                                                    }
                                                }

                                                // Step-10. 检测 MAF 范围
                                                if (needLocalMafFilter) {
                                                    // Folds the frequency to the minor allele, so AF 0.8
                                                    // is tested as 0.2.
                                                    float variantMaf = ALL_COUNT_AF;
                                                    if (variantMaf > 0.5) {
                                                        variantMaf = 1 - variantMaf;
                                                    }
                                                    if (!localMafCut.contains(variantMaf, true)) {
                                                        return false;
                                                    } else {
                                                        countMaf.increment();
                                                    }
                                                }

                                                // Step-11. 哈温平衡检验过滤
                                                if (needHweFilter) {
                                                    // Rows with no called alleles or no alternate allele
                                                    // skip the test; otherwise a value below the
                                                    // threshold drops the row.
                                                    if (ALL_COUNT_AN > 0 && ALL_COUNT_AC > 0) {
                                                        if (HardyWeinbergCalculator.calculate(ALL_COUNT_AA, ALL_COUNT_AB, ALL_COUNT_BB, true) < hweThreshold) {
                                                            countHweFail.increment();
                                                            return false;
                                                        }
                                                    }
                                                }

                                                // Step-12. 写入基因型
                                                v.setProperty(RefHomGtyNum_ALL.fullName(), ALL_COUNT_AA);
                                                v.setProperty(HetGtyNum_ALL.fullName(), ALL_COUNT_AB);
                                                v.setProperty(AltHomGtyNum_ALL.fullName(), ALL_COUNT_BB);
                                                // Example: 100 subjects with 60 AA, 30 AB and 5 BB
                                                // give 5 missing.
                                                v.setProperty(MissingGtyNum_ALL.fullName(), finalAllSubjectsSize - ALL_COUNT_AA - ALL_COUNT_AB - ALL_COUNT_BB);
                                                return true;
                                            });

                                    // Returns null when no split row survives, matching the
                                    // earlier drop paths, so nothing is written for the variant.
                                    if (returns.isEmpty()) return null;
                                    bar.step(0, returns.size());

                                    return returns;
                                }
                            })
                            .setListener(new InputOutputListener<>())
                            .submit(threadNum);

            // Multithreaded writing may leave rows out of order, so an unordered file is sorted
            // and indexed; a sorted file only gets an index if it lacks one.
            GTBSorter sorter = GTBSorter.setInput(outputFile);
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(outputFile, threadNum, true);
                GTBIndexer.setInput(outputFile).save(threadNum);
            } else {
                if (new GTBManager(outputFile).getIndexer() == null) GTBIndexer.setInput(outputFile).save(threadNum);
            }

            bar.close();

            /* ***************************************************** *
             *       有些任务后续依然会对基础文件进行修改操作         *
             *           因此在使用之前应当再进行一次校对             *
             * ***************************************************** */
            context.put("UpdatedBaseVariantSet", true);

            // Step-15. 重命名
            if (needGTY) {
                // The built file moves to the genotype path, and outputFile is then rewritten from
                // it in the pass below.
                FileUtils.rename(outputFile, outputGTYFile);
                context.put("OutputGTYFile", outputGTYFile);

                // 加入 pointer 映射用于 INFO 解析
                Processor.setInput(new GTBInputOption(new GTBReaderOption(new GTBManager(outputGTYFile), false, true)))
                        .setOutput(new GTBOutputOption(outputFile), (GTBInputOptions, newFile) -> {
                            // The rewritten file copies every field and meta of the genotype file,
                            // so only the pointer values change.
                            newFile.addFields(GTBInputOptions.fastGet(0).getAllFields());
                            newFile.addMeta(GTBInputOptions.fastGet(0).getMeta());
                        })
                        .bridge((variant, gtbInputOption, pointer, outputOptionsg) -> {
                            // Replaces the -1 placeholder with this row's real pointer into the
                            // genotype file.
                            variant.setProperty("SOURCE@FILE_POINTER", pointer);
                            return new SingletonIterable<>(variant);
                        })
                        .setListener(new InputOutputListener<>())
                        .submit(threadNum);
            }
            // Recording the final path lets the next run with the same key reuse this file through
            // checkTask.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        } else {
            // A reused file tells later tasks that the base variant set is unchanged.
            context.put("UpdatedBaseVariantSet", false);
        }

        /**
         * 最终无论是否重新执行生成，都刷新 GTB-Manager
         */
        GTBManager manager = new GTBManager(outputFile);

        // A summary line is added only for a non-zero counter; after reuse every counter is zero
        // and nothing is logged.
        StringBuilder outVFInfoBuilder = new StringBuilder();
        if (countSnp.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countSnp.sum()).append(" SNP variants are retained.");
        }
        if (countIndel.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countIndel.sum()).append(" InDel variants are retained.");
        }
        if (countAlleleNum.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countAlleleNum.sum()).append(" variants with alleles numbers beyond the range <").append(vcfQualityControlOptions.rangeOfAlleleNum).append("> are excluded.");
        }
        if (countMinAC.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countMinAC.sum()).append(" variants with alternate allele count < ").append(inputsOptions.localAltCount).append(" are excluded.");
        }
        if (countObsFail.sum() > 0) {
            // The rate is shown as a percentage, so 0.95 prints as 95.0%.
            outVFInfoBuilder.append("\n  ").append(countObsFail.sum()).append(" variants with call rate < ").append(inputsOptions.minObsRate.floatValue() * 100.0f).append("% are excluded.");
        }
        if (countHweFail.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countHweFail.sum()).append(" variants with Hardy-Weinberg test P < ").append(inputsOptions.hwe).append(" are excluded.");
        }
        if (countAlt.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countAlt.sum()).append(" variants with alternate allele frequency in ").append(inputsOptions.localAf).append(" are retained.");
        }
        if (countMaf.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countMaf.sum()).append(" variants with minor allele frequency in ").append(inputsOptions.localMaf).append(" are retained.");
        }
        String outVFInfo = outVFInfoBuilder.toString();

        if (!outVFInfo.isEmpty()) {
            // The summary is labelled with the file name of the input's final GTB.
            SetupApplication.GlobalLogger.info("General variant filtration summaries for {}: {}", convertedInputVariantFileSet.finalGTBManager.getFile().getName(), outVFInfo);
        }

        // 输出需要递交给后续任务的结果（下次执行时无需进行，直接用缓存）
        context.put("OutputManager", manager);
        if (needGTY) {
            context.put("OutputGTYFile", outputGTYFile);
        }
    }

    /**
     * The digest covers every filter parameter that decides which variants are kept. A change to
     * any of them makes the tracker miss and forces a rebuild. The liftover target is covered as
     * well. Parameters left out here, such as regions or threads, do not trigger a rebuild.
     */
    private String digest() {
        // Each value is followed by a '|' separator so neighbouring values cannot run together; a
        // missing phenotype set is written as "," instead of a hash.
        StringBuilder sb = new StringBuilder(256);

        sb.append('|')
                .append(this.inputsOptions.phenoFileSet == null ? "," : this.inputsOptions.phenoFileSet.hashCode()).append('|')
                .append(this.inputsOptions.onlySnp).append('|')
                .append(this.inputsOptions.onlyIndel).append('|')
                .append(this.inputsOptions.hwe).append('|')
                .append(this.inputsOptions.minObsRate).append('|')
                .append(this.inputsOptions.localMaf).append('|')
                .append(this.inputsOptions.localAf).append('|')
                .append(this.inputsOptions.localAltCount).append('|')
                .append(this.vcfQualityControlOptions.rangeOfAlleleNum).append('|')
                .append(this.inputsOptions.globalAnnotationGenomeVersion);
        // The joined parameter string is condensed by ITrack.digest into the value stored in the
        // tracker key.
        return ITrack.digest(sb.toString());
    }
}
