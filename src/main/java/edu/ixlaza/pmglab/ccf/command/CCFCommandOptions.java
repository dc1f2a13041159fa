package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFConfiguration;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.converter.BoxRecord2BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.toolkit.input.CCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * The options that the ccf commands share. In the old parser they were declared on the classes
 * handed to it (ReaderOption: --read-field; CCFFormat: --level, --max-record-num,
 * --max-block-memory; CCFMeta: --add-meta, --rm-meta, --rm-duplicate-meta), and --threads and
 * --filter on the commands.
 */
class CCFCommandOptions {
    /**
     * If the option is not given, the thread count is the runtime default.
     */
    @Option(names = {"--threads", "-t"}, type = FieldType.varInt32)
    @OptionUsage(format = "--threads <int>", description = "Set the number of threads.")
    int threads = RuntimeProperty.INIT_THREADS;

    @Option(names = "--filter", type = FieldType.string, container = Container.LIST)
    @OptionUsage(group = "Subset Selection Options", format = "--filter <rule> <rule> ...",
            description = "Keep the records for which every rule (a Java boolean expression) is true. In the expressions, use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields.")
    List<String> filters;

    @Option(names = "--read-field", type = FieldType.string, container = Container.LIST)
    @OptionUsage(group = "Subset Selection Options", format = "--read-field <field> <field> ...",
            description = "Specify the fields to be read from the input file(s). If not specified, all fields will be read.")
    List<String> readFields;

    @Option(names = "--level", type = FieldType.varInt32)
    @OptionUsage(group = "CCF Archive Options", format = "--level <int>", description = "Set the compression level.")
    Integer level;

    @Option(names = "--max-record-num", type = FieldType.varInt32)
    @OptionUsage(group = "CCF Archive Options", format = "--max-record-num <int>", description = "Set the maximum number of records in a block.")
    Integer maxRecordNum;

    @Option(names = "--max-block-memory", type = FieldType.varInt32)
    @OptionUsage(group = "CCF Archive Options", format = "--max-block-memory <int>", description = "Set the maximum memory (bytes) of a block.")
    Integer maxBlockMemory;

    @DynamicOption(names = "--add-meta", arbitrary = true)
    @OptionUsage(group = "Meta Configuration Options", format = "--add-meta <key>=<value> <key>=<value> ...", description = "Add meta information.")
    Map<String, String> metas;

    @Option(names = "--rm-meta", type = FieldType.NULL)
    @OptionUsage(group = "Meta Configuration Options", description = "Remove the meta information of the input file(s).")
    boolean rmMeta = false;

    @Option(names = "--rm-duplicate-meta", type = FieldType.NULL)
    @OptionUsage(group = "Meta Configuration Options", description = "Remove duplicated meta information.")
    boolean rmDuplicateMeta = false;

    /**
     * The reader option of an input: every field, or the --read-field ones.
     */
    ReaderOption readerOption(LiveFile input) throws IOException {
        // All fields are selected first. When --read-field is given, clearFields drops the
        // supplementary fields and only the listed names are added back; the mandatory fields
        // stay.
        ReaderOption readerOption = new ReaderOption(input).addAllFields();
        if (readFields != null) {
            readerOption.clearFields();
            readerOption.addFields(readFields);
        }
        return readerOption;
    }

    private List<Function<IRecord, Boolean>> rules;

    /**
     * The --filter rules, each compiled once as a Java expression over "record" that must yield a
     * Boolean.
     */
    List<Function<IRecord, Boolean>> rules() {
        // The rules are compiled on the first call and cached, so every input built by input()
        // shares the same compiled functions. With no --filter the list is empty and no filter is
        // added.
        if (rules == null) {
            rules = new List<>();
            if (filters != null) {
                for (String filter : filters) {
                    rules.add(JavaCompiler.eval(filter, JavaCompiler.Param.of("record", IRecord.class), Boolean.class));
                }
            }
        }
        return rules;
    }

    /**
     * The input of an option with the --filter rules.
     */
    CCFInputOption input(IReaderOption<?> readerOption) {
        CCFInputOption input = new CCFInputOption(readerOption);
        for (Function<IRecord, Boolean> rule : rules()) {
            // Each rule becomes its own filter, so a record must pass every rule.
            input.addFilter((IFilter<BoxRecord>) rule::apply);
        }
        return input;
    }

    /**
     * The archive options of an output file.
     */
    void configure(CCFConfiguration configuration) {
        // Options that are not given leave the configuration's own values untouched.
        if (level != null) {
            configuration.setDefaultCompressionLevel(level);
        }
        if (maxRecordNum != null) {
            configuration.setMaxRecordsPerBlock(maxRecordNum);
        }
        if (maxBlockMemory != null) {
            configuration.setMaxMemoryPerBlock(maxBlockMemory);
        }
    }

    /**
     * The meta of an output: inherited meta is cleared before "--add-meta" entries are added, so
     * user entries survive "--rm-meta"; duplicate removal runs after additions, so added keys are
     * checked too.
     */
    CCFMeta meta(Iterable<CCFMetaItem> inherited) {
        CCFMeta meta = new CCFMeta();
        if (!rmMeta) {
            meta.adds(inherited);
        }
        if (metas != null) {
            // Entries are added in the iteration order of the parsed map.
            for (String key : metas.keySet()) {
                meta.add(CCFMetaItem.of(key, metas.get(key)));
            }
        }
        if (rmDuplicateMeta) {
            meta.dropDuplicates();
        }
        return meta;
    }

    /**
     * The output file with the archive options and the meta.
     */
    CCFOutputOption output(File file, Iterable<CCFMetaItem> inherited) throws IOException {
        // The archive options are passed as a callback, which the output option applies to its
        // file configuration.
        return new CCFOutputOption(file).configureFileOptions(this::configure).addMeta(meta(inherited));
    }

    /**
     * The "--field <group@name> [type] [rule]" entries of edit and sort: any use of "--field" drops
     * all default fields first. Without a rule the value of the read field of that name is
     * copied (and converted to the new type); with a rule the compiled value is stored.
     *
     * @param fields     the output fields, filled here
     * @param computed   the rules of computed fields, filled here
     */
    static void addFields(IReaderOption<?> readerOption, List<Map<String, String>> entries, FieldGroupMetas fields, Map<FieldMeta, Function<IRecord, Object>> computed) {
        // With no --field at all, every read field is kept unchanged and nothing is computed.
        if (entries == null) {
            fields.addFields(readerOption);
            return;
        }
        for (Map<String, String> field : entries) {
            String name = field.get("name");
            String typeName = field.get("type");
            String rule = field.get("rule");
            // With one or two values the name must already be a read field, since there is no
            // rule to compute its value.
            if (rule.isEmpty()) {
                // The name is looked up among the read fields, so a field that --read-field
                // excluded counts as missing.
                if (readerOption.containsField(name)) {
                    if (typeName.isEmpty()) {
                        // without type
                        fields.addField(readerOption.getField(name));
                    } else {
                        // without rules: a retyped field keeps the source field's full name, so
                        // values are read from the source and stored under the new type.
                        fields.addField(FieldMeta.of(readerOption.getField(name).fullName(), fieldType(typeName)));
                    }
                } else {
                    // missing type or rules
                    throw new ParameterException("Missing value description for field '" + name + "'");
                }
            } else {
                // With three values the field may be new; its type must be known because the
                // computed value is stored as that type.
                FieldMeta fieldMeta = FieldMeta.of(name, fieldType(typeName.isEmpty() ? "string" : typeName));
                fields.addField(fieldMeta);
                // The rule is compiled once here and then evaluated against each input record.
                computed.put(fieldMeta, JavaCompiler.eval(rule, JavaCompiler.Param.of("record", IRecord.class), Object.class));
            }
        }
    }

    /**
     * An unknown type name is reported as a parameter error that lists every valid type.
     */
    private static IFieldType fieldType(String name) {
        try {
            return IFieldType.get(name);
        } catch (IllegalArgumentException e) {
            throw new ParameterException("Unknown field type: " + name + ". The field type must be one of the following: " + Arrays.toString(FieldType.values()));
        }
    }

    /**
     * Copies the fields of the same full name and writes the computed ones.
     */
    static ILiteConverter<BoxRecord, BoxRecord> converter(FieldGroupMetas fields, Map<FieldMeta, Function<IRecord, Object>> computed) {
        // The copier fills the output fields from input fields with the same full name.
        BoxRecord2BoxRecord copier = new BoxRecord2BoxRecord(fields);
        return input -> {
            BoxRecord output = copier.converter(input);
            // Computed values are set after the copy, so a computed field overwrites a copied
            // field of the same name. They are set in the iteration order of the given map.
            for (Map.Entry<FieldMeta, Function<IRecord, Object>> entry : computed.entrySet()) {
                output.set(entry.getKey(), entry.getValue().apply(input));
            }
            return output;
        };
    }

    static void report(Logger logger, File output, long startTime) throws IOException {
        long endTime = System.currentTimeMillis();
        // The output file is reopened, so the count is what was actually written.
        CCFTable table = new CCFTable(output);
        // The plural "s" is added only above 1, so 0 records prints "record".
        logger.info("{} record{} have been processed", table.numOfRecords(), table.numOfRecords() > 1 ? "s" : "");
        // The elapsed milliseconds are divided by 1000f, e.g. 2500 ms is logged as 2.5 s.
        logger.info("Total Processing time: {} s; CCF size: {}", (endTime - startTime) / 1000f, table.getFile().formatLength(null));
    }
}
