/*
 * Holds the settings for an MCVS count-regression scan: predictor and weight field lists, combine
 * and countOnce flags, an adjust method, and scan parameters. The scan parameters are length and
 * size thresholds, lists of region lengths and sizes, an overlap proportion, a p-value cut-off and
 * a scanBySize switch. The nested Converter fills each value from a keyword map when its key is
 * present and otherwise keeps built-in defaults. It then requires the predictor and weight keys
 * and checks the yes/no flags. Scan parameters are public fields read directly, while the field
 * lists and adjust method go through getters.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Arrays;
import java.util.Map;

public class CountRegressionMCVSSetting {
    String[] predictorFields = null;
    String[] weightFields = null;
    /**
     * Both flags are always set by the constructor; convert defaults them to true when their keys
     * are absent.
     */
    boolean countOnce = true;
    boolean combine = true;
    /**
     * From the lengthThreshold key, 10000 by default in convert.
     */
    public int unitLenThreshold;
    /**
     * Region lengths from scanRegionLength, {1500, 2000, 2500, 3000} by default.
     */
    public int[] lengthInRegion;
    /**
     * From overlappedProportion, 0.6 by default.
     */
    public float overlappedProportion;
    /**
     * From pValueInRegion, 0.25 by default.
     */
    public float pValueInRegion;
    /**
     * From sizeThreshold, 50 by default.
     */
    public int unitSizeThreshold;
    /**
     * Region sizes from scanRegionSize, {10, 20, 30, 40, 50} by default.
     */
    public int[] variantInRegion;
    /**
     * From scanBySize; it stays true unless the value starts with N or n.
     */
    public boolean scanBySize;

    /**
     * Taken verbatim from the adjustMethod key with no check on its value; the default is cut.
     */
    String adjustMethod;


    public String[] getPredictorFields() {
        return predictorFields;
    }

    public String[] getWeightFields() {
        return weightFields;
    }

    public boolean isCountOnce() {
        return countOnce;
    }

    /**
     * The argument order is combine then countOnce, the reverse of the field order, and convert
     * passes them in that order.
     */
    public CountRegressionMCVSSetting(String[] predictorFields, String[] weightFields, boolean combine, boolean countOnce, int unitLenThreshold, int[] lengthInRegion, float overlappedProportion, float pValueInRegion, int unitSizeThreshold, int[] variantInRegion, boolean scanBySize, String adjustMethod) {
        this.predictorFields = predictorFields;
        this.weightFields = weightFields;
        this.countOnce = countOnce;
        this.combine = combine;
        this.unitLenThreshold = unitLenThreshold;
        this.lengthInRegion = lengthInRegion;
        this.overlappedProportion = overlappedProportion;
        this.pValueInRegion = pValueInRegion;
        this.unitSizeThreshold = unitSizeThreshold;
        this.variantInRegion = variantInRegion;
        this.scanBySize = scanBySize;
        this.adjustMethod = adjustMethod;
    }

    public String getAdjustMethod() {
        return adjustMethod;
    }

    /**
     * Prints every setting except scanBySize, with flags shown as y or n.
     */
    @Override
    public String toString() {
        return "Value{" +
                "predictor=" + Arrays.toString(predictorFields) +
                ", weight=" + Arrays.toString(weightFields) +
                ", combine=" + (combine ? "y" : "n") +
                ", countOnce=" + (countOnce ? "y" : "n") +
                ", lengthThreshold=" + unitLenThreshold +
                ", scanRegionLength=" + Arrays.toString(lengthInRegion) +
                ", variantSizeThreshold=" + unitSizeThreshold +
                ", scanRegionSize=" + Arrays.toString(variantInRegion) +
                ", pValueInRegion=" + pValueInRegion +
                ", overlappedProportion=" + overlappedProportion +
                ", adjustMethod=" + adjustMethod +
                '}';
    }

    public static class Converter implements IDynamicConverter<CountRegressionMCVSSetting> {
        @Override
        public CountRegressionMCVSSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Positional argument of --mcvs follows keyword argument: <field1>,<field2> [weight=<field3>,<field4>][adjustMethod=predict/subtract] [combine=y/n][countOnce=y/n]";
            String[] tmpPredictorFields = null;
            String[] tmpWeightFields = null;
            String[] tmpPredictorFieldNames = null;
            String[] tmpWeightFieldNames = null;

            boolean countOnce = true;
            boolean combine = true;

            // These defaults are kept for any key that is absent from the map.
            String adjustMethod = "cut";
            int unitLenThreshold = 10000;
            int[] lengthInRegion = new int[]{1500, 2000, 2500, 3000};
            float overlappedProportion = 0.6f;
            float pValueInR = 0.25f;
            int unitSizeThreshold = 50;
            int[] variantInRegion = new int[]{10, 20, 30, 40, 50};
            boolean scanBySize = true;
            String[] tmp = null;

            // value init
            String valuePredictor = options.get("predictor");
            String valueWeight = options.get("weight");
            String valueCompositeWeight = options.get("combine");
            String valueCountOnce = options.get("countOnce");
            String valueAdjustMethod = options.get("adjustMethod");
            String valueUnitLenThreshold = options.get("lengthThreshold");
            String valueLengthInRegion = options.get("scanRegionLength");
            String valueProportionInRegion = options.get("overlappedProportion");
            String valuePInRegion = options.get("pValueInRegion");
            String valueUnitSizeThreshold = options.get("sizeThreshold");
            String valueVariantInRegion = options.get("scanRegionSize");
            String valueScanBySize = options.get("scanBySize");


            if (valuePredictor != null) {
                // A blank predictor gives an empty array rather than null, so it passes the
                // required check below; only an absent key fails there.
                if (valuePredictor.trim().length() == 0) {
                    tmpPredictorFieldNames = new String[0];
                } else {
                    // Tokens are not trimmed, so "a, b" yields a and " b".
                    tmpPredictorFieldNames = valuePredictor.split(",");
                }
            }

            if (valueWeight != null) {
                if (valueWeight.trim().length() == 0) {
                    tmpWeightFieldNames = new String[0];
                } else {
                    tmpWeightFieldNames = valueWeight.split(",");
                }
            }
            if (valueAdjustMethod != null) {
                // Any text is accepted, for example the predict or subtract named in the format
                // message.
                adjustMethod = valueAdjustMethod;
            }

            if (valueUnitLenThreshold != null) {
                // Integer.parseInt throws NumberFormatException on text such as 10kb or on a value
                // with spaces.
                unitLenThreshold = Integer.parseInt(valueUnitLenThreshold);
            }

            if (valueLengthInRegion != null) {
                // At this point tmp is still null, so a blank value keeps the default list, while
                // 2000,4000 replaces it with {2000, 4000}.
                if (valueLengthInRegion.trim().length() == 0) {
                } else {
                    tmp = valueLengthInRegion.split(",");
                }
                if (tmp != null) {
                    lengthInRegion = new int[tmp.length];
                    for (int i = 0; i < tmp.length; i++) {
                        lengthInRegion[i] = Integer.parseInt(tmp[i]);
                    }
                }
            }

            if (valueVariantInRegion != null) {
                if (valueVariantInRegion.trim().length() == 0) {
                } else {
                    tmp = valueVariantInRegion.split(",");
                }
                if (tmp != null) {
                    variantInRegion = new int[tmp.length];
                    for (int i = 0; i < tmp.length; i++) {
                        variantInRegion[i] = Integer.parseInt(tmp[i]);
                    }
                }
            }
            // Float.parseFloat accepts forms such as 0.05 or 5e-2.
            if (valuePInRegion != null) {
                pValueInR = Float.parseFloat(valuePInRegion);
            }
            if (valueProportionInRegion != null) {
                overlappedProportion = Float.parseFloat(valueProportionInRegion);
            }
            if (valueUnitSizeThreshold != null) {
                unitSizeThreshold = Integer.parseInt(valueUnitSizeThreshold);
            }

            // A Y prefix sets true and an N prefix sets false, in any case. Other text keeps the
            // default and is left for the check below to reject.
            if (valueCountOnce != null && valueCountOnce.toUpperCase().startsWith("Y")) {
                countOnce = true;
                valueCountOnce = valueCountOnce.toUpperCase();
            } else if (valueCountOnce != null && valueCountOnce.toUpperCase().startsWith("N")) {
                countOnce = false;
                valueCountOnce = valueCountOnce.toUpperCase();
            }
            if (valueCompositeWeight != null && valueCompositeWeight.toUpperCase().startsWith("Y")) {
                combine = true;
                valueCompositeWeight = valueCompositeWeight.toUpperCase();
            } else if (valueCompositeWeight != null && valueCompositeWeight.toUpperCase().startsWith("N")) {
                combine = false;
                valueCompositeWeight = valueCompositeWeight.toUpperCase();
            }
            if (valueScanBySize != null && valueScanBySize.toUpperCase().startsWith("Y")) {
                scanBySize = true;
                valueScanBySize = valueScanBySize.toUpperCase();
            } else if (valueScanBySize != null && valueScanBySize.toUpperCase().startsWith("N")) {
                scanBySize = false;
                valueScanBySize = valueScanBySize.toUpperCase();
            }
            // These checks run after all parsing, so a malformed number fails first with
            // NumberFormatException. An absent predictor or weight key throws the format message.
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

            // Rejects a combine value that begins with neither Y nor N in any case, such as maybe.
            if (!valueCompositeWeight.toUpperCase().startsWith("N") && !valueCompositeWeight.toUpperCase().startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueCompositeWeight + " for combine of --mcvs");
            }

            if (!valueCountOnce.toUpperCase().startsWith("N") && !valueCountOnce.toUpperCase().startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueCountOnce + " for combine of --mcvs");
            }

            // The same prefix check, applied to scanBySize.
            if (!valueScanBySize.toUpperCase().startsWith("N") && !valueScanBySize.toUpperCase().startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueScanBySize + " for combine of --mcvs");
            }

            // pValueInR carries the pValueInRegion value into the constructor.
            return new CountRegressionMCVSSetting(tmpPredictorFields, tmpWeightFields, combine, countOnce, unitLenThreshold, lengthInRegion, overlappedProportion, pValueInR, unitSizeThreshold, variantInRegion, scanBySize, adjustMethod);
        }
    }
}
