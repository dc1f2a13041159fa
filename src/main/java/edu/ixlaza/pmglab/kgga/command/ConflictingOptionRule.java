/*
 * Combines three option rules into one filter that the command parser can ask about each option.
 * An option passes only if every rule accepts it. Two rules inspect the input files given with
 * "-i": a MAF input relates to "--hwe-control", and a VCF input relates to the genotype and
 * sequence quality options. The third rule relates the gene-model options to
 * "--disable-gene-feature" having been passed. Each rule is built by IParsingSummary from a
 * predicate over the parsed options and the names it governs.
 */
package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IObjectObjectFilter;
import edu.ixlaza.pmglab.commandParser.CommandOption;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.usage.summary.IParsingSummary;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.io.InputType;

public enum ConflictingOptionRule implements IObjectObjectFilter<CommandOptions, CommandOption<?>> {
    INSTANCE;

    /**
     * Rules in the order they are added; filter() asks them in this order and stops at the first
     * one that rejects.
     */
    private final List<IObjectObjectFilter<CommandOptions, CommandOption<?>>> filters = new List<>();

    ConflictingOptionRule() {
        filters.add(
                IParsingSummary
                        .disableIf(
                                options -> {
                                    // Checking contains first means value("-i") is never read when
                                    // "-i" is absent; the predicate then simply yields false.
                                    if (options.contains("-i")) {
                                        List<VariantFileMeta> inputs = options.value("-i");
                                        for (VariantFileMeta input : inputs) {
                                            // True as soon as any input is MAF; an empty input
                                            // list gives false.
                                            if (input.type == InputType.MAF) {
                                                return true;
                                            }
                                        }
                                    }
                                    return false;
                                },
                                "--hwe-control")
        );

        filters.add(
                IParsingSummary
                        .enableIf(
                                options -> {
                                    if (options.contains("-i")) {
                                        List<VariantFileMeta> inputs = options.value("-i");
                                        for (VariantFileMeta input : inputs) {
                                            // Checked independently of the MAF rule, so a run that
                                            // mixes MAF and VCF inputs makes both predicates true.
                                            if (input.type == InputType.VCF) {
                                                return true;
                                            }
                                        }
                                    }
                                    return false;
                                },
                                "--gty-gq", "--gty-dp", "--gty-pl", "--gty-ad-hom-ref", "--gty-ad-hom-alt", "--gty-ad-het", "--gty-qc",
                                "--seq-qual", "--seq-fs", "--seq-mq", "--seq-info")
        );

        // Both contains and passed must hold, so the predicate is false whenever the flag was not
        // given on this command line.
        filters.add(
                IParsingSummary
                        .disableIf(
                                options -> options.contains("--disable-gene-feature") && options.passed("--disable-gene-feature"),
                                "--gene-model-database", "--gene-feature-included", "--splicing-distance", "--upstream-distance", "--downstream-distance")
        );
    }

    @Override
    public boolean filter(CommandOptions options, CommandOption<?> option) {
        // Logical AND over the rules: one rejection rejects the option, and with no rules every
        // option would pass.
        for (IObjectObjectFilter<CommandOptions, CommandOption<?>> filter : this.filters) {
            if (!filter.filter(options, option)) {
                return false;
            }
        }

        return true;
    }
}
