/*
 * Converts each input variant file into a sorted, indexed GTB file and, when there is more than
 * one, merges them into a single GTB. Non-GTB inputs pass through one parallel pipeline: genotype
 * and variant quality control, region include/exclude filters, liftover to the global annotation
 * genome version, and biallelic normalisation. The tracker records a digest of each finished
 * output, so a later run reuses the file when the digest still matches. QC counters and totals are
 * shared by every input file and every parser thread. Results go back through the Context under
 * two keys.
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
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * Executor task whose options are fixed at construction; execute reads them and writes its outputs
 * only into the Context and the output directory.
 */
public class ConvertPGen2GTBTask implements ITask {
    final VariantFileMeta variantFileMeta;
    final File outputDir;
    /**
     * Genotype filter counters are only incremented when this is true, so the per-metric genotype
     * lines in the QC summary stay empty otherwise.
     */
    boolean showGTY_QCMetrics = false;
    VCFQualityControlOptions vcfOptions;
    GeneralIOOptions generalIOOptions;

    /**
     * 将原始 GTB/VCF 转换为统一的 GTB 表示，并在必要时完成基因型质控、坐标转换与合并。
     *
     * @param showGTY_QCMetrics 是否统计并输出每项基因型 QC 指标所过滤的基因型数量
     * @param outputDir         输出目录
     */
    public ConvertPGen2GTBTask(GeneralIOOptions generalIOOptions, VCFQualityControlOptions vcfOptions,
                               VariantFileMeta variantFileMeta,
                               boolean showGTY_QCMetrics, File outputDir, boolean createDir) {
        // With createDir the work goes into a subdirectory named after this class's simple name,
        // and mkdirs also creates any missing parents; an existing directory is simply reused.
        if (createDir) {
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
     * Builds one GTBManager per input, in input order, then either merges them or keeps the single
     * one, and publishes the result. The "UpdatedBaseVariantSet" flag it stores tells later steps
     * whether any file was rebuilt on this run.
     */
    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // 获取上下文
        ITrack track = context.getTracker();

        // 进行格式转换
        boolean isConverted = false;
        // Genotype controllers are producers because each parser thread needs its own instance
        // through offer(). Variant controllers are single instances, looked up by keyword inside
        // the counting wrappers.
        Map<String, Producer<IGenotypeController>> genotypeControllers = vcfOptions.getGenotypeControllers();
        Map<String, IVariantController> variantControllers = vcfOptions.getVariantController();

        // One LongAdder per filter keyword, created before the file loop. Counts therefore
        // accumulate across all input files, and many parser threads can increment them at once
        // without locking.
        Map<String, LongAdder> gtyFilterCounters = new THashMap<>(genotypeControllers.size());
        genotypeControllers.keySet().forEach(keyword -> {
            gtyFilterCounters.put(keyword, new LongAdder());
        });
        Map<String, LongAdder> variantFilterCounters = new THashMap<>(variantControllers.size());
        variantControllers.keySet().forEach(keyword -> {
            variantFilterCounters.put(keyword, new LongAdder());
        });

        // Totals behind the missing-genotype percentage in the summary, also accumulated across
        // all files.
        LongAdder totalMissingGTY = new LongAdder();
        LongAdder totalOriginGTY = new LongAdder();
        List<GTBManager> convertedInputFiles = new List<>();

        // convertedInputFiles ends up with exactly one manager per input file, whether the file
        // was converted, reused from a previous run or passed through.
        for (LiveFile inputFile : variantFileMeta.inputFiles) {
            GTBManager manager;
            // A file already ending in .gtb is used as it is, with no QC, region filtering or
            // liftover applied to it here.
            if (inputFile.getName().endsWith(".gtb")) {
                manager = new GTBManager(inputFile);
            } else {
                // The source build tag in the name is rewritten before the extension change. For
                // example "cohort_GRCh37.vcf.gz" becomes "cohort_hg38.vcf.gz", and changeExtension
                // then receives ".gtb" together with the VCF and compression suffixes.
                String outputFileName = replaceFileName(inputFile.getName());
                File outputFile = FileUtils.changeExtension(new File(outputDir, outputFileName), ".gtb", ".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz");

                // 使用记录判断是否已经执行过该模块
                if (outputFile.exists() && track.contains(digestAll(outputFile))) {
                    manager = new GTBManager(outputFile);
                } else {

                    // 1.从VCF到GTB的转换，并进行坐标转换
                    LiftOver liftOver = variantFileMeta.refG.to(this.generalIOOptions.globalAnnotationGenomeVersion);

                    // 记录坐标转换前的原始位置信息（如果发生改变）
                    FieldMeta originChromosomeField = liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_CHROM", FieldType.chromosome);
                    FieldMeta originPosField = liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_POS", FieldType.varInt32);


                    {
                        // 为每个变异质控器包装计数器
                        java.util.List<IVariantController> variantControllerInstances = variantControllers.keySet().stream().map(keyword -> new IVariantController() {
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
                        }).collect(Collectors.toList());


                        // A null map disables that check entirely. A non-null map applies to every
                        // variant in this file.
                        Map<Chromosome, IntIntervalTree<Void>> excludedRegions = variantFileMeta.excludedRegions;
                        boolean excludeVariants = excludedRegions != null;
                        Map<Chromosome, IntIntervalTree<Void>> includedRegions = variantFileMeta.includedRegions;
                        boolean includeVariants = includedRegions != null;


                        // These checks only log a warning about the mismatch between compression
                        // and extension; the conversion below runs either way.
                        if (inputFile.isBGZCompressed()) {
                            if (!inputFile.withExtension(".gz", ".bgz")) {
                                SetupApplication.GlobalLogger.warn("The file {} is compressed in blocks but not standard extension name!", inputFile.getName());
                            }
                        } else if (inputFile.isGZCompressed()) {
                            if (inputFile.withExtension(".bgz")) {
                                SetupApplication.GlobalLogger.warn("The file {} is NOT compressed in blocks and cannot be processed in parallel!", inputFile.getName());
                            } else if (inputFile.withExtension(".gz")) {
                                SetupApplication.GlobalLogger.warn("The file {} is NOT compressed in blocks and cannot be processed in parallel!", inputFile.getName());
                            }
                        }

                        // The genotype parser factory runs once per value of i. Each parser gets
                        // fresh controller instances from the producers, while all of them feed
                        // the same counters. The INFO parser is given the variant filter keywords.
                        Processor.setInput(new VCFInputOption(inputFile).setInfoParser(new SpecifiedINFOParser(variantControllers.keySet())).setGenotypeParser(i -> {
                            IGenotypeParser parser = new StandardVCFGenotypeParser(i, false);
                            for (String keyword : genotypeControllers.keySet()) {
                                // 每个解析器获取独立的基因型质控实例，计数器共享
                                parser.setController(new IGenotypeController() {
                                    final IGenotypeController controller = genotypeControllers.get(keyword).offer();
                                    final LongAdder counter = gtyFilterCounters.get(keyword);

                                    @Override
                                    public String getKeyWord() {
                                        return keyword;
                                    }

                                    @Override
                                    public boolean execute(Bytes bytes, Genotype genotype) {
                                        boolean retain = controller.execute(bytes, genotype);
                                        // A genotype rejected by a controller is still counted in
                                        // the missing-genotype totals below, because those totals
                                        // are read after parsing.
                                        if (showGTY_QCMetrics && !retain) {
                                            counter.increment();
                                        }
                                        return retain;
                                    }
                                });
                            }
                            return parser;
                        })).setOutput(
                                new GTBOutputOption(outputFile).addMeta(CCFMetaItem.of(variantFileMeta.refG + "_CHROM", ""))
                                        .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_CHROM", FieldType.chromosome))
                                        .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of("SOURCE", variantFileMeta.refG + "_POS", FieldType.varInt32))
                                ,
                                (inputs, output) -> {
                                    // There is a single input here, so the individuals come from
                                    // that one VCF.
                                    output.addIndividuals(inputs.fastGet(0).getIndividuals());
                                }
                        ).bridge((variant, vcfInputOption, l, outputOption) -> {

                            // Per-variant bridge: returning null drops the variant from the
                            // output. The steps run in a fixed order: prune, variant QC, exclude
                            // regions, include regions, liftover, genotype statistics, then
                            // biallelic conversion.
                            variant.prune();

                            try {
                                // Controllers run in list order and stop at the first rejection,
                                // so a variant failing several filters is counted only under the
                                // first one.
                                for (IVariantController controller : variantControllerInstances) {
                                    if (!controller.filter(variant)) {
                                        // 未通过质控
                                        return null;
                                    }
                                }

                                // 先过滤，再判断是否在区域内，然后进行坐标转换
                                {
                                    // Regions are tested on the original coordinates, before
                                    // liftover. For example, with an excluded interval 100..200 on
                                    // chr1, a variant at chr1:150 is dropped, while one on a
                                    // chromosome missing from the map is kept.
                                    if (excludeVariants) {
                                        Chromosome originChromosome = variant.getChromosome();
                                        if (excludedRegions.containsKey(originChromosome)) {
                                            int originPos = variant.getPosition();
                                            if (excludedRegions.get(originChromosome).contains(originPos)) {
                                                // 需要排除掉
                                                return null;
                                            }
                                        }
                                    }

                                    // Here a chromosome missing from the include map drops the
                                    // variant, unlike the exclude check, which keeps it.
                                    if (includeVariants) {
                                        Chromosome originChromosome = variant.getChromosome();
                                        if (!includedRegions.containsKey(originChromosome)) {
                                            return null;
                                        } else {
                                            int originPos = variant.getPosition();
                                            if (!includedRegions.get(originChromosome).contains(originPos)) {
                                                return null;
                                            }
                                        }
                                    }
                                }

                                // 参考基因组坐标转换
                                if (liftOver != LiftOver.ITSELF) {
                                    // The original chromosome and position are captured before
                                    // convert replaces the variant. A null result means the
                                    // position could not be mapped, and the variant is dropped.
                                    Chromosome originChromosome = variant.getChromosome();
                                    int originPos = variant.getPosition();
                                    variant = liftOver.convert(variant);
                                    if (variant != null) {
                                        variant.setProperty(originChromosomeField.fullName(), originChromosome);
                                        variant.setProperty(originPosField.fullName(), originPos);
                                    } else {
                                        return null;
                                    }
                                }

                                // Counted after filtering and liftover, so dropped variants add
                                // nothing. The total assumes two alleles per genotype: 100
                                // individuals add 200, and getAC(-1) adds the missing allele count
                                // for the same variant.
                                totalMissingGTY.add(variant.getGenotypes().counter().getAC(-1));
                                totalOriginGTY.add((long) variant.getGenotypes().size() * 2);
                                // Biallelic conversion happens last, so the statistics above
                                // reflect the variant before this step.
                                return variant.biallelic(Variant.BiallelicMode.SET_TO_MISSING);
                            } catch (Exception | Error e) {
                                // The bridge lambda cannot throw checked exceptions, so any
                                // failure is rethrown wrapped in a RuntimeException.
                                throw new RuntimeException(e);
                            }
                        }).setListener(new InputOutputListener<>()).submit(generalIOOptions.threads);
                    }

                    // 测试是否需要排序
                    GTBSorter sorter = GTBSorter.setInput(outputFile);
                    // Sorting writes back to the same file and is followed by indexing. An already
                    // ordered file is only indexed when it has no index yet.
                    if (!sorter.isOrdered(generalIOOptions.threads)) {
                        sorter.sort(outputFile, generalIOOptions.threads, false);
                        GTBIndexer.setInput(outputFile).save(generalIOOptions.threads);
                    } else {
                        if (new GTBManager(outputFile).getIndexer() == null) {
                            // 仅生成索引
                            GTBIndexer.setInput(outputFile).save(generalIOOptions.threads);
                        }
                    }

                    // The manager is reopened after sorting and indexing so that it reads the
                    // final file. The digest is also taken then, so it matches the file's final
                    // length and modification time on the next run.
                    manager = new GTBManager(outputFile);
                    track.add(this.getClass().getName(), digestAll(outputFile));
                    // Set whenever any file is rebuilt. It forces the merged output to be rebuilt
                    // as well and is published to the Context.
                    isConverted = true;
                    SetupApplication.GlobalLogger.info("{} variants of {} subjects that passed QC are stored in {} with {} coordinates.\n", manager.numOfVariants(), manager.numOfIndividuals(), manager.getFile(), generalIOOptions.globalAnnotationGenomeVersion);
                }
            }

            // 打印质控信息
            String outQCInfo = "";
            // The summary is logged after every input file, including reused and pass-through
            // ones. Because the counters are cumulative, each summary reports running totals
            // across the files processed so far.
            if (!vcfOptions.disableQC) {
                // Example: 30 missing out of 200 gives "30/200(15%)". The "#.##%" pattern keeps at
                // most two decimals, so 0.1234 prints as 12.34%.
                if (totalOriginGTY.sum() > 0) {
                    outQCInfo += "\n  " + totalMissingGTY + "/" + totalOriginGTY + "(" + new DecimalFormat("#.##%").format(totalMissingGTY.sum() / (double) totalOriginGTY.sum()) + ") genotypes with low quality are changed to non-call";
                }
                if (this.showGTY_QCMetrics) {
                    // A filter turned off (e.g. '--gty-gq 0') has no counter.
                    if (gtyFilterCounters.containsKey("GQ") && gtyFilterCounters.get("GQ").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("GQ").sum() + " genotypes with low quality (Phred Quality Score < " + vcfOptions.gtyGq + ") are changed to non-call";
                    }

                    if (gtyFilterCounters.containsKey("DP") && gtyFilterCounters.get("DP").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("DP").sum() + " genotypes with read depth < " + vcfOptions.gtyDp + " are changed to non-call";
                    }

                    if (gtyFilterCounters.containsKey("PL") && gtyFilterCounters.get("PL").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("PL").sum() + " genotypes with high probability to be confusing (Phred-scaled likelihoods < " + vcfOptions.gtyPl + ") are changed to non-call";
                    }

                    if (gtyFilterCounters.containsKey("AD") && gtyFilterCounters.get("AD").sum() > 0) {
                        outQCInfo += "\n  " + gtyFilterCounters.get("AD").sum() + " genotypes with the fraction of the reads carrying alternative allele > " + vcfOptions.gtyAdHomRef + " at a reference-allele homozygous genotype or < " + vcfOptions.gtyAdHomAlt + " at an alternative-allele homozygous genotype or < " + vcfOptions.gtyAdHet + " at a heterozygous genotype are changed to non-call";
                    }
                }

                // Variant filter lines do not depend on showGTY_QCMetrics. Concatenating the
                // LongAdder inserts its toString, which is the current sum.
                if (variantFilterCounters.containsKey("MQ") && variantFilterCounters.get("MQ").sum() > 0) {
                    outQCInfo += "\n  " + variantFilterCounters.get("MQ") + " variants with low mapping quality (mapping quality score < " + vcfOptions.mq + ") are excluded";
                }

                if (variantFilterCounters.containsKey("QUAL") && variantFilterCounters.get("QUAL").sum() > 0) {
                    outQCInfo += "\n  " + variantFilterCounters.get("QUAL") + " variants with low sequencing quality (Phred Quality Score < " + vcfOptions.qual + ") are excluded";
                }

                if (variantFilterCounters.containsKey("FS") && variantFilterCounters.get("FS").sum() > 0) {
                    outQCInfo += "\n  " + variantFilterCounters.get("FS") + " variants with the overall strand bias Phred-scaled p-value (using Fisher's exact test) over " + vcfOptions.fs + " are excluded";
                }

                // The bounds printed are the configured option values, not values measured from
                // the data.
                if (variantFilterCounters.containsKey("ALLELE_NUM") && variantFilterCounters.get("ALLELE_NUM").sum() > 0) {
                    IntInterval value = vcfOptions.rangeOfAlleleNum;
                    outQCInfo += "\n  " + variantFilterCounters.get("ALLELE_NUM") + " variants with the alternative allele number outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("AF") && variantFilterCounters.get("AF").sum() > 0) {
                    FloatInterval value = vcfOptions.af;
                    outQCInfo += "\n  " + variantFilterCounters.get("AF") + " variants with the alternative allele frequency (AF) outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("AC") && variantFilterCounters.get("AC").sum() > 0) {
                    IntInterval value = vcfOptions.ac;
                    outQCInfo += "\n  " + variantFilterCounters.get("AC") + " variants with the alternative allele count (AC) outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("AN") && variantFilterCounters.get("AN").sum() > 0) {
                    IntInterval value = vcfOptions.an;
                    outQCInfo += "\n  " + variantFilterCounters.get("AN") + " variants with the non-missing allele number (AN) outside the range [" + value.start() + "," + value.end() + "] are excluded";
                }

                if (variantFilterCounters.containsKey("FILTER") && variantFilterCounters.get("FILTER").sum() > 0) {
                    List<String> value = vcfOptions.seqFilter;
                    outQCInfo += "\n  " + variantFilterCounters.get("FILTER") + " variants NOT with the filter label [" + value.toString(",") + "] are excluded";
                }

                // Nothing is logged when no counter or total produced a line.
                if (!outQCInfo.isEmpty()) {
                    SetupApplication.GlobalLogger.info("Quality Control Summaries: {}", outQCInfo);
                }

            }
            // Added in input order; the merge below reads the header from the first element.
            convertedInputFiles.add(manager);
        }

        // 记录本次是否进行了格式转换
        context.put("UpdatedBaseVariantSet", isConverted);

        // 更新变异文件集合
        VariantFileMeta convertedFileSet;

        // With more than one file the inputs are merged into one GTB. Otherwise the single manager
        // is wrapped directly.
        if (convertedInputFiles.size() > 1) {
            // The merged file is named by finalFileName inside the output directory.
            File mergedOutput = FileUtils.getSubFile(outputDir, variantFileMeta.finalFileName);
            String code = digest(mergedOutput);

            GTBManager mergedGTB;

            // A previous merge is reused only if no input was rebuilt on this run, the file
            // exists, and its digest is tracked. The merge key comes from digest, not digestAll.
            if (!isConverted && mergedOutput.exists() && track.contains(code)) {
                mergedGTB = new GTBManager(mergedOutput);
            } else {
                // 进行合并
                Processor.setInputs(convertedInputFiles.apply(GTBInputOption::new))
                        .setOutput(new GTBOutputOption(mergedOutput), (inputs, output) -> {
                            output.addFields(inputs.fastGet(0).getAllFields());
                            output.addMeta(inputs.fastGet(0).getMeta());
                            output.addIndividuals(inputs.fastGet(0).getIndividuals());
                        }).bridge(new Variant2Variant()).setListener(new InputOutputListener<>()).submit(generalIOOptions.threads);

                // 测试是否需要排序
                GTBSorter sorter = GTBSorter.setInput(mergedOutput);
                // Same sort-then-index rule as for the single converted files, applied to the
                // merged output.
                if (!sorter.isOrdered(generalIOOptions.threads)) {
                    sorter.sort(mergedOutput, generalIOOptions.threads, false);
                    GTBIndexer.setInput(mergedOutput).save(generalIOOptions.threads);
                } else {
                    if (new GTBManager(mergedOutput).getIndexer() == null) {
                        // 仅生成索引
                        GTBIndexer.setInput(mergedOutput).save(generalIOOptions.threads);
                    }
                }

                // 更新
                mergedGTB = new GTBManager(mergedOutput);
                // The digest is recomputed after sorting and indexing, so it reflects the merged
                // file's final state.
                track.add(this.getClass().getName(), digest(mergedOutput));
            }

            // 统一为单个
            convertedFileSet = new VariantFileMeta(mergedGTB, InputType.GTB, generalIOOptions.globalAnnotationGenomeVersion);

        } else {
            // 保持原引用
            convertedFileSet = new VariantFileMeta(convertedInputFiles.get(0), InputType.GTB, generalIOOptions.globalAnnotationGenomeVersion);
        }

        // Downstream steps read the unified GTB file set from this key.
        context.put("ConvertedOriginalGTBInputVariantFileSet", convertedFileSet);
    }

    /**
     * Each replaceAll pattern is a literal build tag without regex metacharacters, so every
     * occurrence of it in the name is rewritten to hg38.
     */
    private String replaceFileName(String fileName) {
        return fileName.replaceAll("hg19", "hg38").replaceAll("hg18", "hg38").replaceAll("hg36", "hg38").replaceAll("GRCh37", "hg38");
    }

    /**
     * Concatenates path, size, modification time and every QC option with no separators. Unlike
     * digestAll it omits variantFileMeta, so it depends only on the file and the QC settings.
     */
    private String digest(File outputFile) throws IOException {
        return outputFile.getCanonicalPath() + outputFile.length() + outputFile.lastModified() + vcfOptions.disableQC + vcfOptions.gtyGq + vcfOptions.gtyDp + vcfOptions.gtyAdHomRef + vcfOptions.gtyAdHomAlt + vcfOptions.gtyAdHet + vcfOptions.gtyPl + vcfOptions.af + vcfOptions.ac + vcfOptions.an + vcfOptions.infoQC + vcfOptions.mq + vcfOptions.fs + vcfOptions.qual + vcfOptions.rangeOfAlleleNum + vcfOptions.seqFilter + vcfOptions.gtyQc;
    }

    /**
     * Same inputs as digest, but led by variantFileMeta.hashCode() and separated by "|". Any
     * change in that hash, the output file or a QC option yields a different key.
     */
    private String digestAll(File outputFile) throws IOException {
        return variantFileMeta.hashCode() + "|" + outputFile.getCanonicalPath() + "|" + outputFile.length() + "|" + outputFile.lastModified() + "|" + vcfOptions.disableQC + "|" + vcfOptions.gtyGq + "|" + vcfOptions.gtyDp + "|" + vcfOptions.gtyAdHomRef + "|" + vcfOptions.gtyAdHomAlt + "|" + vcfOptions.gtyAdHet + "|" + vcfOptions.gtyPl + "|" + vcfOptions.af + "|" + vcfOptions.ac + "|" + vcfOptions.an + "|" + vcfOptions.infoQC + "|" + vcfOptions.mq + "|" + vcfOptions.fs + "|" + vcfOptions.qual + "|" + vcfOptions.rangeOfAlleleNum + "|" + vcfOptions.seqFilter + "|" + vcfOptions.gtyQc;
    }
}
