/*
 * Filters the variants of an input GTB file with case/control quality checks and writes the
 * variants that pass to a new GTB file, annotated with genotype counts for each phenotype. execute
 * first asks the global task tracker whether a run with the same input path and options digest
 * already finished, and reuses that output when nothing forces a redo. Otherwise it splits
 * pedigree subjects into cases, controls and others and builds one field group per phenotype. A
 * GTBAnnotator then fetches each variant's genotypes from its source table and applies the
 * filters, and the results go into the shared context.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.PointerDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.listener.AnnotationListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.HardyWeinbergCalculator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.progressbar.MultiProgressBar;
import edu.ixlaza.pmglab.progressbar.TextProgressRenderers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

public class CaseControlSummaryQCTask implements ITask {
    /**
     * Set in the constructor, but execute replaces it with the path the task tracker recorded when
     * one exists, so later steps must read it only after that lookup.
     */
    File outputFile;

    /**
     * The case count fields. Their simple names define the columns of each phenotype's field
     * group, and their full names, prefixed with the phenotype name and "_", form the variant
     * property keys written in annotate.
     */
    final FieldMeta RefHomGtyNum_CASE = FieldMeta.of("GTYSUM@RefHomGtyNum_CASE", FieldType.varInt32);
    final FieldMeta HetGtyNum_CASE = FieldMeta.of("GTYSUM@HetGtyNum_CASE", FieldType.varInt32);
    final FieldMeta AltHomGtyNum_CASE = FieldMeta.of("GTYSUM@AltHomGtyNum_CASE", FieldType.varInt32);
    final FieldMeta MissingGtyNum_CASE = FieldMeta.of("GTYSUM@MissingGtyNum_CASE", FieldType.varInt32);

    /**
     * Control counterparts of the case fields, added to a group only when the phenotype has at
     * least one control.
     */
    final FieldMeta RefHomGtyNum_CONTROL = FieldMeta.of("GTYSUM@RefHomGtyNum_CONTROL", FieldType.varInt32);
    final FieldMeta HetGtyNum_CONTROL = FieldMeta.of("GTYSUM@HetGtyNum_CONTROL", FieldType.varInt32);
    final FieldMeta AltHomGtyNum_CONTROL = FieldMeta.of("GTYSUM@AltHomGtyNum_CONTROL", FieldType.varInt32);
    final FieldMeta MissingGtyNum_CONTROL = FieldMeta.of("GTYSUM@MissingGtyNum_CONTROL", FieldType.varInt32);

    GTBManager inputManager;
    GeneralIOOptions inputsOptions;

    /**
     * With makeDir set, output goes into a subdirectory named after this class's simple name;
     * otherwise the annotation file is placed directly in outputDir.
     */
    public CaseControlSummaryQCTask(GTBManager inputManager, GeneralIOOptions inputsOptions, File outputDir, boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.inputManager = inputManager;
        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationFileName()));
        this.inputsOptions = inputsOptions;
    }

    @Override
    public void execute(Status status,
                        Context context) throws Exception {
        // A null value, such as when no earlier task set the flag, counts as "not rebuilt".
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) updatedVariantSet = false;

        String[] phenotypeNames = GlobalPedIndividuals.getPhenotypeNames();
        // Work is redone when the output file is missing, the base variant set was rebuilt, or the
        // tracker has no record of a finished run with the same input path and options digest. A
        // recorded path replaces the default output location.
        boolean needRedo = !outputFile.exists();
        // The digest covers the phenotype names and all filter options, so changing any of them
        // makes the tracker lookup fail and forces a redo.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), inputManager.getFile().getPath(), digest(phenotypeNames));
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> outputFile = file);
        needRedo = needRedo || !outputPathOpt.isPresent() || updatedVariantSet;

        // The tallies are LongAdders because annotate runs inside the annotator with threadNum
        // threads, so increments may come from several threads at once. Tallies whose names end in
        // Fail count rejections, and the others count passes. When no redo happens they all stay
        // zero, so no summary is logged.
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
            // Indexed by pedigree position, where -1 marks a pedigree subject that has no
            // genotypes in the input and so is left out of every group.
            IntList gtbIDofPedSubs = (IntList) context.cast("gtbIDofPedSubs");
            int threadNum = inputsOptions.threads;
            // One list per phenotype. Each list holds pedigree positions, not GTB columns, and
            // annotate relies on this after reordering genotypes into pedigree order.
            IntList[] caseIDsInPed = new IntList[phenotypeNames.length];
            IntList[] controlIDsInPed = new IntList[phenotypeNames.length];
            IntList[] otherSubIDsInPed = new IntList[phenotypeNames.length];

            boolean[] haveCases = new boolean[phenotypeNames.length];
            boolean[] haveControls = new boolean[phenotypeNames.length];
            // Collects one field group per phenotype that has at least one case or control;
            // phenotypes without either add no columns.
            FieldGroupMetas fieldsAll = new FieldGroupMetas();

            for (int phenotypeIndex = 0; phenotypeIndex < phenotypeNames.length; phenotypeIndex++) {
                boolean isBinaryPhenotype = GlobalPedIndividuals.isBinaryPhenotypes(phenotypeIndex);
                caseIDsInPed[phenotypeIndex] = new IntList();
                controlIDsInPed[phenotypeIndex] = new IntList();
                otherSubIDsInPed[phenotypeIndex] = new IntList();

                int subjectNum = gtbIDofPedSubs.size();
                // Only binary phenotypes fill the lists. The value is truncated to int, so 0 means
                // control, 1 means case (1.7 also becomes 1), and any other value is filed as
                // other. A non-binary phenotype leaves all three lists empty.
                for (int i = 0; i < subjectNum; i++) {
                    if (gtbIDofPedSubs.fastGet(i) != -1) {
                        double[] phenotypes = (double[]) GlobalPedIndividuals.get(i, "phenotype");
                        double phenotype = phenotypes[phenotypeIndex];
                        if (isBinaryPhenotype) {
                            switch ((int) phenotype) {
                                case 0:
                                    controlIDsInPed[phenotypeIndex].add(i);
                                    break;
                                case 1:
                                    caseIDsInPed[phenotypeIndex].add(i);
                                    break;
                                default:
                                    otherSubIDsInPed[phenotypeIndex].add(i);
                            }
                        }
                    }
                }
                int allSubjectsSize = caseIDsInPed[phenotypeIndex].size() + controlIDsInPed[phenotypeIndex].size() + otherSubIDsInPed[phenotypeIndex].size();
                SetupApplication.GlobalLogger.info("{} subjects ({} cases, {} controls and {} others) have genotypes for analysis.",
                        allSubjectsSize,
                        caseIDsInPed[phenotypeIndex].size(), controlIDsInPed[phenotypeIndex].size(), otherSubIDsInPed[phenotypeIndex].size());

                // Skips the fields for this phenotype only; later phenotypes are still processed,
                // and annotate checks haveCases and haveControls per phenotype.
                if (caseIDsInPed[phenotypeIndex].isEmpty() && controlIDsInPed[phenotypeIndex].isEmpty()) {
                    SetupApplication.GlobalLogger.info("No case/control subjects found. Skipping case/control specific QC.");
                    context.put("AnnotationBaseVariantSet", inputManager.getFile().getPath());
                } else {
                    int caseSubjectsSize = caseIDsInPed[phenotypeIndex].size();
                    int controlSubjectsSize = controlIDsInPed[phenotypeIndex].size();
                    haveCases[phenotypeIndex] = caseSubjectsSize > 0;
                    haveControls[phenotypeIndex] = controlSubjectsSize > 0;

                    // The group gets the case columns, the control columns, or both, matching what
                    // annotate writes for this phenotype.
                    String groupName = phenotypeNames[phenotypeIndex] + "_GTYSUM";
                    FieldGroupMeta fields = new FieldGroupMeta(groupName);
                    if (haveCases[phenotypeIndex]) {
                        fields.addField(RefHomGtyNum_CASE.simpleName(), FieldType.varInt32);
                        fields.addField(HetGtyNum_CASE.simpleName(), FieldType.varInt32);
                        fields.addField(AltHomGtyNum_CASE.simpleName(), FieldType.varInt32);
                        fields.addField(MissingGtyNum_CASE.simpleName(), FieldType.varInt32);

                    }
                    if (haveControls[phenotypeIndex]) {
                        fields.addField(RefHomGtyNum_CONTROL.simpleName(), FieldType.varInt32);
                        fields.addField(HetGtyNum_CONTROL.simpleName(), FieldType.varInt32);
                        fields.addField(AltHomGtyNum_CONTROL.simpleName(), FieldType.varInt32);
                        fields.addField(MissingGtyNum_CONTROL.simpleName(), FieldType.varInt32);
                    }
                    fieldsAll.addFields(fields);
                }
            }

            // Each filter is active only when its option is non-null. The fallback values of 0 or
            // null are never read, because every use is guarded by the matching need flag.
            boolean needHweCaseFilter = inputsOptions.hweCase != null;
            double hweCaseThreshold = needHweCaseFilter ? inputsOptions.hweCase : 0;
            boolean needNonMissingRateCaseFilter = inputsOptions.minObsRateCase != null;
            float nonMissingRateCase = needNonMissingRateCaseFilter ? inputsOptions.minObsRateCase : 0;
            boolean needLocalMafCaseFilter = inputsOptions.localMafCase != null;
            FloatInterval localMafCutCase = (needLocalMafCaseFilter ? inputsOptions.localMafCase : null);
            boolean needLocalAltCaseFilter = inputsOptions.localAfCase != null;
            FloatInterval localAltCutCase = (needLocalAltCaseFilter ? inputsOptions.localAfCase : null);
            boolean needHweControlFilter = inputsOptions.hweControl != null;
            double hweControlThreshold = needHweControlFilter ? inputsOptions.hweControl : 0;
            boolean needNonMissingRateControlFilter = inputsOptions.minObsRateControl != null;
            float nonMissingRateControl = needNonMissingRateControlFilter ? inputsOptions.minObsRateControl : 0;
            boolean needLocalMafControlFilter = inputsOptions.localMafControl != null;
            FloatInterval localMafCutControl = (needLocalMafControlFilter ? inputsOptions.localMafControl : null);
            boolean needLocalAltControlFilter = inputsOptions.localAfControl != null;
            FloatInterval localAltCutControl = (needLocalAltControlFilter ? inputsOptions.localAfControl : null);
            boolean needMafRatioFilter = inputsOptions.minCaseControlMafRatio != null;
            float minMafRatio = needMafRatioFilter ? inputsOptions.minCaseControlMafRatio : 0;
            boolean needAltRatioFilter = inputsOptions.minCaseControlAfRatio != null;
            float minAltRatio = needAltRatioFilter ? inputsOptions.minCaseControlAfRatio : 0;

            // Only step(0, 1) is called, once for each variant that passes every filter, so the
            // first counter shows kept variants.
            MultiProgressBar bar = new MultiProgressBar.Builder().setRenderers(new TextProgressRenderers().add("Input", "variants").add("Output", "variants")).build();

            // Each distinct SOURCE@FILE_ID value in the input metadata names a base table; each
            // one is opened below so that variants can be resolved back to their genotypes.
            Set<String> filePathIDs = inputManager.getMeta().get("SOURCE@FILE_ID").apply(meta -> (String) meta.getValue()).toSet();
            GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true)).setOutput(outputFile).addMeta(inputManager.getMeta()).addDatabase(
                    new PointerDatabase<Variant>() {
                        // the column of each pedigree subject in each base table (-1 when absent)
                        final Map<String, IntList> pedColumns = new HashMap<>();

                        {
                            // add all base tables
                            for (String filePath : filePathIDs) {
                                GTBManager gtbManager = new GTBManager(filePath);
                                addTable(filePath, new GTBReaderOption(gtbManager, true, false));
                                // For every pedigree individual, this stores the column of that
                                // individual's UID in this table. Applying the map with
                                // subGenotypes yields genotypes in pedigree order.
                                pedColumns.put(filePath, GlobalPedIndividuals.getIndividuals().getUIDs().findIndicesIn(gtbManager.getIndividuals()));
                            }
                        }

                        @Override
                        public Object getSource(Variant variant) {
                            return variant.getProperty("SOURCE@FILE_ID");
                        }

                        @Override
                        public long getPointer(Variant variant) {
                            return (long) variant.getProperty("SOURCE@FILE_POINTER");
                        }

                        @Override
                        public IFieldCollection getAllFields() {
                            return fieldsAll;
                        }

                        // Reach a single record from the base table
                        @Override
                        public boolean annotate(List<BoxRecord> databaseRecords,
                                                long pointer,
                                                Variant variant) {

                            // A variant with no matching base record is rejected without being
                            // counted in any tally.
                            if (databaseRecords == null || databaseRecords.isEmpty()) return false;
                            BoxRecord databaseRecord = databaseRecords.get(0);

                            // Genotypes come from the base table referenced by the variant's
                            // source file ID and pointer. They do not come from the input variant
                            // itself. Subject indices in the case and control lists are positions
                            // in the pedigree list, so the genotypes are first put in pedigree
                            // order (a base table may be the input GTB in its own sample order).
                            IGenotypes genotypes = IGenotypes.load((Bytes) databaseRecord.get(null, "GT")).subGenotypes(pedColumns.get(getSource(variant)));

                            // Every phenotype must pass. The first failing check in any phenotype
                            // returns false and rejects the whole variant, so property values
                            // already set for earlier phenotypes do not matter.
                            for (int phenotypeIndex = 0; phenotypeIndex < phenotypeNames.length; phenotypeIndex++) {

                                int CASE_COUNT_AA = 0;
                                int CASE_COUNT_AB = 0;
                                int CASE_COUNT_BB = 0;
                                int CASE_COUNT_AC = 0;
                                int CASE_COUNT_AN = 0;
                                float CASE_COUNT_AF = 0;
                                int CONTROL_COUNT_AA = 0;
                                int CONTROL_COUNT_AB = 0;
                                int CONTROL_COUNT_BB = 0;
                                int CONTROL_COUNT_AC = 0;
                                int CONTROL_COUNT_AN = 0;
                                float CONTROL_COUNT_AF = 0;

                                int caseSubjectsSize = 0;
                                int controlSubjectsSize = 0;

                                // HWE, minObsRate and local AF check in cases
                                if (haveCases[phenotypeIndex]) {
                                    // AA counts only 0/0, AB counts 0/1 and 1/0, and BB counts
                                    // 1/1. AC is the count of allele 1, and AF = AC/AN, set to 0
                                    // when AN is 0 so the later checks never divide by zero.
                                    ICounter caseGenotypeCounter = genotypes.subGenotypes(caseIDsInPed[phenotypeIndex]).counter();

                                    CASE_COUNT_AA = caseGenotypeCounter.count(Genotype.of(0, 0));
                                    CASE_COUNT_AB = caseGenotypeCounter.count(Genotype.of(0, 1)) + caseGenotypeCounter.count(Genotype.of(1, 0));
                                    CASE_COUNT_BB = caseGenotypeCounter.count(Genotype.of(1, 1));
                                    CASE_COUNT_AC = caseGenotypeCounter.getAC(1);
                                    CASE_COUNT_AN = caseGenotypeCounter.getAN();
                                    CASE_COUNT_AF = CASE_COUNT_AN == 0 ? 0 : (float) CASE_COUNT_AC / CASE_COUNT_AN;
                                    caseSubjectsSize = caseIDsInPed[phenotypeIndex].size();

                                    // The case call rate is 1 minus the share of subjects called
                                    // -1/-1. For example, 8 missing calls out of 100 cases gives
                                    // 0.92, which fails a minimum of 0.95.
                                    if (needNonMissingRateCaseFilter && (1 - (float) caseGenotypeCounter.count(Genotype.of(-1, -1)) / caseSubjectsSize) < nonMissingRateCase) {
                                        countObsCaseFail.increment();
                                        return false;
                                    }
                                    // An AF outside the interval rejects the variant without a
                                    // tally; countAltCase counts only passes.
                                    if (needLocalAltCaseFilter && !localAltCutCase.contains(CASE_COUNT_AF, true)) return false;
                                    if (needLocalAltCaseFilter) countAltCase.increment();
                                    if (needLocalMafCaseFilter) {
                                        // Folds AF onto the minor allele: an AF of 0.7 is tested
                                        // as a MAF of 0.3.
                                        float maf = CASE_COUNT_AF > 0.5 ? 1 - CASE_COUNT_AF : CASE_COUNT_AF;
                                        if (!localMafCutCase.contains(maf, true)) return false;
                                        countMafCase.increment();
                                    }
                                    if (needHweCaseFilter) {
                                        // The test runs only when allele 1 is present. A
                                        // monomorphic reference site (AC = 0) or a site with no
                                        // calls always passes. A p-value below the threshold
                                        // rejects the variant.
                                        if (CASE_COUNT_AN > 0 && CASE_COUNT_AC > 0 && HardyWeinbergCalculator.calculate(CASE_COUNT_AA, CASE_COUNT_AB, CASE_COUNT_BB, true) < hweCaseThreshold) {
                                            countHweCaseFail.increment();
                                            return false;
                                        }
                                    }
                                }

                                // HWE, minObsRate and local AF check in controls
                                if (haveControls[phenotypeIndex]) {
                                    ICounter controlGenotypeCounter = genotypes.subGenotypes(controlIDsInPed[phenotypeIndex]).counter();
                                    CONTROL_COUNT_AA = controlGenotypeCounter.count(Genotype.of(0, 0));
                                    CONTROL_COUNT_AB = controlGenotypeCounter.count(Genotype.of(0, 1)) + controlGenotypeCounter.count(Genotype.of(1, 0));
                                    CONTROL_COUNT_BB = controlGenotypeCounter.count(Genotype.of(1, 1));
                                    CONTROL_COUNT_AC = controlGenotypeCounter.getAC(1);
                                    CONTROL_COUNT_AN = controlGenotypeCounter.getAN();
                                    CONTROL_COUNT_AF = CONTROL_COUNT_AN == 0 ? 0 : (float) CONTROL_COUNT_AC / CONTROL_COUNT_AN;
                                    controlSubjectsSize = controlIDsInPed[phenotypeIndex].size();

                                    // The control call rate is called alleles over twice the
                                    // subject count. For example, AN = 184 for 100 controls gives
                                    // 0.92.
                                    if (needNonMissingRateControlFilter && CONTROL_COUNT_AN / (float) (controlSubjectsSize * 2) < nonMissingRateControl) {
                                        countObsControlFail.increment();
                                        return false;
                                    }
                                    // Same interval, MAF and HWE steps as for cases, applied with
                                    // the control options and tallies.
                                    if (needLocalAltControlFilter && !localAltCutControl.contains(CONTROL_COUNT_AF, true)) return false;
                                    if (needLocalAltControlFilter) countAltControl.increment();
                                    if (needLocalMafControlFilter) {
                                        float maf = CONTROL_COUNT_AF > 0.5 ? 1 - CONTROL_COUNT_AF : CONTROL_COUNT_AF;
                                        if (!localMafCutControl.contains(maf, true)) return false;
                                        countMafControl.increment();
                                    }
                                    if (needHweControlFilter) {
                                        if (CONTROL_COUNT_AN > 0 && CONTROL_COUNT_AC > 0 && HardyWeinbergCalculator.calculate(CONTROL_COUNT_AA, CONTROL_COUNT_AB, CONTROL_COUNT_BB, true) < hweControlThreshold) {
                                            countHweControlFail.increment();
                                            return false;
                                        }
                                    }
                                }

                                // The ratio filters need both groups. With a ratio of 2 and a
                                // control AF of 0.01, the case AF must be at least 0.02; a control
                                // AF of 0 lets any case AF pass.
                                if (haveCases[phenotypeIndex] && haveControls[phenotypeIndex]) {
                                    if (needAltRatioFilter) {
                                        if (!(CASE_COUNT_AF >= CONTROL_COUNT_AF * minAltRatio)) return false;
                                        countAltRatio.increment();
                                    }
                                    if (needMafRatioFilter) {
                                        // Both frequencies are folded to minor allele frequencies
                                        // before comparison, so a case AF of 0.8 and a control AF
                                        // of 0.1 are compared as 0.2 against 0.1.
                                        float caseMaf = CASE_COUNT_AF > 0.5 ? 1 - CASE_COUNT_AF : CASE_COUNT_AF;
                                        float controlMaf = CONTROL_COUNT_AF > 0.5 ? 1 - CONTROL_COUNT_AF : CONTROL_COUNT_AF;
                                        if (!(caseMaf >= controlMaf * minMafRatio)) return false;
                                        countMafRatio.increment();
                                    }
                                }

                                if (haveCases[phenotypeIndex]) {
                                    // Property keys are the phenotype name, "_", and the field's
                                    // full name, and they must line up with the columns declared
                                    // in the field group for this phenotype.
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + RefHomGtyNum_CASE.fullName(), CASE_COUNT_AA);
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + HetGtyNum_CASE.fullName(), CASE_COUNT_AB);
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + AltHomGtyNum_CASE.fullName(), CASE_COUNT_BB);
                                    // Missing is derived rather than counted. For example, 10
                                    // cases with 6 AA, 2 AB and 1 BB give 1 missing. Any genotype
                                    // other than those three, such as one carrying another allele,
                                    // also falls into this count.
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + MissingGtyNum_CASE.fullName(), caseSubjectsSize - CASE_COUNT_AA - CASE_COUNT_AB - CASE_COUNT_BB);
                                }
                                if (haveControls[phenotypeIndex]) {
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + RefHomGtyNum_CONTROL.fullName(), CONTROL_COUNT_AA);
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + HetGtyNum_CONTROL.fullName(), CONTROL_COUNT_AB);
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + AltHomGtyNum_CONTROL.fullName(), CONTROL_COUNT_BB);
                                    variant.setProperty(phenotypeNames[phenotypeIndex] + "_" + MissingGtyNum_CONTROL.fullName(), controlSubjectsSize - CONTROL_COUNT_AA - CONTROL_COUNT_AB - CONTROL_COUNT_BB);
                                }
                            }
                            // Reached only after every phenotype passed, so returning true keeps
                            // the variant with its new properties.
                            bar.step(0, 1);
                            return true;
                        }
                    }
            ).setListener(new AnnotationListener<>());

            // Runs the annotation over all input variants and writes the output file. The bar is
            // closed and the result recorded only after it returns, so the tracker never records a
            // run that did not finish.
            annotator.submit(threadNum);
            bar.close();
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

            // Tells later tasks that the base variant set changed, which forces their own redo
            // through the check at the top of their execute methods.
            context.put("UpdatedBaseVariantSet", true);
        } else context.put("UpdatedBaseVariantSet", false);

        // Set on both paths, so later tasks get either the new file or the reused tracked file.
        context.put("AnnotationBaseVariantSet", outputFile);

        // Opened in every case, so a reused output still reports its variant count and is handed
        // on through the context.
        GTBManager manager = new GTBManager(outputFile);

        StringBuilder outVFInfoBuilder = new StringBuilder();
        if (countObsCaseFail.sum() > 0) {
            // A stored fraction is shown as a percentage: 0.95 prints as 95.0%.
            outVFInfoBuilder.append("\n  ").append(countObsCaseFail.sum()).append(" variants in cases with call rate < ").append(inputsOptions.minObsRateCase * 100).append("% are excluded.");
        }
        if (countObsControlFail.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countObsControlFail.sum()).append(" variants in controls with call rate < ").append(inputsOptions.minObsRateControl * 100).append("% are excluded.");
        }
        if (countHweCaseFail.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countHweCaseFail.sum()).append(" variants in cases with Hardy-Weinberg test P < ").append(inputsOptions.hweCase).append(" are excluded.");
        }
        if (countHweControlFail.sum() > 0) {
            outVFInfoBuilder.append("\n  ").append(countHweControlFail.sum()).append(" variants in controls with Hardy-Weinberg test P < ").append(inputsOptions.hweControl).append(" are excluded.");
        }
        String outVFInfo = outVFInfoBuilder.toString();
        if (!outVFInfo.isEmpty()) {
            SetupApplication.GlobalLogger.info("Case/Control specific filtration summaries for {}: {}", inputManager.getFile().getName(), outVFInfo);
        }
        SetupApplication.GlobalLogger.info("{} variants passed all filters and are stored in {}.", manager.numOfVariants(), manager.getFile().getPath());

        context.put("OutputManager", manager);
    }

    /**
     * Joins the phenotype names and the ten filter options with '|' before hashing, so an unset
     * option prints as null and is still told apart from a set one. The thread count is left out,
     * so changing it alone does not trigger a redo.
     */
    private String digest(String[] phenotypeName) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(Arrays.toString(phenotypeName));
        sb.append('|').append(inputsOptions.hweCase).append('|').append(inputsOptions.hweControl).append('|').append(inputsOptions.minObsRateCase).append('|').append(inputsOptions.minObsRateControl)
                .append('|').append(inputsOptions.localMafCase).append('|').append(inputsOptions.localMafControl).append('|').append(inputsOptions.localAfCase).append('|').append(inputsOptions.localAfControl)
                .append('|').append(inputsOptions.minCaseControlMafRatio).append('|').append(inputsOptions.minCaseControlAfRatio);
        return ITrack.digest(sb.toString());
    }
}
