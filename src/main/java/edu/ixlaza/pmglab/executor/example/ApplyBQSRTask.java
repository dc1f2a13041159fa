/*
 * Builds the GATK ApplyBQSR shell command for one sample. It reads that sample's duplicate-marked
 * BAM and the table BaseRecalibratorTask writes, and it writes the recalibrated BAM into
 * apply_BQSR/. Placeholders such as {software.gatk} and {ref.genome} are filled from the context
 * first, then {params.ID} from this task.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class ApplyBQSRTask extends IShellTask {

    /**
     * Sample ID substituted into every input and output path; it must match the ID given to the
     * earlier tasks of the same per-subject pipeline.
     */
    final String ID;

    public ApplyBQSRTask(String ID) {
        this.ID = ID;
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString(
                "{software.gatk} ApplyBQSR",
                "-R {ref.genome}",
                "-I marked_duplicates/{params.ID}.bam",
                "--bqsr-recal-file base_reclibrate/{params.ID}.table",
                "--tmp-dir {workspace}/.cache",
                "-O apply_BQSR/{params.ID}.bam"
        ).format(context)
                .format("params.ID", this.ID)
                .toString();
    }

    @Override
    public int getThreads() {
        return 4;
    }

    @Override
    public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable e) {
        return ErrorPolicy.SKIP_PIPELINE;
    }

    @Override
    public String toString() {
        return "Apply base quality score recalibration using 'GATK ApplyBQSR' for ID:" + this.ID;
    }
}
