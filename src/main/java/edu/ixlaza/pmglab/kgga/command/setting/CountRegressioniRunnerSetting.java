package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.util.Arrays;
import java.util.Map;

/**
 * Holds a parsed runner option with predictor and weight fields, an adjust method and two flags.
 * interactionUnitFile and scoreFilterThreshold are never set by the constructor and keep null and
 * 0.0.
 */
public class CountRegressioniRunnerSetting {
    String[] predictorFields = null;
    String[] weightFields = null;
    String adjustMethod;
    boolean countOnce = true;
    boolean combine = true;
    LiveFile interactionUnitFile = null;
    double scoreFilterThreshold = 0.0d;

    public String[] getPredictorFields() {
        return predictorFields;
    }

    public boolean isCombine() {
        return combine;
    }

    public String[] getWeightFields() {
        return weightFields;
    }

    public String getAdjustMethod() {
        return adjustMethod;
    }

    public boolean iscountOnce() { return countOnce; }

    public CountRegressioniRunnerSetting(String[] predictorFields, String[] weightFields, String adjustMethod, boolean combine, boolean countOnce) {
        this.predictorFields = predictorFields;
        this.weightFields = weightFields;
        this.adjustMethod = adjustMethod;
        this.countOnce = countOnce;
        this.combine = combine;
    }

    @Override
    public String toString() {
        return "Value{" +
                "predictor=" + Arrays.toString(predictorFields) +
                ", weight=" + Arrays.toString(weightFields) +
                ", adjustMethod=" + adjustMethod +
                ", combine='" + (combine ? "y" : "n") +
                ", countOnce='" + (countOnce ? "y" : "n") + '\'' +
                '}';
    }

    public static class Converter implements IDynamicConverter<CountRegressioniRunnerSetting> {
        @Override
        public CountRegressioniRunnerSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Positional argument of --runner follows keyword argument: <field1>,<field2> [weight=<field3>,<field4>][adjustMethod=predict/subtract] [combine=y/n][countOnce=y/n]";
            String[] tmpPredictorFields = null;
            String[] tmpWeightFields = null;
            String[] tmpPredictorFieldNames = null;
            String[] tmpWeightFieldNames = null;
            // The default adjust method "predictor" is not checked against any list; a supplied
            // value replaces it unchanged.
            String adjustMethod = "predictor";
            boolean countOnce = true;
            boolean combine = true;

            // value init
            String valuePredictor = options.get("predictor");
            String valueWeight = options.getOrDefault("weight", "");
            String valueAdjustMethod = options.get("adjustMethod");
            String valueCountOnce = options.get("countOnce");
            String valueCombine = options.get("combine");

            // check value
            if (valuePredictor != null) {
                if (valuePredictor.trim().length() == 0) {
                    tmpPredictorFieldNames = new String[0];
                } else {
                    tmpPredictorFieldNames = valuePredictor.split(",");
                }
            }

            // check value
            if (valueWeight != null) {
                if (valueWeight.trim().length() == 0) {
                    tmpWeightFieldNames = new String[0];
                } else {
                    tmpWeightFieldNames = valueWeight.split(",");
                }
            }

            if (valueAdjustMethod != null) {
                adjustMethod = valueAdjustMethod;
            }

            // Matching ignores case, and a matched value is upper-cased so the later prefix checks
            // see "Y" or "N".
            if (valueCountOnce != null && valueCountOnce.toUpperCase().startsWith("Y")) {
                countOnce = true;
                valueCountOnce = valueCountOnce.toUpperCase();
            } else if (valueCountOnce != null && valueCountOnce.toUpperCase().startsWith("N")) {
                countOnce = false;
                valueCountOnce = valueCountOnce.toUpperCase();
            }
            if (valueCombine != null && valueCombine.toUpperCase().startsWith("Y")) {
                combine = true;
                valueCombine = valueCombine.toUpperCase();
            } else if (valueCombine != null && valueCombine.toUpperCase().startsWith("N")) {
                combine = false;
                valueCombine = valueCombine.toUpperCase();
            }

            if (tmpPredictorFieldNames == null) {
                throw new ParameterException(correctFormat);
            } else {
                tmpPredictorFields = tmpPredictorFieldNames;
            }
            if (tmpWeightFieldNames == null) {
                throw new ParameterException(correctFormat);
            } else {
                tmpWeightFields = tmpWeightFieldNames;
            }

            // Unlike the matching above, these checks are case-sensitive on the stored string. A
            // value that matched is already upper-cased, so only values starting with neither
            // letter are rejected; a missing combine or countOnce key keeps its default value.
            if (valueCombine != null && !valueCombine.startsWith("N") && !valueCombine.startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueCombine + " for combine of --runner");
            }

            if (valueCountOnce != null && !valueCountOnce.startsWith("N") && !valueCountOnce.startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueCountOnce + " for combine of --runner");
            }

            return new CountRegressioniRunnerSetting(tmpPredictorFields, tmpWeightFields, adjustMethod, combine, countOnce);
        }
    }
}
