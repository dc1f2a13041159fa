/*
 * Opens one CCF file in a graphical viewer window. main parses the options and builds a reader
 * option that starts with every field. When --field names are given, that option is narrowed to
 * them, and when --index-range is set, a CCFFilter limits the records. The reader option and the
 * filter, which may be null, go to a CCFViewerReader. A CCFViewer is then constructed with the
 * page size and compatibility flag, and main returns right after that.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.filter.CCFFilter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.viewer.CCFViewer;
import edu.ixlaza.pmglab.ccf.viewer.CCFViewerReader;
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
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(usage = "gui < file> [options]",
        usage_item = {@UsageItem(key = "API", value = "edu.ixlaza.pmglab.ccf.viewer.CCFViewer"),
                @UsageItem(key = "About", value = "Display the *.ccf file in the visualization software window.")}
)
class CCFGuiProgram extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFGuiProgram.class);

    // Single required file, taken from the word after "gui".
    @Option(names = "gui", type = FieldType.livefile, required = true)
    LiveFile input;

    // Options such as "--field", "--index-range", "--page-size" and "--compat-mode" were declared
    // on CCFViewer; they are the options of the GTB gui program.
    @Option(names = {"--field", "-f"}, type = FieldType.string, container = Container.LIST)
    @OptionUsage(format = "--field <field> <field> ...",
            description = {"Specify the fields to be read from the input file.", "If not specified, all fields will be read."})
    List<String> fields = null;

    // Null means no filter is built, so every record is viewable.
    @Option(names = {"--index-range", "-ir"}, type = FieldType.longInterval)
    @OptionUsage(format = "--index-range <min>~<max>",
            description = "Retrieve records within a specified range of record indices from 'min' (inclusive) to 'max' (exclusive).")
    LongInterval range = null;

    // Records per page, 100 unless given; the value is checked by Int_0_RangeValidator.
    @Option(names = {"--page-size", "-s"}, type = FieldType.varInt32, validator = Int_0_RangeValidator.class)
    @OptionUsage(description = "Set the number of records displayed per page.", format = "--page-size <int, >=10>")
    int pageSize = 100;

    // Declared with FieldType.NULL, so it acts as a switch; giving the option turns compatibility
    // mode on.
    @Option(names = {"--compat-mode", "-c"}, type = FieldType.NULL)
    @OptionUsage(description = "Display the graphical window in compatibility mode (use when the table layout is abnormal).")
    boolean compat = false;

    public static void main(String[] args) throws IOException {
        CCFGuiProgram program = new CCFGuiProgram();
        // A lone "gui" word becomes "--help", so the bare command prints its usage.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("gui") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // All fields are added first so that the default view shows every column.
        ReaderOption readerOption = new ReaderOption(program.input).addAllFields();
        if (program.fields != null) {
            // Clearing first makes --field replace the default field set instead of adding to it.
            readerOption.clearFields();
            readerOption.addFields(program.fields);
        }
        // Stays null without --index-range, and the null filter is passed on to the viewer reader
        // as is.
        CCFFilter filter = null;
        if (program.range != null) {
            filter = new CCFFilter(readerOption).limit(program.range);
        }
        // The viewer is created and not kept; main has no further work after this call.
        new CCFViewer(new CCFViewerReader(readerOption, filter), program.pageSize, program.compat);
    }
}
