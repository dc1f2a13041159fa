package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;

/**
 * Passes a genotype whose read depth (DP) is at least the threshold; a missing DP passes.
 */
public class GenotypeDPController implements IGenotypeController {
    final int method;

    public GenotypeDPController(int method) {
        this.method = method;
    }

    @Override
    public boolean execute(Bytes DP, Genotype genotype) {
        if (DP.length() == 0 || (DP.length() == 1 && DP.fastByteAt(0) == '.')) {
            return true;
        }

        // The comparison is inclusive: with a threshold of 10, DP 10 passes and DP 9 fails. The
        // field named method holds the threshold.
        return DP.toInt() >= this.method;
    }

    @Override
    public String getKeyWord() {
        return "DP";
    }

    @Override
    public String toString() {
        return "DP >= " + this.method;
    }
}
