package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Settings for --irunner: predictor and weight field names, the interaction unit file, a score
 * threshold, and the countOnce and combine switches.
 */
public class IRunnerCountRegressionSetting {
    // Specify predictor field names. And it is valid when it is not null
    String[] predictorFields = null;
    // Specify weight field names. And it is valid when it is not null
    String[] weightFields = null;
    // File path which records lines of IRunner interactionUnit
    LiveFile interactionUnitFile = null;
    // Record score filter threshold
    double scoreFilterThreshold = 0.0;
    // Record whether to count once
    boolean countOnce = true;
    // Record whether to evaluate combination or not
    boolean combine = true;

    public String[] getPredictorFields() {
        return predictorFields;
    }


    public String[] getWeightFields() {
        return weightFields;
    }


    public LiveFile getInteractionUnitFile() {
        return interactionUnitFile;
    }


    public double getScoreFilterThreshold() {
        return scoreFilterThreshold;
    }


    public boolean isCountOnce() {
        return countOnce;
    }

    public boolean isCombine() {
        return combine;
    }

    /**
     * LiveFile.of can throw IOException, which Converter wraps in a RuntimeException.
     */
    public IRunnerCountRegressionSetting(String interactionUnitFile, double scoreFilterThreshold, String[] predictorFieldNames, String[] weightFieldNames, boolean countOnce, boolean combine) throws IOException {
        this.interactionUnitFile = LiveFile.of(interactionUnitFile);
        this.scoreFilterThreshold = scoreFilterThreshold;
        this.predictorFields = predictorFieldNames;
        this.weightFields = weightFieldNames;
        this.countOnce = countOnce;
        this.combine = combine;
    }

    @Override
    public String toString() {
        return "Value{" + "predictor=" + Arrays.toString(predictorFields) + ", weight=" + Arrays.toString(weightFields) + ", combine='" + (combine ? "y" : "n") + '\'' + ", countOnce='" + (countOnce ? "y" : "n") + '\'' + ", interaction Unit File=" + interactionUnitFile.getPath() + ", score Filter Threshold=" + scoreFilterThreshold + '}';
    }

    public static class Converter implements IDynamicConverter<IRunnerCountRegressionSetting> {
        @Override
        public IRunnerCountRegressionSetting convert(String name, Map<String, String> options) {
            // Reported when the predictor key is missing.
            String correctFormat = "Positional argument of --irunner follows keyword argument: predictor=<field1>,<field2> [weight=<field3>,<field4>] [file=path] [threshold=float] [combine=y/n] [countOnce=y/n]";
            // Record file path
            String path = null;
            // Record threshold
            float threshold = 0.5f;
            // Record predictor field names
            String[] predictorFieldNames = null;
            // Record weight field names
            String[] weightFieldNames = null;
            // Record whether to count once
            boolean countOnce = true;
            // Record whether to conduct combination or not
            boolean combine = true;
            // File path which records lines of IRunner interactionUnit
            String fileOption = options.containsKey("file") ? options.get("file") : options.get("interactionUnitFile");
            // Record score filter threshold
            String thresholdOption = options.get("threshold");
            // Record predictor field names
            String predictorFieldOption = options.get("predictor");
            // Record weight field names
            String weightFieldOption = options.getOrDefault("weight", "");
            // count once
            String countOnceOption = options.getOrDefault("countOnce", "y");
            // Whether to process combination evaluation
            String combineOption = options.getOrDefault("combine", "y");

            // check threshold validity
            if (thresholdOption == null) {
                throw new ParameterException("Threshold should not be null in IRunner.");
            }
            // The range is exclusive: 0.5 passes, while 0 and 1 are rejected. Text that is not a
            // number throws from parseFloat.
            if (Float.parseFloat(thresholdOption) >= 1 || Float.parseFloat(thresholdOption) <= 0) {
                throw new ParameterException("The threshold should be between 0 and 1.");
            }
            // The value is overwritten here, so the 0.5f initial value is never used.
            threshold = Float.parseFloat(thresholdOption);
            // check file option
            if (fileOption == null) {
                throw new ParameterException("File should not be null in IRunner");
            }
            path = fileOption;
            // An empty value gives an empty array, which is accepted. Only a missing key is
            // rejected below.
            if (predictorFieldOption != null) {
                // Split comma-separated names
                if (predictorFieldOption.trim().length() == 0) {
                    predictorFieldNames = new String[0];
                } else {
                    predictorFieldNames = predictorFieldOption.split(",");
                }
            }
            if (weightFieldOption != null) {
                // Split comma-separated names
                if (weightFieldOption.trim().length() == 0) {
                    weightFieldNames = new String[0];
                } else {
                    weightFieldNames = weightFieldOption.split(",");
                }
            }
            // Only the first letter counts, case-insensitively, so "yes", "Y" and "no" all work.
            // A missing countOnce or combine key is read as "y".
            // Any other value leaves the default true.
            if (countOnceOption.toUpperCase().startsWith("Y")) {
                countOnce = true;
                countOnceOption = countOnceOption.toUpperCase();
            } else if (countOnceOption.toUpperCase().startsWith("N")) {
                countOnce = false;
                countOnceOption = countOnceOption.toUpperCase();
            }
            if (combineOption.toUpperCase().startsWith("Y")) {
                combine = true;
                combineOption = countOnceOption.toUpperCase();
            } else if (combineOption.toUpperCase().startsWith("N")) {
                combine = false;
                combineOption = countOnceOption.toUpperCase();
            }
            // Predictor and weight are checked only after both have been parsed. A missing weight
            // key is read as no weight fields, so only a missing predictor gives the format message.
            if (predictorFieldNames == null) {
                throw new ParameterException(correctFormat);
            }
            if (weightFieldNames == null) {
                throw new ParameterException(correctFormat);
            }
            // Unrecognized countOnce or combine values are rejected here, after the switches were
            // set.
            if (!(countOnceOption.toUpperCase().startsWith("N") || countOnceOption.toUpperCase().startsWith("Y"))) {
                throw new ParameterException("Invalid value of " + countOnceOption + " for countOnce of -irunner");
            }
            if (!(combineOption.toUpperCase().startsWith("N") || combineOption.toUpperCase().startsWith("Y"))) {
                throw new ParameterException("Invalid value of " + combineOption + " for combine of -irunner");
            }
            try {
                // The float threshold widens to double here.
                return new IRunnerCountRegressionSetting(path, threshold, predictorFieldNames, weightFieldNames, countOnce, combine);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
