package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.viewer.CCFViewer;
import edu.ixlaza.pmglab.ccf.viewer.CCFViewerReader;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.unifyIO.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that opens one CCF file in the viewer window.
 */
@Synopsis(usage = "gui < file> [options]",
        api = CCFViewer.class,
        about = "Display the *.ccf file in the visualization software window."
)
@OptionGroup(items = @Option(names = {"gui", ""}, hidden = true, type = Path.class, arity = 1, required = true))
class CCFGuiProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFGuiProgram.class);
    // Options such as "--field", "--index-range", "--page-size" and "--compat-mode" are declared
    // on CCFViewer, which is handed to the parser here.
    private static final CommandParser parser = new CommandParser(CCFGuiProgram.class, CCFViewer.class);

    private CCFGuiProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        ReaderOption readerOption = ReaderOption.of(options.value("gui"));
        if (options.passed("--field")) {
            readerOption.clearFields();
            readerOption.addFields((String[]) options.value("--field"));
        }
        CCFReader reader = new CCFReader(readerOption);
        // Without "--index-range" the reader is not limited, so the whole file is available to the
        // viewer.
        if (options.passed("--index-range")) {
            reader.limit(((Interval) options.value("--index-range")));
        }
        new CCFViewer(new CCFViewerReader(reader), (Integer) options.value("--page-size"), options.passed("--compat-mode"));
    }
}
