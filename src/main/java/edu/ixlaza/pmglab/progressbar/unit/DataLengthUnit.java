/*
 * Byte-size units from B up to YB, each 1024 times the one before, so that convert scales byte
 * counts upward: 2048 becomes 2 KB.
 */
package edu.ixlaza.pmglab.progressbar.unit;

public enum DataLengthUnit implements IUnit {
    B("B", 1024),
    KB("KB", 1024),
    MB("MB", 1024),
    GB("GB", 1024),
    TB("TB", 1024),
    PB("PB", 1024),
    EB("EB", 1024),
    ZB("ZB", 1024),
    YB("YB", 1024);

    final String unit;
    final int size;

    DataLengthUnit(String unit, int size) {
        this.unit = unit;
        this.size = size;
    }

    @Override
    public int getUnitSize() {
        return this.size;
    }

    @Override
    public String getUnit() {
        return this.unit;
    }
}
