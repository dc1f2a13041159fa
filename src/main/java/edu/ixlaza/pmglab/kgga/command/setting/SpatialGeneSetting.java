/*
 * Holds the parameters for simulating spatial gene expression: chip size, a hot-location string, a
 * cap on hot expression genes, a dropout rate and a chip count. Settings come from the
 * constructors or from keyword-value options through the nested Converter. Converter starts from
 * the same defaults as the no-argument constructor and replaces only the keys that are present.
 * Two option keys differ from the field names: maxHotExpressionGeneNum fills maxHotExpressionGenes
 * and chipNum fills numChips. The hot-location string is stored as given and is not parsed here.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Map;
import java.util.Objects;

public class SpatialGeneSetting {
    int chipSize;
    /**
     * Kept as raw text; the default holds two entries joined by '&', matching the loc1&loc2 form
     * in the converter's format message.
     */
    String hotLocations;
    int maxHotExpressionGenes;
    /**
     * Read as a double; no range is enforced here.
     */
    double dropoutRate;
    int numChips;

    public SpatialGeneSetting(){
        this.chipSize = 100;
        this.hotLocations = "50:50&10:50";
        this.maxHotExpressionGenes = 500;
        this.dropoutRate = 0.5;
        this.numChips = 10;
    }

    public SpatialGeneSetting(int chipSize, String hotLocations, int maxHotExpressionGenes, double dropoutRate, int numChips){
        this.chipSize = chipSize;
        this.hotLocations = hotLocations;
        this.maxHotExpressionGenes = maxHotExpressionGenes;
        this.dropoutRate = dropoutRate;
        this.numChips = numChips;
    }

    public int getChipSize() {
        return chipSize;
    }

    public String getHotLocations() {
        return hotLocations;
    }

    public int getMaxHotExpressionGenes() {
        return maxHotExpressionGenes;
    }

    public double getDropoutRate() {
        return dropoutRate;
    }

    public int getNumChips() {
        return numChips;
    }

    @Override
    public String toString() {
        // The labels use the option keys maxHotExpressionGeneNum and chipNum instead of the field
        // names, so the printed form matches what a user types.
        return "SpatialGeneSetting{" +
                "chipSize=" + chipSize +
                ", hotLocations='" + hotLocations + '\'' +
                ", maxHotExpressionGeneNum=" + maxHotExpressionGenes +
                ", dropoutRate=" + dropoutRate +
                ", chipNum=" + numChips +
                '}';
    }

    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpatialGeneSetting that = (SpatialGeneSetting) o;
        // Double.compare is used for dropoutRate so that equality agrees with Objects.hash, which
        // hashes the boxed Double.
        return chipSize == that.chipSize && maxHotExpressionGenes == that.maxHotExpressionGenes && Double.compare(that.dropoutRate, dropoutRate) == 0 && numChips == that.numChips && Objects.equals(hotLocations, that.hotLocations);
    }

    
    @Override
    public int hashCode() {
        return Objects.hash(chipSize, hotLocations, maxHotExpressionGenes, dropoutRate, numChips);
    }

    public static class Converter implements IDynamicConverter<SpatialGeneSetting> {
        @Override
        public SpatialGeneSetting convert(String name, Map<String, String> options) {
            String correctFormat = "Argument of " + name + " follows keyword-value format: chipSize=<int> hotLocations=<loc1&loc2> maxHotExpressionGeneNum=<int> dropoutRate=<value> chipNum=<int>";

            // 默认值
            int chipSize = 100;
            String hotLocations = "50:50&10:50";
            int maxHotExpressionGenes = 500;
            double dropoutRate = 0.5;
            int numChips = 10;

            // 处理 chipSize
            if (options.containsKey("chipSize")) {
                try {
                    chipSize = Integer.parseInt(options.get("chipSize"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'chipSize' is not a valid integer. " + correctFormat);
                }
            }

            // 处理 hotLocations
            if (options.containsKey("hotLocations")) {
                hotLocations = options.get("hotLocations");
                // An empty or whitespace-only value is rejected; unlike the other errors, this
                // message does not include the expected format.
                if (hotLocations == null || hotLocations.trim().isEmpty()) {
                    throw new ParameterException("The value for 'hotLocations' cannot be empty.");
                }
            }

            // 处理 maxHotExpressionGeneNum
            if (options.containsKey("maxHotExpressionGeneNum")) {
                try {
                    maxHotExpressionGenes = Integer.parseInt(options.get("maxHotExpressionGeneNum"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'maxHotExpressionGeneNum' is not a valid integer. " + correctFormat);
                }
            }

            // 处理 dropoutRate
            if (options.containsKey("dropoutRate")) {
                try {
                    dropoutRate = Double.parseDouble(options.get("dropoutRate"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'dropoutRate' is not a valid number. " + correctFormat);
                }
            }

            // 处理 chipNum
            if (options.containsKey("chipNum")) {
                try {
                    numChips = Integer.parseInt(options.get("chipNum"));
                } catch (NumberFormatException e) {
                    throw new ParameterException("The value for 'chipNum' is not a valid integer. " + correctFormat);
                }
            }

            return new SpatialGeneSetting(chipSize, hotLocations, maxHotExpressionGenes, dropoutRate, numChips);
        }
    }
}
