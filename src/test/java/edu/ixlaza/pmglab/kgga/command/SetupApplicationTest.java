/*
 * Runs SetupApplication.execute with a command line and checks either what it logs or what it
 * throws. For help output, a logback ListAppender is attached to one class's logger for a single
 * run, and the formatted messages are collected. For bad input, the ParameterException must name
 * the offending option or column: a --threads value that is not a number, or a phenotype column
 * missing from the PED header.
 */
package edu.ixlaza.pmglab.kgga.command;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import edu.ixlaza.pmglab.ccf.command.CCFEntry;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.kgga.command.executor.VariantAnnotationProgram;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SetupApplicationTest {
    @TempDir
    Path dir;

    /**
     * Returns every message logged by the logger of source while run executes, one per line. The
     * cast to logback's Logger holds only when logback backs SLF4J. The appender is detached in
     * finally, so it stops collecting even if run throws and later runs don't add to this list.
     */
    private static String logged(Class<?> source, Runnable run) {
        Logger logger = (Logger) LoggerFactory.getLogger(source);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            run.run();
        } finally {
            logger.detachAppender(appender);
        }
        StringBuilder sb = new StringBuilder();
        appender.list.forEach(event -> sb.append(event.getFormattedMessage()).append('\n'));
        return sb.toString();
    }

    /**
     * Wraps any checked exception in a RuntimeException so the call fits inside the Runnable
     * lambdas that logged takes.
     */
    private static void execute(String... args) {
        try {
            SetupApplication.execute(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void helpOfAModeAndOfTheToolkitListsTheirOptions() {
        String usage = logged(VariantAnnotationProgram.class, () -> execute("annotate", "--help"));
        assertTrue(usage.contains("--input") && usage.contains("--output") && usage.contains("--freq-database"), usage);

        // gbc with no program name is expected to log its list of programs through CCFEntry's
        // logger.
        String programs = logged(CCFEntry.class, () -> execute("gbc"));
        assertTrue(programs.contains("collect") && programs.contains("make-database"), programs);
    }

    @Test
    void aBadOptionValueStopsWithTheParsersMessage() throws Exception {
        ParameterException badNumber = assertThrows(ParameterException.class,
                () -> SetupApplication.execute("clean", "--threads", "many", "-o", dir.toString()));
        assertTrue(badNumber.getMessage().contains("--threads"), badNumber.getMessage());

        // The header names the sixth column Disease, so pheno=Height must be refused with a
        // message that names Height.
        Path ped = Files.writeString(dir.resolve("trait.ped"), "FID\tIID\tPID\tMID\tSEX\tDisease\nF1\tS1\t0\t0\t1\t2\n");
        ParameterException badColumn = assertThrows(ParameterException.class,
                () -> SetupApplication.execute("annotate", "--ped-file", ped.toString(), "pheno=Height", "-o", dir.toString()));
        assertTrue(badColumn.getMessage().contains("Height"), badColumn.getMessage());
    }
}
