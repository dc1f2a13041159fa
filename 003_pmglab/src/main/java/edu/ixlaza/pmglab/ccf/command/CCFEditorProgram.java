package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.Source;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFFilter;
import edu.ixlaza.pmglab.ccf.CCFFormat;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.CCFExporter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.BindOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.usage.DefaultUsageStyle;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that rewrites one CCF file with an optional field subset, field retyping, computed
 * fields, row filters and meta edits.
 */
@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "edit <input> [options]",
        api = CCFExporter.class,
        version = "stable-2 (last edited on 2024.03.10)",
        about = "Edit *.ccf file and export as Chunked Columnar Format (including subset, filter, etc.)."
)
@OptionGroup.MultiGroups({
        @OptionGroup(name = "Options", items = {
                @Option(names = {"edit", ""}, type = Path.class, hidden = true, required = true),
                @Option(names = "--output", from = Text2CcfProgram.class),
                @Option(names = "--threads", from = ThreadValidator.class)
        }),

        @OptionGroup(name = "Subset Selection Options", items = {
                @Option(names = {"--field", "-f"}, type = String[].class, arity = {1, 3}, format = "--field <group::name> [type] [rule]", description = {
                        "Specify fields and optional value transformation rules (in Java expression) for the output CCF file. In the expressions, use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields.",
                        "If not specified, all fields will be retained."
                }, repeated = true),
                @Option(names = "--index-range", from = Ccf2TsvProgram.class),
                @Option(names = "--filter", from = Ccf2TsvProgram.class)
        })
})
class CCFEditorProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFEditorProgram.class);
    private static final CommandParser parser = new CommandParser(CCFEditorProgram.class, ReaderOption.class, JavaCompiler.class,
            CCFFormat.class, CCFMeta.class);

    @BindOption("--import")
    private JavaCompiler compiler;
    @BindOption("--field")
    private Iterable<String[]> fields;
    @BindOption("--filter")
    private String[] filters;
    @BindOption("--add-meta")
    private Map<String, String> metas;
    private CCFEditorProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        // create CCF Reader Option
        ReaderOption readerOption = ReaderOption.of(options.toPath("edit"));
        if (options.passed("--read-field")) {
            readerOption.clearFields();
            readerOption.addFields((String[]) options.value("--read-field"));
        }

        CCFExporter exporter = CCFExporter
                .of(readerOption, options.valueOrDefault("--output", Source.WORKSPACE_PATH.getSubFile("archive.ccf")))
                .setThreads(options.toInt("--threads"))
                .silent(false)
                .setCCFFormat(
                        new CCFFormat(
                                (Integer) options.value("--level"),
                                (Integer) options.value("--max-record-num"),
                                (Integer) options.value("--max-block-memory")
                        )
                )
                .addReadInFilter(new CCFFilter().filterByRecordIndex((Interval) options.value("--index-range"), false));

        // A "--field" entry takes 1 to 3 values: name, then type, then rule; any use of "--field"
        // drops all default fields first.
        if (fields != null) {
            exporter.clearFields();
            for (String[] field : fields) {
                // With one or two values the name must already be a read field, since there is no
                // rule to compute its value.
                if (field.length <= 2) {
                    if (readerOption.containsField(field[0])) {
                        if (field.length == 1) {
                            // without type
                            exporter.addFields(readerOption.getField(field[0]));
                        } else {
                            // without rules
                            FieldType type = FieldType.get(field[1]);
                            if (type == null) {
                                throw new ParameterException("Unknown field type: " + field[1] + ". The field type must be one of the following: " + FieldType.support());
                            }
                            // A retyped field keeps the source field's full name, so values are
                            // read from the source and stored under the new type.
                            exporter.addFields(CCFFieldMeta.of(readerOption.getField(field[0]).getFullFieldName(), type));
                        }
                    } else {
                        // missing type or rules
                        throw new ParameterException("Missing value description for field '" + field[0] + "'");
                    }
                } else {
                    // With three values the field may be new; its type must be known because the
                    // computed value is stored as that type.
                    FieldType type = FieldType.get(field[1]);
                    if (type == null) {
                        throw new ParameterException("Unknown field type: " + field[1] + ". The field type must be one of the following: " + FieldType.support());
                    }

                    CCFFieldMeta fieldMeta = CCFFieldMeta.of(field[0], type);
                    exporter.addFields(fieldMeta);

                    // The rule is compiled with "record" as its only parameter, and its result is
                    // written into the new field of every record.
                    Function<IRecord, Object> function = compiler.eval(field[2], JavaCompiler.Param.of("record", IRecord.class), Object.class);
                    exporter.addValueConverter(record -> record.set(fieldMeta, function.apply(record)));
                }
            }
        }

        if (filters != null) {
            for (String filter : filters) {
                exporter.addRecordFilter(compiler.eval(filter, JavaCompiler.Param.of("record", IRecord.class), Boolean.class));
            }
        }

        // Inherited meta is cleared before "--add-meta" entries are added, so user entries survive
        // "--rm-meta".
        if (options.passed("--rm-meta")) {
            exporter.clearMeta();
        }

        if (metas != null) {
            for (String key : metas.keySet()) {
                exporter.addMeta(key, metas.get(key));
            }
        }

        // Duplicate removal runs after additions, so added keys are checked too.
        if (options.passed("--rm-duplicate-meta")) {
            exporter.dropDuplicationMeta();
        }

        logger.info("\n{}", exporter);

        long startTime = System.currentTimeMillis();
        CCFTable table = exporter.submit();
        long endTime = System.currentTimeMillis();

        logger.info("{} record{} have been processed", table.numOfRecords(), table.numOfRecords() > 1 ? "s" : "");
        logger.info("Total Processing time: {} s; CCF size: {}", (endTime - startTime) / 1000f,
                File.formatSize(table.getFileSize(), 3));
    }
}
