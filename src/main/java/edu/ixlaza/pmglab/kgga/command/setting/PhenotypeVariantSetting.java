/*
 * Holds a QTL pattern string, a heritability, a prevalence and a confounding level, and parses
 * them from keyword-value options through the nested Converter. The pattern is only checked for
 * being non-blank; its syntax is neither parsed nor validated here. Blank prevalence or
 * confounding values become NaN, and numeric values are not range-checked.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class PhenotypeVariantSetting {
    String qtlPattern;
    double heritability;
    double prevalence;
    double confounding;

    public PhenotypeVariantSetting() {
        // The same default pattern string is repeated in Converter.convert, so a change to one
        // should be matched in the other.
        this.qtlPattern = "50:1&50:2&50:3";
        this.heritability = 0.25;
        // NaN here, while the Converter's prevalence default is 0.01.
        this.prevalence = Double.NaN;
        this.confounding = 0;
    }

    public PhenotypeVariantSetting(String qtlPattern, double heritability, double prevalence, double confounding) {
        this.qtlPattern = qtlPattern;
        this.heritability = heritability;
        this.prevalence = prevalence;
        this.confounding = confounding;
    }

    public String getQtlPattern() {
        return qtlPattern;
    }

    public double getHeritability() {
        return heritability;
    }

    public double getPrevalence() {
        return prevalence;
    }

    public double getConfounding() {
        return confounding;
    }

    @Override
    public String toString() {
        return "PhenotypeVariantSetting{" +
                "qtlPattern='" + qtlPattern + '\'' +
                ", heritability=" + heritability +
                ", prevalence=" + prevalence +
                ", confounding=" + confounding +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhenotypeVariantSetting that = (PhenotypeVariantSetting) o;
        // Double.compare treats NaN as equal, so two settings whose prevalence or confounding is
        // NaN can still be equal.
        return Double.compare(that.heritability, heritability) == 0 && Double.compare(that.prevalence, prevalence) == 0 && Double.compare(that.confounding, confounding) == 0 && Objects.equals(qtlPattern, that.qtlPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(qtlPattern, heritability, prevalence, confounding);
    }

    public static class Converter implements IDynamicConverter<PhenotypeVariantSetting> {
        @Override
        public PhenotypeVariantSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Argument of " + name + " follows keyword-value format: qtlPattern=<pattern> heritability=<value> prevalence=<value> confounding=<value>";
            String qtlPattern = "50:1&50:2&50:3";
            double heritability = 0.25;
            // Converter default for prevalence; differs from the no-argument constructor's NaN.
            double prevalence = 0.01;
            double confounding = 0;

            // A null or whitespace-only pattern is rejected, but an accepted pattern is stored
            // untrimmed, exactly as given.
            if (options.containsKey("qtlPattern")) {
                qtlPattern = options.get("qtlPattern");
                if (qtlPattern == null || qtlPattern.trim().isEmpty()) {
                    throw new ParameterException("The value for 'qtlPattern' cannot be empty.");
                }
            }

            // An empty heritability value reaches parseDouble("") and is reported as not a valid
            // number.
            if (options.containsKey("heritability")) {
                try {
                    heritability = Double.parseDouble(options.get("heritability"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'heritability' is not a valid number. " + correctFormat);
                }
            }

            // Trimmed blank input maps to NaN rather than to the 0.01 default; a missing map value
            // throws NullPointerException on trim and is reported the same way as bad text.
            if (options.containsKey("prevalence")) {
                try {
                    String val = options.get("prevalence").trim();
                    if (val.isEmpty()) {
                        prevalence = Double.NaN;
                    } else {
                        prevalence = Double.parseDouble(val);
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'prevalence' is not a valid number. " + correctFormat);
                }
            }

            // A blank confounding value becomes NaN, not the default 0, so callers reading
            // getConfounding may see NaN.
            if (options.containsKey("confounding")) {
                try {
                    String val = options.get("confounding").trim();
                    if (val.isEmpty()) {
                        confounding = Double.NaN;
                    } else {
                        confounding = Double.parseDouble(val);
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'confounding' is not a valid number. " + correctFormat);
                }
            }

            return new PhenotypeVariantSetting(qtlPattern, heritability, prevalence, confounding);
        }
    }
}
