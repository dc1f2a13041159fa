package edu.ixlaza.pmglab.kggsum.command.executor;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kggsum.command.task.AppendVariants2RootVariantSetTask;
import edu.ixlaza.pmglab.kggsum.command.task.CommonDatabaseAnnotationTask;
import edu.ixlaza.pmglab.kggsum.command.task.FreqDBAnnotationTask;
import edu.ixlaza.pmglab.kggsum.command.task.GeneFeatureAnnotationTask;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * The base of every KGGSum job: the reference genotypes become the annotation base, the variants
 * of the GWAS summary files are appended to it, and the annotation databases are searched.
 */
public final class SumStatBase {
    /**
     * Holds static helpers only and is not instantiated.
     */
    private SumStatBase() {
    }

    /**
     * Runs the base of a parsed job in the output folder of its options.
     *
     * @return the workflow, holding the annotated variants as AnnotationBaseVariantSet
     */
    public static Executor build(CommandOptions options, GeneralIOOptions generalIOOptions, VCFQualityControlOptions vcfQCOption,
                                 AnnotationOptions annotationOptions) throws Exception {
        // Without allele frequency, the generated base is used as it is.
        return build(options, generalIOOptions, vcfQCOption, annotationOptions, false);
    }

    /**
     * The base as above; with alleleFrequency, its variants also carry GTY_SUM@A1F, which the
     * gene-based tests read.
     */
    public static Executor build(CommandOptions options, GeneralIOOptions generalIOOptions, VCFQualityControlOptions vcfQCOption,
                                 AnnotationOptions annotationOptions, boolean alleleFrequency) throws Exception {
        File workspace = (File) options.value("--output");
        Utility.setCacheLog(workspace);
        SetupApplication.GlobalLogger.info("\n{}", options);

        Executor workflow = new Executor();
        workflow.setParam(VCFQualityControlOptions.class, vcfQCOption);
        Utility.addTrack(workflow, workspace);
        // The track is run and cleared at once, so it is not run again with the annotation tasks
        // below.
        workflow.execute();
        workflow.clearTasks();

        // The LD of the tasks is computed from the genotypes of the base, which are kept as GTB.
        generalIOOptions.outputGtyFormat = InputType.GTB;
        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(generalIOOptions, vcfQCOption, workflow, workspace);
        File baseFile = new File(annotationBasedGTB.getFile().getPath());
        // With alleleFrequency, every later task sees the copy that carries GTY_SUM@A1F, not the
        // generated base.
        workflow.setParam("AnnotationBaseVariantSet", alleleFrequency ? addAlleleFrequency(baseFile, generalIOOptions.threads) : baseFile);
        // The genotypes are in the file that the base names in its meta SOURCE@FILE_ID.
        String genotypeFile = annotationBasedGTB.getMeta().get("SOURCE@FILE_ID").fastGet(0).getValue();
        // The number of individuals is taken from the genotype file, not from the annotation base.
        workflow.setParam("SubjectNumInRefVCF", new GTBManager(genotypeFile).numOfIndividuals());

        int threads = generalIOOptions.threads;
        // The summary variants are appended first, so the annotation tasks after them work on a
        // base that already carries them. Each database task is added only when its option is
        // non-empty.
        workflow.addTask(new AppendVariants2RootVariantSetTask(generalIOOptions.gwasSumFileOptions, workspace, true, threads));
        if (annotationOptions.freqDatabase != null && !annotationOptions.freqDatabase.isEmpty()) {
            workflow.addTask(new FreqDBAnnotationTask(annotationOptions, workspace, false, true, threads));
        }
        if (!annotationOptions.noGeneFeature) {
            workflow.addTask(new GeneFeatureAnnotationTask(annotationOptions, threads, workspace, true));
        }
        if ((annotationOptions.varAnnotDatabase != null && !annotationOptions.varAnnotDatabase.isEmpty())
                || (annotationOptions.epigeneAnnotDatabase != null && !annotationOptions.epigeneAnnotDatabase.isEmpty())) {
            workflow.addTask(new CommonDatabaseAnnotationTask(annotationOptions, workspace, true, threads));
        }
        workflow.execute();
        workflow.clearTasks();
        return workflow;
    }

    /**
     * Writes a copy of the annotation base with the frequency of the alternative allele (A1) in the
     * reference genotypes, GTY_SUM@A1F, from the genotype counts of the base.
     */
    static File addAlleleFrequency(File baseFile, int threads) throws IOException {
        // Keyed by the base's MD5, so a changed base gets a new copy and an unchanged one reuses
        // the cached file.
        TaskTracker.TaskResult taskResult = new TaskTracker.TaskResult(SumStatBase.class.getName(), Utility.MD5File(baseFile), "GTY_SUM@A1F");
        Optional<File> cachedFile = SetupApplication.GlobalTaskTracker.checkTask(taskResult);
        // A cache entry whose file has since been removed is rebuilt.
        if (cachedFile.isPresent() && cachedFile.get().exists()) {
            return cachedFile.get();
        }

        // The copy is written next to the base under an "a1f." prefix.
        File outputFile = new File(baseFile.getParentFile(), "a1f." + baseFile.getName());
        GTBManager manager = new GTBManager(baseFile);
        try (GTBReader reader = new GTBReader(new GTBReaderOption(manager, false, true));
             GTBWriter writer = GTBWriter.setOutput(outputFile).addFields(manager.getAllFields())
                     .addField(FieldMeta.of("GTY_SUM@A1F", FieldType.float32)).instance(1)) {
            writer.addMeta(manager.getMeta());
            Variant variant;
            while ((variant = reader.read()) != null) {
                int refHom = variant.getProperty("GTYSUM@RefHomGtyNum_ALL");
                int het = variant.getProperty("GTYSUM@HetGtyNum_ALL");
                int altHom = variant.getProperty("GTYSUM@AltHomGtyNum_ALL");
                int called = refHom + het + altHom;
                // A1 alleles over all called alleles. For example, 50 reference homozygotes, 40
                // heterozygotes and 10 alternative homozygotes give (40 + 20) / 200 = 0.3. With no
                // called genotype the value is NaN, which avoids a division by zero.
                variant.setProperty("GTY_SUM@A1F", called == 0 ? Float.NaN : (het + 2f * altHom) / (2f * called));
                writer.write(0, variant);
            }
        }
        // The index is built only after the try block has closed the writer.
        GTBIndexer.setInput(outputFile).save(threads);
        taskResult.setOutputPath(outputFile);
        SetupApplication.GlobalTaskTracker.recordTaskCompletion(taskResult);
        return outputFile;
    }
}
