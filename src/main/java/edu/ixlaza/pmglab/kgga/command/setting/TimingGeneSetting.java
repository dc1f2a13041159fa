/*
 * Holds the settings for simulating age-dependent gene expression: an age range with its step,
 * samples per age, a cap on timing genes and a sample count. Instances come from the constructors
 * or from keyword-value options through the nested Converter. Converter copies the same defaults
 * as the no-argument constructor into locals and overrides only the keys that are present, each
 * parsed on its own. Nothing checks how the fields relate, for example that startAge lies below
 * endAge.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class TimingGeneSetting {
    int startAge;
    int endAge;
    /**
     * A double, unlike the int ages, so fractional steps such as 0.5 can be expressed.
     */
    double ageInterval;
    int sampleSizePerAge;
    int maxTimeGenes;
    int sampleNum;

    public TimingGeneSetting(){
        this.startAge = 0;
        this.endAge = 60;
        this.ageInterval = 1;
        this.sampleSizePerAge = 10;
        this.maxTimeGenes = 500;
        this.sampleNum = 1;
    }

    public TimingGeneSetting(int startAge, int endAge, double ageInterval, int sampleSizePerAge, int maxTimeGenes, int sampleNum){
        this.startAge = startAge;
        this.endAge = endAge;
        this.ageInterval = ageInterval;
        this.sampleSizePerAge = sampleSizePerAge;
        this.maxTimeGenes = maxTimeGenes;
        this.sampleNum = sampleNum;
    }

    public int getStartAge() {
        return startAge;
    }

    public int getEndAge() {
        return endAge;
    }

    public double getAgeInterval() {
        return ageInterval;
    }

    public int getSampleSizePerAge() {
        return sampleSizePerAge;
    }

    public int getMaxTimeGenes() {
        return maxTimeGenes;
    }

    public int getSampleNum() {
        return sampleNum;
    }

    @Override
    public String toString() {
        return "TimingGeneSetting{" +
                "startAge=" + startAge +
                ", endAge=" + endAge +
                ", ageInterval=" + ageInterval +
                ", sampleSizePerAge=" + sampleSizePerAge +
                ", maxTimeGenes=" + maxTimeGenes +
                ", sampleNum=" + sampleNum +
                '}';
    }

    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimingGeneSetting that = (TimingGeneSetting) o;
        // Double.compare is used for the one double field so that equality matches the boxed
        // hashing in hashCode.
        return startAge == that.startAge && endAge == that.endAge && Double.compare(that.ageInterval, ageInterval) == 0 && sampleSizePerAge == that.sampleSizePerAge && maxTimeGenes == that.maxTimeGenes && sampleNum == that.sampleNum;
    }

    
    @Override
    public int hashCode() {
        return Objects.hash(startAge, endAge, ageInterval, sampleSizePerAge, maxTimeGenes, sampleNum);
    }

    public static class Converter implements IDynamicConverter<TimingGeneSetting> {
        @Override
        public TimingGeneSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Argument of " + name + " follows keyword-value format: startAge=<int> endAge=<int> ageInterval=<value> sampleSizePerAge=<int> maxTimeGenes=<int>,sampleNum=<int>";
            // These locals mirror the no-argument constructor's defaults and must be kept in step
            // with them.
            int startAge = 0;
            int endAge = 60;
            double ageInterval = 1;
            int sampleSizePerAge = 10;
            int maxTimeGenes = 500;
            int sampleNum = 1;

            // The integer keys are parsed with no range check, so negative or zero values pass
            // through.
            if (options.containsKey("startAge")) {
                try {
                    startAge = Integer.parseInt(options.get("startAge"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'startAge' is not a valid integer. " + correctFormat);
                }
            }

            if (options.containsKey("endAge")) {
                try {
                    endAge = Integer.parseInt(options.get("endAge"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'endAge' is not a valid integer. " + correctFormat);
                }
            }

            // Any parseable double is accepted, including 0 or a negative step.
            if (options.containsKey("ageInterval")) {
                try {
                    ageInterval = Double.parseDouble(options.get("ageInterval"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'ageInterval' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("sampleSizePerAge")) {
                try {
                    sampleSizePerAge = Integer.parseInt(options.get("sampleSizePerAge"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'sampleSizePerAge' is not a valid integer. " + correctFormat);
                }
            }

            // The option key read here is maxTimingGenes; it fills the maxTimeGenes field, while
            // the getter and toString use the field name.
            if (options.containsKey("maxTimingGenes")) {
                try {
                    maxTimeGenes = Integer.parseInt(options.get("maxTimingGenes"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'maxTimingGenes' is not a valid integer. " + correctFormat);
                }
            }

            if (options.containsKey("sampleNum")) {
                try {
                    sampleNum = Integer.parseInt(options.get("sampleNum"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'sampleNum' is not a valid integer. " + correctFormat);
                }
            }

            // Arguments are passed in the constructor's parameter order; swapping the two age ints
            // would not be caught by the compiler.
            return new TimingGeneSetting(startAge, endAge, ageInterval, sampleSizePerAge, maxTimeGenes, sampleNum);
        }
    }
}
