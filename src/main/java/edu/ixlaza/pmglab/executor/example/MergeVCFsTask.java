/*
 * Produces the single GATK MergeVcfs command that joins the joint-genotyped per-chromosome VCFs
 * into GenotypeGVCFs/all.<genome version>.vcf.gz. The command has no per-task parameters; only
 * context placeholders such as {ref.genome.version} and {workspace} are filled. For that reason
 * the class is a singleton reached through INSTANCE.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class MergeVCFsTask extends IShellTask {
    /**
     * The private constructor keeps this the only instance, and since the class holds no fields,
     * one object serves every caller.
     */
    public static final MergeVCFsTask INSTANCE = new MergeVCFsTask();

    private MergeVCFsTask() {
    }

    @Override
    public String toCommand(Status status, Context context) {
        // The input list is fixed to chr1 through chr22, chrX and chrY, so all 24 GenotypeGVCFs
        // outputs with those exact names must exist. A genotyping run over other chromosome names
        // would not be picked up by this command. Each path also depends on {ref.genome.version}
        // resolving to the same value the genotyping tasks used.
        return joinString("{software.gatk} MergeVcfs",
                "-I GenotypeGVCFs/chr1.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr2.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr3.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr4.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr5.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr6.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr7.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr8.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr9.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr10.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr11.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr12.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr13.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr14.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr15.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr16.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr17.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr18.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr19.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr20.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr21.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chr22.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chrX.{ref.genome.version}.vcf.gz",
                "-I GenotypeGVCFs/chrY.{ref.genome.version}.vcf.gz",
                "--TMP_DIR {workspace}/.cache",
                "-O GenotypeGVCFs/all.{ref.genome.version}.vcf.gz").format(context).toString();
    }

    @Override
    public int getThreads() {
        // Two threads are declared to the executor, although the command itself passes no thread
        // option.
        return 2;
    }

    @Override
    public String toString() {
        return "Merge chromosome-level VCF files from both samples into complete VCF files using 'GATK MergeVCFs'";
    }
}
