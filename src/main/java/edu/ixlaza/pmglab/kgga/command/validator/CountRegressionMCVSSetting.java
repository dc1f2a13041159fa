/*
 * Holds the settings of the --mcvs option: predictor and weight field lists, combine and countOnce
 * flags, an adjust method name, and scan parameters by region length and by variant count with
 * p-value and overlap thresholds. The nested Converter starts from defaults and overrides each one
 * whose key is present. The defaults are length threshold 10000, region lengths 1500–3000, overlap
 * 0.6, p 0.25, size threshold 50, region sizes 10–50, scanBySize true and adjust method "cut".
 */
package edu.ixlaza.pmglab.kgga.command.validator;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Arrays;
import java.util.Map;

public class CountRegressionMCVSSetting {
    String[] predictorFields = null;
    String[] weightFields = null;
    /**
     * These initial values are always replaced by the constructor arguments.
     */
    boolean countOnce = true;
    boolean combine = true;

    /**
     * The public scan parameters are stored as given, with no range check; Converter parses them
     * from lengthThreshold, scanRegionLength, overlappedProportion, pValueInRegion, sizeThreshold,
     * scanRegionSize and scanBySize.
     */
    public int unitLenThreshold;
    public int[] lengthInRegion;

    public float overlappedProportion;
    public float pValueInRegion;
    public int unitSizeThreshold;
    public int[] variantInRegion;
    public boolean scanBySize;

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
     * combine comes before countOnce in the parameter list, and Converter passes its two flags in
     * that order.
     */
    public CountRegressionMCVSSetting(String[] predictorFields, String[] weightFields, boolean combine, boolean countOnce,
                                      int unitLenThreshold, int[] lengthInRegion,
                                      float overlappedProportion, float pValueInRegion,
                                      int unitSizeThreshold, int[] variantInRegion,
                                      boolean scanBySize, String adjustMethod) {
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

    public String getAdjustMethod() { return adjustMethod; }

    @Override
    public String toString() {
        // The labels follow the option keys (lengthThreshold, scanRegionSize and so on), not the
        // field names, and scanBySize is not printed.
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
        /**
         sizeThreshold=50 scanRegionSize=10,20,30,40,50 pValueInRegion=0.25 lengthThreshold=10000 scanRegionLength=1500,2000,2500,3000 overlappedProportion=0.6
         */
        @Override
        public CountRegressionMCVSSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Positional argument of --mcvs follows keyword argument: " +
                    "<field1>,<field2> [weight=<field3>,<field4>]" +
                    "[adjustMethod=predict/subtract] [combine=y/n][countOnce=y/n]";
            String[] predictorFieldNames = null;
            String[] weightFieldNames = null;
            boolean removeDupSub = true;
            boolean composite = true;
            // This default is used when adjustMethod is absent; any given value is kept as is,
            // without checking it against a list.
            String adjustMethodName = "cut";

            String predictorFieldOption = options.get("predictor");
            String weightFieldOption = options.get("weight");
            String countOnceOption = options.get("countOnce");
            String compositeOption = options.get("combine");
            String adjustMethodOption = options.get("adjustMethod");
            int unitLenThreshold = 10000;
            int[] lengthInRegion = {1500, 2000, 2500, 3000};
            float overlappedProportion = 0.6f;

            float pValueInRegion = 0.25f;
            int unitSizeThreshold = 50;
            int[] variantInRegion = {10, 20, 30, 40, 50};
            boolean scanBySize = true;

            String[] tmp = null;

            String unitLenThresholdOption = options.get("lengthThreshold");
            String lengthInRegionOption = options.get("scanRegionLength");
            String overlappedProportionOption = options.get("overlappedProportion");

            String pValueInRegionOption = options.get("pValueInRegion");
            String unitSizeThresholdOption = options.get("sizeThreshold");
            String variantInRegionOption = options.get("scanRegionSize");

            String scanBySizeOption = options.get("scanBySize");

            // A blank predictor value gives an empty array, which passes the required check below;
            // only an absent key leaves null.
            if (predictorFieldOption != null) {
                if (predictorFieldOption.trim().length() == 0) {
                    predictorFieldNames = new String[0];
                } else {
                    predictorFieldNames = predictorFieldOption.split(",");
                }
            }
            if (weightFieldOption != null) {
                if (weightFieldOption.trim().length() == 0) {
                    weightFieldNames = new String[0];
                } else {
                    weightFieldNames = weightFieldOption.split(",");
                }
            }
            // The adjust method is copied verbatim, so its case is kept.
            if (adjustMethodOption != null) {
                adjustMethodName = adjustMethodOption;
            }
            if (unitLenThresholdOption != null) {
                unitLenThreshold = Integer.parseInt(unitLenThresholdOption);
            }
            // For example, "scanRegionLength=1000,2000" gives [1000, 2000]; a blank value with tmp
            // still null keeps the default list.
            if (lengthInRegionOption != null) {
                if (lengthInRegionOption.trim().length() != 0) {
                    tmp = lengthInRegionOption.split(",");
                }
                if (tmp != null) {
                    lengthInRegion = new int[tmp.length];
                    for (int i = 0; i < tmp.length; ++i) {
                        lengthInRegion[i] = Integer.parseInt(tmp[i]);
                    }
                }
            }
            // The size list is parsed the same way into variantInRegion, with a non-integer item
            // throwing a NumberFormatException.
            if (variantInRegionOption != null) {
                if (variantInRegionOption.trim().length() != 0) {
                    tmp = variantInRegionOption.split(",");
                }
                if (tmp != null) {
                    variantInRegion = new int[tmp.length];
                    for (int i = 0; i < tmp.length; ++i) {
                        variantInRegion[i] = Integer.parseInt(tmp[i]);
                    }
                }
            }

            // Float.parseFloat accepts forms such as "0.05" or "5e-2"; the value is not
            // range-checked.
            if (pValueInRegionOption != null) {
                pValueInRegion = Float.parseFloat(pValueInRegionOption);
            }
            if (overlappedProportionOption != null) {
                overlappedProportion = Float.parseFloat(overlappedProportionOption);
            }

            if (unitSizeThresholdOption != null) {
                unitSizeThreshold = Integer.parseInt(unitSizeThresholdOption);
            }

            // The flag is true for a value beginning with Y and false for one beginning with N;
            // any other value keeps the default true and is rejected further down.
            if (countOnceOption != null && countOnceOption.toUpperCase().startsWith("Y")) {
                removeDupSub = true;
                countOnceOption = countOnceOption.toUpperCase();
            } else if (countOnceOption != null && countOnceOption.toUpperCase().startsWith("N")) {
                removeDupSub = false;
                countOnceOption = countOnceOption.toUpperCase();
            }
            // combine follows the same Y/N prefix rule as countOnce, with a default of true.
            if (compositeOption != null && compositeOption.toUpperCase().startsWith("Y")) {
                composite = true;
                compositeOption = compositeOption.toUpperCase();
            } else if (compositeOption != null && compositeOption.toUpperCase().startsWith("N")) {
                composite = false;
                compositeOption = compositeOption.toUpperCase();
            }

            // scanBySize follows the same Y/N prefix rule, with a default of true.
            if (scanBySizeOption != null && scanBySizeOption.toUpperCase().startsWith("Y")) {
                scanBySize = true;
                scanBySizeOption = scanBySizeOption.toUpperCase();
            } else if (scanBySizeOption != null && scanBySizeOption.toUpperCase().startsWith("N")) {
                scanBySize = false;
                scanBySizeOption = scanBySizeOption.toUpperCase();
            }

            // The required-field checks run after all numeric parsing, so a malformed number is
            // reported before a missing predictor or weight key.
            if (predictorFieldNames == null) {
                throw new ParameterException(correctFormat);
            }
            if (weightFieldNames == null) {
                throw new ParameterException(correctFormat);
            }
            // Missing options keep their defaults
            if (compositeOption != null && !(compositeOption.toUpperCase().startsWith("N") || compositeOption.toUpperCase().startsWith("Y"))) {
                throw new ParameterException("Invalid value of " + compositeOption + " for combine of --mcvs");
            }
            if (countOnceOption != null && !(countOnceOption.toUpperCase().startsWith("N") || countOnceOption.toUpperCase().startsWith("Y"))) {
                throw new ParameterException("Invalid value of " + countOnceOption + " for combine of --mcvs");
            }
            if (scanBySizeOption != null && !(scanBySizeOption.toUpperCase().startsWith("N") || scanBySizeOption.toUpperCase().startsWith("Y"))) {
                throw new ParameterException("Invalid value of " + scanBySizeOption + " for combine of --mcvs");
            }
            // composite fills the combine slot and removeDupSub fills the countOnce slot, matching
            // the constructor order.
            return new CountRegressionMCVSSetting(predictorFieldNames, weightFieldNames, composite, removeDupSub,
                    unitLenThreshold, lengthInRegion, overlappedProportion, pValueInRegion, unitSizeThreshold, variantInRegion, scanBySize, adjustMethodName);
        }
    }
}
