/*
 * Holds parsed association-test options: method names, a sex flag, integer interaction values with
 * a flag saying whether any were given, a standardBeta flag and a minimum cell count. The nested
 * Converter builds it from the method, sex, interaction, standardBeta and minCell keys of an
 * option map. It turns Y-prefixed values into true and comma lists into arrays. The one-argument
 * constructor sets only the method list, and hashCode depends on the method names alone.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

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
    /**
     * Stays 0 when the minCell key is absent or empty.
     */
    int cell = 0;

    /**
     * convert passes hasInter as true exactly when it parsed a non-blank interaction list, so the
     * flag matches interactions being non-null.
     */
    public AssociationOptionSetting(String[] method, boolean sex, boolean hasInter, int[] interactions, boolean standardBeta, int cell) {
        this.associationMethod = method;
        this.useSex = sex;
        this.useInter = hasInter;
        this.interactions = interactions;
        this.standardBeta = standardBeta;
        this.cell = cell;
    }

    /**
     * Leaves interactions null, standardBeta false and cell 0 through the field defaults.
     */
    public AssociationOptionSetting(String[] method) {
        this.associationMethod = method;
        this.useSex = false;
        this.useInter = false;
    }

    public String[] getAssociationMethod() {
        return associationMethod;
    }

    public boolean isUseInter() {
        return useInter;
    }

    /**
     * Null when no non-blank interaction option was given.
     */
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

    /**
     * Hashes the text of the method array, so settings with the same method names in the same
     * order hash alike; for example {a,b} hashes the string "[a, b]". Every setting with null
     * methods hashes ".", and the other fields are ignored.
     */
    @Override
    public int hashCode() {
        String cnvRegionName = associationMethod == null ? "." : Arrays.toString(associationMethod);
        return cnvRegionName.hashCode();
    }

    public static class Converter implements IDynamicConverter<AssociationOptionSetting> {
        @Override
        public AssociationOptionSetting convert(String name, Map<String, String> options) {
            // The same message is thrown for a blank method list and for a negative minCell.
            String correctFormat = "Positional argument of --assoc follows keyword argument: method=<method1>,<method2> [sex=y/n] [interaction=1,...] [standardBeta=y/n] [cell=<positive integer>] [missingValue=-9]";
            String[] tmpAssociationMethods = null;
            boolean tmpUseSex = false;
            boolean tmpUseInter = false;
            boolean tmpStandardBeta = false;
            int[] tmpInteractions = null;
            int tmpCell = 0;
            // value init
            String valueAssociationMethod = options.get("method");
            String valueUseSex = options.get("sex");
            String valueInteractions = options.get("interaction");
            String valueStandardBeta = options.get("standardBeta");
            // The cell count is read from the minCell key.
            String valueCell = options.get("minCell");
            // check value
            if (valueAssociationMethod != null) {
                // A whitespace-only method value is rejected with the format message, while an
                // absent method key leaves the methods null without error.
                if (valueAssociationMethod.trim().isEmpty()) {
                    tmpAssociationMethods = new String[0];
                    throw new ParameterException(correctFormat);
                }
                tmpAssociationMethods = valueAssociationMethod.split(",");
            }
            if (valueUseSex != null) {
                // Any value not starting with Y or y, such as n or x, leaves the flag false
                // without complaint.
                if (valueUseSex.toUpperCase().startsWith("Y")) {
                    tmpUseSex = true;
                    valueUseSex = valueUseSex.toUpperCase();
                }
            }
            if (valueStandardBeta != null) {
                // Same rule as sex: only a Y prefix in any case turns standardBeta on.
                if (valueStandardBeta.toUpperCase().startsWith("Y")) {
                    tmpStandardBeta = true;
                    valueStandardBeta = valueStandardBeta.toUpperCase();
                }
            }

            if (valueInteractions != null) {
                // A blank list leaves interactions null and useInter false. The list 1,3 gives {1,
                // 3} and useInter true, and an untrimmed token such as " 3" throws
                // NumberFormatException.
                if (!valueInteractions.trim().isEmpty()) {
                    String[] tmp = valueInteractions.split(",");
                    tmpInteractions = new int[tmp.length];
                    for (int i = 0; i < tmp.length; i++) {
                        tmpInteractions[i] = Integer.parseInt(tmp[i]);
                    }
                    tmpUseInter = true;
                }
            }
            if (valueCell != null) {
                // An empty minCell keeps 0, a negative one such as -2 throws the format message,
                // and 5 gives cell 5.
                if (valueCell.isEmpty()) {

                } else {
                    if (Integer.parseInt(valueCell) < 0) {
                        throw new ParameterException(correctFormat);
                    }
                    tmpCell = Integer.parseInt(valueCell);
                }
            }

            return new AssociationOptionSetting(tmpAssociationMethods, tmpUseSex, tmpUseInter, tmpInteractions, tmpStandardBeta, tmpCell);
        }
    }
}
