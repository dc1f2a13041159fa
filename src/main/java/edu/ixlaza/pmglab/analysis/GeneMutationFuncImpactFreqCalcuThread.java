/*
 * Computes, for one gene sub-region, how variant frequency weights each functional score, and
 * stores the result as one output record. The constructor sets the frequency and score field
 * lists, the output field layout and the region-length table, and setParameters sets the scale
 * factors. Before each execute, setGeneProperties (and optionally setGeneSymbolMap) loads the
 * region; afterwards getiRecord returns the record, or null when nothing was produced. execute
 * cleans each variant's frequency vector, pairs every non-NaN score with one frequency, and passes
 * the pairs to generateFreqImpact, whose flattened array becomes that score field's value in the
 * record.
 */
package edu.ixlaza.pmglab.analysis;

import cern.colt.list.FloatArrayList;
import cern.colt.list.IntArrayList;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.container.array.FloatArray;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.stat.SimpleLinearRegression;

import gnu.trove.map.hash.THashMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class GeneMutationFuncImpactFreqCalcuThread implements ITask {
    String name;
    int regionTypeID;
    Chromosome chromID;
    int startPos;
    int endPos;

    List<Variant> variants;
    IndexableSet<String> geneSymbolMap;
    String[] freqFieldNames;
    String[] scoreFieldNames;
    int[] scales;

    /**
     * Lengths keyed first by numeric gene ID (the parsed name), then by sub-region type ID;
     * execute reads only element 0 of the innermost array.
     */
    Map<Integer, Map<Integer, int[]>> geneRegionLength;
    FieldGroupMetas outputFields;

    /**
     * Result of the last execute; null until execute succeeds and after setGeneProperties clears
     * it.
     */
    IRecord iRecord;

    /**
     * Loads one region's inputs; start and end come from the first and last variant in list order,
     * not from a minimum or maximum search.
     */
    public void setGeneProperties(String name, int regionTypeID, Chromosome chromID, List<Variant> variants) {
        this.name = name;
        this.regionTypeID = regionTypeID;
        this.chromID = chromID;

        // With an empty list, startPos and endPos keep whatever the previous region left in them.
        if (variants.size() > 0) {
            this.startPos = variants.get(0).getPosition();
            this.endPos = variants.get(variants.size() - 1).getPosition();
        }
        this.variants = variants;
        // Clearing here stops getiRecord from returning the previous region's record before
        // execute runs.
        this.iRecord = null;
    }

    public void setGeneSymbolMap(IndexableSet<String> geneSymbolMap) {
        this.geneSymbolMap = geneSymbolMap;
    }

    public IRecord getiRecord() {
        return iRecord;
    }

    public GeneMutationFuncImpactFreqCalcuThread(String[] freqFieldNames, String[] scoreFieldNames, FieldGroupMetas outputFields, Map<Integer, Map<Integer, int[]>> geneRegionLength) {
        this.freqFieldNames = freqFieldNames;
        this.scoreFieldNames = scoreFieldNames;
        this.outputFields = outputFields;
        this.geneRegionLength = geneRegionLength;
    }

    public void setParameters(int[] scales) {
        // Copies the array so later changes to the caller's array do not alter the weights of
        // tasks already set up.
        this.scales = new int[scales.length];
        System.arraycopy(scales, 0, this.scales, 0, scales.length);
    }


    /**
     * Runs the three steps for the region set by setGeneProperties and leaves the outcome in
     * iRecord; every early exit sets iRecord to null.
     */
    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        int varSize = this.variants.size();
        int freqNum = freqFieldNames.length;
        // One row per variant, one column per frequency field; rows are sorted in place later, so
        // columns stop matching freqFieldNames.
        float[][] varFreqs = new float[varSize][freqNum];
        // Multiplier used by the outlier filter: a frequency more than this many times its next
        // smaller non-zero neighbour is zeroed.
        int folder = 1000;
        FloatArrayList floatArrayList = new FloatArrayList(freqNum);
        IntArrayList ereasedIDs = new IntArrayList();
        // get region length
        Map<Integer, int[]> typeLenMap = this.geneRegionLength.get(Integer.parseInt(this.name));

        // name must parse as an integer (otherwise NumberFormatException); a gene absent from the
        // length table yields no record.
        if (typeLenMap == null) {
            // don't saving this
            this.iRecord = null;
            return;
        }

        // we note region length in k bp
        int[] lens = typeLenMap.get(this.regionTypeID);
        float exonLengthDouble = 1f;
        if (lens != null) {
            exonLengthDouble = (float) lens[0];
            exonLengthDouble /= 1000f;
        }
        exonLengthDouble = 1f;
        // step1. filtering the variants
        for (int j = 0; j < varSize; j++) {
            Variant var = this.variants.get(j);
            Arrays.fill(varFreqs[j], 0f);
            ereasedIDs.clear();

            // get freqs
            for (int i = 0; i < freqNum; i++) {
                // NaN and zero frequencies stay 0 in the row, so they sort to the front.
                float tmpFreq = (float) var.getProperty(this.freqFieldNames[i]);
                if ((!Float.isNaN(tmpFreq)) && tmpFreq != 0) {
                    varFreqs[j][i] = tmpFreq;
                }
            }
            // filter
            floatArrayList.elements(varFreqs[j]);
            floatArrayList.quickSort();

            // Example with [0.001, 0.002, 5.0]: 5.0 > 0.002 * 1000 = 2, so index 2 is recorded; a
            // zero predecessor never triggers.
            for (int i = 1; i < freqNum; i++) {
                if ((varFreqs[j][i - 1] > 0) && (varFreqs[j][i] > varFreqs[j][i - 1] * folder)) {
                    ereasedIDs.add(i);
                }
            }

            // Zeroing happens after the scan so each comparison sees the sorted values; the row
            // may no longer be sorted afterwards.
            if (!ereasedIDs.isEmpty()) {
                int num = ereasedIDs.size();
                for (int i = 0; i < num; i++) {
                    varFreqs[j][ereasedIDs.getQuick(i)] = 0;
                }
            }
        }


        // step2. indicating the impact of freq on different scores
        Map<String, float[]> scoreFreqMap = new THashMap<>();
        List<double[]> scoreFreqs = new List<>();
        for (String scoreName : this.scoreFieldNames) {
            scoreFreqs.clear();

            for (int j = 0; j < varSize; j++) {
                Variant var = variants.get(j);
                // Variants whose score is NaN are left out for this score field only, so pair
                // lists can differ in size between fields.
                float tmpScore = (float) var.getProperty(scoreName);

                if (!Double.isNaN(tmpScore)) {
                    // count the freq
                    // get the maximum freq
                    double maxFreq = varFreqs[j][freqNum - 1];

                    if (freqNum > 1) {
                        for (int ii = freqNum - 2; ii >= 0; ii--) {
                            if (maxFreq < varFreqs[j][ii]) {
                                maxFreq = varFreqs[j][ii];
                            } else {
                                break;
                            }
                        }
                    }
                    // Pair layout used by the generate methods: index 0 is the score, index 1 is
                    // the frequency.
                    scoreFreqs.add(new double[]{tmpScore, maxFreq / exonLengthDouble});
                }
            }

            // A field with no scored variants gets no map entry and is written below as an empty
            // FloatArray.
            if (!scoreFreqs.isEmpty()) {
                float[] results = generateFreqImpact(scoreFreqs);
                scoreFreqMap.put(scoreName, results);
            }
        }

        if (scoreFreqMap.isEmpty()) {
            this.iRecord = null;
            return;
        }

        // step 3. save the results
        this.iRecord = new Record(this.outputFields);
        this.iRecord.set("Basic@SymbolID", Integer.parseInt(this.name));
        this.iRecord.set("Basic@GeneSubRegionTypeID", this.regionTypeID);
        this.iRecord.set("Basic@Chromosome", this.chromID);
        this.iRecord.set("Basic@Start", this.startPos);
        this.iRecord.set("Basic@End", this.endPos);
        // set the scores

        for (String fieldName : this.scoreFieldNames) {
            float[] scoreWeights = scoreFreqMap.get(fieldName);
            this.iRecord.set(fieldName, scoreWeights == null ? new FloatArray(0) : new FloatArray(scoreWeights));
        }
    }


    /**
     * Variant of generateFreqImpact whose weight for each distinct score is scale divided by the
     * running sum of frequency times score; the output layout is the same.
     */
    float[] generateFreqImpactNew(List<double[]> scoreFreqs) {
        // Descending score order means each running sum covers all variants with a higher or equal
        // score.
        scoreFreqs.sort((doubles, t1) -> Double.compare(t1[0], doubles[0]));

        int size = scoreFreqs.size();
        int i = 1;
        double curScore = scoreFreqs.get(0)[0];
        List<double[]> scoreWeights = new List<>();
        // A zero running sum makes the weight infinite under double division.
        double freqScoreSum = scoreFreqs.get(0)[1] * curScore;
        // freq score sum
        for (; i < size; i++) {
            // On reaching a new score, the weights for the previous score use the sum up to that
            // point, i.e. all variants with that score or higher.
            if (curScore != scoreFreqs.get(i)[0]) {
                double[] impacts = new double[scales.length + 1];
                impacts[0] = curScore;
                for (int t = 1; t < impacts.length; t++) {
                    impacts[t] = scales[t - 1] / freqScoreSum;
                }
                scoreWeights.add(impacts);

                curScore = scoreFreqs.get(i)[0];
            }

            // Multiplies by curScore after it may have been updated, so each variant is weighted
            // by its own score.
            freqScoreSum += scoreFreqs.get(i)[1] * curScore;
        }
        double[] impacts = new double[scales.length + 1];
        impacts[0] = curScore;
        for (int t = 1; t < impacts.length; t++) {
            impacts[t] = scales[t - 1] / freqScoreSum;
        }
        scoreWeights.add(impacts);

        // Re-sorts the per-score rows to ascending score for output.
        scoreWeights.sort(Comparator.comparingDouble(doubles -> doubles[0]));

        // save the scores
        size = scoreWeights.size();
        // Flattened layout: the first size entries are the distinct scores ascending, then one
        // block of size weights per scale.
        float[] results = new float[size * (this.scales.length + 1)];

        // fill the scores
        for (i = 0; i < size; i++) {
            results[i] = (float) scoreWeights.get(i)[0];
        }

        for (int j = 0; j < this.scales.length; j++) {
            int base = size * (j + 1);
            for (i = 0; i < size; i++) {
                results[i + base] = (float) scoreWeights.get(i)[j + 1];
            }
        }


        return results;
    }


    /**
     * Maps each distinct score to exp(-scale * F) for every scale, where F is the summed frequency
     * of all variants scoring at least that high; called by execute.
     */
    float[] generateFreqImpact(List<double[]> scoreFreqs) {
        scoreFreqs.sort((doubles, t1) -> Double.compare(t1[0], doubles[0]));

        int size = scoreFreqs.size();
        int i = 1;
        double curScore = scoreFreqs.get(0)[0];
        List<double[]> scoreWeights = new List<>();
        double freqSum = scoreFreqs.get(0)[1];
        // cumulative freq sum
        for (; i < size; i++) {
            // Example, scale 10 and pairs (3,0.1),(3,0.2),(1,0.05): at score 1 it emits [3,
            // exp(-3)], and the final step emits [1, exp(-3.5)].
            if (curScore != scoreFreqs.get(i)[0]) {
                double[] impacts = new double[scales.length + 1];
                impacts[0] = curScore;
                for (int t = 1; t < impacts.length; t++) {
                    // The int scale is negated before multiplying, so larger cumulative frequency
                    // gives a smaller weight in (0, 1].
                    impacts[t] = Math.exp(-scales[t - 1] * freqSum);
                }
                scoreWeights.add(impacts);

                curScore = scoreFreqs.get(i)[0];
            }

            freqSum += scoreFreqs.get(i)[1];
        }
        double[] impacts = new double[scales.length + 1];
        impacts[0] = curScore;
        for (int t = 1; t < impacts.length; t++) {
            impacts[t] = Math.exp(-scales[t - 1] * freqSum);
        }
        scoreWeights.add(impacts);

        scoreWeights.sort(Comparator.comparingDouble(doubles -> doubles[0]));

        // save the scores
        size = scoreWeights.size();
        // For the example above the result is [1, 3, exp(-3.5), exp(-3)]: scores first, then one
        // weight block per scale.
        float[] results = new float[size * (this.scales.length + 1)];

        // fill the scores
        for (i = 0; i < size; i++) {
            results[i] = (float) scoreWeights.get(i)[0];
        }

        for (int j = 0; j < this.scales.length; j++) {
            int base = size * (j + 1);
            for (i = 0; i < size; i++) {
                results[i + base] = (float) scoreWeights.get(i)[j + 1];
            }
        }

        return results;
    }


    /**
     * Builds the same cumulative frequency per distinct score as generateFreqImpact, then fits
     * cumulative frequency against score with a straight line.
     */
    float[] generateFreqImpact1(List<double[]> scoreFreqs) {
        scoreFreqs.sort((doubles, t1) -> Double.compare(t1[0], doubles[0]));

        int size = scoreFreqs.size();
        int i = 1;
        double curScore = scoreFreqs.get(0)[0];
        List<double[]> scoreWeights = new List<>();
        double freqSum = scoreFreqs.get(0)[1];
        // cumulative freq sum
        for (; i < size; i++) {
            if (curScore != scoreFreqs.get(i)[0]) {
                scoreWeights.add(new double[]{curScore, freqSum});

                curScore = scoreFreqs.get(i)[0];
            }

            freqSum += scoreFreqs.get(i)[1];
        }
        // Adds the last score's row, which the loop never emits because no later score differs
        // from it.
        scoreWeights.add(new double[]{curScore, freqSum});
        scoreWeights.sort(Comparator.comparingDouble(doubles -> doubles[0]));
        // linear fit
        size = scoreWeights.size();
        double[] scores = new double[size];
        double[] weights = new double[size];
        for (i = 0; i < size; i++) {
            scores[i] = scoreWeights.get(i)[0];
        }

        for (i = 0; i < size; i++) {
            weights[i] = scoreWeights.get(i)[1];
        }

        // use linear regression
        SimpleLinearRegression lr = new SimpleLinearRegression(scores, weights);

        // Fits using the scores as the first array and the cumulative frequencies as the second
        // array passed to the constructor.
        lr.compute();

        // Returns two values, slope then intercept, instead of the per-score layout of the other
        // generate methods.
        return new float[]{(float) lr.getSlope(), (float) lr.getIntercept()};
    }
}
