/*
 * Entry point of the summary-statistics tool: main sets up console logging and runs execute.
 * execute parses the arguments, registers the resource directories and hands the arguments of the
 * chosen mode to its program. Clumping and pruning each end the run, while Mendelian randomization
 * and gene association may both run in one call, in that order. GlobalTaskTracker and
 * globalGroupNameManger are static state shared by the programs. The group-name manager is emptied
 * at the start of every execute, so names from an earlier run do not carry into the next.
 */
package edu.ixlaza.pmglab.kggsum.command;

import ch.qos.logback.classic.Level;

import edu.ixlaza.pmglab.LogBackOptions;
import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.EntryOption;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.kgga.command.setting.GwasSumFileOption;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.kggsum.command.executor.GeneAssociationProgram;
import edu.ixlaza.pmglab.kggsum.command.executor.LDClumpingProgram;
import edu.ixlaza.pmglab.kggsum.command.executor.LDPruningProgram;
import edu.ixlaza.pmglab.kggsum.command.executor.MendelianRandomizationProgram;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start of KGGSum, the analysis of GWAS summary statistics with the LD of a reference panel.
 */
@Parser(
        usage = "java -cp kgga.jar edu.ixlaza.pmglab.kggsum.command.SetupApplication <mode> [options]",
        usage_item = {
                @UsageItem(key = "Version", value = "KGGSum")
        },
        delegation = {
                Channel.class,

                LogBackOptions.class
        }
)
public class SetupApplication extends ICommandProgram {
    // Each mode field stays null unless its mode is given; execute picks the mode by checking
    // which field is non-null.
    @EntryOption("clump")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "clump -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]"),
            description = "Clump the variants of GWAS summary files by the p-values of an index trait and the LD of reference genotypes."
    )
    String[] clump;

    @EntryOption("prune")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "prune -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]"),
            description = "Prune the variants of GWAS summary files by the LD of reference genotypes."
    )
    String[] prune;

    @EntryOption("gene-assoc")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "gene-assoc -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]"),
            description = "Test genes for association by the p-values of GWAS summary files and the LD of reference genotypes."
    )
    String[] geneAssoc;

    @EntryOption("mr")
    @OptionUsage(
            item = @UsageItem(key = "Format", value = "mr -i <reference vcf> --sum-file file=<exposure gwas> --sum-file file=<outcome gwas> --pcmr causalPair=1t2 -o <output> [options]"),
            description = "Estimate causal effects between the traits of GWAS summary files by Mendelian randomization."
    )
    String[] mr;

    public final static Logger GlobalLogger = LoggerFactory.getLogger("KGGSum");

    // Built in a static block because the constructor throws IOException. A failure becomes a
    // RuntimeException, which fails the class's initialization and so breaks any use of
    // SetupApplication.
    public final static TaskTracker GlobalTaskTracker;

    static {
        try {
            GlobalTaskTracker = new TaskTracker();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The names of the field groups that the GWAS summary files of a run get, by the index of
     * each file among the --sum-file options.
     */
    public final static GroupNameManager globalGroupNameManger = new GroupNameManager();

    public static void main(String[] args) {
        LogBackOptions.reset();

        // The two filters split the levels, so each message goes to exactly one appender. INFO
        // prints without its level; every other level prints with it.
        LogBackOptions.addConsoleAppender(
                "%red(%date{yyyy-MM-dd HH:mm:ss}) %cyan(%msg%n)",
                (level) -> level.toInt() == Level.INFO.toInt()
        );

        LogBackOptions.addConsoleAppender(
                "%highlight(%-5level) %red(%date{yyyy-MM-dd HH:mm:ss}) %cyan(%msg%n)",
                (level) -> level.toInt() != Level.INFO.toInt()
        );

        // Catching Error as well lets out-of-memory and similar failures be logged before the exit
        // with status 1. The stack trace is printed only at debug level.
        try {
            execute(args);
        } catch (Exception | Error e) {
            if (GlobalLogger.isDebugEnabled()) {
                GlobalLogger.debug("{}", e.getMessage(), e);
            } else {
                GlobalLogger.error("{}", e.getMessage());
            }
            System.exit(1);
        }
    }

    public static void execute(String... args) throws Exception {
        SetupApplication application = new SetupApplication();

        CommandOptions options = application.parse(args);

        // Resource channels are registered next to the jar that holds RuntimeProperty and under
        // the working directory. toURI may throw URISyntaxException, which the throws clause
        // covers.
        Channel.addChannel(new File(RuntimeProperty.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile() + "/resources");
        Channel.addChannel(new File(RuntimeProperty.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile() + "/resources/liftover");
        Channel.addChannel("./resources");
        Channel.addChannel("./resources/liftover");

        // Help is printed only after the channels are set up, and before any state is cleared or
        // any mode runs.
        if (options.isHelp()) {
            GlobalLogger.info("\n{}", options.usage());
            return;
        }

        // Lets AWT classes be used on machines without a display.
        System.setProperty("java.awt.headless", "true");
        globalGroupNameManger.clear();

        // clump and prune return at once, so a later mode given in the same call is ignored. mr
        // has no return, so gene-assoc still runs after it.
        if (application.clump != null) {
            LDClumpingProgram.execute(application.clump);
            return;
        }

        if (application.prune != null) {
            LDPruningProgram.execute(application.prune);
            return;
        }

        if (application.mr != null) {
            MendelianRandomizationProgram.execute(application.mr);
        }

        if (application.geneAssoc != null) {
            GeneAssociationProgram.execute(application.geneAssoc);
        }
    }

    /**
     * Gives each GWAS summary file the names of its field groups: the file name for a TSV or VCF
     * file, the field groups of a GTB file (less the SOURCE, GTY_SUM and GeneFeature groups).
     */
    public static class GroupNameManager {
        /**
         * Row i holds the names of the summary file at index i; rows for indexes that never
         * registered stay empty.
         */
        final List<List<String>> sumFileGroupNames = new List<>();

        /**
         * Registers the group names of the active input file of a summary file option.
         *
         * @return row 1 holds the names given to the file; row 0 the same names, with null where
         * a name is already held by another summary file
         */
        public synchronized String[][] addSumFileGroupName(int sumFileIndex, GwasSumFileOption gwasSumFileOption) throws IOException {
            List<String> names = new List<>();
            if (gwasSumFileOption.type == InputType.GTB) {
                // These groups of a GTB file are not treated as summary-statistics groups and get
                // no name.
                Set<String> conservedGroupNames = new HashSet<>(Arrays.asList("SOURCE", "GTY_SUM", "GeneFeature"));
                new GTBManager(gwasSumFileOption.tmpActiveInputFile).getAllFieldGroupNames().forEach(name -> {
                    if (!conservedGroupNames.contains(name)) {
                        names.add(name);
                    }
                });
            } else {
                names.add(gwasSumFileOption.tmpActiveInputFile.getName());
            }

            // Pads with empty rows so files can register in any order, for example index 3 before
            // index 0.
            while (sumFileGroupNames.size() <= sumFileIndex) {
                sumFileGroupNames.add(new List<>());
            }

            // Both rows have one slot per name, so a GTB file with only the excluded groups gets
            // two empty rows.
            String[][] groupNames = new String[2][names.size()];
            for (int i = 0; i < names.size(); i++) {
                String name = names.fastGet(i);
                groupNames[1][i] = name;
                boolean heldByOther = false;
                // Checks every other file's row. If file 0 registered a name first and file 2
                // registers it later, file 2's row 0 gets null while file 0's earlier result is
                // unchanged. A file re-registering its own name is not marked, since its own row
                // is skipped.
                for (int j = 0; j < sumFileGroupNames.size(); j++) {
                    if (j != sumFileIndex && sumFileGroupNames.fastGet(j).contains(name)) {
                        heldByOther = true;
                    }
                }
                groupNames[0][i] = heldByOther ? null : name;
                // Keeps each name once per file, so registering the same file twice leaves its row
                // as it was.
                if (!sumFileGroupNames.fastGet(sumFileIndex).contains(name)) {
                    sumFileGroupNames.fastGet(sumFileIndex).add(name);
                }
            }
            return groupNames;
        }

        @SuppressWarnings("unchecked")
        public synchronized List<String>[] getAllSumFileGroupNames() {
            // Element i is the row of summary file i, including the empty padding rows.
            return sumFileGroupNames.toArray(new List[0]);
        }

        synchronized void clear() {
            sumFileGroupNames.clear();
        }
    }
}
