/*
 * Runs one of the toolkit programs chosen by a mode word and a program word. The static block
 * fills two maps, keyed by mode and then by program word: one holds the program, the other its
 * usage text. main picks the mode, looks up the program by the next word, and calls it with the
 * arguments from that word on. When no program matches, it logs the list of programs for that mode
 * instead.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.gbc.command.ConcatCLI;
import edu.ixlaza.pmglab.gtb.command.database.MakeDatabaseCommandProgram;
import edu.ixlaza.pmglab.gtb.command.program.CollectProgram;
import edu.ixlaza.pmglab.gtb.command.program.GTBSortCommandProgram;
import edu.ixlaza.pmglab.gtb.command.program.GUIProgram;
import edu.ixlaza.pmglab.gtb.command.program.LDCalculatorProgram;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry of the toolkit programs: {@code <ccf/gbc> <program> [options]}. The word after the mode
 * names the program, which gets the arguments from its own word on. Under {@code ccf} run the
 * commands on CCF files, under {@code gbc} the programs on GTB files.
 */
public enum CCFEntry {
    INSTANCE;

    private final static Logger LOGGER = LoggerFactory.getLogger(CCFEntry.class);

    /**
     * The signature of the programs' static main methods, so that each program can be registered
     * as a method reference.
     */
    @FunctionalInterface
    private interface Program {
        void main(String[] args) throws IOException;
    }

    /**
     * Maps mode to program word to program; LinkedHashMap keeps registration order, which is the
     * order the usage list is printed in.
     */
    private final static Map<String, Map<String, Program>> PROGRAMS = new LinkedHashMap<>();
    private final static Map<String, Map<String, String>> DESCRIPTIONS = new LinkedHashMap<>();

    static {
        // Each mode has its own inner map, so gui, sort and concat name different programs under
        // ccf and under gbc.
        register("ccf", "show", CCFShowProgram::main, "Display summary of the *.ccf file(s).");
        register("ccf", "gui", CCFGuiProgram::main, "Display the *.ccf file in the visualization software window.");
        register("ccf", "concat", CCFConnectorProgram::main, "Concatenate multiple *.ccf files into a single *.ccf file by appending rows vertically.");
        register("ccf", "edit", CCFEditorProgram::main, "Edit *.ccf file and export as Chunked Columnar Format (including subset, filter, etc.).");
        register("ccf", "sort", CCFSorterProgram::main, "Sort the records in a *.ccf file by specified fields using the Rough-Refined Bucket Sort Algorithm.");
        register("ccf", "ccf2tsv", Ccf2TsvProgram::main, "Convert records from Chunked Columnar Format (CCF) to Tab-Separated Values (TSV) format or BGZIP-compressed TSV format.");
        register("ccf", "ti-index", TaggedIntervalIndexProgram::main, "Construct a tag-level index tree for tagged-interval-ordered Chunked Columnar Format (*.ccf) file.");
        register("ccf", "ti-merge", TaggedIntervalMergeProgram::main, "Merge the value fields of multiple tagged-interval files and generate a new file with non-overlapping intervals.");
        register("gbc", "collect", CollectProgram::main, "Collect the variant sites and individuals of GTB/VCF/PLINK files into a blank GTB file.");
        register("gbc", "sort", GTBSortCommandProgram::main, "Sort the variants in *.gtb by coordinate fields (CHROM, POS).");
        register("gbc", "gui", GUIProgram::main, "Display the *.gtb file in the visualization software window.");
        register("gbc", "ld", LDCalculatorProgram::main, "Calculate pairwise the linkage disequilibrium or genotypic correlation.");
        register("gbc", "make-database", MakeDatabaseCommandProgram::main, "Convert database resources into GTB format for high-performance genomic annotation.");
        register("gbc", "concat", ConcatCLI::main, "Concatenate multiple *.gtb into a single *.gtb. Concatenate means adding variants to *.gtb (e.g., re-combining split chromosomes).");
    }

    private static void register(String mode, String word, Program program, String description) {
        // computeIfAbsent creates a mode's inner map on first use; put replaces any program
        // already registered under the same mode and word.
        PROGRAMS.computeIfAbsent(mode, key -> new LinkedHashMap<>()).put(word, program);
        DESCRIPTIONS.computeIfAbsent(mode, key -> new LinkedHashMap<>()).put(word, description);
    }

    /**
     * @param args the arguments of the mode, starting with the mode word ("ccf" or "gbc") or with the
     *             program word
     */
    public static void main(String[] args) throws IOException {
        // Example: {"gbc", "ld", "-h"} gives start 1 and mode "gbc"; {"sort", "-t", "4"} gives
        // start 0, and the mode falls back to "ccf".
        int start = args.length > 0 && (args[0].equals("ccf") || args[0].equals("gbc")) ? 1 : 0;
        String mode = start == 1 ? args[0] : "ccf";

        // PROGRAMS.get(mode) is never null, since both possible modes are registered. With no word
        // after the mode, program stays null and the usage is printed.
        Program program = args.length > start ? PROGRAMS.get(mode).get(args[start]) : null;
        if (program == null) {
            StringBuilder usage = new StringBuilder();
            // A missing word, "--help" or "-h" prints the usage and returns normally; any other
            // word that matches no program counts as unknown.
            boolean unknown = args.length > start && !args[start].equals("--help") && !args[start].equals("-h");
            if (unknown) {
                usage.append("Unknown program: ").append(args[start]).append('\n');
            }
            usage.append("Usage: java -jar kgga.jar ").append(mode).append(" <program> [options]\n");
            usage.append("Programs:\n");
            for (Map.Entry<String, String> entry : DESCRIPTIONS.get(mode).entrySet()) {
                // Pads each word to 15 characters so that the descriptions line up in one column.
                usage.append(String.format("  %-15s %s%n", entry.getKey(), entry.getValue()));
            }
            usage.append("Run '").append(mode).append(" <program>' to show the options of a program.");
            LOGGER.info("\n{}", usage);
            // an unknown word ends the run with an error (exit code 1 from the start)
            if (unknown) {
                throw new ParameterException("Unknown program: " + args[start]);
            }
            return;
        }

        // The program word stays as the first element: for {"gbc", "ld", "-h"}, the LD program
        // gets {"ld", "-h"}.
        String[] programArgs = new String[args.length - start];
        System.arraycopy(args, start, programArgs, 0, programArgs.length);
        program.main(programArgs);
    }
}
