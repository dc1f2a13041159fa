package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.ccf.CCFFilter;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.CCFExporter;
import edu.ixlaza.pmglab.ccf.toolkit.TSVExporter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.BindOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.annotation.option.Range;
import edu.ixlaza.pmglab.commandParser.converter.container.IntervalConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.usage.DefaultUsageStyle;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ccf2tsv命令
 */

@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "ccf2tsv <input> [options]",
        api = CCFExporter.class,
        version = "stable-2 (last edited on 2024.03.10)",
        about = "Convert records from Chunked Columnar Format (CCF) to " +
                "Tab-Separated Values (TSV) format or BGZIP-compressed TSV format.")
@OptionGroup.MultiGroups({
        // The positional input is declared under the command's own name, so work() reads the path
        // with options.toPath("ccf2tsv").
        @OptionGroup(name = "Options", items = {
                @Option(names = {"ccf2tsv", ""}, type = Path.class, hidden = true, required = true),
                @Option(names = {"--output", "-o"}, type = File.class,
                        description = {"Specify the output file path. Defaults to standard output.",
                        "If the file name ends with '.gz' or '.bgz', the output will be " +
                                "automatically compressed using BGZIP (level = 5)."}),
                @Option(names = "--threads", from = ThreadValidator.class)
        }),

        @OptionGroup(name = "Subset Selection Options", items = {
                @Option(names = {"--field", "-f"}, type = String[].class, arity = {1, 2}, repeated = true, splitter = EmptySplitter.class,
                        format = "--field <name> [rule]",
                        description = {
                                "Specify column fields and optional value transformation rules (in Java expression) " +
                                        "for the output TSV file. In the expressions, " +
                                        "use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields.",
                                "If not specified, all fields will be retained."
                        }),

                @Option(names = {"--index-range", "-ir"}, type = long.class, converter = IntervalConverter.class,
                        range = @Range(min = 0),
                        description = "Retrieve records within a specified range of record indices from 'min' (inclusive) to 'max' (exclusive)."),
                @Option(names = "--filter", from = Text2CcfProgram.class)
        })
})
class Ccf2TsvProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(Ccf2TsvProgram.class);
    // The parser also takes the option declarations of ReaderOption, JavaCompiler and CCFMeta,
    // which is how --read-field, --import and the meta options are known here.
    private static final CommandParser parser = new CommandParser(Ccf2TsvProgram.class, ReaderOption.class, JavaCompiler.class, CCFMeta.class);

    @BindOption("--import")
    private JavaCompiler compiler;

    @BindOption("--field")
    private Iterable<String[]> fields;

    @BindOption("--filter")
    private String[] filters;

    @BindOption("--add-meta")
    private Map<String, String> metas;

    private Ccf2TsvProgram(String[] args) {
        super(args, false);
    }

    @Override
    protected void work() throws Exception, Error {

        // The reader option starts with every field of the input table; --read-field below narrows
        // it.
        ReaderOption readerOption = ReaderOption.of(options.toPath("ccf2tsv"));

        if (options.passed("--read-field")) {
            readerOption.clearFields();
            readerOption.addFields(options.value("--read-field"));
        }

        // The index-range filter is added even when --index-range is not passed; the exporter is
        // left to handle an absent range.
        TSVExporter exporter = TSVExporter.of(readerOption, options.toFile("--output"))
                .setThreads(options.toInt("--threads"))
                .silent(false)
                .addReadInFilter(new CCFFilter().filterByRecordIndex(options.value("--index-range"), false));

        // A null value means --field was never given, and every field keeps its default formatter.
        if (fields != null) {
            // Default formatters are cleared first so the output holds only the listed columns, in
            // the order given.
            exporter.clearFieldFormatters();

            for (String[] field : fields) {
                // A bare field name is printed with its stored type's text form, so the field must
                // exist in the table being read.
                if (field.length == 1) {
                    FieldType type = readerOption.getTable().getFieldType(field[0]);
                    if (type == null) {
                        throw new ParameterException("Missing value description for field '" + field[0] + "'");
                    }
                    // field is captured by the lambda; each loop pass makes a new array reference,
                    // so every formatter reads its own column.
                    exporter.addFieldFormatter(field[0], record -> type.toText(record.get(field[0])));
                } else {
                    // With a rule, the expression is compiled once with 'record' bound to IRecord
                    // and must yield an Object, which becomes the cell value.
                    exporter.addFieldFormatter(
                            field[0],
                            compiler.eval(field[1], JavaCompiler.Param.of("record", IRecord.class), Object.class)
                    );
                }
            }
        }

        if (filters != null) {
            for (String filter : filters) {
                // Each filter is compiled into a boolean predicate over 'record'; filters are
                // added in the order they were given.
                exporter.addRecordFilter(compiler.eval(filter, JavaCompiler.Param.of("record", IRecord.class), Boolean.class));
            }
        }

        // Clearing happens before --add-meta so that added entries survive --rm-meta.
        if (options.passed("--rm-meta")) {
            exporter.clearMeta();
        }

        if (metas != null) {
            for (String key : metas.keySet()) {
                exporter.addMeta(key, metas.get(key));
            }
        }

        // Duplicates are dropped last, after both the inherited and the added entries are in
        // place.
        if (options.passed("--rm-duplicate-meta")) {
            exporter.dropDuplicationMeta();
        }

        // Logging and timing only when writing a file; with standard output as the target, log
        // text could mix with the TSV data.
        if (options.passed("--output")) {
            logger.info("{}", options);
            logger.info("\n{}", exporter);

            long startTime = System.currentTimeMillis();
            exporter.submit();
            long endTime = System.currentTimeMillis();

            // Elapsed time is in milliseconds, so dividing by 1000 gives seconds, e.g. 2500 ms
            // becomes 2.5 s.
            logger.info("Total Processing time: {} s; TSV size: {}",
                    (float) (endTime - startTime) / 1000.0f,
                    File.formatSize(exporter.getOutputFile().length(), 3)
            );
        } else {
            exporter.submit();
        }
    }
}
