/*
 * Produces the GATK VariantRecalibrator command in INDEL mode. It reads the SNP-recalibrated VCF
 * under apply_VQSR and writes an INDEL recal table and tranches file under variant_reclibrate.
 * With no per-task parameters, it is a singleton exposed as INSTANCE.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class VariantRecalibratorIndelTask extends IShellTask {
    public static final VariantRecalibratorIndelTask INSTANCE = new VariantRecalibratorIndelTask();

    private VariantRecalibratorIndelTask() {
    }

    @Override
    public String toCommand(Status status, Context context) {
        // Placeholders are filled from the context alone, so {database.1kgINDEL} and
        // {database.dbSNP} must resolve there. The indel resource labelled mills is the training
        // and truth set at prior 12.0, while dbSNP is known-only at prior 2.0. The model uses at
        // most four Gaussians over six annotations.
        return joinString("{software.gatk} VariantRecalibrator",
                "-R {ref.genome}",
                "--tmp-dir {workspace}/.cache",
                "-V apply_VQSR/SNP.{ref.genome.version}.vcf.gz",
                "--max-gaussians 4",
                "--resource:mills,known=false,training=true,truth=true,prior=12.0 {database.1kgINDEL}",
                "-resource:dbsnp,known=true,training=false,truth=false,prior=2.0 {database.dbSNP}",
                "-an QD -an DP -an FS -an SOR -an ReadPosRankSum -an MQRankSum",
                "-mode INDEL",
                "-O variant_reclibrate/raw.snp.indel.recal",
                "--tranches-file variant_reclibrate/raw.snp.indel.tranches").format(context).toString();
    }

    @Override
    public int getThreads() {
        return 4;
    }

    @Override
    public String toString() {
        return "Generate INDEL variant quality score recalibration (VQSR) tables using 'GATK VariantRecalibrator'";
    }
}
