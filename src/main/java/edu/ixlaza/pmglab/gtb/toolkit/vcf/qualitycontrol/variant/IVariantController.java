package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant;

import edu.ixlaza.pmglab.gtb.genome.Variant;

/**
 * Quality control of a variant; a variant that fails is dropped.
 */
public interface IVariantController {
    /**
     * @return true if the variant passes
     */
    boolean filter(Variant variant);

    /**
     * @return the name of this control
     */
    String getKeyWord();
}
