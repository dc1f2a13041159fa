package edu.ixlaza.pmglab.MR;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of one causal pair: for each MR method (in the order run), its result columns.
 */
public class CausalPairSummary {
    private final String traitPair;
    /**
     * Insertion order keeps the methods in the order they ran. The map is returned live, and
     * callers fill it.
     */
    private final Map<String, String[]> mrResults = new LinkedHashMap<>();

    public CausalPairSummary(String traitPair) {
        this.traitPair = traitPair;
    }

    public String getTraitPair() {
        return traitPair;
    }

    public Map<String, String[]> getMrResults() {
        return mrResults;
    }
}
