/*
 * Powers of a thousand for plain counts. TEN_0's suffix is empty, so 999 prints without a unit,
 * and 1500 prints as 1.5 followed by x 10³.
 */
package edu.ixlaza.pmglab.progressbar.unit;

public enum ScientificNumber implements IUnit {
    TEN_0("", 1000),
    TEN_3("x 10³", 1000),
    TEN_6("x 10⁶", 1000),
    TEN_9("x 10⁹", 1000),
    TEN_12("x 10¹²", 1000),
    TEN_15("x 10¹⁵", 1000),
    TEN_18("x 10¹⁸", 1000);

    final String unit;
    final int size;

    ScientificNumber(String unit, int size) {
        this.unit = unit;
        this.size = size;
    }

    @Override
    public String getUnit() {
        return this.unit;
    }

    @Override
    public int getUnitSize() {
        return this.size;
    }
}
