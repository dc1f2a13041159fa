/*
 * Function taking any number of doubles and returning one double.
 */
package edu.ixlaza.pmglab.MR.MDArray.Op;

@FunctionalInterface
public interface DoubleOp {
    double apply(double... params);
}
