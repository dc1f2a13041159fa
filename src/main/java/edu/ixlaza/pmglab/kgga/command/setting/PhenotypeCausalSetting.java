/*
 * Holds five immutable numeric settings (a causal effect, its heritability, a pleiotropy
 * proportion and two pleiotropy heritabilities) and builds them from keyword-value options. The
 * nested Converter starts from the same defaults as the no-argument constructor. It overrides each
 * value whose key is present with a non-empty value, then enforces pairing and range rules before
 * calling the full constructor. The full constructor checks nothing, so instances built directly
 * skip those rules.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class PhenotypeCausalSetting {
    /**
     * Package-private and final, so each value is fixed once one of the two constructors has run.
     */
    final double causalEffect;
    final double causalHeritability;
    final double pleiotropyIVProportion;
    final double directPleiotropyHeritability;
    final double randPleiotropyHeritability;

    /**
     * Defaults give an effect of 0.50 with heritability 0.05 and turn pleiotropy off by zeroing
     * all three pleiotropy values, a combination that also passes the Converter's pairing checks.
     */
    public PhenotypeCausalSetting() {
        this.causalEffect = 0.50;
        this.causalHeritability = 0.05;

        this.pleiotropyIVProportion = 0;
        this.directPleiotropyHeritability = 0;
        this.randPleiotropyHeritability = 0;
    }

    /**
     * Stores the arguments as given; the zero-pairing and 0 to 1 range rules live only in
     * Converter.convert.
     */
    public PhenotypeCausalSetting(double causalEffect, double causalHeritability, double pleiotropyIVProportion, double directPleiotropyHeritability, double randPleiotropyHeritability) {
        this.causalEffect = causalEffect;
        this.causalHeritability = causalHeritability;
        this.pleiotropyIVProportion = pleiotropyIVProportion;
        this.directPleiotropyHeritability = directPleiotropyHeritability;
        this.randPleiotropyHeritability = randPleiotropyHeritability;
    }

    public double getCausalEffect() {
        return causalEffect;
    }

    public double getCausalHeritability() {
        return causalHeritability;
    }

    public double getPleiotropyIVProportion() {
        return pleiotropyIVProportion;
    }

    public double getDirectPleiotropyHeritability() {
        return directPleiotropyHeritability;
    }

    public double getRandPleiotropyHeritability() {
        return randPleiotropyHeritability;
    }

    @Override
    public String toString() {
        return "PhenotypeCausalSetting{" +
                "causalEffect=" + causalEffect +
                ", causalHeritability=" + causalHeritability +
                ", pleiotropyIVProportion=" + pleiotropyIVProportion +
                ", pleiotropyHeritability=" + directPleiotropyHeritability +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhenotypeCausalSetting that = (PhenotypeCausalSetting) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so fields
        // holding those values compare differently than they would with ==.
        return Double.compare(that.causalEffect, causalEffect) == 0 && Double.compare(that.causalHeritability, causalHeritability) == 0 && Double.compare(that.pleiotropyIVProportion, pleiotropyIVProportion) == 0 && Double.compare(that.directPleiotropyHeritability, directPleiotropyHeritability) == 0 && Double.compare(that.randPleiotropyHeritability, randPleiotropyHeritability) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(causalEffect, causalHeritability, pleiotropyIVProportion, directPleiotropyHeritability);
    }

    public static class Converter implements IDynamicConverter<PhenotypeCausalSetting> {
        @Override
        public PhenotypeCausalSetting convert(String name, Map<String, String> options) {
            // Appended only to the parse-failure messages; the pairing and range errors below use
            // their own text.
            String correctFormat = "Argument of " + name + " follows keyword-value format: \n" +
                    "    causalEffect=<value>\n" +
                    "    causalHeritability=<value>\n" +
                    "    pleiotropyIVProportion=<value>\n" +
                    "    directPleiotropyHeritability=<value>";

            // Local defaults match the no-argument constructor, so a key that is absent or has an
            // empty value keeps these numbers.
            double causalEffect = 0.50;
            double causalHeritability = 0.05;

            double pleiotropyIVProportion = 0;
            double directPleiotropyHeritability = 0;
            double randPleiotropyHeritability = 0;

            // An empty string counts as absent, but a key mapped to null passes the empty test and
            // reaches parseDouble(null), whose NullPointerException becomes a ParameterException;
            // the next four blocks follow the same pattern.
            if (options.containsKey("causalEffect") && !"".equals(options.get("causalEffect"))) {
                try {
                    causalEffect = Double.parseDouble(options.get("causalEffect"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'causalEffect' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("causalHeritability") && !"".equals(options.get("causalHeritability"))) {
                try {
                    causalHeritability = Double.parseDouble(options.get("causalHeritability"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'causalHeritability' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("pleiotropyIVProportion") && !"".equals(options.get("pleiotropyIVProportion"))) {
                try {
                    pleiotropyIVProportion = Double.parseDouble(options.get("pleiotropyIVProportion"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'pleiotropyIVProportion' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("directPleiotropyHeritability") && !"".equals(options.get("directPleiotropyHeritability"))) {
                try {
                    directPleiotropyHeritability = Double.parseDouble(options.get("directPleiotropyHeritability"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'directPleiotropyHeritability' is not a valid number. " + correctFormat);
                }
            }

            if (options.containsKey("randPleiotropyHeritability") && !"".equals(options.get("randPleiotropyHeritability"))) {
                try {
                    randPleiotropyHeritability = Double.parseDouble(options.get("randPleiotropyHeritability"));
                } catch (NumberFormatException | NullPointerException e) {
                    throw new ParameterException("The value for 'randPleiotropyHeritability' is not a valid number. " + correctFormat);
                }
            }

            // Example: options {causalEffect=0} leave causalHeritability at its default 0.05, so
            // the pair 0 and 0.05 fails here; turning the causal part off needs both keys set to
            // 0.
            if ((causalEffect == 0 && causalHeritability != 0) || (causalEffect != 0 && causalHeritability == 0)) {
                throw new ParameterException("The values for 'causalEffect' and 'causalHeritability' must be specified together and be either both zero or both non-zero.");
            }

            // When the proportion is non-zero, at least one of the two pleiotropy heritabilities
            // must be non-zero; when it is zero, both must be zero. Example:
            // pleiotropyIVProportion=0.2 alone fails, while adding
            // directPleiotropyHeritability=0.01 passes.
            if ((pleiotropyIVProportion == 0 && (directPleiotropyHeritability != 0 || randPleiotropyHeritability != 0)) ||
                    (pleiotropyIVProportion != 0 && directPleiotropyHeritability == 0 && randPleiotropyHeritability == 0)) {
                throw new ParameterException("The values for 'pleiotropyIVProportion' and 'directPleiotropyHeritability' or 'randPleiotropyHeritability' must be specified together and be either both zero or both non-zero.");
            }

            // Runs after the pairing check, so a proportion of -0.1 with a non-zero heritability
            // gets past pairing and is rejected here; both bounds are inclusive.
            if (pleiotropyIVProportion < 0 || pleiotropyIVProportion > 1) {
                throw new ParameterException("The value for 'pleiotropyIVProportion' must be between 0 and 1.");
            }

            // Same inclusive bounds for the direct heritability.
            if (directPleiotropyHeritability < 0 || directPleiotropyHeritability > 1) {
                throw new ParameterException("The value for 'directPleiotropyHeritability' must be between 0 and 1.");
            }

            return new PhenotypeCausalSetting(causalEffect, causalHeritability, pleiotropyIVProportion, directPleiotropyHeritability, randPleiotropyHeritability);
        }
    }
}
