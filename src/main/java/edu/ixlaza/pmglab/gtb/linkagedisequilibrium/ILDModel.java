package edu.ixlaza.pmglab.gtb.linkagedisequilibrium;

import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import java.util.function.BiFunction;

/**
 * A linkage disequilibrium model of two variants. The genotypes are read through the variants'
 * {@link LDProperty} (the property named by its class name), or loaded for the call when a variant
 * has none. Every allele other than the reference counts as the alternative allele.
 */
public interface ILDModel extends BiFunction<Variant, Variant, IRecord> {
    /**
     * Computes the coefficients of a pair into record, whose fields are the model's score fields:
     * CHROM, POS1, POS2 and the coefficients.
     *
     * @param minAssoc the smallest association (r2 or NMI) of a pair that is kept
     * @return true if the pair is kept
     */
    boolean apply(Variant variant1, Variant variant2, float minAssoc, IRecord record);
}
