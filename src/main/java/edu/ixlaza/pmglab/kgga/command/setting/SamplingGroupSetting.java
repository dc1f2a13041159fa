/*
 * Holds a group count and an overlap fraction, parsed from keyword-value options by the nested
 * Converter. The Converter requires both keys and enforces groupNum above zero and overlapping
 * within 0 to 1 inclusive. The public constructor performs no checks, so the two isValid methods
 * let callers apply the same rules afterwards.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class SamplingGroupSetting {
    int groupNum;
    float overlapping;

    /**
     * These defaults are not used by Converter.convert, which rejects options missing either key.
     */
    public SamplingGroupSetting() {
        this.groupNum = 1;
        this.overlapping = 0.0f;
    }

    /**
     * Accepts any values; isValidGroupNum and isValidOverlapping mirror the Converter's rules for
     * instances made here.
     */
    public SamplingGroupSetting(int groupNum, float overlapping) {
        this.groupNum = groupNum;
        this.overlapping = overlapping;
    }

    public int getGroupNum() {
        return groupNum;
    }

    public float getOverlapping() {
        return overlapping;
    }

    public boolean isValidGroupNum() {
        return groupNum > 0;
    }

    public boolean isValidOverlapping() {
        return overlapping >= 0 && overlapping <= 1;
    }

    @Override
    public String toString() {
        return "SamplingGroupSetting{" +
                "groupNum=" + groupNum +
                ", overlapping=" + overlapping +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SamplingGroupSetting that = (SamplingGroupSetting) o;
        // Float.compare treats NaN overlaps as equal and 0.0f as different from -0.0f.
        return groupNum == that.groupNum && Float.compare(that.overlapping, overlapping) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupNum, overlapping);
    }

    public static class Converter implements IDynamicConverter<SamplingGroupSetting> {
        @Override
        public SamplingGroupSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Argument of " + name + " follows keyword-value format: groupNum=<int> overlapping=<float>";

            int groupNum = 1;
            float overlapping = 0.0f;

            // Parse the groupNum option
            if (options.containsKey("groupNum")) {
                try {
                    groupNum = Integer.parseInt(options.get("groupNum"));
                    if (groupNum <= 0) {
                        throw new ParameterException("The value for 'groupNum' must be positive. " + correctFormat);
                    }
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'groupNum' is not a valid integer. " + correctFormat);
                }
            } else {
                throw new ParameterException("Missing required parameter 'groupNum'. " + correctFormat);
            }

            // Parse the overlapping option
            if (options.containsKey("overlapping")) {
                try {
                    overlapping = Float.parseFloat(options.get("overlapping"));
                    if (overlapping < 0 || overlapping > 1) {
                        throw new ParameterException("The value for 'overlapping' must be between 0 and 1 (inclusive). " + correctFormat);
                    }
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'overlapping' is not a valid float. " + correctFormat);
                }
            } else {
                throw new ParameterException("Missing required parameter 'overlapping'. " + correctFormat);
            }

            return new SamplingGroupSetting(groupNum, overlapping);
        }
    }
}
