/*
 * Builds a 2x2 table of allele counts, cases in row 0 and controls in row 1, from either
 * genotype-class totals or individual genotypes. Column 0 counts A alleles and column 1 counts a
 * alleles. calculate reads the table, so a fillTable call must come first. calculate then sets
 * pVal and orLowerUpper from Fisher's exact test, or NaN when a cell or the total falls outside
 * the inherited limits.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * Allelic test
 * Compares allele counts between cases and controls.
 */

public class ModelAllelic extends AbstractAssociationTest {
    @Override
    public void fillTable(int AACase, int AaCase, int aaCase, int AAControl, int AaControl, int aaControl) {
        table = new int[2][2];
        // Each AA genotype adds two A alleles and each Aa adds one. For example, AACase = 10,
        // AaCase = 5 and aaCase = 1 give a case row of [25, 7].
        table[0][0] = (AACase + AACase + AaCase);
        table[0][1] = (AaCase + aaCase + aaCase);
        table[1][0] = (AAControl + AAControl + AaControl);
        table[1][1] = (AaControl + aaControl + aaControl);
    }

    @Override
    public void fillTable(IGenotypes caseGenotypes, IGenotypes controlGenotypes) {
        table = new int[2][2];

        // An ac other than 0, 1 or 2 adds nothing, so row sums can be less than twice the genotype
        // count.
        for (Genotype genotype : caseGenotypes) {
            int ac = genotype.getAC();
            if (ac == 0) {
                table[0][0] += 2;
            } else if (ac == 1) {
                table[0][0]++;
                table[0][1]++;
            } else if (ac == 2) {
                table[0][1] += 2;
            }
        }

        for (Genotype genotype : controlGenotypes) {
            int ac = genotype.getAC();
            if (ac == 0) {
                table[1][0] += 2;
            } else if (ac == 1) {
                table[1][0]++;
                table[1][1]++;
            } else if (ac == 2) {
                table[1][1] += 2;
            }
        }
    }

    @Override
    public void calculate() {
        boolean flag = true;
        int sum = 0;
        // The first cell below minCell ends both loops; sum is then partial, but flag is already
        // false.
        tag:
        for (int[] ints : table) {
            for (int i = 0; i < table[0].length; i++) {
                sum += ints[i];
                if (ints[i] < minCell) {
                    pVal = Float.NaN;
                    flag = false;
                    break tag;
                }
            }
        }

        // sum counts alleles, so maxSize is compared against twice the number of genotypes in the
        // table.
        if (flag && sum < maxSize) {
            FisherExact fe = new FisherExact(maxSize);
            pVal = fe.getTwoTailedP(
                    table[0][0],
                    table[0][1],
                    table[1][0],
                    table[1][1]
            );
            orLowerUpper = FisherExact.getOddsRatioAnd95thConfidenceInterval(table[0][0], table[0][1], table[1][0], table[1][1]);
        } else {
            pVal = Float.NaN;
            orLowerUpper = new double[]{Float.NaN, Float.NaN, Float.NaN};
        }
    }
}
