/*
 * Holds the gene-association settings that the parser fills from the annotated fields; each
 * field's initial value is the default used when its option is absent. The significance settings
 * pick the genes taken to the conditional test. --ehe and the gene score files add optional steps
 * that stay off while their fields are null.
 */
package edu.ixlaza.pmglab.kggsum.command.executor;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.validator.range.Float_0_1_RangeValidator;
import edu.ixlaza.pmglab.commandParser.validator.range.Int_0_RangeValidator;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.kggsum.command.converter.EHEOptions;
import edu.ixlaza.pmglab.kggsum.command.converter.GeneScoreFileOption;

/**
 * Options of the gene-based association of GWAS summary statistics and of the enrichment of the
 * associated genes in the conditions of gene score files.
 */
public class AssociationOptions {
    private final static String group = "Gene-based Association Options";

    /**
     * Unlike the clumping correction, no list of accepted values is given to the parser, so the
     * string is taken as typed.
     */
    @Option(names = "--gene-multiple-testing", type = FieldType.string)
    @OptionUsage(group = group, format = "--gene-multiple-testing <bonf/bhfdr/byfdr/fixed>", defaultTo = "bonf",
            description = "Correct the gene p-value cut for the number of genes: Bonferroni, Benjamini-Hochberg or Benjamini-Yekutieli FDR, or none.")
    public String geneMultipleTesting = "bonf";

    @Option(names = "--gene-p-cut", type = FieldType.float64)
    @OptionUsage(group = group, format = "--gene-p-cut <p>", defaultTo = "0.05",
            description = "Set the family-wise (or FDR) p-value cut of the genes taken to the conditional gene-based association.")
    public double familyGenePCut = 0.05;

    /**
     * The validator rejects negative counts; 0 turns the limit off.
     */
    @Option(names = "--max-sig-gene-num", type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(group = group, format = "--max-sig-gene-num <n>", defaultTo = "0",
            description = "Take at most the n genes with the smallest p-values to the conditional association; '0' for no limit.")
    public int maxSigGeneNum = 0;

    /**
     * The validator keeps the cut within 0 to 1.
     */
    @Option(names = "--gene-ld-prune-cut", type = FieldType.float32, validator = Float_0_1_RangeValidator.class)
    @OptionUsage(group = group, format = "--gene-ld-prune-cut <r2>", defaultTo = "0.98",
            description = "Keep one of the variants of a gene in LD at r^2 > r2 before the gene-based tests.")
    public float ldPrueCut = 0.98F;

    /**
     * Stays null unless --ehe is given. If --ehe is given bare, the converter receives
     * topGeneNum=100 and parses it, rejecting a value that is not an integer.
     */
    @DynamicOption(names = "--ehe", args = {"topGeneNum=100"}, converter = EHEOptions.Converter.class)
    @OptionUsage(group = group, format = "--ehe [topGeneNum=<n>]",
            description = "Estimate the heritability explained by each gene (EHE).")
    public EHEOptions calcEheOption = null;

    /**
     * Repeatable: each occurrence becomes one GeneScoreFileOption in this list, which stays null
     * when the option is absent. file has no default and may list several paths separated by
     * commas. The converter turns an empty fittingMethod into null and an empty minValue into NaN.
     */
    @DynamicOption(names = "--gene-score-file",
            args = {"file", "noDirection=n", "calcSpecificity=y", "ignoreSE=n", "fittingMethod=", "minValue="},
            converter = GeneScoreFileOption.Converter.class, repeated = true)
    @OptionUsage(group = group,
            format = "--gene-score-file file=<file> [noDirection=y/n] [calcSpecificity=y/n] [ignoreSE=y/n] [fittingMethod=GAM] [minValue=<score>]",
            description = "Test the conditions (columns) of a gene score table (one gene a row) for enrichment of the associated genes.")
    public List<GeneScoreFileOption> geneScoreFiles = null;

    @Option(names = "--gene-enrichment-test", type = FieldType.string)
    @OptionUsage(group = group, format = "--gene-enrichment-test <WRST/RLM/RT>", defaultTo = "WRST",
            description = "Test the conditions by the Wilcoxon rank-sum test, a robust linear model or a robust t-test.")
    public String geneEnrichmentTesting = "WRST";

    /**
     * The validator rejects negative counts.
     */
    @Option(names = "--permutation-num", type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(group = group, format = "--permutation-num <n>", defaultTo = "100",
            description = "Set the number of gene-label permutations by which the enrichment p-values are adjusted.")
    public int permutationNum = 100;
}
