/*
 * Holds the command-line settings for variant annotation as public fields that the command parser
 * fills from the option annotations on each field. The repeated database options collect one
 * description per use into lists. The AnnotationPipeline constructors read these lists and the
 * noGeneFeature flag to choose which annotation tasks to add. The range, gene-set and distance
 * fields are passed on to those tasks with the whole options object. Each field's initializer is
 * the value used when its option is absent.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.annotation.database.DatabaseDescriptionConverter;
import edu.ixlaza.pmglab.annotation.database.IntervalDatabaseDescription;
import edu.ixlaza.pmglab.annotation.database.IntervalDatabaseDescriptionConverter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.validator.range.Int_0_RangeValidator;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;

import java.util.Set;

/**
 * Defaults: both frequency ranges start at 0.0~1.0, so no variant falls outside them until the
 * user narrows them. expRange, geneExcluded and geneRetained have no value (null) unless given, so
 * any reader must handle null. The gene model list starts as a single "refgene" entry with null
 * path and field, matching its defaultTo text. Gene features default to the one interval 0~17. The
 * three distances are checked by Int_0_RangeValidator and default to 3, 1000 and 1000. The region
 * database option uses its own converter and is the only database option not marked arbitrary.
 * --disable-gene-feature takes no value.
 */
public class AnnotationOptions {
    /**
     * 人群频率数据库群组被当做一个数据库
     */
    @DynamicOption(names = {"--freq-database", "-fd"}, args = {"name", "path=", "field=", "type=GTB"}, converter = DatabaseDescriptionConverter.class, repeated = true, arbitrary = true)
    @OptionUsage(
            description = "Set the reference databases used for allele frequency annotation. The <name> is identified as the database name (such as gnomad), and the <field> is identified as the specified field filtered under this database. If no value is set, all fields of the specified database are selected by default.",
            item = @UsageItem(key = "format",
                    value = "--freq-database <name> field=[field1,field2,...] path=[file/path](optional)")
    )
    public List<DatabaseDescription> freqDatabase = new List<>();

    /**
     * variant-alternativeAlleleFrequency-range
     */
    @Option(names = "--db-af", type = FieldType.floatInterval)
    @OptionUsage(
            description = "Exclude variants with alternative allele frequency (AF) outside the range [min, max] in frequency databases.",
            item = @UsageItem(key = "format",
                    value = "--db-af <min>~<max>")
    )
    public FloatInterval dbAf = new FloatInterval(0.0f, 1.0f);


    /**
     * variant-minorAlleleFrequency-range
     */
    @Option(names = "--db-maf", type = FieldType.floatInterval)
    @OptionUsage(
            description = "Exclude variants with minor allele frequency (AF) outside the range [min, max] in frequency databases.",
            item = @UsageItem(key = "format",
                    value = "--db-maf <min>~<max>")
    )
    public FloatInterval dbMaf = new FloatInterval(0.0f, 1.0f);

    /**
     * 基因表达数据库群组被当做一个数据库
     */
    @DynamicOption(names = {"--exp-database", "-ed"}, args = {"name", "path=", "field=", "type=GTB"}, converter = DatabaseDescriptionConverter.class, repeated = true, arbitrary = true)
    @OptionUsage(
            description = "Set the reference databases used for expression annotation at variants.",
            item = @UsageItem(key = "format",
                    value = "--exp-database <name> field=[field1,field2,...] path=[file/path](optional)")
    )
    public List<DatabaseDescription> expDatabase = new List<>();

    /**
     * variant-gene-expression-range
     */
    @Option(names = "--exp-range", type = FieldType.floatInterval)
    @OptionUsage(
            description = "Exclude variants with alternative allele frequency (AF) outside the range [min, max] in frequency databases.",
            item = @UsageItem(key = "format",
                    value = "--exp-range <min>~<max>")
    )
    public FloatInterval expRange;

    /**
     * 通用结构化变异注释库
     */
    @DynamicOption(names = {"--variant-annotation-database", "-vad"}, args = {"name", "path=", "field=", "type=GTB"}, converter = DatabaseDescriptionConverter.class, repeated = true, arbitrary = true)
    @OptionUsage(
            description = "Set the reference databases used for annotation at variants.",
            item = @UsageItem(key = "format", value = "--variant-annotation-database <name> field=[field1,field2,...] path=[file/path](optional)")
    )
    public List<DatabaseDescription> varAnnotDatabase = new List<>();

    /**
     * 通用非结构化变异注释库
     */
    @DynamicOption(names = {"--region-annotation-database", "-rad"}, args = {"name=", "path=", "subID=", "marker=", "field="}, converter=IntervalDatabaseDescriptionConverter.class, repeated = true)
    @OptionUsage(
            description = "Set the reference databases used for annotation at variants.",
            item = @UsageItem(key = "format", value = "--region-annotation-database <name> subID=[] marker=[] path=[file/path] field=[] (optional)")
    )
    public List<IntervalDatabaseDescription> epigeneAnnotDatabase = new List<>();

    /**
     * refseq database for gene feature annotating
     */
    @DynamicOption(names = {"--gene-model-database", "-gmd"}, args = {"name=", "path="}, converter = DatabaseDescriptionConverter.class, repeated = true, arbitrary = true)
    @OptionUsage(
            description = "Set the reference gene model databases for gene feature annotation.",
            defaultTo = "refgene",
            item = @UsageItem(key = "format", value = "--gene-model-database <name> path=[file/path](optional)")
    )
    public List<DatabaseDescription> geneDatabase = List.singleton(new DatabaseDescription("refgene", null, null));

    /**
     * annotation-geneFeature-included
     */
    @Option(names = {"--gene-feature-included", "-gfi"}, type = FieldType.varInt32RangeList)
    @OptionUsage(
            description = "Retain variants with specified annotated gene features.",
            defaultTo = "0~17",
            item = @UsageItem(key = "format",
                    value = "--gene-feature-included <int~int>,<int>,...")
    )
    public VarInt32RangeList geneFeatureIn = new VarInt32RangeList().addInterval(0, 17);

    /**
     * selection-gene-excluded
     */
    @Option(names = {"--gene-excluded", "-ge"}, type = FieldType.stringSet)
    @OptionUsage(
            description = "Exclude variants with specified genes.",
            item = @UsageItem(key = "format",
                    value = "--gene-excluded GeneSymbol1,GeneSymbol2,...")
    )
    public Set<String> geneExcluded = null;

    /**
     * selection-gene-retained
     */
    @Option(names = {"--gene-retained", "-gr"}, type = FieldType.stringSet)
    @OptionUsage(
            description = "Retain variants with specified genes.",
            item = @UsageItem(key = "format",
                    value = "--gene-retained GeneSymbol1,GeneSymbol2,...")
    )
    public Set<String> geneRetained = null;

    /**
     * annotation-splicing-distance
     */
    @Option(names = "--splicing-distance", type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(
            description = "Set the base-pairs distance for defining splicing junction variants.",
            defaultTo = "3",
            item = @UsageItem(key = "format",
                    value = "--splicing-distance <int>")
    )
    public int splicingDis = 3;

    /**
     * annotation-upstream-distance
     */
    @Option(names = "--upstream-distance", type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(
            description = "Set the region length (bp) of upstream from transcription start site.",
            defaultTo = "1000",
            item = @UsageItem(key = "format",
                    value = "--upstream-distance <int>")
    )
    public int upstreamDis = 1000;

    /**
     * annotation-downstream-distance
     */
    @Option(names = "--downstream-distance", type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(
            description = "Set the region length (bp) of downstream from transcription start site.",
            defaultTo = "1000",
            item = @UsageItem(key = "format",
                    value = "--downstream-distance <int>")
    )
    public int downstreamDis = 1000;

    /**
     * noGeneFeature
     */
    @Option(names = {"--disable-gene-feature", "-ngf"}, type = FieldType.NULL)
    @OptionUsage(
            description = "Disable gene feature annotation."
    )
    public boolean noGeneFeature = false;
}
