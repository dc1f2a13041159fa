/*
 * Formats a number with a unit suffix. For enum units, convert always starts at the first
 * constant, dividing and moving to the next constant while the value is at least that constant's
 * size.
 */
package edu.ixlaza.pmglab.progressbar.unit;

import java.text.DecimalFormat;

public interface IUnit {
    String getUnit();

    default int getUnitSize() {
        return 1;
    }

    default String convert(double value, DecimalFormat format) {

        if (this.getClass().isEnum()) {
            IUnit[] units = (IUnit[]) this.getClass().getEnumConstants();

            double convertedValue = value;
            IUnit convertedUnit = units[0];
            // The walk stops at the last constant, so very large values keep growing there rather
            // than overflowing the array.
            while (convertedValue >= convertedUnit.getUnitSize() && convertedUnit.ordinal() < units.length - 1) {
                convertedValue = convertedValue / convertedUnit.getUnitSize();
                convertedUnit = units[convertedUnit.ordinal() + 1];
            }

            if (convertedUnit.getUnit().length() > 0) {
                return format.format(convertedValue) + " " + convertedUnit.getUnit();
            } else {
                return format.format(convertedValue);
            }
        } else {
            // Non-enum units divide only once, by their own size, and get no leading space when
            // the suffix is empty.
            String unitString = this.getUnit().length() > 0 ? " " + this.getUnit() : "";
            if (this.getUnitSize() == 1) {
                return format.format(value) + unitString;
            } else {
                return format.format(value / this.getUnitSize()) + unitString;
            }
        }
    }

    /**
     * Enum implementations take Enum's ordinal here.
     */
    default int ordinal() {
        return -1;
    }
}
