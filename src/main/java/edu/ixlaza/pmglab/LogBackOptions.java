package edu.ixlaza.pmglab;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.function.Predicate;

import org.slf4j.LoggerFactory;

/**
 * Sets up the logback output of the program: which messages go to the console and to log files, and in which
 * layout.
 */
public final class LogBackOptions {
    /**
     * Static helpers only; there is nothing to instantiate.
     */
    private LogBackOptions() {
    }

    /**
     * Removes every appender and sets the level of the root logger to INFO.
     */
    public static void reset() {
        LoggerContext context = context();
        // context.reset() stops and detaches every appender and clears logger levels, so the root
        // level has to be set again here. Call this before adding appenders, or the earlier ones
        // keep printing too.
        context.reset();
        // Events below the root level never reach any appender, so a filter that accepts DEBUG
        // still gets nothing below INFO.
        context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
    }

    /**
     * Prints the messages whose level passes {@code filter} to the console.
     *
     * @param pattern the logback pattern of a message, e.g. {@code "%-5level %msg%n"}
     * @param filter  the levels to print
     */
    public static void addConsoleAppender(String pattern, Predicate<Level> filter) {
        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        // The name is only a label built from the pattern's hash; nothing in this class looks an
        // appender up by it.
        appender.setName("console-" + pattern.hashCode());
        attach(appender, pattern, filter);
    }

    /**
     * Appends the messages whose level passes {@code filter} to a file.
     *
     * @param file    the path of the log file; its folder is created if needed
     * @param filter  the levels to write
     * @param pattern the logback pattern of a message
     */
    public static void addFileAppender(String file, Predicate<Level> filter, String pattern) {
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setName("file-" + file);
        appender.setFile(file);
        // Append mode keeps the lines from earlier runs instead of truncating the file.
        appender.setAppend(true);
        attach(appender, pattern, filter);
    }

    private static void attach(OutputStreamAppender<ILoggingEvent> appender, String pattern, Predicate<Level> filter) {
        LoggerContext context = context();

        // The encoder gets the same context and is started before the appender starts, so its
        // pattern is parsed by the time the first event arrives.
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(pattern);
        encoder.start();

        appender.setContext(context);
        appender.setEncoder(encoder);
        // The decision is made on the level alone. DENY drops the event for this appender only, so
        // other appenders still receive it.
        appender.addFilter(new Filter<>() {
            @Override
            public FilterReply decide(ILoggingEvent event) {
                return filter.test(event.getLevel()) ? FilterReply.ACCEPT : FilterReply.DENY;
            }
        });
        appender.start();

        // Attached to the root logger, so every logger that inherits from root writes through it.
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }

    private static LoggerContext context() {
        // The cast holds only while logback is the SLF4J backend; any other backend makes it throw
        // ClassCastException.
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }
}
