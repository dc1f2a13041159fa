/*
 * Builds the last GATK ApplyVQSR command, in INDEL mode. It reads the SNP-filtered VCF that
 * ApplyVQSRSnpTask writes to apply_VQSR/, uses the INDEL tranches and recal files, and writes
 * SNP.INDEL.{ref.genome.version}.vcf.gz. That is the file name VCF2GTBTask is later given as
 * input.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class ApplyVQSRIndelTask extends IShellTask {

    /**
     * Single shared instance: the command depends only on the context, so one object serves both
     * variant callers.
     */
    public final static ApplyVQSRIndelTask INSTANCE = new ApplyVQSRIndelTask();

    private ApplyVQSRIndelTask() {
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString(
                "{software.gatk} ApplyVQSR",
                "-R {ref.genome}",
                "--tmp-dir {workspace}/.cache",
                "-V apply_VQSR/SNP.{ref.genome.version}.vcf.gz",
                "-O SNP.INDEL.{ref.genome.version}.vcf.gz",
                "--truth-sensitivity-filter-level 99.0",
                "--tranches-file variant_reclibrate/raw.snp.indel.tranches",
                "--recal-file variant_reclibrate/raw.snp.indel.recal",
                "-mode INDEL"
        ).format(context).toString();
    }

    @Override
    public int getThreads() {
        return 4;
    }

    @Override
    public String toString() {
        return "Apply INDEL VQSR model to the merged VCF using 'GATK ApplyVQSR' to produce the final VCF";
    }
}
