/*
 * Command-line entry point. main sets up console logging, prints a banner and calls execute, which
 * parses the arguments and hands the rest of them to the program for the chosen mode. Each mode
 * has a String[] field; it is filled by the parser and stays null when that mode was not chosen.
 * execute first registers the resource folders, then handles help, update, ccf and gbc, then
 * switches AWT to headless and tries the analysis modes in a fixed order. Any exception or error
 * that reaches main is logged and ends the process with status 1. The update mode replaces the
 * local kgga.jar with a downloaded copy.
 */
package edu.ixlaza.pmglab.kgga.command;

import ch.qos.logback.classic.Level;

import edu.ixlaza.pmglab.LogBackOptions;
import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.command.CCFEntry;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.EntryOption;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.executor.MAFAnnotationProgram;
import edu.ixlaza.pmglab.kgga.command.executor.PhenoPredictionProgram;
import edu.ixlaza.pmglab.kgga.command.executor.PrioritizationProgram;
import edu.ixlaza.pmglab.kgga.command.executor.SimulationProgram;
import edu.ixlaza.pmglab.kgga.command.executor.VariantAnnotationProgram;
import edu.ixlaza.pmglab.kgga.command.executor.VariantCleanProgram;
import edu.ixlaza.pmglab.kgga.command.executor.VariantPruneProgram;
import edu.ixlaza.pmglab.pyserve.GlobalPythonInterpreter;
import edu.ixlaza.pmglab.utils.Downloader;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage header and extra option classes for the parser; the usage texts listed here are shown when
 * help is requested.
 */
@Parser(
        usage = "java -jar kgga.jar <mode> [options]",
        usage_item = {
                @UsageItem(key = "Author", value = "(C) 2022 Example Author, dev@mail.example"),
                @UsageItem(key = "About", value = "For documentation, citation & bug-report instructions: http://tool-site.example/kgga/"),
                @UsageItem(key = "Version", value = "KGGA (last edited on 2025/06/03)")
        },
        delegation = {
                Channel.class,

                LogBackOptions.class,

                GlobalPythonInterpreter.class
        }
)
public class SetupApplication extends ICommandProgram {
    // When non-null after parsing, execute passes these arguments to VariantCleanProgram and
    // returns.
    @EntryOption("clean")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "clean -i <input> -input <input> ... -o <output> [options]"),
            description = "Generate cleaned genotypes and variants according to quality control and other criteria for further analysis."
    )
    String[] clean;

    // When non-null, these arguments go to VariantAnnotationProgram.
    @EntryOption("annotate")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "annotate -i <input> -input <input> ... -o <output> [options]"),
            description = "Annotate variants/genes by searching various genomic annotation database and literature evidence."
    )
    String[] annotate;

    // When non-null, these arguments go to MAFAnnotationProgram.
    @EntryOption("annotate-maf")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "annotate-maf -i <input> -input <input> ... -o <output> [options]"),
            description = "Annotate variants/genes by searching various genomic annotation database and literature evidence."
    )
    String[] annotateMaf;

    // When non-null, these arguments go to VariantPruneProgram.
    @EntryOption("prune")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "prune -i <input> -input <input> ... -o <output> [options]"),
            description = "prune variants according to p-value, LD and annotation."
    )
    String[] prune;

    // When non-null, these arguments go to PrioritizationProgram.
    @EntryOption("prioritize")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "prioritize -i <input> -input <input> ... -o <output> [options]"),
            description = "Prioritize variants or genes for based on allelic frequencies in reference populations."
    )
    String[] prioritize;


    // Hidden from the usage listing; when non-null, these arguments go to PhenoPredictionProgram.
    @EntryOption("predict")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "predict -i <input> -input <input> ... -o <output> [options]"),
            description = "Predict phenotypes according to genotypes.",
            hidden = true
    )
    String[] predict;


    // Hidden from the usage listing; when non-null, these arguments go to SimulationProgram.
    @EntryOption("simulate")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "predict -i <input> -input <input> ... -o <output> [options]"),
            description = "Simulate phenotypes according to genotypes.",
            hidden = true
    )
    String[] simulate;

    // Chosen through options.passed and forwarded unchanged to CCFEntry.main, before headless mode
    // is set.
    @EntryOption("ccf")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "ccf [options]"),
            description = ""
    )
    String[] ccf;

    // Forwarded to CCFEntry.main in the same way as ccf.
    @EntryOption("gbc")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "gbc [options]"),
            description = "Use the GBC package to manage data."
    )
    String[] gbc;

    // Selecting this mode makes execute call updatePackage, which replaces the local jar.
    @EntryOption("update")
    @OptionUsage(
            format = "update -o <output>",
            description = "Update KGGA software packages."
    )
    String[] update;

    // 获得Logger实例
    public final static Logger GlobalLogger = LoggerFactory.getLogger("KGGA");

    // 作业的log
    public final static TaskTracker GlobalTaskTracker;

    static {
        // A static initializer cannot throw a checked exception, so an IOException from
        // TaskTracker is wrapped and makes loading this class fail.
        try {
            GlobalTaskTracker = new TaskTracker();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // PVERSION and PDATE are written into the banner that main prints.
    public final static String PREL = "KGGA";
    public final static String PVERSION = "1.0";
    public final static String PDATE = "01/Oct/2025";

    public final static String TOOL_URL = "http://tool-site.example/kgga/";
    public final static String RESOURCE_URL = "https://resource-host.example/lab/resource/kgg/kgga/resources/";
    public final static String LOCAL_RESOURCE_FOLDER = "./resources";

    // Runs once per process and turns every failure into exit status 1 instead of a stack trace
    // from the JVM.
    public static void main(String[] args) {
        String headInfo = "@----------------------------------------------------------@" + "\n" +
                "|         KGGA         |     v" + PVERSION + "     |    " + PDATE + "     |" + "\n" +
                "|----------------------------------------------------------|" + "\n" +
                "|      (C) 2019        DevLab       dev@mail.example       |" + "\n" +
                "|----------------------------------------------------------|" + "\n" +
                "|            Project URL: https://tool-site.example/kgga   |" + "\n" +
                "@----------------------------------------------------------@";

        LogBackOptions.reset();

        // The two appenders have complementary level tests, so each event is printed by exactly
        // one of them: INFO lines appear without a level tag, and every other level gets a
        // highlighted tag.
        LogBackOptions.addConsoleAppender(
                "%red(%date{yyyy-MM-dd HH:mm:ss}) %cyan(%msg%n)",
                (level) -> level.toInt() == Level.INFO.toInt()
        );

        LogBackOptions.addConsoleAppender(
                "%highlight(%-5level) %red(%date{yyyy-MM-dd HH:mm:ss}) %cyan(%msg%n)",
                (level) -> level.toInt() != Level.INFO.toInt()
        );

        // ccf2tsv without -o writes its TSV to standard output, which then holds the TSV alone: no
        // banner and no beep (a headless beep writes a BEL character there)
        boolean tsvToStdout = args.length > 1 && args[0].equals("ccf") && args[1].equals("ccf2tsv")
                && !Arrays.asList(args).contains("-o") && !Arrays.asList(args).contains("--output");
        try {
            if (!tsvToStdout) {
                GlobalLogger.info("Start" + "\n" + headInfo);
            }

            execute(args);

            /* 成功运行提醒 */
            if (!tsvToStdout) {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (Exception | Error e) {
            // A stack trace is printed only when debug logging is on; otherwise the user sees just
            // the message.
            if (GlobalLogger.isDebugEnabled()) {
                GlobalLogger.debug("{}", e.getMessage(), e);
            } else {
                GlobalLogger.error("{}", e.getMessage());
            }
            System.exit(1);
        }
    }


    // Parsing runs before the resource folders are registered, so parse errors are raised before
    // any folder is touched.
    public static void execute(String... args) throws Exception {
        SetupApplication application = new SetupApplication();

        CommandOptions options = application.parse(args);

        // 增加一些默认的通道
        Channel.addChannel(new File(RuntimeProperty.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile() + "/resources");
        // The location of the code source is the jar or classes directory, and its parent is the
        // install folder. Resources and liftover files are looked up there as well as under the
        // current working directory.
        Channel.addChannel(new File(RuntimeProperty.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile() + "/resources/liftover");
        Channel.addChannel("./resources");
        Channel.addChannel("./resources/liftover");

        // Help prints the usage text and runs no mode at all.
        if (options.isHelp()) {
            GlobalLogger.info("\n{}", options.usage());
            return;
        }

        if (options.passed("update")) {
            updatePackage();
            return;
        }

        if (options.passed("ccf")) {
            CCFEntry.main(application.ccf);
            return;
        }

        if (options.passed("gbc")) {
            CCFEntry.main(application.gbc);
            return;
        }

        // Set before any analysis program runs, so AWT later works without a display; this
        // includes the beep in main, which then writes a BEL character to standard output.
        System.setProperty("java.awt.headless", "true");

        // A mode is selected when its field is non-null; the checks run in this fixed order.
        if (application.clean != null) {
            VariantCleanProgram.execute(application.clean);
            return;
        }

        if (application.annotate != null) {
            VariantAnnotationProgram.execute(application.annotate);
        }

        if (application.annotateMaf != null) {
            MAFAnnotationProgram.execute(application.annotateMaf);
            return;
        }

        if (application.prune != null) {
            VariantPruneProgram.execute(application.prune);
            return;
        }

        if (application.prioritize != null) {
            PrioritizationProgram.execute(application.prioritize);
            return;
        }

        if (application.predict != null) {
            PhenoPredictionProgram.execute(application.predict);
            return;
        }

        if (application.simulate != null) {
            SimulationProgram.execute(application.simulate);
            return;
        }
    }

    /**
     * Address of the newest jar; the system property kgga.update.url points it elsewhere.
     */
    static final String UPDATE_URL = System.getProperty("kgga.update.url", "https://tool-site.example/kgga/download/lib/latest/kgga.jar");

    // The jar sits next to this class's class path entry. If it exists, the user is asked to
    // confirm before the jar is replaced; if not, it is downloaded without asking and execute
    // returns normally.
    private static void updatePackage() throws IOException {
        File localFile = new File(RuntimeProperty.getClassPath(SetupApplication.class), "kgga.jar");

        if (localFile.exists()) {
            Downloader downloader = new Downloader(LiveFile.of(UPDATE_URL), localFile);
            // 本地与远端文件时间不同时询问是否更新
            if (downloader.compareTime() != 0) {
                System.out.println("Are you sure the update the current " + localFile.getCanonicalPath() + "? (yes/no)");
                Scanner scanner = new Scanner(System.in);
                // Any answer other than "yes" (in any case) leaves the jar untouched. If standard
                // input is closed, nextLine throws, and main reports the exception and exits with
                // status 1.
                String input = scanner.nextLine();

                if (input.equalsIgnoreCase("yes")) {
                    downloader.download();
                    System.out.println("The library of has been updated! Please re-initiate this application!");
                    // Exits at once after the jar is replaced, so the user must start the program
                    // again to use the new jar.
                    System.exit(0);
                }
            } else {
                System.out.println("The local file is already the latest version, so it does not need to be updated.");
            }
        } else {
            Downloader downloader = new Downloader(LiveFile.of(UPDATE_URL), localFile);
            downloader.download();
        }
    }
}
