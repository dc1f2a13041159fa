/*
 * Carries one gene's or region's state through the gene-based analysis, with one constructor for
 * each kind of result a caller builds. The p-values start as NaN and the heritability values as 0,
 * so an unset test can be told apart from a p-value of 0. The variant pointers, the variant list
 * and the map of LD-block positions are attached after construction: addVarBlockIndex fills the
 * map and getUsedVariantNum counts it. partialClone starts a fresh conditional test from the same
 * region while sharing those containers with the source.
 */
package edu.ixlaza.pmglab.kggsum.analysis;

import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Map;
import java.util.TreeMap;

/**
 * The association summary of one gene or region: its identity and coordinates, the pointers of
 * its variants in the annotation base, its gene-based p-values (ECS, GATES, CCT), its conditional
 * p-value and the heritability estimates. The solvers also return their results in this form,
 * with only the p-value, the effective chi-square and degrees of freedom, or the heritability set.
 */
public class RegionStatSum {
    private String name;
    private String id;
    private String chromosome;
    private int start;
    private int end;
    private int totalVarNum;
    private int indexOnChrom;

    /**
     * These stay NaN until a setter runs. No constructor fills gatesP, cctP, cctFDR or condiP, so
     * those four are NaN unless set later.
     */
    private double ecsP = Double.NaN;
    private double gatesP = Double.NaN;
    private double cctP = Double.NaN;
    private double cctFDR = Double.NaN;
    private double condiP = Double.NaN;
    private double score = Double.NaN;

    /**
     * Unlike the p-values these default to 0, so an unset estimate reads as zero heritability.
     * LDBlockAccuECS also writes 0 when no estimate comes back.
     */
    private double eH2;
    private double eH2Var;
    private double condiEH2;
    private double condiEH2Var;

    /**
     * These are public because callers read them directly. For example, LDBlockAccuECS subtracts
     * its accessed totals from full.eChiSquare and full.eDegreeFreedom.
     */
    public double eChiSquare;
    public double eDegreeFreedom;

    private VarInt64RangeList varRangeList;
    private List<Variant> variantList;
    /**
     * LD block index -> positions of the region's variants in that block's variant list.
     */
    private Map<Integer, TIntSet> varBlockIndexMap = new TreeMap<>();

    /**
     * Leaves chromosome null and the coordinates 0 until setCoordinate is called.
     */
    public RegionStatSum(String name, String id, double ecsP) {
        this.name = name;
        this.id = id;
        this.ecsP = ecsP;
    }

    /**
     * Leaves id null; it is for results that carry only a p-value and a score.
     */
    public RegionStatSum(String name, double ecsP, double score) {
        this.name = name;
        this.ecsP = ecsP;
        this.score = score;
    }

    /**
     * partialClone calls this with 0 for both ECS values, so a clone starts with no effective
     * chi-square or degrees of freedom.
     */
    public RegionStatSum(String name, String id, double score, double ecsP, double eChiSquare, double eDegreeFreedom) {
        this.name = name;
        this.id = id;
        this.score = score;
        this.ecsP = ecsP;
        this.eChiSquare = eChiSquare;
        this.eDegreeFreedom = eDegreeFreedom;
    }

    /**
     * Builds a heritability-only result, as LDBlockAccuECS reads through geteH2 and geteH2Var. The
     * name and every p-value keep their defaults.
     */
    public RegionStatSum(double eH2, double eH2Var) {
        this.eH2 = eH2;
        this.eH2Var = eH2Var;
    }

    /**
     * Sets no chromosome; setCoordinate later sets it and replaces start and end at the same time.
     */
    public RegionStatSum(String name, int start, int end, int totalVarNum) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.totalVarNum = totalVarNum;
    }

    /**
     * A copy of the region's identity, input p-values, score and variants, without the results
     * of a conditional test. The variant containers are shared.
     */
    public RegionStatSum partialClone() {
        // condiP stays NaN and condiEH2 and condiEH2Var stay 0, so the results of an earlier
        // conditional test never carry over to the clone.
        RegionStatSum clone = new RegionStatSum(name, id, score, ecsP, 0, 0);
        clone.chromosome = chromosome;
        clone.start = start;
        clone.end = end;
        clone.totalVarNum = totalVarNum;
        clone.indexOnChrom = indexOnChrom;
        clone.gatesP = gatesP;
        clone.cctP = cctP;
        clone.cctFDR = cctFDR;
        clone.eH2 = eH2;
        clone.eH2Var = eH2Var;
        clone.varRangeList = varRangeList;
        clone.variantList = variantList;
        // The map is shared, not copied: addVarBlockIndex on the clone also changes the source's
        // map, and the reverse.
        clone.varBlockIndexMap = varBlockIndexMap;
        return clone;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public void setCoordinate(String chromosome, int start, int end) {
        this.chromosome = chromosome;
        this.start = start;
        this.end = end;
    }

    public String getChromosome() {
        return chromosome;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getTotalVarNum() {
        return totalVarNum;
    }

    public void setTotalVarNum(int totalVarNum) {
        this.totalVarNum = totalVarNum;
    }

    public int getIndexOnChrom() {
        return indexOnChrom;
    }

    public void setIndexOnChrom(int indexOnChrom) {
        this.indexOnChrom = indexOnChrom;
    }

    public double getEcsP() {
        return ecsP;
    }

    public void setEcsP(double ecsP) {
        this.ecsP = ecsP;
    }

    public double getGatesP() {
        return gatesP;
    }

    public void setGatesP(double gatesP) {
        this.gatesP = gatesP;
    }

    public double getCctP() {
        return cctP;
    }

    public void setCctP(double cctP) {
        this.cctP = cctP;
    }

    public double getCctFDR() {
        return cctFDR;
    }

    public void setCctFDR(double cctFDR) {
        this.cctFDR = cctFDR;
    }

    public double getCondiP() {
        return condiP;
    }

    public void setCondiP(double condiP) {
        this.condiP = condiP;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double geteH2() {
        return eH2;
    }

    public void seteH2(double eH2) {
        this.eH2 = eH2;
    }

    public double geteH2Var() {
        return eH2Var;
    }

    public void seteH2Var(double eH2Var) {
        this.eH2Var = eH2Var;
    }

    public double getCondiEH2() {
        return condiEH2;
    }

    public void setCondiEH2(double condiEH2) {
        this.condiEH2 = condiEH2;
    }

    public double getCondiiEH2Var() {
        return condiEH2Var;
    }

    public void setCondiiEH2Var(double condiEH2Var) {
        this.condiEH2Var = condiEH2Var;
    }

    public void seteChiSquare(double eChiSquare) {
        this.eChiSquare = eChiSquare;
    }

    public void seteDegreeFreedom(double eDegreeFreedom) {
        this.eDegreeFreedom = eDegreeFreedom;
    }

    public VarInt64RangeList getVarRangeList() {
        return varRangeList;
    }

    public void setVarRangeList(VarInt64RangeList varRangeList) {
        this.varRangeList = varRangeList;
    }

    /**
     * The first and the last variant pointers; the pointers are kept in increasing order.
     */
    public long getStartPointer() {
        // Requires a set range list that holds at least one pointer.
        return varRangeList.get(0);
    }

    public long getEndPointer() {
        return varRangeList.get(varRangeList.size() - 1);
    }

    public List<Variant> getVariantList() {
        return variantList;
    }

    public void setVariantList(List<Variant> variantList) {
        this.variantList = variantList;
    }

    public Map<Integer, TIntSet> getVarBlockIndexMap() {
        return varBlockIndexMap;
    }

    public void addVarBlockIndex(int blockIndex, int varIndex) {
        // The set for a block is made when the block's first variant arrives. A repeated position
        // adds nothing, since the set holds each value once. The TreeMap keeps the blocks in
        // increasing index order for callers that iterate over them.
        varBlockIndexMap.computeIfAbsent(blockIndex, k -> new TIntHashSet()).add(varIndex);
    }

    /**
     * The number of the region's variants left in the LD blocks after pruning.
     */
    public int getUsedVariantNum() {
        // Sums the positions block by block. For example, block 2 holding {0, 3} and block 5
        // holding {1} gives 3. The same position in two blocks counts twice, because each block
        // has its own set.
        int num = 0;
        for (TIntSet indexes : varBlockIndexMap.values()) {
            num += indexes.size();
        }
        return num;
    }
}
