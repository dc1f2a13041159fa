/*
 * Turns each MAF input of a variant file set into a sorted, indexed GTB file, lifting the
 * coordinates to the annotation genome when asked, and merges several results into one file.
 * Inputs whose names end in .gtb are used as they are. Any other file is converted only when the
 * task tracker holds no existing output for its MD5 and the current settings. During conversion a
 * bridge copies every MAF column into the TEXT group and takes the tumour allele count and sample
 * ID from the first non-missing genotype. When more than one file results, they are merged with
 * their genotypes dropped, and the final file goes into the context with the output genome
 * version.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.input.MAFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * Converts the MAF files of a variant input (one mutation of one tumour sample per row) into one
 * GTB file. Each record keeps the sample's genotype and gets the summary fields
 * GTYSUM@Tumor_Allele_Count (the number of tumour alleles that differ from the reference) and
 * GTYSUM@Tumor_Allele_SubID (the sample); the other columns of the MAF file are kept in the field
 * group TEXT. The result is put into the context as
 * "ConvertedOriginalGTBInputVariantFileSet".
 */
public class ConvertMAF2GTBTask implements ITask {
    /**
     * Public so that AppendMutationSubjectIDTask can detect MAF-derived bases by this field and
     * pass both names on as the case count and case subject fields.
     */
    public static final String TUMOR_ALLELE_COUNT = "GTYSUM@Tumor_Allele_Count";
    public static final String TUMOR_ALLELE_SUBJECT_ID = "GTYSUM@Tumor_Allele_SubID";
    static final String TEXT_GROUP = "TEXT";

    final GeneralIOOptions generalIOOptions;
    final VariantFileMeta variantFileMeta;
    /**
     * whether the coordinates are lifted over to the annotation genome now (otherwise a later task does it)
     */
    final boolean liftover;
    /**
     * When makeDir is set, this is the ConvertMAF2GTBTask subdirectory of the given directory,
     * created if absent.
     */
    final File outputDir;

    public ConvertMAF2GTBTask(GeneralIOOptions generalIOOptions, VariantFileMeta variantFileMeta, boolean liftover, File outputDir, boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.generalIOOptions = generalIOOptions;
        this.variantFileMeta = variantFileMeta;
        this.liftover = liftover;
        this.outputDir = outputDir;
    }

    @Override
    public void execute(Status status, Context context) throws Exception {
        // Without liftover the output keeps the input genome, and the LiftOver below is built from
        // refG to refG.
        RefGenomeVersion outputVersion = liftover ? generalIOOptions.globalAnnotationGenomeVersion : variantFileMeta.refG;
        LiftOver liftOver = variantFileMeta.refG.to(outputVersion);
        int threads = generalIOOptions.threads;
        boolean isConverted = false;

        List<GTBManager> convertedInputFiles = new List<>();
        for (LiveFile liveFile : variantFileMeta.inputFiles) {
            // A .gtb input skips conversion and tracking and leaves isConverted unchanged.
            if (liveFile.getName().endsWith(".gtb")) {
                convertedInputFiles.add(new GTBManager(liveFile));
                continue;
            }

            TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(liveFile), digest());
            Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
            // Without a tracked path, the output takes the input's name inside outputDir, with its
            // MAF, text or compression extension changed to .gtb.
            File outputFile = outputPathOpt.orElse(FileUtils.changeExtension(new File(outputDir, liveFile.getName()),
                    ".gtb", ".maf", ".gz", ".bgz", ".maf.gz", ".maf.bgz", ".txt", ".txt.gz", ".tsv", ".tsv.gz"));

            if (!outputPathOpt.isPresent() || !outputFile.exists()) {
                MAFInputOption input = new MAFInputOption(liveFile).liftover(liftOver);
                // The individuals are the tumour samples of the MAF file; their order fixes the
                // genotype indexes that the bridge maps back to sample IDs.
                IndexableSet<String> individuals = input.getIndividuals();

                // the other columns of the MAF file are kept in the group TEXT
                GTBOutputOption output = new GTBOutputOption(outputFile)
                        .addField(FieldMeta.of(TUMOR_ALLELE_COUNT, FieldType.varInt32))
                        .addField(FieldMeta.of(TUMOR_ALLELE_SUBJECT_ID, FieldType.stringArray));
                List<FieldMeta> columns = new List<>();
                for (FieldMeta column : input.getAllFields()) {
                    columns.add(column);
                    output.addField(FieldMeta.of(TEXT_GROUP, column.simpleName(), column.type()));
                }
                // Registers the output field names as property keys before the bridge sets them on
                // variants.
                Variant.addPropertyKeys(output.getAllFields());

                Processor.setInput(input)
                        .setOutput(output, (inputs, out) -> out.addIndividuals(individuals))
                        .bridge((Variant variant) -> {
                            // Copies each input column from its full name to TEXT@simple name, so
                            // a column named X ends up in TEXT@X.
                            for (FieldMeta column : columns) {
                                variant.setProperty(TEXT_GROUP + "@" + column.simpleName(), variant.getProperty(column.fullName()));
                            }
                            IGenotypes genotypes = variant.getGenotypes();
                            int tumorAlleles = 0;
                            String subject = null;
                            // The loop stops at the first non-missing genotype, as one MAF row
                            // holds one sample's mutation. A row whose genotypes are all missing
                            // gets a count of 0 and an empty subject array.
                            for (int i = 0; i < genotypes.size() && subject == null; i++) {
                                Genotype genotype = genotypes.get(i);
                                if (genotype.intcode() != Genotype.MISSING.intcode()) {
                                    subject = individuals.valueOf(i);
                                    // Counts the alleles above code 0, so a 0/1 genotype gives 1
                                    // and 1/1 gives 2.
                                    tumorAlleles = (genotype.left() > 0 ? 1 : 0) + (genotype.right() > 0 ? 1 : 0);
                                }
                            }
                            variant.setProperty(TUMOR_ALLELE_COUNT, tumorAlleles);
                            variant.setProperty(TUMOR_ALLELE_SUBJECT_ID, subject == null ? new StringArray(0) : new StringArray(new String[]{subject}));
                            return variant;
                        })
                        .setListener(new InputOutputListener<>())
                        .submit(threads);

                // The file is sorted and indexed before completion is recorded, so a tracked
                // output is already ordered and indexed when it is reused.
                sortAndIndex(outputFile, threads);
                completeTaskResult.setOutputPath(outputFile);
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                isConverted = true;

                GTBManager manager = new GTBManager(outputFile);
                SetupApplication.GlobalLogger.info("{} mutations of {} tumour samples are stored in {} with {} coordinates.",
                        manager.numOfVariants(), manager.numOfIndividuals(), manager.getFile(), outputVersion);
            }
            convertedInputFiles.add(new GTBManager(outputFile));
        }

        // True only if at least one file was converted in this run, which tells later tasks to
        // rebuild their outputs.
        context.put("UpdatedBaseVariantSet", isConverted);

        GTBManager converted;
        // A single file needs no merge and is passed on as is. At least one input file is required
        // here.
        if (convertedInputFiles.size() > 1) {
            TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                    String.valueOf(variantFileMeta.hashCode()), ITrack.digest(convertedInputFiles.size() + "|" + digest()));
            Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
            File mergedOutput = outputPathOpt.orElse(FileUtils.getSubFile(outputDir, variantFileMeta.finalFileName + ".gtb"));

            // A fresh conversion of any part forces the merge to be redone, even when a merged
            // file is tracked.
            if (isConverted || !outputPathOpt.isPresent() || !mergedOutput.exists()) {
                Processor.setInputs(convertedInputFiles.apply(GTBInputOption::new))
                        .setOutput(new GTBOutputOption(mergedOutput), (inputs, output) -> {
                            // The fields and meta of the merged output are taken from the first
                            // converted file only.
                            output.addFields(inputs.fastGet(0).getAllFields());
                            output.addMeta(inputs.fastGet(0).getMeta());
                        })
                        // the files have different samples, whose mutations the summary fields keep
                        .bridge((Variant variant) -> variant.setGenotypes(null))
                        .setListener(new InputOutputListener<>())
                        .submit(threads);
                sortAndIndex(mergedOutput, threads);
                completeTaskResult.setOutputPath(mergedOutput);
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            }
            converted = new GTBManager(mergedOutput);
        } else {
            converted = convertedInputFiles.get(0);
        }

        context.put("ConvertedOriginalGTBInputVariantFileSet", new VariantFileMeta(converted, InputType.GTB, outputVersion));
    }

    /**
     * Sorts the file in place and rebuilds its index when the records are out of order. An ordered
     * file gets an index only if it has none, so calling this again on a finished file writes
     * nothing.
     */
    public static void sortAndIndex(File file, int threads) throws IOException {
        GTBSorter sorter = GTBSorter.setInput(file);
        if (!sorter.isOrdered(threads)) {
            sorter.sort(file, threads, false);
            GTBIndexer.setInput(file).save(threads);
        } else if (new GTBManager(file).getIndexer() == null) {
            GTBIndexer.setInput(file).save(threads);
        }
    }

    private String digest() {
        // The key covers the variant file meta, the liftover flag and the source genome, so
        // changing any of them forces reconversion.
        return ITrack.digest(variantFileMeta.hashCode() + "|" + liftover + "|" + variantFileMeta.refG);
    }
}
