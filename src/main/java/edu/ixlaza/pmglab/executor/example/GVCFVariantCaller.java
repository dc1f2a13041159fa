/*
 * Runs only the cohort stages of FullVariantCaller, on gVCF files that already exist. addSubject
 * records one gVCF path per call. submit places that set under the Set.class key, queues folder
 * setup, the per-chromosome pipelines and the filtering chain, then executes and clears the
 * workflow. The subject name is used only in the duplicate error message.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.StringFormatter;
import edu.ixlaza.pmglab.executor.Pipeline;
import edu.ixlaza.pmglab.executor.track.FileTracker;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

class GVCFVariantCaller extends FullVariantCaller {
    /**
     * gVCF paths kept exactly as given and across submits; duplicates are detected by path, not by
     * subject name.
     */
    final ConcurrentSkipListSet<String> GVCFs = new ConcurrentSkipListSet<>();

    public GVCFVariantCaller(String workspace, int threads) {
        super(workspace, threads);
    }

    @Override
    public GVCFVariantCaller addSubject(String subject, String... gvcfs) throws IOException {
        // Exactly one non-null path per subject. GenomicsDBImportTask cuts the sample name at the
        // last .g.vcf in it, so /d/S1.g.vcf.gz becomes sample /d/S1.
        Assert.that(gvcfs != null && gvcfs.length == 1 && gvcfs[0] != null);
        if (this.GVCFs.contains(gvcfs[0])) {
            throw new UnsupportedOperationException("Duplicate subject: " + subject);
        }

        this.GVCFs.add(gvcfs[0]);
        return this;
    }

    @Override
    public GVCFVariantCaller submit() throws IOException {
        if (this.GVCFs.size() == 0) {
            throw new UnsupportedOperationException("At least one subject is required");
        }

        File workspace = (File) this.workflow.getParam("workspace");
        // The tasks receive this same set object, so the sample map is built from every path added
        // so far.
        this.workflow.setParam(Set.class, this.GVCFs);

        // create a task tracker
        this.workflow.addTasks(true, (status, context) -> context.setTracker(new FileTracker(workspace.getSubFile(".track"))));
        this.workflow.addTasks(new Pipeline(true,
                new CreateFolderTask(workspace.getSubFile(".cache")),
                new CreateFolderTask(workspace.getSubFile("genomicsDB_import")),
                new CreateFolderTask(workspace.getSubFile("GenotypeGVCFs")),
                new CreateFolderTask(workspace.getSubFile("variant_reclibrate")),
                new CreateFolderTask(workspace.getSubFile("apply_VQSR"))
        ));

        this.workflow.addTasks(chromosomes.apply(chromosome -> new Pipeline(
                new GenomicsDBImportTask(chromosome),
                new GenotypeGVCFsTask(chromosome)
        )));

        // Same filtering chain and VCF2GTBTask paths as in FullVariantCaller.submit.
        this.workflow.addTasks(new Pipeline(true,
                MergeVCFsTask.INSTANCE,
                VariantRecalibratorSnpTask.INSTANCE,
                ApplyVQSRSnpTask.INSTANCE,
                VariantRecalibratorIndelTask.INSTANCE,
                ApplyVQSRIndelTask.INSTANCE,
                new VCF2GTBTask(
                        new StringFormatter("{workspace}/SNP.INDEL.{ref.genome.version}.vcf.gz").format("workspace", workspace).format("ref.genome.version", this.workflow.getParam("ref.genome.version")).toString(),
                        new StringFormatter("{workspace}/SNP.INDEL.{ref.genome.version}.gtb").format("workspace", workspace).format("ref.genome.version", this.workflow.getParam("ref.genome.version")).toString(),
                        this.workflow.getThreads()
                )
        ));

        // execute the workflow
        this.workflow.execute();
        this.workflow.clearTasks();
        return this;
    }
}
