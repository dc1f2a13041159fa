package edu.ixlaza.pmglab.kggsum.command.converter;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;
import java.util.Map;

/**
 * One --gene-score-file: a table of gene scores (expression, effects ...) in conditions such as
 * tissues, one gene a row, whose conditions are tested for enrichment of the associated genes.
 */
public class GeneScoreFileOption {
    /**
     * One entry per comma-separated path of file=, in the order given.
     */
    public List<LiveFile> inputFiles;
    /**
     * Scores are taken as absolute values.
     */
    public boolean noDirection;
    /**
     * A gene's score in a condition is its robust z-score across the conditions (specificity),
     * rather than the score itself.
     */
    public boolean calcSpecificity;
    /**
     * The standard-error columns (<condition>.SE) are not used as weights.
     */
    public boolean ignoreSE;
    /**
     * "GAM" first fits the scores over the conditions by generalized additive models (Python).
     */
    public String fittingMethod;
    /**
     * A gene needs a score of at least this value in one condition; NaN for no minimum.
     */
    public double minValue = Double.NaN;

    /**
     * Only the file paths enter the digest, not their contents. The file order and every flag
     * change the code, and a NaN minValue is written as "NaN".
     */
    public String uniqueCode() {
        StringBuilder sb = new StringBuilder();
        for (LiveFile file : inputFiles) {
            sb.append(file.getPath()).append(',');
        }
        sb.append(noDirection).append(',').append(calcSpecificity).append(',').append(ignoreSE).append(',')
                .append(fittingMethod).append(',').append(minValue);
        return ITrack.digest(sb.toString());
    }

    public static class Converter implements IDynamicConverter<GeneScoreFileOption> {
        @Override
        public GeneScoreFileOption convert(String name, Map<String, String> options) {
            GeneScoreFileOption option = new GeneScoreFileOption();
            option.inputFiles = new List<>();
            // The paths are split on commas, so a path containing a comma cannot be given. The
            // first unreadable file stops parsing with a ParameterException.
            for (String path : options.get("file").split(",")) {
                try {
                    option.inputFiles.add(LiveFile.of(path));
                } catch (IOException e) {
                    throw new ParameterException("Invalid parameter \"" + name + "\": cannot read the gene score file " + path);
                }
            }
            // Any value starting with y or Y, such as "yes", counts as true. Anything else, the
            // empty string included, counts as false.
            option.noDirection = options.get("noDirection").toUpperCase().startsWith("Y");
            option.calcSpecificity = options.get("calcSpecificity").toUpperCase().startsWith("Y");
            option.ignoreSE = options.get("ignoreSE").toUpperCase().startsWith("Y");
            String fittingMethod = options.get("fittingMethod");
            // An empty fittingMethod is stored as null, and uniqueCode then appends "null".
            option.fittingMethod = fittingMethod.isEmpty() ? null : fittingMethod;
            String minValue = options.get("minValue");
            // An empty minValue keeps the NaN default, meaning no minimum. Double.parseDouble also
            // accepts text such as "NaN" or "Infinity".
            if (!minValue.isEmpty()) {
                try {
                    option.minValue = Double.parseDouble(minValue);
                } catch (NumberFormatException e) {
                    throw new ParameterException("Invalid parameter \"" + name + "\": minValue=" + minValue + " is not a number");
                }
            }
            return option;
        }
    }
}
