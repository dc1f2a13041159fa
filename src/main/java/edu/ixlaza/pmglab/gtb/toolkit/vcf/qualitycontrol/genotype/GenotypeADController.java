package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;

/**
 * Checks a genotype against its allelic depths (AD: the reads of each allele, the reference
 * first). The fraction of reads carrying an alternative allele must be at most maxAdHomRef for
 * 0/0, at least minAdHomAlt for a homozygous alternative genotype and at least minAdHet for a
 * heterozygous one; the reads counted by AD must be at least minDp. A missing AD, and any genotype
 * without two called alleles, passes.
 */
public class GenotypeADController implements IGenotypeController {
    final int minDp;
    final float maxAdHomRef;
    final float minAdHomAlt;
    final float minAdHet;

    public GenotypeADController(int minDp, float maxAdHomRef, float minAdHomAlt, float minAdHet) {
        this.minDp = minDp;
        this.maxAdHomRef = maxAdHomRef;
        this.minAdHomAlt = minAdHomAlt;
        this.minAdHet = minAdHet;
    }

    @Override
    public boolean execute(Bytes AD, Genotype genotype) {
        // A missing AD, and any genotype whose AN is not 2, passes before the depths are parsed.
        if (AD.length() == 0 || (AD.length() == 1 && AD.fastByteAt(0) == '.') || genotype.getAN() != 2) {
            return true;
        }

        long ref = 0;
        long alt = 0;
        int index = 0;
        int start = 0;
        // The first value is the reference depth and all later ones add to alt. For "10,3,2", ref
        // is 10, alt is 5, total is 15 and the fraction is 0.333.
        for (int i = 0; i <= AD.length(); i++) {
            if (i == AD.length() || AD.fastByteAt(i) == ',') {
                Bytes value = AD.subBytes(start, i);
                // a missing depth counts as no read
                long reads = value.length() == 0 || (value.length() == 1 && value.fastByteAt(0) == '.') ? 0 : value.toLong();
                if (index == 0) {
                    ref = reads;
                } else {
                    alt += reads;
                }
                index++;
                start = i + 1;
            }
        }

        long total = ref + alt;
        // Depth is checked before the fraction. A total of zero passes only when minDp is at most
        // 0, and it returns before the division.
        if (total < minDp) {
            return false;
        }

        if (total == 0) {
            return true;
        }

        float fraction = (float) alt / total;
        // 0/0 is tested first, so the left == right branch only sees homozygous alternative
        // genotypes.
        if (genotype.left() == 0 && genotype.right() == 0) {
            return fraction <= maxAdHomRef;
        } else if (genotype.left() == genotype.right()) {
            return fraction >= minAdHomAlt;
        } else {
            return fraction >= minAdHet;
        }
    }

    @Override
    public String getKeyWord() {
        return "AD";
    }

    @Override
    public String toString() {
        return "AD: depth >= " + minDp + ", alternative reads <= " + maxAdHomRef + " (0/0), >= " + minAdHomAlt + " (homozygous alternative), >= " + minAdHet + " (heterozygous)";
    }
}
