/*
 * Annotates each variant of a base variant set with a population-adjusted alternate allele
 * frequency and related case allele counts, writing a new annotated file. execute reads its inputs
 * and the case/control count field names from the shared Context, then either reuses an earlier
 * output known to the global task tracker or runs a GTBAnnotator over the base set. An anonymous
 * SequentialDatabase does the per-variant work: annotate averages the selected database frequency
 * fields, derives case and control frequencies from counts, and shrinks between them with
 * getAdjustedAF. Afterwards the output file replaces "AnnotationBaseVariantSet" in the Context so
 * later tasks read the annotated set.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.SequentialDatabase;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public class AdjustPopulationAlleleFreqTask implements ITask {
    File outputFile;
    /**
     * The three float32 output fields all live in the GTYSUM group; execute publishes their names
     * to the Context as "GTYSUM@ADJ_FREQ", "GTYSUM@ADJ_ALT_CASE" and "GTYSUM@DATA_BASE_CASE".
     */
    final FieldMeta AdjustedAlleleFreqMeta = FieldMeta.of("GTYSUM", "ADJ_FREQ", FieldType.float32);
    final FieldMeta AdjustedAlleleCountCase = FieldMeta.of("GTYSUM", "ADJ_ALT_CASE", FieldType.float32);
    final FieldMeta AlleleCountCaseDataBase = FieldMeta.of("GTYSUM", "DATA_BASE_CASE", FieldType.float32);

    /**
     * Property names of database allele-frequency fields whose non-NaN numeric values are averaged
     * into the population frequency; it also forms the task digest.
     */
    final List<String> selectedFreqFields;
    final boolean accurate = false;

    //If calculating accurate AC/AF
    List<String> selectedACFields;
    List<String> selectedANFields;

    GeneralIOOptions generalIOOptions;

    /**
     * With makeDir set, output goes into a subdirectory named after this class, created if absent;
     * generalIOOptions stays null here, so annotation runs on one thread.
     */
    public AdjustPopulationAlleleFreqTask(File outputDir, boolean makeDir, List<String> selectedFreqFields) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.selectedFreqFields = selectedFreqFields;
    }

    /**
     * Same as the other constructor but keeps the I/O options, whose thread count is passed to the
     * annotator.
     */
    public AdjustPopulationAlleleFreqTask(GeneralIOOptions generalIOOptions, File outputDir, boolean makeDir, List<String> selectedFreqFields) {
        this.generalIOOptions = generalIOOptions;

        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.selectedFreqFields = selectedFreqFields;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // A missing flag counts as false, meaning no earlier task rewrote the base set in this
        // run.
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) updatedVariantSet = false;

        GTBManager inputManager = new GTBManager((File) context.cast("AnnotationBaseVariantSet"));
        String COUNT_ALT_CONTROL = context.cast("ControlMutationCount");
        String COUNT_ALT_CASE = context.cast("CaseMutationCount");

        context.put("AdjustedFreq", "GTYSUM@ADJ_FREQ");
        context.put("AdjustedAC", "GTYSUM@ADJ_ALT_CASE");
        context.put("DataBaseAC", "GTYSUM@DATA_BASE_CASE");

        //Check task completion status
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(
                this.getClass().getName(),
                String.valueOf(inputManager.hashCode()),
                this.digest()
        );

        // The tracker key is this class name, the input manager's hash code and the digest of the
        // selected frequency fields; a hit supplies the earlier output path.
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> this.outputFile = file);
        boolean contain = outputPathOpt.isPresent();

        // Reuse needs all three: the input was not rewritten upstream, the recorded file still
        // exists, and the tracker knows the task; otherwise annotation reruns.
        if (!updatedVariantSet && this.outputFile.exists() && contain) {
            context.put("UpdatedBaseVariantSet", false);
        } else {
            // These values are unboxed from the Context, so they must be set before this branch
            // runs.
            double thetaVariance = context.cast("ThetaVariance");
            int controlNum = context.cast("ControlSubjectNum");
            int caseNum = context.cast("CaseSubjectNum");

            GTBAnnotator.setInput(new GTBReaderOption(inputManager.getFile()))
                    .setOutput(this.outputFile)
                    .addMeta(inputManager.getMeta())
                    .addDatabase(new SequentialDatabase<Variant>() {
                        // Declares the output fields the annotator adds to each record; made
                        // unmodifiable because the same group object is returned for the whole
                        // run.
                        final FieldGroupMeta fields = new FieldGroupMeta("GTYSUM")
                                .addField(AdjustedAlleleFreqMeta)
                                .addField(AdjustedAlleleCountCase)
                                .addField(AlleleCountCaseDataBase)
                                .asUnmodifiable();

                        @Override
                        public IFieldCollection getAllFields() {
                            return fields;
                        }

                        public int getACorANInDatabase(Variant variant, List<String> selectedFields) {
                            if (variant == null || selectedFields == null || selectedFields.isEmpty())
                                return Integer.parseInt(null);
                            int ac_an = 0;
                            for (String meta : selectedFields) {
                                Object value = variant.getProperty(meta);
                                if (value instanceof Number) {
                                    int tmp = ((Number) value).intValue();
                                    ac_an += tmp;
                                }
                            }
                            return ac_an;
                        }

                        public float getAccurateAdjustedAF(int acDatabase, int anDatabase, int acControl, int anControl, double thetaVariance, float caseAF) {
                            if (acDatabase == 0 || anDatabase == 0 || acControl == 0 || anControl == 0)
                                return 0;
                            // float AF
                            float controlAF = (float) acControl / (float) (anControl);
                            float popAF = (float) acDatabase / (float) (anDatabase);
                            //Population weighted mixture
                            double mixedAF = 2 * anControl / ((anControl + anDatabase) * controlAF) + 2 * anDatabase / ((anControl + anDatabase) * popAF);
                            double betaInter = Math.log(caseAF * (1 - controlAF) / (controlAF * (1 - caseAF)));
                            double betaMix = Math.log(caseAF * (1 - mixedAF) / (mixedAF * (1 - caseAF)));
                            double theta = betaMix - betaInter;
                            double tau = Math.pow(theta, 2) / (Math.pow(theta, 2) + thetaVariance);
                            // Adjusted odds ratio
                            double adjustedRatio = Math.exp((1 - tau) * betaMix + tau * betaInter);
                            return (float) (caseAF / (adjustedRatio + (1 - adjustedRatio) * caseAF));
                        }

                        // Averages only numeric, non-NaN values; for example fields holding 0.1,
                        // NaN and 0.3 give 0.2. Returns NaN when no field qualifies, which
                        // annotate turns into 0.
                        public float getPopAF(Variant variant, List<String> selectedFreqField) {
                            if (variant == null || selectedFreqField == null || selectedFreqField.isEmpty()) return Float.NaN;
                            float afSum = 0;
                            int count = 0;
                            for (String meta : selectedFreqField) {
                                Object value = variant.getProperty(meta);
                                if (value instanceof Number) {
                                    float tmpAF = ((Number) value).floatValue();
                                    if (!Float.isNaN(tmpAF)) {
                                        afSum += tmpAF;
                                        count++;
                                    }
                                }
                            }
                            if (count == 0) return Float.NaN;
                            else return afSum / count;
                        }

                        // Blends two log odds ratios of case versus reference: betaInter uses
                        // controls alone, betaMix uses the mean of control and population
                        // frequencies; tau = theta²/(theta²+thetaVariance) weights toward
                        // betaInter as they diverge. Example: caseAF 0.2, controlAF 0.1, popAF
                        // 0.3, thetaVariance 0.1 gives mixedAF 0.2, betaInter ln 2.25 ≈ 0.811,
                        // betaMix 0, tau ≈ 0.868, ratio ≈ 2.02, result 0.2/(2.02−1.02·0.2) ≈
                        // 0.110.
                        public float getAdjustedAF(float caseAF, float controlAF, float popAF, double thetaVariance) {
                            if (controlAF == 0 || popAF == 0) {
                                return 0;
                            }
                            // With no case frequency the odds ratios are undefined, so the
                            // population frequency is used as is.
                            if (caseAF == 0 || Float.isNaN(caseAF))
                                return popAF;
                            double mixedAF = (controlAF + popAF) / 2.0F;
                            double betaInter = Math.log(caseAF * (1 - controlAF) / (controlAF * (1 - caseAF)));
                            double betaMix = Math.log(caseAF * (1 - mixedAF) / (mixedAF * (1 - caseAF)));
                            double theta = betaMix - betaInter;
                            double tau = Math.pow(theta, 2) / (Math.pow(theta, 2) + thetaVariance);
                            double adjustedRatio = Math.exp((1 - tau) * betaMix + tau * betaInter);
                            // Converts the adjusted odds ratio back to a frequency: the reference
                            // frequency whose odds, times the ratio, equal the case odds.
                            return (float) (caseAF / (adjustedRatio + (1 - adjustedRatio) * caseAF));
                        }

                        @Override
                        public boolean annotate(List<BoxRecord> resources, long pointer, edu.ixlaza.pmglab.gtb.genome.Variant variant) {

                            // A missing count property is treated as zero alternate alleles.
                            int caseCount = variant.getProperty(COUNT_ALT_CASE) == null ? 0 : ((Number) variant.getProperty(COUNT_ALT_CASE)).intValue();
                            int controlCount = variant.getProperty(COUNT_ALT_CONTROL) == null ? 0 : ((Number) variant.getProperty(COUNT_ALT_CONTROL)).intValue();

                            float popAF, controlAF, caseAF;
                            float tmpPopAf = getPopAF(variant, selectedFreqFields);
                            // Frequencies divide by two alleles per subject; for example 40
                            // alternate alleles among 100 cases give 40/200 = 0.2.
                            caseAF = (float) caseCount / (float) (caseNum * 2);
                            controlAF = (float) controlCount / (float) (controlNum * 2);
                            popAF = Float.isNaN(tmpPopAf) ? 0 : tmpPopAf;
                            // Expected case alternate count implied by the database frequency
                            // alone, written for every variant; popAF 0.3 with 100 cases gives 60.
                            variant.setProperty(AlleleCountCaseDataBase.fullName(), popAF * caseNum * 2);
                            // Control frequency is checked first, so when both control and
                            // population frequencies are zero the stored frequency is popAF, i.e.
                            // 0; the blend runs only when both are non-zero.
                            if (controlAF == 0) {
                                variant.setProperty(AdjustedAlleleFreqMeta.fullName(), popAF);
                                variant.setProperty(AdjustedAlleleCountCase.fullName(), popAF * caseNum * 2);
                            } else if (popAF == 0) {
                                variant.setProperty(AdjustedAlleleFreqMeta.fullName(), controlAF);
                                variant.setProperty(AdjustedAlleleCountCase.fullName(), controlAF * caseNum * 2);
                            } else {
                                float adjustedAF = getAdjustedAF(caseAF, controlAF, popAF, thetaVariance);
                                variant.setProperty(AdjustedAlleleFreqMeta.fullName(), adjustedAF);
                                variant.setProperty(AdjustedAlleleCountCase.fullName(), adjustedAF * caseNum * 2);
                            }
                            // Every variant is kept; this step only adds fields.
                            return true;
                        }
                    })
                    .submit(generalIOOptions == null ? 1 : generalIOOptions.threads);

            // Recording the output lets a later run with the same input and frequency fields take
            // the reuse branch instead of re-annotating.
            completeTaskResult.setOutputPath(this.outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            //The base set has been carried out ADJ_FREQ annotation task.
            context.put("UpdatedBaseVariantSet", true);
        }
        // Runs on both branches so downstream tasks always read the file that carries the GTYSUM
        // fields.
        context.put("AnnotationBaseVariantSet", this.outputFile);
    }

    /**
     * Only the selected frequency field list, joined by commas, enters the digest; ThetaVariance
     * and subject counts read from the Context are not part of it.
     */
    private String digest() throws IOException {
        //generate digest
        StringBuilder sb = new StringBuilder();
        sb.append(selectedFreqFields.toString(","));
        //digest task
        return ITrack.digest(sb.toString());
    }
}
