/*
 * Holds the settings for gene-set association, and its Converter builds them from the parsed
 * sub-options of --gene-set-assoc. The converter checks each sub-option in turn. It checks the
 * weight field list, the combine flag, the threshold, and whether the file exists. It then checks
 * the header flag and the separator name, and maps the separator name to its literal character. A
 * bad value ends conversion with an exception. The built object is read through plain getters, and
 * its fields are not changed afterwards.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * 参数说明：--gene-set-assoc file=geneset.txt,sep=COMMA,combineWeight=y/n,weight=geneScore1,geneScore2
 * 其中file表示文件路径，必选；
 * sep表示分隔符（TAB、COMMA、SEMICOLON、BLANK）；
 * combineWeight表示是否需要整合权重（y/n）；
 * weight表示需要从文件中提取的权重字段，以逗号分隔；
 * idIndex、urlIndex、geneStartIndex分别为基因集id列、url列和基因起始列的列号
 */
public class GeneSetAssocSetting {
    /**
     * These initial values are always overwritten by the only constructor.
     */
    LiveFile path = null;
    String separator;
    float threshold = 0.5f;
    boolean hasHeader = true;
    String[] weightFields = null;
    boolean combine = true;
    /**
     * The column positions of the set id, the url and the first gene in each line of the gene set
     * file.
     */
    int idIndex = 0;
    int urlIndex = 1;
    int geneStartIndex = 2;

    public boolean isCombine() {
        return this.combine;
    }

    public String[] getWeightFields() {
        return this.weightFields;
    }

    public LiveFile getPath() {
        return this.path;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public String getSeparator() {
        return this.separator;
    }

    public boolean isHasHeader() {
        return this.hasHeader;
    }

    public GeneSetAssocSetting(LiveFile path, String separator, float threshold, boolean hasHeader, String[] weight, boolean combineWeight, int idIndex, int urlIndex, int geneStartIndex) {
        this.path = path;
        this.separator = separator;
        this.threshold = threshold;
        this.hasHeader = hasHeader;
        this.weightFields = weight;
        this.combine = combineWeight;
        this.idIndex = idIndex;
        this.urlIndex = urlIndex;
        this.geneStartIndex = geneStartIndex;
    }

    public int getIdIndex() {
        return idIndex;
    }

    public int getUrlIndex() {
        return urlIndex;
    }

    public int getGeneStartIndex() {
        return geneStartIndex;
    }

    @Override
    public String toString() {
        return "Value{" +
                ", weight=" + Arrays.toString(weightFields) +
                ", combineWeight='" + (combine ? "y" : "n") +
                ", interaction Unit File=" + path +
                ", score Filter Threshold=" + threshold +
                ", hasHead='" + (hasHeader ? "y" : "n") +
                ", separator='" + separator +
                ", idIndex=" + idIndex +
                ", urlIndex=" + urlIndex +
                ", geneStartIndex=" + geneStartIndex +
                '}';
    }

    public static class Converter implements IDynamicConverter<GeneSetAssocSetting> {
        @Override
        public GeneSetAssocSetting convert(String name, Map<String, String> options){
            String correctFormat = "Positional argument of --gene-set-assoc follows keyword argument: [weight=<field3>,<field4>][combineWeight=y/n]";
            String path = null;
            float threshold = 0.5f;
            boolean hasHeader = true;
            String[] weightFieldNames = null;
            boolean composite = true;
            String weightFieldOption = options.get("weight");
            String combineWeightOption = options.get("combineWeight");
            String fileOption = options.get("file");
            String thresholdOption = options.get("threshold");
            String hasHeaderOption = options.get("hasHead");
            String separator = options.get("sep");
            String idIndexOption = options.get("idIndex");
            // Integer.parseInt throws NumberFormatException on null or non-numeric text, so
            // idIndex, urlIndex and geneStartIndex must all be present as integers.
            int idIndex = Integer.parseInt(idIndexOption);
            int urlIndex = Integer.parseInt(options.get("urlIndex"));
            int geneStartIndex = Integer.parseInt(options.get("geneStartIndex"));
            // No weight option leaves null, a blank one gives an empty array, and otherwise the
            // text is split on commas. String.split drops trailing empty entries.
            if (weightFieldOption != null) {
                if (weightFieldOption.trim().isEmpty()) {
                    weightFieldNames = new String[0];
                } else {
                    weightFieldNames = weightFieldOption.split(",");
                }
            }
            // combine is true only for text starting with y or Y. An absent option gives false,
            // overriding the local initial value.
            if (combineWeightOption != null && combineWeightOption.toUpperCase().startsWith("Y")) {
                composite = true;
            } else {
                composite = false;
            }
            if (thresholdOption != null && !thresholdOption.isEmpty()) {
                // The threshold must lie strictly between 0 and 1: 0.5 is kept, while 0 and 1 are
                // rejected. If omitted, it stays 0.5.
                if (Float.parseFloat(thresholdOption) >= 1 || Float.parseFloat(thresholdOption) <= 0) {
                    throw new ParameterException("The threshold should be between 0 and 1 for --gene-set-assoc.");
                } else {
                    threshold = Float.parseFloat(thresholdOption);
                }
            }
            if (fileOption != null) {
                File file = new File(fileOption);
                // The path must name an existing regular file; a directory is rejected too.
                if (file.exists() && file.isFile()){
                    path = fileOption;
                }
                else {
                    throw new IllegalArgumentException("The file at the given path of --gene-set-assoc does not exist or is not a valid file: " + fileOption);
                }
            }else {
                throw new ParameterException("File should not be null in IRunner");
            }
            // A Y answer keeps hasHeader true and an N answer sets it false. The uppercased text
            // is kept for the check below.
            if (hasHeaderOption != null && hasHeaderOption.toUpperCase().startsWith("Y")) {
                hasHeaderOption = hasHeaderOption.toUpperCase();
            } else if (hasHeaderOption != null && hasHeaderOption.toUpperCase().startsWith("N")) {
                hasHeader = false;
                hasHeaderOption = hasHeaderOption.toUpperCase();
            }
            // Only these four names are accepted, and each is replaced by its literal character.
            // For example, COMMA becomes ",".
            if (separator.equals("TAB") || separator.equals("COMMA") || separator.equals("SEMICOLON") || separator.equals("BLANK")) {
                switch (separator) {
                    case "TAB" -> separator = "\t";
                    case "COMMA" -> separator = ",";
                    case "SEMICOLON" -> separator = ";";
                    case "BLANK" -> separator = " ";
                }
            } else {
                throw new ParameterException("Invalid separator: " + separator + ". Supported separators are TAB, COMMA, SEMICOLON, and BLANK.");
            }
            // Only a header answer starting with Y or N lets the setting be built. LiveFile.of may
            // throw an IOException, which is rethrown unchecked.
            if (hasHeaderOption.toUpperCase().startsWith("N") || hasHeaderOption.toUpperCase().startsWith("Y")) {
                try {
                    return new GeneSetAssocSetting(LiveFile.of(path), separator, threshold, hasHeader, weightFieldNames, composite, idIndex, urlIndex, geneStartIndex);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                throw new ParameterException("Invalid value of " + hasHeaderOption + " for combine in --gene-set-assoc");
            }
        }
    }
}
