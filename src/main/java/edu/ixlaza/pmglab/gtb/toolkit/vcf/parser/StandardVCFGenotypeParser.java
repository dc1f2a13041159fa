/*
 * Turns the GT field of each individual's column into a genotype container for one record. parse
 * checks the column count, gives all-missing genotypes when FORMAT does not start with GT, and
 * finds each controller's field in FORMAT. It then parses every GT into the reused parsed array
 * while noting the phase separators, and copies the array into a container sized by the allele
 * count. The reused array fits a parser for one call at a time.
 */
package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.exception.InvalidVCFException;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.Genotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LargeGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LiteGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.IGenotypeController;

import java.util.ArrayList;

/**
 * Parses the GT field (the first FORMAT field) of every individual: "0/1" (unphased), "0|1"
 * (phased), "1" (haploid, the allele on the right side), "." or "./." (missing); a side "." is a
 * missing allele. The genotypes of a record are phased when every called diploid genotype uses
 * '|', otherwise unphased. A record without GT gives missing genotypes.
 */
public class StandardVCFGenotypeParser implements IGenotypeParser {
    final int numOfIndividuals;
    final boolean unphased;
    /**
     * Applied in the order added; the first that rejects a called genotype makes it missing.
     */
    final java.util.List<IGenotypeController> controllers = new ArrayList<>();
    /**
     * Scratch buffer reused by each parse; its contents are copied into a new container, so the
     * result does not share it.
     */
    final Genotype[] parsed;

    /**
     * @param numOfIndividuals number of individuals of the file
     * @param unphased         whether the genotypes are always read as unphased
     */
    public StandardVCFGenotypeParser(int numOfIndividuals, boolean unphased) {
        this.numOfIndividuals = numOfIndividuals;
        this.unphased = unphased;
        this.parsed = new Genotype[numOfIndividuals];
    }

    @Override
    public StandardVCFGenotypeParser setController(IGenotypeController controller) {
        if (controller != null) {
            this.controllers.add(controller);
        }
        return this;
    }

    @Override
    public IGenotypes parse(Bytes format, List<Bytes> values, int numOfAlleles) {
        if (values.size() != numOfIndividuals) {
            throw new InvalidVCFException("The record holds " + values.size() + " genotype columns, while the header has " + numOfIndividuals + " individuals");
        }

        // GT must be the whole FORMAT or its first field followed by ':'; "GTX" or "DP:GT" gives
        // unphased missing genotypes for all.
        if (format == null || format.length() < 2 || format.fastByteAt(0) != 'G' || format.fastByteAt(1) != 'T' || (format.length() > 2 && format.fastByteAt(2) != ':')) {
            return new ConstantGenotypes(numOfIndividuals, false, Genotype.MISSING);
        }

        // position of each controlled field in FORMAT (-1 when absent)
        int[] fieldIndexes = new int[controllers.size()];
        // FORMAT is split only when controllers exist; a key absent from FORMAT gives -1, and
        // field() then hands that controller an empty value.
        if (fieldIndexes.length > 0) {
            java.util.List<String> keys = new ArrayList<>();
            for (String key : VCFFormatParser.parseFormat(format)) {
                keys.add(key);
            }
            for (int i = 0; i < fieldIndexes.length; i++) {
                fieldIndexes[i] = keys.indexOf(controllers.get(i).getKeyWord());
            }
        }

        boolean slash = false;
        boolean bar = false;
        for (int i = 0; i < numOfIndividuals; i++) {
            Bytes value = values.fastGet(i);
            // The GT text ends at the first ':'.
            int end = indexOf(value, 0);
            int left = -1;
            int right;
            int separator = -1;
            for (int j = 0; j < end; j++) {
                byte c = value.fastByteAt(j);
                if (c == '/' || c == '|') {
                    // A second separator, as in "0/1/2", means more than two alleles and is
                    // rejected.
                    if (separator != -1) {
                        throw new InvalidVCFException("Unsupported genotype (only haploid and diploid genotypes are supported): " + value.subBytes(0, end));
                    }
                    separator = j;
                }
            }

            if (separator == -1) {
                // Haploid: left stays -1 and the allele goes to the right side.
                right = allele(value, 0, end, numOfAlleles);
            } else {
                left = allele(value, 0, separator, numOfAlleles);
                right = allele(value, separator + 1, end, numOfAlleles);
                // Only genotypes with both alleles called count toward phase, so "./1" or "." do
                // not.
                if (left != -1 && right != -1) {
                    if (value.fastByteAt(separator) == '|') {
                        bar = true;
                    } else {
                        slash = true;
                    }
                }
            }

            Genotype genotype = Genotype.of(left, right);

            if (genotype != Genotype.MISSING) {
                // the FORMAT metrics do not depend on the phase
                Genotype unphased = genotype.toUnPhased();
                for (int k = 0; k < fieldIndexes.length; k++) {
                    if (!controllers.get(k).execute(field(value, fieldIndexes[k]), unphased)) {
                        genotype = Genotype.MISSING;
                        break;
                    }
                }
            }

            parsed[i] = genotype;
        }

        // Phased only when some called diploid used '|' and none used '/': "0|1", "1|1", "./." is
        // phased, "0|1", "0/1" is not, and a record of haploids only is unphased.
        boolean phased = !unphased && bar && !slash;
        // 3 alleles gives LiteGenotypes, 200 gives Genotypes and 300 gives LargeGenotypes.
        IGenotypes genotypes = numOfAlleles <= 15 ? new LiteGenotypes(numOfIndividuals, phased) :
                numOfAlleles <= 255 ? new Genotypes(numOfIndividuals, phased) : new LargeGenotypes(numOfIndividuals, phased);
        for (int i = 0; i < numOfIndividuals; i++) {
            genotypes.set(i, parsed[i]);
        }

        return genotypes;
    }

    /**
     * @return the end of the colon-separated field that starts at start
     */
    private static int indexOf(Bytes value, int start) {
        for (int i = start; i < value.length(); i++) {
            if (value.fastByteAt(i) == ':') {
                return i;
            }
        }
        return value.length();
    }

    /**
     * @return the value of the index-th colon-separated field, empty when there is none
     */
    private static Bytes field(Bytes value, int index) {
        if (index < 0) {
            return Bytes.EMPTY;
        }

        // Skips index colons: in "0/1:35:20", index 2 moves start to 4, then 7, giving "20"; with
        // "0/1" start passes the end and the result is empty.
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = indexOf(value, start) + 1;
            if (start > value.length()) {
                return Bytes.EMPTY;
            }
        }

        return value.subBytes(start, indexOf(value, start));
    }

    private static int allele(Bytes value, int start, int end, int numOfAlleles) {
        // A lone "." is a missing allele (-1).
        if (end - start == 1 && value.fastByteAt(start) == '.') {
            return -1;
        }

        // An empty side, as in "/1" or an empty GT, is invalid.
        if (end <= start) {
            throw new InvalidVCFException("Invalid genotype: " + value);
        }

        int allele = 0;
        for (int i = start; i < end; i++) {
            byte c = value.fastByteAt(i);
            if (c < '0' || c > '9') {
                throw new InvalidVCFException("Invalid genotype: " + value);
            }
            allele = allele * 10 + (c - '0');
            // Checked after every digit, so the value never grows past numOfAlleles: "12" with 3
            // alleles fails at 12, and "01" reads as 1.
            if (allele >= numOfAlleles) {
                throw new InvalidVCFException("Invalid genotype " + value + ": allele index " + allele + " exceeds the " + numOfAlleles + " alleles of the record");
            }
        }

        return allele;
    }
}
