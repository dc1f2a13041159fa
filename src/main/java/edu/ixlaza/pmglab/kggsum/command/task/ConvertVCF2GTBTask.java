/*
 * Converts each input variant file to the GTB format, applying genotype and variant quality
 * control and optional liftover to the global reference genome, then hands the result to later
 * tasks through the Context. Files already ending in .gtb are opened as they are. Other files are
 * converted unless the global task tracker already holds an output for the same file content and
 * settings digest. Shared LongAdder counters gather filter and missing-genotype totals while
 * conversion runs, and a QC summary is logged after each file. When more than one file results,
 * the files are merged into one sorted GTB, itself cached through the tracker.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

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
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.IGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.SpecifiedINFOParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.StandardVCFGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.IGenotypeController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.IVariantController;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.GlobalAnnotationGenomeVersion;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.objectpool.Producer;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * Convert VCF files to files in the format of GTB
 * with standard quality control (QC) of genotypes
 */
public class ConvertVCF2GTBTask implements ITask {
    /**
     * Supplies the input files, their reference genome (refG) and the file name used when several
     * results are merged.
     */
    final VariantFileMeta variantFileMeta;
    final File outputDir;
    /**
     * When false, genotype controllers still filter but do not increment their counters, so the
     * per-filter genotype lines are left out of the summary.
     */
    boolean showGTY_QCMetrics = false;
    VCFQualityControlOptions vcfOptions;
    GeneralIOOptions generalIOOptions;

    /**
     * When makeDir is true, output goes into a subdirectory named after the class
     * (ConvertVCF2GTBTask) under the given directory; the result of mkdirs is not checked.
     */
    public ConvertVCF2GTBTask(GeneralIOOptions generalIOOptions, VCFQualityControlOptions vcfOptions, VariantFileMeta variantFileMeta, boolean showGTY_QCMetrics, File outputDir, boolean makeDir) {
        // add subfile
        if (makeDir) {
            // The parameter is reassigned before it is stored, so the field holds the nested
            // directory.
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.showGTY_QCMetrics = showGTY_QCMetrics;
        this.variantFileMeta = variantFileMeta;
        this.outputDir = outputDir;

        this.vcfOptions = vcfOptions;
        this.generalIOOptions = generalIOOptions;
    }

    /**
     * Requires vcfOptions and generalIOOptions to be non-null, since both are read
     * unconditionally. On success it leaves two Context entries, a flag and the converted
     * VariantFileMeta.
     */
    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // Becomes true only if at least one file is actually converted in this run; reused or
        // native GTB files leave it false.
        boolean isConverted = false;

        // count the number of genotypes and variants that are removed by each controller
        Map<String, Producer<IGenotypeController>> genotypeControllers = vcfOptions.getGenotypeControllers();
        // Variant controllers are shared instances, while genotype controllers come from Producers
        // so each parser can take its own instance.
        Map<String, IVariantController> variantControllers = vcfOptions.getVariantController();

        // One LongAdder per controller keyword, created up front so the wrappers below can look
        // them up without further synchronisation; LongAdder keeps concurrent increments from
        // parser and bridge threads cheap.
        Map<String, LongAdder> gtyFilterCounters = new THashMap<>(genotypeControllers.size());
        genotypeControllers.keySet().forEach(keyword -> gtyFilterCounters.put(keyword, new LongAdder()));

        Map<String, LongAdder> variantFilterCounters = new THashMap<>(variantControllers.size());
        variantControllers.keySet().forEach(keyword -> variantFilterCounters.put(keyword, new LongAdder()));

        // count the total number of QCed genotypes
        LongAdder totalMissingGTY = new LongAdder();
        // Both totals, like the filter counters, are created once outside the file loop, so each
        // file's summary reports totals accumulated over all files converted so far.
        LongAdder totalOriginGTY = new LongAdder();

        // Collects one manager per input file, in input order; its size decides below whether a
        // merge is needed.
        List<GTBManager> convertedInputFiles = new List<>();
        // convert VCF to the GTB
        for (LiveFile inputFile : variantFileMeta.inputFiles) {
            // ignore the file that is already in the GTB format
            GTBManager manager;

            // Chosen by file name alone; such files skip QC, liftover and tracking.
            if (inputFile.getName().endsWith(".gtb")) {
                manager = new GTBManager(inputFile);
            } else {
                // other input files are treated as VCF and converted to the GTB format

                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), digest());

                // The tracker key combines the class name, the MD5 of the file content and a
                // digest of the reference genome and every QC setting. Changing any QC threshold
                // therefore yields a different key and forces a fresh conversion.
                Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
                File outputFile;

                // reuse if temporary file is already generated
                if (outputPathOpt.isPresent()) {
                    outputFile = outputPathOpt.get();
                } else {
                    // For example "cohort.hg19.vcf.gz" becomes "cohort.hg38.vcf.gz", and the
                    // extension change then gives it a .gtb ending inside outputDir.
                    String outputFileName = replaceFileName(inputFile.getName());
                    outputFile = FileUtils.changeExtension(new File(outputDir, outputFileName), ".gtb", ".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz");
                }

                // reuse the file only when the tracker recorded it with the same settings
                if (outputPathOpt.isPresent() && outputFile.exists()) {
                    // A tracker record whose file has since been deleted falls through to
                    // conversion, which rewrites the file at the recorded path.
                    manager = new GTBManager(outputFile);
                } else {
                    // convert VCF to GTB
                    LiftOver liftOver = variantFileMeta.refG.to(GlobalAnnotationGenomeVersion.refGenomeVersion);

                    // These descriptors exist only when coordinates change; the bridge uses their
                    // full names to store each variant's original chromosome and position.
                    FieldMeta originChromosomeField = liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_CHROM", FieldType.chromosome);
                    FieldMeta originPosField = liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_POS", FieldType.varInt32);

                    // Wraps each variant controller so that every rejected variant increments the
                    // counter of that controller's keyword.
                    java.util.List<IVariantController> variantControllerInstances = variantControllers.keySet().stream().map(keyword -> {
                        return new IVariantController() {
                            final IVariantController controller = variantControllers.get(keyword);
                            final LongAdder counter = variantFilterCounters.get(keyword);

                            @Override
                            public String getKeyWord() {
                                return keyword;
                            }

                            @Override
                            public boolean filter(Variant variant) {
                                // Filtering is delegated unchanged; the wrapper only counts
                                // rejections.
                                boolean retain = this.controller.filter(variant);

                                if (!retain) {
                                    counter.increment();
                                }

                                return retain;
                            }
                        };
                    }).collect(Collectors.toList());

                    // These checks only log warnings and never stop conversion. A block-compressed
                    // file without a .gz or .bgz extension gets a warning, and so does a plain
                    // gzip file named .gz or .bgz. A plain gzip file with any other extension
                    // passes silently.
                    if (inputFile.isBGZCompressed()) {
                        if (!inputFile.withExtension(".gz", ".bgz")) {
                            SetupApplication.GlobalLogger.warn("The file {} is compressed in blocks but not standard extension name!", inputFile.getName());
                        }
                    } else if (inputFile.isGZCompressed()) {
                        // a plain gzip-compressed file cannot be processed in parallel
                        if (inputFile.withExtension(".bgz")) {
                            SetupApplication.GlobalLogger.warn("The file {} is NOT compressed in blocks and cannot be processed in parallel!", inputFile.getName());
                        } else if (inputFile.withExtension(".gz")) {
                            SetupApplication.GlobalLogger.warn("The file {} is NOT compressed in blocks and cannot be processed in parallel!", inputFile.getName());
                        }
                    }

                    // Only the MQ INFO field is parsed, and the genotype parser factory is called
                    // per parser index, so each call gets newly wrapped controllers.
                    Processor.setInput(new VCFInputOption(inputFile)
                            .setInfoParser(new SpecifiedINFOParser("MQ"))
                            .setGenotypeParser(i -> {
                                // Each wrapper registered next takes the controller slot for its
                                // keyword, placing counting around the original QC check.
                                IGenotypeParser parser = new StandardVCFGenotypeParser(i, false);

                                // override controllers
                                for (String keyword : genotypeControllers.keySet()) {
                                    parser.setController(new IGenotypeController() {
                                        // A fresh controller is taken from the Producer for each
                                        // parser, while the counter stays shared across all
                                        // parsers.
                                        final IGenotypeController controller = genotypeControllers.get(keyword).offer();
                                        final LongAdder counter = gtyFilterCounters.get(keyword);

                                        @Override
                                        public String getKeyWord() {
                                            return keyword;
                                        }

                                        @Override
                                        public boolean execute(Bytes bytes, Genotype genotype) {
                                            try {
                                                // Genotype rejections are counted only when
                                                // showGTY_QCMetrics is set.
                                                boolean retain = controller.execute(bytes, genotype);
                                                if (showGTY_QCMetrics && !retain) {
                                                    counter.increment();
                                                }
                                                return retain;
                                            } catch (Exception e) {
                                                // The raw bytes are printed before rethrowing so the
                                                // offending record is visible; the wrapped exception
                                                // ends the conversion.
                                                System.out.println(bytes);
                                                e.printStackTrace();
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    });
                                }

                                return parser;
                            })
                    ).setOutput(new GTBOutputOption(outputFile)
                                    .addMeta(CCFMetaItem.of(variantFileMeta.refG + "_CHROM", ""))
                                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_CHROM", FieldType.chromosome))
                                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_POS", FieldType.varInt32))
                                    ,
                            (inputs, output) -> {
                                // The output's sample list is copied from the first (here the
                                // only) input.
                                output.addIndividuals(inputs.fastGet(0).getIndividuals());
                            })
                            .bridge((variant, inputOption, pointer, outputOption) -> {
                                // early pruning the useless field
                                variant.prune();

                                /* filtering */

                                // special filter
                                for (IVariantController controller : variantControllerInstances) {
                                    // Controllers run in list order and the first rejection drops
                                    // the variant, so later controllers never see it and only the
                                    // first rejecting keyword is counted.
                                    if (!controller.filter(variant)) {
                                        return null;
                                    }
                                }

                                // liftover variant
                                if (liftOver != LiftOver.ITSELF) {
                                    // The original coordinates are read before convert replaces
                                    // the variant, so they can be kept as SOURCE fields.
                                    Chromosome originChromosome = variant.getChromosome();
                                    int originPos = variant.getPosition();

                                    // A null result means the position could not be lifted over,
                                    // and the variant is dropped.
                                    variant = liftOver.convert(variant);

                                    if (variant == null) {
                                        return null;
                                    }

                                    // These names match the SOURCE fields declared on the output,
                                    // so the original coordinates are written with each variant.
                                    variant.setProperty(originChromosomeField.fullName(), originChromosome);
                                    variant.setProperty(originPosField.fullName(), originPos);
                                }

                                // Missing Rate Summary
                                totalMissingGTY.add(variant.getGenotypes().counter().getAC(-1));
                                // Missing-allele totals are taken after filtering and liftover but
                                // before the biallelic step. The denominator counts two allele
                                // slots per sample: 100 samples give 200, and 10 missing slots
                                // give 10/200, reported as "5%".
                                totalOriginGTY.add((long) variant.getGenotypes().size() * 2);
                                // Multi-allelic genotypes are reduced to biallelic form, with the
                                // SET_TO_MISSING mode applied to genotypes that do not fit.
                                return variant.biallelic(Variant.BiallelicMode.SET_TO_MISSING);
                            })
                            .setListener(new InputOutputListener<>())
                            .submit(this.generalIOOptions.threads);

                    // The manager is opened only after submit returns, when the output file has
                    // been written.
                    manager = new GTBManager(outputFile);

                    // The output path must be set before recording completion so that later runs
                    // can find and reuse the file.
                    completeTaskResult.setOutputPath(outputFile);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

                    isConverted = true;
                    SetupApplication.GlobalLogger.info("{} variants of {} subjects that passed QC are stored in {} with {} coordinates.\n", manager.numOfVariants(), manager.numOfIndividuals(), manager.getFile(), GlobalAnnotationGenomeVersion.refGenomeVersion);
                }
            }

            // output converted FILE summary (QC)
            String outQCInfo = "";

            // The summary runs for every file, including native GTB and reused files, which add
            // nothing to the counters.
            if (!this.vcfOptions.disableQC) {
                if (totalOriginGTY.sum() > 0) {
                    // DecimalFormat "#.##%" scales by 100 and keeps at most two decimals, so 1/3
                    // prints as "33.33%".
                    outQCInfo += "\n  " + totalMissingGTY + "/" + totalOriginGTY + "(" + new DecimalFormat("#.##%").format((double) totalMissingGTY.sum() / totalOriginGTY.sum()) + ") genotypes with low quality are changed to non-call";
                }

                // These lookups assume the GQ, DP, PL and AD keywords exist in the genotype
                // controller map whenever metrics are shown.
                if (showGTY_QCMetrics) {
                    if (gtyFilterCounters.get("GQ").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("GQ").sum() + " genotypes with low quality (Phred Quality Score < " + this.vcfOptions.gtyGq + ") are changed to non-call";
                    }

                    if (gtyFilterCounters.get("DP").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("DP").sum() + " genotypes with read depth < " + this.vcfOptions.gtyDp + " are changed to non-call";
                    }

                    if (gtyFilterCounters.get("PL").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("PL").sum() + " genotypes with high probability to be confusing (Phred-scaled likelihoods < " + this.vcfOptions.gtyPl + ") are changed to non-call";
                    }

                    if (gtyFilterCounters.get("AD").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("AD").sum() + " genotypes with the fraction of the reads carrying alternative allele > " + this.vcfOptions.gtyAdHomRef + " at a reference-allele homozygous genotype or < " + this.vcfOptions.gtyAdHomAlt + " at an alternative-allele homozygous genotype or < " + this.vcfOptions.gtyAdHet + " at a heterozygous genotype are changed to non-call";
                    }
                }


                // Variant keywords are checked with containsKey because only the enabled
                // controllers are present. The LongAdder is concatenated directly, and its string
                // form is its sum.
                if (variantFilterCounters.containsKey("MQ") && variantFilterCounters.get("MQ").sum() > 0) {
                    outQCInfo += "\n  " + variantFilterCounters.get("MQ") + " variants with low mapping quality (mapping quality score < " + this.vcfOptions.mq + ") are excluded";
                }

                if (variantFilterCounters.containsKey("QUAL") && variantFilterCounters.get("QUAL").sum() > 0) {
                    outQCInfo += "\n  " + variantFilterCounters.get("QUAL") + " variants with low sequencing quality (Phred Quality Score < " + this.vcfOptions.qual + ") are excluded";
                }

                if (variantFilterCounters.containsKey("FS") && variantFilterCounters.get("FS").sum() > 0) {
                    outQCInfo += "\n  " + variantFilterCounters.get("FS") + " variants with the overall strand bias Phred-scaled p-value (using Fisher's exact test) over " + this.vcfOptions.fs + " are excluded";
                }

                if (variantFilterCounters.containsKey("ALLELE_NUM") && variantFilterCounters.get("ALLELE_NUM").sum() > 0) {
                    IntInterval value = this.vcfOptions.rangeOfAlleleNum;
                    // Bounds are printed as the interval's start and end, for example [1,1] when
                    // exactly one alternative allele is allowed.
                    outQCInfo += "\n  " + variantFilterCounters.get("ALLELE_NUM") + " variants with the alternative allele number outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("AF") && variantFilterCounters.get("AF").sum() > 0) {
                    FloatInterval value = this.vcfOptions.af;
                    outQCInfo += "\n  " + variantFilterCounters.get("AF") + " variants with the alternative allele frequency (AF) outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("AC") && variantFilterCounters.get("AC").sum() > 0) {
                    IntInterval value = this.vcfOptions.ac;
                    outQCInfo += "\n  " + variantFilterCounters.get("AC") + " variants with the alternative allele count (AC) outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("AN") && variantFilterCounters.get("AN").sum() > 0) {
                    IntInterval value = this.vcfOptions.an;
                    outQCInfo += "\n  " + variantFilterCounters.get("AN") + " variants with the non-missing allele number (AN) outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("FILTER") && variantFilterCounters.get("FILTER").sum() > 0) {
                    List<String> value = this.vcfOptions.seqFilter;
                    // Lists the accepted FILTER labels joined by commas.
                    outQCInfo += "\n  " + variantFilterCounters.get("FILTER") + " variants NOT with the filter label [" + value.toString(",") + "] are excluded";
                }

                if (!outQCInfo.isEmpty()) {
                    SetupApplication.GlobalLogger.info("Quality Control Summaries: {}", outQCInfo);
                }
            }

            // Added whether the file was converted, reused or already in GTB format, so the list
            // keeps input order.
            convertedInputFiles.add(manager);
        }

        // Tells later tasks whether a new base variant set was produced in this run.
        context.put("UpdatedBaseVariantSet", isConverted);

        VariantFileMeta convertedFileSet;

        // merge into a single file when more than one file was converted
        if (convertedInputFiles.size() > 1) {
            // The merge key uses the hash of the whole file set as its input id and includes the
            // file count in the settings digest, unlike the per-file key, which hashes file
            // content.
            TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), String.valueOf(variantFileMeta.hashCode()), digest(String.valueOf(convertedInputFiles.size())));

            Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

            GTBManager mergedGTB;

            // Without a tracker record the files are merged into variantFileMeta.finalFileName
            // inside outputDir.
            if (!outputPathOpt.isPresent()) {
                // merge the converted GTB files if the size of files is greater than 1 (final status: 1)
                File mergedOutput = FileUtils.getSubFile(outputDir, variantFileMeta.finalFileName);

                // Every converted file becomes an input, and Variant2Variant copies variants
                // through unchanged.
                Processor.setInputs(convertedInputFiles.apply(GTBInputOption::new))
                        .setOutput(new GTBOutputOption(mergedOutput),
                                (inputs, output) -> {
                                    // obtain fields and individuals from the first input
                                    output.addFields(inputs.fastGet(0).getAllFields());
                                    // Fields, meta and samples are taken from the first input
                                    // alone, so the merge relies on all inputs sharing these.
                                    output.addMeta(inputs.fastGet(0).getMeta());
                                    output.addIndividuals(inputs.fastGet(0).getIndividuals());
                                })
                        .bridge(new Variant2Variant())
                        .setListener(new InputOutputListener<>())
                        .submit(this.generalIOOptions.threads);

                // The merged file is sorted in place, with the same path used as source and
                // destination, before it is opened or recorded.
                GTBSorter.setInput(mergedOutput).sort(mergedOutput, this.generalIOOptions.threads, false);

                mergedGTB = new GTBManager(mergedOutput);

                completeTaskResult.setOutputPath(mergedOutput);

                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

            } else {
                File mergedOutput = outputPathOpt.get();
                mergedGTB = new GTBManager(mergedOutput);
            }

            // The merged set is described as GTB with the global reference version, since every
            // input was converted or lifted to it.
            convertedFileSet = new VariantFileMeta(mergedGTB, InputType.GTB, GlobalAnnotationGenomeVersion.refGenomeVersion);
        } else {
            // With exactly one file, that file's manager is used directly and nothing is merged or
            // sorted.
            convertedFileSet = new VariantFileMeta(convertedInputFiles.get(0), InputType.GTB, GlobalAnnotationGenomeVersion.refGenomeVersion);
        }

        // Later tasks read the variant set from this key.
        context.put("ConvertedInputVariantFileSet", convertedFileSet);
    }

    /**
     * replace all key words in a file name (from GRCh37 to hg38 version)
     */
    private String replaceFileName(String fileName) {
        // Plain literal replacements applied in sequence: "hg19", "hg18", "hg36" and "GRCh37" each
        // become "hg38" wherever they occur in the name.
        return fileName.replaceAll("hg19", "hg38").replaceAll("hg18", "hg38").replaceAll("hg36", "hg38").replaceAll("GRCh37", "hg38");
    }

    /**
     * determine whether this version has been executed before
     */
    private String digest(String customizedSetting) {
        // Joins the prefix, the reference genome ("." when variantFileMeta is null) and every QC
        // setting with "|". Any change in a threshold, interval or filter list changes the string
        // and so the digest.
        String setting = customizedSetting + "|" + (this.variantFileMeta == null ? "." : this.variantFileMeta.refG) + "|" +
                this.vcfOptions.disableQC + "|" +
                this.vcfOptions.gtyGq + "|" +
                this.vcfOptions.gtyDp + "|" +
                this.vcfOptions.gtyAdHomRef + "|" +
                this.vcfOptions.gtyAdHomAlt + "|" +
                this.vcfOptions.gtyAdHet + "|" +
                this.vcfOptions.gtyPl + "|" +
                this.vcfOptions.af + "|" +
                this.vcfOptions.ac + "|" +
                this.vcfOptions.an + "|" +
                this.vcfOptions.infoQC + "|" +
                this.vcfOptions.mq + "|" +
                this.vcfOptions.fs + "|" +
                this.vcfOptions.qual + "|" +
                this.vcfOptions.rangeOfAlleleNum + "|" +
                this.vcfOptions.seqFilter;
        // The joined settings are reduced to a digest used as part of the tracker key.
        return ITrack.digest(setting);
    }

    /**
     * Builds the same string as the overload above, without the leading customized part; used for
     * the per-file conversion key.
     */
    private String digest() {
        String setting = (this.variantFileMeta == null ? "." : this.variantFileMeta.refG) + "|" +
                this.vcfOptions.disableQC + "|" +
                this.vcfOptions.gtyGq + "|" +
                this.vcfOptions.gtyDp + "|" +
                this.vcfOptions.gtyAdHomRef + "|" +
                this.vcfOptions.gtyAdHomAlt + "|" +
                this.vcfOptions.gtyAdHet + "|" +
                this.vcfOptions.gtyPl + "|" +
                this.vcfOptions.af + "|" +
                this.vcfOptions.ac + "|" +
                this.vcfOptions.an + "|" +
                this.vcfOptions.infoQC + "|" +
                this.vcfOptions.mq + "|" +
                this.vcfOptions.fs + "|" +
                this.vcfOptions.qual + "|" +
                this.vcfOptions.rangeOfAlleleNum + "|" +
                this.vcfOptions.seqFilter;
        return ITrack.digest(setting);
    }
}
