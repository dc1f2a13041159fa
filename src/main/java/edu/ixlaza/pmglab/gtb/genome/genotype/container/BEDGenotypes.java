package edu.ixlaza.pmglab.gtb.genome.genotype.container;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Unphased biallelic genotypes held as one PLINK BED variant block: two bits per individual, four
 * individuals per byte starting from the low bits. 00 is 0/0 (homozygous for the first .bim
 * allele), 01 is missing, 10 is 0/1 and 11 is 1/1.
 */
public class BEDGenotypes extends IGenotypes {
    /**
     * Indexed by the two-bit BED code, so the order must match the codes that load writes.
     */
    private static final Genotype[] DECODER = {Genotype.of(0, 0), Genotype.MISSING, Genotype.of(0, 1), Genotype.of(1, 1)};

    final int size;
    final byte[] bed;
    ICounter counter;

    public BEDGenotypes(int size, byte[] bed) {
        this.size = size;
        this.bed = bed;
    }

    /**
     * Converts genotypes to BED codes. Diploid calls of alleles 0 and 1 keep their dose, a single
     * called allele (haploid call) is written as homozygous, and anything else (missing, alleles
     * above 1) is written as missing.
     *
     * @param genotypes genotypes of one variant
     * @return the genotypes as a BED block
     */
    public static BEDGenotypes load(IGenotypes genotypes) {
        // An existing BED block is returned as the same object, not copied.
        if (genotypes instanceof BEDGenotypes) {
            return (BEDGenotypes) genotypes;
        }

        int size = genotypes.size();
        // Four individuals fit in a byte, rounded up, so 5 individuals need 2 bytes. The new array
        // is all zero, so OR-ing each code in is enough.
        byte[] bed = new byte[(size + 3) / 4];
        for (int i = 0; i < size; i++) {
            Genotype genotype = genotypes.get(i);
            int code;
            // Code 1 is BED missing. Alleles above 1 cannot be held in a biallelic block.
            if (genotype.left() > 1 || genotype.right() > 1 || genotype.getAN() == 0) {
                code = 1;
            } else if (genotype.getAN() == 1) {
                code = genotype.getAC() == 0 ? 0 : 3;
            } else {
                code = genotype.getAC() == 0 ? 0 : genotype.getAC() == 1 ? 2 : 3;
            }
            // Individual 5 goes to byte 1 at bit 2.
            bed[i >> 2] |= (byte) (code << ((i & 3) * 2));
        }

        return new BEDGenotypes(size, bed);
    }

    /**
     * Returns the backing array itself, so writes to it change this object.
     */
    public byte[] toBED() {
        return bed;
    }

    @Override
    public boolean isPhased() {
        return false;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return DECODER[(bed[index >> 2] >>> ((index & 3) * 2)) & 3];
    }

    @Override
    public synchronized ICounter counter() {
        // Counted once on first use and then cached. Synchronized so concurrent first calls build
        // only one counter.
        if (counter == null) {
            counter = ICounter.instanceOf(this);
        }
        return counter;
    }
}
