package edu.ixlaza.pmglab.kggsum.command.converter;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;

/**
 * Estimation of the heritability explained by each gene (EHE) with the conditional gene-based
 * association.
 */
public class EHEOptions {
    /**
     * The number of top selectively scored genes whose heritability is summed per condition.
     */
    public int calcTopSelectGeneNum;

    /**
     * The code is only the top gene number, so two --ehe options with the same topGeneNum give the
     * same code.
     */
    public String uniqueCode() {
        return String.valueOf(calcTopSelectGeneNum);
    }

    public static class Converter implements IDynamicConverter<EHEOptions> {
        @Override
        public EHEOptions convert(String name, Map<String, String> options) {
            EHEOptions option = new EHEOptions();
            try {
                // Any integer, zero or negative too, is accepted here. An empty or non-integer
                // value ends in a ParameterException naming the option.
                option.calcTopSelectGeneNum = Integer.parseInt(options.get("topGeneNum"));
            } catch (NumberFormatException e) {
                throw new ParameterException("Invalid parameter \"" + name + "\": topGeneNum should be an integer");
            }
            return option;
        }
    }
}
