/*
 * Produces the annotation-base variant file in GTB format from the converted input variants found
 * in the Context, or reuses a result the global task tracker recorded for the same input and
 * options. When lift-over, an allele-count range or a SNP/InDel restriction applies, each record
 * passes through a converter. The converter drops unsuitable chromosomes and allele counts, lifts
 * coordinates, splits records into biallelic ones and filters them by type; otherwise records are
 * copied. The output is then sorted and indexed as needed, completion is recorded, and the
 * UpdatedBaseVariantSet flag tells later steps whether the base set changed. Both branches leave
 * an opened GTBManager for the output in the Context as OutputManager.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.IConverter;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

public class GenerateAnnotationBaseNoGtyTask implements ITask {
    File outputFile;
    List<FieldMeta> fields;
    RefGenomeVersion fromGenomeVersion;
    GeneralIOOptions inputsOptions;
    VCFQualityControlOptions vcfQualityControlOptions;

    /**
     * This constructor uses a class-named subfolder and suffixes the annotation file name with the
     * file ID; for example, fileID 3 yields "<annotation name>.3". Files for different IDs
     * therefore do not collide.
     */
    public GenerateAnnotationBaseNoGtyTask(GeneralIOOptions inputsOptions,
                                           VCFQualityControlOptions vcfQualityControlOptions,
                                           File outputDir,
                                           List<FieldMeta> fields,
                                           RefGenomeVersion fromGenomeVersion,
                                           boolean makeDir,
                                           int fileID) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationFileName() + "." + fileID));
        this.fields = fields;
        this.fromGenomeVersion = fromGenomeVersion;
        this.inputsOptions = inputsOptions;
        this.vcfQualityControlOptions = vcfQualityControlOptions;
    }

    /**
     * This constructor uses the fixed subfolder GenerateAnnotationBaseTask0 when makeDir is set,
     * and the annotation file name without a suffix.
     */
    public GenerateAnnotationBaseNoGtyTask(GeneralIOOptions inputsOptions,
                                           VCFQualityControlOptions vcfQualityControlOptions,
                                           File outputDir,
                                           List<FieldMeta> fields,
                                           RefGenomeVersion fromGenomeVersion,
                                           boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, "GenerateAnnotationBaseTask0");
            outputDir.mkdirs();
        }

        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), InputOutputFileSet.getAnnotationFileName()));
        this.fields = fields;
        this.fromGenomeVersion = fromGenomeVersion;
        this.inputsOptions = inputsOptions;
        this.vcfQualityControlOptions = vcfQualityControlOptions;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        IntInterval alleleNumbers = vcfQualityControlOptions.rangeOfAlleleNum;

        VariantFileMeta processedFileSet = (VariantFileMeta) context.cast("ConvertedOriginalGTBInputVariantFileSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) updatedVariantSet = false;

        // Work is redone when an upstream step changed the variants, when the output file is
        // missing, or when the tracker has no record for this task.
        boolean needRedo = updatedVariantSet;
        needRedo = needRedo || !outputFile.exists();

        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), String.valueOf(processedFileSet.hashCode()), digest());
        // The tracker key combines the class name, the hash code of the input file set and the
        // option digest; a hit returns the output path stored on completion.
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        //If the corresponding computed results exist, then reuse it
        outputPathOpt.ifPresent(file -> outputFile = file);
        // A recorded result switches outputFile to the stored path, which can differ from the one
        // built in the constructor; without a record the task reruns even if a file already exists
        // there.
        needRedo = needRedo || (!outputPathOpt.isPresent());

        // LongAdder counters accept increments from several threads, and submit below takes a
        // thread count; they count retained biallelic records by type for the summary.
        LongAdder countSnp = new LongAdder();
        LongAdder countIndel = new LongAdder();
        LongAdder countIrregular = new LongAdder();

        if (needRedo) {
            boolean isOnlySNP = inputsOptions.onlySnp;
            boolean isOnlyIndel = inputsOptions.onlyIndel;
            int threadNum = inputsOptions.threads;

            // initialize the GTB file manger
            GTBManager manger = processedFileSet.getGTB();
            GTBInputOption gtbInputOption = new GTBInputOption(new GTBReaderOption(manger, false, false));

            // initialize the chromosome liftOver interface
            LiftOver liftOver = processedFileSet.refG.to(inputsOptions.globalAnnotationGenomeVersion);
            boolean needUpdate = false;

            // Without lift-over, an allele-count range or a type filter the records are copied
            // unchanged. The chromosome filter below then never runs.
            if (liftOver != LiftOver.ITSELF || alleleNumbers != null || isOnlySNP || isOnlyIndel) {
                needUpdate = true;
            }

            // Both branches write through this setting, and the output carries two meta items that
            // describe the original chromosome and 1-based position relative to the input
            // reference genome.
            Processor.OutputSetting<Variant, GTBInputOption, Variant, GTBOutputOption> outputOption =
                    Processor.setInput(gtbInputOption).
                            setOutput(new GTBOutputOption(outputFile).
                                    addMeta(CCFMetaItem.of("ORIGINAL_CHROM", "<Type=chromosome,Description=\"Chromosome as to " + processedFileSet.refG + ".\">")).
                                    addMeta(CCFMetaItem.of("ORIGINAL_POS", "<Type=varInt32,Description=\"Physical position on the chromosome as to " + processedFileSet.refG + " (1-based coordinate).\">")));

            if (needUpdate) {
                class MyConvert implements IConverter<Variant, GTBInputOption, Variant, GTBOutputOption> {
                    @Override
                    public Iterable<Variant> converter(Variant variant, GTBInputOption gtbInputOption, long index, GTBOutputOption outputOption) throws IOException {
                        // Chromosome indexes above 24 are discarded; returning null from the
                        // converter drops the record.
                        if (variant.getChromosome().getIndex() > 24) {
                            return null;
                        }

                        // When a range is set, records without alleles are dropped, as are records
                        // whose allele count lies outside the range.
                        if (alleleNumbers != null) {
                            IndexableSet<String> alleles = variant.getAlleles();
                            if (alleles == null) {
                                return null;
                            }

                            boolean alleleNumInvalid = !alleleNumbers.contains(alleles.size(), true);

                            if (alleleNumInvalid) {
                                return null;
                            }
                        }

                        // The allele checks above run before lift-over; a variant the lift-over
                        // cannot map comes back null and is dropped.
                        if (liftOver != LiftOver.ITSELF) {
                            variant = liftOver.convert(variant);
                            if (variant == null) {
                                return null;
                            }
                        }

                        // split into biallelic variants and filter them by variant type
                        List<Variant> returns = variant.biallelic(Variant.BiallelicMode.SET_TO_MISSING).filter(v -> {
                            // Under onlySnp, every allele must be standard and at most one
                            // character long; for example, A>G is kept and A>AT is dropped.
                            if (isOnlySNP) {
                                for (String allele : v.getAlleles()) {
                                    if (allele.length() > 1 || !Variant.isStandardAllele(allele)) {
                                        return false;
                                    }
                                }
                                countSnp.increment();
                            }

                            // Under onlyIndel, the two alleles must differ in length, and each
                            // must be standard and 2 to 50 characters long. So AT>ATTG is kept,
                            // while the anchored form A>AT and any SNP are dropped.
                            if (isOnlyIndel) {
                                if (v.alleleOfIndex(0).length() == v.alleleOfIndex(1).length()) {
                                    return false;
                                }

                                for (String allele : v.getAlleles()) {
                                    if (!Variant.isStandardAllele(allele)) {
                                        return false;
                                    }

                                    if (allele.length() <= 1 || allele.length() > 50) {
                                        return false;
                                    }

                                }
                                countIndel.increment();
                            }

                            return true;
                        });

                        // If the filter rejected every biallelic part, the record is dropped as a
                        // whole.
                        if (returns.isEmpty()) {
                            return null;
                        }

                        return returns.isEmpty() ? null : returns;
                    }
                }

                outputOption.bridge(new MyConvert()).setListener(new InputOutputListener<>()).submit(threadNum);
            } else {
                outputOption.bridge(new Variant2Variant()).setListener(new InputOutputListener<>()).submit(threadNum);
            }

            // A file that is out of order is sorted in place and then reindexed; an ordered file
            // gets an index only when it lacks one.
            GTBSorter sorter = GTBSorter.setInput(outputFile);

            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(outputFile, threadNum, false);
                GTBIndexer.setInput(outputFile).save(threadNum);
            } else {
                GTBManager newVCFManager = new GTBManager(outputFile);
                if (newVCFManager.getIndexer() == null) {
                    // create the index
                    GTBIndexer.setInput(outputFile).save(threadNum);
                }
            }

            // Completion is stored with the final path, so a later run with the same input hash
            // and digest can reuse this file.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

            context.put("UpdatedBaseVariantSet", true);

            // Only types that counted something are listed; with neither flag set both counters
            // stay zero and nothing is logged.
            String outVFInfo = "";
            if (countSnp.sum() > 0) {
                outVFInfo += "\n  " + countSnp.sum() + " SNP variants are retained.";
            }
            if (countIndel.sum() > 0) {
                outVFInfo += "\n  " + countIndel.sum() + " InDel variants are retained.";
            }

            if (outVFInfo.length() > 0) {
                SetupApplication.GlobalLogger.info("Variant Filtration Summaries: {}", outVFInfo);
            }
            context.put("UpdatedBaseVariantSet", true);
        } else {
            // Reporting false lets downstream steps that read this flag reuse their own earlier
            // results.
            context.put("UpdatedBaseVariantSet", false);
        }


        // Opened in both branches from outputFile, which may be the path the tracker returned.
        GTBManager manager = new GTBManager(outputFile);
        context.put("OutputManager", manager);
    }

    /**
     * The allele-number range, the SNP/InDel flags and the lift-over target enter this digest.
     * Thread count does not.
     */
    private String digest() {
        StringBuilder sb = new StringBuilder();

        // A null range is appended as the text "null", so a run without a range gets a digest
        // distinct from any set range.
        sb.append(vcfQualityControlOptions.rangeOfAlleleNum).append("|");
        sb.append(inputsOptions.onlySnp).append("|");
        sb.append(inputsOptions.onlyIndel).append("|");
        sb.append(inputsOptions.globalAnnotationGenomeVersion);

        return ITrack.digest(sb.toString());
    }
}
