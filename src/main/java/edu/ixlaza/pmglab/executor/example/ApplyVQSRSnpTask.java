/*
 * Builds the GATK ApplyVQSR command in SNP mode over
 * GenotypeGVCFs/all.{ref.genome.version}.vcf.gz, using the SNP tranches and recal files. It writes
 * apply_VQSR/SNP.{ref.genome.version}.vcf.gz, which ApplyVQSRIndelTask reads, so it must run
 * before that task.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class ApplyVQSRSnpTask extends IShellTask {

    /**
     * Stateless single instance, queued by both FullVariantCaller and GVCFVariantCaller.
     */
    public final static ApplyVQSRSnpTask INSTANCE = new ApplyVQSRSnpTask();

    private ApplyVQSRSnpTask() {
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString(
                "{software.gatk} ApplyVQSR",
                "-R {ref.genome}",
                "--tmp-dir {workspace}/.cache",
                "-V GenotypeGVCFs/all.{ref.genome.version}.vcf.gz",
                "-O apply_VQSR/SNP.{ref.genome.version}.vcf.gz",
                "--truth-sensitivity-filter-level 99.0",
                "--tranches-file variant_reclibrate/raw.snp.tranches",
                "--recal-file variant_reclibrate/raw.snp.recal",
                "-mode SNP"
        ).format(context).toString();
    }

    @Override
    public int getThreads() {
        return 4;
    }

    @Override
    public String toString() {
        return "Apply SNP VQSR model to the merged VCF using 'GATK ApplyVQSR'";
    }
}
