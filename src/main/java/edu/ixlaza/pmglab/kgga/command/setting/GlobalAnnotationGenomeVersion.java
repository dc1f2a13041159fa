/*
 * Holds one process-wide reference genome version for annotation in a public static field. It is
 * hg38 until setRefGenomeVersion replaces it for every reader.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;

/**
 * 注释时使用的全局参考基因组版本，默认为 hg38
 */
public enum GlobalAnnotationGenomeVersion {
    INSTANCE;
    public static RefGenomeVersion refGenomeVersion = RefGenomeVersion.hg38;

    public static void setRefGenomeVersion(RefGenomeVersion refGenomeVersion) {
        GlobalAnnotationGenomeVersion.refGenomeVersion = refGenomeVersion;
    }
}
