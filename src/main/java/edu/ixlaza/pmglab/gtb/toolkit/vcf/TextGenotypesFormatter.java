package edu.ixlaza.pmglab.gtb.toolkit.vcf;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * Formats the genotypes of a VCF row as text: each genotype preceded by a tab. The result is
 * reused by the next call.
 */
class TextGenotypesFormatter {
    final int size;
    final ByteStream cache = new ByteStream();

    TextGenotypesFormatter(int size) {
        this.size = size;
    }

    /**
     * Writes exactly size genotypes, so genotypes must hold at least that many. Phasing is read
     * once for the whole row.
     */
    Bytes flush(IGenotypes genotypes) {
        cache.clear();
        boolean phased = genotypes.isPhased();
        for (int i = 0; i < size; i++) {
            Genotype genotype = genotypes.get(i);
            cache.write('\t');
            cache.write(genotype.toASCII(phased));
        }

        return cache.toBytes();
    }
}
