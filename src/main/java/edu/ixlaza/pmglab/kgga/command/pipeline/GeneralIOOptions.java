/*
 * Holds the fields that the command parser fills from the annotated options. Each @Option or
 * @DynamicOption names its flags, and the @OptionUsage next to it gives the help text under one of
 * two group labels. The initializers are the values before parsing: an empty list, null, false or
 * a number. Most quality-control thresholds are boxed Float, Double or FloatInterval, so that null
 * can stand for an unused filter. localAltCount instead starts at 0, a count that excludes
 * nothing.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.CustomOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.validator.range.Float_0_1_RangeValidator;
import edu.ixlaza.pmglab.commandParser.validator.range.Int_0_RangeValidator;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.kgga.command.setting.GlobalAnnotationGenomeVersion;
import edu.ixlaza.pmglab.kgga.command.setting.GwasSumFileOption;
import edu.ixlaza.pmglab.kgga.command.setting.OutputTypeConverter;
import edu.ixlaza.pmglab.kgga.command.setting.ToolOptionsSet;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.io.InputPhenotypeFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;

/**
 * Input, output and sample-level quality control options shared by the kgga modes. A null
 * threshold disables its filter.
 */
public class GeneralIOOptions {
    private final static String ioGroup = "Input/Output Options";
    private final static String qcGroup = "Sample-based Quality Control Options";

    /**
     * args lists each key with its default after '=': the first is the file path, type defaults to
     * AUTO and refG to hg38, and exclude and include are empty. With repeated = true the option
     * may be given several times, and the field starts as an empty list, unlike
     * gwasSumFileOptions, which starts as null.
     */
    @DynamicOption(names = {"--input", "-i"}, args = {"file", "type=AUTO", "refG=hg38", "exclude=", "include="}, converter = VariantFileMeta.Converter.class, repeated = true)
    @OptionUsage(
            group = ioGroup,
            format = "--input <file> [type=AUTO/GTB/VCF/MAF] [refG=hg19/hg38] [exclude=<chr>:<start>~<end>,...;...] [include=...]",
            description = {
                    "Set a variant file (GTB, VCF or MAF) and the reference genome of its coordinates. A '*' in the file name stands for each chromosome name.",
                    "'exclude' and 'include' select regions, such as 1:100~200,350;X."
            }
    )
    public List<VariantFileMeta> inputGTYFiles = new List<>();

    /**
     * The only option here marked required, and so the only one without an initializer.
     */
    @Option(names = {"--output", "-o"}, type = FieldType.file, required = true)
    @OptionUsage(group = ioGroup, format = "--output <dir>", description = "Set the output directory.")
    public File output;

    /**
     * The default 4 appears in defaultTo, in the initializer and in the usage text; keep all three
     * equal.
     */
    @Option(names = {"--threads", "-t"}, type = FieldType.varInt32, defaultTo = "4")
    @OptionUsage(group = ioGroup, format = "--threads <int>", defaultTo = "4", description = "Configure the number of concurrent threads.")
    public int threads = 4;

    /**
     * Defaults from args: pheno and covar empty, composite n and missing -9. The field starts as
     * null, so code reading phenotypes has to allow for the option being absent.
     */
    @DynamicOption(names = "--ped-file", args = {"file", "pheno=", "covar=", "composite=n", "missing=-9"}, converter = InputPhenotypeFileSet.Converter.class)
    @OptionUsage(
            group = ioGroup,
            format = "--ped-file <file> [pheno=name1,name2,...] [covar=name1,name2,...] [composite=y/n] [missing=-9]",
            description = {
                    "Set the pedigree file with columns FID IID PID MID SEX, followed by phenotypes and covariates.",
                    "Without 'pheno', the 6th column is the phenotype and the later columns are covariates. 'composite=y' identifies a subject by FID_IID."
            }
    )
    public InputPhenotypeFileSet phenoFileSet = null;

    /**
     * Unlike --input, even the file is given as a key, as in the example file=gwas.tsv.gz. type
     * defaults to AUTO, refG to hg38 and missingTag to '.'. The list may be repeated but starts as
     * null rather than empty.
     */
    @DynamicOption(names = "--sum-file",
            args = {"file=", "type=AUTO", "refG=hg38", "cp12Cols=", "r12Cols=", "pbsCols=", "sep=", "freqA1Col=", "r2Col=",
                    "sampleSizeCols=", "betaType=", "prevalence=", "exclude=", "genomicControl=", "missingTag=."},
            converter = GwasSumFileOption.Converter.class, repeated = true)
    @OptionUsage(
            group = ioGroup,
            format = "--sum-file file=<file> [cp12Cols=chr,pos,a1,a2 | r12Cols=rsid,a1,a2] pbsCols=p,beta,se [refG=hg38] [type=AUTO/TSV/GTB/VCF] ...",
            description = "Set a GWAS summary-statistics file and the names of its columns.",
            item = @UsageItem(key = "Example", value = "--sum-file file=gwas.tsv.gz cp12Cols=CHROM,POS,ALT,REF pbsCols=P,BETA,SE refG=hg19")
    )
    public List<GwasSumFileOption> gwasSumFileOptions = null;

    /**
     * A single value converted to an InputType by OutputTypeConverter; null until the option is
     * given.
     */
    @CustomOption(names = "--output-gty-format", converter = OutputTypeConverter.class)
    @OptionUsage(group = ioGroup, format = "--output-gty-format <GTB/VCF/PLINK_BED/PLINK_PGEN>", description = "Output the genotypes of the retained variants in the given format.")
    public InputType outputGtyFormat = null;

    /**
     * The three tool options share ToolOptionsSet and differ in their gtyFormat default. It is
     * PLINK_BED for plink and gcta and PLINK_PGEN for plink2, matching the --bfile and --pfile
     * inputs named in their usage.
     */
    @DynamicOption(names = "--plink", args = {"path=", "gtyFormat=PLINK_BED", "options="}, converter = ToolOptionsSet.Converter.class)
    @OptionUsage(group = ioGroup, format = "--plink path=<plink> options=\"<plink options>\"", description = "Run PLINK 1.9 on the output genotypes (--bfile) with the given options.")
    public ToolOptionsSet plinkOptionsSet = null;

    @DynamicOption(names = "--plink2", args = {"path=", "gtyFormat=PLINK_PGEN", "options="}, converter = ToolOptionsSet.Converter.class)
    @OptionUsage(group = ioGroup, format = "--plink2 path=<plink2> options=\"<plink2 options>\"", description = "Run PLINK 2 on the output genotypes (--pfile) with the given options.")
    public ToolOptionsSet plink2OptionsSet = null;

    @DynamicOption(names = "--gcta", args = {"path=", "gtyFormat=PLINK_BED", "options="}, converter = ToolOptionsSet.Converter.class)
    @OptionUsage(group = ioGroup, format = "--gcta path=<gcta> options=\"<gcta options>\"", description = "Run GCTA on the output genotypes (--bfile) with the given options.")
    public ToolOptionsSet gctaOptionsSet = null;

    /**
     * FieldType.NULL marks a flag that takes no value, so the field is false until the flag is
     * given.
     */
    @Option(names = "--show-gty-qc-metrics", type = FieldType.NULL)
    @OptionUsage(group = ioGroup, description = "Report the genotypes excluded by each genotype quality control metric.")
    public boolean showGTY_QCMetrics = false;

    @Option(names = "--seed", type = FieldType.varInt64)
    @OptionUsage(group = ioGroup, format = "--seed <long>", defaultTo = "0", description = "Set the seed of random sampling; '0' takes the current time.")
    public long randomSeed = 0;

    /**
     * The coordinates of the annotation base, the same as GlobalAnnotationGenomeVersion.
     */
    public RefGenomeVersion globalAnnotationGenomeVersion = GlobalAnnotationGenomeVersion.refGenomeVersion;

    /**
     * Also a flag without a value, like --only-indel below.
     */
    @Option(names = "--only-snp", type = FieldType.NULL)
    @OptionUsage(group = qcGroup, description = "Retain only single nucleotide variants.")
    public boolean onlySnp = false;

    @Option(names = "--only-indel", type = FieldType.NULL)
    @OptionUsage(group = qcGroup, description = "Retain only insertions and deletions.")
    public boolean onlyIndel = false;

    /**
     * Checked by Int_0_RangeValidator. Only a count below the threshold excludes, so 0 excludes no
     * variant.
     */
    @Option(names = "--local-alt-count", type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(group = qcGroup, format = "--local-alt-count <int>", defaultTo = "0", description = "Exclude variants with the alternate allele count in the input subjects < int.")
    public int localAltCount = 0;

    /**
     * All subjects, cases and controls are three separate filters with the same validator, each
     * unused while null. Example: with 0.9 and 200 subjects, a variant with 25 missing genotypes
     * has rate 175/200 = 0.875 and is excluded.
     */
    @Option(names = "--min-obs-rate", type = FieldType.float32, validator = Float_0_1_RangeValidator.class)
    @OptionUsage(group = qcGroup, format = "--min-obs-rate <rate>", description = "Exclude variants with the rate of non-missing genotypes < rate in all subjects.")
    public Float minObsRate = null;

    @Option(names = "--min-obs-rate-case", type = FieldType.float32, validator = Float_0_1_RangeValidator.class)
    @OptionUsage(group = qcGroup, format = "--min-obs-rate-case <rate>", description = "Exclude variants with the rate of non-missing genotypes < rate in cases.")
    public Float minObsRateCase = null;

    @Option(names = "--min-obs-rate-control", type = FieldType.float32, validator = Float_0_1_RangeValidator.class)
    @OptionUsage(group = qcGroup, format = "--min-obs-rate-control <rate>", description = "Exclude variants with the rate of non-missing genotypes < rate in controls.")
    public Float minObsRateControl = null;

    /**
     * No validator is attached, unlike the rate options. Example: with 1e-6, a variant whose test
     * gives p = 1e-8 is excluded, and one at exactly 1e-6 is kept, since only p below the
     * threshold excludes.
     */
    @Option(names = "--hwe", type = FieldType.float64)
    @OptionUsage(group = qcGroup, format = "--hwe <p>", description = "Exclude variants with the Hardy-Weinberg test p < p in all subjects.")
    public Double hwe = null;

    @Option(names = "--hwe-case", type = FieldType.float64)
    @OptionUsage(group = qcGroup, format = "--hwe-case <p>", description = "Exclude variants with the Hardy-Weinberg test p < p in cases.")
    public Double hweCase = null;

    @Option(names = "--hwe-control", type = FieldType.float64)
    @OptionUsage(group = qcGroup, format = "--hwe-control <p>", description = "Exclude variants with the Hardy-Weinberg test p < p in controls.")
    public Double hweControl = null;

    /**
     * Written min~max, such as 0.01~0.5. The usage gives closed bounds, so a variant at exactly
     * 0.01 is retained.
     */
    @Option(names = "--local-maf", type = FieldType.floatInterval)
    @OptionUsage(group = qcGroup, format = "--local-maf <min>~<max>", description = "Retain variants with the minor allele frequency in all subjects within [min, max].")
    public FloatInterval localMaf = null;

    @Option(names = "--local-maf-case", type = FieldType.floatInterval)
    @OptionUsage(group = qcGroup, format = "--local-maf-case <min>~<max>", description = "Retain variants with the minor allele frequency in cases within [min, max].")
    public FloatInterval localMafCase = null;

    @Option(names = "--local-maf-control", type = FieldType.floatInterval)
    @OptionUsage(group = qcGroup, format = "--local-maf-control <min>~<max>", description = "Retain variants with the minor allele frequency in controls within [min, max].")
    public FloatInterval localMafControl = null;

    /**
     * An alternate allele frequency may exceed 0.5, while a minor allele frequency cannot, so a
     * range such as 0.9~1 here selects variants that no --local-maf range would.
     */
    @Option(names = "--local-af", type = FieldType.floatInterval)
    @OptionUsage(group = qcGroup, format = "--local-af <min>~<max>", description = "Retain variants with the alternate allele frequency in all subjects within [min, max].")
    public FloatInterval localAf = null;

    @Option(names = "--local-af-case", type = FieldType.floatInterval)
    @OptionUsage(group = qcGroup, format = "--local-af-case <min>~<max>", description = "Retain variants with the alternate allele frequency in cases within [min, max].")
    public FloatInterval localAfCase = null;

    @Option(names = "--local-af-control", type = FieldType.floatInterval)
    @OptionUsage(group = qcGroup, format = "--local-af-control <min>~<max>", description = "Retain variants with the alternate allele frequency in controls within [min, max].")
    public FloatInterval localAfControl = null;

    /**
     * Compares case frequency with ratio times control frequency. Example: with ratio 2 and a
     * control MAF of 0.01, a case MAF of 0.015 is excluded and 0.02 is kept.
     */
    @Option(names = "--min-case-control-maf-ratio", type = FieldType.float32)
    @OptionUsage(group = qcGroup, format = "--min-case-control-maf-ratio <ratio>", description = "Exclude variants with the minor allele frequency in cases < ratio times that in controls.")
    public Float minCaseControlMafRatio = null;

    /**
     * The same test on alternate allele frequency. The two ratio options are separate fields, and
     * either may be null.
     */
    @Option(names = "--min-case-control-af-ratio", type = FieldType.float32)
    @OptionUsage(group = qcGroup, format = "--min-case-control-af-ratio <ratio>", description = "Exclude variants with the alternate allele frequency in cases < ratio times that in controls.")
    public Float minCaseControlAfRatio = null;
}
