/*
 * Builds the GATK GenomicsDBImport command for one chromosome and, as a side effect, writes the
 * sample name map that the command reads. The map file is named by the digest of the shared gVCF
 * set under the Set.class key, so the {cohort.sample_map} placeholder and the file name always
 * agree.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.IShellTask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.unifyIO.FileStream;

import java.util.Set;

class GenomicsDBImportTask extends IShellTask {

    final String chromosome;

    public GenomicsDBImportTask(String chromosome) {
        this.chromosome = chromosome;
    }

    @Override
    public String toCommand(Status status, Context context) {
        File workspace = context.cast("workspace");
        Set<String> gvcfs = context.cast(Set.class);
        // Every chromosome task sees the same set, so each one writes the same map file with the
        // same content.
        String track = ITrack.digest(gvcfs);

        // write the sample name map: sample name <tab> gVCF path
        try {
            FileStream writer = new FileStream(workspace.getSubFile("genomicsDB_import/." + track), 4);
            for (String gvcf : gvcfs) {
                // The sample name is the path up to the last .g.vcf, so
                // HaplotypeCaller/S1.g.vcf.gz gives HaplotypeCaller/S1; a path without .g.vcf
                // makes substring throw.
                writer.write(gvcf.substring(0, gvcf.lastIndexOf(".g.vcf")));
                writer.write("\t");
                writer.write(gvcf);
                writer.write("\n");
            }
            writer.close();
        } catch (Exception | Error e) {
            // Wrapped because toCommand declares no checked exceptions.
            throw new RuntimeException(e);
        }


        return joinString(
                "{software.gatk} GenomicsDBImport",
                "--sample-name-map genomicsDB_import/.{cohort.sample_map}",
                "--reader-threads 2",
                "--genomicsdb-workspace-path genomicsDB_import/{params.chr}",
                "--overwrite-existing-genomicsdb-workspace true",
                "--tmp-dir {workspace}/.cache",
                "-L {params.chr}"
        ).format(context).format("cohort.sample_map", track).format("params.chr", this.chromosome).toString();
    }

    @Override
    public int getThreads() {
        return 2;
    }

    @Override
    public String toString() {
        return "Import gVCFs files from all subjects for " + this.chromosome + " into GenomicsDB to construct genomic database";
    }
}
