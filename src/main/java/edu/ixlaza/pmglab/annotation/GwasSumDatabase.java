package edu.ixlaza.pmglab.annotation;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.GTBDatabase;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import java.util.Set;

/**
 * Annotates variants with the statistics of a GWAS summary file converted to GTB, whose variants
 * have the base allele first and the effect (A1) allele second. A summary variant matches a variant
 * with the same alleles, or with the two alleles swapped; then the effect is turned to the other
 * allele (Beta negated, or the odds ratio inverted when the effects are odds ratios, betaType 2)
 * and so is the A1 frequency. A summary variant without alleles (".") matches by position.
 */
public class GwasSumDatabase extends GTBDatabase {
    final int betaType;

    /**
     * @param manager             the summary GTB
     * @param groupNames          the field groups of the summary statistics (one per trait)
     * @param betaType            0 linear regression beta, 1 log odds ratio, 2 odds ratio
     * @param prevalence          the prevalence of the trait (NaN when unknown), kept in the meta
     * @param fileName            the name of the summary file
     * @param conservedGroupNames groups that are not summary statistics and are never copied
     */
    public GwasSumDatabase(GTBManager manager, List<String> groupNames, int betaType, float prevalence, String fileName, Set<String> conservedGroupNames) {
        // Beta type and prevalence are stored in the meta under keys prefixed with the summary
        // file name.
        super(new GTBReaderOption(manager, false, false), fieldsOf(manager, groupNames, conservedGroupNames),
                new CCFMeta().add(fileName + "@BETA_TYPE", String.valueOf(betaType)).add(fileName + "@PREVALENCE", String.valueOf(prevalence)));
        // Registers the selected fields with the reader so that getProperty returns their values
        // for each source variant.
        this.option.addFields(getAllFields());
        this.betaType = betaType;
    }

    private static FieldGroupMetas fieldsOf(GTBManager manager, List<String> groupNames, Set<String> conservedGroupNames) {
        FieldGroupMetas fields = new FieldGroupMetas();
        for (String group : groupNames) {
            // A null set skips nothing. Groups the manager does not know are left out.
            if (conservedGroupNames != null && conservedGroupNames.contains(group)) continue;
            FieldGroupMeta meta = manager.getFieldGroup(group);
            if (meta != null) {
                fields.addFields(meta);
            }
        }
        return fields;
    }

    @Override
    public boolean contains(Variant target) {
        // Only biallelic variants are annotated.
        return target.numOfAlleles() == 2;
    }

    @Override
    public boolean annotate(List<Variant> sources, long pointer, Variant record) {
        // Returns with no property set when there is no source or the record is not biallelic.
        if (sources == null || sources.isEmpty() || record.numOfAlleles() != 2) {
            return true;
        }

        String ref = record.alleleOfIndex(0);
        String alt = record.alleleOfIndex(1);
        for (Variant source : sources) {
            // A source with fewer than two alleles or a "." allele matches by position alone, and
            // its values are copied unchanged.
            boolean unspecified = source.numOfAlleles() < 2 || ".".equals(source.alleleOfIndex(0)) || ".".equals(source.alleleOfIndex(1));
            boolean same = !unspecified && ref.equals(source.alleleOfIndex(0)) && alt.equals(source.alleleOfIndex(1));
            boolean swapped = !unspecified && ref.equals(source.alleleOfIndex(1)) && alt.equals(source.alleleOfIndex(0));
            if (!same && !swapped && !unspecified) continue;

            for (FieldMeta field : getAllFields()) {
                Object value = source.getProperty(field.fullName());
                if (swapped && value instanceof Number) {
                    String name = field.simpleName();
                    if (name.equals("Beta")) {
                        double beta = ((Number) value).doubleValue();
                        // For odds ratios (betaType 2), 2.0 becomes 0.5; otherwise a beta of 0.3
                        // becomes -0.3.
                        value = betaType == 2 ? 1 / beta : -beta;
                    } else if (name.equals("A1F")) {
                        // The frequency is taken for the other allele, for example 0.2 becomes
                        // 0.8.
                        value = 1 - ((Number) value).floatValue();
                    }
                }
                record.setProperty(field.fullName(), value);
            }
            // The first matching source wins; later sources at the same position are ignored.
            return true;
        }
        return true;
    }
}
