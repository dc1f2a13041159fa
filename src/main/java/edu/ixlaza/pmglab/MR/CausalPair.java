package edu.ixlaza.pmglab.MR;

/**
 * One exposure-outcome pair of --pcmr causalPair, as 0-based indices of the --sum-file list:
 * "<s>s<e>t<o>" picks the instruments by the P values of sum file s, "<e>t<o>" (ivSelection -1) by
 * the exposure's own.
 */
public class CausalPair {
    /**
     * -1 means the exposure's own P values select the instruments; any other value is an index
     * into the sum-file list.
     */
    public final int ivSelection;
    public final int exposure;
    public final int outcome;

    public CausalPair(int ivSelection, int exposure, int outcome) {
        this.ivSelection = ivSelection;
        this.exposure = exposure;
        this.outcome = outcome;
    }
}
