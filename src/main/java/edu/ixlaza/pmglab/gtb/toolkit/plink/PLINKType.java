/*
 * Selects which PLINK binary fileset layout a path refers to.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

public enum PLINKType {
    /**
     * BED/BIM/FAM
     */
    BED,

    /**
     * PGEN/PSAM/PVAR
     */
    PGEN
}
