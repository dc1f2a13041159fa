package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.IGenotypeController;

/**
 * Parses the genotype columns of a VCF record. A parser is used by one reader (thread) at a time.
 */
public interface IGenotypeParser {
    /**
     * @param format       the FORMAT column
     * @param values       the individuals' columns, in header order
     * @param numOfAlleles number of alleles of the record (REF and ALT)
     * @return the genotypes, one per individual
     */
    IGenotypes parse(Bytes format, List<Bytes> values, int numOfAlleles);

    /**
     * Adds a quality control: a genotype that fails it is set to missing.
     */
    IGenotypeParser setController(IGenotypeController controller);
}
