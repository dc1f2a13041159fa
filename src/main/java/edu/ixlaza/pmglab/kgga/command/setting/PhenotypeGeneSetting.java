/*
 * Holds the number of driver genes, a heritability and a prevalence, and parses them from
 * keyword-value options through the nested Converter. Values are checked only for being parseable
 * numbers; no ranges are enforced. The no-argument constructor and the Converter differ on
 * prevalence, NaN versus 0.01.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class PhenotypeGeneSetting {
    int maxDrivers;
    double heritability;

    double prevalence;

    /**
     * Prevalence defaults to NaN here, whereas Converter.convert starts from 0.01, so options
     * without a prevalence key yield 0.01.
     */
    public PhenotypeGeneSetting() {
        this.maxDrivers = 200;
        this.heritability = 0.15;
        this.prevalence = Double.NaN;
    }

    public PhenotypeGeneSetting(int maxDrivers, double heritability, double prevalence) {
        this.maxDrivers = maxDrivers;
        this.heritability = heritability;
        this.prevalence = prevalence;
    }

    public int getMaxDrivers() {
        return maxDrivers;
    }

    public double getHeritability() {
        return heritability;
    }

    public double getPrevalence() {
        return prevalence;
    }

    @Override
    public String toString() {
        return "PhenotypeGeneSetting{" +
                "maxDriverNum=" + maxDrivers +
                ", heritability=" + heritability +
                ", prevalence=" + prevalence +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhenotypeGeneSetting that = (PhenotypeGeneSetting) o;
        // Double.compare makes two settings with NaN prevalence equal, which == on the fields
        // would not.
        return maxDrivers == that.maxDrivers && Double.compare(that.heritability, heritability) == 0 && Double.compare(that.prevalence, prevalence) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxDrivers, heritability, prevalence);
    }

    public static class Converter implements IDynamicConverter<PhenotypeGeneSetting> {
        @Override
        public PhenotypeGeneSetting convert(String name, Map<String, String> options) {
            // The option key is maxDriverNum even though the field is maxDrivers.
            String correctFormat = "Argument of " + name + " follows keyword-value format: maxDriverNum=<integer> heritability=<value> prevalence=<value>";
            int maxDrivers = 200;
            double heritability = 0.15;
            double prevalence = 0.01;

            // Unlike the causal setting, an empty value is not skipped: "maxDriverNum=" sends ""
            // to Integer.parseInt, which throws NumberFormatException and is reported as a
            // ParameterException.
            if (options.containsKey("maxDriverNum")) {
                try {
                    maxDrivers = Integer.parseInt(options.get("maxDriverNum"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'maxDriverNum' is not a valid integer. " + correctFormat);
                }
            }

            if (options.containsKey("heritability")) {
                try {
                    heritability = Double.parseDouble(options.get("heritability"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'heritability' is not a valid number. " + correctFormat);
                }
            }

            // The value is trimmed first, then "NaN" or a blank string maps to Double.NaN, which
            // is how options request the no-argument constructor's prevalence instead of the 0.01
            // default.
            if (options.containsKey("prevalence")) {
                try {
                    String valS = options.get("prevalence").trim();
                    if (valS.equals("NaN") || valS.isEmpty()) {
                        prevalence = Double.NaN;
                    } else {
                        prevalence = Double.parseDouble(valS);
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'prevalence' is not a valid number. " + correctFormat);
                }
            }

            return new PhenotypeGeneSetting(maxDrivers, heritability, prevalence);
        }
    }
}
