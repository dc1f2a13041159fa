package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.Source;
import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFFormat;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.CCFConcat;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.BindOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.converter.container.ArrayConverter;
import edu.ixlaza.pmglab.commandParser.converter.container.SetConverter;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.usage.DefaultUsageStyle;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that appends the rows of several CCF files into one output file; options not declared
 * here come from the classes handed to the parser below.
 */
@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "concat <input> <input> ... [options]",
        api = CCFConcat.class,
        version = "stable-2 (last edited on 2024.03.10)",
        about = "Concatenate multiple *.ccf files into a single *.ccf file by appending rows vertically."
)
@OptionGroup.MultiGroups({
        @OptionGroup(name = "Options", items = {
                @Option(names = {"concat", ""}, type = Path.class, converter = ArrayConverter.class, splitter = EmptySplitter.class, hidden = true, required = true, arity = {1, -1}),
                @Option(names = "--output", from = Text2CcfProgram.class),
                @Option(names = "--threads", from = ThreadValidator.class),
        }),

        @OptionGroup(name = "Subset Selection Options", items = {
                @Option(names = {"--field", "-f"}, type = String.class, converter = SetConverter.class, splitter = EmptySplitter.class, arity = -1, format = "--field <field> <field> ...", description = "Specify the fields to be concatenated. If not specified, all fields will be concatenated."),
                @Option(names = "--filter", from = Ccf2TsvProgram.class),
        })
})
class CCFConnectorProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFConnectorProgram.class);
    // Besides this class, the parser collects options from ReaderOption, JavaCompiler, CCFFormat
    // and CCFMeta, which is where "--read-field", "--import", "--level" and the meta options read
    // in work() are declared.
    private static final CommandParser parser = new CommandParser(CCFConnectorProgram.class, ReaderOption.class, JavaCompiler.class,
            CCFFormat.class, CCFMeta.class);

    @BindOption("--import")
    private JavaCompiler compiler;
    @BindOption("--filter")
    private String[] filters;
    @BindOption("--add-meta")
    private Map<String, String> metas;
    private CCFConnectorProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        // When "--output" is absent the result goes to archive.ccf under the workspace path, so
        // two runs without it write to the same file.
        CCFConcat concat = CCFConcat
                .of(options.valueOrDefault("--output", Source.WORKSPACE_PATH.getSubFile("archive.ccf")))
                .setThreads(options.toInt("--threads"))
                .setCCFFormat(
                        new CCFFormat(
                                (Integer) options.value("--level"),
                                (Integer) options.value("--max-record-num"),
                                (Integer) options.value("--max-block-memory")
                        )
                )
                .silent(false);

        // Both branches load every input in the order given and register it before its fields and
        // meta are added, so the output keeps the input order.
        if (options.passed("--field")) {
            Set<String> fieldNames = (Set<String>) options.value("--field");
            CCFFieldGroupMetas fields = new CCFFieldGroupMetas();

            // Every input is loaded here, so a missing or unreadable file stops the command before
            // anything is written.
            for (Path inputPath : (Path[]) options.value("concat")) {
                CCFTable table = CCFTable.load(inputPath);

                ReaderOption option = ReaderOption.of(table);
                // "--read-field" replaces the default field list of every input with the same
                // names, so each input must contain all of them.
                if (options.passed("--read-field")) {
                    option.clearFields();
                    option.addFields((String[]) options.value("--read-field"));
                }
                concat.addTable(option);

                // 添加字段
                CCFFieldGroupMetas _fields = option.getFields().getFields(fieldNames);
                fields.addFields(_fields);

                // 添加CCF文件的meta信息
                concat.addMeta(option.getTable().getMeta());
            }
            // The merged field set is handed over once, after every input has added its part.
            concat.addFields(fields);
        } else {
            CCFFieldGroupMetas fields = new CCFFieldGroupMetas();
            for (Path inputPath : (Path[]) options.value("concat")) {
                CCFTable table = CCFTable.load(inputPath);

                ReaderOption option = ReaderOption.of(table);
                if (options.passed("--read-field")) {
                    option.clearFields();
                    option.addFields((String[]) options.value("--read-field"));
                }
                concat.addTable(option);

                // Without "--field", every read field of every input is merged into the output
                // field set.
                fields.addFields(option.getFields());
                concat.addMeta(option.getTable().getMeta());
            }
            concat.addFields(fields);
        }

        // Each filter is compiled as a Java expression over "record" that must yield a Boolean; a
        // filter that fails to compile throws here, before any output is written.
        if (filters != null) {
            for (String filter : filters) {
                concat.addRecordFilter(compiler.eval(filter, JavaCompiler.Param.of("record", IRecord.class), Boolean.class));
            }
        }

        // Meta is cleared after the input meta was collected and before user meta is added, so
        // "--rm-meta" removes only inherited entries.
        if (options.passed("--rm-meta")) {
            concat.clearMeta();
        }

        if (this.metas != null) {
            for (String key : this.metas.keySet()) {
                concat.addMeta(key, this.metas.get(key));
            }
        }

        // Duplicates are dropped last, so the check also covers entries added with "--add-meta".
        if (options.passed("--rm-duplicate-meta")) {
            concat.dropDuplicationMeta();
        }

        logger.info("\n{}", concat);

        long startTime = System.currentTimeMillis();
        CCFTable table = concat.submit();
        long endTime = System.currentTimeMillis();

        // The plural "s" is omitted only for zero or one record.
        logger.info("{} record{} have been processed", table.numOfRecords(), table.numOfRecords() > 1 ? "s" : "");
        // Elapsed milliseconds divided by 1000f give seconds, e.g. 2500 ms is logged as 2.5 s.
        logger.info("Total Processing time: {} s; CCF size: {}", (endTime - startTime) / 1000f,
                File.formatSize(table.getFileSize(), 3));
    }
}
