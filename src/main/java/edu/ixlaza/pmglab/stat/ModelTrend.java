/*
 * Builds the 2x3 genotype table (ac = 0, 1, 2) for cases and controls, then runs a two-sided
 * Cochran-Armitage trend test on it. The test runs only when every cell reaches minCell and the
 * total stays below maxSize. fillTable must be called before calculate. This model sets only pVal;
 * it computes no odds ratio.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * Cochran-Armitage test
 * linear trend trait
 *
 */

public class ModelTrend extends AbstractAssociationTest {
    /**
     * This overload builds the same 2x3 genotype table as the genotype overload, with columns
     * AA, Aa, aa (ac = 0, 1, 2).
     */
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
            // An ac outside 0 to 2 is ignored, so a row can total fewer genotypes than it was
            // given.
            if (ac == 0) {
                table[0][0]++;
            } else if (ac == 1) {
                table[0][1]++;
            } else if (ac == 2) {
                table[0][2]++;
            }
        }

        for (Genotype genotype : controlGenotypes) {
            int ac = genotype.getAC();
            if (ac == 0) {
                table[1][0]++;
            } else if (ac == 1) {
                table[1][1]++;
            } else if (ac == 2) {
                table[1][2]++;
            }
        }
    }

    @Override
    public void calculate() {
        boolean flag = true;
        int sum = 0;
        // Leaves at the first cell below minCell, leaving flag false and sum partial.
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
            CochranArmitage test = new CochranArmitage();
            test.setX(table);
            // Weights are left as null, so the test uses whatever CochranArmitage applies when
            // none are given.
            test.setWeights(null);
            test.setAlternative("two-sided");
            test.calculate();
            // A successful run leaves orLowerUpper unchanged; only the else branch writes it.
            pVal = test.getPval();
        } else {
            pVal = Float.NaN;
            orLowerUpper = new double[]{Float.NaN, Float.NaN, Float.NaN};
        }
    }
}
