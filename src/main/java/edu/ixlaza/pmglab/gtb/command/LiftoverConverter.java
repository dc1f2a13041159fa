package edu.ixlaza.pmglab.gtb.command;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;

import java.io.IOException;

/**
 * Converts a chain (a chain name such as hg19ToHg38, or a chain file path) to its
 * {@link LiftOver}; an empty value keeps the coordinates ({@link LiftOver#ITSELF}).
 */
public enum LiftoverConverter implements IConverter<LiftOver> {
    INSTANCE;

    @Override
    public LiftOver convert(String name, String... params) {
        // Null, missing or blank input keeps coordinates unchanged instead of failing.
        if (params == null || params.length == 0 || params[0] == null || params[0].trim().length() == 0) {
            return LiftOver.ITSELF;
        }

        // Exactly one value is accepted; extra values are joined with spaces in the message.
        if (params.length > 1) {
            throw new ParameterException(IConverter.getErrorString(name, String.join(" ", params), "a chain name or a chain file (1 positional argument required)"));
        }

        try {
            return LiftOver.of(params[0].trim());
        } catch (IOException e) {
            // The cause is kept so the original IO error stays visible.
            throw new ParameterException("Invalid parameter \"" + name + " " + params[0] + "\": " + e.getMessage(), e);
        }
    }
}
