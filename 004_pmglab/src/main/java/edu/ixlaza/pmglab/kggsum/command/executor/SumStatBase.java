package edu.ixlaza.pmglab.kggsum.command.executor;

import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.kggsum.command.task.AppendVariants2RootVariantSetTask;
import edu.ixlaza.pmglab.kggsum.command.task.CommonDatabaseAnnotationTask;
import edu.ixlaza.pmglab.kggsum.command.task.FreqDBAnnotationTask;
import edu.ixlaza.pmglab.kggsum.command.task.GeneFeatureAnnotationTask;

import java.io.File;

/**
 * The base of every KGGSum job: the reference genotypes become the annotation base, the variants
 * of the GWAS summary files are appended to it, and the annotation databases are searched.
 */
public final class SumStatBase {
    private SumStatBase() {
    }

    public static void build(GeneralIOOptions generalIOOptions, VCFQualityControlOptions vcfQCOption,
                             AnnotationOptions annotationOptions, Executor workflow, File workspace) throws Exception {
        workflow.setParam(VCFQualityControlOptions.class, vcfQCOption);
        Utility.addTrack(workflow, workspace);
        workflow.execute();
        workflow.clearTasks();

        // The LD of the tasks is computed from the genotypes of the base, which are kept as GTB.
        generalIOOptions.outputGtyFormat = InputType.GTB;
        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(generalIOOptions, vcfQCOption, workflow, workspace);
        workflow.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));
        // The genotypes are in the file that the base names in its meta SOURCE@FILE_ID.
        String genotypeFile = annotationBasedGTB.getMeta().get("SOURCE@FILE_ID").fastGet(0).getValue();
        workflow.setParam("SubjectNumInRefVCF", new GTBManager(genotypeFile).numOfIndividuals());

        int threads = generalIOOptions.threads;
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
    }
}
