/*
 * Annotates each variant of the input GTB file with the set of genes it is linked to through
 * linkage disequilibrium with nearby gene-hitting variants, and writes the result as a new GTB
 * file with one extra int-set field. execute first asks the global task tracker whether a run with
 * the same input checksum and LD cutoff already produced an output file, and skips the work if so.
 * Otherwise it groups the input variants by chromosome and queues one processChromosomeTask per
 * chromosome on a thread pool, each writing through a shared multi-slot GTBWriter. Either way the
 * output file is published under the context key AnnotationBaseVariantSet for later tasks.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.GenotypeLD;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.progressbar.ProgressBar;

import gnu.trove.map.TMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

public class LDGeneStickingTask1 implements ITask {
    /**
     * Output field: an int32 set of gene IDs gathered from variants found in LD with a seed.
     */
    private static final String FIELD_STUCK_GENES = "GeneFeature@StuckGenes";
    /**
     * Input field read from each scanned variant; its gene IDs are the ones copied onto linked
     * seeds.
     */
    private static final String FIELD_HIT_GENES = "GeneFeature@HitGenes";
    /**
     * Together with the pointer property below, locates a variant's genotype record in its source
     * GTB file, which is opened by this ID.
     */
    private static final String PROP_SOURCE_FILE_ID = "SOURCE@FILE_ID";
    private static final String PROP_SOURCE_FILE_POINTER = "SOURCE@FILE_POINTER";
    private static final String METRIC_R_SQUARE = "R^2";
    /**
     * Half-width, in base positions, of the window around a scanned variant within which seeds are
     * tested for LD.
     */
    private static final int SCAN_RANGE = 20000000;
    private final File sigIVFile;
    private File outputFile;
    private final float ldCutoff;
    private final int threadNum;

    /**
     * When makeDir is set, output goes into a subdirectory named after this class, created if
     * absent; the file name comes from InputOutputFileSet.
     */
    public LDGeneStickingTask1(File sigIVFile, File outputDir, boolean makeDir, float ldCutoff, int threadNum) {
        this.sigIVFile = sigIVFile;
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.ldCutoff = ldCutoff;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception {
        // The tracker key combines the class name, the input file's MD5 and a digest of the LD
        // cutoff, so changing the input contents or the cutoff forces a rerun; threadNum is not
        // part of it.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(
                this.getClass().getName(),
                Utility.MD5File(sigIVFile),
                ITrack.digest(String.valueOf(ldCutoff))
        );

        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // A recorded path replaces the default output even when that file no longer exists, in
        // which case the rerun below writes to the recorded path.
        outputPathOpt.ifPresent(file -> outputFile = file);

        if (outputPathOpt.isPresent() && outputFile.exists()) {
            SetupApplication.GlobalLogger.info("LD gene sticking task is already completed. Skipping.");
        } else {
            SetupApplication.GlobalLogger.info("Link genes of variants according to LD ...");
            GTBWriter writers = null;
            try {
                GTBManager manager = new GTBManager(sigIVFile);
                // The output schema is every input field plus the stuck-genes set;
                // instance(threadNum) gives write slots addressed by index in
                // processChromosomeTask.
                writers = GTBWriter.setOutput(outputFile)
                        .addFields(manager.getAllFields())
                        .addFields(new List<>(FieldMeta.of(FIELD_STUCK_GENES, FieldType.int32Set)))
                        .instance(threadNum);

                // Resources close in reverse order at the end of this block, pool first, and only
                // afterwards does the outer finally close the writer.
                try (ProgressBar progressBar = new ProgressBar.Builder().setTextRenderer("LD Sticking", "variants").build();
                     ThreadQueue pool = new ThreadQueue(threadNum)) {
                    // Maps each chromosome to the record index range it occupies in the input
                    // file, used to limit each task's reader.
                    CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);
                    Map<String, List<Variant>> chromVariants = Utility.INSTANCE.loadVariantByChromosome(sigIVFile);

                    int index = 0;
                    for (Map.Entry<String, List<Variant>> entry : chromVariants.entrySet()) {
                        // Chromosomes are spread round-robin over write slots: with threadNum 4
                        // and six chromosomes the slots are 0, 1, 2, 3, 0, 1.
                        int writerIndex = index % threadNum;
                        index++;
                        GTBWriter finalWriters = writers;
                        pool.addTask((status1, context1) -> processChromosomeTask(entry.getKey(), entry.getValue(), writerIndex, manager, chromosomeTree, progressBar, finalWriters));
                    }
                }
            } finally {
                if (writers != null) {
                    try {
                        writers.close();
                    } catch (Exception e) {
                        SetupApplication.GlobalLogger.error("Failed to close GTBWriter.", e);
                    }
                }
            }
            SetupApplication.GlobalLogger.info("LD gene sticking process completed.");
            // Reached only after the pool block and the writer close have run; an exception thrown
            // earlier skips the record, so the next run starts over.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        }
        // Set on both the skip and run paths; MultipleTestCorrectionTask reads this key as its
        // input file.
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Computes the stuck-genes set for every seed variant of one chromosome and writes the seeds
     * to the given writer slot. Genotype readers are cached per source file ID for this task only
     * and closed in the finally block.
     */
    private void processChromosomeTask(String chromName, List<Variant> seedVariants, int writerIndex, GTBManager manager, CCFIntIndexer<Chromosome> chromosomeTree, ProgressBar progressBar, GTBWriter writers) {
        TMap<String, GTBReader> gtyReaders = new THashMap<>();
        try (GTBReader reader = new GTBReader(manager)) {
            RefinedIntBuckets buckets = chromosomeTree.getTag(Chromosome.get(chromName));
            // A chromosome absent from the indexer returns here without writing any of its seeds.
            if (buckets == null) return;
            reader.limit(buckets.getRecordIndexRange());

            // Sorting makes the positions array ascending, which the binary searches below
            // require; seeds and positions share indices.
            seedVariants.sort(Variant::compareTo);
            int[] positions = new int[seedVariants.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = seedVariants.get(i).getPosition();
            }

            // Each seed's genotypes are fetched from its source file by seeking to its recorded
            // pointer, since LD is computed from genotypes.
            for (Variant variant : seedVariants) {
                String fileId = (String) variant.getProperty(PROP_SOURCE_FILE_ID);
                long pointer = (long) variant.getProperty(PROP_SOURCE_FILE_POINTER);
                GTBReader gtyReader = gtyReaders.get(fileId);
                if (gtyReader == null) {
                    gtyReader = new GTBReader(fileId);
                    gtyReaders.put(fileId, gtyReader);
                }
                gtyReader.seek(pointer);
                Variant gtyVariant = gtyReader.read();
                variant.setGenotypes(gtyVariant.getGenotypes());
            }

            Variant variant;
            // Records come from the same input file as the seeds, so a seed that carries hit genes
            // is also compared with itself.
            while ((variant = reader.read()) != null) {
                progressBar.step(1);
                IntList geneIDs = (IntList) variant.getProperty(FIELD_HIT_GENES);
                // Variants without hit genes cannot link anything and are skipped before their
                // genotypes are loaded.
                if (geneIDs == null || geneIDs.isEmpty()) continue;

                String fileId = (String) variant.getProperty(PROP_SOURCE_FILE_ID);
                long pointer = (long) variant.getProperty(PROP_SOURCE_FILE_POINTER);
                GTBReader gtyReader = gtyReaders.get(fileId);
                if (gtyReader == null) {
                    gtyReader = new GTBReader(fileId);
                    gtyReaders.put(fileId, gtyReader);
                }
                gtyReader.seek(pointer);
                Variant gtyVariant = gtyReader.read();
                variant.setGenotypes(gtyVariant.getGenotypes());

                // A negative result encodes -(insertion point) - 1 and is turned back into the
                // insertion point. Example: positions [100, 500, 900] and a variant at 20,000,300
                // give a lower bound of 300 (insertion point 1) and an upper bound of 40,000,300
                // (insertion point 3), so seeds 1 and 2 are tested, endIndex being exclusive.
                int startIndex = Arrays.binarySearch(positions, variant.getPosition() - SCAN_RANGE);
                startIndex = (startIndex < 0) ? -startIndex - 1 : startIndex;
                int endIndex = Arrays.binarySearch(positions, variant.getPosition() + SCAN_RANGE);
                endIndex = (endIndex < 0) ? -endIndex - 1 : endIndex;

                for (int i = startIndex; i < endIndex; i++) {
                    Variant seedVariant = seedVariants.get(i);
                    IRecord record = GenotypeLD.INSTANCE.apply(seedVariant, variant);
                    // Only LD strictly above the cutoff links genes; a value equal to the cutoff
                    // is skipped.
                    if (Math.abs((float) record.get(METRIC_R_SQUARE)) <= ldCutoff) continue;

                    // The set is created on the seed's first link and accumulates IDs from every
                    // linked variant, with duplicates collapsed.
                    TIntSet stickedGeneIDSet = (TIntSet) seedVariant.getProperty(FIELD_STUCK_GENES);
                    if (stickedGeneIDSet == null) {
                        stickedGeneIDSet = new TIntHashSet();
                        seedVariant.setProperty(FIELD_STUCK_GENES, stickedGeneIDSet);
                    }
                    int size = geneIDs.size();
                    for (int j = 0; j < size; j++) {
                        stickedGeneIDSet.add(geneIDs.get(j));
                    }
                }
            }

            for (Variant seedVariant : seedVariants) {
                // Genotypes were needed only for LD; every seed then gets a stuck-genes set, empty
                // if nothing linked, so the new field is present on each written record.
                seedVariant.setGenotypes(null);
                TIntSet stickedGeneIDSet = (TIntSet) seedVariant.getProperty(FIELD_STUCK_GENES);
                if (stickedGeneIDSet == null) {
                    seedVariant.setProperty(FIELD_STUCK_GENES, new TIntHashSet());
                } else {
                    // Any -1 entry carried over from hit-gene lists is dropped.
                    stickedGeneIDSet.remove(-1);
                }
                writers.write(writerIndex, seedVariant);
            }

        } catch (Exception e) {
            SetupApplication.GlobalLogger.error("Error processing chromosome " + chromName, e);
            // The failure is logged and rethrown unchecked; the cached genotype readers are still
            // closed below.
            throw new RuntimeException("Task failed for chromosome " + chromName, e);
        } finally {
            for (GTBReader gtyReader : gtyReaders.values()) {
                try {
                    gtyReader.close();
                } catch (IOException ioException) {
                    SetupApplication.GlobalLogger.error("Failed to close a GTBReader for chromosome " + chromName, ioException);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Link genes of variants according to LD";
    }
}
