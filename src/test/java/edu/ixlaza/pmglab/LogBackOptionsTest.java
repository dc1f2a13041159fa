/*
 * Checks that a file appender added through LogBackOptions writes only the events its level filter
 * accepts, in the given pattern, and stops receiving events once reset is called.
 */
package edu.ixlaza.pmglab;

import ch.qos.logback.classic.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

class LogBackOptionsTest {
    @TempDir
    Path dir;

    @Test
    void fileAppenderKeepsTheLevelsOfItsFilterUntilReset() throws Exception {
        Path log = dir.resolve("log/error.log");
        // Resetting first means no appender set up elsewhere can also write to this file.
        LogBackOptions.reset();
        LogBackOptions.addFileAppender(log.toString(), level -> level.equals(Level.ERROR), "%-5level %msg%n");

        Logger logger = LoggerFactory.getLogger("KGGA");
        logger.info("started");
        logger.error("failed");
        logger.debug("hidden");
        LogBackOptions.reset();
        logger.error("after reset");

        // Only the ERROR event logged before the second reset reaches the file; INFO and DEBUG
        // fail the filter.
        assertEquals("ERROR failed" + System.lineSeparator(), Files.readString(log));
    }
}
