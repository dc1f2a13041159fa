/*
 * Holds three per-gene QTL settings: the maximum QTL count, an effect scaling factor and a
 * heritability, with defaults 5, 0.5 and 0.25. The nested Converter fills them from the keyword
 * options maxQTLNum, effectScale and heritability. It keeps the default for any key left out and
 * raises ParameterException for a value that does not parse. Value-based equals and hashCode let
 * settings be compared and used as keys.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class XqtlGeneSetting {
    /**
     * max number of QTLs for a gene
     */
    int maxNum;

    /**
     * the scaling factor for effects
     */
    double effectScale;

    /**
     * the heritability
     */
    double heritability;

    /**
     * These defaults match the starting values in Converter.convert, so an empty option map gives
     * an equal object.
     */
    public XqtlGeneSetting() {
        this.maxNum = 5;
        this.effectScale = 0.5;
        this.heritability = 0.25;
    }

    public XqtlGeneSetting(int maxNum, double effectScale, double heritability) {
        this.maxNum = maxNum;
        this.effectScale = effectScale;
        this.heritability = heritability;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public double getEffectScale() {
        return effectScale;
    }

    public double getHeritability() {
        return heritability;
    }

    @Override
    public String toString() {
        return "XqtlGeneSetting{" +
                "maxQTLNum=" + maxNum +
                ", effectScale=" + effectScale +
                ", heritability=" + heritability +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XqtlGeneSetting that = (XqtlGeneSetting) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return maxNum == that.maxNum && Double.compare(that.effectScale, effectScale) == 0 && Double.compare(that.heritability, heritability) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxNum, effectScale, heritability);
    }


    public static class Converter implements IDynamicConverter<XqtlGeneSetting> {

        @Override
        public XqtlGeneSetting convert(String name, Map<String, String> options) {
            // Appended to every error message so the user sees the expected syntax.
            String correctFormat = "Argument of " + name + " follows keyword-value format: maxQTLNum=<integer> effectScale=<value> heritability=<value>";

            int maxNum = 5;
            double effectScale = 0.5;
            double heritability = 0.25;

            // Integer.parseInt rejects decimals, so "maxQTLNum=3.5" fails. A key present with a
            // null value is caught too, since parseDouble throws NullPointerException on null.
            if (options.containsKey("maxQTLNum")) {
                try {
                    maxNum = Integer.parseInt(options.get("maxQTLNum"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'maxQTLNum' is not a valid integer. " + correctFormat);
                }
            }

            if (options.containsKey("effectScale")) {
                try {
                    effectScale = Double.parseDouble(options.get("effectScale"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'effectScale' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("heritability")) {
                try {
                    heritability = Double.parseDouble(options.get("heritability"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'heritability' is not a valid number. " + correctFormat);
                }
            }

            // For example, options containing only effectScale=0.8 give maxNum 5, effectScale 0.8
            // and heritability 0.25.
            return new XqtlGeneSetting(maxNum, effectScale, heritability);
        }
    }
}
