/*
 * Builds a per-gene AFGRE table from a background variant set and registers it with the global
 * task tracker so later runs can reuse it. execute first looks up a prior run by the input file's
 * MD5 and a settings digest. It rebuilds only when an upstream flag reports a changed variant or
 * gene set, or when no usable output exists. A rebuild reads the gene regions and their variant
 * pointers, seeks each pointer in the annotation GTB, and hands the collected variants to a fixed
 * set of calculators run in batches of threadNum. Their records go to a CCF file, which is then
 * indexed, and the output path is published in the shared context.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.analysis.GeneMutationFuncImpactFreqCalcuThread;
import edu.ixlaza.pmglab.analysis.GenomeRegion;
import edu.ixlaza.pmglab.annotation.Var2RegionMapper;
import edu.ixlaza.pmglab.annotation.VarGeneFeatureType;
import edu.ixlaza.pmglab.annotation.database.gene.IGeneFeature;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.basic.VarInt32Box;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.LongList;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.MutationCountAnalysisOptions;
import edu.ixlaza.pmglab.kgga.command.setting.AFGRESetting;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GenerateReferenceAFGRETask implements ITask {
    /**
     * Starts as a fixed file name inside the output directory; execute replaces it with the path
     * the tracker recorded when a matching earlier run is found.
     */
    File outputFile;
    String[] scoreFieldNames;
    String[] freqFieldNames;
    MutationCountAnalysisOptions mutationCountAnalysisOptions;
    /**
     * Used as the thread pool size, the number of reusable calculator objects, and therefore the
     * batch size of genes processed between awaits.
     */
    int threadNum;

    public GenerateReferenceAFGRETask(MutationCountAnalysisOptions mutationCountAnalysisOptions, File outputDir, String[] scoreFieldNames, String[] freqFieldNames, boolean makeDir, int threadNum) {
        // With makeDir the output lands in a subdirectory named after this class's simple name;
        // otherwise outputDir is used as given.
        if (makeDir) {
            // prepare output directory
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }

        outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), "gene.mutation.score.freq.weight.hg38.ccf"));

        this.scoreFieldNames = scoreFieldNames;
        this.freqFieldNames = freqFieldNames;
        this.mutationCountAnalysisOptions = mutationCountAnalysisOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status lastReturn, Context context) throws Exception, Error {
        context.getTracker();

        File inputFile = (File) context.cast("AnnotationBaseVariantSet");

        // whether re-generate the common variant set?
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");

        // A missing flag in the context is treated as an unchanged variant set.
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        Boolean updatedGeneSet = (Boolean) context.cast("UpdatedBaseGeneSet");

        // A completed run is keyed by class name, the MD5 of the input variant set, and the digest
        // of the AFGRE settings and field names.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), Utility.MD5File(inputFile), this.digest());

        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        // A hit from the tracker overrides the default output location, so the existence check
        // below looks at the recorded file.
        outputPathOpt.ifPresent(file -> this.outputFile = file);

        // Example: both flags false and a tracker hit gives false here, and the run is skipped
        // unless the recorded file has been deleted.
        boolean needRedo = updatedVariantSet || updatedGeneSet || !outputPathOpt.isPresent();

        // A tracker entry can outlive its file, so existence is checked separately from the
        // lookup.
        needRedo = needRedo || !this.outputFile.exists();

        if (needRedo) {

            SetupApplication.GlobalLogger.info("Generate AFGRE with background variants ...");

            List<String> neededFields = new List<>();
            GTBManager manager = new GTBManager(inputFile);

            // Short field names are resolved to full names through the manager; score fields come
            // first, then frequency fields, then the two source fields.
            for (String fieldName : scoreFieldNames) {
                FieldMeta field = manager.getField(fieldName);
                neededFields.add(field.fullName());
            }

            for (String fieldName : freqFieldNames) {
                FieldMeta field = manager.getField(fieldName);
                neededFields.add(field.fullName());
            }

            neededFields.add("SOURCE@FILE_ID");
            neededFields.add("SOURCE@FILE_POINTER");

            GTBReader annotReader = new GTBReader(
                    new GTBReaderOption(manager, false, false)
                            .addFields(neededFields));

            List<GenomeRegion> geneRegions = new List<>();

            // read the gene region of the original gene annotation
            File geneAnnotationFile = FileUtils.getSubFile(inputFile.getParentFile().getParentFile(),
                    "/AssignVar2GeneTask/genes.annot.hg38.ccf");

            // The gene annotation is read from a fixed path two directory levels above the input
            // variant set.
            Var2RegionMapper var2RegionMapper = new Var2RegionMapper();
            Map<String, GenomeRegion> geneRegionMap = var2RegionMapper.readAssignedVarPointersOfGenes(geneAnnotationFile);

            // Only the region values are kept; the map's string keys are not used afterwards.
            for (Map.Entry<String, GenomeRegion> entry : geneRegionMap.entrySet()) {
                geneRegions.add(entry.getValue());
            }

            // Regions are visited in ascending start pointer order, with ties on start broken by
            // end pointer.
            geneRegions.sort(Comparator.comparingLong(GenomeRegion::getStartPointer).thenComparingLong(GenomeRegion::getEndPointer));

            // Reused for every gene and cleared at the start of each iteration.
            LongList pointersAnnotFile = new LongList();
            Map<String, float[]> geneResults = new THashMap<>();

            // initiate the output
            FieldGroupMetas outputFields = new FieldGroupMetas()
                    .addField("Basic@SymbolID", FieldType.varInt32)
                    .addField("Basic@GeneSubRegionTypeID", FieldType.varInt32)
                    .addField("Basic@Chromosome", FieldType.chromosome)
                    .addField("Basic@Start", FieldType.varInt32)
                    .addField("Basic@End", FieldType.varInt32)
                    .addFields(new List<FieldMeta>() {{
                        // One float32 array column per score field follows the five fixed basic
                        // columns; frequency fields get no output column.
                        for (String scoreFieldName : scoreFieldNames) {
                            add(FieldMeta.of(scoreFieldName, FieldType.float32Array));
                        }
                    }});

            CCFWriter writer = CCFWriter.setOutput(this.outputFile).addFields(outputFields).instance();

            // An unchecked cast of a nested integer-keyed map that is shared with every
            // calculator.
            Map<Integer, Map<Integer, int[]>> geneRegionLengthMap = (Map<Integer, Map<Integer, int[]>>) context.cast("geneSubRegionLength");

            // initiate threadPool
            ThreadQueue threadPool = new ThreadQueue(threadNum);
            threadPool.setParam(GeneMutationFuncImpactFreqCalcuThread.class, geneResults);

            GeneMutationFuncImpactFreqCalcuThread[] geneMutationFuncImpactCalcus = new GeneMutationFuncImpactFreqCalcuThread[threadNum];

            AFGRESetting afgreOptions = mutationCountAnalysisOptions.afgre;

            // Calculators are created once and reused across batches, each configured with the
            // AFGRE Cs parameter.
            for (int i = 0; i < geneMutationFuncImpactCalcus.length; i++) {
                geneMutationFuncImpactCalcus[i] = new GeneMutationFuncImpactFreqCalcuThread(freqFieldNames, scoreFieldNames, outputFields, geneRegionLengthMap);
                geneMutationFuncImpactCalcus[i].setParameters(afgreOptions.getCs());
            }

            int geneNum = geneRegions.size();
            IndexableSet<String> geneSymbolMap = (IndexableSet<String>) context.cast("geneSymbolIDMap");
            int workingThreadNum = 0;
            int effectiveRegionNum = 0;

            // A slot is used only for genes with at least one pointer. Example with threadNum 4
            // and 10 such genes: batches flush after the 4th and 8th genes, and the loop after
            // this one flushes the last 2.
            for (int i = 0; i < geneNum; i++) {
                GenomeRegion gene = geneRegions.get(i);

                edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList pb = gene.getOutcomeVarPointers();
                pointersAnnotFile.clear();

                if (pb != null) {
                    TLongIterator pbIters = pb.iterator();

                    while (pbIters.hasNext()) {
                        long pointer = pbIters.next();
                        pointersAnnotFile.add(pointer);
                    }

                    // fetch corresponding mutations from variant list
                    if (!pointersAnnotFile.isEmpty()) {
                        // Pointers are sorted so variants are read from the annotation file in
                        // ascending pointer order.
                        pointersAnnotFile.sort();
                        int size = pointersAnnotFile.size();
                        List<Variant> variantsTmp = new List<>();
                        for (int m = 0; m < size; m++) {
                            annotReader.seek(pointersAnnotFile.get(m));
                            Variant annotVariant = annotReader.read();
                            variantsTmp.add(annotVariant);
                        }
                        // Overwriting a calculator's gene properties is only done after the
                        // previous batch has been awaited, which is why a full batch is flushed
                        // before any slot is reused.
                        geneMutationFuncImpactCalcus[workingThreadNum].setGeneProperties(gene.getLabel(), gene.getType(), gene.getChromID(), variantsTmp);
                        geneMutationFuncImpactCalcus[workingThreadNum].setGeneSymbolMap(geneSymbolMap);

                        threadPool.addTask(geneMutationFuncImpactCalcus[workingThreadNum]);

                        workingThreadNum++;
                    }
                }

                // This check also runs for genes that filled no slot, but it can only trigger on
                // the iteration that filled the last slot.
                if (workingThreadNum >= geneMutationFuncImpactCalcus.length) {
                    threadPool.await();

                    for (int j = 0; j < workingThreadNum; j++) {
                        // A null record means the calculator produced nothing for that gene; it is
                        // neither written nor counted.
                        IRecord iRecord = geneMutationFuncImpactCalcus[j].getiRecord();
                        if (iRecord != null) {
                            writer.write(iRecord);
                            effectiveRegionNum += 1;
                        }
                    }

                    workingThreadNum = 0;
                }
            }

            // Flushes a final partial batch left when the number of non-empty genes is not a
            // multiple of threadNum.
            if (workingThreadNum > 0) {
                threadPool.await();

                for (int j = 0; j < workingThreadNum; j++) {
                    IRecord iRecord = geneMutationFuncImpactCalcus[j].getiRecord();
                    if (iRecord != null) {
                        writer.write(iRecord);
                        effectiveRegionNum += 1;
                    }
                }
            }

            // The writer must be closed before indexing, because the indexer reads the finished
            // output file.
            threadPool.close();
            annotReader.close();
            writer.close();
            // The index record holds only the two named fields, so position 0 is the chromosome
            // and position 1 is the start.
            GTBIndexer.setInput(outputFile, "Basic@Chromosome", "Basic@Start")
                    .getChromosomeFrom(record -> (Chromosome) record.get(0))
                    .getPositionFrom(record -> {
                        VarInt32Box box = (VarInt32Box) record.getBox(1);
                        return box.intValue();
                    }).save(threadNum);

            SetupApplication.GlobalLogger.info("{} background gene regions are obtained AFGREs for {} score(s).", effectiveRegionNum, scoreFieldNames.length);

            // record the task
            completeTaskResult.setOutputPath(outputFile);
            // Recording the result lets a later run with the same input MD5 and settings digest
            // reuse this file instead of rebuilding it.
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

            // Signals to later tasks that the gene-level reference was regenerated in this run.
            context.put("UpdatedBaseGeneSet", true);
        } else {

            context.put("UpdatedBaseGeneSet", false);
        }

        // Published in both branches, so later tasks always find the output file under this class
        // key.
        context.put(GenerateReferenceAFGRETask.class, this.outputFile);
    }

    private void extractAllGeneFeatures(Variant var, Map<Integer, Set<Integer>> geneVarIDMap, boolean needSubIntron, int dependentSubIntron) {
        String feature = null;
        List<IGeneFeature> geneFeatureAnnots = new List<>();

        geneFeatureAnnots.addAll(IGeneFeature.instancesOf((List) var.getProperty("GeneFeature@RefGene")));
        geneFeatureAnnots.addAll(IGeneFeature.instancesOf((List) var.getProperty("GeneFeature@GENCODE")));
        geneFeatureAnnots.addAll(IGeneFeature.instancesOf((List) var.getProperty("GeneFeature@KnownGene")));

        for (IGeneFeature item : geneFeatureAnnots) {
            int geneSymbIndex = item.getGeneSymbolID();
            byte featureID = item.getTypeID();
            if (featureID == VarGeneFeatureType.INTRONIC.getFeatureID() && needSubIntron) {
                if (item.getSubRegionID() > dependentSubIntron) {
                    continue;
                }
            }

            Set<Integer> varType = geneVarIDMap.computeIfAbsent(geneSymbIndex, k -> new HashSet<>());
            varType.add((int) featureID);
        }
    }

    /**
     * The AFGRE settings and the score and frequency field names enter the digest. The thread
     * count does not.
     */
    private String digest() {
        AFGRESetting afgreOptions = this.mutationCountAnalysisOptions.afgre;
        // The strings are concatenated in a fixed order, so reordering the field names changes the
        // digest and forces a rebuild even when the set of fields is the same.
        return ITrack.digest(afgreOptions.toString() + Arrays.toString(scoreFieldNames) + Arrays.toString(freqFieldNames));
    }
}
