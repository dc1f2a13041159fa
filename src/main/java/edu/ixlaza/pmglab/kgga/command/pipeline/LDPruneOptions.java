/*
 * Fields for the prune options, filled by the command parser from the annotations. pruneR2 and
 * pruneP start at -1, outside any r^2 or p value, so code using them has to test for a negative
 * value rather than null. The window is in kilobases with a default of 500. associationOptionSet
 * starts with logistic-add, the same method as the defaultTo of --assoc.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.validator.range.Int_0_RangeValidator;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.kgga.command.setting.AssociationOptionSetting;

/**
 * Options of variant pruning by association p-values and linkage disequilibrium. A negative cutoff
 * means that the cutoff was not given.
 */
public class LDPruneOptions {
    private final static String group = "Prune Options";

    /**
     * Only r^2 above the cutoff prunes: with 0.8, a variant at 0.85 with a retained variant is
     * pruned, and one at exactly 0.8 is kept.
     */
    @Option(names = "--r2-cut", type = FieldType.float32)
    @OptionUsage(group = group, format = "--r2-cut <r2>", description = "Prune variants in LD with a retained variant at r^2 > r2.")
    public float pruneR2 = -1;

    /**
     * Kept when p <= cutoff, so a variant exactly at the cutoff stays.
     */
    @Option(names = "--p-cut", type = FieldType.float64)
    @OptionUsage(group = group, format = "--p-cut <p>", description = "Retain variants with the combined association p <= p.")
    public double pruneP = -1;

    /**
     * The default 500 is set both in defaultTo and in the initializer; keep them equal.
     */
    @Option(names = "--prune-window", type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(group = group, format = "--prune-window <kb>", defaultTo = "500", description = "Set the window size (kb) within which the LD of variants is computed.")
    public int pruneWindow = 500;

    /**
     * Null means no score fields are given; the order of the list is the order of priority.
     */
    @Option(names = "--prune-score-field", type = FieldType.stringArray)
    @OptionUsage(group = group, format = "--prune-score-field <field>,<field>,...", description = "Set the score fields by which variants are prioritized when pruned (the first field first).")
    public StringArray pruneScoreField = null;

    /**
     * Defaults from args: sex n, standardBeta n, minCell 0 and interaction empty.
     */
    @DynamicOption(names = "--assoc", args = {"method=logistic-add", "sex=n", "interaction=", "standardBeta=n", "minCell=0"}, converter = AssociationOptionSetting.Converter.class)
    @OptionUsage(
            group = group,
            format = "--assoc method=<method1>,<method2> [sex=y/n] [interaction=1,...] [standardBeta=y/n] [minCell=<int>]",
            defaultTo = "method=logistic-add",
            description = {
                    "Set the association tests for p-value based pruning.",
                    "Methods: logistic-add, logistic-dom, logistic-rec, linear-add, linear-dom, linear-rec, allelic, model-gen, model-trend, model-dom, model-rec, model-all, anova."
            }
    )
    public AssociationOptionSetting associationOptionSet = new AssociationOptionSetting(new String[]{"logistic-add"});
}
