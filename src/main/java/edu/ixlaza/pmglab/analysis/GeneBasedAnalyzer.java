/*
 * Runs per-gene logistic association tests between case status and a mutation score, for one
 * score-name group or for several groups in turn. Each subject's predictor is one minus the
 * highest mean score among the variants it carries. Cases occupy indices below caseEnd and
 * controls the rest up to subSize. An eight-field byte row is returned only when both groups have
 * at least 20 scored carriers, the model fits, and the p value of the score coefficient is below
 * 0.0001.
 */
package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.stat.LogisticRegression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gene-based Analyzer.
 */
public class GeneBasedAnalyzer {

    private final Logger logger = LoggerFactory.getLogger("Gene Analyzer");

    public GeneBasedAnalyzer() {
    }

    /**
     * Tests each score-name group on its own against the same gene and keeps only the rows
     * returned, so the list may be empty and holds at most scoreNameGroups.length rows.
     */
    List<Bytes[]> testMutationPerturbationDiff(GenomeRegion gene, int caseEnd, int subSize, String[][] scoreNameGroups) throws Exception {
        List<Bytes[]> groupedResults = new List<>();
        for (int i = 0; i < scoreNameGroups.length; i++) {
            Bytes[] result = this.testMutationPerturbationDiff(gene, caseEnd, subSize, scoreNameGroups[i]);
            if (result != null) {
                groupedResults.add(result);
            }
        }
        return groupedResults;
    }

    /**
     * Returns null for each rejected outcome: too few scored cases or controls, a fitting failure,
     * or p at or above 0.0001.
     */
    Bytes[] testMutationPerturbationDiff(GenomeRegion gene,
                                         int caseEnd,
                                         int subSize,
                                         String[] scoreNames
    ) throws Exception {
        // Reused for every subject and cleared before that subject's variants are scanned.
        List<Double> muts = new List<>();
        double[][] x = new double[subSize][2];
        double[] y = new double[subSize];
        int countCase = 0;
        int countControl = 0;
        for (int i = 0; i < caseEnd; ++i) {
            y[i] = 1.0;
            x[i][0] = 1.0;
            List<Variant> variants = gene.getVariants();
            int varSize = variants.size();
            muts.clear();
            for (int j = 0; j < varSize; j++) {
                Variant var = variants.get(j);
                IGenotypes genotypes = var.getGenotypes();
                int mutCountGty = genotypes.get(i).getAC();
                if (mutCountGty > 0) {
                    double avgScore = 0;
                    int effectNum = 0;
                    for (String name : scoreNames) {
                        float tmpScore = (float) var.getProperty(name);
                        // NaN scores are left out of both the sum and the count, so a variant's
                        // value is the mean of the scores it has.
                        if (!Double.isNaN(tmpScore)) {
                            effectNum++;
                            avgScore += tmpScore;
                        }
                    }
                    if (effectNum > 0) {
                        avgScore /= effectNum;
                        muts.add(avgScore);
                    }
                }
            }

            if (muts.isEmpty()) {
                x[i][1] = 1;
            } else {
                // An ascending sort leaves the maximum last; for example, averages 0.2 and 0.9
                // give a predictor of 1 - 0.9 = 0.1.
                muts.sort();
                countCase++;
                // Complement of the highest averaged score; subjects without mutations get 1
                x[i][1] = (1 - muts.get(muts.size() - 1));
            }
        }

        // Counts only subjects with a scored mutation; the check comes before the control pass, so
        // that pass is skipped when there are too few cases.
        if (countCase < 20) {
            return null;
        }

        // The control pass is identical except that y is 0.
        for (int i = caseEnd; i < subSize; ++i) {
            y[i] = 0.0;
            x[i][0] = 1.0;
            List<Variant> variants = gene.getVariants();
            int varSize = variants.size();
            muts.clear();
            for (int j = 0; j < varSize; j++) {
                Variant var = variants.get(j);
                IGenotypes genotypes = var.getGenotypes();
                int mutCountGty = genotypes.get(i).getAC();
                if (mutCountGty > 0) {
                    double avgScore = 0;
                    int effectNum = 0;
                    for (String name : scoreNames) {
                        float tmpScore = (float) var.getProperty(name);
                        if (!Double.isNaN(tmpScore)) {
                            effectNum++;
                            avgScore += tmpScore;
                        }
                    }
                    if (effectNum > 0) {
                        avgScore /= effectNum;
                        muts.add(avgScore);
                    }
                }
            }

            if (muts.isEmpty()) {
                x[i][1] = 1;
            } else {
                muts.sort();
                countControl++;
                x[i][1] = (1 - muts.get(muts.size() - 1));
            }
        }

        if (countControl < 20) {
            return null;
        }

        // No standardisation step is applied here, so the coefficient is on the scale of the
        // complemented score itself.
        LogisticRegression lr = new LogisticRegression();
        lr.setX(x);
        lr.setY(y);
        try {
            lr.fitLM();

        } catch (IllegalArgumentException ex) {
            return null;

        }
        double p = lr.getCoefPValue(1);
        // Rows below this cutoff are both logged and returned; any other result is dropped.
        if (p < 0.0001) {
            Bytes[] results = new Bytes[8];
            results[0] = new Bytes(gene.label);
            results[1] = new Bytes(gene.getChromID().toString());
            results[2] = new Bytes(String.valueOf(gene.getStart()));
            results[3] = new Bytes(String.valueOf(gene.getEnd()));
            results[4] = new Bytes(String.valueOf(gene.getVariants().size()));
            results[5] = new Bytes(String.valueOf(lr.getCoef(1)));
            results[6] = new Bytes(String.valueOf(lr.getSE()[1]));
            results[7] = new Bytes(String.valueOf(lr.getCoefPValue(1)));
            logger.info("Gene: {}\t{}\t{}\t{}\t{}", gene.label, p, lr.getCoef(1), lr.getSE()[1], scoreNames[0]);
            return results;
        }

        return null;
    }
}
