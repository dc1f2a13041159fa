package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * Genotypic correlation of two variants over the subjects genotyped at both: the Pearson
 * correlation R of their alternative allele counts (R^2 is its square), computed from N subjects.
 * R is NaN when fewer than the required number of subjects are genotyped at both or when either
 * variant does not vary among them.
 */
public enum GenotypeLDUtils {
    /**
     * A single-instance enum; apply keeps no state between calls.
     */
    INSTANCE;

    public static final IFieldCollection FIELDS = new FieldGroupMeta(null)
            .addField(FieldMeta.of("R", FieldType.float32))
            .addField(FieldMeta.of("R^2", FieldType.float32))
            .addField(FieldMeta.of("N", FieldType.varInt32))
            .asUnmodifiable();

    /**
     * @param minN the least number of subjects genotyped at both variants
     */
    public IRecord apply(Variant variant0, Variant variant1, int minN) {
        IGenotypes genotypes0 = variant0.getGenotypes();
        IGenotypes genotypes1 = variant1.getGenotypes();
        // Only the subjects in the shorter list are compared, and index i must be the same subject
        // in both variants.
        int size = Math.min(genotypes0.size(), genotypes1.size());

        int n = 0;
        double sumX = 0, sumY = 0, sumXX = 0, sumYY = 0, sumXY = 0;
        for (int i = 0; i < size; i++) {
            int x = altCount(genotypes0.get(i));
            int y = altCount(genotypes1.get(i));
            if (x < 0 || y < 0) continue;
            n++;
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumYY += y * y;
            sumXY += x * y;
        }

        float r = Float.NaN;
        if (n >= Math.max(minN, 2)) {
            // One-pass sums of squares; the factor n cancels in r.
            double covariance = sumXY - sumX * sumY / n;
            double varianceX = sumXX - sumX * sumX / n;
            double varianceY = sumYY - sumY * sumY / n;
            // Example: x = 0, 1, 2 and y = 0, 1, 2 give covariance 2, both variances 2, and r = 1.
            if (varianceX > 0 && varianceY > 0) {
                r = (float) (covariance / Math.sqrt(varianceX * varianceY));
            }
        }

        // A NaN r also gives a NaN R^2.
        return new Record(FIELDS).set("R", r).set("R^2", r * r).set("N", n);
    }

    /**
     * @return the number of non-reference alleles, or -1 for a missing genotype
     */
    private static int altCount(Genotype genotype) {
        if (genotype.left() < 0 || genotype.right() < 0) {
            return -1;
        }
        // Any allele index above 0 counts as non-reference. Example: genotype 0/2 gives 1.
        return (genotype.left() > 0 ? 1 : 0) + (genotype.right() > 0 ? 1 : 0);
    }
}
