/*
 * Runs one gene set's threshold association test as an executor task. execute takes a case-control
 * score matrix from the gene set, fits a two-threshold logistic estimator with permutation
 * testing, and appends one row of byte fields to a queue shared with other tasks. updateGeneSet
 * must be called before each execute, because geneSet is read without a null check. The progress
 * bar is stepped once per execute whether or not a row was produced. runRCutoffRegression and
 * buildFormula are separate helpers for an R-based path through an Rserve connection.
 */
package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.progressbar.ProgressBar;
import edu.ixlaza.pmglab.stat.Logistic2ThresholdEstimator1;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

public class CalculateEffectThresholdThread implements ITask {
    RConnection rcon;
    double[] phenotypes;
    double[][] covariables;
    CalcRegionSet geneSet;
    /**
     * Output queue that other tasks also write to; each row holds name, description, the
     * statistics, then the gene set's full region names.
     */
    final ConcurrentLinkedQueue<Bytes[]> geneSetAssocResults;
    ProgressBar bar;
    IndexableSet<String> geneSymbolMap;
    int subjectNum;
    boolean isBinary;

    public CalculateEffectThresholdThread(String rHost, int rPort, double[] phenotypes, double[][] covariables,
                                          ConcurrentLinkedQueue<Bytes[]> geneSetAssocResults, int subjectNum, boolean isBinary, IndexableSet<String> geneSymbolMap, ProgressBar bar) throws REngineException {
        // Stores the shared inputs only; geneSet stays null until updateGeneSet is called.
        this.geneSetAssocResults = geneSetAssocResults;
        this.bar = bar;
        this.phenotypes = phenotypes;
        this.covariables = covariables;
        this.subjectNum = subjectNum;
        this.isBinary = isBinary;
        this.geneSymbolMap = geneSymbolMap;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        try {
            String cutoffType = "step";
            double[] statRes = calculateEffectThreshold(cutoffType);
            if (statRes != null) {
                // Three extra slots hold two leading text fields and one trailing region list.
                // With seven statistics the row has ten entries: statistics at indices 2 to 8 and
                // region names at 9.
                Bytes[] res = new Bytes[statRes.length + 3];
                res[0] = new Bytes(geneSet.getName());
                res[1] = new Bytes(geneSet.getDescription());
                for (int i = 0; i < statRes.length; i++) {
                    res[i + 2] = new Bytes(String.valueOf(statRes[i]));
                }
                res[statRes.length + 2] = new Bytes(geneSet.getAllRegionNameFull(geneSymbolMap));
                synchronized (geneSetAssocResults) {
                    geneSetAssocResults.add(res);

                }
            }
        } catch (RserveException e) {
            e.printStackTrace();
            if (rcon != null) {
                rcon.close();
            }
            return;
        } finally {
            // Runs on success, on the early return and when an exception propagates, so the bar
            // advances once per execute.
            this.bar.step(1L);
        }
    }

    /**
     * Must be called before execute; this lets one task object be reused for successive gene sets.
     */
    public void updateGeneSet(CalcRegionSet geneSet) {
        this.geneSet = geneSet;
    }

    /**
     * Returns k_hat, its standard error, z value and p value, the permutation p value, c_hat and
     * d_hat, in that order, or null when the score matrix is empty.
     */
    private double[] calculateEffectThreshold(String cutoffType) throws Exception {
        double[] results = null;
        int m = covariables[0].length;
        // covariables needs at least one row, or covariables[0] throws before this check, and at
        // least one column.
        if (m == 0) throw new IllegalArgumentException("Invalid input dimensions");
        List<String> availableGenes = new List<>();
        double[][] geneScores = geneSet.getMutScores4CaseControl(subjectNum, availableGenes);
        // A null or empty matrix gives null, and execute then adds no row for this gene set.
        if (geneScores == null || geneScores.length == 0 || geneScores[0].length == 0) {
            return null;
        }
        Logistic2ThresholdEstimator1 estimator = new Logistic2ThresholdEstimator1(phenotypes, geneScores, covariables);
        estimator.setTauMinProportion(0.05);
        estimator.setNumQuantilesForC(30);
        estimator.setMinPermutations(200);
        estimator.setMaxPermutations(10000);
        estimator.setStopAfterNHits(20);

        Logistic2ThresholdEstimator1.ThresholdModelResult result = estimator.fit(1000L, 1);
        results = new double[]{
                result.k_hat,
                result.k_stdErr,
                result.k_zValue,
                result.k_pValue,
                result.pValuePermutation,
                result.c_hat,
                result.d_hat
        };
        return results;
    }

    /**
     * Sends the score matrix to an Rserve session and runs a Davies-type sup-LRT search over c and
     * d candidates. Y_sample, Z_sample and estimate_logit_davies_like_test must already exist in
     * that session. Returns the sup LRT statistic, best c, best d, nominal p at the supremum, V
     * approximation and Davies upper p bound, in that order.
     */
    private double[] runRCutoffRegression(RConnection conn, double[][] geneScores) throws REngineException, REXPMismatchException, IOException {
        int n = geneScores.length;
        int m = geneScores[0].length;

        // Flatten the score matrix row by row for transfer to R
        double[] flatArray = new double[n * m];
        int idx = 0;
        for (double[] row : geneScores) {
            for (double val : row) {
                flatArray[idx++] = val;
            }
        }
        conn.assign("X_sample", flatArray);
        // byrow=TRUE matches the row-major flattening: for n=2 and m=3, Java sends
        // a00,a01,a02,a10,a11,a12 and R rebuilds the same 2x3 layout.
        String rCmd = String.format("%s <- matrix(%s, nrow=%d, ncol=%d, byrow=TRUE)", "X_sample", "X_sample", n, m);
        conn.eval(rCmd);
        conn.assign("m_dim_X", String.valueOf(m)); // m: number of score columns
        // c candidates are 30 quantiles of all scores from 5% to 95%, clamped to [0,1] and
        // deduplicated; ten evenly spaced values are the fallback when none survive. d candidates
        // run from 1 to the column count.
        rCmd = "# Candidates for c and d\n" +
                "# Assuming X_sample values are within [0,1] as runif was used.\n" +
                "c_cand_davies_logit <- quantile(as.vector(X_sample), probs = seq(0.05, 0.95, length.out = 30), na.rm=TRUE) # Reduced for speed\n" +
                "c_cand_davies_logit <- unique(pmax(0, pmin(1, c_cand_davies_logit[!is.na(c_cand_davies_logit)])))\n" +
                "if(length(c_cand_davies_logit)==0) c_cand_davies_logit <- seq(0,1,length.out=10)\n" + // Fallback
                "d_cand_davies_logit <- 1:m_dim_X # m_dim_X is 10 in your example data\n\n";
        conn.eval(rCmd);

        rCmd = "cat(\"\\n--- Running Davies-like Test Approximation for Logit Model ---\\n\")\n" +
                "davies_logit_results <- estimate_logit_davies_like_test(\n" +
                "  Y_sample, X_sample, Z_sample,\n" +
                "  c_candidates = c_cand_davies_logit,\n" +
                "  d_candidates = d_cand_davies_logit,\n" +
                "  n_obs = length(Y_sample)\n" +
                ")";
        conn.eval(rCmd);

        // Writes a tab-separated dump to debug.txt in the working directory on every call: a
        // header of y, x0.., z0.., then one line per phenotype. geneScores and covariables
        // therefore need at least phenotypes.length rows.
        boolean debug = true;
        if (debug) {
            BufferedWriter debugOut = new BufferedWriter(new FileWriter("debug.txt"));
            debugOut.write("y");
            for (int j = 0; j < geneScores[0].length; j++) {
                debugOut.write("\tx" + j);
            }
            for (int j = 0; j < covariables[0].length; j++) {
                debugOut.write("\tz" + j);
            }
            debugOut.write('\n');
            for (int i = 0; i < phenotypes.length; i++) {
                debugOut.write(String.valueOf(phenotypes[i]));
                for (int j = 0; j < geneScores[i].length; j++) {

                    debugOut.write("\t" + geneScores[i][j]);
                }
                for (int j = 0; j < covariables[i].length; j++) {

                    debugOut.write("\t" + covariables[i][j]);
                }
                debugOut.write('\n');

            }
            debugOut.close();
        }

        // Each field is read with its own eval call from the result list left in the R session.
        double sup_LRT_statistic = conn.eval("davies_logit_results$sup_LRT_statistic").asDouble();
        double best_c = conn.eval("davies_logit_results$best_c").asDouble();
        double best_d = conn.eval("davies_logit_results$best_d").asDouble();
        double nominal_p_value_at_sup_LRT = conn.eval("davies_logit_results$nominal_p_value_at_sup_LRT").asDouble();
        double V_approx = conn.eval("davies_logit_results$V_approx").asDouble();
        double davies_p_upper_bound = conn.eval("davies_logit_results$davies_p_upper_bound").asDouble();

        double[] res = new double[]{sup_LRT_statistic, best_c, best_d, nominal_p_value_at_sup_LRT, V_approx, davies_p_upper_bound};

        return res;
    }

    /**
     * Builds an R formula string with covariates named z1..zN; for example 3 gives "y ~ z1 + z2 +
     * z3" and 0 gives the intercept-only "y ~ 1".
     */
    private String buildFormula(int covarCount) {
        if (covarCount == 0) {
            return "y ~ 1";
        }
        StringBuilder sb = new StringBuilder("y ~ ");
        for (int i = 1; i <= covarCount; i++) {
            sb.append("z").append(i);
            if (i < covarCount) {
                sb.append(" + ");
            }
        }
        return sb.toString();
    }

}
