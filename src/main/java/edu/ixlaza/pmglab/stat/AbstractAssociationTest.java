package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

/**
 * A case-control association test on a table of genotype counts (row 0 cases, row 1 controls), as run by
 * {@link AssociationModel}. Subclasses fill {@link #table} in the layout of their genetic model and set
 * {@link #pVal} (and {@link #orLowerUpper} where the model has an odds ratio) in {@link #calculate()}.
 */
public abstract class AbstractAssociationTest {
    /**
     * The contingency table, row 0 cases and row 1 controls.
     */
    int[][] table;

    /**
     * The p-value of the last calculation; NaN when the table was not tested.
     */
    double pVal = Double.NaN;

    /**
     * The odds ratio with the lower and upper bounds of its 95% confidence interval.
     */
    double[] orLowerUpper;

    /**
     * A table with any cell below this count is not tested.
     */
    int minCell;

    /**
     * A table whose total reaches this count is not tested.
     */
    int maxSize;

    /**
     * Fills the table from the genotype counts (AA reference homozygote, Aa heterozygote, aa alternative
     * homozygote) of cases and controls.
     */
    public abstract void fillTable(int AACase, int AaCase, int aaCase, int AAControl, int AaControl, int aaControl);

    /**
     * Fills the table by counting the genotypes of cases and controls.
     */
    public abstract void fillTable(IGenotypes caseGenotypes, IGenotypes controlGenotypes);

    /**
     * Tests the filled table.
     */
    public abstract void calculate();
}
