package edu.ixlaza.pmglab.kgga.io;

/**
 * Formats of the variant files that kgga reads (input) and of the genotypes it writes (output).
 */
public enum InputType {
    /**
     * GTB archive (.gtb)
     */
    GTB,

    /**
     * VCF file (.vcf, .vcf.gz, .vcf.bgz)
     */
    VCF,

    /**
     * mutation annotation format of somatic mutations (.maf, .maf.gz)
     */
    MAF,

    /**
     * PLINK 1 binary genotypes (.bed/.bim/.fam)
     */
    PLINK_BED,

    /**
     * PLINK 2 binary genotypes (.pgen/.pvar/.psam)
     */
    PLINK_PGEN,

    /**
     * tab-separated text table (e.g. GWAS summary statistics)
     */
    TSV
}
