/*
 * Prints a summary of each listed CCF file by logging a CCFTable opened on it, one file after
 * another in argument order.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(usage = "show < file> < file> ...",
        usage_item = {@UsageItem(key = "API", value = "edu.ixlaza.pmglab.ccf.CCFTable"),
                @UsageItem(key = "About", value = "Display summary of the *.ccf file(s).")}
)
class CCFShowProgram extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFShowProgram.class);

    // Every word after "show" is an input, and at least one is required.
    @Option(names = "show", type = FieldType.livefile, container = Container.LIST, required = true)
    List<LiveFile> files;

    public static void main(String[] args) throws IOException {
        CCFShowProgram program = new CCFShowProgram();
        // A lone "show" word becomes "--help", so the bare command prints its usage.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("show") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // If opening a file throws, main exits with the exception and the later files are not
        // shown.
        for (LiveFile file : program.files) {
            // The CCFTable's string form is what gets logged as the summary.
            logger.info("{}", new CCFTable(file));
        }
    }
}
