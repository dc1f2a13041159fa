/*
 * Holds three numeric parameters of a timing gene model: a peak time, a scale width and an
 * amplitude. Instances come from the constructors or from keyword-value options through the nested
 * Converter. Converter starts from the same defaults as the no-argument constructor (20, 20 and
 * 10) and parses each key that is present as a double. No range checks are applied at either entry
 * point.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class TimingGeneModelSetting {

    // 峰值时间
    double peakTime;
    // 尺度宽度
    double scaleWidth;
    // 振幅
    double amplitude;

    /**
     * These defaults must stay in step with the converter's local defaults, or a setting built
     * from no options would differ from the default setting.
     */
    public TimingGeneModelSetting() {
        this.peakTime = 20;
        this.scaleWidth = 20;
        this.amplitude = 10;
    }

    public TimingGeneModelSetting(double peakTime, double scaleWidth, double amplitude) {
        this.peakTime = peakTime;
        this.scaleWidth = scaleWidth;
        this.amplitude = amplitude;
    }

    public double getPeakTime() {
        return peakTime;
    }
    
    public double getScaleWidth() {
        return scaleWidth;
    }

    public double getAmplitude() {
        return amplitude;
    }

    @Override
    public String toString() {
        return "TimingGeneModelSetting{" +
                "peakTime=" + peakTime +
                ", scaleWidth=" + scaleWidth +
                ", amplitude=" + amplitude +
                '}';
    }

    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimingGeneModelSetting that = (TimingGeneModelSetting) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with the boxed hashing in hashCode.
        return Double.compare(that.peakTime, peakTime) == 0 && Double.compare(that.scaleWidth, scaleWidth) == 0 && Double.compare(that.amplitude, amplitude) == 0;
    }

    
    @Override
    public int hashCode() {
        return Objects.hash(peakTime, scaleWidth, amplitude);
    }

    // 内部解析器
    public static class Converter implements IDynamicConverter<TimingGeneModelSetting> {

        @Override
        public TimingGeneModelSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Argument of " + name + " follows keyword-value format: peakTime=<value> scaleWidth=<value> amplitude=<value>";

            // 默认值
            double peakTime = 20;
            double scaleWidth = 20;
            double amplitude = 10;

            if (options.containsKey("peakTime")) {
                try {
                    peakTime = Double.parseDouble(options.get("peakTime"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'peakTime' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("scaleWidth")) {
                try {
                    scaleWidth = Double.parseDouble(options.get("scaleWidth"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'scaleWidth' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("amplitude")) {
                try {
                    amplitude = Double.parseDouble(options.get("amplitude"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'amplitude' is not a valid number. " + correctFormat);
                }
            }
            // Zero or negative values are passed through unchanged.
            return new TimingGeneModelSetting(peakTime, scaleWidth, amplitude);
        }
    }

}
