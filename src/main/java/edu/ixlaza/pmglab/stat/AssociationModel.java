package edu.ixlaza.pmglab.stat;

/**
 * Runs one genetic-model association test (the strategy) on the genotype counts of a variant. One
 * instance is reused with the strategy swapped; {@link #pVal} holds the result of the last
 * {@link #execute}.
 */
public class AssociationModel {
    /**
     * The p-value of the last execution, NaN when the table was not tested.
     */
    public double pVal = Double.NaN;

    private AbstractAssociationTest strategy;

    public void setMethodStrategy(AbstractAssociationTest strategy) {
        this.strategy = strategy;
    }

    /**
     * Tests the genotype counts with the current strategy.
     *
     * @param maxSize a table whose total reaches this count is not tested
     * @param minCell a table with any cell below this count is not tested
     */
    public void execute(int AACase, int AaCase, int aaCase, int AAControl, int AaControl, int aaControl, int maxSize, int minCell) {
        // The limits are written onto the strategy before filling and testing, so they apply to
        // this run. setMethodStrategy must have been called first.
        this.strategy.maxSize = maxSize;
        this.strategy.minCell = minCell;
        this.strategy.fillTable(AACase, AaCase, aaCase, AAControl, AaControl, aaControl);
        this.strategy.calculate();
        // This copies whatever pVal the strategy holds after calculate.
        this.pVal = this.strategy.pVal;
    }
}
