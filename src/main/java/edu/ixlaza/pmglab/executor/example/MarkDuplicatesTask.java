/*
 * Produces the GATK MarkDuplicates command for one subject. It reads the coordinate-sorted BAM
 * that the sort task writes to sort_bam and writes the marked BAM, an index and a metrics text
 * file under marked_duplicates.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ErrorPolicy;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;

class MarkDuplicatesTask extends IShellTask {
    /**
     * Fills {params.ID} in all three paths, so the sort task must have produced sort_bam/<ID>.bam
     * for the same ID first.
     */
    final String ID;

    public MarkDuplicatesTask(String ID) {
        this.ID = ID;
    }

    @Override
    public String toCommand(Status status, Context context) {
        return joinString("{software.gatk} MarkDuplicates",
                "-I sort_bam/{params.ID}.bam",
                "-O marked_duplicates/{params.ID}.bam",
                "-M marked_duplicates/{params.ID}.txt",
                "-R {ref.genome}",
                "--TMP_DIR {workspace}/.cache",
                "--CREATE_INDEX true",
                "--VALIDATION_STRINGENCY SILENT").format(context).format("params.ID", ID).toString();
    }

    @Override
    public int getThreads() {
        return 4;
    }

    @Override
    public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable e) {
        // Every failure of this command yields SKIP_PIPELINE, regardless of status, context or
        // exception.
        return ErrorPolicy.SKIP_PIPELINE;
    }

    @Override
    public String toString() {
        return "Mark duplicates in the alignments for ID:" + ID + " using 'GATK MarkDuplicates'";
    }
}
