/*
 * Produces the GATK GenotypeGVCFs command that joint-genotypes one chromosome from its GenomicsDB
 * store under genomicsDB_import. It writes GenotypeGVCFs/<chr>.<genome version>.vcf.gz, the
 * per-chromosome file that the merge task lists as one of its inputs.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class GenotypeGVCFsTask extends IShellTask {
    final String chromosome;

    public GenotypeGVCFsTask(String chromosome) {
        this.chromosome = chromosome;
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString("{software.gatk} GenotypeGVCFs",
                "-R {ref.genome}",
                "-V gendb://genomicsDB_import/{params.chr}",
                "-O GenotypeGVCFs/{params.chr}.{ref.genome.version}.vcf.gz",
                "-D {ref.variant.dbSNP}",
                "-G StandardAnnotation -G AS_StandardAnnotation",
                "--tmp-dir {workspace}/.cache").format(context).format("params.chr", chromosome).toString();
    }

    @Override
    public int getThreads() {
        return 2;
    }

    @Override
    public String toString() {
        return "Jointly genotype the gVCFs for " + chromosome + " using 'GATK GenotypeGVCFs' to produce " +
                "chromosome-level VCF file";
    }
}
