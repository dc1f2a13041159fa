/*
 * Produces the GATK HaplotypeCaller command in GVCF mode. It turns one subject's BAM from
 * apply_BQSR into a per-sample gVCF under HaplotypeCaller, with GQ bands from 10 to 90 in steps of
 * 10.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class HaplotypeCallerTask extends IShellTask {
    /**
     * Substituted for {params.ID} in both paths, so apply_BQSR/<ID>.bam must already exist for
     * this subject before the command runs.
     */
    final String ID;

    public HaplotypeCallerTask(String ID) {
        this.ID = ID;
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString("{software.gatk} HaplotypeCaller",
                "-R {ref.genome}",
                "-I apply_BQSR/{params.ID}.bam",
                "-O HaplotypeCaller/{params.ID}.g.vcf.gz",
                "--tmp-dir {workspace}/.cache",
                "--native-pair-hmm-threads 4",
                "-G StandardAnnotation -G StandardHCAnnotation -G AS_StandardAnnotation",
                "-GQB 10 -GQB 20 -GQB 30 -GQB 40 -GQB 50 -GQB 60 -GQB 70 -GQB 80 -GQB 90",
                "-ERC GVCF").format(context).format("params.ID", ID).toString();
    }

    @Override
    public int getThreads() {
        // Matches the four pair-HMM threads requested on the command line, so the executor
        // reserves what the tool will use.
        return 4;
    }

    @Override
    public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable e) {
        // Returned for every error, whatever the status, context or exception.
        return ErrorPolicy.SKIP_PIPELINE;
    }

    @Override
    public String toString() {
        return "Call variants for ID:" + ID + " with 'GATK HaplotypeCaller' to generate intermediate gVCF file";
    }
}
