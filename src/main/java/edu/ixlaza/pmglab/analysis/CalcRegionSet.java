/*
 * Groups genome regions into one set and computes joint mutation statistics over them for case and
 * control subjects. A subject counts as jointly mutated only if its ID is a key in the case (or
 * control) score map of every region, found by intersecting those key sets. The "Full" path sums,
 * over those subjects, the product of their raw region scores and caches the result in the
 * NaN-initialised fields. The "Cutoff" path turns each score into 0 or 1 against the bin
 * threshold, using the region's mid score when the subject's score is NaN. The joined ID, name and
 * type values are built on first request and kept afterwards, even if the regions later change.
 */
package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalcRegionSet {
    /**
     * Null until setRegions or addRegion is called; while it is null every query below returns
     * null or 0.
     */
    List<GenomeRegion> regions;
    /**
     * NaN means "not yet computed". getInteractedMutNumCaseFull fills both case fields on its
     * first call: the count holds the size of the subject intersection and the score holds the sum
     * of per-subject score products. Later calls reuse them whatever bin is passed.
     */
    double interactedMutCountScoreCase = Double.NaN;
    double interactedMutCountCase = Double.NaN;
    /**
     * Control counterparts of the case cache above, filled by getInteractedMutNumControlFull in
     * the same way.
     */
    double interactedMutCountScoreCtl = Double.NaN;
    double interactedMutCountCtl = Double.NaN;

    /**
     * Lazily built caches for the getAll... methods; null until their first successful call.
     */
    String allRegionIDsFull;
    String allRegionNameFull;
    String allRegionIDs;
    String name;
    String description;
    /**
     * Cache for getTypes, in the same order as regions.
     */
    int[] types;

    double[] finalFeatureScore;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public CalcRegionSet(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void setFinalFeatureScore(double[] finalFeatureScore) {
        this.finalFeatureScore = finalFeatureScore;
    }

    /**
     * Calling the Full case and control methods here fills the NaN caches, so later Full calls
     * with any bin are served from them. The returned values are discarded, and 0.5 only shapes
     * those discarded results, not the cached sums.
     */
    public void preComputeAllMutScores() {
        getMutNumCase(0.5);
        getInteractedMutNumCase(0.5, false);

        getMutNumRef(0.5, false);
        getInteractedMutNumControl(0.5, false);

        getMutNumControl(0.5);
    }

    public double[] getFinalFeatureScore() {
        return finalFeatureScore;
    }



    public CalcRegionSet() {
    }

    public void setRegions(List<GenomeRegion> regions) {
        this.regions = regions;
    }

    /**
     * Creates the list on first use, so regions can be built up one at a time without calling
     * setRegions.
     */
    public void addRegion(GenomeRegion region){
        if (regions == null){
            regions = new List<>();
        }
        regions.add(region);
    }

    public List<GenomeRegion> getRegions() {
        return regions;
    }

    /**
     * Joins region starts with ';', then drops the trailing separator: starts 100 and 250 give
     * "100;250". The list must be non-empty, otherwise substring(0, -1) throws.
     */
    public String getStart() {
        if(regions == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (GenomeRegion region : regions){
            sb.append(region.start);
            sb.append(";");
        }
        return sb.substring(0, sb.length() - 1);
    }

    public String getChromID() {
        if(regions == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (GenomeRegion region : regions){
            sb.append(region.getChromID());
            sb.append(";");
        }
        return sb.substring(0, sb.length() - 1);
    }

    public String getEnd() {
        if(regions == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (GenomeRegion region : regions){
            sb.append(region.end);
            sb.append(";");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Built once from the region types; the cached array is returned on every later call.
     */
    public int[] getTypes() {
        if(regions == null){
            return null;
        }
        if (types == null) {
            types = new int[regions.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = regions.get(i).getType();
            }
        }
        return types;
    }

    /**
     * Produces "label#type" entries joined by ';', e.g. labels "12" and "40" with types 1 and 2
     * give "12#1;40#2".
     */
    public String getAllRegionIDsFull(){
        if(regions == null){
            return null;
        }
        if (allRegionIDsFull == null){
            StringBuilder sb = new StringBuilder();
            for (GenomeRegion region : regions){
                sb.append(region.getLabel()).append("#").append(region.getType());
                sb.append(";");
            }
            allRegionIDsFull = sb.substring(0, sb.length() - 1);
        }
        return allRegionIDsFull;
    }

    /**
     * Each label must parse as an int, which is used as the index into geneSymbolMap; a
     * non-numeric label throws NumberFormatException. Because the result is cached, a different
     * map passed on a later call is ignored.
     */
    public String getAllRegionNameFull(IndexableSet<String> geneSymbolMap){
        if(regions == null){
            return null;
        }
        if (allRegionNameFull == null){
            StringBuilder sb = new StringBuilder();
            for (GenomeRegion region : regions){
               sb.append(geneSymbolMap.valueOf(Integer.parseInt(region.getLabel())));
               sb.append(";");
            }
            allRegionNameFull = sb.substring(0, sb.length() - 1);
        }
        return allRegionNameFull;
    }

    public String getAllRegionIDs(){
        if(regions == null){
            return null;
        }
        if (allRegionIDs == null){
            StringBuilder sb = new StringBuilder();
            for (GenomeRegion region : regions){
                sb.append(region.getLabel());
                sb.append(";");
            }
            allRegionIDs = sb.substring(0, sb.length() - 1);
        }
        return allRegionIDs;
    }

    /**
     * Requires a non-empty regions list, since the intersection is seeded from the first region.
     * Example: two regions where subjects "3" and "7" appear in both, with scores 0.8, 0.5 and
     * 1.0, 0.9. The products are 0.4 and 0.9, so the cached score is 1.3 and the count is 2. bin
     * 0.5 returns (int) 2.6 = 2, and bin 0 returns 2.
     */
    public int getInteractedMutNumCaseFull(double bin){
        if(regions == null){
            return 0;
        }

        int size = regions.size();

        // Cache hit: bin <= 0 asks for the subject count; otherwise the score sum is divided by
        // bin and truncated.
        if (!Double.isNaN(interactedMutCountScoreCase)){
            if (bin <= 0){
                return (int) interactedMutCountCase;
            }
            return (int) (interactedMutCountScoreCase / bin);
        }

        // 获取第一个region的交集集合
        Set<String> intersectIDs = new THashSet<>(regions.get(0).caseIDMutMaxScoreMap.keySet());

        // 遍历剩余的regions，与集合求交集
        for (int i = 1; i < size; i++) {
            // Shrinks the set to subjects that also appear in region i.
            intersectIDs.retainAll(regions.get(i).caseIDMutMaxScoreMap.keySet());
            // 如果任何一个交集变为空，提前返回0
            if (intersectIDs.isEmpty()) {
                // Zero is cached before returning early, so later calls skip the intersection.
                // With a single region the loop never runs, and an empty first map reaches the
                // same zero values below.
                interactedMutCountCase = 0;
                interactedMutCountScoreCase = 0;
                return 0;
            }
        }


        interactedMutCountCase = intersectIDs.size();
        interactedMutCountScoreCase = 0;

        for (String id : intersectIDs) {
            // Raw scores are multiplied with no threshold, so a subject with one low score
            // contributes little to the sum.
            double combinedScore = 1;
            for (GenomeRegion region : regions){
                combinedScore *= region.getScoreByCaseID(id);
            }
            interactedMutCountScoreCase += combinedScore;
        }

        if (bin<= 0){
            return intersectIDs.size();
        }else {
            double combinedScore = interactedMutCountScoreCase / bin;
            return (int)combinedScore;
        }
    }

    /**
     * Dispatches on cutoffModel; only the Full branch reads or fills the cache.
     */
    public int getInteractedMutNumCase(double bin, boolean cutoffModel){
        if (cutoffModel) {
            return getInteractedMutNumCaseCutoff(bin);
        }
        return getInteractedMutNumCaseFull(bin);
    }

    /**
     * Not cached: the intersection is recomputed on every call. A subject adds 1 only when every
     * region's score passes bin, so the result is at most the intersection size.
     */
    public int getInteractedMutNumCaseCutoff(double bin){
        if(regions == null){
            return 0;
        }

        int size = regions.size();

        // 获取第一个region的交集集合
        Set<String> intersectIDs = new THashSet<>(regions.get(0).caseIDMutMaxScoreMap.keySet());

        // 遍历剩余的regions，与集合求交集
        for (int i = 1; i < size; i++) {
            intersectIDs.retainAll(regions.get(i).caseIDMutMaxScoreMap.keySet());
            // 如果任何一个交集变为空，提前返回0
            if (intersectIDs.isEmpty()) {
                return 0;
            }
        }
        // With no threshold every jointly mutated subject counts, as in the Full path.
        if (bin<= 0){
            return intersectIDs.size();
        }
        float score = 0;
        float combinedScore = 0;


        for (String id : intersectIDs) {
            float number = 1;

            for (GenomeRegion region : regions){
                score = region.getScoreByCaseID(id);

                // NaN falls back to the region's mid case score. Example with bin 0.5: scores 0.8
                // and NaN, where the second region's mid score is 0.6, give 1 * 1 = 1, so the
                // subject counts.
                if (Float.isNaN(score)){
                    if (region.getMidMutScoreCase() >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }else {
                    if (score >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }
                number *= score;
                // Once one region fails the product stays 0, so the remaining regions are skipped.
                if (number==0){
                    break;
                }
            }
            combinedScore += number;
        }


        return (int)combinedScore;
    }

    /**
     * Unlike the methods above, this sums over regions rather than intersecting. For each subject
     * ID from the case and control maps, it counts the regions where that subject passes bin. Each
     * output row is [1, count, covariates...] with an intercept or [count, covariates...] without
     * one. altCountIndiv[0] receives the number of rows whose count is above 0.
     */
    public double[][] getInteractedMutNumCaseControlCutoff(double bin, double[][] mutCountIndiv, boolean hasIntercept, int[] altCountIndiv){
        if(regions == null){
            return null;
        }

        Map<String, int[]> interactedMutCountScoreMap = new THashMap<>();
        float score = 0;


        for (GenomeRegion region : regions) {
            for (String id : region.caseIDMutMaxScoreMap.keySet()){

                score = region.getScoreByCaseID(id);

                if (bin<= 0){
                    // With bin <= 0 every listed subject adds 1 per region. A subject present in 2
                    // of 3 regions gets a count of 2.
                    interactedMutCountScoreMap.computeIfAbsent(id, k -> new int[]{0})[0] += 1;
                    continue;
                }

                if (Float.isNaN(score)){
                    if (region.getMidMutScoreCase() >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }else {
                    if (score >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }

                // The (int) cast keeps the 0/1 score from the threshold step as an integer
                // increment.
                int []counts = interactedMutCountScoreMap.computeIfAbsent(id, k -> new int[]{0});
                counts[0] += (int)score;
            }

            for (String id : region.controlIDMutMaxScoreMap.keySet()){
                score = region.getScoreByControlID(id);
                if (bin<= 0){
                    interactedMutCountScoreMap.computeIfAbsent(id, k -> new int[]{0})[0] += 1;
                    continue;
                }
                if (Float.isNaN(score)){
                    if (region.getMidMutScoreControl() >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }else {
                    if (score >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }

                int []counts = interactedMutCountScoreMap.computeIfAbsent(id, k -> new int[]{0});
                counts[0] += (int)score;
            }
        }

        // Row count comes from mutCountIndiv, so every subject ID parsed below must be a valid row
        // index there.
        int size = mutCountIndiv.length;
        double [][]generatedMutCountCoves = new double[size][];

        if (hasIntercept){
            for (int i = 0; i < size; i++) {
                generatedMutCountCoves[i] = new double[2 + mutCountIndiv[i].length];
                generatedMutCountCoves[i][0] = 1;
                // Placeholder for the joint count, overwritten below for subjects that appear in
                // any region.
                generatedMutCountCoves[i][1] = 0;
                System.arraycopy(mutCountIndiv[i], 0, generatedMutCountCoves[i], 2, mutCountIndiv[i].length);
            }
        }else {
            for (int i = 0; i < size; i++) {
                generatedMutCountCoves[i] = new double[1 + mutCountIndiv[i].length];
                generatedMutCountCoves[i][0] = 0;
                System.arraycopy(mutCountIndiv[i], 0, generatedMutCountCoves[i], 1, mutCountIndiv[i].length);
            }
        }

        // Used as an out-parameter and must have length at least 1; it is reset before counting.
        altCountIndiv[0] = 0;
        int index = 0;
        if (hasIntercept){
            index = 1;
        }
        for (Map.Entry<String, int[]> entry : interactedMutCountScoreMap.entrySet()){
            // Map keys are subject IDs in decimal form and select the matrix row.
            int id = Integer.parseInt(entry.getKey());
            generatedMutCountCoves[id][index] = (double) entry.getValue()[0];
            if (generatedMutCountCoves[id][index] > 0){
                altCountIndiv[0] += 1;
            }
        }

        return generatedMutCountCoves;
    }

    /**
     * Returns a subjectNum-by-region matrix of per-subject scores from both case and control maps.
     * Cells of subjects absent from a region stay 0, and NaN scores are stored as NaN. Subject IDs
     * must parse to ints below subjectNum.
     */
    public double[][] getMutScores4CaseControl(int subjectNum, List<String> availableGenes){
        if(regions == null){
            return null;
        }

        float score = 0;
        int regionNum = regions.size();
        double [][]indiviGeneMutScores = new double[subjectNum][regionNum];

        for (int i = 0; i < subjectNum; i++) {
            Arrays.fill(indiviGeneMutScores[i], 0);
        }

        IntList nonZeroRegions = new IntList();
        Set<String> availableGeneSet = new HashSet<>();

        for (int i = 0;i<regionNum;i++){
            GenomeRegion region = regions.fastGet(i);
            boolean hasNonZero = false;
            for (String id : region.caseIDMutMaxScoreMap.keySet()){
                score = region.getScoreByCaseID(id);
                availableGeneSet.add(region.label);
                // A region is kept if any subject has a non-NaN score, even 0.0; regions whose
                // scores are all NaN are dropped.
                if (!Float.isNaN(score)){
                    hasNonZero = true;
                }
                int subID = Integer.parseInt(id);
                indiviGeneMutScores[subID][i] = score;
            }

            for (String id : region.controlIDMutMaxScoreMap.keySet()){
                score = region.getScoreByControlID(id);
                if (!Float.isNaN(score)){
                    hasNonZero = true;
                }
                int subID = Integer.parseInt(id);
                indiviGeneMutScores[subID][i] = score;
            }

            if (hasNonZero){
                nonZeroRegions.add(i);
            }
        }

        // availableGenes is replaced only when some region is dropped. It is then filled with the
        // labels of the kept regions, in column order.
        if (nonZeroRegions.size() < regionNum){
            regionNum = nonZeroRegions.size();
            availableGenes.clear();
            for (int j = 0; j < regionNum; j++) {
                availableGenes.add(regions.fastGet(nonZeroRegions.fastGet(j)).label);
            }
            // Compacts the kept columns. Example: with regions 0..2 and region 1 dropped,
            // nonZeroRegions is [0, 2], so new column 1 copies old column 2.
            double [][]indiviGeneMutScoreTmp = indiviGeneMutScores;
            indiviGeneMutScores = new double[subjectNum][regionNum];
            for (int i = 0; i < subjectNum; i++) {
                for (int j = 0; j < regionNum; j++) {
                    indiviGeneMutScores[i][j] = indiviGeneMutScoreTmp[i][nonZeroRegions.fastGet(j)];
                }
            }
        }

        return indiviGeneMutScores;
    }

    public int getInteractedMutNumControl(double bin, boolean cutoffModel){
        if (cutoffModel) {
            return getInteractedMutNumControlCutoff(bin);
        }
        return getInteractedMutNumControlFull(bin);
    }
    /**
     * Mirror of getInteractedMutNumCaseFull over control maps and the control cache fields, with
     * the same non-empty requirement and zero caching on early exit.
     */
    private int getInteractedMutNumControlFull(double bin){
        if(regions == null){
            return 0;
        }

        int size = regions.size();

        if (!Double.isNaN(interactedMutCountScoreCtl)){
            if (bin <= 0){
                return (int) interactedMutCountCtl;
            }
            return (int) (interactedMutCountScoreCtl / bin);
        }

        // 获取第一个region的交集集合
        Set<String> intersectIDs = new HashSet<>(regions.get(0).controlIDMutMaxScoreMap.keySet());

        // 遍历剩余的regions，与集合求交集
        for (int i = 1; i < size; i++) {
            intersectIDs.retainAll(regions.get(i).controlIDMutMaxScoreMap.keySet());
            // 如果任何一个交集变为空，提前返回0
            if (intersectIDs.isEmpty()) {
                interactedMutCountCtl = 0;
                interactedMutCountScoreCtl = 0;
                return 0;
            }
        }


        interactedMutCountCtl = intersectIDs.size();
        interactedMutCountScoreCtl = 0;

        for (String id : intersectIDs) {
            double combinedScore = 1;
            for (GenomeRegion region : regions){
                combinedScore *= region.getScoreByControlID(id);
            }
            interactedMutCountScoreCtl += combinedScore;
        }

        if (bin<= 0){
            return intersectIDs.size();
        }else {
            double combinedScore = interactedMutCountScoreCtl / bin;
            return (int)combinedScore;
        }
    }
    /**
     * Mirror of getInteractedMutNumCaseCutoff for controls: no caching, and NaN falls back to the
     * region's mid control score.
     */
    public int getInteractedMutNumControlCutoff(double bin){
        if(regions == null){
            return 0;
        }

        int size = regions.size();

        // 获取第一个region的交集集合
        Set<String> intersectIDs = new HashSet<>(regions.get(0).controlIDMutMaxScoreMap.keySet());

        // 遍历剩余的regions，与集合求交集
        for (int i = 1; i < size; i++) {
            intersectIDs.retainAll(regions.get(i).controlIDMutMaxScoreMap.keySet());
            // 如果任何一个交集变为空，提前返回0
            if (intersectIDs.isEmpty()) {
                return 0;
            }
        }

        if (bin<= 0){
            return intersectIDs.size();
        }

        float totalScore = 0;
        for (String id : intersectIDs) {
            float combinedScore = 1;
            for (GenomeRegion region : regions){
                float score = region.getScoreByControlID(id);
                if (Float.isNaN(score)){
                    if (region.getMidMutScoreControl() >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }else {
                    if (score >= bin){
                        score = 1;
                    }else {
                        score = 0;
                    }
                }

                combinedScore *= score;
                if (combinedScore==0){
                    break;
                }
            }
            totalScore += combinedScore;
        }

        return (int)totalScore;
    }
    /**
     * Product of each region's own control value, e.g. 3 and 0.5 give 1.5. Null regions give 0,
     * but an empty list gives 1.
     */
    public double getMutNumControl(double bin){
        if(regions == null){
            return 0;
        }
        double mutNum = 1;

        for (GenomeRegion region : regions){
            mutNum *= region.getMutNumControl(bin);
        }

        return mutNum;
    }
    /**
     * Same product over the per-region case values.
     */
    public double getMutNumCase(double bin){
        if(regions == null){
            return 0;
        }
        double mutNum = 1;
        for (GenomeRegion region : regions){
            mutNum *= region.getMutNumCase(bin);
        }
        return mutNum;
    }

    /**
     * Multiplies each region's reference value, using the cutoff or full variant for every region
     * according to cutoffModel.
     */
    public double getMutNumRef(double bin, boolean cutoffModel){
        if(regions == null){
            return 0;
        }
        double mutNum = 1;
        for (GenomeRegion region : regions){
            if (cutoffModel){
                mutNum *= region.getRefMutNumCutoff(bin);
            }else{
                mutNum *= region.getRefMutNumFull(bin);
            }
        }
        return mutNum;
    }

    /**
     * Joint case count minus the reference product, rounded to the nearest int. Example: 5 - 2.4 =
     * 2.6 rounds to 3. The subtraction is done in float.
     */
    public int getDiff(double bin, boolean cutoffModel){
        if(regions == null){
            return 0;
        }

        float mutNum = (float) getInteractedMutNumCase(bin, cutoffModel) - (float)getMutNumRef(bin, cutoffModel);
        return Math.round(mutNum);
    }


    /**
     * Element-wise product of the region score arrays. Example: [0.5, 2] and [0.4, 1] give [0.2,
     * 2]. The length is taken from the first region, so a shorter array in a later region throws.
     */
    public double[] getRegionScores(){
        if(regions == null){
            return null;
        }
        if (regions.size() == 1){
            return regions.get(0).getRegionScores();
        }

        double []regionScores = new double[regions.get(0).getRegionScores().length];
        Arrays.fill(regionScores, 1);
        for (GenomeRegion region : regions) {
            double[] regionScores1 = region.getRegionScores();
            for (int i = 0; i < regionScores.length; i++) {
                regionScores[i] *= regionScores1[i];
            }
        }

        return regionScores;
    }

    /**
     * NaN until set from outside; this class only stores and returns these values.
     */
    double z = Double.NaN;
    double p = Double.NaN;
    double q = Double.NaN;

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public double getP() {
        return p;
    }

    public void setP(double p) {
        this.p = p;
    }

    public double getQ() {
        return q;
    }

    public void setQ(double q) {
        this.q = q;
    }
}
