/*
 * Counts, for each variant of the annotation base, how many alternative alleles the cases and the
 * controls carry and which subjects carry them, and writes these as four new properties into a new
 * annotation file. execute first splits the ped subjects into cases and controls by the first
 * phenotype. It then asks the task tracker for an output with the same input digest, and runs
 * GTBAnnotator only when there is none or an earlier task rewrote the base set. That run uses a
 * PointerDatabase that looks up each variant's genotypes in its source file by pointer.
 * MAF-derived inputs that carry tumour summary fields skip all of this. Finally the context gets
 * the field names and subject counts, and optionally the variance of theta from a second pass over
 * the output.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.PointerDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.listener.AnnotationListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Records, for each variant of the annotation base, the carriers of its alternative allele: the
 * number of alternative alleles and the subjects (their indexes among the subjects of the ped file,
 * or of the genotype file without one) among the cases and among the controls. The cases and
 * controls are the subjects with the first phenotype 1 and 0 when it is binary; otherwise every
 * subject is a case. For MAF inputs, whose tumour samples are cases, the tumour summary fields
 * written by ConvertMAF2GTBTask are used as they are.
 * <p>
 * The context gets the names of the fields (CaseMutationCount, CaseMutationCountSubID,
 * ControlMutationCount, ControlMutationCountSubID), the numbers of cases and controls
 * (CaseSubjectNum, ControlSubjectNum) and, when allele frequencies are adjusted, the variance of
 * the difference between the log odds ratios against the controls and against the mixture of
 * controls and the reference population (ThetaVariance), which AdjustPopulationAlleleFreqTask
 * uses to weigh the two.
 */
public class AppendMutationSubjectIDTask implements ITask {
    /**
     * Each field name is GROUP@simple name and must match the group and simple names declared in
     * execute's FieldGroupMeta, or the properties set in annotate will not line up with the
     * declared fields.
     */
    static final String GROUP = "CARRIER";
    static final String CASE_COUNT = GROUP + "@CaseMutationCount";
    static final String CASE_SUBJECTS = GROUP + "@CaseMutationSubID";
    static final String CONTROL_COUNT = GROUP + "@ControlMutationCount";
    static final String CONTROL_SUBJECTS = GROUP + "@ControlMutationSubID";

    final GeneralIOOptions generalIOOptions;
    /**
     * Not final, because execute replaces it with the path the task tracker recorded for an
     * earlier identical run.
     */
    File outputFile;
    final boolean adjustAF;
    /**
     * The shorter constructor passes null here; theta then returns NaN for every variant, so the
     * list of thetas stays empty and ThetaVariance is 0.
     */
    final List<String> freqFields;

    public AppendMutationSubjectIDTask(GeneralIOOptions generalIOOptions, File outputDir, boolean makeDir) {
        this(generalIOOptions, outputDir, makeDir, false, null);
    }

    /**
     * @param adjustAF   whether ThetaVariance is estimated for the adjustment of allele frequencies
     * @param freqFields the allele frequency fields of the reference population
     */
    public AppendMutationSubjectIDTask(GeneralIOOptions generalIOOptions, File outputDir, boolean makeDir, boolean adjustAF, List<String> freqFields) {
        if (makeDir) {
            // With makeDir the file goes into a subdirectory named AppendMutationSubjectIDTask
            // under outputDir, created if absent.
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.generalIOOptions = generalIOOptions;
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.adjustAF = adjustAF;
        this.freqFields = freqFields;
    }

    @Override
    public void execute(Status status, Context context) throws Exception {
        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        // A missing flag is read as false, meaning no earlier task rewrote the base set.
        if (updatedVariantSet == null) updatedVariantSet = false;
        GTBManager inputManager = new GTBManager(inputFile);

        // A base that already holds tumour allele counts needs no annotation pass and no tracker
        // check; the input file is handed on unchanged.
        if (inputManager.containsField(ConvertMAF2GTBTask.TUMOR_ALLELE_COUNT)) {
            appendTumorSamples(inputManager, context);
            return;
        }

        // cases and controls by the first phenotype
        IntList gtbIDofPedSubs = context.cast("gtbIDofPedSubs");
        IntList caseIDs = new IntList();
        IntList controlIDs = new IntList();
        // Only the first phenotype decides case or control status, and its binary test is made
        // once for all subjects.
        boolean binary = GlobalPedIndividuals.isBinaryPhenotypes(0);
        for (int i = 0; i < GlobalPedIndividuals.size(); i++) {
            // A value of -1 marks a ped subject with no genotype column. Otherwise the ped index i
            // is stored, and count uses it both to index the genotypes and as the subject label.
            if (gtbIDofPedSubs != null && gtbIDofPedSubs.fastGet(i) == -1) continue;
            // With a non-binary phenotype, phenotypes stays null and every remaining subject is a
            // case. With a binary one, the int cast truncates, so 0.7 is a control, and any value
            // other than 0 or 1, such as -9, puts the subject in neither list.
            double[] phenotypes = binary ? GlobalPedIndividuals.get(i, "phenotype") : null;
            if (phenotypes != null && (int) phenotypes[0] == 0) {
                controlIDs.add(i);
            } else if (phenotypes == null || (int) phenotypes[0] == 1) {
                caseIDs.add(i);
            }
        }
        int caseNum = caseIDs.size();
        int controlNum = controlIDs.size();
        SetupApplication.GlobalLogger.info("Mutations are counted in {} cases and {} controls.", caseNum, controlNum);

        // The key joins the input file's MD5 with a digest of both ID lists and the theta
        // settings, so a change in any of them finds no recorded output and forces a rerun.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), Utility.MD5File(inputFile),
                ITrack.digest(caseIDs + "|" + controlIDs + "|" + adjustAF + "|" + freqFields));
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // A recorded run's output path replaces the default one, whether or not that file still
        // exists; the next line checks that.
        outputPathOpt.ifPresent(file -> this.outputFile = file);

        // Rerun when an earlier task rewrote the base set, when nothing is recorded, or when the
        // recorded file is gone.
        boolean redo = updatedVariantSet || !outputPathOpt.isPresent() || !this.outputFile.exists();
        if (redo) {
            // Each distinct source file named in the SOURCE@FILE_ID meta becomes one table of the
            // pointer database, keyed by that path.
            Set<String> filePathIDs = inputManager.getMeta().get("SOURCE@FILE_ID").apply(meta -> (String) meta.getValue()).toSet();
            FieldGroupMeta fields = new FieldGroupMeta(GROUP)
                    .addField("CaseMutationCount", FieldType.varInt32)
                    .addField("CaseMutationSubID", FieldType.stringArray)
                    .addField("ControlMutationCount", FieldType.varInt32)
                    .addField("ControlMutationSubID", FieldType.stringArray)
                    .asUnmodifiable();

            // The database finds each base variant's record in its source file through the
            // SOURCE@FILE_ID and SOURCE@FILE_POINTER properties, and fills the CARRIER group from
            // that record's genotypes.
            PointerDatabase<Variant> database = new PointerDatabase<Variant>() {
                {
                    for (String filePath : filePathIDs) {
                        addTable(filePath, new GTBReaderOption(new GTBManager(filePath), true, false));
                    }
                }

                @Override
                public Object getSource(Variant variant) {
                    return variant.getProperty("SOURCE@FILE_ID");
                }

                @Override
                public long getPointer(Variant variant) {
                    // A variant without SOURCE@FILE_POINTER makes this unboxing throw a
                    // NullPointerException.
                    return (long) variant.getProperty("SOURCE@FILE_POINTER");
                }

                @Override
                public IFieldCollection getAllFields() {
                    return fields;
                }

                @Override
                public boolean annotate(List<BoxRecord> records, long pointer, Variant variant) {
                    // A variant with no source record still gets all four properties, as zero
                    // counts and empty arrays, so every output record has the group filled.
                    int caseCount = 0, controlCount = 0;
                    StringArray caseSubjects = new StringArray(0), controlSubjects = new StringArray(0);
                    if (records != null && !records.isEmpty()) {
                        // Only the first record's GT column is read, even when several records
                        // match.
                        IGenotypes genotypes = IGenotypes.load((Bytes) records.fastGet(0).get(null, "GT"));
                        List<String> carriers = new List<>();
                        caseCount = count(genotypes, caseIDs, carriers);
                        caseSubjects = new StringArray(carriers.toArray(new String[0]));
                        // The carrier list is reused for the control pass, so it is cleared after
                        // its contents have been turned into caseSubjects.
                        carriers.clear();
                        controlCount = count(genotypes, controlIDs, carriers);
                        controlSubjects = new StringArray(carriers.toArray(new String[0]));
                    }
                    variant.setProperty(CASE_COUNT, caseCount);
                    variant.setProperty(CASE_SUBJECTS, caseSubjects);
                    variant.setProperty(CONTROL_COUNT, controlCount);
                    variant.setProperty(CONTROL_SUBJECTS, controlSubjects);
                    return true;
                }
            };

            // The base file is read as input and its meta is kept; append writes each variant with
            // the CARRIER group added to outputFile, using generalIOOptions.threads threads.
            GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true))
                    .setOutput(this.outputFile)
                    .addMeta(inputManager.getMeta())
                    .addDatabase(database)
                    .setListener(new AnnotationListener<>())
                    .append(generalIOOptions.threads);

            // Completion is recorded only after append returns, so an interrupted run leaves no
            // tracker entry and is redone next time.
            completeTaskResult.setOutputPath(this.outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        }

        // True is passed on when this run rewrote the file or an earlier task had, so later tasks
        // also rerun.
        context.put("UpdatedBaseVariantSet", redo || updatedVariantSet);
        context.put("AnnotationBaseVariantSet", this.outputFile);
        context.put("CaseMutationCount", CASE_COUNT);
        context.put("CaseMutationCountSubID", CASE_SUBJECTS);
        context.put("ControlMutationCount", CONTROL_COUNT);
        context.put("ControlMutationCountSubID", CONTROL_SUBJECTS);
        context.put("CaseSubjectNum", caseNum);
        context.put("ControlSubjectNum", controlNum);
        if (adjustAF) {
            // The counts are read back from outputFile, whether it was just written or taken from
            // the tracker.
            context.put("ThetaVariance", thetaVariance(new GTBManager(this.outputFile), caseNum, controlNum));
        }
    }

    /**
     * The variance of theta over the variants carried by cases and controls that have reference
     * population frequencies.
     */
    private double thetaVariance(GTBManager manager, int caseNum, int controlNum) throws Exception {
        // Only the two count fields and the frequency fields present in the file are read; a
        // frequency field the file lacks gives a null property, which theta skips.
        List<String> fields = new List<>();
        fields.add(CASE_COUNT);
        fields.add(CONTROL_COUNT);
        if (freqFields != null) {
            for (String field : freqFields) {
                if (manager.containsField(field)) fields.add(field);
            }
        }

        DoubleList thetas = new DoubleList();
        // With no cases or no controls the frequencies below would divide by zero, so the list
        // stays empty and the variance is 0.
        if (caseNum > 0 && controlNum > 0) {
            try (GTBReader reader = new GTBReader(new GTBReaderOption(manager, false, false).addFields(fields.toArray(new String[0])))) {
                Variant variant;
                while ((variant = reader.read()) != null) {
                    Number caseCount = variant.getProperty(CASE_COUNT);
                    Number controlCount = variant.getProperty(CONTROL_COUNT);
                    // Records without counts, for example from an older output, add no theta.
                    if (caseCount == null || controlCount == null) continue;
                    // Each frequency is the allele count over twice the subject count; for
                    // example, 3 alleles in 10 cases give a caseAF of 0.15.
                    double theta = theta(variant, caseCount.doubleValue() / (2.0 * caseNum), controlCount.doubleValue() / (2.0 * controlNum));
                    if (!Double.isNaN(theta)) thetas.add(theta);
                }
            }
        }
        return variance(thetas);
    }

    /**
     * Tumour samples of MAF inputs: every sample is a case, and there are no controls.
     */
    private void appendTumorSamples(GTBManager inputManager, Context context) throws Exception {
        // A set gives the number of distinct samples, because one sample appears on many
        // mutations.
        Set<String> subjects = new HashSet<>();
        try (GTBReader reader = new GTBReader(new GTBReaderOption(inputManager, false, false).addFields(new String[]{ConvertMAF2GTBTask.TUMOR_ALLELE_SUBJECT_ID}))) {
            Variant variant;
            while ((variant = reader.read()) != null) {
                StringArray ids = variant.getProperty(ConvertMAF2GTBTask.TUMOR_ALLELE_SUBJECT_ID);
                if (ids != null) {
                    for (String id : ids) subjects.add(id);
                }
            }
        }
        SetupApplication.GlobalLogger.info("Mutations are counted in {} tumour samples.", subjects.size());

        // The input file itself becomes the annotation base. No control fields are named, and
        // ThetaVariance is 0 because there are no controls.
        context.put("AnnotationBaseVariantSet", new File(inputManager.getFile().getPath()));
        context.put("CaseMutationCount", ConvertMAF2GTBTask.TUMOR_ALLELE_COUNT);
        context.put("CaseMutationCountSubID", ConvertMAF2GTBTask.TUMOR_ALLELE_SUBJECT_ID);
        context.put("CaseSubjectNum", subjects.size());
        context.put("ControlSubjectNum", 0);
        if (adjustAF) {
            context.put("ThetaVariance", 0.0);
        }
    }

    /**
     * @return the number of alternative alleles of the subjects, whose carriers are added to the list
     */
    private static int count(IGenotypes genotypes, IntList subjects, List<String> carriers) {
        int count = 0;
        for (int k = 0; k < subjects.size(); k++) {
            int subject = subjects.fastGet(k);
            // Subjects whose index is outside the genotype list are skipped.
            if (subject >= genotypes.size()) continue;
            Genotype genotype = genotypes.get(subject);
            // Any allele code above 0 counts as alternative: left 0 with right 1 adds 1, and left
            // 1 with right 2 adds 2.
            int alleles = (genotype.left() > 0 ? 1 : 0) + (genotype.right() > 0 ? 1 : 0);
            if (alleles > 0) {
                count += alleles;
                // Each carrier appears once, however many alternative alleles it has.
                carriers.add(String.valueOf(subject));
            }
        }
        return count;
    }

    /**
     * The log odds ratio of the cases against the mixture of controls and reference population minus
     * that against the controls (NaN when a frequency is 0 or missing).
     */
    private double theta(Variant variant, double caseAF, double controlAF) {
        // A frequency of 0 or 1 would make a log odds infinite or undefined, so such variants
        // return NaN.
        if (freqFields == null || freqFields.isEmpty() || caseAF <= 0 || caseAF >= 1 || controlAF <= 0 || controlAF >= 1) {
            return Double.NaN;
        }
        double sum = 0;
        int n = 0;
        for (String field : freqFields) {
            Object value = variant.getProperty(field);
            // Missing, non-numeric and NaN frequencies are skipped and the rest are averaged; for
            // example, 0.1 and 0.3 give a popAF of 0.2.
            if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())) {
                sum += ((Number) value).doubleValue();
                n++;
            }
        }
        if (n == 0 || sum <= 0) return Double.NaN;
        double popAF = sum / n;
        // Controls and the reference population are weighted equally: a controlAF of 0.1 and a
        // popAF of 0.2 give 0.15.
        double mixedAF = (controlAF + popAF) / 2;
        // Example: caseAF 0.2 and controlAF 0.1 give ln(0.18/0.08) ≈ 0.811. With mixedAF 0.15,
        // betaMix is ln(0.17/0.12) ≈ 0.348, so theta ≈ -0.463.
        double betaInter = Math.log(caseAF * (1 - controlAF) / (controlAF * (1 - caseAF)));
        double betaMix = Math.log(caseAF * (1 - mixedAF) / (mixedAF * (1 - caseAF)));
        return betaMix - betaInter;
    }

    private static double variance(DoubleList values) {
        int n = values.size();
        // Fewer than two values give 0. Otherwise the divisor is n - 1, so the values 1 and 3
        // (mean 2, squared deviations 1 and 1) give 2.
        if (n < 2) return 0;
        double mean = 0;
        for (int i = 0; i < n; i++) mean += values.fastGet(i);
        mean /= n;
        double sum = 0;
        for (int i = 0; i < n; i++) sum += (values.fastGet(i) - mean) * (values.fastGet(i) - mean);
        return sum / (n - 1);
    }
}
