/*
 * Implements the make-database command. It parses the options below, then for each database option
 * that was given it runs a builder that converts that source into a GTB file at --output. Most
 * databases go through an annotator class with a buildFrom, setOutput, optional setters,
 * resume(false), build(threads) chain. ClinVar and EpiMap can first download their source into a
 * temporary file when no path is given. GWAS summary statistics have no annotator class, so main
 * builds that pipeline itself: define the fields, convert text rows to variants with optional
 * liftover, write, sort if needed, then index.
 */
package edu.ixlaza.pmglab.gtb.command.database;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseException;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.TextInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Indirect;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Counter;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.command.LiftoverConverter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.CADD;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.ClinVar;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.Conservation;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.DBNSFP_RankScore;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.DBSNP;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.EpiMap;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.FAVOR;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.GNOMAD;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.PEXT;
import edu.ixlaza.pmglab.gtb.toolkit.annotator.RegBase;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.utils.Downloader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(
        usage = "make-database [options]",
        usage_item = @UsageItem(
                key = "About",
                value = "Convert database resources into GTB format for high-performance genomic annotation."
        ),
        rule = @Rule(counter = @Counter(item = {"--cadd", "--clinvar", "--conservation", "--dbnsfp", "--dbsnp", "--epimap", "--favor", "--gnomad", "--gwas", "--pext", "--regbase"}, rule = Counter.Type.EQUAL)),
        indirect = @Indirect(enable = true)
)
public class MakeDatabaseCommandProgram extends ICommandProgram {
    // Used only to print the usage text when help is requested; the builders report progress
    // through their own listeners.
    private final static Logger LOGGER = LoggerFactory.getLogger(MakeDatabaseCommandProgram.class);

    /* global options */
    @Option(names = {"--threads", "-t"}, type = FieldType.varInt32, defaultTo = "4")
    @OptionUsage(format = "--threads <int>", defaultTo = "4", description = "Configure the number of concurrent threads.")
    int threads = RuntimeProperty.INIT_THREADS;

    // A flag with no value. It is passed to the ClinVar builder, both downloaders and the GWAS
    // listeners, but the other builder chains in main never receive it.
    @Option(names = "--silent", type = FieldType.NULL)
    @OptionUsage(description = "Suppress terminal output logs.")
    boolean silent = false;

    // The single destination shared by every database block, so all blocks that run write to this
    // same file.
    @Option(names = {"--output", "-o"}, type = FieldType.file, required = true)
    @OptionUsage(description = "Set the output file path.", format = "--output < file>")
    File output;

    // Each database option is parsed into a map keyed by its args names, and the field stays null
    // when the flag is absent, which is how main decides which blocks to run. main reads path and
    // liftover here, and liftover goes to LiftoverConverter together with the flag name.
    @DynamicOption(names = "--cadd", args = {"path", "liftover="})
    @OptionUsage(
            description = "Create the CADD database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://cadd.gs.washington.edu"),
                    @UsageItem(key = "Version", value = "CADDv1.7")
            },
            format = "--cadd <path> [liftover]",
            group = "Database Options"
    )
    Map<String, String> cadd;

    // The keys drive two paths in main. A non-empty path builds from that file; otherwise version
    // and refGenomeVersion choose a file to download. There is no liftover key, and the genome
    // version selects the source instead.
    @DynamicOption(names = "--clinvar", args = {"path=", "version=", "refGenomeVersion=hg38"})
    @OptionUsage(
            description = {
                    "Create the ClinVar database file.",
                    "If 'path' is missing, the original file will be matched and downloaded based on 'version' and 'refGenomeVersion'",
            },
            item = {
                    @UsageItem(key = "Source", value = "https://ftp.ncbi.nih.gov/snp/redesign/archive/")
            },
            format = "--clinvar [path] [version] [refGenomeVersion=hg38]",
            group = "Database Options"
    )
    Map<String, String> clinvar;

    // Same path-plus-liftover shape as --cadd, built by Conservation.
    @DynamicOption(names = "--conservation", args = {"path", "liftover="})
    @OptionUsage(
            description = "Create the Conservation database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://github.com/mulinlab/regBase?tab=readme-ov-file")
            },
            format = "--conservation <path> [liftover]",
            group = "Database Options"
    )
    Map<String, String> conservation;

    // path may hold several comma-separated files, and there is no liftover key. refGenomeVersion
    // is handed to the builder as the genome of the source.
    @DynamicOption(names = "--dbnsfp", args = {"path", "refGenomeVersion=hg38"})
    @OptionUsage(
            description = "Create the DBNSFP_RankScore database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://www.dbnsfp.org/home"),
                    @UsageItem(key = "Version", value = "dbNSFPv5.0")
            },
            format = "--dbnsfp path=<file1>,<file2>,... [liftover]",
            group = "Database Options"
    )
    Map<String, String> dbnsfp;

    // Same path-plus-liftover shape as --cadd, built by DBSNP.
    @DynamicOption(names = "--dbsnp", args = {"path", "liftover="})
    @OptionUsage(
            description = "Create the DBSNP database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://ftp.ncbi.nih.gov/snp/redesign/archive/"),
                    @UsageItem(key = "Version", value = "DBSNP_157")
            },
            format = "--dbsnp <path> [liftover]",
            group = "Database Options"
    )
    Map<String, String> dbsnp;

    // Either path names a local file, or subject and marker form the name of a file to download.
    // On both routes, field is given to setMarker when non-empty, and liftover applies.
    @DynamicOption(names = "--epimap", args = {"path=", "liftover=", "subject=", "marker=", "field="})
    @OptionUsage(
            description = {
                    "Create the EpiMap database file.",
                    "If 'path' is missing, the original file will be matched and downloaded based on 'subject' and 'marker'",
            },
            item = {
                    @UsageItem(key = "Source", value = "https://epigenome.wustl.edu/epimap/data/imputed/")
            },
            format = "--epimap [path] [liftover] [subject] [marker] [field]",
            group = "Database Options"
    )
    Map<String, String> epimap;

    // path accepts several comma-separated files, each opened as a LiveFile, with optional
    // liftover.
    @DynamicOption(names = "--favor", args = {"path", "liftover="})
    @OptionUsage(
            description = "Create the FAVOR database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://favor.genohub.org"),
                    @UsageItem(key = "Version", value = "FAVOR_1.0")
            },
            format = "--favor path=<file1>,<file2>,... [liftover]",
            group = "Database Options"
    )
    Map<String, String> favor;

    // Multi-file shape like --favor, built by GNOMAD.
    @DynamicOption(names = "--gnomad", args = {"path", "liftover="})
    @OptionUsage(
            description = "Create the GNOMAD database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://gnomad.broadinstitute.org"),
                    @UsageItem(key = "Version", value = "gnomADv4.1")
            },
            format = "--gnomad path=<file1>,<file2>,... [liftover]",
            group = "Database Options"
    )
    Map<String, String> gnomad;

    // No annotator class handles this option. main builds the pipeline inline from path, with
    // group naming the field group for the statistic columns and liftover converting coordinates.
    @DynamicOption(names = "--gwas", args = {"path", "group=", "liftover="})
    @OptionUsage(
            description = "Create the GWAS Summary database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://www.ebi.ac.uk/gwas/")
            },
            format = "--gwas <path> [group] [liftover]",
            group = "Database Options"
    )
    Map<String, String> gwas;

    // Same path-plus-liftover shape as --cadd, built by PEXT.
    @DynamicOption(names = "--pext", args = {"path", "liftover="})
    @OptionUsage(
            description = "Create the PEXT database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://github.com/macarthur-lab/tx_annotation")
            },
            format = "--pext <path> [liftover]",
            group = "Database Options"
    )
    Map<String, String> pext;

    // Same path-plus-liftover shape as --cadd, built by RegBase.
    @DynamicOption(names = "--regbase", args = {"path", "liftover="})
    @OptionUsage(
            description = "Create the regBase database file.",
            item = {
                    @UsageItem(key = "Source", value = "https://github.com/mulinlab/regBase?tab=readme-ov-file"),
                    @UsageItem(key = "Version", value = "regBase_v1.1.1")
            },
            format = "--regbase <path> [liftover]",
            group = "Database Options"
    )
    Map<String, String> regbase;

    /* main entry */
    public static void main(String[] args) throws IOException {
        // parse fills this instance's annotated fields, so every later read goes through program
        // rather than through args.
        MakeDatabaseCommandProgram program = new MakeDatabaseCommandProgram();
        // A lone make-database argument is replaced by --help, so running the subcommand with
        // nothing else prints usage instead of being parsed with no options.
        CommandOptions options = program.parse((args.length == 1 && args[0].equals("make-database")) ? new String[]{"--help"} : args);

        // Help returns early, so no database block below runs.
        if (options.isHelp()) {
            LOGGER.info("\n{}", options.usage());
            return;
        }

        // Builds from the given path. resume(false) followed by build(threads) is the closing step
        // of every annotator chain in main.
        if (program.cadd != null) {
            // --cadd
            CADD.buildFrom(program.cadd.get("path"))
                    .setOutput(program.output)
                    .liftover(
                            LiftoverConverter.INSTANCE.convert("--cadd", program.cadd.get("liftover"))
                    )
                    .resume(false)
                    .build(program.threads);
        }

        // The code reads path, version and refGenomeVersion with get and calls methods on them
        // directly, so it relies on the parser putting every listed key in the map.
        if (program.clinvar != null) {
            // --clinvar
            if (program.clinvar.get("path").length() > 0) {
                // if path is not empty, build the database from the path
                ClinVar.buildFrom(program.clinvar.get("path"))
                        .setOutput(program.output)
                        .silent(program.silent)
                        .resume(false)
                        .build(program.threads);
            } else {
                // version may be empty, and in that case the unversioned weekly file is chosen
                // below.
                String version = program.clinvar.get("version");
                // Lowercased so that HG19 or Hg38 pass the check; any other value aborts the
                // command before anything is downloaded.
                String refGenomeVersion = program.clinvar.get("refGenomeVersion").toLowerCase();
                if (!refGenomeVersion.equals("hg19") && !refGenomeVersion.equals("hg38")) {
                    throw new DatabaseException("The clinvar database only provides hg19 and hg38 reference genome versions");
                }

                // the ref genome version is required to be hg19 or hg38, so we don't need convert it
                String webSite;
                // The temp name carries both the version and the genome, so different combinations
                // get different temp files. For example, version X with hg38 gives
                // clinvar_X.hg38.vcf.gz, and no version with hg19 gives clinvar.hg19.vcf.gz.
                String tempName;
                if (refGenomeVersion.equals("hg19")) {
                    if (version.length() == 0) {
                        webSite = "https://ftp.ncbi.nlm.nih.gov/pub/clinvar/vcf_GRCh37/weekly/clinvar.vcf.gz";
                        tempName = "clinvar.hg19.vcf.gz";
                    } else {
                        webSite = "https://ftp.ncbi.nlm.nih.gov/pub/clinvar/vcf_GRCh37/weekly/clinvar_" + version + ".vcf.gz";
                        tempName = "clinvar_" + version + ".hg19.vcf.gz";
                    }
                } else {
                    if (version.length() == 0) {
                        webSite = "https://ftp.ncbi.nlm.nih.gov/pub/clinvar/vcf_GRCh38/weekly/clinvar.vcf.gz";
                        tempName = "clinvar.hg38.vcf.gz";
                    } else {
                        webSite = "https://ftp.ncbi.nlm.nih.gov/pub/clinvar/vcf_GRCh38/weekly/clinvar_" + version + ".vcf.gz";
                        tempName = "clinvar_" + version + ".hg38.vcf.gz";
                    }
                }

                // The remote source is opened as a LiveFile, and the local target comes from
                // RuntimeProperty.createFile under the name chosen above.
                LiveFile source = LiveFile.of(webSite);
                File temp = RuntimeProperty.createFile(tempName);

                // The download uses one thread with resume(true), while the database build that
                // follows still uses resume(false).
                new Downloader(source, temp)
                        .setThreads(1)
                        .resume(true)
                        .silent(program.silent)
                        .download();

                // Same build chain as the local-path branch, now reading the downloaded temp file.
                ClinVar.buildFrom(temp)
                        .setOutput(program.output)
                        .silent(program.silent)
                        .resume(false)
                        .build(program.threads);
            }
        }

        // Same path-plus-liftover chain as --cadd.
        if (program.conservation != null) {
            // --conservation
            Conservation.buildFrom(program.conservation.get("path"))
                    .setOutput(program.output)
                    .liftover(
                            LiftoverConverter.INSTANCE.convert("--conservation", program.conservation.get("liftover"))
                    )
                    .resume(false)
                    .build(program.threads);
        }

        // A comma-separated list of files. Each piece goes through LiveFile.of, and a piece that
        // cannot be opened aborts the command with an error naming that path.
        if (program.dbnsfp != null) {
            // --dbnsfp
            DBNSFP_RankScore.buildFrom(
                            List.wrap(program.dbnsfp.get("path").split(","))
                                    .apply(path -> {
                                        // The IOException is wrapped in an UncheckedIOException
                                        // with the original kept as its cause.
                                        try {
                                            return LiveFile.of(path);
                                        } catch (IOException e) {
                                            throw new UncheckedIOException("Cannot open " + path, e);
                                        }
                                    })
                    )
                    .setOutput(program.output)
                    .setRefGenomeVersion(RefGenomeVersion.valueOf(program.dbnsfp.get("refGenomeVersion")))
                    .resume(false)
                    .build(program.threads);
        }

        // Same path-plus-liftover chain as --cadd.
        if (program.dbsnp != null) {
            // --dbsnp
            DBSNP.buildFrom(program.dbsnp.get("path"))
                    .setOutput(program.output)
                    .liftover(
                            LiftoverConverter.INSTANCE.convert("--dbsnp", program.dbsnp.get("liftover"))
                    )
                    .resume(false)
                    .build(program.threads);
        }

        // The path length decides between a local build and a download, like the ClinVar branch.
        if (program.epimap != null) {
            // --epimap
            if (program.epimap.get("path").length() > 0) {
                // if path is not empty, build the database from the path
                EpiMap.buildFrom(program.epimap.get("path"))
                        .setOutput(program.output)
                        .liftover(
                                LiftoverConverter.INSTANCE.convert("--epimap", program.epimap.get("liftover"))
                        )
                        .setMarker(program.epimap.get("field").length() > 0 ? program.epimap.get("field") : null)
                        .resume(false)
                        .build(program.threads);
            } else {
                // The remote name is built from subject and marker. With subject S and marker M,
                // it ends in impute_S_M.bigWig.
                LiveFile source = LiveFile.of("https://epigenome.wustl.edu/epimap/data/imputed/impute_" + program.epimap.get("subject") + "_" + program.epimap.get("marker") + ".bigWig");
                // The temp file is named from source.getName(), so each subject and marker pair
                // gets its own temp name.
                File temp = RuntimeProperty.createFile(source.getName());
                new Downloader(source, temp)
                        .setThreads(1)
                        .resume(true)
                        .silent(program.silent)
                        .download();
                // Same chain as the local-path branch, including liftover and the
                // field-to-setMarker mapping, but reading the downloaded file.
                EpiMap.buildFrom(temp)
                        .setOutput(program.output)
                        .liftover(
                                LiftoverConverter.INSTANCE.convert("--epimap", program.epimap.get("liftover"))
                        )
                        .setMarker(program.epimap.get("field").length() > 0 ? program.epimap.get("field") : null)
                        .resume(false)
                        .build(program.threads);
            }
        }

        // Same comma-split and error handling as --dbnsfp, but with liftover instead
        // of a fixed genome version.
        if (program.favor != null) {
            // --favor
            FAVOR.buildFrom(
                            List.wrap(program.favor.get("path").split(","))
                                    .apply(path -> {
                                        try {
                                            return LiveFile.of(path);
                                        } catch (IOException e) {
                                            throw new UncheckedIOException("Cannot open " + path, e);
                                        }
                                    })
                    )
                    .setOutput(program.output)
                    .liftover(
                            LiftoverConverter.INSTANCE.convert("--favor", program.favor.get("liftover"))
                    )
                    .resume(false)
                    .build(program.threads);
        }

        // Same comma-split, LiveFile and liftover pattern as --favor.
        if (program.gnomad != null) {
            // --gnomad
            GNOMAD.buildFrom(
                            List.wrap(program.gnomad.get("path").split(","))
                                    .apply(path -> {
                                        try {
                                            return LiveFile.of(path);
                                        } catch (IOException e) {
                                            throw new UncheckedIOException("Cannot open " + path, e);
                                        }
                                    })
                    )
                    .setOutput(program.output)
                    .liftover(
                            LiftoverConverter.INSTANCE.convert("--gnomad", program.gnomad.get("liftover"))
                    )
                    .resume(false)
                    .build(program.threads);
        }

        // With an empty group, the statistic fields are added with a null group, just like ID. A
        // non-empty group places the seven statistics under it, while ID stays ungrouped either
        // way.
        if (program.gwas != null) {
            // --gwas
            String group = program.gwas.get("group").length() == 0 ? null : program.gwas.get("group");

            // define the fields
            IFieldCollection fields = new FieldGroupMetas()
                    .addField(null, "ID", FieldType.string)
                    .addField(group, "beta", FieldType.float32)
                    .addField(group, "standard_error", FieldType.float32)
                    .addField(group, "p_value", FieldType.float32)
                    .addField(group, "odds_ratio", FieldType.float32)
                    .addField(group, "ci_lower", FieldType.float32)
                    .addField(group, "ci_upper", FieldType.float32)
                    .addField(group, "effect_allele_frequency", FieldType.float32)
                    .asUnmodifiable();

            // Rows are read as plain text with no metadata block and column names taken from the
            // first line. The converter looks columns up by those names, so the header must
            // contain chromosome, base_pair_location, other_allele and effect_allele. A Database
            // meta item records the source path in the output.
            Processor.setInput(new TextInputOption(program.gwas.get("path"))
                            .setMetadataParser(IMetadataParser.NO_METADATA)
                            .setHeaderParser(IHeaderParser.FIRST_LINE))
                    .setOutput(new GTBOutputOption(program.output)
                            .addFields(fields)
                            .addMeta(CCFMetaItem.of("Database", "<Name=GWAS,Source=\"" + program.gwas.get("path") + "\">")))
                    .bridge(new ILiteConverter<TextRecord, Variant>() {
                        // Resolved once when the converter is created and reused for every row. A
                        // null value means positions are kept as read.
                        final LiftOver liftover = LiftoverConverter.INSTANCE.convert("--gwas", program.gwas.get("liftover"));

                        // Called once per text row, turning it into a single Variant, or into null
                        // when liftover cannot map its position.
                        @Override
                        public Variant converter(TextRecord input) throws IOException {
                            // chromosome is kept as text, and base_pair_location is read with
                            // toInt.
                            Coordinate coordinate = new Coordinate(input.get("chromosome").toString(), input.get("base_pair_location").toInt());

                            // liftover
                            if (liftover != null) {
                                // A position that liftover cannot map makes the converter return
                                // null for that row instead of a variant.
                                coordinate = liftover.convert(coordinate);
                                if (coordinate == null) {
                                    return null;
                                }
                            }

                            // convert to variant
                            Variant variant = new Variant(coordinate);

                            // If there is no variant_id column, the ID falls back to a single dot.
                            variant.setProperty("ID", input.containsKey("variant_id") ? input.get("variant_id").toString() : ".");
                            // other_allele is added before effect_allele, so the effect allele is
                            // always the second allele of the variant.
                            variant.addAllele(input.get("other_allele").toString());
                            variant.addAllele(input.get("effect_allele").toString());

                            // Walks every declared field, ID included, and copies a column only
                            // when the header has one matching the field's simpleName. The value
                            // is stored under fullName, and a field with no matching column leaves
                            // that property unset.
                            for (FieldMeta field : fields) {
                                if (input.containsKey(field.simpleName())) {
                                    variant.setProperty(field.fullName(), input.get(field.simpleName()));
                                }
                            }

                            return variant;
                        }
                    })
                    .setListener(program.silent ? null : new InputListener<>())
                    .submit(program.threads);

            // Variants are written in input row order. The file is therefore checked and sorted
            // only when it is out of order, and sort writes back to program.output.
            GTBSorter sorter = GTBSorter.setInput(program.output)
                    .setListener(program.silent ? null : new SortListener<>());
            if (!sorter.isOrdered(program.threads)) {
                sorter.sort(program.output, program.threads, false);
            }

            // Indexing runs last, once the file is known to be in order.
            GTBIndexer.setInput(program.output)
                    .setListener(program.silent ? null : new InputListener<>("Indexed", "records"))
                    .save(program.threads);
        }

        // Same path-plus-liftover chain as --cadd.
        if (program.pext != null) {
            // --pext
            PEXT.buildFrom(program.pext.get("path"))
                    .setOutput(program.output)
                    .liftover(
                            LiftoverConverter.INSTANCE.convert("--pext", program.pext.get("liftover"))
                    )
                    .resume(false)
                    .build(program.threads);
        }

        // Same path-plus-liftover chain as --cadd, the last block main runs.
        if (program.regbase != null) {
            // --regbase
            RegBase.buildFrom(program.regbase.get("path"))
                    .setOutput(program.output)
                    .liftover(
                            LiftoverConverter.INSTANCE.convert("--regbase", program.regbase.get("liftover"))
                    )
                    .resume(false)
                    .build(program.threads);
        }
    }
}
