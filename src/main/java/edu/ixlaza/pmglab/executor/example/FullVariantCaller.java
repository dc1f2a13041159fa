/*
 * Fills a Workflow with tasks for calling variants from FASTQ input and executes it. The
 * constructor stores tool and resource paths as parameters, which the shell tasks read as
 * placeholders, and addSubject collects each sample's existing FASTQ files. submit then queues, in
 * order: folder setup, a FastQC pipeline and an alignment-to-gVCF pipeline per sample, a barrier,
 * a check that some gVCF exists, a pipeline per chromosome, and the cohort filtering chain ending
 * in VCF2GTBTask. Finished gVCFs travel through a shared set stored under the Set.class key.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.easytools.StringFormatter;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Pipeline;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.Workflow;
import edu.ixlaza.pmglab.executor.track.FileTracker;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

class FullVariantCaller {

    final Workflow workflow;
    /**
     * Subject name mapped to canonical FASTQ paths; insertion order fixes the order in which the
     * per-subject pipelines are queued.
     */
    final Map<String, StringArray> IDs = new LinkedHashMap<>();
    /**
     * The 24 contigs the cohort stages are split over, one import-and-genotype pipeline each;
     * unmodifiable, since both callers share it.
     */
    final static BaseArray<String> chromosomes = BaseArray.unmodifiableArray(StringArray.wrap(
            "chr1", "chr2", "chr3", "chr4", "chr5", "chr6", "chr7", "chr8", "chr9", "chr10",
            "chr11", "chr12", "chr13", "chr14", "chr15", "chr16", "chr17", "chr18", "chr19",
            "chr20", "chr21", "chr22", "chrX", "chrY"
    ));

    public FullVariantCaller(String workspace, int threads) {
        this.workflow = new Workflow(threads);
        this.workflow.silent(false);
        // Stored as a File, not a string, because submit casts it back to File to build subfolder
        // paths.
        this.workflow.setParam("workspace", new File(workspace));
        // These keys fill the matching placeholders in the shell tasks; setParam can replace any
        // of them before submit.
        this.workflow.setParam("software.fastqc", "/app/tools/fastqc-0.12.1/fastqc");
        this.workflow.setParam("software.bwa", "/app/tools/bwa-0.7.17/bwa");
        this.workflow.setParam("software.samtools", "/app/tools/samtools-1.9/samtools");
        this.workflow.setParam("software.gatk", "/app/tools/gatk-4.4.0.0/gatk");
        this.workflow.setParam("ref.genome", "/public1/data/resources/ref_genome/hg38/ucsc.hg38.fa");
        this.workflow.setParam("ref.genome.version", "hg38");
        this.workflow.setParam("database.dbSNP", "/public1/data/resources/ref_variant/hg38/dbsnp_146.hg38.vcf.gz");
        this.workflow.setParam("database.1kgSNP", "/public1/data/resources/ref_variant/hg38/1000G_phase1.snps.high_confidence.hg38.vcf.gz");
        this.workflow.setParam("database.omni", "/public1/data/resources/ref_variant/hg38/1000G_omni2.5.hg38.vcf.gz");
        this.workflow.setParam("database.hapmap", "/public1/data/resources/ref_variant/hg38/hapmap_3.3.hg38.vcf.gz");
        this.workflow.setParam("database.1kgINDEL", "/public1/data/resources/ref_variant/hg38/Mills_and_1000G_gold_standard.indels.hg38.vcf.gz");
    }

    public FullVariantCaller addSubject(String subject, String... fastqFileNames) throws IOException {
        // A subject that already holds files is rejected; one that was dropped for having no valid
        // files can be added again.
        if (this.IDs.containsKey(subject)) {
            throw new UnsupportedOperationException("Duplicate subject: " + subject);
        }

        StringArray validFiles = new StringArray(fastqFileNames.length);
        for (String fastqFileName : fastqFileNames) {
            if (fastqFileName == null || !Path.exists(fastqFileName)) {
                continue;
            }
            File file = new File(fastqFileName);
            if (!file.exists() || file.isDirectory()) {
                continue;
            }

            // Canonical paths are absolute, so the FASTQ arguments stay valid whatever the working
            // directory of the shell command.
            validFiles.add(file.getCanonicalPath());
        }

        // A subject with no usable files is not registered and gets no pipelines; for example,
        // addSubject("S1", null, "missing.fq") leaves IDs unchanged.
        if (validFiles.size() > 0) {
            this.IDs.put(subject, validFiles);
        }

        return this;
    }

    public FullVariantCaller submit() throws IOException {
        if (this.IDs.size() == 0) {
            throw new UnsupportedOperationException("At least one subject is required");
        }

        File workspace = (File) this.workflow.getParam("workspace");
        // A fresh concurrent set on each submit collects the gVCF paths reported by the
        // per-subject pipelines, which may finish at the same time.
        this.workflow.setParam(Set.class, new ConcurrentSkipListSet<>());

        // create a task tracker
        this.workflow.addTasks(true, (status, context) -> context.setTracker(new FileTracker(workspace.getSubFile(".track"))));
        // Every output folder is created up front, because the shell commands write into relative
        // paths inside them.
        this.workflow.addTasks(true,
                new CreateFolderTask(workspace.getSubFile(".cache")),
                new CreateFolderTask(workspace.getSubFile("fastQC")),
                new CreateFolderTask(workspace.getSubFile("bwa")),
                new CreateFolderTask(workspace.getSubFile("sort_bam")),
                new CreateFolderTask(workspace.getSubFile("marked_duplicates")),
                new CreateFolderTask(workspace.getSubFile("base_reclibrate")),
                new CreateFolderTask(workspace.getSubFile("apply_BQSR")),
                new CreateFolderTask(workspace.getSubFile("HaplotypeCaller")),
                new CreateFolderTask(workspace.getSubFile("genomicsDB_import")),
                new CreateFolderTask(workspace.getSubFile("GenotypeGVCFs")),
                new CreateFolderTask(workspace.getSubFile("variant_reclibrate")),
                new CreateFolderTask(workspace.getSubFile("apply_VQSR"))
        );

        // add the asynchronous tasks
        this.workflow.addTasks(Array.wrap(this.IDs.keySet()).apply(ID -> {
            return new FastQCTask(ID, this.IDs.get(ID)).toPipeline();
        }));
        for (String ID : this.IDs.keySet()) {
            // Each subject's chain runs in this order; every task reads the previous task's folder
            // under the same ID.
            this.workflow.addTasks(
                    new Pipeline(
                            new BWATask(ID, this.IDs.get(ID), this.workflow.getThreads()),
                            new SortSamTask(ID),
                            new MarkDuplicatesTask(ID),
                            new BaseRecalibratorTask(ID),
                            new ApplyBQSRTask(ID),
                            new HaplotypeCallerTask(ID),
                            // register the finished gVCF in the shared set
                            new ITask() {
                                @Override
                                public void execute(Status status, Context context) throws Error {
                                    Set<String> gvcfs = context.cast(Set.class);
                                    // For ID S1 this adds HaplotypeCaller/S1.g.vcf.gz, the same
                                    // relative path GenomicsDBImportTask later writes into the
                                    // sample map.
                                    gvcfs.add("HaplotypeCaller/" + ID + ".g.vcf.gz");
                                }

                                @Override
                                public String toString() {
                                    return "The process of call gVCF with ID:" + ID + " has been completed";
                                }
                            }
                    )
            );
        }

        // add the barriers
        this.workflow.addTasks(Pipeline.BARRIER);

        // check that at least one gVCF has been produced
        this.workflow.addTasks(new Pipeline(true,
                new ITask() {
                    @Override
                    public void execute(Status status, Context context) throws Error {
                        Set<String> results = context.cast(Set.class);
                        // The set is empty when every subject's chain stopped before its last
                        // task, for example after a SKIP_PIPELINE failure in alignment.
                        if (results.size() == 0) {
                            throw new UnsupportedOperationException("At least one subject is required");
                        }
                    }

                    @Override
                    public String toString() {
                        return "Aggregate all completed GVCF files";
                    }
                }
        ));

        // One pipeline per chromosome: GenomicsDBImportTask reads the shared gVCF set, then
        // GenotypeGVCFsTask runs on that chromosome.
        this.workflow.addTasks(chromosomes.apply(chromosome -> new Pipeline(
                new GenomicsDBImportTask(chromosome),
                new GenotypeGVCFsTask(chromosome)
        )));

        // VCF2GTBTask gets the absolute form of ApplyVQSRIndelTask's output name; with the default
        // version, that is {workspace}/SNP.INDEL.hg38.vcf.gz.
        this.workflow.addTasks(true,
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
        );

        // execute the workflow
        this.workflow.execute();
        // Clearing the tasks lets submit be called again. Parameters and registered subjects
        // remain, so a second call queues every subject again.
        this.workflow.clearTasks();
        return this;
    }

    /**
     * Adds or overrides a parameter; tasks read parameters while submit runs, so a value set
     * afterwards only affects later submits.
     */
    public FullVariantCaller setParam(String propertyKey, Object propertyValue) {
        this.workflow.setParam(propertyKey, propertyValue);
        return this;
    }
}
