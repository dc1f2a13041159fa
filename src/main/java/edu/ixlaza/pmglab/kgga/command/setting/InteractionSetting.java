/*
 * Holds the options for an interaction unit file: the file opened as a LiveFile, a score
 * threshold, whether it has a header, and the field separator. The nested Converter builds it from
 * keyword options. It validates in a fixed order: threshold, then file, then separator, then
 * header flag. The first bad option therefore decides which error the user sees.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class InteractionSetting {
    LiveFile interactionUnitFile = null;
    double scoreFilterThreshold = 0;
    String separator = ",";
    boolean hasHeader = true;

    public String getSeparator() {
        return separator;
    }
    public boolean isHasHeader() {
        return hasHeader;
    }
    public LiveFile getInteractionUnitFile() {
        return interactionUnitFile;
    }
    public double getScoreFilterThreshold() {
        return scoreFilterThreshold;
    }

    /**
     * LiveFile.of opens the path, and its IOException reaches the caller; the converter rethrows
     * it unchecked.
     */
    public InteractionSetting(String interactionUnitFile, double scoreFilterThreshold, boolean hasHeader, String separator) throws IOException {
        this.interactionUnitFile = LiveFile.of(interactionUnitFile);
        this.scoreFilterThreshold = scoreFilterThreshold;
        this.hasHeader = hasHeader;
        this.separator = separator;
    }

    @Override
    public String toString() {
        return "Value{" +
                ", interaction Unit File=" + interactionUnitFile.getPath() +
                ", score Filter Threshold=" + scoreFilterThreshold +
                ", hasHead='" + (hasHeader ? "y" : "n") +
                ", separator='" + separator +
                '}';
    }

    public static class Converter implements IDynamicConverter<InteractionSetting> {
        /**
         * Reads only the keys file, threshold, hasHead and sep from the map; other keys and the
         * name argument play no part in the result.
         */
        public InteractionSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Positional argument of --interaction follows keyword argument: file=path threshold=float";
            String path = null;
            // This default is never returned: a missing threshold throws, and a present one
            // overwrites it.
            float threshold = 0.5f;
            boolean hasHeader = true;
            String fileOption = options.get("file");
            String thresholdOption = options.get("threshold");
            String hasHeaderOption = options.get("hasHead");
            String separator = options.get("sep");

            if (thresholdOption == null)
                throw new ParameterException("Threshold should not be null in " + "IRunner.");

            // Both bounds are exclusive, so 0.5 passes while 0, 1 or 1.2 raise ParameterException.
            // Non-numeric text makes Float.parseFloat throw NumberFormatException instead.
            if (Float.parseFloat(thresholdOption) >= 1 || Float.parseFloat(thresholdOption) <= 0)
                throw new ParameterException("The threshold should be between 0 and 1.");
            threshold = Float.parseFloat(thresholdOption);

            if (fileOption == null)
                throw new ParameterException("File should not be null in " + "IRunner");
            // The path must name an existing regular file. A directory fails here with
            // IllegalArgumentException rather than ParameterException.
            File file = new File(fileOption);
            if (!file.exists() || !file.isFile())
                throw new IllegalArgumentException("The file at the given path does not exist or is not a valid file: " + fileOption);

            path = fileOption;

            // Only a value starting with N, in any case, clears hasHeader; a Y value keeps the
            // default true. Other values are rejected by the check after the separator mapping.
            if(hasHeaderOption!=null&&hasHeaderOption.toUpperCase().startsWith("Y")){hasHeaderOption=hasHeaderOption.toUpperCase();}
            else if(hasHeaderOption!=null&&hasHeaderOption.toUpperCase().startsWith("N")){hasHeader=false;hasHeaderOption=hasHeaderOption.toUpperCase();}

            // Keywords are matched exactly and in upper case, so "tab" is rejected; each accepted
            // keyword is then mapped to its literal character.
            if (!separator.equals("TAB") && !separator.equals("COMMA") && !separator.equals("SEMICOLON") && !separator.equals("BLANK")) {
                throw new ParameterException("Invalid separator: " + separator + ". Supported separators are TAB, COMMA, SEMICOLON, and BLANK.");
            }
            switch (separator) {
                case "TAB":     separator = "\t";break;
                case "COMMA":   separator = ",";break;
                case "SEMICOLON": separator = ";"; break;
                case "BLANK":   separator = " ";
                default: break;
            }
            // Runs after the separator check, so when both options are bad the separator error is
            // reported first. "yes" and "No" pass because only the first letter is compared after
            // upper-casing.
            if (!hasHeaderOption.toUpperCase().startsWith("N") && !hasHeaderOption.toUpperCase().startsWith("Y")) {
                throw new ParameterException("Invalid value of " +hasHeaderOption+ " for combine of "+"--runner");
            }
            // The IOException from LiveFile.of is rethrown as RuntimeException, since convert
            // declares no checked exceptions.
            try {return new InteractionSetting(path, threshold, hasHeader, separator);}
            catch (IOException e) {throw new RuntimeException(e);}
        }
    }
}
