/*
 * Builds one FastQC command that checks all FASTQ files of a sample in a single call and writes
 * the reports into fastQC/, which FullVariantCaller creates beforehand.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class FastQCTask extends IShellTask {

    final String ID;
    final StringArray fastqs;

    public FastQCTask(String ID, StringArray fastqs) {
        this.ID = ID;
        this.fastqs = fastqs;
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString(
                "{software.fastqc} {input.fastqs} -t 2 -o fastQC/"
        ).format(context).format("input.fastqs", this.fastqs.join(" ")).toString();
    }

    @Override
    public int getThreads() {
        return 2;
    }

    @Override
    public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable e) {
        // Returns SKIP_TASK, unlike the alignment steps, which return SKIP_PIPELINE.
        return ErrorPolicy.SKIP_TASK;
    }

    @Override
    public String toString() {
        return "Run fastQC on the fastq files for ID:" + this.ID;
    }
}
