/*
 * Holds settings for a count-regression runner: predictor and weight field lists, an adjust
 * method, combine, countOnce and controlPredictor flags, and a frequency ratio. The nested
 * Converter reads predictor, weight, adjustMethod, countOnce, combineWeight, controlPredictor and
 * freqRatio from a keyword map, keeping defaults for absent flags and for the ratio. It then
 * requires both field lists and checks that each flag starts with Y or N and that the adjust
 * method starts with full or cut. Getters expose the values to the rest of the program.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Arrays;
import java.util.Map;

public class CountRegressionRunnerSetting {
    String[] predictorFields = null;
    String[] weightFields = null;
    /**
     * Stored as given; convert accepts only text starting with full or cut in any case, so CUT is
     * kept as CUT.
     */
    String adjustMethod;
    boolean countOnce = true;
    boolean combine = true;
    /**
     * True by default; convert clears it only for a controlPredictor value starting with N.
     */
    boolean controlPredictor = true;
    /**
     * Ratio from the freqRatio key, 3 by default in convert.
     */
    double freqRatio;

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

    public boolean isControlPredictor() {
        return controlPredictor;
    }

    public double getFreqRatio() {
        return freqRatio;
    }

    public boolean isCountOnce() {
        return countOnce;
    }

    /**
     * The argument order adjustMethod, combine, countOnce, controlPredictor, freqRatio matches the
     * call in convert.
     */
    public CountRegressionRunnerSetting(String[] predictorFields, String[] weightFields, String adjustMethod, boolean combine, boolean countOnce, boolean controlPredictor, double freqRatio) {
        this.predictorFields = predictorFields;
        this.weightFields = weightFields;
        this.adjustMethod = adjustMethod;
        this.countOnce = countOnce;
        this.combine = combine;
        this.controlPredictor = controlPredictor;
        this.freqRatio = freqRatio;
    }

    /**
     * Lists every setting, with flags shown as y or n.
     */
    @Override
    public String toString() {
        return "Value{" +
                "predictor=" + Arrays.toString(predictorFields) +
                ", weight=" + Arrays.toString(weightFields) +
                ", adjustMethod=" + adjustMethod +
                ", freqRatio=" + freqRatio +
                ", combineWeight='" + (combine ? "y" : "n") +
                ", countOnce='" + (countOnce ? "y" : "n") + '\'' +
                ", controlPredictor='" + (controlPredictor ? "y" : "n") + '\'' +
                '}';
    }

    public static class Converter implements IDynamicConverter<CountRegressionRunnerSetting> {
        @Override
        public CountRegressionRunnerSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Positional argument of --runner follows keyword argument: <field1>,<field2> [weight=<field3>,<field4>][referenceAdjust=full/cut][controlPredictor=y/n] [combineWeight=y/n][countOnce=y/n]";
            String[] tmpPredictorFields = null;
            String[] tmpWeightFields = null;
            String[] tmpPredictorFieldNames = null;
            String[] tmpWeightFieldNames = null;
            // Defaults used when a key is absent from the map.
            String adjustMethod = "full";
            boolean countOnce = true;
            boolean combine = true;
            boolean controlPredictor = true;
            double freqRatio = 3;
            // value init
            String valuePredictor = options.get("predictor");
            String valueWeight = options.get("weight");
            String valueAdjustMethod = options.get("adjustMethod");
            String valueCountOnce = options.get("countOnce");
            String valueCombine = options.get("combineWeight");
            String valueControlPredictor = options.get("controlPredictor");
            String valueFreqRatio = options.get("freqRatio");
            // check value
            if (valuePredictor != null) {
                // A blank predictor gives an empty array, which passes the required check below;
                // only an absent key fails.
                if (valuePredictor.trim().isEmpty()) {
                    tmpPredictorFieldNames = new String[0];
                } else {
                    tmpPredictorFieldNames = valuePredictor.split(",");
                }
            }

            if (valueWeight != null) {
                if (valueWeight.trim().isEmpty()) {
                    tmpWeightFieldNames = new String[0];
                } else {
                    // Split on commas without trimming, so spaces stay in the names.
                    tmpWeightFieldNames = valueWeight.split(",");
                }
            }

            if (valueAdjustMethod != null) {
                // Kept verbatim here and checked against the full and cut prefixes near the end.
                adjustMethod = valueAdjustMethod;
            }

            if (valueFreqRatio != null) {
                // For example 2.5 gives 2.5; text that is not a number throws
                // NumberFormatException.
                freqRatio = Double.parseDouble(valueFreqRatio);
            }

            // Y and N prefixes set the flag in any case; other text keeps the default and is
            // rejected by the check below.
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

            if (valueControlPredictor != null && valueControlPredictor.toUpperCase().startsWith("Y")) {
                controlPredictor = true;
                valueControlPredictor = valueControlPredictor.toUpperCase();
            } else if (valueControlPredictor != null && valueControlPredictor.toUpperCase().startsWith("N")) {
                controlPredictor = false;
                valueControlPredictor = valueControlPredictor.toUpperCase();
            }

            // The required checks run after parsing, so a bad freqRatio fails first. An absent
            // predictor or weight key throws the format message.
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

            // Rejects a combineWeight value that begins with neither Y nor N, such as maybe.
            if (!valueCombine.toUpperCase().startsWith("N") && !valueCombine.toUpperCase().startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueCombine + " for combineWeight of --runner");
            }

            if (!valueCountOnce.toUpperCase().startsWith("N") && !valueCountOnce.toUpperCase().startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueCountOnce + " for countOnce of --runner");
            }

            if (!valueControlPredictor.toUpperCase().startsWith("N") && !valueControlPredictor.toUpperCase().startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueControlPredictor + " for controlPredictor of --runner");
            }

            // This is a prefix test, so fullModel or cutoff also pass. Case is ignored here but is
            // not changed in the stored text.
            if (!valueAdjustMethod.toLowerCase().startsWith("full") && !valueAdjustMethod.toLowerCase().startsWith("cut")) {
                throw new ParameterException("Invalid value of " + valueAdjustMethod + " for adjustMethod of --runner");
            }

            return new CountRegressionRunnerSetting(tmpPredictorFields, tmpWeightFields, adjustMethod, combine, countOnce, controlPredictor, freqRatio);
        }
    }
}
