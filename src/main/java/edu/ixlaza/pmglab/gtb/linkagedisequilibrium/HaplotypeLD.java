/*
 * Computes D' and r^2 of two variants from haplotype counts. For the left side and the right side
 * separately it counts the haplotypes called at both variants, those alternative at the first
 * variant, those alternative at the second and those alternative at both, then adds the two sides.
 * The coefficients go into the record's CHROM, POS1, POS2, D' and R^2 fields.
 */
package edu.ixlaza.pmglab.gtb.linkagedisequilibrium;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.gtb.genome.Variant;

/**
 * Haplotypic linkage disequilibrium: Lewontin's D' and r^2 from the haplotypes, the left and the
 * right alleles of the genotypes taken as the two haplotypes of an individual (so the genotypes
 * should be phased). A haplotype counts when it is called at both variants.
 */
public enum HaplotypeLD implements ILDModel {
    INSTANCE;

    public static final IFieldCollection SCORE = new FieldGroupMeta(null)
            .addField(FieldMeta.of("CHROM", FieldType.chromosome))
            .addField(FieldMeta.of("POS1", FieldType.varInt32))
            .addField(FieldMeta.of("POS2", FieldType.varInt32))
            .addField(FieldMeta.of("D'", FieldType.float32))
            .addField(FieldMeta.of("R^2", FieldType.float32))
            .asUnmodifiable();

    @Override
    public IRecord apply(Variant variant1, Variant variant2) {
        IRecord record = new BoxRecord(SCORE);
        apply(variant1, variant2, Float.NEGATIVE_INFINITY, record);
        return record;
    }

    @Override
    public boolean apply(Variant variant1, Variant variant2, float minAssoc, IRecord record) {
        LDProperty x = LDProperty.of(variant1);
        LDProperty y = LDProperty.of(variant2);
        if (x.size != y.size) {
            throw new IllegalArgumentException("The variants " + variant1.getCoordinate() + " and " + variant2.getCoordinate() + " hold different numbers of genotypes");
        }

        int words = x.words();
        // Left is paired with left and right with right, so each individual adds up to two
        // haplotypes.
        double n = LDProperty.count(x.leftCalled, y.leftCalled, words) + LDProperty.count(x.rightCalled, y.rightCalled, words);
        double nA = LDProperty.count(x.leftCalled, y.leftCalled, x.leftAlt, words) + LDProperty.count(x.rightCalled, y.rightCalled, x.rightAlt, words);
        double nB = LDProperty.count(x.leftCalled, y.leftCalled, y.leftAlt, words) + LDProperty.count(x.rightCalled, y.rightCalled, y.rightAlt, words);
        double nAB = LDProperty.count(x.leftCalled, y.leftCalled, x.leftAlt, y.leftAlt, words) + LDProperty.count(x.rightCalled, y.rightCalled, x.rightAlt, y.rightAlt, words);

        float dPrime = Float.NaN;
        float r2 = Float.NaN;
        if (n > 0) {
            double pA = nA / n;
            double pB = nB / n;
            // D is the excess of the joint alternative frequency over independence. With 4
            // haplotypes, where 2 are alternative at each variant and they are the same 2, pA = pB
            // = 0.5 and D = 0.5 - 0.25 = 0.25.
            double D = nAB / n - pA * pB;
            // The bound depends on the sign of D. D is not made absolute, so D' is negative when D
            // is. In the example dMax is 0.25, so D' is 1; variance is 0.0625, so r^2 is 1.
            double dMax = D > 0 ? Math.min(pA * (1 - pB), (1 - pA) * pB) : Math.min(pA * pB, (1 - pA) * (1 - pB));
            double variance = pA * (1 - pA) * pB * (1 - pB);
            // A zero bound or zero variance, as when either variant is monomorphic across the
            // counted haplotypes, leaves the value NaN, and a NaN r^2 is never kept.
            if (dMax > 0) {
                dPrime = (float) (D / dMax);
            }
            if (variance > 0) {
                r2 = (float) (D * D / variance);
            }
        }

        record.set("CHROM", variant1.getChromosome());
        record.set("POS1", variant1.getPosition());
        record.set("POS2", variant2.getPosition());
        record.set("D'", dPrime);
        record.set("R^2", r2);
        return r2 >= minAssoc;
    }
}
