/*
 * Holds the genotype- and variant-level quality-control thresholds of the command line and turns
 * them into keyed filter maps for the VCF reading code. getGenotypeControllers maps keywords to
 * producers of genotype controllers, and getVariantController maps keywords to variant controllers
 * whose filter returns true to keep a variant. A built-in filter is left out when its threshold
 * sits at its disabling value, user-supplied filters are added after the built-ins, and reusing a
 * key raises a ParameterException. With --disable-qc both methods return empty maps. QCOptionsRule
 * and QCOptionsDisplayFilter tie --disable-qc to the same sixteen option names for validation and
 * for the parsing summary.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IObjectObjectFilter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOption;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.rule.ChainRule;
import edu.ixlaza.pmglab.commandParser.rule.CountRule;
import edu.ixlaza.pmglab.commandParser.rule.IRule;
import edu.ixlaza.pmglab.commandParser.usage.summary.IParsingSummary;
import edu.ixlaza.pmglab.commandParser.validator.range.Float_0_1_RangeValidator;
import edu.ixlaza.pmglab.commandParser.validator.range.Float_0_RangeValidator;
import edu.ixlaza.pmglab.commandParser.validator.range.Int_0_100_RangeValidator;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypeADController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypeDPController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypeGQController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypePLController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.IGenotypeController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.IVariantController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.VariantACController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.VariantAFController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.VariantANController;
import edu.ixlaza.pmglab.kgga.command.setting.CustomGtyFilter;
import edu.ixlaza.pmglab.kgga.command.setting.CustomInfoFilter;
import edu.ixlaza.pmglab.objectpool.Producer;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import gnu.trove.map.hash.THashMap;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Fields are public so the parser can set them by reflection; both getters read them at call time,
 * so they must be called after parsing.
 */
public class VCFQualityControlOptions {

    /**
     * Must stay a compile-time constant (static final with a literal value) because annotation
     * attributes such as OptionUsage.group accept only constants.
     */
    private final static String group = "VCF Quality Control Options";
    /**
     * FieldType.NULL makes this a value-less flag; its presence sets the field to true, which
     * short-circuits both getters to empty maps.
     */
    @Option(
            names = "--disable-qc",
            type = FieldType.NULL
    )
    @OptionUsage(
            group = group,
            description = "Disable all quality control methods."
    )
    public boolean disableQC = false;

    /**
     * Validated to 0..100; getGenotypeControllers adds the GQ producer only when the value is
     * above 0, so 0 turns this filter off.
     */
    @Option(
            names = "--gty-gq",
            type = FieldType.varInt32,
            validator = Int_0_100_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--gty-gq <minGq>",
            defaultTo = "20",
            description = {
                    "Exclude genotypes with the minimal genotype quality (Phred Quality Score) per genotype < minGq.",
                    "'0' means to disable this filter."
            }
    )
    public int gtyGq = 20;

    /**
     * Besides driving the DP controller, this value is passed as the first argument of
     * GenotypeADController, so it reaches the AD filter even when set to 0.
     */
    @Option(
            names = "--gty-dp",
            type = FieldType.varInt32,
            validator = Int_0_100_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--gty-dp <minDp>",
            defaultTo = "8",
            description = {
                    "Exclude genotypes with the minimal read depth per genotype < minDp.",
                    "'0' means to disable this filter."
            }
    )
    public int gtyDp = 8;

    /**
     * Like gtyGq, 0 leaves the PL producer out of the map; the 0..100 validator bounds the input.
     */
    @Option(
            names = "--gty-pl",
            type = FieldType.varInt32,
            validator = Int_0_100_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--gty-pl <minPl>",
            defaultTo = "20",
            description = {
                    "Exclude genotypes with the second smallest normalized Phred-scaled likelihoods for genotypes < minPl. Otherwise, there would be confusing genotypes.",
                    "'0' means to disable this filter."
            }
    )
    public int gtyPl = 20;

    /**
     * Upper bound, so the disabling value is 1, not 0.
     */
    @Option(
            names = "--gty-ad-hom-ref",
            type = FieldType.float32,
            validator = Float_0_1_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--gty-ad-hom-ref <maxAdHomRef>",
            defaultTo = "0.05",
            description = {
                    "Exclude genotypes with the fraction of the reads carrying alternative allele > maxAdHomRef at a reference-allele homozygous genotype.",
                    "'1' means to disable this filter."
            }
    )
    public float gtyAdHomRef = 0.05f;

    /**
     * The three AD fractions share one controller under the key "AD". It is left out only when
     * hom-ref is 1, hom-alt is 0 and het is 0 together. With the defaults 0.05/0.75/0.25 it is
     * added, and so it is if just one of the three differs from its disabling value.
     */
    @Option(
            names = "--gty-ad-hom-alt",
            type = FieldType.float32,
            validator = Float_0_1_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--gty-ad-hom-alt <minAdHomAlt>",
            defaultTo = "0.75",
            description = {
                    "Exclude genotypes with the fraction of the reads carrying alternative allele < minAdHomAlt at a alternative-allele homozygous genotype.",
                    "'0' means to disable this filter."
            }
    )
    public float gtyAdHomAlt = 0.75f;

    /**
     * Validated to [0, 1]; 0 disables this check only in combination with the other two AD
     * fractions.
     */
    @Option(
            names = "--gty-ad-het",
            type = FieldType.float32,
            validator = Float_0_1_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--gty-ad-het <minAdHet>",
            defaultTo = "0.25",
            description = {
                    "Exclude genotypes with the fraction of the reads carrying alternative allele < minAdHet at a heterozygous genotype.",
                    "'0' means to disable this filter."
            }
    )
    public float gtyAdHet = 0.25f;

    /**
     * Repeated option: each occurrence adds one converted controller, keyed by its keyword in
     * getGenotypeControllers.
     */
    @DynamicOption(
            names = "--gty-qc",
            args = {"keyword", "rule", "default=RETAIN"},
            repeated = true,
            converter = CustomGtyFilter.class
    )
    @OptionUsage(
            group = group,
            format = "--gty-qc <keyword> <rule> default=[RETAIN/DISCARD]",
            description = {
                    "Exclude genotypes where the genotype quality metric corresponding to the keyword has not passed Java expression quality control.",
                    "'default' is used to determine whether to retain or discard the genotype when a quality control parsing error occurs."
            },
            item = @UsageItem(
                    key = "Example",
                    value = "--gty-qc keyword=DP rule=DP>=8"
            )
    )
    public List<IGenotypeController> gtyQc = new List<>(0);

    /**
     * Null by default, so no ALLELE_NUM controller exists unless the option is given. When it is,
     * each variant is kept only if variant.numOfAlleles() lies in the interval.
     */
    @Option(
            names = "--allele-num",
            type = FieldType.intInterval
    )
    @OptionUsage(
            group = group,
            format = "--allele-num <min>~<max>",
            description = "Exclude variants with the alternative allele number per variant outside the range [min, max]."
    )
    public IntInterval rangeOfAlleleNum = null;

    /**
     * Defaults to [1, Integer.MAX_VALUE], the field form of "1~" with an open upper bound, so an
     * AC controller is in the variant map unless QC is disabled.
     */
    @Option(
            names = "--seq-ac",
            type = FieldType.intInterval
    )
    @OptionUsage(
            group = group,
            format = "--seq-ac <minAc>~<maxAc>",
            defaultTo = "1~",
            description = "Exclude variants with the alternate allele count (AC) per variant outside the range [minAc, maxAc]."
    )
    public IntInterval ac = new IntInterval(1, Integer.MAX_VALUE);

    /**
     * Null by default, meaning no AN controller is built unless --seq-an is given.
     */
    @Option(
            names = "--seq-an",
            type = FieldType.intInterval
    )
    @OptionUsage(
            group = group,
            format = "--seq-an <minAn>~<maxAn>",
            description = "Exclude variants with the non-missing allele number (AN) per variant outside the range [minAn, maxAn]."
    )
    public IntInterval an = null;

    /**
     * Null by default; a FloatInterval given here becomes the "AF" controller.
     */
    @Option(
            names = "--seq-af",
            type = FieldType.floatInterval
    )
    @OptionUsage(
            group = group,
            format = "--seq-af <minAf>~<maxAf>",
            description = "Exclude variants with the alternate allele frequency (AF) per variant outside the range [minAf, maxAf]."
    )
    public FloatInterval af = null;

    /**
     * Only values above 0 add the QUAL controller. A variant with QUAL 25.3 fails under the
     * default 30, while a missing or '.' QUAL passes.
     */
    @Option(
            names = "--seq-qual",
            type = FieldType.float32,
            validator = Float_0_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--seq-qual <minQual>",
            defaultTo = "30",
            description = {
                    "Exclude variants with the minimal overall sequencing quality score (Phred Quality Score) per variant < minQual.",
                    "'0' means to disable this filter."
            }
    )
    public float qual = 30;

    /**
     * Only values above 0 add the MQ controller, which reads MQ from the INFO map rather than from
     * a dedicated VCF column.
     */
    @Option(
            names = "--seq-mq",
            type = FieldType.float32,
            validator = Float_0_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--seq-mq <minMq>",
            defaultTo = "20",
            description = {
                    "Exclude variants with the minimal overall mapping quality score (Mapping Quality Score) per variant < minMq.",
                    "'0' means to disable this filter."
            }
    )
    public float mq = 20;

    /**
     * An upper bound despite the minFs placeholder: the FS controller exists only for 0 <= fs <
     * 100 and keeps a variant when INFO FS <= fs. With fs = 60, FS 150.2 is discarded and FS 12.0
     * kept, and the default 100 adds no controller.
     */
    @Option(
            names = "--seq-fs",
            type = FieldType.float32,
            validator = Float_0_RangeValidator.class
    )
    @OptionUsage(
            group = group,
            format = "--seq-fs <minFs>",
            defaultTo = "100",
            description = {
                    "Exclude variants with the overall strand bias Phred-scaled p-value (using Fisher's exact test) per variant > maxFs.",
                    "'100' means to disable this filter."
            }
    )
    public float fs = 100;

    /**
     * Each occurrence yields one IVariantController built by CustomInfoFilter. Its keyword must
     * not match a key already in the map: with the default AC range active, keyword=AC raises
     * "Duplicate variant filter: AC".
     */
    @DynamicOption(
            names = "--seq-info",
            args = {"keyword", "rule", "default=RETAIN"},
            repeated = true,
            converter = CustomInfoFilter.class
    )
    @OptionUsage(
            group = group,
            format = "--seq-info <keyword> <rule> default=[RETAIN/DISCARD]",
            description = {
                    "Exclude variants where the value of the specified keyword in the INFO field does not pass the Java expression quality control.",
                    "'default' is used to control whether to retain or discard the genotype when a quality control parsing error occurs."
            },
            item = @UsageItem(
                    key = "Example",
                    value = "--seq-info keyword=MQ rule=MQ.toFloat()>=20"
            )
    )
    public List<IVariantController> infoQC = new List<>(0);

    /**
     * Container.LIST lets one option carry several rules. Each rule is a Java expression over a
     * Bytes variable named value, holding the raw FILTER field, and it is compiled inside
     * getVariantController.
     */
    @Option(
            names = "--seq-filter",
            container = Container.LIST
    )
    @OptionUsage(
            item = @UsageItem(
                    key = "Example",
                    value = "--seq-filter value.valueEquals(\"PASS\")"
            ),
            description = "Exclude variants where the value of the specified keyword in the FILTER field does not pass the Java expression quality control.",
            format = "--seq-filter <rule> <rule> ..."
    )
    public List<String> seqFilter = new List<>();

    /**
     * Producers are stored instead of controllers, so a caller can get a controller per use. The
     * built-in lambdas read the fields when get() is called, not when the map is built, so later
     * field changes reach new controllers. Custom gtyQc producers always return the same instance.
     */
    public Map<String, Producer<IGenotypeController>> getGenotypeControllers() {
        if (this.disableQC) {
            return new THashMap<>(0);
        }

        THashMap<String, Producer<IGenotypeController>> controllers = new THashMap<>();

        // 0 is the disabling value; the validator keeps the value within 0..100.
        if (gtyGq > 0) {
            controllers.put("GQ", () -> new GenotypeGQController(VCFQualityControlOptions.this.gtyGq));
        }

        if (gtyDp > 0) {
            controllers.put("DP", () -> new GenotypeDPController(VCFQualityControlOptions.this.gtyDp));
        }

        if (gtyPl > 0) {
            controllers.put("PL", () -> new GenotypePLController(VCFQualityControlOptions.this.gtyPl));
        }

        // A single AD controller covers all three fractions, so it is built when any one of them
        // departs from its disabling value, and it reads gtyDp, gtyAdHomRef, gtyAdHomAlt and
        // gtyAdHet at get() time.
        if (gtyAdHomRef != 1.0f || gtyAdHomAlt != 0f || gtyAdHet != 0f) {
            controllers.put("AD", () -> new GenotypeADController(gtyDp, gtyAdHomRef, gtyAdHomAlt, gtyAdHet));
        }

        // A custom filter may not reuse the key of a built-in one, as in getVariantController.
        for (IGenotypeController gtyQC : this.gtyQc) {
            if (controllers.containsKey(gtyQC.getKeyWord())) {
                throw new ParameterException("Duplicate genotype filter: " + gtyQC.getKeyWord());
            }
            // Each loop iteration captures its own gtyQC, so every key's producer returns the
            // controller converted for that keyword. The duplicate check above means a --gty-qc
            // keyword=DP rule throws while --gty-dp is above 0; --gty-dp 0 must accompany it.
            controllers.put(gtyQC.getKeyWord(), () -> gtyQC);
        }

        // The returned view rejects puts, so callers cannot add or remove filters in it.
        return Collections.unmodifiableMap(controllers);
    }

    /**
     * Builds the controllers in a fixed order: ALLELE_NUM, AC, AN, AF, QUAL, MQ, FS, then
     * --seq-info entries, then FILTER rules. Each controller's filter returns true to keep the
     * variant. The method also rewrites seqFilter and compiles every FILTER rule, so each call
     * costs a compilation per rule.
     */
    public Map<String, IVariantController> getVariantController() {
        if (this.disableQC) {
            return new THashMap<>(0);
        }

        Map<String, IVariantController> controllers = new THashMap<>();

        // The anonymous controller reads rangeOfAlleleNum when filter runs, not when it is
        // created.
        if (rangeOfAlleleNum != null) {
            controllers.put("ALLELE_NUM", new IVariantController() {
                @Override
                public String getKeyWord() {
                    return "ALLELE_NUM";
                }

                @Override
                public boolean filter(Variant variant) {
                    return rangeOfAlleleNum.contains(variant.numOfAlleles());
                }
            });
        }

        // Non-null under the default, so AC filtering is on unless the field is cleared or QC is
        // disabled.
        if (ac != null) {
            controllers.put("AC", new VariantACController(ac));
        }

        if (an != null) {
            controllers.put("AN", new VariantANController(an));
        }

        if (af != null) {
            controllers.put("AF", new VariantAFController(af));
        }

        if (qual > 0) {
            controllers.put("QUAL", new IVariantController() {
                @Override
                public String getKeyWord() {
                    return "QUAL";
                }

                @Override
                public boolean filter(Variant variant) {
                    // The QUAL column is fetched as raw bytes under the property name "VCF::QUAL".
                    Bytes qual = variant.getProperty("VCF::QUAL");
                    // A missing property or a lone '.' (the VCF missing-value marker) counts as
                    // passing, so variants without a quality score are never dropped here.
                    if (qual == null || (qual.length() == 1 && qual.valueEquals((byte) '.'))) {
                        return true;
                    }

                    // Compares with the field, read through the outer instance, at filter time;
                    // QUAL 30.0 passes the default since the test is >=.
                    return qual.toFloat() >= VCFQualityControlOptions.this.qual;
                }
            });
        }

        if (mq > 0) {
            controllers.put("MQ", new IVariantController() {
                @Override
                public String getKeyWord() {
                    return "MQ";
                }

                @Override
                public boolean filter(Variant variant) {
                    // INFO is a keyword-to-bytes map; a variant with no INFO or no MQ key passes,
                    // and the value is parsed with toFloat only when present.
                    Map<String, Bytes> INFO = variant.getProperty("VCF::INFO");

                    return INFO == null || !INFO.containsKey("MQ") || INFO.get("MQ").toFloat() >= VCFQualityControlOptions.this.mq;
                }
            });
        }

        // Covers the documented range: 100 or more disables the filter, and values below 0 are
        // already rejected by the Float_0 validator.
        if (fs >= 0 && fs < 100) {
            controllers.put("FS", new IVariantController() {
                @Override
                public String getKeyWord() {
                    return "FS";
                }

                @Override
                public boolean filter(Variant variant) {
                    Map<String, Bytes> INFO = variant.getProperty("VCF::INFO");

                    // Keeps the variant when FS is at most the threshold, the reverse direction of
                    // the QUAL and MQ checks; a missing INFO or FS entry passes.
                    return INFO == null || !INFO.containsKey("FS") || INFO.get("FS").toFloat() <= VCFQualityControlOptions.this.fs;
                }
            });
        }

        // Custom INFO filters come after all built-ins so the duplicate check sees every built-in
        // key and every earlier custom key.
        for (IVariantController infoQC : this.infoQC) {
            if (controllers.containsKey(infoQC.getKeyWord())) {
                throw new ParameterException("Duplicate variant filter: " + infoQC.getKeyWord());
            } else {
                controllers.put(infoQC.getKeyWord(), infoQC);
            }
        }

        // Drops empty rules and stores the result back in the field, so a second call sees the
        // same cleaned list and numbering stays stable.
        seqFilter = new List<>(seqFilter).filter(s -> !s.isEmpty());

        // One rule gets the key "FILTER"; two or more get FILTER_1, FILTER_2 and so on; with none,
        // the else loop runs zero times and no FILTER key is added.
        if (seqFilter.size() == 1) {
            String keyword = "FILTER";

            controllers.put(keyword, new IVariantController() {
                // The rule is compiled once, when this controller is created during
                // getVariantController, not once per variant.
                final Function<Bytes, Boolean> filter = JavaCompiler.eval(VCFQualityControlOptions.this.seqFilter.fastGet(0), JavaCompiler.Param.of("value", Bytes.class), Boolean.class);

                @Override
                public String getKeyWord() {
                    return keyword;
                }

                @Override
                public boolean filter(Variant variant) {
                    // The raw FILTER property is passed as value, and the Boolean result is
                    // unboxed, so a rule must yield a non-null Boolean.
                    return filter.apply(variant.getProperty("VCF::FILTER"));
                }
            });
        } else {
            // Counts from 1 and advances only for non-empty rules, so three rules are keyed
            // FILTER_1, FILTER_2 and FILTER_3.
            int index = 1;

            for (String rule : seqFilter) {
                if (!rule.isEmpty()) {
                    String keyword = "FILTER_" + (index++);

                    controllers.put(keyword, new IVariantController() {
                        // Captures this iteration's rule, so each numbered controller compiles and
                        // runs its own expression.
                        final Function<Bytes, Boolean> filter = JavaCompiler.eval(rule, JavaCompiler.Param.of("value", Bytes.class), Boolean.class);

                        @Override
                        public String getKeyWord() {
                            return keyword;
                        }

                        @Override
                        public boolean filter(Variant variant) {
                            return filter.apply(variant.getProperty("VCF::FILTER"));
                        }
                    });
                }
            }
        }

        return Collections.unmodifiableMap(controllers);
    }

    /**
     * A single-instance filter for the parsing summary that delegates to a disableIf rule over the
     * QC options, conditioned on --disable-qc having been passed.
     */
    public enum QCOptionsDisplayFilter implements IObjectObjectFilter<CommandOptions, CommandOption<?>> {
        INSTANCE;

        /**
         * The sixteen names here match the list in QCOptionsRule, so a new QC option must be added
         * to both lists to be covered by the summary and by validation.
         */
        final IObjectObjectFilter<CommandOptions, CommandOption<?>> rule = IParsingSummary.disableIf(commands ->
                        commands.passed("--disable-qc"),
                "--gty-gq",
                "--gty-dp",
                "--gty-pl",
                "--gty-ad-hom-ref",
                "--gty-ad-hom-alt",
                "--gty-ad-het",
                "--gty-qc",
                "--allele-num",
                "--seq-ac",
                "--seq-an",
                "--seq-af",
                "--seq-qual",
                "--seq-mq",
                "--seq-fs",
                "--seq-info",
                "--seq-filter"
        );

        @Override
        public boolean filter(CommandOptions options, CommandOption<?> option) {
            // Forwards to the prebuilt rule, so the enum adds no logic of its own.
            return rule.filter(options, option);
        }
    }

    /**
     * Chains a check that --disable-qc was passed with a CountRule demanding that none of the
     * sixteen listed options appear; toString gives the text describing this constraint.
     */
    public static class QCOptionsRule extends ChainRule {

        public QCOptionsRule() {
            super(new IRule[]{
                    options -> options.passed("--disable-qc"),
                    new CountRule(
                            count -> count == 0,
                            new String[]{
                                    "--gty-gq",
                                    "--gty-dp",
                                    "--gty-pl",
                                    "--gty-ad-hom-ref",
                                    "--gty-ad-hom-alt",
                                    "--gty-ad-het",
                                    "--gty-qc",
                                    "--allele-num",
                                    "--seq-ac",
                                    "--seq-an",
                                    "--seq-af",
                                    "--seq-qual",
                                    "--seq-mq",
                                    "--seq-fs",
                                    "--seq-info",
                                    "--seq-filter"
                            }
                    )
            });
        }

        @Override
        public String toString() {
            // Names two options as examples only; the constraint covers every option listed in the
            // constructor.
            return "The option '--disable-qc' cannot be used together with other quality control options (e.g., --gty-qc, --seq-ac)";
        }
    }
}
