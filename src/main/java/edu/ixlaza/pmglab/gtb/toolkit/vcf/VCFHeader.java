package edu.ixlaza.pmglab.gtb.toolkit.vcf;

import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;

/**
 * The header of a VCF file: the meta-information lines ("##key=value") and the individuals named
 * after the eight fixed columns and FORMAT of the "#CHROM" line.
 */
public class VCFHeader {
    final ICCFMeta meta;
    final IndexableSet<String> individuals;

    /**
     * The individuals are kept as given. VCFReader passes an unmodifiable view shared by every
     * part.
     */
    VCFHeader(ICCFMeta meta, IndexableSet<String> individuals) {
        this.meta = meta;
        this.individuals = individuals;
    }

    /**
     * An individual's name must be non-empty text without white space (which separates columns).
     */
    public static boolean isValidIndividual(String individual) {
        if (individual == null || individual.length() == 0) {
            return false;
        }

        for (int i = 0; i < individual.length(); i++) {
            // Character.isWhitespace covers space, tab and line breaks, any of which would split
            // or end a column.
            if (Character.isWhitespace(individual.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public ICCFMeta getMeta() {
        return meta;
    }

    public IndexableSet<String> getIndividuals() {
        return individuals;
    }
}
