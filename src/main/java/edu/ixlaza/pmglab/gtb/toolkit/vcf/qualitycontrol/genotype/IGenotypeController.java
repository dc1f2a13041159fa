package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;

/**
 * Quality control of one genotype by the value of a FORMAT field. A genotype that fails is set to
 * missing.
 */
public interface IGenotypeController {
    /**
     * @param value    the value of the genotype's FORMAT field named by {@link #getKeyWord()} (empty
     *                 when the record has no such field)
     * @param genotype the genotype
     * @return true if the genotype passes
     */
    boolean execute(Bytes value, Genotype genotype);

    /**
     * @return the FORMAT field this controller reads
     */
    String getKeyWord();
}
