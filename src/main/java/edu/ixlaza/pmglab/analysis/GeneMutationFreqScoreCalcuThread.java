/*
 * Collects the frequency and score values of selected variants in one gene sub-region into a
 * single output record. The task is built once with field names, an output layout and a lookup
 * from numeric gene id to region type to a length array. For each gene, setParameters and
 * setGeneProperties are called before execute, and the record is read back with getiRecord. A
 * variant is kept when any of its frequencies falls outside mafCut or altFreqCut and at least two
 * of its scores are present. iRecord stays null when the gene has no length entry or no variant is
 * kept.
 */
package edu.ixlaza.pmglab.analysis;

import cern.colt.list.IntArrayList;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import gnu.trove.list.array.TFloatArrayList;

import java.util.Arrays;
import java.util.Map;

public class GeneMutationFreqScoreCalcuThread implements ITask {
    String name;
    int regionTypeID;
    int chromID;
    int startPos;
    int endPos;
    List<Variant> variants;

    String[] freqFieldNames;
    String[] scoreFieldNames;
    /**
     * Each interval is optional; a null interval skips that check.
     */
    FloatInterval mafCut;
    FloatInterval altFreqCut;
    /**
     * The outer key is the gene name parsed as an integer, and the inner key is the region type
     * id; element 0 of the array is read as a length.
     */
    Map<Integer, Map<Integer, int[]>> geneRegionLength;
    FieldGroupMetas outputFields;

    /**
     * Start and end come from the first and last variant; with an empty list they keep the
     * previous gene's values. Clearing iRecord stops a stale record from being read back when
     * execute stores none.
     */
    public void setGeneProperties(String name, int regionTypeID, int chromID, List<Variant> variants) {
        this.name = name;
        this.regionTypeID = regionTypeID;
        this.chromID = chromID;
        if (variants.size() > 0) {
            this.startPos = variants.get(0).getPosition();
            this.endPos = variants.get(variants.size() - 1).getPosition();
        }
        this.variants = variants;
        this.iRecord = null;
    }

    IRecord iRecord = null;

    public IRecord getiRecord() {
        return iRecord;
    }

    public GeneMutationFreqScoreCalcuThread(String[] freqFieldNames,
                                            String[] scoreFieldNames,
                                            FieldGroupMetas outputFields,
                                            Map<Integer, Map<Integer, int[]>> geneRegionLength) {
        this.freqFieldNames = freqFieldNames;
        this.scoreFieldNames = scoreFieldNames;

        this.outputFields = outputFields;
        this.geneRegionLength = geneRegionLength;
    }

    public void setParameters(FloatInterval mafCut, FloatInterval altFreqCut) {
        this.mafCut = mafCut;
        this.altFreqCut = altFreqCut;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {

        int varSize = this.variants.size();
        int freqNum = this.freqFieldNames.length;
        int scoreNum = this.scoreFieldNames.length;
        IntArrayList erasedIDDs = new IntArrayList();
        // name must be a decimal integer, or parseInt throws NumberFormatException.
        Map<Integer, int[]> typeLenMap = geneRegionLength.get(Integer.parseInt(name));
        if (typeLenMap == null) {
            this.iRecord = null;
            return;
        }
        int[] lens = typeLenMap.get(regionTypeID);
        // The length is scaled to thousands, so 2500 becomes 2.5; it stays 1 when this region type
        // has no entry.
        float exonLengthDouble = 1.0f;
        if (lens != null) {
            exonLengthDouble = lens[0];
            exonLengthDouble /= 1000.0f;
        }
        TFloatArrayList[] varScores = new TFloatArrayList[scoreNum];
        TFloatArrayList[] varFreqs = new TFloatArrayList[freqNum];
        for (int i = 0; i < freqNum; i++) {
            varFreqs[i] = new TFloatArrayList();
        }

        for (int i = 0; i < scoreNum; i++) {
            varScores[i] = new TFloatArrayList();
        }

        float[] freqs = new float[freqNum];
        float[] vals = new float[scoreNum];
        for (int j = 0; j < varSize; j++) {
            Variant var = variants.get(j);
            // Reset for every variant because the loop below can break early, which leaves later
            // frequencies at 0 instead of the previous variant's values.
            Arrays.fill(freqs, 0.0f);
            erasedIDDs.clear();
            boolean valid = true;
            for (int i = 0; i < freqNum; i++) {
                float tmpFreq = (float) var.getProperty(freqFieldNames[i]);
                // A missing frequency is treated as 0 and then tested against the intervals.
                if (Float.isNaN(tmpFreq)){
                    tmpFreq = 0;
                }
                freqs[i] = tmpFreq;
                if (mafCut != null) {
                    if (!mafCut.contains(tmpFreq, true)) {
                        valid = false;
                        break;
                    }
                }
                if (altFreqCut != null) {

                    if (!altFreqCut.contains(tmpFreq, true)) {
                        valid = false;
                        break;
                    }
                }
            }

            // Only variants flagged by the frequency loop above are collected.
            if (!valid) {
                int naNum = 0;
                for (int i = 0; i < scoreNum; i++) {
                    float tmpScore = (float) var.getProperty(scoreFieldNames[i]);
                    vals[i] = tmpScore;
                    if (Float.isNaN(tmpScore)) {
                        naNum++;
                    }
                }
                // At least two scores must be non-NaN: with 3 score fields, 0 or 1 NaN passes and
                // 2 NaN fails. With a single score field no variant passes.
                if (naNum < scoreNum - 1) {
                    // Each kept variant adds one entry to every list, so all lists stay the same
                    // length and aligned by index.
                    for (int i = 0; i < freqNum; i++) {
                        varFreqs[i].add(freqs[i]);
                    }
                    for (int i = 0; i < scoreNum; i++) {
                        varScores[i].add(vals[i]);
                    }
                }
            }
        }

        // Needs at least one frequency field; because the lists are aligned, an empty first list
        // means no variant was kept.
        if (varFreqs[0].isEmpty()) {
            return;
        }
        iRecord = new Record(outputFields);
        iRecord.set("Basic@SymbolID", name);
        iRecord.set("Basic@GeneSubRegionTypeID", regionTypeID);
        iRecord.set("Basic@Chromosome", chromID);
        iRecord.set("Basic@Start", startPos);
        iRecord.set("Basic@End", endPos);
        // Lists are stored under their own field names, so outputFields must define those names
        // alongside the Basic@ fields.
        for (int i = 0; i < freqNum; i++) {
            iRecord.set(freqFieldNames[i], varFreqs[i]);
        }
        for (int i = 0; i < scoreNum; i++) {
            iRecord.set(scoreFieldNames[i], varScores[i]);
        }
    }
}
