/*
 * Declares the simulation flags of the command-line pipeline as annotated public fields, which the
 * command parser fills from the arguments. Each @DynamicOption reads key=value arguments and turns
 * them into a setting object through that setting's Converter; @Option binds a single typed value.
 * Fields marked repeated=true collect one converted setting per occurrence into a List. Other code
 * reads the populated fields afterwards, and nothing in this class checks how the options relate
 * to each other.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeCausalSetting;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeGeneSetting;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeVariantSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SamplingGroupSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SamplingSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SpatialGeneSetting;
import edu.ixlaza.pmglab.kgga.command.setting.TimingGeneModelSetting;
import edu.ixlaza.pmglab.kgga.command.setting.TimingGeneSetting;
import edu.ixlaza.pmglab.kgga.command.setting.XqtlGeneSetting;

/**
 * Fields without an initializer stay null unless the parser assigns them, so readers must allow
 * for absent settings; only xqtlGeneSetting starts with an instance.
 */
public class SimulationOptions {

    /**
     * Holds the same text as the group attribute of every OptionUsage below, but the annotations
     * repeat the literal rather than refer to this field, so renaming the group means editing each
     * annotation as well.
     */
    final String groupName = "Simulation Options";

    /**
     * Repeated, so each --phenotype-variants occurrence adds one PhenotypeVariantSetting to the
     * list, in command-line order. The args entries list the accepted keys: confounding carries a
     * preset value of 0, while qtlPattern, heritability and prevalence end in '=' with nothing
     * after it.
     */
    @DynamicOption(
            names = "--phenotype-variants",
            args = {
                    "qtlPattern=", "heritability=", "prevalence=", "confounding=0"
            },
            converter = PhenotypeVariantSetting.Converter.class,
            repeated = true
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--phenotype-variants qtlPattern=<pattern> heritability=<value> prevalence=<value> confounding=<value>",
            description = "Set the number of QTL, the effect model, heritability, prevalence and confounding contribution."
    )
    public List<PhenotypeVariantSetting> phenotypeVariantSetting;

    /**
     * Also repeated: giving --sampling twice, for example sampleSize=1000 and sampleSize=2000,
     * yields a two-element list with one SamplingSetting each.
     */
    @DynamicOption(
            names = "--sampling",
            args = {
                    "sampleSize=", "caseProportion="
            },
            converter = SamplingSetting.Converter.class,
            repeated = true
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--sampling sampleSize=<int> caseProportion=<float>",
            description = "Set total sample size, case proportion for binary trait."
    )
    public List<SamplingSetting> samplingSetting;

    /**
     * Not repeated, so a single SamplingGroupSetting is held; overlapping has a preset value of 0
     * while groupNum has none.
     */
    @DynamicOption(
            names = "--sampling-group",
            args = {
                    "groupNum=", "overlapping=0"
            },
            converter = SamplingGroupSetting.Converter.class
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--sampling-group groupNum=<int> overlapping=<float>",
            description = "Set number of sample groups, and sample overlapping proportion within a group."
    )
    public SamplingGroupSetting samplingGroupSetting;

    /**
     * Accepts five keys, none with a preset value, all converted into one PhenotypeCausalSetting.
     */
    @DynamicOption(
            names = "--phenotype-causal",
            args = {
                    "causalEffect=", "causalHeritability=", "pleiotropyIVProportion=",
                    "directPleiotropyHeritability=", "randPleiotropyHeritability="
            },
            converter = PhenotypeCausalSetting.Converter.class
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--phenotype-causal causalEffect=<value> causalHeritability=<value>",
            description = "Specifies the causal effect of an exposure to an outcome phenotype, the proportion of causal genetic variance by exposure, the proportion of correlated pleiotropic variants, and the proportion of genetic variance of the outcome phenotype explained by correlated pleiotropic variants."
    )
    public PhenotypeCausalSetting phenotypeCausalSetting;

    /**
     * FieldType.livefile makes the parser produce a LiveFile for the given path rather than a
     * plain string.
     */
    @Option(
            names = "--xqtl-gene-file",
            type = FieldType.livefile
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--xqtl-gene-file <path/to/testing/sample>",
            description = "Set file path of genes with xQTLs."
    )
    public LiveFile xqtlGeneFile;

    /**
     * Initialised to a fresh XqtlGeneSetting, so code reading this field gets an instance even
     * when --xqtl-gene is not passed, unlike the other settings here.
     */
    @DynamicOption(
            names = "--xqtl-gene",
            args = {
                    "maxQTLNum=", "effectScale=", "heritability="
            },
            converter = XqtlGeneSetting.Converter.class
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--xqtl-gene maxQTLNum=<integer> effectScale=<value> heritability=<value>",
            description = "Set maximal xQTL number, effect scale and total heritability of xQTL for each gene."
    )
    public XqtlGeneSetting xqtlGeneSetting = new XqtlGeneSetting();

    /**
     * Set the number of driver genes and heritability that phenotype variation can be explained by driver genes
     */
    @DynamicOption(
            names = "--phenotype-gene",
            args = {
                    "maxDriverNum=", "heritability=", "prevalence="
            },
            converter = PhenotypeGeneSetting.Converter.class
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--phenotype-gene maxDriverNum=<integer> heritability=<value> prevalence=<value>",
            description = "Set maximal number of driver genes and total heritability of phenotype variation explained by the genes and prevalence of a binary trait (if any)."
    )

    public PhenotypeGeneSetting phenotypeGeneSetting;

    /**
     * Three keys with no preset values, converted into one TimingGeneModelSetting.
     */
    @DynamicOption(
            names = "--timing-gene-model",
            args = {
                    "peakTime=", "scaleWidth=", "amplitude="
            },
            converter = TimingGeneModelSetting.Converter.class
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--timing-gene-model peakTime=<value> scaleWidth=<value> amplitude=<value>",
            description = "Set peak time age, scale width, and amplitude of with time-specific expression."
    )
    public TimingGeneModelSetting timingGeneModelSetting;

    /**
     * Six keys are accepted; sampleNum is among them although the usage format shows only the
     * first five.
     */
    @DynamicOption(
            names = "--timing-gene",
            args = {
                    "startAge=", "endAge=", "ageInterval=", "sampleSizePerAge=", "maxTimingGenes=", "sampleNum="
            },
            converter = TimingGeneSetting.Converter.class
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--timing-gene startAge=<int> endAge=<int> ageInterval=<value> sampleSizePerAge=<int> maxTimingGenes=<int>",
            description = "Set start age, end age, age interval, sample size of each age point, maximal number of genes and sample number with time-specific expression."
    )
    public TimingGeneSetting timingGeneSetting;

    /**
     * Per the usage format, several hotLocations values are joined with '&' inside the single
     * hotLocations argument.
     */
    @DynamicOption(
            names = "--spatial-gene",
            args = {
                    "chipSize=", "hotLocations=", "maxHotExpressionGeneNum=", "dropoutRate=", "chipNum="
            },
            converter = SpatialGeneSetting.Converter.class
    )
    @OptionUsage(
            group = "Simulation Options",
            format = "--spatial-gene chipSize=<int> hotLocations=<loc1&loc2> maxHotExpressionGeneNum=<int> dropoutRate=<value> chipNum=<int>",
            description = "Set chip size, location of hot expression spots, maximal number of genes with location-specific expression, dropout rate and number of chips."
    )
    public SpatialGeneSetting spatialGeneSetting;
}
