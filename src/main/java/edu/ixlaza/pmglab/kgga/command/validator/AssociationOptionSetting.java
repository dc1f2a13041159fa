/*
 * Holds the parsed --assoc settings: association method names, a sex flag, interaction indices
 * with their use flag, a standardized-beta flag and a cell count. The nested Converter turns the
 * parser's key/value map into an instance, and hashCode depends only on the method names.
 */
package edu.ixlaza.pmglab.kgga.command.validator;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Arrays;
import java.util.Map;

public class AssociationOptionSetting {
    String[] associationMethod = null;
    boolean useSex = false;
    boolean standardBeta = false;
    int[] interactions = null;
    boolean useInter = false;
    int cell = 0;

    public AssociationOptionSetting(String[] associationMethod, boolean useSex, boolean useInter, int[] interactions, boolean standardBeta, int cell) {
        this.associationMethod = associationMethod;
        this.useSex = useSex;
        this.useInter = useInter;
        this.interactions = interactions;
        this.standardBeta = standardBeta;
        this.cell = cell;
    }

    /**
     * This constructor leaves interactions null, standardBeta false and cell 0 at their field
     * defaults.
     */
    public AssociationOptionSetting(String[] associationMethod) {
        this.associationMethod = associationMethod;
        this.useSex = false;
        this.useInter = false;
    }

    public String[] getAssociationMethod() {
        return associationMethod;
    }

    public boolean isUseInter() {
        return useInter;
    }

    public int[] getInteractionParameters() {
        return interactions;
    }

    public boolean isUseSex() {
        return useSex;
    }

    public boolean getStandardBeta() {
        return standardBeta;
    }

    public int getCell() {
        return cell;
    }

    @Override
    public int hashCode() {
        // Only the method list feeds the hash, so settings that differ only in sex, interactions
        // or cell hash alike. A null list hashes as the string ".".
        String region = associationMethod == null ? "." : Arrays.toString(associationMethod);
        return region.hashCode();
    }

    public static class Converter implements IDynamicConverter<AssociationOptionSetting> {

        @Override
        public AssociationOptionSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Positional argument of --assoc follows keyword argument: " +
                    "method=<method1>,<method2> [sex=y/n] [interaction=1,...] [standardBeta=y/n] " +
                    "[cell=<positive integer>] [missingValue=-9]";

            String[] methodNames = null;
            boolean useSex = false;
            boolean useInter = false;
            boolean standardBeta = false;
            int[] interactions = null;
            int cell = 0;

            String methodOption = options.get("method");
            String sexOption = options.get("sex");
            String interactionOptions = options.get("interaction");
            String standardBetaOption = options.get("standardBeta");
            // The cell count is read from the key "minCell".
            String cellOption = options.get("minCell");


            // An absent method key leaves methodNames null without error, while a present but
            // blank value throws.
            if (methodOption != null) {
                if (methodOption.trim().isEmpty()) {
                    methodNames = new String[0];
                    throw new ParameterException(correctFormat);
                } else {
                    methodNames = methodOption.split(",");
                }
            }

            // Only values beginning with y or Y turn the flag on; every other value, valid or not,
            // leaves it false without error.
            if (sexOption != null && sexOption.toUpperCase().startsWith("Y")) {
                useSex = true;
                sexOption = sexOption.toUpperCase();
            }
            if (standardBetaOption != null && standardBetaOption.toUpperCase().startsWith("Y")) {
                standardBeta = true;
                standardBetaOption = standardBetaOption.toUpperCase();
            }

            // For example, "interaction=1,3" gives [1, 3] and turns useInter on; a blank value
            // leaves both at their defaults. Non-integer items make parseInt throw.
            if (interactionOptions != null && !interactionOptions.trim().isEmpty()) {
                String[] interactionStrs = interactionOptions.split(",");
                interactions = new int[interactionStrs.length];
                for (int i = 0; i < interactionStrs.length; ++i) {
                    interactions[i] = Integer.parseInt(interactionStrs[i]);
                }
                useInter = true;
            }

            // "minCell=5" gives cell 5, a negative number throws the format message, and an absent
            // or empty value keeps 0.
            if (cellOption != null && !cellOption.isEmpty()) {
                if (Integer.parseInt(cellOption) < 0) {
                    throw new ParameterException(correctFormat);
                }
                cell = Integer.parseInt(cellOption);
            }

            return new AssociationOptionSetting(methodNames, useSex, useInter, interactions, standardBeta, cell);
        }
    }
}
