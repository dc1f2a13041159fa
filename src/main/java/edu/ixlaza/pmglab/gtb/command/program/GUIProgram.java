/*
 * Opens a GTB file in a paged graphical table viewer. main parses the options and, if an index
 * range is given, builds a CCFFilter that limits reading to that range of variant indices. It then
 * wraps a GTBViewerReader, over either every field or only the fields named by --field, in a
 * CCFViewer together with the page size and the compatibility flag.
 */
package edu.ixlaza.pmglab.gtb.command.program;

import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.filter.CCFFilter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.viewer.CCFViewer;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.validator.range.Int_0_RangeValidator;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.viewer.GTBViewerReader;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>GUIProgram</code> class is used to display the GTB file in the visualization software.
 * <p>
 */
@Parser(usage = "gui < file> [options]", usage_item = @UsageItem(key = "About", value = "Display the *.gtb file in the visualization software window."))
public class GUIProgram extends ICommandProgram {
    private static final Logger LOGGER = LoggerFactory.getLogger(GUIProgram.class);

    @Option(names = "gui", type = FieldType.livefile, required = true)
    LiveFile input;

    /**
     * Null means no --field was given, which selects the branch that reads all fields.
     */
    @Option(names = {"--field", "-f"}, type = FieldType.string, container = Container.LIST)
    @OptionUsage(
            description = {
                    "Specify the fields to be read from the input file.",
                    "If not specified, all fields will be read."},
            format = "--field <field> <field> ...")
    List<String> fields = null;

    /**
     * Null leaves the filter null, so the whole file is read. For example, 0~100 covers indices 0
     * through 99, since max is exclusive.
     */
    @Option(names = {"--index-range", "-ir"}, type = FieldType.longInterval)
    @OptionUsage(format = "--index-range <min>~<max>",
            description = "Retrieve variants within a specified range of variant indices from 'min' (inclusive) to 'max' (exclusive).")
    LongInterval range = null;

    @Option(names = {"--page-size", "-s"}, type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(description = "Set the number of variants displayed per page.", format = "--page-size <int, >=10>")
    int pagesize = 100;

    @Option(names = {"--compat-mode", "-c"}, type = FieldType.NULL)
    @OptionUsage(description = "Display the graphical window in compatibility mode (use when the table layout is abnormal).")
    boolean compat = false;

    public static void main(String[] args) throws IOException {
        GUIProgram program = new GUIProgram();
        // A lone gui argument becomes --help, so the bare subcommand prints usage.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("gui") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            LOGGER.info("\n{}", options.usage());
            return;
        }

        GTBManager manager = new GTBManager(program.input);
        CCFFilter filter = null;
        // The filter is built over the manager's table, and limit restricts it to the parsed index
        // range.
        if (program.range != null) {
            filter = new CCFFilter(new ReaderOption(manager.getTable(), false)).limit(program.range);
        }

        // This branch uses the single-argument reader option with addAllFields. The other branch
        // uses the three-argument form and adds only the named fields.
        if (program.fields == null) {
            new CCFViewer(
                    new GTBViewerReader(
                            new GTBReaderOption(manager)
                                    .addAllFields(),
                            filter), program.pagesize, program.compat);
        } else {
            // Both branches pass the same filter, page size and compat flag, so the range and
            // display settings apply whichever fields are read.
            new CCFViewer(
                    new GTBViewerReader(
                            new GTBReaderOption(manager, true, false)
                                    .addFields(program.fields), filter),
                    program.pagesize, program.compat
            );
        }
    }
}
