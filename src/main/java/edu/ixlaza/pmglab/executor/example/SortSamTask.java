/*
 * Produces the GATK SortSam command that sorts one subject's BAM from the bwa directory by
 * coordinate into sort_bam. That output is the input the duplicate-marking task expects.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class SortSamTask extends IShellTask {
    /**
     * Fills {params.ID}, so bwa/<ID>.bam must already exist for this subject.
     */
    final String ID;

    public SortSamTask(String ID) {
        this.ID = ID;
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString("{software.gatk} SortSam",
                "-I bwa/{params.ID}.bam",
                "-O sort_bam/{params.ID}.bam",
                "--SORT_ORDER coordinate",
                "--TMP_DIR {workspace}/.cache").format(context).format("params.ID", ID).toString();
    }

    @Override
    public int getThreads() {
        return 4;
    }

    @Override
    public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable e) {
        // Returned for every error, whatever the status, context or exception.
        return ErrorPolicy.SKIP_PIPELINE;
    }

    @Override
    public String toString() {
        return "Sort the alignments for ID:" + ID + " using 'GATK SortSam'";
    }
}
