/*
 * Keeps a full 2x3 genotype table, cases in row 0 and controls in row 1, with columns for ac = 0,
 * 1 and 2. The table can be filled from class totals or from individual genotypes. calculate
 * checks all six cells and the total, then passes four of the cells to Fisher's exact test and the
 * odds-ratio routine. fillTable must be called first, because calculate reads the table it builds.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * AA vs Aa vs aa
 * Fisher's exact test on the Aa and aa columns of the genotype table.
 */

public class ModelGenotypic extends AbstractAssociationTest {

    @Override
    public void fillTable(int AACase, int AaCase, int aaCase, int AAControl, int AaControl, int aaControl) {
        table = new int[2][3];
        table[0][0] = AACase;
        table[0][1] = AaCase;
        table[0][2] = aaCase;
        table[1][0] = AAControl;
        table[1][1] = AaControl;
        table[1][2] = aaControl;
    }

    @Override
    public void fillTable(IGenotypes caseGenotypes, IGenotypes controlGenotypes) {
        table = new int[2][3];

        for (Genotype genotype : caseGenotypes) {
            int ac = genotype.getAC();
            if (ac == 0) {
                table[0][0]++;
            } else if (ac == 1) {
                table[0][1]++;
            } else {
                table[0][2]++;
            }
        }

        for (Genotype genotype : controlGenotypes) {
            int ac = genotype.getAC();
            if (ac == 0) {
                table[1][0]++;
            } else if (ac == 1) {
                table[1][1]++;
            } else {
                table[1][2]++;
            }
        }
    }

    @Override
    public void calculate() {
        boolean flag = true;
        int sum = 0;
        // All six cells, including the AA column, must reach minCell, even though the test below
        // uses only four of them.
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

        if (flag && sum < maxSize) {
            FisherExact fisherExact = new FisherExact(maxSize);
            // The cells come column by column (both Aa, then both aa), which is the transpose of a
            // row-major 2x2. The cross product ad/bc is the same in either order.
            pVal = fisherExact.getTwoTailedP(
                    table[0][1],
                    table[1][1],
                    table[0][2],
                    table[1][2]
            );
            orLowerUpper = FisherExact.getOddsRatioAnd95thConfidenceInterval(table[0][1], table[1][1], table[0][2], table[1][2]);
        } else {
            pVal = Float.NaN;
            orLowerUpper = new double[]{Float.NaN, Float.NaN, Float.NaN};
        }
    }
}
