/*
 * Builds the annotation base, a GTB file of variants that passed quality control, from a run's
 * genotype inputs, and keeps it in the enum singleton. Each input file goes through generate.
 * generate queues conversion and base-generation tasks on the shared Executor, runs them, clears
 * them, and collects the base the tasks leave under OutputManager. When several bases come back,
 * they are merged, sorted and indexed into one file under the workspace. The first public method
 * reads its inputs from the options and caches per options object, while the second takes an
 * explicit list and always rebuilds. Tasks pass results through named Executor parameters, so each
 * step keeps the order add, execute, read, clear.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.command.task.CaseControlSummaryQCTask;
import edu.ixlaza.pmglab.kgga.command.task.ConvertMAF2GTBTask;
import edu.ixlaza.pmglab.kgga.command.task.ConvertVCF2GTBTask;
import edu.ixlaza.pmglab.kgga.command.task.GenerateAnnotationBaseNoGtyTask;
import edu.ixlaza.pmglab.kgga.command.task.GenerateAnnotationBaseTask;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description: Preprocessing Pipeline of KGGA
 * <p>
 */
public enum PreprocessingPipeline {
    /**
     * Single shared instance, so the cached base below is state shared by every caller in the JVM.
     */
    INSTANCE;

    /**
     * Cached annotation base. The first overload skips rebuilding when this is non-null and was
     * built for the same options (the same run), and the second overload always overwrites it.
     */
    private GTBManager annotationBaseGTB;

    /**
     * Options of the run the cached base was built for; a later run in the same JVM builds its own.
     */
    private GeneralIOOptions annotationBaseInputs;

    /**
     * Returns the annotation base for the run described by inputsOptions. It builds a new base
     * only when none is cached or the cached one belongs to a different options object, compared
     * by reference rather than by content. A build runs generate for every input file and merges
     * the results when there is more than one. Whether the base is cached or fresh, binary
     * phenotypes then trigger a case-control QC pass that replaces the returned base. Throws
     * FileNotFoundException when no input produced a base.
     */
    public GTBManager generateAnnotationBase(GeneralIOOptions inputsOptions,
                                             VCFQualityControlOptions vcfQualityControlOptions,
                                             Executor workflow,
                                             File workspace) throws IOException {
        // Counts base files that were regenerated rather than reused. Only
        // GenerateAnnotationBaseTask receives it, and a non-zero count later bypasses the cached
        // merge.
        AtomicInteger newlyGeneratedBaseFileNum = new AtomicInteger(0);

        long varNum = 0;
        if (this.annotationBaseGTB == null || this.annotationBaseInputs != inputsOptions) {
            // A new run: the subjects and phenotype kinds of an earlier run in this JVM are dropped.
            this.annotationBaseInputs = inputsOptions;
            GlobalPedIndividuals.getIndividuals().clear();
            GlobalPedIndividuals.INSTANCE.setBinaryPhenotypes(null);
            List<GTBManager> managers = new List<>();
            List<File> generatedGtyFiles = new List<>();
            List<VariantFileMeta> originalInputs = inputsOptions.inputGTYFiles;

            // fileID starts one below its first value because it is incremented before each file:
            // a single file gets -1, and three files get 0, 1 and 2. A negative ID makes generate
            // pick the task constructors that take no file index.
            int fileID = -2;
            int fileNum = 0;
            // Counts files across all metas, since one meta may hold several input files.
            for (VariantFileMeta orgInput : originalInputs) {
                fileNum += orgInput.inputFiles.size();
            }

            if (fileNum > 1) {
                fileID = -1;
            }

            for (VariantFileMeta orgInput : originalInputs) {
                for (LiveFile file : orgInput.inputFiles) {
                    fileID++;
                    // A per-file copy of the meta is built for this file, so generate handles one
                    // file at a time.
                    VariantFileMeta processedMeta = orgInput.noInputFileClone(file);
                    generate(inputsOptions, vcfQualityControlOptions, processedMeta, workflow, workspace, managers, generatedGtyFiles, fileID, newlyGeneratedBaseFileNum);
                }
            }

            // clear tasks after executing them
            workflow.clearTasks();

            // Reached when no input produced an OutputManager, for example when every input is of
            // a type the switch in generate does not handle.
            if (managers.isEmpty()) throw new FileNotFoundException();

            // A single base is used as it is, with no merge, sort or tracker record.
            if (managers.size() <= 1) {
                this.annotationBaseGTB = managers.get(0);
            } else {
                // If any base file was regenerated in this run, an earlier merge may be stale, so
                // the tracker lookup is skipped and the merge is redone.
                boolean forceUpdate = newlyGeneratedBaseFileNum.get() > 0;
                // The tracker key combines this class name, the hash of the manager list and a
                // fixed label. A later run whose manager list hashes the same can therefore reuse
                // the merged file.
                TaskTracker.TaskResult taskResult =
                        new TaskTracker.TaskResult(this.getClass().getName(),
                                String.valueOf(managers.hashCode()),
                                "MergedAnnotBase");
                Optional<File> cachedFile = forceUpdate ? Optional.empty() : SetupApplication.GlobalTaskTracker.checkTask(taskResult);

                File mergedFile;
                if (cachedFile.isPresent()) {
                    mergedFile = cachedFile.get();
                } else {
                    // The merged base goes into the fixed GenerateAnnotationBaseTask0 folder of
                    // the workspace, whose parent folder is created first so the file can be
                    // written there.
                    File outputAnnotFile = new File(
                            FileUtils.getSubFile(workspace.getPath() + "/GenerateAnnotationBaseTask0/", InputOutputFileSet.getAnnotationFileName()));
                    outputAnnotFile.getParentFile().mkdirs();

                    Processor.setInputs(managers.apply(GTBInputOption::new))
                            .setOutput(new GTBOutputOption(outputAnnotFile).dropDuplicateMeta(), (inputs, output) -> {
                                // The output schema is copied from the first input and the
                                // metadata from every input (each names its genotype file in
                                // SOURCE@FILE_ID), and duplicate metadata is dropped.
                                output.addFields(inputs.fastGet(0).getAllFields());
                                for (int i = 0; i < inputs.size(); i++) {
                                    output.addMeta(inputs.fastGet(i).getMeta());
                                }
                                output.dropDuplicateMeta();
                            })
                            .bridge(new Variant2Variant())
                            .setListener(new InputOutputListener<>())
                            .submit(inputsOptions.threads);
                    // The inputs are written one after another, so the merged base is sorted and
                    // indexed as the converted files are (tools such as PLINK refuse split chromosomes).
                    GTBSorter sorter = GTBSorter.setInput(outputAnnotFile);
                    // An unsorted merge is sorted in place and then indexed. An already ordered
                    // merge is indexed only when it has no index yet, so an existing index is
                    // kept.
                    if (!sorter.isOrdered(inputsOptions.threads)) {
                        sorter.sort(outputAnnotFile, inputsOptions.threads, false);
                        GTBIndexer.setInput(outputAnnotFile).save(inputsOptions.threads);
                    } else if (new GTBManager(outputAnnotFile).getIndexer() == null) {
                        GTBIndexer.setInput(outputAnnotFile).save(inputsOptions.threads);
                    }
                    // The output path is recorded only after sorting and indexing, so a reused
                    // tracker entry points to a sorted and indexed file.
                    taskResult.setOutputPath(outputAnnotFile);

                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(taskResult);
                    mergedFile = outputAnnotFile;
                }

                this.annotationBaseGTB = new GTBManager(mergedFile);
            }

            varNum = this.annotationBaseGTB.numOfVariants();
            workflow.getLogger().info("{} variants that passed variant filtration are stored in {}.", varNum, this.annotationBaseGTB.getFile().getPath());
        }

        boolean isBinaryPhenotype = GlobalPedIndividuals.isBinaryPhenotypes(0);
        if (isBinaryPhenotype) {
            // run case-control summary statistics for binary data
            workflow.addTask(new CaseControlSummaryQCTask(this.annotationBaseGTB,
                    inputsOptions,
                    workspace,
                    true));
            workflow.execute();

            // clear tasks after executing them
            workflow.clearTasks();

            // update the annotation-base GTB
            this.annotationBaseGTB = new GTBManager((File) workflow.getParam("AnnotationBaseVariantSet"));
        }
        return this.annotationBaseGTB;
    }

    /**
     * Processes one input file. It queues the tasks for the file's type, runs them on workflow,
     * clears them, and appends the OutputManager base to gtbManagers and any OutputGTYFile to
     * gtyFiles. MAF files and files without individuals go through
     * GenerateAnnotationBaseNoGtyTask. VCF or GTB files with individuals go through
     * GenerateAnnotationBaseTask, which alone receives the shared counter. Types other than MAF,
     * VCF and GTB add nothing.
     */
    private void generate(GeneralIOOptions inputsOptions,
                          VCFQualityControlOptions vcfQualityControlOptions,
                          VariantFileMeta processedVariantFileMeta,
                          Executor workflow,
                          File workspace,
                          List<GTBManager> gtbManagers,
                          List<File> gtyFiles,
                          int fileID,
                          AtomicInteger newlyGeneratedFileNum) throws IOException {
        // With null options, genotypes are not saved and QC metrics are not shown.
        boolean saveGTY = false;
        boolean showGTY_QCMetrics = false;
        if (inputsOptions != null) {
            // Genotypes are saved whenever an output genotype format is set.
            saveGTY = inputsOptions.outputGtyFormat != null;
            showGTY_QCMetrics = inputsOptions.showGTY_QCMetrics;
        }

        boolean parseGenotype;
        switch (processedVariantFileMeta.type) {
            case MAF:
                // MAF input passes the tumor allele count and sub-ID fields, with fixed types, to
                // the base task as reserved fields.
                List<FieldMeta> reservedFields = new List<>();
                reservedFields.add(FieldMeta.of("GTYSUM@Tumor_Allele_Count", FieldType.varInt32));
                reservedFields.add(FieldMeta.of("GTYSUM@Tumor_Allele_SubID", FieldType.stringArray));

                // The conversion and the base task are both queued and then run in the single
                // execute below.
                workflow.addTask(new ConvertMAF2GTBTask(inputsOptions,
                        processedVariantFileMeta,
                        false,
                        workspace,
                        true));

                if (fileID < 0) {
                    workflow.addTask(new GenerateAnnotationBaseNoGtyTask(inputsOptions,
                            vcfQualityControlOptions,
                            workspace,
                            reservedFields,
                            processedVariantFileMeta.refG,
                            true));
                } else {
                    workflow.addTask(new GenerateAnnotationBaseNoGtyTask(inputsOptions,
                            vcfQualityControlOptions,
                            workspace,
                            reservedFields,
                            processedVariantFileMeta.refG,
                            true,
                            fileID));
                }

                workflow.execute();

                // clear tasks after executing them
                workflow.clearTasks();

                // OutputManager is read right after execute, before the next file's tasks run.
                gtbManagers.add(workflow.getParam("OutputManager"));
                break;
            case VCF:
                workflow.addTask(
                        new ConvertVCF2GTBTask(inputsOptions, vcfQualityControlOptions, processedVariantFileMeta, showGTY_QCMetrics, workspace, true)
                );
                workflow.execute();

                // clear tasks after executing them
                workflow.clearTasks();

                // The conversion publishes the converted GTB meta under this name. The local meta
                // is replaced so the genotype check below looks at the converted file, not the
                // original VCF.
                processedVariantFileMeta = workflow.getParam("ConvertedOriginalGTBInputVariantFileSet");
                GTBManager manger = processedVariantFileMeta.getGTB();
                // Genotypes are parsed only when the converted file has at least one individual. A
                // file with none takes the genotype-free path with no reserved fields.
                parseGenotype = manger.getIndividuals() != null && !manger.getIndividuals().isEmpty();

                if (parseGenotype) {
                    if (fileID < 0) {
                        workflow.addTask(new GenerateAnnotationBaseTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                saveGTY,
                                true,
                                newlyGeneratedFileNum));
                    } else {
                        workflow.addTask(new GenerateAnnotationBaseTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                saveGTY,
                                true,
                                fileID,
                                newlyGeneratedFileNum));
                    }
                } else {
                    if (fileID < 0) {
                        workflow.addTask(new GenerateAnnotationBaseNoGtyTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                null,
                                processedVariantFileMeta.refG,
                                true));
                    } else {
                        workflow.addTask(new GenerateAnnotationBaseNoGtyTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                null,
                                processedVariantFileMeta.refG,
                                true,
                                fileID));
                    }
                }
                workflow.execute();

                // clear tasks after executing them
                workflow.clearTasks();

                gtbManagers.add(workflow.getParam("OutputManager"));

                // Null when the task wrote no genotype file, in which case nothing is added.
                File gtyFile = workflow.getParam("OutputGTYFile");
                if (gtyFile != null) {
                    gtyFiles.add(gtyFile);
                }
                break;
            case GTB:
                // A GTB input needs no conversion, so it is published under the parameter name the
                // VCF conversion uses. This leaves the executor in the same state before the base
                // task.
                workflow.setParam("ConvertedOriginalGTBInputVariantFileSet", processedVariantFileMeta);

                manger = processedVariantFileMeta.getGTB();
                parseGenotype = manger.getIndividuals() != null && !manger.getIndividuals().isEmpty();

                if (parseGenotype) {
                    if (fileID < 0) {
                        workflow.addTask(new GenerateAnnotationBaseTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                saveGTY,
                                true,
                                newlyGeneratedFileNum));
                    } else {
                        workflow.addTask(new GenerateAnnotationBaseTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                saveGTY,
                                true,
                                fileID,
                                newlyGeneratedFileNum));
                    }
                } else {
                    if (fileID < 0) {
                        workflow.addTask(new GenerateAnnotationBaseNoGtyTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                null,
                                processedVariantFileMeta.refG,
                                true));
                    } else {
                        workflow.addTask(new GenerateAnnotationBaseNoGtyTask(inputsOptions,
                                vcfQualityControlOptions,
                                workspace,
                                null,
                                processedVariantFileMeta.refG,
                                true,
                                fileID));
                    }
                }
                workflow.execute();

                // clear tasks after executing them
                workflow.clearTasks();

                gtbManagers.add(workflow.getParam("OutputManager"));

                gtyFile = workflow.getParam("OutputGTYFile");
                if (gtyFile != null) {
                    gtyFiles.add(gtyFile);
                }
                break;
        }
    }

    /**
     * Builds a base from an explicit list of variant files and always overwrites the cached base,
     * with no reuse check. Unlike the first overload it is synchronized. A single result is moved
     * to the fixed output path. Several results are merged without the metadata handling of the
     * first overload, and their genotype files are merged into a companion file. An empty result
     * throws FileNotFoundException.
     */
    public synchronized GTBManager generateAnnotationBase(GeneralIOOptions inputsOptions,
                                                          VCFQualityControlOptions vcfQualityControlOptions,
                                                          Executor workflow,
                                                          File workspace,
                                                          List<VariantFileMeta> inputFiles) throws IOException {
        boolean saveGTY = false;
        boolean parseGenotype = false;
        List<GTBManager> managers = new List<>();
        List<File> gtyFiles = new List<>();
        AtomicInteger newlyGeneratedBaseFileNum = new AtomicInteger(0);

        // With more than one input the IDs run 0, 1 and so on; a single input keeps -1 and uses
        // the unnumbered task constructors. For example, two databases get IDs 0 and 1.
        int fileID = -1;
        if (inputFiles.size() > 1) {
            for (VariantFileMeta orgInput : inputFiles) {
                fileID++;
                generate(inputsOptions, vcfQualityControlOptions, orgInput, workflow, workspace, managers, gtyFiles, fileID, newlyGeneratedBaseFileNum);
            }
        } else {
            generate(inputsOptions, vcfQualityControlOptions, inputFiles.get(0), workflow, workspace, managers, gtyFiles, fileID, newlyGeneratedBaseFileNum);
        }

        // clear tasks after executing them
        workflow.clearTasks();

        if (managers.isEmpty()) throw new FileNotFoundException();

        File outputAnnotFile = new File(
                FileUtils.getSubFile(workspace.getPath() + "/GenerateAnnotationBaseTask0/", InputOutputFileSet.getAnnotationFileName()));

        File outputGTYFile = new File(
                FileUtils.getSubFile(workspace.getPath() + "/GenerateAnnotationBaseTask0/", InputOutputFileSet.getAnnotationGtyFileName()));
        outputAnnotFile.getParentFile().mkdirs();

        // A single base is moved, not copied, to the fixed output path. A new manager is then
        // opened on that path because the old manager refers to the previous location.
        if (managers.size() == 1) {
            File file = new File(managers.get(0).getFile().getPath());

            file.renameTo(outputAnnotFile);

            this.annotationBaseGTB = new GTBManager(outputAnnotFile);

            // Each generate call adds at most one genotype file per base, so with one base there
            // is at most one file to move.
            if (!gtyFiles.isEmpty()) {
                gtyFiles.get(0).renameTo(outputGTYFile);
            }
        } else {
            // Several bases are merged, then sorted and indexed the same way as in the first
            // overload.
            Processor.setInputs(managers.apply(GTBInputOption::new))
                    .setOutput(new GTBOutputOption(outputAnnotFile))
                    .bridge(new Variant2Variant())
                    .setListener(new InputOutputListener<>())
                    .submit(inputsOptions.threads);
            GTBSorter sorter = GTBSorter.setInput(outputAnnotFile);
            if (!sorter.isOrdered(inputsOptions.threads)) {
                sorter.sort(outputAnnotFile, inputsOptions.threads, false);
                GTBIndexer.setInput(outputAnnotFile).save(inputsOptions.threads);
            } else if (new GTBManager(outputAnnotFile).getIndexer() == null) {
                GTBIndexer.setInput(outputAnnotFile).save(inputsOptions.threads);
            }

            this.annotationBaseGTB = new GTBManager(outputAnnotFile);

            // The genotype files are merged into the companion file in input order; this merge is
            // not sorted or indexed here.
            if (!gtyFiles.isEmpty()) {
                List<GTBManager> gtyManagers = new List<>();

                for (File file : gtyFiles) {
                    gtyManagers.add(new GTBManager(file));
                }

                Processor.setInputs(gtyManagers.apply(GTBInputOption::new))
                        .setOutput(new GTBOutputOption(outputGTYFile))
                        .bridge(new Variant2Variant())
                        .setListener(new InputOutputListener<>())
                        .submit(inputsOptions.threads);
            }
        }

        workflow.getLogger().info("{} variants that passed variant filtration are stored in {}.", this.annotationBaseGTB.numOfVariants(), outputAnnotFile.getPath());

        if (saveGTY) {
            GTBManager outputGTYManager = new GTBManager(outputGTYFile);
            workflow.getLogger().info("{} variants' genotypes are saved in {}.", outputGTYManager.numOfVariants(), outputGTYFile.getCanonicalPath());
        }
        return this.annotationBaseGTB;
    }
}
