/*
 * Builds one annotation base file from a converted GTB variant set that an earlier task placed in
 * the shared Context. It first maps phenotype-file subjects onto GTB individuals and sorts them
 * into case, control and other groups. Each variant then passes region, allele-number and liftover
 * checks, is split into biallelic records, and each record faces per-group and overall frequency,
 * missing-rate, allele-count and Hardy-Weinberg filters; survivors get genotype-count fields and a
 * source pointer. The output is sorted and indexed, and work is skipped when the task tracker
 * holds a matching result and no upstream step changed the base variant set.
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
 * One instance writes one output location. Before execute runs, an earlier task must have stored a
 * VariantFileMeta in the Context under the key ConvertedOriginalGTBInputVariantFileSet.
 */
public class GenerateAnnotationBaseTask0 implements ITask {
    /**
     * 分析对象
     */
    File outputFile;
    /**
     * Set only when needGTY is true. After filtering, the filtered file is renamed to this path,
     * and a second pass rebuilds outputFile from it so that pointers refer to records in this
     * file.
     */
    File outputGTYFile;
    /**
     * When true, the output keeps the phenotype subjects' genotypes, and SOURCE@FILE_ID names
     * outputGTYFile instead of the input GTB file.
     */
    boolean needGTY = false;

    /**
     * 记录基因型计数的字段
     */
    final FieldMeta RefHomGtyNum_CASE = FieldMeta.of("GTYSUM@RefHomGtyNum_CASE", FieldType.varInt32);
    /**
     * Every count field is a varInt32 in the GTYSUM group. The CASE and CONTROL groups of four are
     * added to the output schema only when that group has members; the ALL group is always added.
     */
    final FieldMeta HetGtyNum_CASE = FieldMeta.of("GTYSUM@HetGtyNum_CASE", FieldType.varInt32);
    final FieldMeta AltHomGtyNum_CASE = FieldMeta.of("GTYSUM@AltHomGtyNum_CASE", FieldType.varInt32);
    final FieldMeta MissingGtyNum_CASE = FieldMeta.of("GTYSUM@MissingGtyNum_CASE", FieldType.varInt32);

    final FieldMeta RefHomGtyNum_CONTROL = FieldMeta.of("GTYSUM@RefHomGtyNum_CONTROL", FieldType.varInt32);
    final FieldMeta HetGtyNum_CONTROL = FieldMeta.of("GTYSUM@HetGtyNum_CONTROL", FieldType.varInt32);
    final FieldMeta AltHomGtyNum_CONTROL = FieldMeta.of("GTYSUM@AltHomGtyNum_CONTROL", FieldType.varInt32);
    final FieldMeta MissingGtyNum_CONTROL = FieldMeta.of("GTYSUM@MissingGtyNum_CONTROL", FieldType.varInt32);

    /**
     * With a phenotype file, the ALL counts are sums over the case, control and other groups.
     * Without one, they are counted directly over all genotypes. The missing count is the subject
     * total minus the three genotype classes, so it also takes in any genotype outside 0/0, 0/1,
     * 1/0 and 1/1.
     */
    final FieldMeta RefHomGtyNum_ALL = FieldMeta.of("GTYSUM@RefHomGtyNum_ALL", FieldType.varInt32);
    final FieldMeta HetGtyNum_ALL = FieldMeta.of("GTYSUM@HetGtyNum_ALL", FieldType.varInt32);
    final FieldMeta AltHomGtyNum_ALL = FieldMeta.of("GTYSUM@AltHomGtyNum_ALL", FieldType.varInt32);
    final FieldMeta MissingGtyNum_ALL = FieldMeta.of("GTYSUM@MissingGtyNum_ALL", FieldType.varInt32);

    /**
     * 新生成的注释基础文件计数
     */
    AtomicInteger newlyGeneratedBaseFileNum;
    /**
     * Supplies the phenotype file, every filter threshold, the thread count and the target genome
     * version. digest folds the filter settings into the tracker key, so changing any of them
     * forces regeneration.
     */
    GeneralIOOptions inputsOptions;
    VCFQualityControlOptions vcfQualityControlOptions;

    /**
     * The fileID variant appends "." + fileID to both file names, so tasks built with different
     * IDs write separate files in one directory; for example, fileID 3 gives the annotation name
     * followed by ".3". When makeDir is set, the files go into a subdirectory named after this
     * class's simple name, and that subdirectory is created first.
     */
    public GenerateAnnotationBaseTask0(
            GeneralIOOptions inputsOptions,
            VCFQualityControlOptions vcfQualityControlOptions,
            File outputDir, boolean needGTY, boolean makeDir, int fileID, AtomicInteger newlyGeneratedBaseFileNum
    ) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        // The suffix is added to the string form of the resolved path, not passed through
        // getSubFile.
        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationFileName()) + "." + fileID);
        this.needGTY = needGTY;
        if (needGTY) {
            this.outputGTYFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationGtyFileName()) + "." + fileID);
        }
        this.newlyGeneratedBaseFileNum = newlyGeneratedBaseFileNum;
        this.inputsOptions = inputsOptions;
        this.vcfQualityControlOptions = vcfQualityControlOptions;
    }


    /**
     * Same as the other constructor, but the file names carry no fileID suffix.
     */
    public GenerateAnnotationBaseTask0(
            GeneralIOOptions inputsOptions,
            VCFQualityControlOptions vcfQualityControlOptions,
            File outputDir, boolean needGTY, boolean makeDir, AtomicInteger newlyGeneratedBaseFileNum
    ) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationFileName()));
        this.needGTY = needGTY;
        if (needGTY) {
            this.outputGTYFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationGtyFileName()));
        }
        this.newlyGeneratedBaseFileNum = newlyGeneratedBaseFileNum;

        this.inputsOptions = inputsOptions;
        this.vcfQualityControlOptions = vcfQualityControlOptions;
    }

    /**
     * Runs in four stages: resolve subjects and groups, decide whether regeneration is needed,
     * regenerate the file if so, then log the filter summaries and publish OutputManager, plus
     * OutputGTYFile when needGTY is set. The stages depend on values computed in earlier ones, so
     * their order must be kept.
     */
    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // Later steps dereference this value without a null check, so the key must already be
        // present in the Context.
        VariantFileMeta convertedInputVariantFileSet = context.cast("ConvertedOriginalGTBInputVariantFileSet");

        // These lists hold positions in the phenotype-file subject order, not GTB column indices.
        // They are only valid against genotypes that have already been reordered by
        // subGenotypes(gtbIDofPedSubs) in the converter.
        IntList caseIDsInPed = new IntList();
        IntList controlIDsInPed = new IntList();
        IntList otherSubIDsInPed = new IntList();

        // Maps each phenotype subject position to its GTB column. It stays null when there is no
        // phenotype file.
        IntList gtbIDofPedSubs;
        int allSubjectsSize;

        boolean noPedFile = false;

        InputPhenotypeFileSet pedPhenoFileSet = inputsOptions.phenoFileSet;
        if (pedPhenoFileSet != null) {
            /**
             * 载入表型文件中的个体
             */
            GlobalPedIndividuals.append(pedPhenoFileSet);
            // Subjects with NA values are only reported here; the log text states that they are
            // ignored.
            Set<String> subjectWithNas = GlobalPedIndividuals.getSubjectWithNas();
            if (!subjectWithNas.isEmpty()) {
                SetupApplication.GlobalLogger.warn(
                        "The following {} subject IDs are ignored due to missing phenotype or covariable values in the file {}:\n{}",
                        subjectWithNas.size(), pedPhenoFileSet.getFile().getName(), subjectWithNas
                );
            }

            // Each entry is the GTB position of the matching phenotype subject, and -1 marks a
            // subject that is absent. A null result is replaced by the identity mapping
            // 0..subjectNum-1, so subject i is read from GTB column i.
            gtbIDofPedSubs = GlobalPedIndividuals.getIndividuals().getUIDs().findIndicesIn(convertedInputVariantFileSet.getIndividualUIDs());
            int subjectNum = GlobalPedIndividuals.size();
            if (gtbIDofPedSubs == null) {
                gtbIDofPedSubs = new IntList();
                for (int i = 0; i < subjectNum; i++) {
                    gtbIDofPedSubs.add(i);
                }
            } else {
                // Collects the subject positions whose mapping is -1. For example, with three
                // subjects mapped to [4, -1, 0], the list is [1], and that subject's UID is named
                // in the warning. If every subject is unmapped, the process exits.
                IntList unavailableIDs = new IntList(gtbIDofPedSubs.where(value -> value == -1));
                if (unavailableIDs.size() == subjectNum) {
                    SetupApplication.GlobalLogger.warn("All subject IDs in the ped-file are unavailable in GTB or VCF file! The program aborts.");
                    System.exit(-1);
                }
                if (!unavailableIDs.isEmpty()) {
                    String names = unavailableIDs.apply((IntFunction<String>) index -> GlobalPedIndividuals.getIndividuals().getUIDs().valueOf(index)).toString(", ");
                    SetupApplication.GlobalLogger.warn("The following {} subject IDs are unavailable in GTB or VCF file:\n{}", unavailableIDs.size(), names);
                    // Published so later tasks can see which phenotype subjects had no genotypes.
                    context.put("unavailableIDs", unavailableIDs);
                }
            }

            /**
             * 按照个体顺序记录分类信息
             */
            controlIDsInPed.clear();
            caseIDsInPed.clear();
            otherSubIDsInPed.clear();

            // Only the first phenotype's type is checked. For a binary trait, 1 marks a control, 2
            // marks a case and any other value, such as 0 or -9, marks an "other" subject. For a
            // non-binary trait, every mapped subject goes into the case list, so the case counts
            // then cover all of them.
            boolean isBinaryPhenotype = GlobalPedIndividuals.isBinaryPhenotypes(0);
            for (int i = 0; i < subjectNum; i++) {
                // Subjects mapped to -1 are skipped, so the three groups hold only subjects that
                // have genotypes.
                if (gtbIDofPedSubs.fastGet(i) != -1) {
                    double phenotype = GlobalPedIndividuals.get(i, "phenotype");
                    if (isBinaryPhenotype) {
                        int affectedStatus = (int) phenotype;
                        switch (affectedStatus) {
                            case 1: {
                                controlIDsInPed.add(i);
                                break;
                            }
                            case 2: {
                                caseIDsInPed.add(i);
                                break;
                            }
                            default: {
                                otherSubIDsInPed.add(i);
                                break;
                            }
                        }
                    } else {
                        caseIDsInPed.add(i);
                    }
                }
            }

            // All three groups empty means no usable subject, and the process exits.
            if (caseIDsInPed.isEmpty() && controlIDsInPed.isEmpty() && otherSubIDsInPed.isEmpty()) {
                SetupApplication.GlobalLogger.error("No subject IDs are available in GTB or VCF file for analysis. The program is aborted");
                System.exit(-1);
            }

            // Published for later tasks. It counts only cases that have genotypes.
            context.put("CaseSubjectNum", caseIDsInPed.size());

            // Counts only mapped subjects. It is the denominator for the overall observed rate and
            // for the ALL missing count.
            allSubjectsSize = controlIDsInPed.size() + caseIDsInPed.size() + otherSubIDsInPed.size();
        } else {
            // Without a phenotype file, every GTB individual counts as a subject and no case or
            // control grouping exists. The GTB UIDs are then registered globally so later code,
            // including the needGTY individual list, reads the same subjects.
            noPedFile = true;
            gtbIDofPedSubs = null;
            IndexableSet<String> allUIDs = convertedInputVariantFileSet.getIndividualUIDs();
            allSubjectsSize = allUIDs.size();

            GlobalPedIndividuals.appendUniqueIDs(allUIDs);
        }

        // The flag is absent when no earlier task set it, and absence is treated as false.
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        boolean needRedo = updatedVariantSet;

        // The existence check uses the path built in the constructor, before any tracked path
        // replaces it.
        needRedo = needRedo || !this.outputFile.exists();

        // The tracker key combines the class name, the hash of the input variant set and the
        // option digest. A recorded result under the same key supplies its own output path, and
        // regeneration is skipped only when the input was not updated, the file exists and such a
        // record is found.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), String.valueOf(convertedInputVariantFileSet.hashCode()), digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(outputPath -> this.outputFile = outputPath);
        needRedo = needRedo || !outputPathOpt.isPresent();

        // LongAdder is used because the converter runs on threadNum threads. These counters only
        // change during regeneration, so a skipped run leaves them at zero and prints no summary.
        // Some counters count excluded variants (HWE, observed rate, allele number, minimum AC),
        // while the others count variants that passed a check.
        LongAdder countSnp = new LongAdder();
        LongAdder countIndel = new LongAdder();

        LongAdder countAlleleNum = new LongAdder();
        LongAdder countHweFail = new LongAdder();
        LongAdder countObsFail = new LongAdder();
        LongAdder countMaf = new LongAdder();
        LongAdder countAlt = new LongAdder();
        LongAdder countMinAC = new LongAdder();
        LongAdder countHweCaseFail = new LongAdder();
        LongAdder countObsCaseFail = new LongAdder();
        LongAdder countMafCase = new LongAdder();
        LongAdder countAltCase = new LongAdder();
        LongAdder countHweControlFail = new LongAdder();
        LongAdder countObsControlFail = new LongAdder();
        LongAdder countMafControl = new LongAdder();
        LongAdder countAltControl = new LongAdder();
        LongAdder countMafRatio = new LongAdder();
        LongAdder countAltRatio = new LongAdder();

        if (needRedo) {
            // Shared across tasks, so the caller can tell how many base files were rebuilt in this
            // run.
            newlyGeneratedBaseFileNum.addAndGet(1);
            int caseSubjectsSize = caseIDsInPed.size();
            int availableCaseSubjectsSize = 0;
            for (int i = 0; i < caseSubjectsSize; i++) {
                if (caseIDsInPed.get(i) != -1) {
                    availableCaseSubjectsSize++;
                }
            }
            int controlSubjectsSize = controlIDsInPed.size();
            if (noPedFile) {
                SetupApplication.GlobalLogger.info(
                        "{} subjects are available in the genotype file(s) in GTB format.",
                        allSubjectsSize
                );
            } else {
                SetupApplication.GlobalLogger.info(
                        "{} subjects ({} cases, {} controls and {} others) are available in both genotype and phenotype files.",
                        allSubjectsSize, caseSubjectsSize, controlSubjectsSize, otherSubIDsInPed.size()
                );
            }

            // These flags decide which count fields are added and which group filters can be
            // turned on.
            boolean haveCases = caseSubjectsSize > 0;
            boolean haveControls = controlSubjectsSize > 0;
            boolean haveOthers = !otherSubIDsInPed.isEmpty();

            List<FieldMeta> fieldMetasToAdd = new List<>();

            fieldMetasToAdd.add(RefHomGtyNum_ALL);
            fieldMetasToAdd.add(HetGtyNum_ALL);
            fieldMetasToAdd.add(AltHomGtyNum_ALL);
            fieldMetasToAdd.add(MissingGtyNum_ALL);

            if (haveCases) {
                fieldMetasToAdd.add(RefHomGtyNum_CASE);
                fieldMetasToAdd.add(HetGtyNum_CASE);
                fieldMetasToAdd.add(AltHomGtyNum_CASE);
                fieldMetasToAdd.add(MissingGtyNum_CASE);
            }

            if (haveControls) {
                fieldMetasToAdd.add(RefHomGtyNum_CONTROL);
                fieldMetasToAdd.add(HetGtyNum_CONTROL);
                fieldMetasToAdd.add(AltHomGtyNum_CONTROL);
                fieldMetasToAdd.add(MissingGtyNum_CONTROL);
            }

            boolean needHweFilter;
            double hweThreshold;
            // Each filter below follows the same rule: it is enabled only when its option is
            // non-null and its subject group is non-empty. A disabled filter's threshold is never
            // read. For example, hweCase set but no cases leaves needHweCaseFilter false.
            if (inputsOptions.hwe != null && allSubjectsSize > 0) {
                needHweFilter = true;
                hweThreshold = inputsOptions.hwe;
            } else {
                needHweFilter = false;
                hweThreshold = 0d;
            }

            boolean needHweCaseFilter;
            double hweCaseThreshold;
            if (inputsOptions.hweCase != null && haveCases) {
                needHweCaseFilter = true;
                hweCaseThreshold = inputsOptions.hweCase;
            } else {
                hweCaseThreshold = 0d;
                needHweCaseFilter = false;
            }

            boolean needHweControlFilter;
            double hweControlThreshold;
            if (inputsOptions.hweControl != null && haveControls) {
                needHweControlFilter = true;
                hweControlThreshold = inputsOptions.hweControl;
            } else {
                hweControlThreshold = 0d;
                needHweControlFilter = false;
            }

            boolean needNonMissingRateFilter;
            float nonMissingRate;
            if (inputsOptions.minObsRate != null && allSubjectsSize > 0) {
                needNonMissingRateFilter = true;
                nonMissingRate = inputsOptions.minObsRate;
            } else {
                needNonMissingRateFilter = false;
                nonMissingRate = 0;
            }

            boolean needNonMissingRateCaseFilter;
            float nonMissingRateCase;
            if (inputsOptions.minObsRateCase != null && haveCases) {
                needNonMissingRateCaseFilter = true;
                nonMissingRateCase = inputsOptions.minObsRateCase;
            } else {
                needNonMissingRateCaseFilter = false;
                nonMissingRateCase = 0;
            }

            boolean needNonMissingRateControlFilter;
            float nonMissingRateControl;
            if (inputsOptions.minObsRateControl != null && haveControls) {
                needNonMissingRateControlFilter = true;
                nonMissingRateControl = inputsOptions.minObsRateControl;
            } else {
                nonMissingRateControl = 0;
                needNonMissingRateControlFilter = false;
            }

            boolean needLocalMafFilter;
            FloatInterval localMafCut;
            if (inputsOptions.localMaf != null && allSubjectsSize > 0) {
                needLocalMafFilter = true;
                localMafCut = inputsOptions.localMaf;
            } else {
                needLocalMafFilter = false;
                localMafCut = null;
            }

            boolean needLocalMafCaseFilter;
            FloatInterval localMafCutCase;
            if (inputsOptions.localMafCase != null && haveCases) {
                needLocalMafCaseFilter = true;
                localMafCutCase = inputsOptions.localMafCase;
            } else {
                needLocalMafCaseFilter = false;
                localMafCutCase = null;
            }

            boolean needLocalMafControlFilter;
            FloatInterval localMafCutControl;
            if (inputsOptions.localMafControl != null && haveControls) {
                needLocalMafControlFilter = true;
                localMafCutControl = inputsOptions.localMafControl;
            } else {
                needLocalMafControlFilter = false;
                localMafCutControl = null;
            }

            boolean needLocalAltFilter;
            FloatInterval localAltCut;
            if (inputsOptions.localAf != null && allSubjectsSize > 0) {
                needLocalAltFilter = true;
                localAltCut = inputsOptions.localAf;
            } else {
                needLocalAltFilter = false;
                localAltCut = null;
            }

            boolean needLocalAltCaseFilter;
            FloatInterval localAltCutCase;
            if (inputsOptions.localAfCase != null && haveCases) {
                needLocalAltCaseFilter = true;
                localAltCutCase = inputsOptions.localAfCase;
            } else {
                needLocalAltCaseFilter = false;
                localAltCutCase = null;
            }

            boolean needLocalAltControlFilter;
            FloatInterval localAltCutControl;
            if (inputsOptions.localAfControl != null && haveControls) {
                needLocalAltControlFilter = true;
                localAltCutControl = inputsOptions.localAfControl;
            } else {
                needLocalAltControlFilter = false;
                localAltCutControl = null;
            }

            boolean needMafRatioFilter;
            float minMafRatio;
            // Both ratio filters compare cases with controls, so they need both groups to be
            // present.
            if (inputsOptions.minCaseControlMafRatio != null && haveCases && haveControls) {
                needMafRatioFilter = true;
                minMafRatio = inputsOptions.minCaseControlMafRatio;
            } else {
                needMafRatioFilter = false;
                minMafRatio = 0;
            }

            boolean needAltRatioFilter;
            float minAltRatio;
            if (inputsOptions.minCaseControlAfRatio != null && haveCases && haveControls) {
                needAltRatioFilter = true;
                minAltRatio = inputsOptions.minCaseControlAfRatio;
            } else {
                needAltRatioFilter = false;
                minAltRatio = 0;
            }

            boolean isOnlySNP = inputsOptions.onlySnp;
            boolean isOnlyIndel = inputsOptions.onlyIndel;

            IntInterval alleleNumbers = vcfQualityControlOptions.rangeOfAlleleNum;

            // Applied to every record after the group filters. A record whose total
            // alternate-allele count is below this value is dropped, so 0 keeps everything on this
            // check.
            int minAC = inputsOptions.localAltCount;

            int threadNum = inputsOptions.threads;

            // The region maps are keyed by chromosome in the input's coordinates. The converter
            // checks them before liftover.
            Map<Chromosome, IntIntervalTree<Void>> excludedRegions = convertedInputVariantFileSet.excludedRegions;
            boolean excludeVariants = excludedRegions != null;

            Map<Chromosome, IntIntervalTree<Void>> includedRegions = convertedInputVariantFileSet.includedRegions;
            boolean includeVariants = includedRegions != null;

            // The canonical path is stored in the file metadata and in every record, so downstream
            // readers find the genotypes in the renamed GTY file.
            String sourceGtyFilePath = null;
            if (needGTY) {
                sourceGtyFilePath = this.outputGTYFile.getCanonicalPath();
            }

            // When the input has a SOURCE field group, it is read and written through unchanged.
            FieldGroupMeta sources = convertedInputVariantFileSet.getGTB().getFieldGroup("SOURCE");

            GTBReaderOption inputGTBOption = new GTBReaderOption(convertedInputVariantFileSet.getGTB(), true, false);

            // Individuals are written only when genotypes are kept. Otherwise the output holds
            // sites and summary fields only.
            GTBOutputOption outputGTBOption = new GTBOutputOption(outputFile).setIndividuals(needGTY ? GlobalPedIndividuals.getIndividuals().getUIDs() : null);

            if (sources != null && sources.numOfFields() > 0) {
                inputGTBOption.addFields(sources);
                outputGTBOption.addFields(sources);
            }

            /**
             *  Build GTB variant list
             */
            MultiProgressBar bar = new MultiProgressBar.Builder().setRenderers(
                    new TextProgressRenderers().add("Input", "variants")
                            .add("Output", "variants")
            ).build();

            // Lambdas need effectively final locals. noPedFile and gtbIDofPedSubs are reassigned
            // above, and sourceGtyFilePath conditionally, so final copies are captured instead.
            boolean finalNoPedFile = noPedFile;
            // This is the input GTB path; together with each record's input pointer, it locates
            // the original record when genotypes are not kept.
            String SOURCE_FILE_ID = inputGTBOption.getFile().getPath();
            CCFMetaItem fileIDs;
            if (needGTY) {
                fileIDs = CCFMetaItem.of("SOURCE@FILE_ID", sourceGtyFilePath);
            } else {
                fileIDs = CCFMetaItem.of("SOURCE@FILE_ID", SOURCE_FILE_ID);
            }

            String finalSourceGtyFilePath = sourceGtyFilePath;
            IntList finalGtbIDofPedSubs = gtbIDofPedSubs;
            // The pipeline reads input variants, passes each one through the converter, and writes
            // every returned record on threadNum threads. A null return from the converter drops
            // the variant.
            Processor
                    .setInput(new GTBInputOption(inputGTBOption))
                    .setOutput(
                            outputGTBOption.addField(FieldMeta.of("SOURCE@FILE_ID", FieldType.string))
                                    .addField(FieldMeta.of("SOURCE@FILE_POINTER", FieldType.varInt64))
                                    .addFields(fieldMetasToAdd)
                                    .addMeta(fileIDs)
                                    .addMeta(CCFMetaItem.of("ORIGINAL_CHROM", "<Type=chromosome,Description=\"Chromosome as to " + convertedInputVariantFileSet.refG + ".\">"))
                                    .addMeta(CCFMetaItem.of("ORIGINAL_POS", "<Type=varInt32,Description=\"Physical position on the chromosome as to " + convertedInputVariantFileSet.refG + " (1-based coordinate).\">"))
                            , (inputs, output) -> {
                                // With needGTY set but no registered individuals, the output falls
                                // back to the first input's individuals and fields.
                                if (needGTY && GlobalPedIndividuals.getIndividuals().isEmpty()) {
                                    output.addIndividuals(inputs.get(0).getIndividuals());
                                    output.addFields(inputs.get(0).getAllFields());
                                }
                            })
                    .bridge(new IConverter<Variant, GTBInputOption, Variant, GTBOutputOption>() {
                        // Maps from the input's reference genome to the annotation genome version.
                        // LiftOver.ITSELF means the two match and no conversion is needed.
                        final LiftOver liftOver = convertedInputVariantFileSet.refG.to(inputsOptions.globalAnnotationGenomeVersion);

                        @Override
                        public Iterable<Variant> converter(Variant variant, GTBInputOption
                                gtbInputOption, long pointer, GTBOutputOption outputOption) throws IOException {
                            variant.prune();

                            // Chromosome indices above 24 are dropped. The same check is repeated
                            // after liftover, because a converted variant can land on a different
                            // chromosome.
                            if (variant.getChromosome().getIndex() > 24) {
                                return null;
                            }

                            // A variant is dropped if its original position lies inside an
                            // excluded interval on its chromosome. Chromosomes with no entry pass.
                            if (excludeVariants) {
                                Chromosome originChromosome = variant.getChromosome();
                                if (excludedRegions.containsKey(originChromosome)) {
                                    int originPos = variant.getPosition();
                                    if (excludedRegions.get(originChromosome).contains(originPos)) {
                                        return null;
                                    }
                                }
                            }

                            // With an include list, a chromosome that has no entry is dropped
                            // entirely, and on a listed chromosome the position must fall inside
                            // an interval. For example, if only chromosome 1 is listed, every
                            // chromosome 2 variant returns null.
                            if (includeVariants) {
                                Chromosome originChromosome = variant.getChromosome();
                                if (includedRegions.containsKey(originChromosome)) {
                                    int originPos = variant.getPosition();
                                    if (!includedRegions.get(originChromosome).contains(originPos)) {
                                        return null;
                                    }
                                } else {
                                    return null;
                                }
                            }

                            // A variant with null alleles, or with an allele count outside the
                            // configured range, is counted in countAlleleNum and dropped. For
                            // example, a range of 2 to 2 drops a three-allele site.
                            if (alleleNumbers != null) {
                                IndexableSet<String> alleles = variant.getAlleles();
                                if (alleles == null) {
                                    countAlleleNum.increment();
                                    return null;
                                }

                                boolean alleleNumInvalid = !alleleNumbers.contains(alleles.size(), true);

                                if (alleleNumInvalid) {
                                    countAlleleNum.increment();
                                    return null;
                                }
                            }

                            // A variant that liftover cannot map comes back as null and is
                            // dropped. Because the region filters ran first, regions always refer
                            // to input coordinates.
                            if (liftOver != LiftOver.ITSELF) {
                                variant = liftOver.convert(variant);
                                if (variant == null) {
                                    return null;
                                }

                                if (variant.getChromosome().getIndex() > 24) {
                                    return null;
                                }
                            }

                            // With genotypes kept, the pointer is a -1 placeholder, because the
                            // real pointer into the GTY file is only known after the second pass
                            // rewrites it.
                            if (needGTY) {
                                variant.setProperty("SOURCE@FILE_ID", finalSourceGtyFilePath);
                                variant.setProperty("SOURCE@FILE_POINTER", -1);
                            } else {
                                variant.setProperty("SOURCE@FILE_ID", SOURCE_FILE_ID);
                                variant.setProperty("SOURCE@FILE_POINTER", pointer);
                            }

                            // Reorders the genotypes into phenotype-subject order, so positions in
                            // the case, control and other lists address the right individuals in
                            // every split record.
                            IGenotypes gty = variant.getGenotypes().subGenotypes(finalGtbIDofPedSubs);
                            variant.setGenotypes(gty);

                            // The input bar advances by the number of alternate alleles, with a
                            // minimum of 1; for example, a site with three alleles adds 2.
                            bar.step(Math.max(1, variant.numOfAlleles() - 1), 0);

                            // Splits a multi-allelic site into biallelic records in SET_TO_MISSING
                            // mode. Each record is filtered on its own, and the survivors form the
                            // return list.
                            List<Variant> returns = variant.biallelic(Variant.BiallelicMode.SET_TO_MISSING)
                                    .filter(v -> {

                                        /**
                                         * 筛选SNP与INDEL
                                         */
                                        if (isOnlySNP) {
                                            // A record counts as a SNP only if every allele is a
                                            // single standard character. countSnp is incremented
                                            // once the record passes this check, before the
                                            // remaining filters run.
                                            for (String allele : v.getAlleles()) {
                                                if (allele.length() > 1 || !Variant.isStandardAllele(allele)) {
                                                    return false;
                                                }
                                            }

                                            countSnp.increment();
                                        }
                                        // An indel needs reference and alternate alleles of
                                        // different lengths, and every allele must be standard and
                                        // 2 to 50 characters long. countIndel is incremented at
                                        // this point, before the frequency filters.
                                        if (isOnlyIndel) {
                                            if (v.alleleOfIndex(0).length() == v.alleleOfIndex(1).length()) {
                                                return false;
                                            }
                                            for (String allele : v.getAlleles()) {
                                                if (!Variant.isStandardAllele(allele)) {
                                                    return false;
                                                } else if (allele.length() <= 1 || allele.length() > 50) {
                                                    return false;
                                                }
                                            }

                                            countIndel.increment();
                                        }

                                        // The group totals start at zero so the ALL sums below
                                        // stay correct when a group is empty or has no phenotype
                                        // file.
                                        int CASE_COUNT_AA = 0;
                                        int CASE_COUNT_AB = 0;
                                        int CASE_COUNT_BB = 0;

                                        int CASE_COUNT_AC = 0;
                                        int CASE_COUNT_AN = 0;

                                        float CASE_COUNT_AF = 0L;

                                        int CONTROL_COUNT_AA = 0;
                                        int CONTROL_COUNT_AB = 0;
                                        int CONTROL_COUNT_BB = 0;

                                        int CONTROL_COUNT_AC = 0;
                                        int CONTROL_COUNT_AN = 0;
                                        float CONTROL_COUNT_AF = 0;

                                        IGenotypes genotypes = v.getGenotypes();

                                        int ALL_COUNT_AA;
                                        int ALL_COUNT_AB;
                                        int ALL_COUNT_BB;

                                        int ALL_COUNT_AC;
                                        int ALL_COUNT_AN;

                                        // Without a phenotype file, counts come from every
                                        // genotype. Heterozygotes add both orders, 0/1 and 1/0.
                                        // getAC(1) is the count of alternate allele 1 and getAN
                                        // the number of called alleles.
                                        if (finalNoPedFile) {
                                            ICounter genotypeCounter = genotypes.counter();

                                            ALL_COUNT_AA = genotypeCounter.count(Genotype.of(0, 0));
                                            ALL_COUNT_AB = genotypeCounter.count(Genotype.of(0, 1)) + genotypeCounter.count(Genotype.of(1, 0));
                                            ALL_COUNT_BB = genotypeCounter.count(Genotype.of(1, 1));

                                            ALL_COUNT_AC = genotypeCounter.getAC(1);
                                            ALL_COUNT_AN = genotypeCounter.getAN();

                                        } else {
                                            // Within the case block, the filters run in this
                                            // order: observed rate, then alternate allele
                                            // frequency, then minor allele frequency. The first
                                            // failure returns false and skips all later checks,
                                            // including the control block.
                                            if (!caseIDsInPed.isEmpty()) {
                                                ICounter caseGenotypeCounter = genotypes.subGenotypes(caseIDsInPed).counter();

                                                CASE_COUNT_AA = caseGenotypeCounter.count(Genotype.of(0, 0));
                                                CASE_COUNT_AB = caseGenotypeCounter.count(Genotype.of(0, 1)) + caseGenotypeCounter.count(Genotype.of(1, 0));
                                                CASE_COUNT_BB = caseGenotypeCounter.count(Genotype.of(1, 1));

                                                CASE_COUNT_AC = caseGenotypeCounter.getAC(1);
                                                CASE_COUNT_AN = caseGenotypeCounter.getAN();

                                                // An AN of zero gives a frequency of 0 instead of
                                                // dividing by zero. For example, AC 3 over AN 20
                                                // gives 0.15.
                                                CASE_COUNT_AF = CASE_COUNT_AN == 0 ? 0 : (float) CASE_COUNT_AC / CASE_COUNT_AN;

                                                if (needNonMissingRateCaseFilter) {
                                                    // The case observed rate is 1 minus the share of
                                                    // fully missing (-1,-1) genotypes. For example, 2
                                                    // missing out of 40 cases gives 0.95, which fails a
                                                    // threshold of 0.97.
                                                    float variantObsRateCase = caseSubjectsSize == 0 ? 0 : (1 - (float) (caseGenotypeCounter.count(Genotype.of(-1, -1))) / caseSubjectsSize);
                                                    if (variantObsRateCase < nonMissingRateCase) {
                                                        countObsCaseFail.increment();
                                                        return false;
                                                    }
                                                }

                                                if (needLocalAltCaseFilter) {

                                                    if (!localAltCutCase.contains(CASE_COUNT_AF, true)) {
                                                        return false;
                                                    }

                                                    countAltCase.increment();
                                                }

                                                if (needLocalMafCaseFilter) {

                                                    // The alternate frequency is folded to the minor
                                                    // side: an AF of 0.8 becomes 0.2, and an AF of
                                                    // exactly 0.5 stays 0.5.
                                                    float variantMafCase = CASE_COUNT_AF > 0.5 ? (1 - CASE_COUNT_AF) : CASE_COUNT_AF;
                                                    if (!localMafCutCase.contains(variantMafCase, true)) {
                                                        return false;
                                                    }

                                                    countMafCase.increment();
                                                }
                                            }

                                            if (!controlIDsInPed.isEmpty()) {
                                                ICounter controlGenotypeCounter = genotypes.subGenotypes(controlIDsInPed).counter();

                                                CONTROL_COUNT_AA = controlGenotypeCounter.count(Genotype.of(0, 0));
                                                CONTROL_COUNT_AB = controlGenotypeCounter.count(Genotype.of(0, 1)) + controlGenotypeCounter.count(Genotype.of(1, 0));
                                                CONTROL_COUNT_BB = controlGenotypeCounter.count(Genotype.of(1, 1));

                                                CONTROL_COUNT_AC = controlGenotypeCounter.getAC(1);
                                                CONTROL_COUNT_AN = controlGenotypeCounter.getAN();
                                                CONTROL_COUNT_AF = CONTROL_COUNT_AN == 0 ? 0 : ((float) CONTROL_COUNT_AC / CONTROL_COUNT_AN);

                                                if (needNonMissingRateControlFilter) {
                                                    // The control observed rate is called alleles over
                                                    // twice the number of controls. For example, AN 76
                                                    // with 40 controls gives 76 / 80 = 0.95.
                                                    float variantObsRateControl = controlSubjectsSize == 0 ? 0 : (float) (CONTROL_COUNT_AN) / (controlSubjectsSize * 2);
                                                    if (variantObsRateControl < nonMissingRateControl) {
                                                        countObsControlFail.increment();
                                                        return false;
                                                    }
                                                }

                                                if (needLocalAltControlFilter) {
                                                    if (!localAltCutControl.contains(CONTROL_COUNT_AF, true)) {
                                                        return false;
                                                    }

                                                    countAltControl.increment();
                                                }

                                                if (needLocalMafControlFilter) {
                                                    float variantMafControl = CONTROL_COUNT_AF > 0.5 ? (1 - CONTROL_COUNT_AF) : CONTROL_COUNT_AF;
                                                    if (!localMafCutControl.contains(variantMafControl, true)) {
                                                        return false;
                                                    }

                                                    countMafControl.increment();
                                                }

                                                // Sits inside the control block, so it runs only
                                                // once control counts exist. Cases must be present
                                                // for it to be enabled. For example, a case AF of
                                                // 0.10, a control AF of 0.04 and a ratio of 2 give
                                                // 0.10 >= 0.08, so the record is kept.
                                                if (needAltRatioFilter) {
                                                    if (!(CASE_COUNT_AF >= minAltRatio * CONTROL_COUNT_AF)) {
                                                        return false;
                                                    }

                                                    countAltRatio.increment();
                                                }

                                                // Compares minor allele frequencies. For example, a
                                                // case AF of 0.9 folds to 0.1 and a control AF of
                                                // 0.02 stays 0.02; with a ratio of 3, 0.1 >= 0.06
                                                // keeps the record.
                                                if (needMafRatioFilter) {
                                                    float variantMafCase = CASE_COUNT_AF > 0.5 ? (1 - CASE_COUNT_AF) : CASE_COUNT_AF;
                                                    float variantMafControl = CONTROL_COUNT_AF > 0.5 ? (1 - CONTROL_COUNT_AF) : CONTROL_COUNT_AF;
                                                    if (!(variantMafCase >= variantMafControl * minMafRatio)) {
                                                        return false;
                                                    }

                                                    countMafRatio.increment();
                                                }
                                            }

                                            int OTHER_COUNT_AA = 0;
                                            int OTHER_COUNT_AB = 0;
                                            int OTHER_COUNT_BB = 0;

                                            int OTHER_COUNT_AC = 0;
                                            int OTHER_COUNT_AN = 0;

                                            // "Other" subjects are never filtered on their own.
                                            // They only add to the overall totals.
                                            if (haveOthers) {
                                                ICounter otherGenotypeCounter = genotypes.subGenotypes(otherSubIDsInPed).counter();

                                                OTHER_COUNT_AA = otherGenotypeCounter.count(Genotype.of(0, 0));
                                                OTHER_COUNT_AB = otherGenotypeCounter.count(Genotype.of(0, 1)) + otherGenotypeCounter.count(Genotype.of(1, 0));
                                                OTHER_COUNT_BB = otherGenotypeCounter.count(Genotype.of(1, 1));

                                                OTHER_COUNT_AC = otherGenotypeCounter.getAC(1);
                                                OTHER_COUNT_AN = otherGenotypeCounter.getAN();
                                            }


                                            // Overall counts in phenotype mode are the sums of the
                                            // three groups. Groups that are empty or skipped
                                            // contribute their zero defaults.
                                            ALL_COUNT_AA = CASE_COUNT_AA + CONTROL_COUNT_AA + OTHER_COUNT_AA;
                                            ALL_COUNT_AB = CASE_COUNT_AB + CONTROL_COUNT_AB + OTHER_COUNT_AB;
                                            ALL_COUNT_BB = CASE_COUNT_BB + CONTROL_COUNT_BB + OTHER_COUNT_BB;

                                            ALL_COUNT_AC = CASE_COUNT_AC + CONTROL_COUNT_AC + OTHER_COUNT_AC;
                                            ALL_COUNT_AN = CASE_COUNT_AN + CONTROL_COUNT_AN + OTHER_COUNT_AN;
                                        }

                                        // The minimum allele-count check uses the total over all
                                        // mapped subjects and runs before the overall frequency
                                        // filters.
                                        if (ALL_COUNT_AC < minAC) {
                                            countMinAC.increment();
                                            return false;
                                        }

                                        float ALL_COUNT_AF = ALL_COUNT_AN == 0 ? 0 : ((float) ALL_COUNT_AC / ALL_COUNT_AN);

                                        if (needNonMissingRateFilter) {
                                            // Computed in double and then narrowed. For example,
                                            // AN 180 with 100 subjects gives 0.9.
                                            float variantObsRate = (float) ((double) ALL_COUNT_AN / (allSubjectsSize * 2));
                                            if (variantObsRate < nonMissingRate) {
                                                countObsFail.increment();
                                                return false;
                                            }
                                        }

                                        // countAlt and countMaf count records that passed these
                                        // checks, not records that were dropped.
                                        if (needLocalAltFilter) {
                                            if (!localAltCut.contains(ALL_COUNT_AF, true)) {
                                                return false;
                                            }

                                            countAlt.increment();
                                        }

                                        if (needLocalMafFilter) {
                                            float variantMaf = ALL_COUNT_AF > 0.5 ? (1 - ALL_COUNT_AF) : ALL_COUNT_AF;
                                            if (!localMafCut.contains(variantMaf, true)) {
                                                return false;
                                            }

                                            countMaf.increment();
                                        }

                                        // Each HWE test runs only when its group has called
                                        // alleles and at least one alternate allele, so
                                        // monomorphic reference sites are never tested. For
                                        // example, a p value of 1e-7 against a threshold of 1e-6
                                        // drops the record. The group tests run before the overall
                                        // test.
                                        if (needHweCaseFilter && CASE_COUNT_AN > 0 && CASE_COUNT_AC > 0) {
                                            double testHWpCase = HardyWeinbergCalculator.calculate(CASE_COUNT_AA, CASE_COUNT_AB, CASE_COUNT_BB, true);

                                            if (testHWpCase < hweCaseThreshold) {
                                                countHweCaseFail.increment();
                                                return false;
                                            }
                                        }

                                        if (needHweControlFilter && CONTROL_COUNT_AN > 0 && CONTROL_COUNT_AC > 0) {
                                            double testHWpControl = HardyWeinbergCalculator.calculate(CONTROL_COUNT_AA, CONTROL_COUNT_AB, CONTROL_COUNT_BB, true);

                                            if (testHWpControl < hweControlThreshold) {
                                                countHweControlFail.increment();
                                                return false;
                                            }
                                        }

                                        if (needHweFilter && ALL_COUNT_AN > 0 && ALL_COUNT_AC > 0) {
                                            double testHWp = HardyWeinbergCalculator.calculate(ALL_COUNT_AA, ALL_COUNT_AB, ALL_COUNT_BB, true);

                                            if (testHWp < hweThreshold) {
                                                countHweFail.increment();
                                                return false;
                                            }
                                        }

                                        // The count fields are written only on records that pass
                                        // every filter. Missing equals the group size minus the
                                        // three genotype classes; for example, 100 cases with 60,
                                        // 30 and 8 give 2.
                                        if (haveCases) {
                                            v.setProperty(RefHomGtyNum_CASE.fullName(), CASE_COUNT_AA);
                                            v.setProperty(HetGtyNum_CASE.fullName(), CASE_COUNT_AB);
                                            v.setProperty(AltHomGtyNum_CASE.fullName(), CASE_COUNT_BB);
                                            v.setProperty(MissingGtyNum_CASE.fullName(), caseSubjectsSize - CASE_COUNT_AA - CASE_COUNT_AB - CASE_COUNT_BB);
                                        }

                                        if (haveControls) {
                                            v.setProperty(RefHomGtyNum_CONTROL.fullName(), CONTROL_COUNT_AA);
                                            v.setProperty(HetGtyNum_CONTROL.fullName(), CONTROL_COUNT_AB);
                                            v.setProperty(AltHomGtyNum_CONTROL.fullName(), CONTROL_COUNT_BB);
                                            v.setProperty(MissingGtyNum_CONTROL.fullName(), controlSubjectsSize - CONTROL_COUNT_AA - CONTROL_COUNT_AB - CONTROL_COUNT_BB);
                                        }

                                        // The ALL fields are always written, matching the ALL
                                        // field metas that are always added to the output schema.
                                        v.setProperty(RefHomGtyNum_ALL.fullName(), ALL_COUNT_AA);
                                        v.setProperty(HetGtyNum_ALL.fullName(), ALL_COUNT_AB);
                                        v.setProperty(AltHomGtyNum_ALL.fullName(), ALL_COUNT_BB);
                                        v.setProperty(MissingGtyNum_ALL.fullName(), allSubjectsSize - ALL_COUNT_AA - ALL_COUNT_AB - ALL_COUNT_BB);

                                        return true;
                                    });

                            // A site whose split records all fail is dropped the same way as the
                            // earlier checks. Otherwise the output bar advances by the number of
                            // surviving records.
                            if (returns.isEmpty()) {
                                return null;
                            }

                            bar.step(0, returns.size());

                            return returns;
                        }
                    })
                    .setListener(new InputOutputListener<>())
                    .submit(threadNum);

            /**
             * 重新排序CCF文件
             */
            GTBSorter sorter = GTBSorter.setInput(this.outputFile);
            // Liftover moves variants to new coordinates and records are written from several
            // threads, so the file may be out of order. An unordered file is sorted in place and
            // reindexed, while an ordered file only gets an index if it lacks one.
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(this.outputFile, threadNum, true);
                GTBIndexer.setInput(this.outputFile).save(threadNum);
            } else {
                if (new GTBManager(this.outputFile).getIndexer() == null) {
                    GTBIndexer.setInput(this.outputFile).save(threadNum);
                }
            }

            // Closed only after sorting and indexing, so the bar covers the whole regeneration.
            bar.close();

            // Tells later tasks that the base variant set changed, which forces them to regenerate
            // as well.
            context.put("UpdatedBaseVariantSet", true);

            if (needGTY) {
                // After the rename, outputFile no longer exists, and the pass below recreates it
                // from the GTY file. It copies all fields and metadata and replaces the -1
                // placeholder with each record's pointer in the GTY file.
                FileUtils.rename(this.outputFile, this.outputGTYFile);
                context.put("OutputGTYFile", this.outputGTYFile);

                Processor.setInput(
                                new GTBInputOption(
                                        new GTBReaderOption(
                                                new GTBManager(this.outputGTYFile), false, true
                                        )))
                        .setOutput(new GTBOutputOption(this.outputFile), (inputs, output) -> {
                            output.addFields(inputs.fastGet(0).getAllFields());
                            output.addMeta(inputs.fastGet(0).getMeta());
                        })
                        .bridge((variant, gtbInputOption, pointer, outputOption) -> {
                            variant.setProperty("SOURCE@FILE_POINTER", pointer);
                            return new SingletonIterable<>(variant);
                        })
                        .setListener(new InputOutputListener<>())
                        .submit(threadNum);
            }

            // Records the final path so a later run with the same key can reuse this file instead
            // of regenerating it.
            completeTaskResult.setOutputPath(this.outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        } else {
            // Marks that this task produced nothing new, so later tasks may reuse their own cached
            // outputs.
            context.put("UpdatedBaseVariantSet", false);
        }

        // Opened on both paths, so OutputManager always refers to the current output file, whether
        // it was regenerated or reused.
        GTBManager manager = new GTBManager(outputFile);

        String outVFInfo = "";

        if (countSnp.sum() > 0) {
            outVFInfo += "\n  " + countSnp.sum() + " SNP variants are retained.";
        }
        if (countIndel.sum() > 0) {
            outVFInfo += "\n  " + countIndel.sum() + " InDel variants are retained.";
        }

        // Each message is added only when its counter is non-zero, and a counter only changes when
        // its filter was enabled. The option values read in these messages are therefore non-null
        // whenever they are used.
        if (countAlleleNum.sum() > 0) {
            outVFInfo += "\n  " + countAlleleNum.sum() + " variants with alleles numbers beyond the range " + " < " + vcfQualityControlOptions.rangeOfAlleleNum + "% are excluded.";
        }

        if (countMinAC.sum() > 0) {
            outVFInfo += "\n  " + countMinAC.sum() + " variants with the observed non-reference alleles count in the ped-file sample < " + inputsOptions.localAltCount + " are excluded.";
        }

        if (countObsFail.sum() > 0) {
            outVFInfo += "\n  " + countObsFail.sum() + " variants with the observed rate of non-missing genotypes < " + inputsOptions.minObsRate * 100 + "% are excluded.";
        }

        if (countObsCaseFail.sum() > 0) {
            outVFInfo += "\n  " + countObsCaseFail.sum() + " variants in cases with the observed rate of non-missing genotypes < " + inputsOptions.minObsRateCase * 100 + "% are excluded.";
        }

        if (countObsControlFail.sum() > 0) {
            outVFInfo += "\n  " + countObsControlFail.sum() + " variants in controls with the observed rate of non-missing genotypes < " + inputsOptions.minObsRateControl * 100 + "% are excluded.";
        }

        if (countHweFail.sum() > 0) {
            outVFInfo += "\n  " + countHweFail.sum() + " variants with the Hardy-Weinberg test P value < " + inputsOptions.hwe + " are excluded.";
        }

        if (countHweCaseFail.sum() > 0) {
            outVFInfo += "\n  " + countHweCaseFail.sum() + " variants in cases with the Hardy-Weinberg test P value < " + inputsOptions.hweCase + " are excluded.";
        }

        if (countHweControlFail.sum() > 0) {
            outVFInfo += "\n  " + countHweControlFail.sum() + " variants in controls with the Hardy-Weinberg test P value < " + inputsOptions.hweControl + " are excluded.";
        }

        // The interval is printed as its start and end values; a filter using 0.01 to 0.5 prints
        // "0.01-0.5".
        if (countAlt.sum() > 0) {
            FloatInterval values = inputsOptions.localAf;
            outVFInfo += "\n  " + countAlt.sum() + " variants with alternative allele frequency " + values.start() + "-" + values.end() + " are retained.";
        }

        if (countAltCase.sum() > 0) {
            FloatInterval values = inputsOptions.localAfCase;
            outVFInfo += "\n  " + countAltCase.sum() + " variants in cases with alternative allele frequency " + values.start() + "-" + values.end() + " are retained.";
        }

        if (countAltControl.sum() > 0) {
            FloatInterval values = inputsOptions.localAfControl;
            outVFInfo += "\n  " + countAltControl.sum() + " variants in controls with alternative allele frequency " + values.start() + "-" + values.end() + " are retained.";
        }

        if (countMaf.sum() > 0) {
            FloatInterval values = inputsOptions.localMaf;
            outVFInfo += "\n  " + countMaf.sum() + " variants with minor allele frequency " + values.start() + "-" + values.end() + " are retained";
        }

        if (countMafCase.sum() > 0) {
            FloatInterval values = inputsOptions.localMafCase;
            outVFInfo += "\n  " + countMafCase.sum() + " variants in cases with minor allele frequency " + values.start() + "-" + values.end() + " are retained";
        }

        if (countMafControl.sum() > 0) {
            FloatInterval values = inputsOptions.localMafControl;
            outVFInfo += "\n  " + countMafControl.sum() + " variants in controls with minor allele frequency " + values.start() + "-" + values.end() + " are retained";
        }

        if (countAltRatio.sum() > 0) {
            outVFInfo += "\n  " + countAltRatio.sum() + " variants with alternative allele frequency in cases is " + inputsOptions.minCaseControlAfRatio + " times higher than that of in controls are retained";
        }

        if (countMafRatio.sum() > 0) {
            outVFInfo += "\n  " + countMafRatio.sum() + " variants with minor allele frequency in cases is " + inputsOptions.minCaseControlMafRatio + " times higher than that of in controls are retained";
        }

        // When the run was skipped, every counter is zero, so no summary is logged.
        if (!outVFInfo.isEmpty()) {
            SetupApplication.GlobalLogger.info("Variant filtration summaries in {}: {}\n",
                    convertedInputVariantFileSet.finalGTBManager.getFile().getName(), outVFInfo
            );
        }

        // Published for later tasks, which read the filtered annotation base through this manager.
        context.put("OutputManager", manager);

        if (needGTY) {
            context.put("OutputGTYFile", this.outputGTYFile);
        }
    }

    /**
     * Joins every output-affecting setting into a pipe-separated string and hashes it with
     * ITrack.digest. A null option is appended as "null", and an absent phenotype file as ",". The
     * thread count is left out, so changing it alone reuses cached results, while any new filter
     * option must be added here or stale files will be reused.
     */
    private String digest() {
        InputPhenotypeFileSet pedPhenoFileSet = inputsOptions.phenoFileSet;
        StringBuilder sb = new StringBuilder(512);
        sb.append('|').append(pedPhenoFileSet == null ? "," : pedPhenoFileSet.hashCode())
                .append('|').append(inputsOptions.onlySnp).append('|').append(inputsOptions.onlyIndel)
                .append('|').append(inputsOptions.hwe).append('|').append(inputsOptions.hweCase).append('|').append(inputsOptions.hweControl)
                .append('|').append(inputsOptions.minObsRate).append('|').append(inputsOptions.minObsRateCase).append('|').append(inputsOptions.minObsRateControl)
                .append('|').append(inputsOptions.localMaf).append('|').append(inputsOptions.localMafCase).append('|').append(inputsOptions.localMafControl)
                .append('|').append(inputsOptions.localAf).append('|').append(inputsOptions.localAfCase).append('|').append(inputsOptions.localAfControl)
                .append('|').append(inputsOptions.minCaseControlMafRatio).append('|').append(inputsOptions.minCaseControlAfRatio)
                .append('|').append(inputsOptions.outputGtyFormat).append('|').append(vcfQualityControlOptions.rangeOfAlleleNum)
                .append('|').append(inputsOptions.localAltCount).append('|').append(inputsOptions.globalAnnotationGenomeVersion);
        // The returned hash becomes part of the tracker key built in execute.
        return ITrack.digest(sb.toString());
    }
}
