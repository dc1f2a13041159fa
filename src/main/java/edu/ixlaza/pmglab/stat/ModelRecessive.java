/*
 * Builds a 2x2 recessive-model table, cases in row 0 and controls in row 1, that sets aa apart
 * from AA and Aa combined. The counts come from class totals or from individual genotypes.
 * calculate then runs Fisher's exact test and the odds ratio with its interval, or sets NaN
 * outputs. fillTable must run first, since calculate reads the table.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * AA&Aa vs aa
 * recessive model.
 *
 */

public class ModelRecessive extends AbstractAssociationTest {
    @Override
    public void fillTable(int AACase, int AaCase, int aaCase, int AAControl, int AaControl, int aaControl) {
        table = new int[2][2];
        // For example, AACase = 40 and AaCase = 12 give 52 non-aa cases; aaCase fills column 1
        // alone.
        table[0][0] = (AACase + AaCase);
        table[0][1] = (aaCase);
        table[1][0] = (AAControl + AaControl);
        table[1][1] = (aaControl);
    }

    @Override
    public void fillTable(IGenotypes caseGenotypes, IGenotypes controlGenotypes) {
        table = new int[2][2];

        for (Genotype genotype : caseGenotypes) {
            int v = genotype.getAC();
            // Here ac below 2 (AA and Aa) is column 0 and ac of 2 or more goes to column 1,
            // the same split as the count-based overload.
            if (v < 2) {
                table[0][0]++;
            } else {
                table[0][1]++;
            }
        }

        for (Genotype genotype : controlGenotypes) {
            int v = genotype.getAC();
            if (v < 2) {
                table[1][0]++;
            } else {
                table[1][1]++;
            }
        }
    }

    @Override
    public void calculate() {
        boolean flag = true;
        int sum = 0;
        // This loop clears only flag; on a small cell, the else branch below supplies the NaN
        // p-value and interval.
        tag:
        for (int[] ints : table) {
            for (int i = 0; i < table[0].length; i++) {
                sum += ints[i];
                if (ints[i] < minCell) {
                    flag = false;
                    break tag;
                }
            }
        }

        // The total is compared in genotype units, because each genotype adds one count.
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
