/*
 * Holds the parsed settings of the --afgre option: field names, integer scale values and a combine
 * flag. The constructor is private, so instances come only from the nested Converter, which builds
 * them from the keyword map given by the command parser.
 */
package edu.ixlaza.pmglab.kgga.command.validator;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Arrays;
import java.util.Map;

public class AFGRESetting {
    String[] fields = null;
    int[] cs = null;
    boolean combine = false;

    public String[] getFields() {
        return fields;
    }

    public int[] getCs() {
        return cs;
    }

    public boolean isCombine() {
        return combine;
    }

    private AFGRESetting(String[] fields, int[] cs, boolean combine) {
        this.fields = fields;
        this.cs = cs;
        this.combine = combine;
    }

    @Override
    public String toString() {
        return "Value{" +
                "fields=" + Arrays.toString(fields) +
                ", c=" + Arrays.toString(cs) +
                ", combine='" + (combine ? "y" : "n") + '\'' +
                '}';
    }

    /**
     * Unlike toString, this prints only the field list.
     */
    public String getAllFields() {
        return "Value{" +
                "fields=" + Arrays.toString(fields) +
                '}';
    }

    /**
     * Reads "field" and "scale" as comma-separated lists and "combine" as y/n by its first letter,
     * in any case. For example, field=a,b scale=10,100 combine=yes gives fields [a, b], cs [10,
     * 100] and combine true.
     */
    public static class Converter implements IDynamicConverter<AFGRESetting> {

        @Override
        public AFGRESetting convert(String name, Map<String, String> options) {
            String[] fieldNames = null;
            int[] cVs = null;
            boolean composite = false;

            String fieldNameOption = options.get("field");
            String scalesOption = options.get("scale");
            // The value is uppercased here, so both "y…" and "Y…" match the prefix tests below.
            String compositeOption = options.get("combine").toUpperCase();

            if (fieldNameOption != null) {
                fieldNames = fieldNameOption.split(",");
            }
            if (scalesOption != null) {
                String[] cVsStr = scalesOption.split(",");
                cVs = new int[cVsStr.length];
                for (int i = 0; i < cVs.length; i++) {
                    // Each item must be a plain integer; an empty item, as in "10,,100", makes
                    // parseInt throw a NumberFormatException.
                    cVs[i] = Integer.parseInt(cVsStr[i]);
                }
            }
            if (compositeOption.startsWith("Y")) {
                composite = true;
            } else {
                composite = false;
            }

            // The required options are checked only after all parsing, so a bad scale number fails
            // before a missing field is reported.
            if (fieldNames == null) {
                throw new ParameterException("Positional argument of --afgre follows keyword argument: <field> [c=10,100,1000] [combine=y]");
            }
            if (cVs == null) {
                throw new ParameterException("Positional argument of --afgre follows keyword argument: <field> [c=10,100,1000] [combine=y]");
            }
            // The flag is already set by this point, but any value not starting with N or Y, such
            // as "true", is still rejected.
            if (!(compositeOption.startsWith("N") || compositeOption.startsWith("Y"))) {
                throw new ParameterException("Invalid value of " + compositeOption + " for combine of -afgre");
            }
            return new AFGRESetting(fieldNames, cVs, composite);
        }
    }
}
