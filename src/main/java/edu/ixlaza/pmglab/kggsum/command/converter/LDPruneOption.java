/*
 * Holds the clumping settings. The parser fills them from the command line through the
 * annotations, or a caller builds them directly with the four-argument constructor.
 */
package edu.ixlaza.pmglab.kggsum.command.converter;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.Available;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.validator.range.Float_0_1_RangeValidator;

/**
 * Options of LD clumping: the index trait, its p-value cutoff and correction, and the r^2 cutoff.
 */
public class LDPruneOption {
    private final static String group = "Clumping Options";

    /**
     * 1 is the first --sum-file; the value is not checked against the number of files here.
     */
    @Option(names = "--p-index", type = FieldType.varInt32, defaultTo = "1")
    @OptionUsage(group = group, format = "--p-index <int>", defaultTo = "1", description = "Set the index trait by the order of its --sum-file (1-based).")
    public int pIndex = 1;

    @Option(names = "--p-cut", type = FieldType.float64, defaultTo = "5E-8")
    @OptionUsage(group = group, format = "--p-cut <p>", defaultTo = "5E-8", description = "Retain variants whose p-value of the index trait is <= p (after --p-correct).")
    public double pCut = 5E-8;

    /**
     * The parser accepts only the four listed names.
     */
    @Option(names = "--p-correct", available = @Available(value = {"fixed", "bonf", "bhfdr", "byfdr"}), defaultTo = "fixed")
    @OptionUsage(group = group, format = "--p-correct <fixed/bonf/bhfdr/byfdr>", defaultTo = "fixed", description = "Set the multiple-testing correction of the --p-cut.")
    public String pCorrect = "fixed";

    /**
     * The validator limits the cut to the range 0 to 1.
     */
    @Option(names = "--r2-cut", type = FieldType.float32, validator = Float_0_1_RangeValidator.class, defaultTo = "0.1")
    @OptionUsage(group = group, format = "--r2-cut <r2>", defaultTo = "0.1", description = "Drop variants in LD with a retained variant at r^2 > r2.")
    public float r2Cut = 0.1f;

    public LDPruneOption() {
    }

    /**
     * Values passed here skip the annotations' defaults and validators. The caller must therefore
     * keep pIndex 1-based and r2Cut within 0 to 1.
     */
    public LDPruneOption(int pIndex, double pCut, String pCorrect, float r2Cut) {
        this.pIndex = pIndex;
        this.pCut = pCut;
        this.pCorrect = pCorrect;
        this.r2Cut = r2Cut;
    }
}
