/*
 * Scores two variants by the normalized mutual information of their dose classes, using each
 * variant's LDProperty bit sets. It tallies a 3 by 3 table of dose pairs over individuals called
 * at both variants, then derives the marginals and natural-log entropies from it. The record gets
 * CHROM, POS1, POS2 and NMI even when the pair is not kept.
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
 * Normalized mutual information (NMI) of the genotypes of two variants: the mutual information of
 * the alternative allele counts (0, 1, 2) over the individuals called at both variants, divided
 * by the geometric mean of their entropies.
 */
public enum EntropyLD implements ILDModel {
    INSTANCE;

    public static final IFieldCollection SCORE = new FieldGroupMeta(null)
            .addField(FieldMeta.of("CHROM", FieldType.chromosome))
            .addField(FieldMeta.of("POS1", FieldType.varInt32))
            .addField(FieldMeta.of("POS2", FieldType.varInt32))
            .addField(FieldMeta.of("NMI", FieldType.float32))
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
        // The word loop pairs bit i of one variant with bit i of the other, so both must cover the
        // same individuals.
        if (x.size != y.size) {
            throw new IllegalArgumentException("The variants " + variant1.getCoordinate() + " and " + variant2.getCoordinate() + " hold different numbers of genotypes");
        }

        long[][] joint = new long[3][3];
        int words = x.words();
        for (int w = 0; w < words; w++) {
            long called = x.called[w] & y.called[w];
            // Splits the jointly called bits into dose 0 (no dose1 bit), dose 1 (dose1 without
            // dose2) and dose 2. Because dose2 is only set together with dose1, the classes do not
            // overlap and each shared individual adds to exactly one cell.
            long[] xs = {called & ~x.dose1[w], called & x.dose1[w] & ~x.dose2[w], called & x.dose2[w]};
            long[] ys = {called & ~y.dose1[w], called & y.dose1[w] & ~y.dose2[w], called & y.dose2[w]};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    joint[i][j] += Long.bitCount(xs[i] & ys[j]);
                }
            }
        }

        double n = 0;
        double[] nx = new double[3];
        double[] ny = new double[3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                n += joint[i][j];
                nx[i] += joint[i][j];
                ny[j] += joint[i][j];
            }
        }

        float nmi = Float.NaN;
        if (n > 0) {
            double mi = 0;
            double hx = 0;
            double hy = 0;
            for (int i = 0; i < 3; i++) {
                if (nx[i] > 0) {
                    hx -= nx[i] / n * Math.log(nx[i] / n);
                }
                if (ny[i] > 0) {
                    hy -= ny[i] / n * Math.log(ny[i] / n);
                }
                for (int j = 0; j < 3; j++) {
                    if (joint[i][j] > 0) {
                        // This is p(i,j) log(p(i,j) / (p(i) p(j))) written with counts: joint / n
                        // * log(joint * n / (nx * ny)).
                        mi += joint[i][j] / n * Math.log(joint[i][j] * n / (nx[i] * ny[j]));
                    }
                }
            }

            // A variant with a single dose class among the shared individuals has zero entropy,
            // and NMI then stays NaN. If half the shared individuals are dose 0 at both variants
            // and half are dose 2 at both, then mi, hx and hy are all ln 2 and NMI is 1.
            if (hx > 0 && hy > 0) {
                nmi = (float) (mi / Math.sqrt(hx * hy));
            }
        }

        record.set("CHROM", variant1.getChromosome());
        record.set("POS1", variant1.getPosition());
        record.set("POS2", variant2.getPosition());
        record.set("NMI", nmi);
        // NaN compares false, so a pair with no shared calls or a constant variant is never kept,
        // whatever minAssoc is.
        return nmi >= minAssoc;
    }
}
