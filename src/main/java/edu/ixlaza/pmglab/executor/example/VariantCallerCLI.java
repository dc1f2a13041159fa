/*
 * Command-line entry for the variant-calling workflow: annotations declare the options, and work()
 * turns the parsed values into a configured caller and submits it. The workspace is resolved
 * first, and its .cache folder is handed to CCFConfig. Then a GVCFVariantCaller (when --from-gvcf
 * is passed) or a FullVariantCaller is created with the workspace and core count. It is loaded
 * with the same eleven software and resource parameters, given its subjects from --add-subject,
 * and finally submitted. The parameter keys set here are the names that task command templates
 * reference in braces, such as {software.gatk}, {ref.genome} and {ref.genome.version}.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.ccf.CCFConfig;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Indirect;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.annotation.option.Range;
import edu.ixlaza.pmglab.commandParser.converter.basic.StringConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.MapConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.splitter.FirstColonSplitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares the call-variant usage text and three option groups: general options, tool executable
 * paths, and reference and resource paths. Each option's defaultTo supplies the value work() reads
 * through options.value when the flag is absent. --workspace has no defaultTo, so work() supplies
 * its own date-stamped fallback. --add-subject is the only option marked required.
 */
@Synopsis(
        usage = "call-variant [options]",
        about = {
                "The pipeline employs the BWA, Samtools, Genome Analysis Toolkit 4 (GATK4) to perform variant " +
                        "calling " +
                        "and is based on the best practices for variant discovery analysis outlined by the Broad " +
                        "Institute.",

                "Reference genomes and annotation resources can be downloaded from " +
                        "https://hgdownload.soe.ucsc.edu/goldenPath/hg38/bigZips/ and " +
                        "gsapubftp-anonymous@ftp.broadinstitute.org/bundle/hg38/."
        },
        api = GVCFVariantCaller.class,
        version = "stable-2.0"
)
@OptionGroup.MultiGroups({
        // --cores has a lower bound of 4 and defaults to 10. --add-subject values become a map
        // from subject ID to a string array, following the '<ID>:<FASTQ_1>,<FASTQ_2>' form in its
        // format string. The indirect setting allows those values to come from '@<arg_file>'.
        // --from-gvcf takes no value and is only tested for presence.
        @OptionGroup(name = "Options", items = {
                @Option(names = {"call-variant", ""}, type = Void.class, hidden = true),
                @Option(
                        names = {"--workspace", "-w"},
                        type = String.class,
                        description = "Specify the working directory. It should ideally be an empty folder to avoid " +
                                "cluttering the current directory. While optional, it sets the output location for " +
                                "generated files and isolates program runs." +
                                ""
                ),
                @Option(
                        names = {"--cores", "-c"},
                        type = int.class,
                        defaultTo = "10",
                        range = @Range(min = 4),
                        description = "Specify the number of CPU cores available to use. Note that since the pipeline " +
                                "chains together multiple different workflows and tools, we cannot guarantee that " +
                                "all allocated cores will be utilized. It is recommended to use a threads count that " +
                                "is a multiple of 10." +
                                ""
                ),
                @Option(
                        names = {"--add-subject", "-i"},
                        type = {String.class, String[].class},
                        converter = MapConverter.class,
                        splitter = {
                                FirstColonSplitter.class, EmptySplitter.class
                        },
                        indirect = @Indirect(
                                enable = true
                        ),
                        required = true,
                        description = "Add subjects and their fastq sequence files to the variant-caller. " +
                                "" +
                                "Subject names (i.e., ID) must be unique." +
                                ""
                        ,
                        format = "'--add-subject <ID>:<FASTQ_1>,<FASTQ_2>,... " +
                                "..." +
                                "' or " +
                                "'--add-subject @<arg_file>'"
                ),
                @Option(
                        names = {"--from-gvcf"},
                        type = Void.class,
                        description = "Start the call-variant workflow from GVCF files (files generated after " +
                                "\"GATK HaplotypeCaller\"). When this parameter is enabled, --add-subject requires" +
                                " the " +
                                "sample's ${ID}.g.vcf.gz as input (i.e., '--add-subject <GVCF> <GVCF> ...')."
                )
        }),
        @OptionGroup(name = "Software Environment Options", items = {
                @Option(
                        names = {"--software-fastqc", "-fastqc"},
                        type = String.class,
                        defaultTo = "/app/tools/fastqc-0.12.1/fastqc",
                        description = "Specify the path to the fastqc executable software."
                ),
                @Option(
                        names = {"--software-bwa", "-bwa"},
                        type = String.class,
                        defaultTo = "/app/tools/bwa-0.7.17/bwa",
                        description = "Specify the path to the bwa executable software."
                ),
                @Option(
                        names = {"--software-samtools", "-samtools"},
                        type = String.class,
                        defaultTo = "/app/tools/samtools-1.9/samtools",
                        description = "Specify the path to the samtools executable software."
                ),
                @Option(
                        names = {"--software-gatk", "-gatk"},
                        type = String.class,
                        defaultTo = "/app/tools/gatk-4.4.0.0/gatk",
                        description = "Specify the path to the gatk executable software."
                ),
        }),
        @OptionGroup(name = "Resource Environment Options", items = {
                @Option(
                        names = {"--ref-genome"},
                        type = String.class,
                        defaultTo = "/public1/data/resources/ref_genome/hg38/ucsc.hg38.fa",
                        description = "Specify the path to the reference genome fastq file." +
                                " The reference genome needs to be indexed using '<-bwa> index <--ref-genome>' and " +
                                "'<-gatk> CreateSequenceDictionary -R <--ref-genome>'."
                ),
                @Option(
                        names = {"--ref-genome-version"},
                        type = String.class,
                        defaultTo = "hg38",
                        description = "Specify the reference genome version. " +
                                "This option is used only for tagging the output file's name and does not affect " +
                                "variant calling results."
                ),
                @Option(
                        names = {"--database-dbSNP"},
                        type = String.class,
                        defaultTo = "/public1/data/resources/ref_variant/hg38/dbsnp_146.hg38.vcf.gz",
                        description = "Specify the path to the dbSNP."
                ),
                @Option(
                        names = {"--database-1kgSNP"},
                        type = String.class,
                        defaultTo = "/public1/data/resources/ref_variant/hg38/1000G_phase1.snps" +
                                ".high_confidence.hg38.vcf.gz",
                        description = "Specify the path to the 1kgSNP."
                ),
                @Option(
                        names = {"--database-omni"},
                        type = String.class,
                        defaultTo = "/public1/data/resources/ref_variant/hg38/1000G_omni2.5.hg38.vcf.gz",
                        description = "Specify the path to the omni."
                ),
                @Option(
                        names = {"--database-hapmap"},
                        type = String.class,
                        defaultTo = "/public1/data/resources/ref_variant/hg38/hapmap_3.3.hg38.vcf.gz",
                        description = "Specify the path to the hapmap."
                ),
                @Option(
                        names = {"--database-1kgINDEL"},
                        type = String.class,
                        defaultTo = "/public1/data/resources/ref_variant/hg38/Mills_and_1000G_gold_standard.indels" +
                                ".hg38.vcf.gz",
                        description = "Specify the path to the 1kgINDEL."
                )
        })
})
public class VariantCallerCLI extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(VariantCallerCLI.class);
    private static final CommandParser parser = new CommandParser(VariantCallerCLI.class);

    // The raw arguments go to CommandLineProgram; work() later reads them through the inherited
    // options field.
    public VariantCallerCLI(String[] args) {
        super(args);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void work() throws Exception, Error {
        // Without --workspace, a folder named call-variant- plus the current date as yyyyMMdd
        // under the current directory is used. Runs on different days therefore land in separate
        // folders, while runs on the same day share one.
        String workspace = options.valueOrDefault("--workspace",
                "./call-variant-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/");
        // The cache lives inside the workspace; the shell task templates likewise pass
        // {workspace}/.cache as their temporary directory.
        CCFConfig.setCache(workspace + "/.cache");

        // Declared as FullVariantCaller so both branches can assign their setParam chain to it and
        // share the single submit call at the end.
        FullVariantCaller caller;

        // Presence of the flag alone selects this branch, in which the files given with
        // --add-subject are GVCFs rather than FASTQ reads.
        if (options.passed("--from-gvcf")) {
            // Both branches set the same eleven keys from the same options. A new key has to be
            // added to each chain, or one mode will run without it.
            caller = new GVCFVariantCaller(workspace, options.value("--cores"))
                    .setParam("software.fastqc", options.value("--software-fastqc"))
                    .setParam("software.bwa", options.value("--software-bwa"))
                    .setParam("software.samtools", options.value("--software-samtools"))
                    .setParam("software.gatk", options.value("--software-gatk"))
                    .setParam("ref.genome", options.value("--ref-genome"))
                    .setParam("ref.genome.version", options.value("--ref-genome-version"))
                    .setParam("ref.variant.dbSNP", options.value("--database-dbSNP"))
                    .setParam("ref.variant.1kgSNP", options.value("--database-1kgSNP"))
                    .setParam("ref.variant.omni", options.value("--database-omni"))
                    .setParam("ref.variant.hapmap", options.value("--database-hapmap"))
                    .setParam("ref.variant.1kgINDEL", options.value("--database-1kgINDEL"));
            // Going by the accepted forms in the error message below, a bare '<GVCF>' arrives as a
            // key with a null or empty array. '<ID>:<GVCF>' arrives as key ID with a one-element
            // array.
            Map<String, String[]> inputs = options.value("--add-subject");

            for (String gvcf : inputs.keySet()) {
                // For example, an entry 'a.g.vcf.gz' with no colon registers a subject named
                // a.g.vcf.gz whose GVCF is that same path.
                if (inputs.get(gvcf) == null || inputs.get(gvcf).length == 0) {
                    // use `ID` as default name
                    caller.addSubject(gvcf, gvcf);
                } else {
                    // GVCF mode allows exactly one file per subject. The one-element array goes to
                    // addSubject as is; for example, 'S1:/data/S1.g.vcf.gz' adds subject S1 with
                    // that single path.
                    if (inputs.get(gvcf).length == 1) {
                        caller.addSubject(gvcf, inputs.get(gvcf));
                    } else {
                        // Two or more files under one ID abort work() with this exception before
                        // submit() is reached. Subjects added earlier in the loop stay in a caller
                        // that is never submitted.
                        throw new ParameterException("The sample GVCF file setting is invalid. You need '<GVCF>' or " +
                                "'<ID>:<GVCF>' as input.");
                    }
                }
            }
        } else {
            // Default branch: subjects are read from FASTQ files, and the caller receives the same
            // parameter keys and values as in the GVCF branch.
            caller = new FullVariantCaller(workspace, options.value("--cores"))
                    .setParam("software.fastqc", options.value("--software-fastqc"))
                    .setParam("software.bwa", options.value("--software-bwa"))
                    .setParam("software.samtools", options.value("--software-samtools"))
                    .setParam("software.gatk", options.value("--software-gatk"))
                    .setParam("ref.genome", options.value("--ref-genome"))
                    .setParam("ref.genome.version", options.value("--ref-genome-version"))
                    .setParam("ref.variant.dbSNP", options.value("--database-dbSNP"))
                    .setParam("ref.variant.1kgSNP", options.value("--database-1kgSNP"))
                    .setParam("ref.variant.omni", options.value("--database-omni"))
                    .setParam("ref.variant.hapmap", options.value("--database-hapmap"))
                    .setParam("ref.variant.1kgINDEL", options.value("--database-1kgINDEL"));
            Map<String, String[]> inputs = options.value("--add-subject");
            MapConverter<String, String[]> converter =
                    new MapConverter<>(StringConverter.INSTANCE, new ArrayConverter<>(StringConverter.INSTANCE));
            // Unlike the GVCF branch, each file array is passed on whatever its length, so
            // checking the number of FASTQ files per ID is left to the caller.
            for (String subjectName : inputs.keySet()) {
                caller.addSubject(subjectName, inputs.get(subjectName));
            }
        }

        // Reached only after every subject has been added; a ParameterException in the GVCF loop
        // prevents submission entirely.
        caller.submit();
    }
}
