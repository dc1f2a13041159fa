package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.IGenotypeController;

/**
 * Does not read the genotype columns: every individual gets a missing genotype. Quality controls
 * are not used.
 */
public class IgnoreGenotypeParser implements IGenotypeParser {
    final IGenotypes genotypes;

    /**
     * @param numOfIndividuals number of individuals of the file
     * @param unphased         as for {@link StandardVCFGenotypeParser}; missing genotypes are unphased
     */
    public IgnoreGenotypeParser(int numOfIndividuals, boolean unphased) {
        // One container is built here and the same instance is returned for every record.
        this.genotypes = new ConstantGenotypes(numOfIndividuals, false, Genotype.MISSING);
    }

    @Override
    public IGenotypes parse(Bytes format, List<Bytes> values, int numOfAlleles) {
        // FORMAT, values and the allele count are never read, so the column count is not checked
        // here.
        return genotypes;
    }

    @Override
    public IgnoreGenotypeParser setController(IGenotypeController controller) {
        return this;
    }
}
