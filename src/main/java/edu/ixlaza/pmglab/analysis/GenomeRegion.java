/*
 * GenomeRegion keeps, for one genome region, each case and control sample's mutation score and a
 * reference list of frequency and score pairs. It derives medians and weighted mutation counts
 * from these, computing them only on first request. The add methods fill the per-sample maps and
 * the unique-score lists. The median is taken over the non-NaN unique scores, and that median
 * stands in for any NaN score when the totals are summed. Cached totals and medians are kept in
 * fields that start as NaN and are never reset, so every add call must come before the first
 * getter that fills a cache.
 */
package edu.ixlaza.pmglab.analysis;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import edu.ixlaza.pmglab.annotation.SeqSegment;
import edu.ixlaza.pmglab.container.NamedVarInt64RangeList;
import edu.ixlaza.pmglab.container.list.FloatList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;

import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.hash.TObjectFloatHashMap;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Chromosome, start and end are written by setCoordinate but not declared here, so they come from
 * SeqSegment.
 */
public class GenomeRegion extends SeqSegment {
    public void setMutCountScoreListRef(FloatList mutCountScoreListRef) {
        this.mutCountScoreListRef = mutCountScoreListRef;
    }

    public FloatList getMutCountScoreListRef() {
        return mutCountScoreListRef;
    }

    /**
     * @ param bin: freq 值分bin
     * @ return: int 该区域 case 组的突变体数
     * @ description: 获取通| bin |筛选后的总 case 组突变体数
     */
    public int getMutNumCase(double bin) {
        // With bin <= 0 the result is the number of map keys, and that includes the "+" suffixed
        // keys from the sum variants: keys {"a","b","a+"} give 3.
        if (null == caseIDMutMaxScoreMap || caseIDMutMaxScoreMap.isEmpty()){return 0;}
        if (bin <= 0){return caseIDMutMaxScoreMap.size();}
        // The cached total is divided by bin and truncated toward zero, so 7.5 / 2 = 3.75 gives 3.
        if (!Double.isNaN(accuMutCountScoreCase))
            return (int) (accuMutCountScoreCase / bin);

        // If every case score is missing, getAccuMutCountScoreCase returns 0 and leaves the field
        // NaN. The cast (int) NaN then yields 0.
        getAccuMutCountScoreCase();
        return (int) (accuMutCountScoreCase / bin);
    }


    /**
     * @ param bin: freq 值分bin
     * @ return: int 该区域 Control 组的突变体数
     * @ description: 获取通| bin |筛选后的总 Control 组突变体数
     */
    public int getMutNumControl(double bin){
        if (null == controlIDMutMaxScoreMap || controlIDMutMaxScoreMap.isEmpty()){
            return 0;
        }
        if (bin <= 0){return controlIDMutMaxScoreMap.size();}
        if (!Double.isNaN(accuMutCountScoreControl))
            return (int)(accuMutCountScoreControl / bin);

        getAccuMutCountScoreControl();
        return (int)(accuMutCountScoreControl / bin);
    }


    /**
     * @ param caseID: samples ID
     * @ return: float, 对应 sampleID 的突变 score
     * @ description: 根据 sampleID 获取该样本突变体score
     */
    public float getScoreByCaseID(String caseID){
        // Only a NaN stored for the ID falls back to the case median. A Trove map returns its
        // no-entry value, not NaN, for an absent key, and the map must already exist through an
        // add call.
        float score = caseIDMutMaxScoreMap.get(caseID);
        return Float.isNaN(score) ? getMidMutScoreCase() : score;
    }

    /**
     * @ param ctlID: samples ID
     * @ return: float, 对应 sampleID 的突变 score
     * @ description: 根据 sampleID 获取该样本突变体score
     */
    public float getScoreByControlID(String ctlID){
        float score = controlIDMutMaxScoreMap.get(ctlID);
        return Float.isNaN(score) ? getMidMutScoreControl() : score;
    }

    /**
     * @description: 添加 CaseOfDisease 样本ID 及突变最大贡献得分, 突变最大贡献得分 使用最大值的突变得分
     */
    public void addCaseSubjectIDMutMaxScore(String[] ids, float score){
        // The containers are created before the null-ids check, so the getters find them even
        // after a call with null ids.
        if (caseIDMutMaxScoreMap == null){caseIDMutMaxScoreMap = new TObjectFloatHashMap<>();}
        if (mutUniqueScoreCase == null){mutUniqueScoreCase = new FloatList();}
        if (ids == null){return;}
        // The score is added once per call, not once per ID, so the median is over mutations
        // rather than samples.
        if (!Float.isNaN(score))
            mutUniqueScoreCase.add(score);
        float availScore;
        for (String id : ids){
            // The per-sample maximum is kept. Any comparison with NaN is false, so an ID first
            // stored as NaN keeps NaN, and a NaN score never replaces a number.
            if (!caseIDMutMaxScoreMap.keySet().contains(id))
                caseIDMutMaxScoreMap.put(id, score);
            else {
                availScore = caseIDMutMaxScoreMap.get(id);
                if (availScore < score)
                    caseIDMutMaxScoreMap.put(id, score);
            }
        }
    }

    /**
     * @description: 添加 Control 样本ID 及突变最大贡献得分, 突变最大贡献得分 使用最大值的突变得分
     */
    public void addControlSubjectIDMutMaxScore(String[] ids, float score){
        // This mirrors addCaseSubjectIDMutMaxScore for the control map and list.
        if (controlIDMutMaxScoreMap == null){controlIDMutMaxScoreMap = new TObjectFloatHashMap<>();}
        if (mutUniqueScoreControl == null){mutUniqueScoreControl = new FloatList();;}
        if (ids == null){return;}
        if (!Float.isNaN(score))
            mutUniqueScoreControl.add(score);
        float availScore;
        for (String id : ids){
            if (!controlIDMutMaxScoreMap.keySet().contains(id))
                controlIDMutMaxScoreMap.put(id, score);
            else {
                availScore = controlIDMutMaxScoreMap.get(id);
                if (availScore < score)
                    controlIDMutMaxScoreMap.put(id, score);
            }
        }
    }


    /**
     * @description: 添加 CaseOfDisease 样本ID 及突变得分, 同一样本的多个突变以追加 "+" 的键分别记录
     */
    public void addCaseSubjectIDMutSumScore(String[] ids, float score){
        // This writes to the same map as the max variant. A repeated ID gets a new key with "+"
        // appended until the key is unused ("s1", "s1+", "s1++"), so every mutation is summed by
        // getAccuMutCountScoreCase.
        if (caseIDMutMaxScoreMap == null){caseIDMutMaxScoreMap = new TObjectFloatHashMap<>();}
        if (mutUniqueScoreCase == null){mutUniqueScoreCase = new FloatList();;}
        if (ids == null){return;}
        if (!Float.isNaN(score))
            mutUniqueScoreCase.add(score);
        StringBuilder idBuilder;
        for (String id : ids){
            if (!caseIDMutMaxScoreMap.keySet().contains(id))
                caseIDMutMaxScoreMap.put(id, score);
            else {
                idBuilder = new StringBuilder(id);
                do {
                    idBuilder.append("+");
                }while (caseIDMutMaxScoreMap.keySet().contains(idBuilder.toString()));

                caseIDMutMaxScoreMap.put(idBuilder.toString(), score);
            }
        }
    }


    /**
     * @description: 储存Ref突变频率及得分
     */
    public void addRefFreqScore(float freq, float score){
        // The list is flat: pair i holds the frequency at index 2i and the score at index 2i+1.
        // Every reader relies on this order.
        if (mutCountScoreListRef == null){mutCountScoreListRef = new FloatList();}
        mutCountScoreListRef.add(freq);
        mutCountScoreListRef.add(score);
    }


    /**
     * @description: 添加 Control 样本ID 及突变得分, 同一样本的多个突变以追加 "+" 的键分别记录
     */
    public void addControlSubjectIDMutSumScore(String[] ids, float score){
        // This mirrors addCaseSubjectIDMutSumScore for the control map.
        if (controlIDMutMaxScoreMap == null){controlIDMutMaxScoreMap = new TObjectFloatHashMap<>();}
        if (mutUniqueScoreControl == null){mutUniqueScoreControl = new FloatList();;}
        if (ids == null){return;}
        if (!Float.isNaN(score))
            mutUniqueScoreControl.add(score);
        StringBuilder idBuilder;
        for (String id : ids){
            if (!controlIDMutMaxScoreMap.keySet().contains(id))
                controlIDMutMaxScoreMap.put(id, score);
            else {
                idBuilder = new StringBuilder(id);
                do {
                    idBuilder.append("+");
                }while (controlIDMutMaxScoreMap.keySet().contains(idBuilder.toString()));

                controlIDMutMaxScoreMap.put(idBuilder.toString(), score);
            }
        }
    }

    /**
     * NaN in these double fields means not yet computed, and the lazy getters test for it.
     */
    double midMutScoreCase = Float.NaN;
    FloatList mutUniqueScoreCase;
    double accuMutCountScoreCase = Float.NaN;
    /**
     * This flag is set by calcMidMutScoreCase when no non-NaN score exists. It makes
     * getAccuMutCountScoreCase return 0.
     */
    boolean allScoreMissingCase = false;

    /**
     * @description: 计算 Disease 组中非缺失突变得分的中位数
     */
    public void calcMidMutScoreCase(){
        // mutUniqueScoreCase must be non-null, so an add method must have run first.
        FloatList scores = mutUniqueScoreCase;
        DoubleArrayList values = new DoubleArrayList();
        int missingNum = 0;
        int size = scores.size();
        float score;
        for (int i = 0; i < size; i++) {
            score = scores.get(i);
            if (Double.isNaN(score))
                missingNum += 1;
            else
                values.add(score);
        }

        // When no usable score exists, the median stays NaN, so later lazy getters call this
        // method again.
        if (size - missingNum == 0){
            this.midMutScoreCase = Float.NaN;
            allScoreMissingCase = true;
        }else {
            // Descriptive.median expects sorted data: {3,1,2} sorts to give 2, and {1,2,3,4} gives
            // 2.5.
            values.quickSort();
            midMutScoreCase = Descriptive.median(values);
        }
    }


    /**
     * The array holds every map value, including those under "+" keys.
     */
    public float[] getMutMaxScoreCase(){return caseIDMutMaxScoreMap.values();}
    public FloatList getMutUniqueScoreCase(){return mutUniqueScoreCase;}
    public FloatList getMutUniqueScoreControl(){return mutUniqueScoreControl;}

    /**
     * @return 该区域总突变得分
     * @description: 获取 Disease 组中该区域总突变得分
     */
    public double getAccuMutCountScoreCase(){
        if (!Double.isNaN(accuMutCountScoreCase))
            return accuMutCountScoreCase;

        float[] scores = caseIDMutMaxScoreMap.values();

        // A median set in advance through setMidMutScoreCase skips this block and its all-missing
        // check.
        if (Double.isNaN(midMutScoreCase)) {
            calcMidMutScoreCase();
            if (allScoreMissingCase)
                return 0;
        }

        // Example: map values {0.8, NaN, 0.4} with unique scores {0.4, 0.8}. The median is 0.6, so
        // the total is 0.8 + 0.6 + 0.4 = 1.8, which is then cached.
        accuMutCountScoreCase = 0;
        for (float score : scores){
            if (Double.isNaN(score))
                accuMutCountScoreCase += midMutScoreCase;
            else
                accuMutCountScoreCase += score;
        }
        return accuMutCountScoreCase;
    }


    /**
     * These are the control counterparts of the case cache fields, with NaN again meaning not
     * computed.
     */
    double midMutScoreControl = Float.NaN;
    double accuMutCountScoreControl = Float.NaN;
    boolean allScoreMissingControl = false;
    FloatList mutUniqueScoreControl;
    public float[] getMutMaxScoreControl(){return controlIDMutMaxScoreMap.values();}

    /**
     * @description: 计算 Control 组中非缺失突变得分的中位数
     */
    public void calcMidMutScoreControl(){
        // mutUniqueScoreControl must already exist from a control add call.
        FloatList scores = mutUniqueScoreControl;
        DoubleArrayList values = new DoubleArrayList();
        int missingNum = 0;
        int size = scores.size();
        float score;
        for (int i = 0; i < size; i++) {
            score = scores.get(i);
            if (Double.isNaN(score))
                missingNum += 1;
            else
                values.add(score);
        }

        if (size - missingNum == 0){
            this.midMutScoreControl = Float.NaN;
            allScoreMissingControl = true;
        }else {
            // The list is sorted because Descriptive.median reads sorted data.
            values.quickSort();
            midMutScoreControl = Descriptive.median(values);
        }
    }


    /**
     * @return 该区域总突变得分
     * @description: 获取 Control 组中该区域总突变得分
     */

    public double getAccuMutCountScoreControl(){
        if (!Double.isNaN(accuMutCountScoreControl))
            return accuMutCountScoreControl;

        float[] scores = controlIDMutMaxScoreMap.values();

        // When every control score is missing, 0 is returned and nothing is cached, so each call
        // repeats the median pass.
        if (Double.isNaN(midMutScoreControl)) {
            calcMidMutScoreControl();
            if (allScoreMissingControl)
                return 0;
        }

        // NaN per-sample scores are replaced by the control median, the same way as for cases.
        accuMutCountScoreControl = 0;
        for (float score : scores){
            if (Double.isNaN(score))
                accuMutCountScoreControl += midMutScoreControl;
            else
                accuMutCountScoreControl += score;
        }
        return accuMutCountScoreControl;
    }


    /**
     * These are the reference caches: the score median, the plain frequency sum and the
     * score-weighted frequency sum.
     */
    double midRefMutScore = Float.NaN;
    double accuMutCountRef = Float.NaN;
    double accuMutCountScoreRef = Float.NaN;
    boolean allScoreMissingRef = false;

    /**
     * @description: 计算 Ref 中非缺失突变得分的中位数, 全部缺失时为 0
     */
    public void calcMidScoreRef(){
        if (mutCountScoreListRef == null){return;}
        DoubleArrayList values = new DoubleArrayList();
        int missingNum = 0;
        // This is the number of pairs, and a trailing unpaired element is ignored.
        int size = mutCountScoreListRef.size() / 2;

        for (int i = 0; i < size; i++) {
            // Index i + i + 1 is the score of pair i.
            if (Double.isNaN(mutCountScoreListRef.get(i + i + 1)))
                missingNum += 1;
            else
                values.add(mutCountScoreListRef.get(i + i + 1));
        }

        // Unlike the case and control medians, an all-missing reference median becomes 0 rather
        // than NaN, so it is not recomputed.
        if (size - missingNum == 0){
            this.midRefMutScore = 0;
            allScoreMissingRef = true;
        }else {
            values.quickSort();
            midRefMutScore = Descriptive.median(values);
        }
    }


    /**
     * @param bin: scores bin
     * @description: 获取按得分加权并除以 bin 的 ref 突变体数, bin <= 0 时返回 ref 突变频率总和
     */
    public double getRefMutNumFull(double bin){
        if (mutCountScoreListRef == null || mutCountScoreListRef.isEmpty())
            return 0;
        // The flag is only true after calcMidScoreRef has run. On the first call with all scores
        // missing the median is 0, so the weighted sum is 0 anyway.
        if (allScoreMissingRef && bin > 0)
            return 0;
        if (Double.isNaN(midRefMutScore))
            calcMidScoreRef();
        int size = mutCountScoreListRef.size() / 2;
        float score;

        // Both totals are built in one pass and cached, so pairs added later are not counted.
        if (Double.isNaN(accuMutCountScoreRef)){
            accuMutCountScoreRef = 0;
            accuMutCountRef = 0;
            for (int i = 0; i < size; i++) {
                if (Double.isNaN(mutCountScoreListRef.get(i + i + 1)))
                    score = (float) midRefMutScore;
                else
                    score = mutCountScoreListRef.get(i + i + 1);

                // Example: pairs (2, 0.5), (3, NaN), (1, 1.5) give a median of 1.0. The weighted
                // total is 1 + 3 + 1.5 = 5.5 and the frequency total is 6, so bin 0.5 returns 11.
                accuMutCountScoreRef += mutCountScoreListRef.get(i + i) * score;
                accuMutCountRef += mutCountScoreListRef.get(i + i);
            }
        }

        // With bin <= 0 the unweighted frequency total is returned.
        if (bin <= 0){return accuMutCountRef;}
        return accuMutCountScoreRef / bin;
    }


    /**
     * @param bin: scores bin
     * @description: 根据 score 获取大于 bin 的 ref 突变体数
     */
    public double getRefMutNumCutoff(double bin){
        if (mutCountScoreListRef == null || mutCountScoreListRef.isEmpty())
            return 0;
        if (allScoreMissingRef && bin > 0)
            return 0;
        if (Double.isNaN(midRefMutScore))
            calcMidScoreRef();
        int size = mutCountScoreListRef.size() / 2;
        float score;
        // Unlike getRefMutNumFull, nothing here is cached, so the sum is recomputed on every call.
        double accuMutCountRefCutoff = 0;

        if (bin > 0){
            for (int i = 0; i < size; i++) {
                if (Double.isNaN(mutCountScoreListRef.get(i + i + 1)))
                    score = (float) midRefMutScore;
                else
                    score = mutCountScoreListRef.get(i + i + 1);

                // The comparison is strict, and a missing score takes the median. With the pairs
                // above and bin 1.0, the scores 0.5, 1.0 and 1.5 leave only the last, so the
                // result is 1.
                if (score > bin)
                    accuMutCountRefCutoff += mutCountScoreListRef.get(i + i);
            }
        }else {
            for (int i = 0; i < size; i++) {
                // With bin <= 0 every frequency is summed without any score filter.
                accuMutCountRefCutoff += mutCountScoreListRef.get(i + i);
            }
        }

        return accuMutCountRefCutoff;
    }

    public void setSameRegionsLabel(List<String> sameRegionsLabel){
        this.sameRegionsLabel = sameRegionsLabel;
    }
    /**
     * Neither constructor creates explainVarPointers, so setExplainVarPointers must be called
     * first.
     */
    public GenomeRegion addExplainVarPointer(long varPointer) throws Exception {
        explainVarPointers.add(varPointer);
        return this;
    }
    public <T extends VarInt64RangeList> void setOutcomeVarPointers(VarInt64RangeList outcomeVarPointers){this.outcomeVarPointers = outcomeVarPointers;}
    public <T extends VarInt64RangeList> void setExplainVarPointers(T explainVarPointers){this.explainVarPointers = explainVarPointers;}
    public VarInt64RangeList getOutcomeVarPointers(){return outcomeVarPointers;}
    public VarInt64RangeList getExplainVarPointers(){return explainVarPointers;}

    /**
     * Only the coordinate fields change; the start and end pointers are left as they are.
     */
    public void setCoordinate(Chromosome chrID, int startPos, int endPos){
        this.chromID = chrID;
        this.start = startPos;
        this.end = endPos;
    }
    public long getStartPointer() {
        return startPointer;
    }
    public void setStartPointer(long startPointer) {
        this.startPointer = startPointer;
    }
    public long getEndPointer() {
        return endPointer;
    }
    public void setEndPointer(long endPointer) {
        this.endPointer = endPointer;
    }
    public void setType(int type){this.type = type;}
    /**
     * If every case score is missing the median stays NaN, and each call recomputes it.
     */
    public float getMidMutScoreCase(){
        if (Double.isNaN(midMutScoreCase)){
            calcMidMutScoreCase();
        }
        return (float)midMutScoreCase;
    }

    public float getMidMutScoreControl(){
        if (Double.isNaN(midMutScoreControl)){
            calcMidMutScoreControl();
        }
        return (float)midMutScoreControl;
    }

    /**
     * Unlike the case and control getters, this does not compute lazily. It returns NaN until
     * calcMidScoreRef, a getRefMutNum method or the setter has run.
     */
    public double getMidRefMutScore(){return midRefMutScore;}
    public void setMidRefMutScore(double midRefMutScore){this.midRefMutScore = midRefMutScore;}

    public void setMidMutScoreCase(double midMutScoreCase){this.midMutScoreCase = midMutScoreCase;}
    public Map<String, FloatList> getCaseIDMutAllScoreMap(){return caseIDMutAllScoreMap;}
    public Map<String, FloatList> getControlIDMutAllScoreMap(){return controlIDMutAllScoreMap;}
    public TObjectFloatMap<String> getCaseIDMutMaxScoreMap(){return caseIDMutMaxScoreMap;}
    public TObjectFloatMap<String> getControlIDMutMaxScoreMap(){return controlIDMutMaxScoreMap;}
    public int[] getFeatureScoreCounts(){return featureScoreCounts;}
    public void setFeatureScoreCounts(int[] featureScoreCounts){this.featureScoreCounts = featureScoreCounts;}

    /**
     * This constructor creates only the outcome pointer list, so variants stays null and
     * addVariant needs the other constructor.
     */
    public GenomeRegion(String regionLabel){
        label = regionLabel;
        outcomeVarPointers = new NamedVarInt64RangeList();
    }

    /**
     * This constructor creates the variant list but leaves outcomeVarPointers null.
     */
    public GenomeRegion(String regionLabel, int type){
        label = regionLabel;
        this.type = type;
        variants = new List<>();
    }

    VarInt64RangeList outcomeVarPointers, explainVarPointers;
    List<String> sameRegionsLabel = null;
    String label;
    int type;
    /**
     * -1 marks a pointer that has not been set.
     */
    long startPointer = -1, endPointer = -1;


    List<Variant> variants;
    Map<String, FloatList> controlIDMutAllScoreMap, caseIDMutAllScoreMap;

    FloatList mutCountScoreListRef;

    TObjectFloatMap<String> caseIDMutMaxScoreMap, controlIDMutMaxScoreMap;

    double[] regionScores;
    int[] featureScoreCounts;
    double p;
    public void setLabel(String label) {
        this.label = label;
    }
    public List<Variant> getVariants() {
        return variants;
    }
    public void addVariant(Variant variant){variants.add(variant);}
    public int getType() {
        return type;
    }
    public String getLabel() {
        return label;
    }
    public double[] getRegionScores(){return regionScores;}


    public boolean standardizeFeatureScore(int index, double mean, double sd)
    {
        // A NaN score is left unchanged and reported as false.
        if (Double.isNaN(regionScores[index]))
            return false;
        // This is a z-score: a value of 5 with mean 3 and sd 2 becomes 1.
        regionScores[index] = (regionScores[index] - mean) / sd;
        return true;
    }
    public void setRegionScores(double[] regionScores){this.regionScores = regionScores;}


    /**
     * getDeclaredField looks only at fields declared by the runtime class itself, not inherited
     * ones, and throws NoSuchFieldException otherwise.
     */
    public static void setFieldValue(Object obj, String fieldName, Object value) throws Exception
    {
        // 获取对象的类
        Class<?> clazz = obj.getClass();
        // 获取字段
        Field field = clazz.getDeclaredField(fieldName);
        // 使字段可访问
        field.setAccessible(true);

        // 设置字段值
        field.set(obj, value);
    }

    /**
     * The cast fails with ClassCastException if the field is not a FloatList.
     */
    public static FloatList getFloatListValue(Object obj, String fieldName) throws Exception
    {
        // 获取对象的类
        Class<?> clazz = obj.getClass();
        // 获取字段
        Field field = clazz.getDeclaredField(fieldName);
        // 使字段可访问
        field.setAccessible(true);

        // 获取字段值
        return (FloatList) field.get(obj);
    }

    /**
     * The cast is unchecked, so a type mismatch only surfaces where the caller uses the result.
     */
    public static <T> T getFieldValue(Object obj, String fieldName) throws Exception
    {
        // 获取对象的类
        Class<?> clazz = obj.getClass();
        // 获取字段
        Field field = clazz.getDeclaredField(fieldName);
        // 使字段可访问
        field.setAccessible(true);

        // 获取字段值
        return (T) field.get(obj);
    }

    /**
     * This works on a caller's flat frequency and score list in the same pair layout and caches
     * nothing. With bin <= 0 it returns the frequency sum; otherwise it returns the sum of
     * frequency times score divided by bin.
     */
    public double getMutNumCase(double bin, FloatList MutCountScore){
        if (MutCountScore == null || MutCountScore.isEmpty())
            return 0;

        int size = MutCountScore.size() / 2;
        double num = 0;
        double intScore = 0;

        if (bin <= 0){
            for (int i = 0; i < size; i++) {
                num += MutCountScore.get(i + i);
            }
        }else {
            double midMutScore = screenMidMutScore(MutCountScore);
            // A NaN median means every score is missing, and 0 is returned.
            if (Double.isNaN(midMutScore))
                return 0;
            for (int i = 0; i < size; i++) {
                if (Double.isNaN(MutCountScore.get(i + i + 1)))
                    intScore = midMutScore / bin;
                else
                    intScore = MutCountScore.get(i + i + 1) / bin;

                // Example: pairs (2, 0.5), (3, NaN) have median 0.5. With bin 0.25 the result is 2
                // × 2 + 3 × 2 = 10.
                num += MutCountScore.get(i + i) * intScore;
            }
        }
        return num;
    }

    /**
     * This returns NaN for a null or empty list or when every score is missing, and leaves the
     * region's own fields untouched.
     */
    public double screenMidMutScore(FloatList mutCountScore){
        if (mutCountScore == null || mutCountScore.isEmpty())
            return Float.NaN;
        int size = mutCountScore.size() / 2;
        double midMutScore;

        DoubleArrayList values = new DoubleArrayList();
        int missingNum = 0;
        for (int i = 0; i < size; i++) {
            if (Double.isNaN(mutCountScore.get(i + i + 1)))
                missingNum += 1;
            else
                values.add(mutCountScore.get(i + i + 1));
        }

        if (size - missingNum == 0){
            midMutScore = Float.NaN;
        }else {
            values.quickSort();
            midMutScore = Descriptive.median(values);
        }
        return midMutScore;
    }
    public void setP(double p){this.p = p;}
}
