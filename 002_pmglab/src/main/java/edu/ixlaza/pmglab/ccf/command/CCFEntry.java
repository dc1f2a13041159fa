package edu.ixlaza.pmglab.ccf.command;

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
 * names the program, which gets the arguments from its own word on.
 */
public enum CCFEntry {
    INSTANCE;

    private final static Logger LOGGER = LoggerFactory.getLogger(CCFEntry.class);

    @FunctionalInterface
    private interface Program {
        void main(String[] args) throws IOException;
    }

    private final static Map<String, Program> PROGRAMS = new LinkedHashMap<>();
    private final static Map<String, String> DESCRIPTIONS = new LinkedHashMap<>();

    static {
        register("collect", CollectProgram::main, "Collect the variant sites and individuals of GTB/VCF/PLINK files into a blank GTB file.");
        register("sort", GTBSortCommandProgram::main, "Sort the variants in *.gtb by coordinate fields (CHROM, POS).");
        register("gui", GUIProgram::main, "Display the *.gtb file in the visualization software window.");
        register("ld", LDCalculatorProgram::main, "Calculate pairwise the linkage disequilibrium or genotypic correlation.");
        register("make-database", MakeDatabaseCommandProgram::main, "Convert database resources into GTB format for high-performance genomic annotation.");
    }

    private static void register(String word, Program program, String description) {
        PROGRAMS.put(word, program);
        DESCRIPTIONS.put(word, description);
    }

    /**
     * @param args the arguments of the mode, starting with the mode word ("ccf" or "gbc") or with the
     *             program word
     */
    public static void main(String[] args) throws IOException {
        int start = args.length > 0 && (args[0].equals("ccf") || args[0].equals("gbc")) ? 1 : 0;
        String mode = start == 1 ? args[0] : "ccf";

        Program program = args.length > start ? PROGRAMS.get(args[start]) : null;
        if (program == null) {
            StringBuilder usage = new StringBuilder();
            if (args.length > start && !args[start].equals("--help") && !args[start].equals("-h")) {
                usage.append("Unknown program: ").append(args[start]).append('\n');
            }
            usage.append("Usage: java -jar kgga.jar ").append(mode).append(" <program> [options]\n");
            usage.append("Programs:\n");
            for (Map.Entry<String, String> entry : DESCRIPTIONS.entrySet()) {
                usage.append(String.format("  %-15s %s%n", entry.getKey(), entry.getValue()));
            }
            usage.append("Run '").append(mode).append(" <program>' to show the options of a program.");
            LOGGER.info("\n{}", usage);
            return;
        }

        String[] programArgs = new String[args.length - start];
        System.arraycopy(args, start, programArgs, 0, programArgs.length);
        program.main(programArgs);
    }
}
