/*
 * Holds the total sample size and an optional case proportion for a simulation, built either
 * directly or from keyword-value options by the nested Converter. A null case proportion marks a
 * quantitative trait and a non-null one a binary trait. The case and control counts are not stored
 * but derived on each call from the two fields. Converter starts from the same defaults as the
 * no-argument constructor, 6000 samples and no proportion, and overrides only the keys that are
 * present, after checking each one.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class SamplingSetting {
    /**
     * Total number of samples; the converter accepts only positive values, while the public
     * constructor checks nothing.
     */
    int sampleSize;
    /**
     * Null means a quantitative trait; the converter only lets through values strictly between 0
     * and 1.
     */
    Float caseProportion;

    public SamplingSetting(){
        this.sampleSize = 6000;
        this.caseProportion = null;
    }

    public SamplingSetting(int sampleSize, Float caseProportion){
        this.sampleSize = sampleSize;
        this.caseProportion = caseProportion;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public Float getCaseProportion() {
        return caseProportion;
    }

    /**
     * This and isQuantitativeTrait are exact complements, both decided only by whether
     * caseProportion is null.
     */
    public boolean isBinaryTrait(){
        return this.caseProportion != null;
    }

    public boolean isQuantitativeTrait(){
        return this.caseProportion == null;
    }
    
    public Integer getCaseSampleSize() {
        if (this.caseProportion == null) {
            // A quantitative trait has no case/control split, so both counts report 0 rather than
            // null.
            return 0;
        }
        // Rounds to the nearest int with halves going up: 6000 samples at 0.3 give 1800 cases, and
        // 1001 at 0.5 give round(500.5) = 501.
        return Math.round(this.sampleSize * this.caseProportion);
    }
    
    public Integer getControlSampleSize() {
        if (this.caseProportion == null) {
            return 0;
        }
        // Controls are the remainder after rounding, so cases plus controls always equal
        // sampleSize; 1001 at 0.5 gives 501 cases and 500 controls.
        return this.sampleSize - getCaseSampleSize();
    }

    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SamplingSetting{").append("sampleSize=").append(sampleSize).append(", caseProportion=").append(caseProportion);
        // The derived counts are printed only for binary traits, where they are meaningful.
        if (isBinaryTrait()) {
            sb.append(", caseSampleSize=").append(getCaseSampleSize()).append(", controlSampleSize=").append(getControlSampleSize());
        } else {
            sb.append(", traitType=quantitative");
        }
        sb.append('}');
        return sb.toString();
    }

    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SamplingSetting that = (SamplingSetting) o;
        // Objects.equals lets two quantitative settings, both with a null proportion, compare
        // equal.
        return sampleSize == that.sampleSize && Objects.equals(caseProportion, that.caseProportion);
    }

    
    @Override
    public int hashCode() {
        return Objects.hash(sampleSize, caseProportion);
    }

    public static class Converter implements IDynamicConverter<SamplingSetting> {
        @Override
        public SamplingSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Argument of " + name + " follows keyword-value format: sampleSize=<int> [caseProportion=<float>]";
            
            // 1. 设置默认值
            int sampleSize = 6000;
            Float caseProportion = null; // 默认为 null，代表定量性状

            // 2. 处理 sampleSize (可选)
            if (options.containsKey("sampleSize")) {
                try {
                    // Integer.parseInt also throws NumberFormatException for a key with a null
                    // value, so that case is reported as an invalid integer.
                    sampleSize = Integer.parseInt(options.get("sampleSize"));
                    if (sampleSize <= 0) {
                        throw new ParameterException("The value for 'sampleSize' must be positive. " + correctFormat);
                    }
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'sampleSize' is not a valid integer. " + correctFormat);
                }
            }

            // 3. 处理 caseProportion (可选)
            if (options.containsKey("caseProportion")) {
                String casePropStr = options.get("caseProportion");
                // 检查字符串是否为 null 或空，只有在非空时才进行转换
                if (casePropStr != null && !casePropStr.trim().isEmpty()) {
                    try {
                        caseProportion = Float.parseFloat(casePropStr);
                        // The bounds are exclusive, so 0 and 1 are both rejected.
                        if (caseProportion <= 0 || caseProportion >= 1) {
                            throw new ParameterException("The value for 'caseProportion' must be between 0 and 1 (exclusive). " + correctFormat);
                        }
                    } catch (NumberFormatException e) {
                        throw new ParameterException("The value for 'caseProportion' is not a valid float. " + correctFormat);
                    }
                }
            }
            
            return new SamplingSetting(sampleSize, caseProportion);
        }
    }
}
