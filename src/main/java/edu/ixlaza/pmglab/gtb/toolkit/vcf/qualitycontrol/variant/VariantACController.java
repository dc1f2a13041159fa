package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant;

import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.gtb.genome.Variant;

/**
 * Passes a variant whose alternative allele count (AC) over its genotypes lies in the range.
 */
public class VariantACController implements IVariantController {
    final IntInterval range;

    public VariantACController(IntInterval range) {
        this.range = range;
    }

    @Override
    public boolean filter(Variant variant) {
        // A variant with no alternative allele called has AC 0, and it passes only if the range
        // holds 0.
        return range.contains(variant.getGenotypes().counter().getAC());
    }

    @Override
    public String getKeyWord() {
        return "AC";
    }

    @Override
    public String toString() {
        return "AC in " + range;
    }
}
