package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant;

import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.gtb.genome.Variant;

/**
 * Passes a variant whose alternative allele frequency (AF) over its genotypes lies in the range.
 */
public class VariantAFController implements IVariantController {
    final FloatInterval range;

    public VariantAFController(FloatInterval range) {
        this.range = range;
    }

    @Override
    public boolean filter(Variant variant) {
        // The frequency comes from the genotype counter on every call. The true flag is passed to
        // FloatInterval.contains as it stands.
        return range.contains(variant.getGenotypes().counter().getAF(), true);
    }

    @Override
    public String getKeyWord() {
        return "AF";
    }

    @Override
    public String toString() {
        return "AF in " + range;
    }
}
