/*
 * Builds the GATK BaseRecalibrator command for one sample. It reads marked_duplicates/{ID}.bam,
 * passes the three known-site databases named in the context, and writes
 * base_reclibrate/{ID}.table, which ApplyBQSRTask then applies to the same BAM.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class BaseRecalibratorTask extends IShellTask {

    final String ID;

    public BaseRecalibratorTask(String ID) {
        this.ID = ID;
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString(
                "{software.gatk} BaseRecalibrator",
                "-I marked_duplicates/{params.ID}.bam",
                "-R {ref.genome}",
                "--known-sites {database.1kgSNP}",
                "--known-sites {database.1kgINDEL}",
                "--known-sites {database.dbSNP}",
                "-O base_reclibrate/{params.ID}.table"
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
        // Any failure returns SKIP_PIPELINE regardless of status or exception, the same policy as
        // BWATask and ApplyBQSRTask.
        return ErrorPolicy.SKIP_PIPELINE;
    }

    @Override
    public String toString() {
        return "Generate base quality score recalibration tables using 'GATK BaseRecalibrator' for ID:" + this.ID;
    }
}
