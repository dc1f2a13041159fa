package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.Source;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFFormat;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.CCFSorter;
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
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.util.Comparator;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that sorts one CCF file by a tag and a bucketed sort value, then applies the same field,
 * filter and meta options as edit.
 */
@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "sort <input> [options]",
        api = CCFSorter.class,
        version = "stable-2 (last edited on 2024.03.10)",
        about = {
                "Sort the records in a *.ccf file by specified fields using the Rough-Refined Bucket Sort Algorithm.",
                "The rough-refined bucket sort algorithm is used to efficiently sort datasets containing a massive number of records on devices with limited memory. In a record, data (or mappings of data) are partitioned into tag values (e.g., \"chromosome\" in genomics, which can be unordered), sorting values (e.g., \"base coordinate\" in genomics, which are ordered within the same tag value), and other fields. Sorting values are mapped to positive integers and then evenly distributed into multiple buckets to reduce the memory pressure of single-pass sorting."
        }
)
@OptionGroup.MultiGroups({
        @OptionGroup(name = "Options", items = {
                @Option(names = {"sort", ""}, type = Path.class, hidden = true, required = true),
                @Option(names = "--output", from = Text2CcfProgram.class),
                @Option(names = "--threads", from = ThreadValidator.class)
        }),

        @OptionGroup(name = "Subset Selection Options", items = {
                @Option(names = "--filter", from = CCFEditorProgram.class),
                @Option(names = "--field", from = CCFEditorProgram.class)
        })
})
class CCFSorterProgram<T extends Comparable<T>> extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFSorterProgram.class);
    private static final CommandParser parser = new CommandParser(CCFSorterProgram.class, CCFSorter.class, ReaderOption.class, JavaCompiler.class,
            CCFFormat.class, CCFMeta.class);

    @BindOption("--import")
    private JavaCompiler compiler;
    @BindOption("--field")
    private Iterable<String[]> fields;
    @BindOption("--filter")
    private String[] filters;
    @BindOption("--add-meta")
    private Map<String, String> metas;
    private CCFSorterProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        // create CCF Reader Option
        ReaderOption readerOption = ReaderOption.of(options.toPath("sort"));
        if (options.passed("--read-field")) {
            readerOption.clearFields();
            readerOption.addFields((String[]) options.value("--read-field"));
        }
        // This default output path is written with "./", unlike the other commands.
        CCFSorter<T> sorter = new CCFSorter<>(readerOption, options.valueOrDefault("--output", Source.WORKSPACE_PATH.getSubFile("./archive.ccf")))
                .setThreads(options.toInt("--threads"))
                .setCCFFormat(
                        new CCFFormat(
                                (Integer) options.value("--level"),
                                (Integer) options.value("--max-record-num"),
                                (Integer) options.value("--max-block-memory")
                        )
                )
                .setRefinedBucketSize(options.toInt("--bucket-size"))
                .setTagMapper(compiler.eval(
                        (String) options.value("--tag"), JavaCompiler.Param.of("record", IRecord.class), Object.class))
                .setTagSorter(
                        options.passed("--sort-tag")
                                ? new Comparator<Object>() {
                            // The comparator is compiled once, with value1 and value2 as Object
                            // parameters, and reused for every compare call.
                            final BiFunction<Object, Object, Integer> comparator = compiler
                                    .eval((String) options.value("--sort-tag"), JavaCompiler.Param.of("value1", Object.class), JavaCompiler.Param.of("value2", Object.class),
                                            Integer.class);

                            @Override
                            public int compare(Object o1, Object o2) {
                                // The compiled Integer is unboxed here, so an expression returning
                                // null throws NullPointerException during sorting.
                                return comparator.apply(o1, o2);
                            }
                        }
                                : null
                )
                .setElementMapper(
                        compiler.eval(options.toString("--value"),
                                JavaCompiler.Param.of("record", IRecord.class), JavaCompiler.Param.of(Object.class)),
                        compiler.eval((String) options.value("--bucket"), JavaCompiler.Param.of("value", Object.class), Integer.class)
                )
                .silent(false);

        if (options.passed("--comparable-field")) {
            sorter.setComparableFields((String[]) options.value("--comparable-field"));
        }

        // Field handling matches the edit command: one or two values reuse a read field, three
        // values define a computed field.
        if (fields != null) {
            sorter.clearFields();
            for (String[] field : fields) {
                if (field.length <= 2) {
                    if (readerOption.containsField(field[0])) {
                        if (field.length == 1) {
                            // without type
                            sorter.addFields(readerOption.getField(field[0]));
                        } else {
                            // without rules
                            FieldType type = FieldType.get(field[1]);
                            if (type == null) {
                                throw new ParameterException("Unknown field type: " + field[1] + ". The field type must be one of the following: " + FieldType.support());
                            }
                            // The full name of the source field is kept, so only the stored type
                            // changes.
                            sorter.addFields(CCFFieldMeta.of(readerOption.getField(field[0]).getFullFieldName(), type));
                        }
                    } else {
                        // missing type or rules
                        throw new ParameterException("Missing value description for field '" + field[0] + "'");
                    }
                } else {
                    FieldType type = FieldType.get(field[1]);
                    if (type == null) {
                        throw new ParameterException("Unknown field type: " + field[1] + ". The field type must be one of the following: " + FieldType.support());
                    }

                    CCFFieldMeta fieldMeta = CCFFieldMeta.of(field[0], type);
                    sorter.addFields(fieldMeta);

                    // Each rule is compiled once and applied to every record, writing its result
                    // into the new field.
                    Function<IRecord, Object> function = compiler.eval(field[2], JavaCompiler.Param.of("record", IRecord.class), Object.class);
                    sorter.addValueConverter(record -> record.set(fieldMeta, function.apply(record)));
                }
            }
        }

        if (filters != null) {
            for (String filter : filters) {
                sorter.addRecordFilter(compiler.eval(filter, JavaCompiler.Param.of("record", IRecord.class), Boolean.class));
            }
        }

        // Inherited meta is cleared before user meta is added, and duplicates are removed only
        // after both.
        if (options.passed("--rm-meta")) {
            sorter.clearMeta();
        }

        if (metas != null) {
            for (String key : metas.keySet()) {
                sorter.addMeta(key, metas.get(key));
            }
        }

        if (options.passed("--rm-duplicate-meta")) {
            sorter.dropDuplicationMeta();
        }

        logger.info("\n{}", sorter);

        long startTime = System.currentTimeMillis();
        CCFTable manager = sorter.submit();
        long endTime = System.currentTimeMillis();

        // The plural suffix appears only when more than one record was written.
        logger.info("{} record{} have been processed", manager.numOfRecords(), manager.numOfRecords() > 1 ? "s" : "");
        logger.info("Total Processing time: {} s; CCF size: {}", (endTime - startTime) / 1000f,
                File.formatSize(manager.getFileSize(), 3));
    }
}
