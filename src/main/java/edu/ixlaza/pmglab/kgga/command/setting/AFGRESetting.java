/*
 * Parses and holds an AFGRE option: comma-separated field names, a comma-separated list of integer
 * scales and a yes/no combine flag. The constructor is private, so instances come from the nested
 * Converter. It reads the field, scale and combine keys from an option map, splits and parses
 * them, and rejects input that lacks fields or scales or whose combine value starts with neither Y
 * nor N.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Arrays;
import java.util.Map;

public class AFGRESetting {
    String[] fields = null;
    int[] scales = null;
    boolean combine = false;

    public String[] getFields() {
        return fields;
    }

    /**
     * Returns the scales array held by this object, not a copy, so a caller that changes it
     * changes this setting.
     */
    public int[] getCs() {
        return scales;
    }

    public boolean isCombine() {
        return combine;
    }

    private AFGRESetting(String[] fields, int[] Cs, boolean combine) {
        this.fields = fields;
        this.scales = Cs;
        this.combine = combine;
    }

    @Override
    public String toString() {
        return "Value{" +
                "fields=" + Arrays.toString(fields) +
                ", c=" + Arrays.toString(scales) +
                ", combine='" + (combine ? "y" : "n") + '\'' +
                '}';
    }

    /**
     * Like toString, but shows only the field names and leaves out scales and combine.
     */
    public String getAllFields() {
        return "Value{" +
                "fields=" + Arrays.toString(fields) +
                '}';
    }


    public static class Converter implements IDynamicConverter<AFGRESetting> {
        @Override
        public AFGRESetting convert(String name, Map<String, String> options) {
            String[] tmpFields = null;
            int[] tmpCs = null;
            boolean tmpCombine = false;

            // value init
            String valueFields = options.get("field");
            String valueCs = options.get("scale");
            // Uppercased so that y, yes or YES all pass the Y and N prefix tests below.
            String valueCompositeWeight = options.get("combine").toUpperCase();
            // check value
            if (valueFields != null) {
                // Split on commas without trimming, so "a, b" gives the fields a and " b".
                tmpFields = valueFields.split(",");
            }
            if (valueCs != null) {
                // Each comma token becomes one int in order, e.g. 10,100,1000 gives {10, 100,
                // 1000}; tokens are not trimmed, so "10, 100" throws NumberFormatException.
                String[] tmp = valueCs.split(",");
                tmpCs = new int[tmp.length];
                for (int i = 0; i < tmpCs.length; i++) {
                    tmpCs[i] = Integer.parseInt(tmp[i]);
                }
            }

            if (valueCompositeWeight.startsWith("Y")) {
                tmpCombine = true;
            }

            // These checks run only after all parsing, so a malformed scale number fails first
            // with NumberFormatException.
            if (tmpFields == null) {
                throw new ParameterException("Positional argument of --afgre follows keyword argument: <field> [c=10,100,1000] [combine=y]");
            }
            if (tmpCs == null) {
                throw new ParameterException("Positional argument of --afgre follows keyword argument: <field> [c=10,100,1000] [combine=y]");
            }
            // Rejects a combine value such as MAYBE; the flag was already set above, so this step
            // only validates.
            if (!valueCompositeWeight.startsWith("N") && !valueCompositeWeight.startsWith("Y")) {
                throw new ParameterException("Invalid value of " + valueCompositeWeight + " for combine of -afgre");
            }
            return new AFGRESetting(tmpFields, tmpCs, tmpCombine);
        }
    }
}
