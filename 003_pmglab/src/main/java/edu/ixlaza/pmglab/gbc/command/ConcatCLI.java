package edu.ixlaza.pmglab.gbc.command;

import edu.ixlaza.pmglab.Source;
import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.annotation.rule.OptionRule;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.converter.container.SetConverter;
import edu.ixlaza.pmglab.commandParser.rule.AT_MOST;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.usage.DefaultUsageStyle;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.gbc.GTBFormat;
import edu.ixlaza.pmglab.gbc.GTBIndexer;
import edu.ixlaza.pmglab.gbc.GTBManager;
import edu.ixlaza.pmglab.gbc.GTBReaderOption;
import edu.ixlaza.pmglab.gbc.annotation.impl.LiftOver;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.toolkit.GTBConcat;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "concat <input> <input> ... [options]",
        api = GTBConcat.class,
        version = "stable-2.0",
        about = "Concatenate multiple *.gtb into a single *.gtb. Concatenate means adding variants to *.gtb (e.g., re-combining split chromosomes).")
@OptionGroup.MultiGroups(
        {
                @OptionGroup(
                        name = "Options",
                        items = {
                                @Option(names = {"concat", ""}, type = Path[].class, hidden = true, required = true, splitter = EmptySplitter.class, arity = {1, -1}),
                                @Option(names = "--output", from = Maf2GtbProgram.class),
                                @Option(names = "--threads", from = ThreadValidator.class),
                                @Option(names = "--disable-sort", from = PlinkBed2GtbProgram.class),
                                @Option(names = "--build-index", from = GTBIndexer.class),
                                @Option(names = "--normalize", from = Vcf2GtbProgram.class),
                                @Option(names = {"--field", "-f"}, type = String.class, description = {"Specify the fields to be concatenated. If not specified, all fields will be concatenated."}, converter = SetConverter.class, splitter = EmptySplitter.class, arity = -1, format = "--field <field> <field> ..."),
                                @Option(names = "--filter", from = GTBEditorProgram.class),
                        }
                ),
                @OptionGroup(name = "Java Dynamic Compiler Options", level = 1, items = @Option(names = "--import", from = PlinkBed2GtbProgram.class)),
                @OptionGroup(name = "GTB Archive Options", level = 1, items = {
                        @Option(names = "--phased", from = GTBFormat.class),
                        @Option(names = "--level", from = GTBFormat.class),
                        @Option(names = "--max-variant-num", from = GTBFormat.class),
                }),
                @OptionGroup(name = "Liftover Options", items = {
                        @Option(names = "--liftover", from = LiftOver.class),
                        @Option(names = "--liftover-field", from = LiftOver.class),
                }),
                @OptionGroup(name = "Subject Selection Options", items = {
                        @Option(names = "--subject", from = SubsetSubject.class),
                        @Option(names = "--subject-file", from = SubsetSubject.class)
                }),
                @OptionGroup(name = "Meta Configuration Options", items = {
                        @Option(names = "--add-meta", from = CCFMeta.class),
                        @Option(names = "--rm-meta", from = CCFMeta.class),
                        @Option(names = "--rm-duplicate-meta", from = CCFMeta.class),
                })
        }
)
@OptionRule(
        basic = {
                @Rule(items = {"--disable-sort", "--build-index"}, rule = AT_MOST.class, count = 1),
                @Rule(items = {"--subject", "--subject-file", "--subject-index", "--subject-range"}, rule = AT_MOST.class, count = 1),
        }
)
public class ConcatCLI extends CommandLineProgram {
    private final static Logger logger = LoggerFactory.getLogger(ConcatCLI.class);
    // The parser combines the option declarations of this class with those of ReaderOption and
    // JavaCompiler.
    private final static CommandParser parser = new CommandParser(ConcatCLI.class, ReaderOption.class, JavaCompiler.class);

    private ConcatCLI(String[] args) {
        super(args);
    }

    @Override
    protected void work() throws Exception, Error {
        // Without --output, the archive is written as archive.gtb in the workspace. Genotypes are
        // always stored and progress is always shown.
        GTBConcat concat = GTBConcat.of(options.valueOrDefault("--output", Source.WORKSPACE_PATH.getSubFile("./archive.gtb")))
                .silent(false)
                .setGTBFormat(new GTBFormat(options.toInt("--level"), options.toInt("--max-variant-num"), options.passed("--phased")))
                .setThreads(options.toInt("--threads"))
                .sort(!options.passed("--disable-sort"))
                .normalize(options.passed("--normalize"))
                .storeGenotypes(true)
                .liftover(options.value("--liftover"));

        // --liftover-field takes two values, passed in order to storeOriginCoordinate.
        if (options.passed("--liftover-field")) {
            concat.storeOriginCoordinate(options.value("--liftover-field", 0), options.value("--liftover-field", 1));
        }

        // Subjects selected on the command line are added before the inputs are read. This makes
        // numOfSubjects() > 0 when each reader option is created.
        if (options.passed("--subject") || options.passed("--subject-file")) {
            if (options.passed("--subject")) {
                concat.addSubjects(options.value("--subject"));
            } else if (options.passed("--subject-file")) {
                concat.addSubjects(options.value("--subject-file"));
            }
        }

        if (options.passed("--field")) {
            Set<String> fieldNames = options.value("--field");
            CCFFieldGroupMetas fields = new CCFFieldGroupMetas();

            for (Path inputPath : (Path[]) options.value("concat")) {
                GTBManager manager = GTBManager.load(inputPath);
                // The subject flag is true once any subject has been added, whether from the
                // command line or from an earlier input in this loop.
                GTBReaderOption option = GTBReaderOption.of(manager, concat.numOfSubjects() > 0, true);

                // --read-field replaces the reader's default field list for every input.
                if (options.passed("--read-field")) {
                    option.clearFields();
                    option.addFields((String[]) options.value("--read-field"));
                }

                concat.addManager(option);

                // Only fields named by --field are kept, collected across all inputs.
                fields.addFields(option.getFields().getFields(fieldNames));

                concat.addSubjects(manager.getSubjects());
            }

            concat.addFields(fields);
        } else {
            CCFFieldGroupMetas fields = new CCFFieldGroupMetas();

            for (Path inputPath : (Path[]) options.value("concat")) {
                GTBManager manager = GTBManager.load(inputPath);
                GTBReaderOption option = GTBReaderOption.of(manager, concat.numOfSubjects() > 0, true);

                if (options.passed("--read-field")) {
                    option.clearFields();
                    option.addFields((String[]) options.value("--read-field"));
                }

                concat.addManager(option);

                // Without --field, the supplementary fields of all inputs are collected.
                fields.addFields(option.getSupplementaryFields());

                concat.addSubjects(manager.getSubjects());
            }

            concat.addFields(fields);
        }

        // An explicit selection replaces the union of subjects gathered from the inputs in the
        // loops above.
        if (options.passed("--subject")) {
            concat.clearSubjects();
            concat.addSubjects(options.value("--subject"));
        } else if (options.passed("--subject-file")) {
            concat.clearSubjects();
            concat.addSubjects(options.value("--subject-file"));
        }

        if (options.passed("--filter")) {
            String[] filters = options.value("--filter");

            // Each expression is compiled into a Boolean predicate over a parameter named
            // "variant", and all of them are registered. An empty array skips fetching the
            // compiler.
            if (filters.length >= 1) {
                JavaCompiler compiler = options.value("--import");

                for (String filter : filters) {
                    concat.filterByVariant(compiler.eval(filter,
                            JavaCompiler.Param.of("variant", Variant.class),
                            Boolean.class));
                }
            }
        }

        // Clearing runs before --add-meta, so the added entries survive when both are given.
        if (options.passed("--rm-meta")) {
            concat.clearMeta();
        }

        if (options.passed("--add-meta")) {
            Map<String, String> metas = options.value("--add-meta");

            for (String key : metas.keySet()) {
                concat.addMeta(key, metas.get(key));
            }
        }

        // Deduplication runs last, so duplicates introduced by --add-meta are removed as well.
        if (options.passed("--rm-duplicate-meta")) {
            concat.dropDuplicationMeta();
        }

        logger.info("{}", options);
        logger.info("\n{}", concat);

        long startTime = System.currentTimeMillis();

        GTBManager manager = concat.submit();

        // The index is built from the finished archive. Any existing .idx file is deleted first,
        // and the option's value sets the bucket size.
        if (options.passed("--build-index")) {
            File idxFile = concat.getOutputFile().addExtension(".idx");
            idxFile.deleteInExists();

            GTBIndexer.Builder.of(manager)
                    .setThreads(options.toInt("--threads"))
                    .silent(false)
                    .setBucketSize(options.toInt("--build-index"))
                    .build()
                    .save(idxFile);
        }

        long endTime = System.currentTimeMillis();

        // The plural suffix appears only above one record. For example, 1 gives "variant" and 0
        // also gives "variant".
        logger.info("{} variant{} have been processed", manager.numOfRecords(), manager.numOfRecords() > 1 ? "s" : "");
        // The elapsed milliseconds are divided as a float, so 2500 ms is reported as 2.5 s.
        logger.info("Total Processing time: {} s; GTB size: {}", ((endTime - startTime) / 1000f), File.formatSize(manager.getFileSize(), 3));
    }
}
