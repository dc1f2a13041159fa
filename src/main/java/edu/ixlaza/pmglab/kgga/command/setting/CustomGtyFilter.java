/*
 * Turns the parsed sub-options keyword, rule and default into a genotype controller whose test is
 * the rule text compiled at runtime into a function of the keyword bytes and the genotype. The
 * default sub-option is checked first, so a bad value fails before any compilation. The compiled
 * rule is then called for each execute, and when it throws, the chosen default answer is returned
 * instead.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.IGenotypeController;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * <pre>
 * The Genotype filter used to specify labels for genotypes.
 *
 * example:
 *      --custom-gt-filter poorCallQuality:genotype=IScallQuality<0.3 RETAIN
 *                         ^                    ^           ^         ^
 *                 FILTER label   variable name       expression    default filter event
 * </pre>
 */
public enum CustomGtyFilter implements IDynamicConverter<IGenotypeController> {
    INSTANCE;

    @Override
    public IGenotypeController convert(String name, Map<String, String> options) {
        String keyword = options.get("keyword");
        String rule = options.get("rule");

        boolean passed;

        // The comparison ignores letter case, so "retain" and "Retain" both count as RETAIN, and
        // any other word is rejected below.
        if (options.get("default").equalsIgnoreCase("RETAIN")) {
            passed = true;
        } else if (options.get("default").equalsIgnoreCase("DISCARD")) {
            passed = false;
        } else {
            throw new ParameterException("Invalid parameter: \"" + name + "\" expects 'RETAIN' or 'DISCARD' for sub-option 'default'");
        }
        return new IGenotypeController() {
            // Compiled once, when the controller is built inside convert. The rule sees the bytes
            // under the name held in keyword, and the genotype under the name genotype. It must
            // yield a Boolean.
            final BiFunction<Bytes, Genotype, Boolean> filter = JavaCompiler.eval(
                    rule,
                    JavaCompiler.Param.of(keyword, Bytes.class),
                    JavaCompiler.Param.of("genotype", Genotype.class),
                    JavaCompiler.Param.of(Boolean.class));

            @Override
            public String getKeyWord() {
                return keyword;
            }

            @Override
            public boolean execute(Bytes keyword, Genotype genotype) {
                try {
                    // Here the parameter keyword shadows the captured label, so the bytes handed
                    // in by the caller, not the label text, reach the compiled rule.
                    return filter.apply(keyword, genotype);
                } catch (Exception | Error e) {
                    // Any Exception or Error from the rule becomes the default: true for RETAIN
                    // and false for DISCARD.
                    return passed;
                }
            }

            @Override
            public String toString() {
                // Returns the raw rule text, not the label.
                return rule;
            }
        };
    }
}
