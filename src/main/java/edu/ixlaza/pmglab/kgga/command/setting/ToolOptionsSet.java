/*
 * Describes one external tool invocation: the genotype input format, the path to the application
 * and an extra option string. Because the constructor is private, instances come only from the
 * nested Converter. Converter reads the three keys, checks that a given path exists, trims the
 * option string and maps the format text to an InputType constant.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;
import java.util.Map;

public class ToolOptionsSet {
    InputType inputGTYType;
    String appPath;
    String options;

    /**
     * The parameter order (type, options, path) differs from the field order, and Converter passes
     * its values in this order.
     */
    private ToolOptionsSet(InputType inputGTYType, String options, String appPath) {
        this.options = options;
        this.appPath = appPath;
        this.inputGTYType = inputGTYType;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getOptions() {
        return options;
    }

    public InputType getInputGTYType() {
        return inputGTYType;
    }
    public static class Converter implements IDynamicConverter<ToolOptionsSet> {
        @Override
        public ToolOptionsSet convert(String name, Map<String, String> options) {
            // gtyFormat is required: trim is applied without a null check, so a missing key fails
            // at this line.
            String gtyTypeOption = options.get("gtyFormat").trim();
            String appPathOption = options.get("path");
            String plinkOption = options.get("options");
            // The path is optional; when it is given, the file must exist or a ParameterException
            // is raised.
            if (appPathOption != null){
                File filePath = new File(appPathOption);
                if (!filePath.exists()){
                    throw new ParameterException("The plink application by --plink path " + appPathOption + " does not exits.\nPlease download it from  https://www.cog-genomics.org/plink/2.0/ and put it under " + filePath.getParentFile());
                }
            }
            if (plinkOption != null){
                plinkOption = plinkOption.trim();
            }
            // Enum valueOf needs the exact constant name after trimming; any other text raises
            // IllegalArgumentException.
            return new ToolOptionsSet(InputType.valueOf(gtyTypeOption), plinkOption, appPathOption);
        }
    }

    @Override
    public String toString() {
        // The printed form leaves out inputGTYType.
        return "Value{" +
                "options=" + options +
                ", path=" + appPath +
                '}';
    }

}
