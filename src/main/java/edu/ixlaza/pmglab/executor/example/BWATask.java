/*
 * Builds a bwa mem alignment command for one sample and pipes its output through samtools view
 * into bwa/{ID}.bam. The read group uses the sample ID for ID, LB and SM, and all FASTQ paths of
 * the sample are joined with spaces onto the command line.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.easytools.ValueUtils;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class BWATask extends IShellTask {

    final String ID;
    final StringArray fastqs;
    final int threads;

    public BWATask(String ID, StringArray fastqs, int threads) {
        this.ID = ID;
        this.fastqs = fastqs;
        // The stored value feeds both -t in the command and getThreads, so the scheduler reserves
        // the same count bwa is told to use.
        this.threads = ValueUtils.valueOf(threads, 2, 10);
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString(
                "{software.bwa} mem -t {params.threads}",
                "-R '@RG\\tID:{params.ID}\\tPL:illumina\\tLB:{params.ID}\\tSM:{params.ID}'",
                "{ref.genome} {input.fastqs}",
                "| {software.samtools} view -S -b - > bwa/{params.ID}.bam"
        ).format(context)
                .format("params.threads", this.threads)
                .format("params.ID", this.ID)
                .format("input.fastqs", this.fastqs.join(" "))
                .toString();
    }

    @Override
    public int getThreads() {
        return this.threads;
    }

    @Override
    public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable e) {
        // Any failure returns SKIP_PIPELINE, whatever the status or exception.
        return ErrorPolicy.SKIP_PIPELINE;
    }

    @Override
    public String toString() {
        return "Align the reads to a reference genome using 'bwa mem' for ID:" + this.ID;
    }
}
