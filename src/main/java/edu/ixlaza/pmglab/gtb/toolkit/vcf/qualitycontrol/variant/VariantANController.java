package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant;

import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.gtb.genome.Variant;

/**
 * Passes a variant whose number of called alleles (AN) over its genotypes lies in the range.
 */
public class VariantANController implements IVariantController {
    final IntInterval range;

    public VariantANController(IntInterval range) {
        this.range = range;
    }

    @Override
    public boolean filter(Variant variant) {
        // AN counts called alleles. A variant whose genotypes are all missing has AN 0 and passes
        // only if the range holds 0.
        return range.contains(variant.getGenotypes().counter().getAN());
    }

    @Override
    public String getKeyWord() {
        return "AN";
    }

    @Override
    public String toString() {
        return "AN in " + range;
    }
}
