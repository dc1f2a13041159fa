/*
 * Tests one gene, as an executor task, for association between case status and a mutation score.
 * Subjects 0..caseEnd-1 are cases and caseEnd..subSize-1 are controls. Each subject gets an
 * intercept and a predictor equal to the highest score among the variants it carries; a variant's
 * score is the mean of its non-NaN values over scoreNames. The task needs at least 20 cases and 20
 * controls with a scored mutation. It then fits a standardised logistic regression and appends an
 * eight-field row to the list the context holds for this class.
 */
package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.stat.LogisticRegression;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class GeneAssocThread implements ITask {
    GenomeRegion gene;
    int caseEnd;
    int subSize;
    String[] scoreNames;

    public GeneAssocThread(GenomeRegion gene, int caseEnd, int subSize, String[] scoreNames) {
        this.gene = gene;
        this.caseEnd = caseEnd;
        this.subSize = subSize;
        this.scoreNames = scoreNames;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        DoubleList muts = new DoubleList();
        // Column 0 is the intercept and column 1 the per-subject score; y is 1 for cases and 0 for
        // controls.
        double[][] x = new double[this.subSize][2];
        double[] y = new double[this.subSize];
        int countCase = 0;
        int countControl = 0;
        // The case pass runs first, so a gene with too few mutated cases is abandoned without
        // scanning any controls.
        for (int i = 0; i < caseEnd; ++i) {
            y[i] = 1.0;
            x[i][0] = 1.0;
            List<Variant> variants = gene.getVariants();
            int varSize = variants.size();
            muts.clear();
            for (int j = 0; j < varSize; j++) {
                Variant var = variants.get(j);
                IGenotypes genotypes = var.getGenotypes();
                // Only genotypes with at least one alternate allele contribute.
                int mutCountGty = genotypes.get(i).getAC();
                if (mutCountGty > 0) {
                    double avgScore = 0;
                    int effectNum = 0;
                    for (String name : scoreNames) {
                        float tmpScore = (float) var.getProperty(name);
                        // The float is widened for the NaN test, so missing scores are left out of
                        // both sum and count; for example, values 0.8 and NaN average to 0.8.
                        if (!Double.isNaN(tmpScore)) {
                            effectNum++;
                            avgScore += tmpScore;
                        }
                    }
                    // A variant whose scores are all missing adds nothing, so a carrier of only
                    // unscored variants is treated like an unmutated subject.
                    if (effectNum > 0) {
                        avgScore /= effectNum;
                        muts.add(avgScore);
                    }
                }
            }

            if (muts.isEmpty()) {
                x[i][1] = 0;
            } else {
                // An ascending sort leaves the maximum last; for example, averages 0.3 and 0.8
                // give a predictor of 0.8.
                muts.sort();
                countCase++;
                // Use the highest averaged score of the subject's mutations
                x[i][1] = muts.get(muts.size() - 1);
            }
        }

        // Counts only subjects with at least one scored mutation; returning here adds no row for
        // the gene.
        if (countCase < 20) {
            return;
        }

        // The control pass mirrors the case pass, filling rows from caseEnd onward with y set to
        // 0.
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
                x[i][1] = 0;
            } else {
                muts.sort();
                countControl++;
                x[i][1] = muts.get(muts.size() - 1);
            }
        }

        if (countControl < 20) {
            return;
        }
        // Writes a tab-separated y/x dump to ./test.txt, only for this one gene label and first
        // score name.
        if (gene.getLabel().equals("HMCN1") && scoreNames[0].equals("dbNSFP@MutationTaster")) {
            BufferedWriter bw = new BufferedWriter(new FileWriter("./test.txt"));
            for (int i = 0; i < subSize; i++) {
                bw.write(String.valueOf(y[i]));
                for (int j = 0; j < x[i].length; j++) {
                    bw.write("\t" + x[i][j]);
                }
                bw.newLine();
            }
            bw.close();
        }
        LogisticRegression lr = new LogisticRegression();
        lr.setX(x);
        lr.setY(y);
        try {
            // Standardisation or fitting may throw IllegalArgumentException, which ends the task
            // without a row.
            lr.standardiseIndependent();
            lr.fitLM();
        } catch (IllegalArgumentException ex) {
            return;
        }
        // Index 1 is the score coefficient; index 0 is the intercept.
        double p = lr.getCoefPValue(1);
        String[] results = new String[8];
        results[0] = gene.getLabel();
        results[1] = String.valueOf(gene.getChromID());
        results[2] = String.valueOf(gene.getStart());
        results[3] = String.valueOf(gene.getEnd());
        results[4] = String.valueOf(gene.getVariants().size());
        results[5] = String.valueOf(lr.getCoef(1));
        results[6] = String.valueOf(lr.getSE()[1]);
        results[7] = String.valueOf(lr.getCoefPValue(1));
        // Rows go into the list the context holds under this class as key; the lock guards appends
        // from tasks running in parallel.
        List<String[]> returns = (List<String[]>) context.cast(GeneAssocThread.class);
        synchronized (returns) {
            returns.add(results);
        }
        // The row was already added whatever p is; genes below 0.01 are also logged.
        if (p < 0.01) {
            SetupApplication.GlobalLogger.info("Gene: {}\t{}\t{}\t{}\t{}", results[0], p, lr.getCoef(1), lr.getSE()[1], scoreNames[0]);
            return;
        }
    }
}
