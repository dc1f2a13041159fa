/*
 * Turns the task's input variant files into GTB files in the global annotation genome version,
 * then passes one GTB file set on through the execution context. Files named .gtb are opened as
 * they are. Every other file goes through a parallel VCF reader where genotype and variant
 * controllers apply QC, user regions are excluded or included, coordinates are lifted over and
 * per-filter counters tally what was removed. Each converted or merged output is sorted and
 * indexed when needed, then recorded in the global task tracker, so a later run with the same
 * content and QC settings reopens the recorded file instead of converting again. When more than
 * one file results, they are merged into a single tracked GTB file; the context then receives
 * whether any fresh conversion happened and the resulting file set.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.input.VCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.IGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.SpecifiedINFOParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.StandardVCFGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.IGenotypeController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.IVariantController;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.objectpool.Producer;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * Runs as an executor task: the constructor only stores options and prepares the output directory,
 * and all file work happens in execute, which reads the stored options and file metadata and
 * writes two entries into the Context it is given.
 */
public class ConvertVCF2GTBTask implements ITask {
    /**
     * Supplies the input files, their reference genome (refG), the optional excluded and included
     * regions and the merged file name; its hashCode also feeds both tracker keys.
     */
    final VariantFileMeta variantFileMeta;
    /**
     * Directory for converted and merged GTB files; when makeDir was set it is the subdirectory
     * created in the constructor.
     */
    final File outputDir;
    /**
     * whether output VCF filtering details
     */
    boolean showGTY_QCMetrics = false;
    /**
     * QC options
     */
    VCFQualityControlOptions vcfOptions;
    /**
     * IO options
     */
    GeneralIOOptions generalIOOptions;

    /**
     * When makeDir is true the given directory is replaced by a subdirectory named after the
     * class's simple name, ConvertVCF2GTBTask, which is created before the fields are set, so
     * outputDir holds the directory actually written to in both cases.
     */
    public ConvertVCF2GTBTask(GeneralIOOptions generalIOOptions,
                              VCFQualityControlOptions vcfOptions,
                              VariantFileMeta variantFileMeta,
                              boolean showGTY_QCMetrics,
                              File outputDir,
                              boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.showGTY_QCMetrics = showGTY_QCMetrics;
        this.variantFileMeta = variantFileMeta;
        this.outputDir = outputDir;
        this.vcfOptions = vcfOptions;
        this.generalIOOptions = generalIOOptions;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        context.getTracker();

        // Becomes true only when at least one non-GTB input is really converted in this run;
        // reused tracker results and .gtb inputs leave it false.
        boolean isConverted = false;

        // Both maps are keyed by filter keyword; the same keywords name the counters below and are
        // looked up by the summary code, for example "GQ" or "MQ".
        Map<String, Producer<IGenotypeController>> genotypeControllers = vcfOptions.getGenotypeControllers();
        Map<String, IVariantController> variantControllers = vcfOptions.getVariantController();

        // counter variables
        Map<String, LongAdder> gtyFilterCounters = new THashMap<>(genotypeControllers.size());
        // One LongAdder per controller keyword, created once before the file loop, so counts
        // accumulate across all input files of this task rather than per file; LongAdder suits
        // increments coming from the worker threads started by submit.
        genotypeControllers.keySet().forEach(value -> gtyFilterCounters.put(value, new LongAdder()));
        Map<String, LongAdder> variantFilterCounters = new THashMap<>(variantControllers.size());
        variantControllers.keySet().forEach(value -> variantFilterCounters.put(value, new LongAdder()));

        // Allele-level totals for the missing-genotype rate; like the filter counters they are
        // shared by every input file and every worker thread.
        LongAdder totalMissingGTY = new LongAdder();
        LongAdder totalOriginGTY = new LongAdder();

        // Opened GTB files in input order, one per input file; its size decides below whether a
        // merge step runs.
        List<GTBManager> convertedInputFiles = new List<>();
        for (LiveFile liveFile : variantFileMeta.inputFiles) {
            /*
             * load each input file
             */
            GTBManager manager;
            // A name ending in .gtb is taken as already converted: it skips QC, region filtering,
            // liftover and the task tracker, and the file keeps its own coordinates.
            if (liveFile.getName().endsWith(".gtb")) {
                /*
                 * Directly loading the GTB file
                 */
                manager = new GTBManager(liveFile);
            } else {
                /*
                 * check if the convert task has already been completed
                 */
                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(liveFile), digest());
                // The key combines the class name, the MD5 of the file content and the QC-settings
                // digest, so the same content under another file name is found again, while any
                // change in content or in a QC option misses and forces a new conversion.
                Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

                // Either the path stored by an earlier run or a fresh path inside outputDir built
                // from the relabelled input name.
                File outputFile;
                if (outputPathOpt.isPresent()) {
                    /*
                     * The conversion task has been completed previously, use the recorded result file
                     */
                    outputFile = outputPathOpt.get();
                } else {
                    /*
                     * The conversion task has not been completed previously, derive the output file
                     */

                    // obtain the output file
                    // note: the labels hg19, hg18, hg36 and GRCh37 in the file name are replaced by hg38
                    String outputFileName = replaceFileName(liveFile.getName());
                    // change the extension name of vcf.gz to gtb
                    outputFile = FileUtils.changeExtension(new File(outputDir, outputFileName), ".gtb", ".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz");
                }

                // reuse the file only when it was recorded with the same QC settings (a file left by
                // a run with other settings is converted again)
                if (outputPathOpt.isPresent()) {
                    // Reopens the earlier result as recorded; no QC, sorting or indexing is
                    // repeated, and isConverted stays false for this file.
                    manager = new GTBManager(outputFile);
                } else {
                    /*
                     * Actual conversion task
                     */
                    // check if liftover is needed
                    LiftOver liftOver = variantFileMeta.refG.to(generalIOOptions.globalAnnotationGenomeVersion);

                    // Built only when coordinates will change: fields in the SOURCE group, named
                    // from refG with _CHROM and _POS suffixes, keep each variant's pre-liftover
                    // chromosome and position; with LiftOver.ITSELF both stay null.
                    FieldMeta originChromosomeField = liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_CHROM", FieldType.chromosome);
                    FieldMeta originPosField = liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_POS", FieldType.varInt32);

                    // generate instances of variant filtering
                    java.util.List<IVariantController> variantControllerInstances = variantControllers
                            .keySet()
                            .stream()
                            .map(
                                    keyword ->
                                            new IVariantController() {
                                                // Each wrapper delegates to the one shared
                                                // controller for its keyword and counts the variants
                                                // it rejects; unlike the genotype counters, this
                                                // count does not depend on showGTY_QCMetrics.
                                                final IVariantController controller = variantControllers.get(keyword);
                                                final LongAdder counter = variantFilterCounters.get(keyword);

                                                @Override
                                                public String getKeyWord() {
                                                    return keyword;
                                                }

                                                @Override
                                                public boolean filter(Variant variant) {
                                                    boolean retain = controller.filter(variant);
                                                    if (!retain) {
                                                        counter.increment();
                                                    }
                                                    return retain;
                                                }
                                            }
                            ).collect(Collectors.toList());

                    // check if excluded regions are specified
                    Map<Chromosome, IntIntervalTree<Void>> excludedRegions = variantFileMeta.excludedRegions;
                    // A null map means no region list was given and turns this check off; for a
                    // non-null map only chromosomes present as keys are examined, so variants on
                    // other chromosomes are kept.
                    boolean excludeVariants = excludedRegions != null;
                    // check if included regions are specified
                    Map<Chromosome, IntIntervalTree<Void>> includedRegions = variantFileMeta.includedRegions;
                    // Included regions act as a whitelist: when the map is non-null, variants on a
                    // chromosome missing from it, or outside its intervals, are dropped.
                    boolean includeVariants = includedRegions != null;

                    /*
                     * check the input file
                     */
                    if (liveFile.isBGZCompressed()) {
                        // check file extension
                        if (!liveFile.withExtension(".gz", ".bgz")) {
                            // A mismatched extension only produces a warning; conversion goes on
                            // with the same input.
                            SetupApplication.GlobalLogger.warn("The file {} is compressed in blocks but not standard extension name!", liveFile.getName());
                        }
                    } else if (liveFile.isGZCompressed()) {
                        // check file extension
                        if (liveFile.withExtension(".bgz")) {
                            // Plain gzip under .bgz or .gz warns the same way; a gzip file with
                            // another extension, or an uncompressed file, passes without any
                            // warning.
                            SetupApplication.GlobalLogger.warn("The file {} is NOT compressed in blocks and cannot be processed in parallel!", liveFile.getName());
                        } else if (liveFile.withExtension(".gz")) {
                            SetupApplication.GlobalLogger.warn("The file {} is NOT compressed in blocks and cannot be processed in parallel!", liveFile.getName());
                        }
                    }

                    /*
                     * start to execute the convert task
                     */
                    Processor.setInput(
                                    new VCFInputOption(liveFile).setInfoParser(new SpecifiedINFOParser(variantControllers.keySet())).setGenotypeParser(asyncTag -> {
                                        // Every call of this factory builds a new parser for the
                                        // given asyncTag and attaches one wrapped genotype
                                        // controller per keyword to it.
                                        IGenotypeParser genotypeParser = new StandardVCFGenotypeParser(asyncTag, false);
                                        for (String keyword : genotypeControllers.keySet()) {
                                            genotypeParser.setController(new IGenotypeController() {
                                                // offer() is called once per wrapper, so each parser
                                                // holds the controller instance the producer hands
                                                // out for it, whereas the variant controllers above
                                                // are single shared instances.
                                                final IGenotypeController controller = genotypeControllers.get(keyword).offer();
                                                final LongAdder counter = gtyFilterCounters.get(keyword);

                                                @Override
                                                public String getKeyWord() {
                                                    return keyword;
                                                }

                                                @Override
                                                public boolean execute(Bytes gtyBytes, Genotype genotype) {
                                                    boolean retain = controller.execute(gtyBytes, genotype);
                                                    // Rejections are counted only with showGTY_QCMetrics
                                                    // on; otherwise these counters stay zero, which
                                                    // matches the summary printing the GQ, DP, PL and AD
                                                    // lines only in that mode.
                                                    if (showGTY_QCMetrics && !retain) {
                                                        counter.increment();
                                                    }
                                                    return retain;
                                                }
                                            });
                                        }
                                        return genotypeParser;
                                    })
                            )
                            .setOutput(new GTBOutputOption(outputFile)
                                            .addMeta(CCFMetaItem.of(variantFileMeta.refG + "_CHROM", ""))
                                            .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_CHROM", FieldType.chromosome))
                                            .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_POS", FieldType.varInt32)),
                                    (inputs, output) -> output.addIndividuals(inputs.fastGet(0).getIndividuals())
                            )
                            .bridge((variant, input, index, output) -> {
                                        variant.prune();

                                        // Steps run in a fixed order: variant filters, excluded
                                        // regions, included regions, liftover, allele counting and
                                        // the biallelic step; returning null drops the variant,
                                        // and a dropped variant never reaches the genotype totals.
                                        try {
                                            // skip if the variant is filtered
                                            for (IVariantController variantFilter : variantControllerInstances) {
                                                // The loop stops at the first rejecting filter, so a
                                                // removed variant is counted under that filter's
                                                // keyword only, chosen by the iteration order of the
                                                // controllers map; later filters are not evaluated
                                                // for it.
                                                if (!variantFilter.filter(variant)) {
                                                    return null;
                                                }
                                            }

                                            // check the user-defined excluded regions
                                            if (excludeVariants) {
                                                // Region checks use the variant's coordinates before
                                                // liftover, so regions are matched against positions
                                                // in the input's own reference genome.
                                                Chromosome originChromosome = variant.getChromosome();
                                                if (excludedRegions.containsKey(originChromosome)) {
                                                    int originPos = variant.getPosition();
                                                    if (excludedRegions.get(originChromosome).contains(originPos)) {
                                                        return null;
                                                    }
                                                }
                                            }

                                            // check the user-defined included regions
                                            if (includeVariants) {
                                                Chromosome originChromosome = variant.getChromosome();
                                                if (!includedRegions.containsKey(originChromosome)) {
                                                    return null;
                                                }

                                                int originPos = variant.getPosition();
                                                if (!includedRegions.get(originChromosome).contains(originPos)) {
                                                    return null;
                                                }
                                            }

                                            // convert coordinates
                                            if (liftOver != LiftOver.ITSELF) {
                                                // The original chromosome and position are read
                                                // before convert replaces variant, since the lifted
                                                // result carries the new coordinates.
                                                Chromosome originChromosome = variant.getChromosome();
                                                int originPos = variant.getPosition();

                                                // liftover
                                                variant = liftOver.convert(variant);

                                                // skip if the liftover fails
                                                if (variant == null) {
                                                    // A position that cannot be lifted is dropped
                                                    // without touching any counter, so such losses do
                                                    // not show in the QC summary.
                                                    return null;
                                                }

                                                // store the origin chromosome and position information
                                                variant.setProperty(originChromosomeField.fullName(), originChromosome);
                                                // originChromosomeField and originPosField are
                                                // non-null here because they were built under the
                                                // same liftOver != ITSELF condition.
                                                variant.setProperty(originPosField.fullName(), originPos);
                                            }

                                            // -1 counts the missing alleles
                                            totalMissingGTY.add(variant.getGenotypes().counter().getAC(-1));
                                            // Two alleles are counted per sample: with 500 samples
                                            // a variant adds 1000 to totalOriginGTY, and if 25 of
                                            // those are missing the summary shows 2.5%. Counting
                                            // happens before the biallelic step, so calls that
                                            // step sets to missing are not included.
                                            totalOriginGTY.add(variant.getGenotypes().size() * 2L);

                                            return variant.biallelic(Variant.BiallelicMode.SET_TO_MISSING);
                                        } catch (Exception | Error e) {
                                            // Checked exceptions and Errors from filtering or
                                            // liftover are rethrown unchecked so they can leave
                                            // the bridge lambda, with the original kept as the
                                            // cause.
                                            throw new RuntimeException(e);
                                        }
                                    }
                            )
                            .setListener(new InputOutputListener<>())
                            .submit(generalIOOptions.threads);

                    // check is Sorted
                    GTBSorter sorter = GTBSorter.setInput(outputFile);
                    // The file is sorted only when the check reports it out of order, and a sort
                    // is followed by a fresh index; an already ordered file gets an index only
                    // when none is found, so both branches end with an indexed file.
                    if (!sorter.isOrdered(generalIOOptions.threads)) {
                        // if the file is not sorted, sort and save
                        sorter.sort(outputFile, generalIOOptions.threads, false);
                        GTBIndexer.setInput(outputFile).save(generalIOOptions.threads);
                    } else {
                        // if the file is sorted, check if the index file exists
                        if (new GTBManager(outputFile).getIndexer() == null) {
                            // if the index file does not exist, build index file
                            GTBIndexer.setInput(outputFile).save(generalIOOptions.threads);
                        }
                    }

                    // Opened only after sorting and indexing, so the manager sees the final file
                    // and its indexer.
                    manager = new GTBManager(outputFile);

                    // set the output path
                    completeTaskResult.setOutputPath(outputFile);
                    // record the task completion
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                    // Reaching this point means the file was written, sorted, indexed and
                    // recorded; a failure earlier leaves no tracker entry, so a later run converts
                    // the file again.
                    isConverted = true;

                    // Counts come from the finished GTB file, after QC, region filters and failed
                    // liftovers have removed variants.
                    SetupApplication.GlobalLogger.info("{} variants of {} subjects that passed QC are stored in {} with {} coordinates.\n",
                            manager.numOfVariants(), manager.numOfIndividuals(), manager.getFile(), generalIOOptions.globalAnnotationGenomeVersion);
                }
            }

            /*
             * print variant/genotype modified summary
             */
            String outQCInfo = "";
            // The summary is built after every input, including .gtb and reused files, and shows
            // the running totals of all files handled so far, since the counters are not reset
            // between files.
            if (!vcfOptions.disableQC) {
                // Guarded so no division by zero happens while no allele has been counted yet.
                if (totalOriginGTY.sum() > 0) {
                    // LongAdder's toString gives its sum, so the counters print directly; 25
                    // missing of 1000 alleles gives "25/1000(2.5%)" under the #.##% pattern.
                    outQCInfo += "\n  " + totalMissingGTY + "/" + totalOriginGTY + "(" + new DecimalFormat("#.##%").format(((double) totalMissingGTY.sum()) / totalOriginGTY.sum()) + ")" + " genotypes with low quality are changed to non-call";
                }

                // These four lines can be non-zero only with showGTY_QCMetrics on, because the
                // genotype wrappers count only then.
                if (showGTY_QCMetrics) {
                    // A filter turned off (e.g. '--gty-gq 0') has no counter.
                    if (gtyFilterCounters.containsKey("GQ") && gtyFilterCounters.get("GQ").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("GQ").sum() + " genotypes with low quality " + "(Phred Quality Score < " + vcfOptions.gtyGq + ") are changed to non-call";
                    }

                    if (gtyFilterCounters.containsKey("DP") && gtyFilterCounters.get("DP").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("DP").sum() + " genotypes with read depth < " + vcfOptions.gtyDp + " are changed to non-call";
                    }

                    if (gtyFilterCounters.containsKey("PL") && gtyFilterCounters.get("PL").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("PL").sum() + " genotypes with high probability to be confusing " + "(Phred-scaled likelihoods < " + vcfOptions.gtyPl + ") are changed to non-call";
                    }

                    if (gtyFilterCounters.containsKey("AD") && gtyFilterCounters.get("AD").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("AD").sum() + " genotypes with the fraction of the reads carrying alternative allele > " + vcfOptions.gtyAdHomRef + " at a reference-allele homozygous genotype or " + "< " + vcfOptions.gtyAdHomAlt + " at an alternative-allele homozygous genotype or " + "< " + vcfOptions.gtyAdHet + " at a heterozygous genotype are changed to non-call";
                    }
                }

                // Variant counters grow whenever a filter rejects, so these lines need only the
                // keyword's presence and a positive count; the LongAdder is concatenated directly,
                // which prints its sum.
                if (variantFilterCounters.containsKey("MQ")) {
                    if (variantFilterCounters.get("MQ").sum() > 0) {
                        outQCInfo += "\n  " + variantFilterCounters.get("MQ") + " variants with low mapping quality (mapping quality score < " + vcfOptions.mq + ") are excluded";
                    }
                }

                if (variantFilterCounters.containsKey("QUAL")) {
                    if (variantFilterCounters.get("QUAL").sum() > 0) {
                        outQCInfo += "\n  " + variantFilterCounters.get("QUAL") + " variants with low sequencing quality (Phred Quality Score < " + vcfOptions.qual + ") are excluded";
                    }
                }

                if (variantFilterCounters.containsKey("FS")) {
                    if (variantFilterCounters.get("FS").sum() > 0) {
                        outQCInfo += "\n  " + variantFilterCounters.get("FS") + " variants with the overall strand bias Phred-scaled p-value (using " + "Fisher's exact test) over " + vcfOptions.fs + " are excluded";
                    }
                }

                // ALLELE_NUM, AF, AC and AN each report their configured range as [start,end]
                // taken from the matching interval option.
                if (variantFilterCounters.containsKey("ALLELE_NUM")) {
                    if (variantFilterCounters.get("ALLELE_NUM").sum() > 0) {
                        IntInterval value = vcfOptions.rangeOfAlleleNum;
                        outQCInfo += "\n  " + variantFilterCounters.get("ALLELE_NUM") + " variants with the alternative allele number outside the range " + "[" + value.start() + "," + value.end() + "] are excluded";
                    }
                }

                if (variantFilterCounters.containsKey("AF")) {
                    if (variantFilterCounters.get("AF").sum() > 0) {
                        FloatInterval value = vcfOptions.af;
                        outQCInfo += "\n  " + variantFilterCounters.get("AF") + " variants with the alternative allele frequency (AF) outside the range " + "[" + value.start() + "," + value.end() + "] are excluded";
                    }
                }

                if (variantFilterCounters.containsKey("AC")) {
                    if (variantFilterCounters.get("AC").sum() > 0) {
                        IntInterval value = vcfOptions.ac;
                        outQCInfo += "\n  " + variantFilterCounters.get("AC") + " variants with the alternative allele count (AC) outside the range " + "[" + value.start() + "," + value.end() + "] are excluded";
                    }
                }

                if (variantFilterCounters.containsKey("AN")) {
                    if (variantFilterCounters.get("AN").sum() > 0) {
                        IntInterval value = vcfOptions.an;
                        outQCInfo += "\n  " + variantFilterCounters.get("AN") + " variants with the non-missing allele number (AN) outside the range " + "[" + value.start() + "," + value.end() + "] are excluded";
                    }
                }

                // The list of accepted FILTER labels is joined with commas for the message.
                if (variantFilterCounters.containsKey("FILTER")) {
                    if (variantFilterCounters.get("FILTER").sum() > 0) {
                        List<String> value = vcfOptions.seqFilter;
                        outQCInfo += "\n  " + variantFilterCounters.get("FILTER") + " variants NOT with the filter label [" + value.toString(",") + "] are excluded";
                    }
                }
                // Nothing is logged when every shown count is zero and no allele has been counted.
                if (!outQCInfo.isEmpty())
                    SetupApplication.GlobalLogger.info("Quality Control Summaries: {}", outQCInfo);
            }

            // GTB inputs, reused results and fresh conversions all end up in the same list, in
            // input order.
            convertedInputFiles.add(manager);
        }


        // Stored before the merge step, so it reflects only the per-file conversions and not
        // whether a merge ran.
        context.put("UpdatedBaseVariantSet", isConverted);

        VariantFileMeta convertedFileSet;
        // With a single file no merge happens and that file is passed on as it is; with two or
        // more they are combined into finalFileName inside outputDir.
        if (convertedInputFiles.size() > 1) {
            // merge multiple files
            TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), String.valueOf(variantFileMeta.hashCode()),
                    digest(String.valueOf(convertedInputFiles.size()))
            );
            // The merge key uses the hash of variantFileMeta and a digest of the file count plus
            // the QC settings rather than file contents, so it matches whenever those values
            // repeat.
            Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

            GTBManager mergedGTB;
            if (!outputPathOpt.isPresent()) {
                // merging if the merging process not completed
                File mergedOutput = FileUtils.getSubFile(outputDir, variantFileMeta.finalFileName);
                // Each opened GTB file becomes one input; the output header takes fields, metadata
                // and individuals from the first input alone, and Variant2Variant carries records
                // from every input into the merged file.
                Processor.setInputs(convertedInputFiles.apply(GTBInputOption::new))
                        .setOutput(
                                new GTBOutputOption(mergedOutput),
                                (inputs, output) -> {
                                    output.addFields(inputs.fastGet(0).getAllFields());
                                    output.addMeta(inputs.fastGet(0).getMeta());
                                    output.addIndividuals(inputs.fastGet(0).getIndividuals());
                                }
                        )
                        .bridge(new Variant2Variant())
                        .setListener(new InputOutputListener<>())
                        .submit(generalIOOptions.threads);

                // check is Sorted
                GTBSorter sorter = GTBSorter.setInput(mergedOutput);
                // Same sort-then-index rule as for single conversions, applied to the merged file
                // before its completion is recorded.
                if (!sorter.isOrdered(generalIOOptions.threads)) {
                    // if the file is not sorted, sort and save
                    sorter.sort(mergedOutput, generalIOOptions.threads, false);
                    GTBIndexer.setInput(mergedOutput).save(generalIOOptions.threads);
                } else {
                    // if the file is sorted, check if the index file exists
                    if (new GTBManager(mergedOutput).getIndexer() == null) {
                        // if the index file does not exist, build index file
                        GTBIndexer.setInput(mergedOutput).save(generalIOOptions.threads);
                    }
                }

                mergedGTB = new GTBManager(mergedOutput);

                // set the output path
                completeTaskResult.setOutputPath(mergedOutput);
                // record the task completion
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            } else {
                // loading directly if the merging process completed
                File mergedOutput = outputPathOpt.get();
                // A recorded merge is reopened from its stored path without further checks.
                mergedGTB = new GTBManager(mergedOutput);
            }

            // Either way the result is described as GTB input in globalAnnotationGenomeVersion,
            // regardless of the refG of the original files.
            convertedFileSet = new VariantFileMeta(mergedGTB, InputType.GTB, generalIOOptions.globalAnnotationGenomeVersion);
        } else {
            convertedFileSet = new VariantFileMeta(convertedInputFiles.get(0), InputType.GTB, generalIOOptions.globalAnnotationGenomeVersion);
        }

        // The chosen file set is stored in the shared Context under this key.
        context.put("ConvertedOriginalGTBInputVariantFileSet", convertedFileSet);
    }

    /**
     * replace file name based on the origin reference genome label
     *
     * @param fileName origin file name
     * @return replaced file name
     */
    private String replaceFileName(String fileName) {
        // replaceAll takes a regex, but these labels contain no special characters, so every
        // occurrence is swapped literally: "cohort.GRCh37.vcf.gz" becomes "cohort.hg38.vcf.gz",
        // and a name without any label comes back unchanged.
        return fileName
                .replaceAll("hg19", "hg38")
                .replaceAll("hg18", "hg38")
                .replaceAll("hg36", "hg38")
                .replaceAll("GRCh37", "hg38");
    }

    /**
     * generate digest message
     */
    private String digest(String code) throws IOException {
        // Used for the merge key: the given code, here the file count, is prepended to every QC
        // option, so merging a different number of files or changing any QC option gives a
        // different digest.
        return ITrack.digest(
                code + vcfOptions.disableQC
                        + vcfOptions.gtyGq
                        + vcfOptions.gtyDp
                        + vcfOptions.gtyAdHomRef
                        + vcfOptions.gtyAdHomAlt
                        + vcfOptions.gtyAdHet
                        + vcfOptions.gtyPl
                        + vcfOptions.af
                        + vcfOptions.ac
                        + vcfOptions.an
                        + vcfOptions.infoQC
                        + vcfOptions.mq
                        + vcfOptions.fs
                        + vcfOptions.qual
                        + vcfOptions.rangeOfAlleleNum
                        + vcfOptions.seqFilter
                        + vcfOptions.gtyQc
        );
    }

    /**
     * generate digest message
     */
    private String digest() {
        // Used for per-file keys: the hash of variantFileMeta and every QC option are joined with
        // | and digested, so changing any of these options makes every earlier per-file record
        // miss.
        return ITrack.digest(
                variantFileMeta.hashCode()
                        + "|"
                        + vcfOptions.disableQC
                        + "|"
                        + vcfOptions.gtyGq
                        + "|"
                        + vcfOptions.gtyDp
                        + "|"
                        + vcfOptions.gtyAdHomRef
                        + "|"
                        + vcfOptions.gtyAdHomAlt
                        + "|"
                        + vcfOptions.gtyAdHet
                        + "|"
                        + vcfOptions.gtyPl
                        + "|"
                        + vcfOptions.af
                        + "|"
                        + vcfOptions.ac
                        + "|"
                        + vcfOptions.an
                        + "|"
                        + vcfOptions.infoQC
                        + "|"
                        + vcfOptions.mq
                        + "|"
                        + vcfOptions.fs
                        + "|"
                        + vcfOptions.qual
                        + "|"
                        + vcfOptions.rangeOfAlleleNum
                        + "|"
                        + vcfOptions.seqFilter
                        + "|"
                        + vcfOptions.gtyQc
        );
    }
}
