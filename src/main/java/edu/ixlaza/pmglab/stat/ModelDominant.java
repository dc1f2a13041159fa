/*
 * Builds a 2x2 dominant-model table, cases in row 0 and controls in row 1, that sets AA apart from
 * Aa and aa combined. The counts come either from class totals or from individual genotypes.
 * calculate then runs Fisher's exact test and the odds ratio with its interval on the table,
 * giving NaN outputs when any cell is below minCell or the total reaches maxSize. fillTable must
 * run before calculate.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * Dominant model
 * 2x2 table of grouped genotype counts in cases and controls.
 */

public class ModelDominant extends AbstractAssociationTest {
    @Override
    public void fillTable(int AACase, int AaCase, int aaCase, int AAControl, int AaControl, int aaControl) {
        table = new int[2][2];
        table[0][0] = (AACase);
        // For example, AaCase = 30 and aaCase = 5 give 35 in the carrier column.
        table[0][1] = (AaCase + aaCase);
        table[1][0] = (AAControl);
        table[1][1] = (AaControl + aaControl);
    }

    @Override
    public void fillTable(IGenotypes caseGenotypes, IGenotypes controlGenotypes) {
        table = new int[2][2];

        for (Genotype genotype : caseGenotypes) {
            int ac = genotype.getAC();
            // ac of 1 or 2 goes to column 1 here, as in
            // the count-based overload.
            if (ac >= 1) {
                table[0][1]++;
            } else {
                // Any ac below 1, including values below 0, counts as AA.
                table[0][0]++;
            }
        }

        for (Genotype genotype : controlGenotypes) {
            int ac = genotype.getAC();
            if (ac >= 1) {
                table[1][1]++;
            } else {
                table[1][0]++;
            }
        }
    }

    @Override
    public void calculate() {
        boolean flag = true;
        int sum = 0;
        // Leaves at the first cell below minCell; the partial sum no longer matters because flag
        // is false.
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

        // Both the small-cell check and the size check must pass before the test runs; otherwise
        // the p-value and all three interval values are set to NaN.
        if (flag && sum < maxSize) {
            FisherExact fisherExact = new FisherExact(maxSize);
            pVal = fisherExact.getTwoTailedP(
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
