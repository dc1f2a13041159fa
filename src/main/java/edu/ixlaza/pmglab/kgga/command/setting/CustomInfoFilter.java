/*
 * Builds a variant controller from the keyword, rule and default sub-options by compiling the rule
 * at runtime into a function of one INFO value. The function takes that value as Bytes, under the
 * name held in keyword. For each variant, filter reads the VCF INFO map stored as a variant
 * property and passes the entry for keyword to the compiled rule. When the rule throws, the RETAIN
 * or DISCARD default decides the answer.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.IVariantController;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.util.Map;
import java.util.function.Function;

/**
 * <pre>
 * The variant filter used to specify labels for variant.
 *
 * example:
 *      --custom-info-filter hwe_abnormal:HWE<0.01 DISCARD
 *                          ^    ^            ^
 *                  FILTER label name   filter event
 * </pre>
 */
public enum CustomInfoFilter implements IDynamicConverter<IVariantController> {
    INSTANCE;

    @Override
    public IVariantController convert(String name, Map<String, String> options) {
        String keyword = options.get("keyword");
        String rule = options.get("rule");

        boolean passed;

        if (options.get("default").equalsIgnoreCase("RETAIN")) {
            passed = true;
        } else if (options.get("default").equalsIgnoreCase("DISCARD")) {
            passed = false;
        } else {
            throw new ParameterException("Invalid parameter: \"" + name + "\" expects 'RETAIN' or 'DISCARD' for sub-option 'default'");
        }

        return new IVariantController() {
            // The only rule parameter is named by the keyword itself. For example, with keyword
            // HWE, the rule HWE<0.01 refers to the INFO value as HWE.
            final Function<Bytes, Boolean> filter = JavaCompiler.eval(
                    rule,
                    JavaCompiler.Param.of(keyword, Bytes.class),
                    JavaCompiler.Param.of(Boolean.class)
            );

            @Override
            public String getKeyWord() {
                return keyword;
            }

            @Override
            public boolean filter(Variant variant) {
                // The INFO map is read from the property "VCF::INFO" with an unchecked cast to a
                // map from field name to raw bytes.
                Map<String, Bytes> INFO = (Map<String, Bytes>) variant.getProperty("VCF::INFO");
                try {
                    // A variant with no INFO map always passes, whatever the default. If the map
                    // lacks the keyword, the rule receives null.
                    return INFO == null || filter.apply(INFO.get(keyword));
                } catch (Exception | Error e) {
                    // Failures inside the rule, of any Exception or Error type, yield true for
                    // RETAIN and false for DISCARD.
                    return passed;
                }
            }

            @Override
            public String toString() {
                return rule;
            }
        };
    }
}
