/*
 * Enumerates two unit kinds, GENE and REGION, that analysis code can select between.
 */
package edu.ixlaza.pmglab.analysis;

public enum DriverType {
    GENE, REGION
}
