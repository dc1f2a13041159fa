package edu.ixlaza.pmglab.annotation;

/**
 * Gene features of a variant on a transcript, ordered by the severity of their consequence (a
 * smaller index is more severe). The index is the code stored in the annotated files.
 */
public enum VarGeneFeatureType {
    FRAMESHIFT(0, "Frameshift"),
    NONFRAMESHIFT(1, "Nonframeshift"),
    STARTLOSS(2, "Startloss"),
    STOPLOSS(3, "Stoploss"),
    STOPGAIN(4, "Stopgain"),
    SPLICING(5, "Splicing"),
    MISSENSE(6, "Missense"),
    SYNONYMOUS(7, "Synonymous"),
    EXONIC(8, "Exonic"),
    UTR5(9, "5UTR"),
    UTR3(10, "3UTR"),
    INTRONIC(11, "Intronic"),
    UPSTREAM(12, "Upstream"),
    DOWNSTREAM(13, "Downstream"),
    NCRNA(14, "ncRNA"),
    INTERGENIC(15, "Intergenic"),
    NCRNA_SPLICING(16, "ncRNASplicing"),
    UNKNOWN(17, "Unknown");

    /**
     * values() lists the constants in declaration order, so BY_INDEX[i] is the constant whose
     * index is i only while the constants are declared in index order 0, 1, 2, and so on.
     */
    private static final VarGeneFeatureType[] BY_INDEX = values();

    public final byte index;
    private final String name;

    VarGeneFeatureType(int index, String name) {
        // Every index is 0 to 17, so the cast to byte keeps its value.
        this.index = (byte) index;
        this.name = name;
    }

    public byte getFeatureID() {
        return index;
    }

    public String getName() {
        return name;
    }

    public static VarGeneFeatureType of(int index) {
        // Negative or too-large codes give UNKNOWN rather than throwing; for example, of(18) and
        // of(-1) are both UNKNOWN.
        return index >= 0 && index < BY_INDEX.length ? BY_INDEX[index] : UNKNOWN;
    }

    /**
     * The name of a feature code; codes out of range are "Unknown".
     */
    public static String getFeatureName(int index) {
        return of(index).name;
    }
}
