package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.unifyIO.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that logs a summary of each CCF file given.
 */
@Synopsis(usage = "show < file> < file> ...",
        api = CCFTable.class,
        about = "Display summary of the *.ccf file(s)."
)
@OptionGroup(items = @Option(names = {"show", ""}, hidden = true, type = Path[].class, arity = {1, -1}, required = true))
class CCFShowProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFShowProgram.class);

    private CCFShowProgram(String[] args) {
        // Unlike the other commands, this passes false to the superclass constructor.
        super(args, false);
    }

    @Override
    protected void work() throws Exception, Error {
        // Files are loaded one at a time, so a bad file stops the loop and the summaries of later
        // files are not logged.
        for (Path file : (Path[]) options.value("show")) {
            logger.info("{}", CCFTable.load(file));
        }
    }
}
