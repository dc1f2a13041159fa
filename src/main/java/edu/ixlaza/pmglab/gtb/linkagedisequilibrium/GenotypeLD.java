/*
 * Scores two variants by the Pearson correlation of their doses. Every sum is a popcount of
 * LDProperty bit sets limited to individuals called at both variants. The results go into the
 * record's CHROM, POS1, POS2, R and R^2 fields.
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
 * Genotypic correlation: the Pearson correlation (R) of the alternative allele counts and its square (R^2)
 * (0, 1, 2; a haploid call counts as homozygous) over the individuals called at both variants.
 */
public enum GenotypeLD implements ILDModel {
    INSTANCE;

    public static final IFieldCollection SCORE = new FieldGroupMeta(null)
            .addField(FieldMeta.of("CHROM", FieldType.chromosome))
            .addField(FieldMeta.of("POS1", FieldType.varInt32))
            .addField(FieldMeta.of("POS2", FieldType.varInt32))
            .addField(FieldMeta.of("R", FieldType.float32))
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
        long n = LDProperty.count(x.called, y.called, words);
        // Each count first ANDs both called sets, so every sum runs over the same shared
        // individuals as n.
        long x1 = LDProperty.count(x.called, y.called, x.dose1, words);
        long x2 = LDProperty.count(x.called, y.called, x.dose2, words);
        long y1 = LDProperty.count(x.called, y.called, y.dose1, words);
        long y2 = LDProperty.count(x.called, y.called, y.dose2, words);
        // An individual's dose is its dose1 bit plus its dose2 bit, because dose2 is only set
        // along with dose1. Squaring gives dose1 + 3 * dose2, so dose 2 yields 1 + 3 = 4.
        long sx = x1 + x2;
        long sxx = x1 + 3 * x2;
        long sy = y1 + y2;
        long syy = y1 + 3 * y2;
        // The product of two doses expands into the four pairings of their bits.
        long sxy = LDProperty.count(x.called, y.called, x.dose1, y.dose1, words) + LDProperty.count(x.called, y.called, x.dose1, y.dose2, words)
                + LDProperty.count(x.called, y.called, x.dose2, y.dose1, words) + LDProperty.count(x.called, y.called, x.dose2, y.dose2, words);

        // The products are formed in double so that large counts cannot overflow long. Doses 0, 1,
        // 2, 2 at both variants give n 4, sx 5, sxx 9 and sxy 9, so the covariance and each
        // variance factor are 11 and R is 1.
        double covariance = (double) n * sxy - (double) sx * sy;
        double variance = ((double) n * sxx - (double) sx * sx) * ((double) n * syy - (double) sy * sy);
        // A constant dose among the shared individuals makes variance 0 and leaves R and R^2 NaN;
        // a NaN then fails the minAssoc test.
        float r = variance > 0 ? (float) (covariance / Math.sqrt(variance)) : Float.NaN;
        float r2 = variance > 0 ? (float) (covariance * covariance / variance) : Float.NaN;

        record.set("CHROM", variant1.getChromosome());
        record.set("POS1", variant1.getPosition());
        record.set("POS2", variant2.getPosition());
        record.set("R", r);
        record.set("R^2", r2);
        return r2 >= minAssoc;
    }
}
