/*
 * Fits a logistic regression in which a binary response depends on an intercept, on an indicator
 * that an integer covariate is at or above an unknown cut point d, and on optional extra covariate
 * columns Z, and it tests whether the indicator's coefficient k is zero. The cut point comes from
 * a grid search: each candidate d gets a Newton-Raphson logistic fit, and the candidate with the
 * highest log-likelihood is kept with its coefficients and the Wald t-statistic for k. The test
 * fits the null model without the indicator, simulates response vectors from it, reruns the whole
 * grid search on each, and compares the observed |t| with the simulated ones. Inputs are copied at
 * construction and only read afterwards, so the search can run on several threads and be repeated
 * for every simulated response. The setters for tau and the replication count must be called
 * before an estimate method for them to take effect.
 */
package edu.ixlaza.pmglab.stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.random.RandomDataGenerator;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Instances keep copies of the inputs and two tuning settings. Every estimate call reruns the grid
 * search from scratch and returns a new result object.
 */
public class Logistic1ThresholdEstimator {
    /**
     * Expected to hold 0/1 values: the gradient uses y minus the fitted probability, and the
     * log-likelihood scores any value other than 1 as a 0.
     */
    private final int[] y_int_orig;
    /**
     * Integer covariate whose cut point is searched; the candidate thresholds are every integer
     * from its minimum to one past its maximum.
     */
    private final int[] X_scalar_orig;
    /**
     * One row per observation. When p > 0, rows that were null at construction are stored as zero
     * rows; the whole field is null when no covariates were given.
     */
    private final double[][] Z_orig;
    private final int N;
    /**
     * Number of Z columns, taken from the first row; it is 0 when Z is null, when it has no rows,
     * or when its first row is null.
     */
    private final int p;

    /**
     * Public outcome of an estimate: intercept b, threshold coefficient k, covariate coefficients
     * z and chosen cut point d, plus the p-values. Fields the run never reached keep their NaN,
     * −infinity or −1 defaults; d_hat = −1 means no candidate was fitted.
     */
    public static class ThresholdModelResult {
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_tStat = Double.NaN;
        public double pValueK = Double.NaN; // This will be the final (possibly Bootstrap) p-value
        /**
         * Two-sided p-value from a normal distribution fitted to the simulated t-statistics. Only
         * the two-stage method sets it, when the bootstrap p-value was computed and the
         * statistics' standard deviation exceeds 1e-9.
         */
        public double pValueK_NormalFit = Double.NaN;


        /**
         * Prints each numeric field to four decimals and z as a comma-joined list, or "N/A" when z
         * is null or empty; pValueK_NormalFit is not part of the text.
         */
        @Override
        public String toString() {
            String z_hat_str = "N/A";
            if (z_hat != null && z_hat.length > 0) {
                z_hat_str = Arrays.stream(z_hat)
                                  .mapToObj(val -> String.format("%.4f", val))
                                  .collect(Collectors.joining(", "));
            }
            return "ThresholdModelResult{\n" +
                    "b_hat=" + String.format("%.4f", b_hat) + ", \n" +
                    "k_hat=" + String.format("%.4f", k_hat) + ", \n" +
                    "z_hat=[" + z_hat_str + "], \n" +
                    "d_hat=" + d_hat + ", \n" +
                    "logLikelihood=" + String.format("%.4f", logLikelihood) + ", \n" +
                    "k_stdErr=" + String.format("%.4f", k_stdErr) + ", \n" +
                    "k_tStat=" + String.format("%.4f", k_tStat) + ", \n" +
                    "pValueK (Bootstrap)=" + (Double.isNaN(pValueK) ? "NaN" : String.format("%.4f", pValueK)) + "\n}";
        }
    }

    /**
     * Internal counterpart used by the search and by the null fit; the public methods copy its
     * fields into a ThresholdModelResult. For the null fit, b_hat = NaN marks failure.
     */
    private static class ModelFitDetails {
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_tStat = Double.NaN;
    }

    /**
     * Minimum share of observations required on each side of a cut point before it is fitted. It
     * is compared against N * tau, so 0.10 with N = 500 needs at least 50 rows on each side.
     */
    private double tauMinProportion = 0.10;
    /**
     * Number of simulated responses. With 0, the two-stage method reports the Wald p-value and the
     * one-stage method reports NaN.
     */
    private int numBootstrapReplications = 199;
    /**
     * Newton-Raphson stops after this many steps; a fit that has not met the tolerance by then
     * counts as not converged and is discarded by the search.
     */
    private final int MAX_ITER_LOGISTIC = 25;
    /**
     * Convergence is tested on the Euclidean norm of the Newton step, not on the change in
     * log-likelihood.
     */
    private final double CONVERGENCE_TOL_LOGISTIC = 1e-6;

    /**
     * Copies y, X and each Z row, so later changes to the caller's arrays do not reach the fits. X
     * and Z must have the same length as y; Z may be null.
     */
    public Logistic1ThresholdEstimator(int[] y, int[] X_scalar_param, double[][] Z_param) {
        this.y_int_orig = y.clone();
        this.N = y.length;

        if (X_scalar_param.length != N) {
            throw new IllegalArgumentException("X_scalar length mismatch with Y");
        }
        this.X_scalar_orig = X_scalar_param.clone();

        if (Z_param != null) {
            if (Z_param.length != N) throw new IllegalArgumentException("Z length mismatch with Y");
            this.Z_orig = new double[Z_param.length][];
            // Width is taken from the first row only; the N > 0 test avoids reading row 0 of an
            // empty array.
            this.p = (N > 0 && Z_param[0] != null) ? Z_param[0].length : 0;
            for (int i = 0; i < Z_param.length; i++) {
                // A null row becomes a zero row, so it adds nothing to the linear predictor; when
                // p is 0 it stays null.
                if (Z_param[i] != null) this.Z_orig[i] = Z_param[i].clone();
                else if (this.p > 0) this.Z_orig[i] = new double[this.p];
            }
        } else {
            this.Z_orig = null;
            this.p = 0;
        }
    }

    /**
     * Values are not checked. With 0, every split passes the size filter, and one-sided splits are
     * then caught by the constant-indicator check.
     */
    public void setTauMinProportion(double tau) { this.tauMinProportion = tau; }
    public void setNumBootstrapReplications(int num) { this.numBootstrapReplications = num; }

    /**
     * Builds the candidate cut points as every integer from the smallest to one past the largest
     * value of x, not just the observed values. Example: x values {3, 5, 9} give d = 3, 4, ...,
     * 10, eight candidates. d = 3 puts every row in the upper group and d = 10 puts none, and the
     * search later rejects both. Null or empty input gives an empty list.
     */
    private List<Integer> createDGrid(int[] x_values) {
        if (x_values == null || x_values.length == 0) return Collections.emptyList();
        Set<Integer> uniqueXSet = new HashSet<>();
        for (int val : x_values) uniqueXSet.add(val);
        List<Integer> d_grid = new ArrayList<>(uniqueXSet);
        Collections.sort(d_grid);

        if (d_grid.isEmpty()) return d_grid;

        int minX = d_grid.get(0);
        int maxX = d_grid.get(d_grid.size()-1);
        
        Set<Integer> exhaustiveDSet = new HashSet<>();
        // Goes up to maxX + 1 so the grid also holds the split with no row at or above d.
        for (int d_val = minX; d_val <= maxX + 1; d_val++) { 
             exhaustiveDSet.add(d_val);
        }
        if (minX > Arrays.stream(this.X_scalar_orig).min().orElse(0) && minX > 0) {
            exhaustiveDSet.add(Arrays.stream(this.X_scalar_orig).min().orElse(0));
        }

        List<Integer> final_d_grid = new ArrayList<>(exhaustiveDSet);
        Collections.sort(final_d_grid);

        return final_d_grid.isEmpty() ? Collections.singletonList(0) : final_d_grid;
    }

    /**
     * Returns −X^T W X, the Hessian of the logistic log-likelihood, where W is diagonal with the
     * weights in diag. row is the observation count and col the column count of X. The col × row
     * product X^T W is filled entry by entry instead of building an n × n diagonal matrix.
     * Example: one column of ones with weight 0.25 on each of 4 rows gives [[-1.0]].
     */
    public RealMatrix computeHessian(RealMatrix X, int row, int col, double[] diag) {
        RealMatrix res = MatrixUtils.createRealMatrix(col, row);
        for (int i=0; i<col; i++){
            for (int j = 0; j < row; j++) {
                res.setEntry(i, j, 1.0 * X.getEntry(j, i) * diag[j]);
            }
        }
        return res.multiply(X).scalarMultiply(-1);
    }

    /**
     * Same product without the sign change, X^T W X; at convergence its inverse is the estimated
     * covariance of the coefficients.
     */
    public RealMatrix computeHTWX(RealMatrix X, int row, int col, double[] diag) {
        RealMatrix res = MatrixUtils.createRealMatrix(col, row);
        for (int i=0; i<col; i++){
            for (int j = 0; j < row; j++) {
                res.setEntry(i, j, 1.0 * X.getEntry(j, i) * diag[j]);
            }
        }
        return res.multiply(X);
    }

    /**
     * Outcome of one Newton-Raphson fit, with coefficients in design order: intercept first, then
     * the columns of the passed matrix. When converged is false, the log-likelihood is −infinity
     * and every standard error is NaN.
     */
    private static class LogisticRegressionResult {
        double[] coefficients;
        double[] stdErrors;
        double logLikelihood = Double.NEGATIVE_INFINITY;
        boolean converged = false;
    }

    /**
     * Fits a logistic model with an added intercept by Newton-Raphson. It starts from
     * initialBetaArray when that array's length matches the coefficient count, and from zeros
     * otherwise. Each step solves (X^T W X) delta = X^T (y − p) through an explicit LU inverse and
     * adds delta to beta. On convergence it recomputes the log-likelihood and standard errors at
     * the final beta, and a singular Hessian ends the fit at once as not converged. Null rows of
     * the design matrix get only the intercept.
     */
    private LogisticRegressionResult performLogisticRegression(double[][] designMatrixWithoutIntercept,
                                                            int[] yResponse,
                                                            double[] initialBetaArray) {
        int nObs = yResponse.length;
        // Column count is read from the first row; nObs = 0 or a null first row gives an
        // intercept-only model.
        int numPredictors = (designMatrixWithoutIntercept != null && nObs > 0 && designMatrixWithoutIntercept[0]!=null) ? designMatrixWithoutIntercept[0].length : 0;
        int numCoeffs = 1 + numPredictors;

        LogisticRegressionResult result = new LogisticRegressionResult();
        result.stdErrors = new double[numCoeffs];

        RealMatrix X_full = MatrixUtils.createRealMatrix(nObs, numCoeffs);
        for (int i = 0; i < nObs; i++) {
            X_full.setEntry(i, 0, 1.0); 
            if (numPredictors > 0 && designMatrixWithoutIntercept != null && designMatrixWithoutIntercept[i] != null) {
                for (int j = 0; j < numPredictors; j++) {
                    X_full.setEntry(i, j + 1, designMatrixWithoutIntercept[i][j]);
                }
            }
        }

        RealVector beta;
        if (initialBetaArray != null && initialBetaArray.length == numCoeffs) {
            // The caller's array backs the vector without a copy; it is not altered, because
            // beta.add returns a new vector.
            beta = new ArrayRealVector(initialBetaArray, false);
        } else {
            beta = new ArrayRealVector(numCoeffs, 0.0);
        }
        
        // Reused across iterations, and again for the final log-likelihood and weights.
        double[] probabilities = new double[nObs];

        for (int iter = 0; iter < MAX_ITER_LOGISTIC; iter++) {
            RealVector linearPredictor = X_full.operate(beta);
            for (int i = 0; i < nObs; i++) {
                // Probabilities are clamped to [1e-15, 1 − 1e-15] so the log terms stay finite.
                // Example: a linear predictor of 40 gives a probability that rounds to 1.0 and is
                // pulled back to 1 − 1e-15.
                probabilities[i] = 1.0 / (1.0 + Math.exp(-linearPredictor.getEntry(i)));
                 if (probabilities[i] < 1e-15) probabilities[i] = 1e-15;
                 if (probabilities[i] > 1.0 - 1e-15) probabilities[i] = 1.0 - 1e-15;
            }

            RealVector residuals = new ArrayRealVector(nObs);
            for (int i = 0; i < nObs; i++) {
                residuals.setEntry(i, yResponse[i] - probabilities[i]);
            }
            // Score vector X^T (y − p), the gradient of the log-likelihood.
            RealVector gradient = X_full.transpose().operate(residuals);

            double[] diagonalWeights = new double[nObs];
            for (int i = 0; i < nObs; i++) {
                double pi = probabilities[i];
                double weight = pi * (1.0 - pi);
                // The floor keeps every weight positive, so X^T W X does not lose rank when fitted
                // probabilities sit near 0 or 1.
                if (weight < 1e-10) weight = 1e-10; 
                diagonalWeights[i] = weight;
            }
            RealMatrix hessian = computeHessian(X_full,nObs,numCoeffs,diagonalWeights);
            
            RealMatrix hessianInv;
            try {
                // Commons Math throws SingularMatrixException here when the matrix is singular.
                hessianInv = new LUDecomposition(hessian).getSolver().getInverse();
            } catch (SingularMatrixException e) {
                // On a singular step the current beta is kept but the fit is marked not converged,
                // so the search skips this candidate.
                result.converged = false; result.coefficients = beta.toArray();
                Arrays.fill(result.stdErrors, Double.NaN);
                result.logLikelihood = Double.NEGATIVE_INFINITY; return result;
            }
            // H is −X^T W X, so −H⁻¹ g equals (X^T W X)⁻¹ X^T (y − p), the usual Newton step for
            // logistic regression.
            RealVector deltaBeta = hessianInv.operate(gradient).mapMultiply(-1.0);
            beta = beta.add(deltaBeta);

            // beta already holds the last step when the loop breaks, so the final values are those
            // after the step that passed the test.
            if (deltaBeta.getNorm() < CONVERGENCE_TOL_LOGISTIC) {
                result.converged = true; break;
            }
        }
        result.coefficients = beta.toArray();

        // Only converged fits get a log-likelihood. A fit that used all 25 iterations keeps
        // −infinity and NaN errors, so the search never picks it.
        if (result.converged) {
            double ll = 0.0;
            RealVector finalLP = X_full.operate(beta);
            for(int i=0; i<nObs; i++){
                probabilities[i] = 1.0 / (1.0 + Math.exp(-finalLP.getEntry(i)));
                probabilities[i] = Math.max(1e-15, Math.min(1.0-1e-15, probabilities[i]));
                // Bernoulli log-likelihood, in which any y other than 1 is scored as a 0.
                ll += (yResponse[i] == 1) ? Math.log(probabilities[i]) : Math.log(1.0 - probabilities[i]);
            }
            result.logLikelihood = ll;

            try {
                double[] finalDiagonalWeights = new double[nObs];
                for (int i = 0; i < nObs; i++) {
                    double pi = probabilities[i]; double weight = pi * (1.0 - pi);
                    if (weight < 1e-10) weight = 1e-10; finalDiagonalWeights[i] = weight;
                }
                // Weights are recomputed at the final beta rather than reused from the last
                // iteration, so the errors match the reported coefficients.
                RealMatrix XtWX = computeHTWX(X_full,nObs, numCoeffs, finalDiagonalWeights);
                
                RealMatrix covMatrix = new LUDecomposition(XtWX).getSolver().getInverse();
                for (int i = 0; i < numCoeffs; i++) {
                    if (covMatrix.getEntry(i, i) >= 0) result.stdErrors[i] = Math.sqrt(covMatrix.getEntry(i, i));
                    else result.stdErrors[i] = Double.NaN;
                }
            } catch (SingularMatrixException e) { Arrays.fill(result.stdErrors, Double.NaN); }
        } else {
            result.logLikelihood = Double.NEGATIVE_INFINITY;
            Arrays.fill(result.stdErrors,Double.NaN);
        }
        return result;
    }

    /**
     * Searches every candidate cut point for currentY and returns the fit with the highest
     * log-likelihood. If no candidate both passes the checks and converges, d_hat stays −1 and the
     * log-likelihood stays −infinity. For each d, column 0 holds the indicator X >= d and the p Z
     * columns follow; the fit adds the intercept. The full-data search may spread the grid over a
     * thread pool, with each fit starting at zero. Bootstrap runs and small grids use the
     * sequential loop, which starts each fit from the previous converged coefficients.
     */
    private ModelFitDetails estimateParametersInternalLogistic(int[] currentY, boolean isBootstrapRun) {
        List<Integer> d_grid = createDGrid(this.X_scalar_orig);
        ModelFitDetails overallBestFit = new ModelFitDetails();
        // Indicator column plus p covariates; performLogisticRegression adds the intercept.
        int numRegressorsExcludingIntercept = 1 + p;
        if (d_grid.isEmpty()) return overallBestFit;

        int innerThreads;
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Bootstrap replications already run in parallel, so each one searches its grid on a
        // single thread.
        if (isBootstrapRun) {
            innerThreads = 1;
        } else {
            // Example: 16 processors give 8 threads; a grid of 12 candidates is under 16, so the
            // count drops to 12 / 2 = 6.
            innerThreads = Math.max(1, availableProcessors / 2);
            if (d_grid.size() < innerThreads * 2) {
                innerThreads = Math.max(1, d_grid.size() / 2);
                if (innerThreads == 0 && !d_grid.isEmpty()) innerThreads = 1;
            }
        }
        // Grids with fewer than five candidates always take the sequential loop.
        if (d_grid.size() < 5) innerThreads = 1;

        if (innerThreads > 1) {
            ExecutorService dExecutor = Executors.newFixedThreadPool(innerThreads);
            List<Future<ModelFitDetails>> dFutures = new ArrayList<>();

            for (int d_candidate : d_grid) { 
                // Each task builds its own design matrix and result object and only reads the
                // shared arrays.
                Callable<ModelFitDetails> dTask = () -> {
                    ModelFitDetails fitForThisD = new ModelFitDetails();
                    fitForThisD.d_hat = d_candidate;
                    double[][] designMatrixForLogit = new double[N][numRegressorsExcludingIntercept];
                    int count1 = 0, count0 = 0;
                    for(int i=0; i<N; i++){
                        int D_val = (X_scalar_orig[i] >= d_candidate) ? 1 : 0;
                        designMatrixForLogit[i][0] = D_val; 
                        if(D_val==1) count1++; else count0++;
                    }

                    // The search, on the full data and on each bootstrap refit, keeps only splits
                    // where each side holds at least tauMinProportion of N. Example: N = 2000 and
                    // tau = 0.05 need at least 100 rows on each side.
                    if (!isBootstrapRun) { 
                        if (count0 < N * tauMinProportion || count1 < N * tauMinProportion) {
                            // A rejected candidate returns with log-likelihood −infinity, which
                            // never beats the running best.
                            return fitForThisD; 
                        }
                    } else { 
                        if (count0 == 0 || count1 == 0 || count0 < N * tauMinProportion || count1 < N * tauMinProportion) return fitForThisD;
                    } 
                    
                    // Guards against a one-sided split that the size filter lets through, as on
                    // the full data when tau is 0.
                    boolean D_is_constant = true;
                    if (N > 0 && designMatrixForLogit[0] != null) {
                        double firstD = designMatrixForLogit[0][0];
                        for (int i=1; i<N; i++) if (designMatrixForLogit[i][0] != firstD) {D_is_constant = false; break;}
                    }
                    if (D_is_constant && N > 0) return fitForThisD;

                    if (p > 0 && this.Z_orig != null) {
                        for (int i = 0; i < N; i++) {
                            if (this.Z_orig[i] != null) System.arraycopy(this.Z_orig[i], 0, designMatrixForLogit[i], 1, p);
                        }
                    }
                    // Parallel fits start from zero, because candidates finish out of order and
                    // there is no previous fit to start from.
                    LogisticRegressionResult fit = performLogisticRegression(designMatrixForLogit, currentY, null);
                    
                    if (fit != null && fit.converged) { 
                        fitForThisD.logLikelihood = fit.logLikelihood;
                        // coefficients[1] is k because the indicator is the first column after the
                        // intercept.
                        fitForThisD.b_hat = fit.coefficients[0]; fitForThisD.k_hat = fit.coefficients[1];
                        if (p > 0) { fitForThisD.z_hat = new double[p]; System.arraycopy(fit.coefficients, 2, fitForThisD.z_hat, 0, p); }
                        else { fitForThisD.z_hat = new double[0]; }
                        
                        if (fit.stdErrors != null && fit.stdErrors.length > 1) {
                            fitForThisD.k_stdErr = fit.stdErrors[1];
                            // A standard error at or below 1e-9 leaves the t-statistic NaN instead
                            // of a huge ratio.
                            if (fitForThisD.k_stdErr > 1e-9 && !Double.isNaN(fitForThisD.k_stdErr)) {
                                fitForThisD.k_tStat = fitForThisD.k_hat / fitForThisD.k_stdErr;
                            } else { fitForThisD.k_tStat = Double.NaN; }
                        } else { fitForThisD.k_stdErr = Double.NaN; fitForThisD.k_tStat = Double.NaN; }
                    }
                    return fitForThisD;
                };
                dFutures.add(dExecutor.submit(dTask));
            }
            // shutdown lets the submitted tasks finish; the loop below blocks on each future in
            // grid order.
            dExecutor.shutdown();
            try {
                for (Future<ModelFitDetails> future : dFutures) {
                    ModelFitDetails fitFromTask = future.get();
                    // Strict > keeps the earliest grid candidate when log-likelihoods tie, the
                    // same as the sequential loop.
                    if (fitFromTask != null && fitFromTask.logLikelihood > overallBestFit.logLikelihood) overallBestFit = fitFromTask;
                }
            } catch (Exception e) { System.err.println("Error parallel d_grid (simplified internal screening): " + e.getMessage()); }
        } else { 
            // Coefficients of the last converged fit become the starting point for the next
            // candidate, whose design differs only in the rows at one value of x. The start is
            // reset to null after a failed fit.
            double[] lastBeta = null;
            for (int d_candidate : d_grid) { 
                double[][] designMatrixForLogit = new double[N][numRegressorsExcludingIntercept];
                int count1 = 0, count0 = 0;
                for(int i=0; i<N; i++){
                    int D_val = (X_scalar_orig[i] >= d_candidate) ? 1 : 0;
                    designMatrixForLogit[i][0] = D_val; if(D_val==1) count1++; else count0++;
                }
                // Same size rules as the parallel tasks, with rejected candidates skipped.
                if (!isBootstrapRun) { if (count0 < N * tauMinProportion || count1 < N * tauMinProportion) continue; }
                else { if (count0 == 0 || count1 == 0 || count0 < N * tauMinProportion || count1 < N * tauMinProportion) continue; }
                boolean D_is_constant = true;
                if (N > 0 && designMatrixForLogit[0] != null) {
                    double firstD = designMatrixForLogit[0][0];
                    for (int i=1; i<N; i++) if (designMatrixForLogit[i][0] != firstD) {D_is_constant = false; break;}
                }
                if (D_is_constant && N > 0) continue;

                if (p > 0 && this.Z_orig != null) {
                    for (int i = 0; i < N; i++) {
                        if (this.Z_orig[i] != null) System.arraycopy(this.Z_orig[i], 0, designMatrixForLogit[i], 1, p);
                    }
                }
                LogisticRegressionResult fit = performLogisticRegression(designMatrixForLogit, currentY, lastBeta);
                if (fit != null && fit.converged) { 
                    lastBeta = fit.coefficients;
                    // The running best is updated only on a strict improvement, copying the
                    // indicator coefficient from coefficients[1].
                    if (fit.logLikelihood > overallBestFit.logLikelihood) {
                        overallBestFit.logLikelihood = fit.logLikelihood; overallBestFit.d_hat = d_candidate;
                        overallBestFit.b_hat = fit.coefficients[0]; overallBestFit.k_hat = fit.coefficients[1];
                        if (p > 0) { overallBestFit.z_hat = new double[p]; System.arraycopy(fit.coefficients, 2, overallBestFit.z_hat, 0, p); }
                        else { overallBestFit.z_hat = new double[0]; }
                        if (fit.stdErrors != null && fit.stdErrors.length > 1) {
                            overallBestFit.k_stdErr = fit.stdErrors[1];
                            if (overallBestFit.k_stdErr > 1e-9 && !Double.isNaN(overallBestFit.k_stdErr)) {
                                overallBestFit.k_tStat = overallBestFit.k_hat / overallBestFit.k_stdErr;
                            } else { overallBestFit.k_tStat = Double.NaN; }
                        } else { overallBestFit.k_stdErr = Double.NaN; overallBestFit.k_tStat = Double.NaN; }
                    }
                } else { lastBeta = null; }
            }
        }
        return overallBestFit;
    }

    /**
     * Runs the grid search on the observed response, then screens k with a Wald chi-square test
     * and runs the bootstrap only when that p-value is below screeningAlpha. The bootstrap
     * simulates responses from the null model with intercept and Z only, repeats the whole search
     * on each, and replaces pValueK with the share of simulated |t| at least as large as the
     * observed one. randSeed fixes the seeds of all replications, so results repeat across runs
     * whatever the thread scheduling.
     */
    public ThresholdModelResult estimateParametersAndTestTwoStage(double screeningAlpha, int randSeed) {
        ModelFitDetails initialFit = estimateParametersInternalLogistic(this.y_int_orig, false);
        ThresholdModelResult finalResult = new ThresholdModelResult();

        // A search with no converged candidate leaves the log-likelihood at −infinity; the result
        // then carries the search's default fields and a NaN p-value.
        if (initialFit.logLikelihood == Double.NEGATIVE_INFINITY || Double.isNaN(initialFit.k_hat)) {
            System.err.println("Stage 1: Initial fit failed. Skipping Bootstrap.");
            finalResult.logLikelihood = initialFit.logLikelihood;
            finalResult.pValueK = Double.NaN; // Final p-value is NaN if no valid Stage 1 model
            finalResult.b_hat = initialFit.b_hat; finalResult.k_hat = initialFit.k_hat;
            finalResult.z_hat = (initialFit.z_hat == null) ? null : initialFit.z_hat.clone();
            finalResult.d_hat = initialFit.d_hat; finalResult.k_stdErr = initialFit.k_stdErr;
            finalResult.k_tStat = initialFit.k_tStat;
            return finalResult;
        }

        finalResult.b_hat = initialFit.b_hat; finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = (initialFit.z_hat == null) ? null : initialFit.z_hat.clone();
        finalResult.d_hat = initialFit.d_hat; finalResult.logLikelihood = initialFit.logLikelihood;
        finalResult.k_stdErr = initialFit.k_stdErr; finalResult.k_tStat = initialFit.k_tStat;

        // Starting at 1.0 means an uncomputable Wald statistic never passes the screen for any
        // alpha at or below 1.
        double nominalPValue = 1.0; 
        if (!Double.isNaN(finalResult.k_tStat) && !Double.isNaN(finalResult.k_stdErr) && finalResult.k_stdErr > 1e-12) {
            // Squared t-statistic, compared with a chi-square on one degree of freedom. Example:
            // k_hat = 0.6 and k_stdErr = 0.3 give t = 2, W = 4 and p ≈ 0.0455, which passes a 0.05
            // screen.
            double waldStat = (finalResult.k_hat / finalResult.k_stdErr) * (finalResult.k_hat / finalResult.k_stdErr);
            ChiSquaredDistribution chi2Dist = new ChiSquaredDistribution(1.0);
            nominalPValue = 1.0 - chi2Dist.cumulativeProbability(waldStat);
            System.out.println("  Stage 1: Nominal (screening) Wald p-value: " + String.format("%.4e", nominalPValue));
        } else {
            System.out.println("  Stage 1: Could not calculate nominal Wald p-value (k_tStat or k_stdErr is NaN/problematic).");
        }
        
        finalResult.pValueK = nominalPValue; // Default to nominal p-value

        // Without a passing screen or with no replications, pValueK stays the Wald p-value.
        if (nominalPValue < screeningAlpha && this.numBootstrapReplications > 0) {
            System.out.println("  Stage 1 p-value < " + screeningAlpha + ". Proceeding to Bootstrap confirmation (" + this.numBootstrapReplications + " reps).");

            // The null model has no threshold term; its intercept and Z coefficients generate the
            // simulated responses.
            ModelFitDetails h0Fit = estimateH0Logistic(this.y_int_orig);
            if (Double.isNaN(h0Fit.b_hat)) {
                System.err.println("Stage 2: H0 fit failed for Bootstrap. Bootstrap p-value will be NaN.");
                return finalResult; // pValueK keeps the nominal p-value
            }
            final double final_b0_hat_H0 = h0Fit.b_hat;
            final double[] final_z0_hat_H0 = (h0Fit.z_hat == null) ? new double[0] : h0Fit.z_hat.clone();

            List<Double> bootstrap_t_stats = Collections.synchronizedList(new ArrayList<>());
            int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
            ExecutorService bootstrapExecutor = Executors.newFixedThreadPool(numThreads);
            List<Future<Double>> futures = new ArrayList<>();
            
            RandomDataGenerator outerRandomGen = new RandomDataGenerator();
            // Seeds are drawn in replication order from one seeded generator before any task runs,
            // and each task reseeds its own generator, so replication b always gets the same
            // random stream.
            outerRandomGen.reSeed(randSeed);
            long[] seeds = new long[this.numBootstrapReplications];
            // Commons Math's nextLong draws from this range with both ends included.
            for (int b = 0; b < this.numBootstrapReplications; b++) seeds[b] = outerRandomGen.nextLong(0, 1000000000L);

            for (int b = 0; b < this.numBootstrapReplications; b++) {
                final int finalB = b;
                Callable<Double> task = () -> {
                    RandomDataGenerator localRandomGen = new RandomDataGenerator();
                    localRandomGen.reSeed(seeds[finalB]);
                    int[] y_boot = new int[this.N];
                    // X and Z stay fixed, and each observation is drawn as 1 with its null-model
                    // probability, so only y differs between replications.
                    for (int i = 0; i < this.N; i++) {
                        double linearPredictorH0 = final_b0_hat_H0;
                        if (this.p > 0 && final_z0_hat_H0.length > 0 && Z_orig != null && Z_orig[i] != null) {
                            for (int j = 0; j < this.p; j++) {
                                if (j < final_z0_hat_H0.length) linearPredictorH0 += this.Z_orig[i][j] * final_z0_hat_H0[j];
                            }
                        }
                        double prob_y1 = 1.0 / (1.0 + Math.exp(-linearPredictorH0));
                        y_boot[i] = (localRandomGen.nextUniform(0.0, 1.0) < prob_y1) ? 1 : 0;
                    }
                    // Reruns the full grid search under the bootstrap size rules and returns its
                    // t-statistic, which is NaN when no candidate converged or the standard error
                    // was too small.
                    ModelFitDetails bootFit = estimateParametersInternalLogistic(y_boot, true);
                    return bootFit.k_tStat;
                };
                futures.add(bootstrapExecutor.submit(task));
            }
            bootstrapExecutor.shutdown();

            int successfulBootstraps = 0;
            try {
                for (Future<Double> future : futures) {
                    // get rethrows a task's exception wrapped in an ExecutionException; the catch
                    // below then sets the p-value to NaN.
                    Double t_boot = future.get();
                    // NaN and infinite statistics are dropped, so the p-value counts only usable
                    // replications.
                    if (t_boot != null && !Double.isNaN(t_boot) && !Double.isInfinite(t_boot)) {
                        bootstrap_t_stats.add(t_boot); successfulBootstraps++;
                    }
                }
            } catch (Exception e) {
                System.err.println("Stage 2: Error during Bootstrap execution: " + e.getMessage());
                finalResult.pValueK = Double.NaN; return finalResult; // Bootstrap failed
            }

            // Example: 199 replications need at least 160 usable statistics to avoid the warning,
            // since 159 < 159.2.
            if (this.numBootstrapReplications > 0 && successfulBootstraps < this.numBootstrapReplications * 0.8) {
                System.err.println("Stage 2: Warning - High Bootstrap failure rate ("+successfulBootstraps+"/"+this.numBootstrapReplications+").");
            }

            if (!Double.isNaN(finalResult.k_tStat) && !bootstrap_t_stats.isEmpty()) {
                long countExceeding = bootstrap_t_stats.stream()
                                          .filter(t_b -> Math.abs(t_b) >= Math.abs(finalResult.k_tStat))
                                          .count();
                // Adding one to both counts keeps the p-value above zero. Example: 9 of 999
                // simulated |t| reach the observed |t|, giving (9 + 1) / (999 + 1) = 0.01; if none
                // reach it, the value is 1/1000.
                finalResult.pValueK = (double) (countExceeding + 1) / (bootstrap_t_stats.size() + 1);
                System.out.println("  Stage 2: Bootstrap p-value: " + String.format("%.4f", finalResult.pValueK));

                DescriptiveStatistics stats = new DescriptiveStatistics();
                for(double t_b : bootstrap_t_stats) stats.addValue(t_b);
                double mean_t_boot = stats.getMean();
                double std_t_boot = stats.getStandardDeviation();

                if (std_t_boot > 1e-9) {
                    org.apache.commons.math3.distribution.NormalDistribution normalDist = 
                        new org.apache.commons.math3.distribution.NormalDistribution(mean_t_boot, std_t_boot);
                    double pValNormal;
                    // Two-sided tail of a normal fitted to the simulated t values, measured on
                    // whichever side of their mean the observed t falls.
                    if (finalResult.k_tStat >= mean_t_boot) pValNormal = 2.0 * (1.0 - normalDist.cumulativeProbability(finalResult.k_tStat));
                    else pValNormal = 2.0 * normalDist.cumulativeProbability(finalResult.k_tStat);
                    finalResult.pValueK_NormalFit = pValNormal;
                    System.out.println("  Stage 2: Bootstrap t_stats details: N_boot_samples=" + stats.getN() + ", Mean=" + String.format("%.4f", mean_t_boot) + ", StdDev=" + String.format("%.4f", std_t_boot));
                    System.out.println("  Stage 2: Bootstrap p-value (Normal Fit): " + String.format("%.6e", finalResult.pValueK_NormalFit));
                } else {
                    System.out.println("  Stage 2: StdDev of bootstrap t_stats too small for Normal fit.");
                }
            } else {
                 // NaN when every replication was dropped or the observed t-statistic is NaN.
                 finalResult.pValueK = Double.NaN; // Explicitly set to NaN if bootstrap did not conclude
            }
        } else {
            if (this.numBootstrapReplications > 0) {
                 System.out.println("  Stage 1 p-value >= " + screeningAlpha + ". Skipping Bootstrap confirmation.");
            } else {
                 System.out.println("  Bootstrap skipped as numBootstrapReplications is 0. pValue is nominal.");
            }
            // finalResult.pValueK remains the nominal p-value.
        }
        return finalResult;
    }

    /**
     * Fits the null model with an intercept and the Z columns only; with p = 0, the N × 0 design
     * gives an intercept-only fit. Z_orig is passed directly and is only read. A failed fit is
     * marked by b_hat = NaN.
     */
    private ModelFitDetails estimateH0Logistic(int[] yData) {
        ModelFitDetails h0FitDetails = new ModelFitDetails();
        double[][] designMatrixForH0;
        if (p > 0 && this.Z_orig != null) designMatrixForH0 = this.Z_orig;
        else designMatrixForH0 = new double[N][0];
        LogisticRegressionResult h0LogitRes = performLogisticRegression(designMatrixForH0, yData, null);
        if(h0LogitRes != null && h0LogitRes.converged){
            h0FitDetails.b_hat = h0LogitRes.coefficients[0];
            if (p > 0 && h0LogitRes.coefficients.length > 1) {
                h0FitDetails.z_hat = new double[p]; System.arraycopy(h0LogitRes.coefficients, 1, h0FitDetails.z_hat, 0, p);
            } else { h0FitDetails.z_hat = new double[0]; }
            h0FitDetails.logLikelihood = h0LogitRes.logLikelihood;
        } else { h0FitDetails.b_hat = Double.NaN; }
        return h0FitDetails;
    }

    /**
     * One-stage variant that always runs the bootstrap when the replication count is positive,
     * with no Wald screen and no normal-fit p-value. Its generators get no seeds, so p-values vary
     * from run to run. pValueK is NaN after any early failure and when replications are 0.
     */
    public ThresholdModelResult estimateParametersAndTestLogistic() {
        ModelFitDetails initialFit = estimateParametersInternalLogistic(this.y_int_orig, false);
        ThresholdModelResult finalResult = new ThresholdModelResult();
        // On failure only the log-likelihood and the NaN p-value are set; the other fields keep
        // their defaults.
        if (initialFit.logLikelihood == Double.NEGATIVE_INFINITY || Double.isNaN(initialFit.k_hat) ) {
            System.err.println("Failed: initial fit for simplified logistic model.");
            finalResult.logLikelihood = initialFit.logLikelihood; finalResult.pValueK = Double.NaN; return finalResult;
        }
        finalResult.b_hat = initialFit.b_hat; finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = (initialFit.z_hat == null) ? null : initialFit.z_hat.clone();
        finalResult.d_hat = initialFit.d_hat; finalResult.logLikelihood = initialFit.logLikelihood;
        finalResult.k_stdErr = initialFit.k_stdErr; finalResult.k_tStat = initialFit.k_tStat;
        if(this.numBootstrapReplications <= 0) { System.out.println("Skipping bootstrap."); finalResult.pValueK = Double.NaN; return finalResult; }
        ModelFitDetails h0Fit = estimateH0Logistic(this.y_int_orig);
        if (Double.isNaN(h0Fit.b_hat)) { System.err.println("Failed H0 fit for bootstrap (simplified model)."); finalResult.pValueK = Double.NaN; return finalResult; }
        final double final_b0_hat_H0 = h0Fit.b_hat;
        final double[] final_z0_hat_H0 = (h0Fit.z_hat == null) ? new double[0] : h0Fit.z_hat.clone();
        List<Double> bootstrap_t_stats = Collections.synchronizedList(new ArrayList<>());
        int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        ExecutorService bootstrapExecutor = Executors.newFixedThreadPool(numThreads);
        List<Future<Double>> futures = new ArrayList<>();
        for (int b = 0; b < numBootstrapReplications; b++) {
            Callable<Double> task = () -> {
                // Each task uses its own unseeded generator.
                RandomDataGenerator localRandomGen = new RandomDataGenerator(); int[] y_boot = new int[N];
                for (int i = 0; i < N; i++) {
                    double linearPredictorH0 = final_b0_hat_H0;
                    if (p > 0 && final_z0_hat_H0.length > 0 && Z_orig != null && Z_orig[i] != null) {
                        for (int j = 0; j < p; j++) if (j < final_z0_hat_H0.length) linearPredictorH0 += Z_orig[i][j] * final_z0_hat_H0[j];
                    }
                    double prob_y1 = 1.0 / (1.0 + Math.exp(-linearPredictorH0));
                    y_boot[i] = (localRandomGen.nextUniform(0.0,1.0) < prob_y1) ? 1 : 0;
                }
                ModelFitDetails bootFit = estimateParametersInternalLogistic(y_boot, true); return bootFit.k_tStat;
            };
            futures.add(bootstrapExecutor.submit(task));
        }
        bootstrapExecutor.shutdown(); int successfulBootstraps = 0;
        try {
            for (Future<Double> future : futures) {
                Double t_boot = future.get();
                if (t_boot != null && !Double.isNaN(t_boot) && !Double.isInfinite(t_boot)) {
                    bootstrap_t_stats.add(t_boot); successfulBootstraps++;
                }
            }
        } catch (Exception e) { System.err.println("Error during bootstrap (simplified): " + e.getMessage()); finalResult.pValueK = Double.NaN; return finalResult; }
        if (numBootstrapReplications > 0 && successfulBootstraps < numBootstrapReplications * 0.8) System.err.println("Warning: Bootstrap failures (simplified) (" + successfulBootstraps + "/" + numBootstrapReplications + ")");
        // The observed t-statistic must be a number and at least one replication must be usable;
        // otherwise the p-value is NaN.
        if (Double.isNaN(finalResult.k_tStat) || bootstrap_t_stats.isEmpty()) { finalResult.pValueK = Double.NaN; return finalResult; }
        long countExceeding = bootstrap_t_stats.stream().filter(t_b -> Math.abs(t_b) >= Math.abs(finalResult.k_tStat)).count();
        // Same add-one rule as the two-stage method: count of |t_b| ≥ |t| plus one, over usable
        // replications plus one.
        finalResult.pValueK = (double) (countExceeding + 1) / (bootstrap_t_stats.size() + 1);
        return finalResult;
    }

    /**
     * Simulates 2000 observations with X drawn from the integers 0 to 100 (both ends included), a
     * true cut at 10, k = 1 and two covariates uniform on [−1, 1]. It then runs the two-stage test
     * with tau 0.05, 999 replications, alpha 0.05 and seed 1000, and prints the estimates next to
     * the true values.
     */
    public static void main(String[] args) {
        int N_samples = 2000; int p_dim = 2; int maxXValue = 100;
        RandomDataGenerator rng = new RandomDataGenerator(); rng.reSeed(20025);
        int[] y_data_int = new int[N_samples]; int[] X_data_scalar = new int[N_samples];
        double[][] Z_data = (p_dim > 0) ? new double[N_samples][p_dim] : null;

        double b_true = -0.5; double k_true = 1.0; int d_true = 10; double[] z_true = null;
        if (p_dim > 0) { z_true = new double[p_dim]; z_true[0] = 1.0; if (p_dim > 1) z_true[1] = -0.5; }
        System.out.println("--- Generating Simplified Logistic Test Data ---");
        System.out.println("N=" + N_samples + ", p=" + p_dim + ", X range up to " + maxXValue);
        System.out.println("True params: b=" + b_true + ", k=" + k_true + ", d_true=" + d_true + (p_dim>0 && z_true != null ? ", z="+Arrays.toString(z_true) : ""));

        for (int i = 0; i < N_samples; i++) {
            X_data_scalar[i] = rng.nextInt(0, maxXValue);
            if (p_dim > 0 && Z_data != null) for (int j = 0; j < p_dim; j++) Z_data[i][j] = rng.nextUniform(-1.0, 1.0);
            // Same indicator rule as the search, X >= d, so d_hat can be compared with d_true
            // directly.
            int I_val = (X_data_scalar[i] >= d_true) ? 1 : 0;
            double W_i = b_true + k_true * I_val;
            if (p_dim > 0 && Z_data != null && Z_data[i] != null && z_true != null) {
                for (int j=0; j<p_dim; j++) if (j < z_true.length) W_i += Z_data[i][j] * z_true[j];
            }
            double prob_y1 = 1.0 / (1.0 + Math.exp(-W_i));
            y_data_int[i] = (rng.nextUniform(0.0, 1.0) < prob_y1) ? 1 : 0;
        }
        Logistic1ThresholdEstimator estimator = new Logistic1ThresholdEstimator(y_data_int, X_data_scalar, Z_data);
        estimator.setTauMinProportion(0.05);
        estimator.setNumBootstrapReplications(999); 
        
        double screeningAlpha = 0.05; // Alpha for initial Wald test screening

        System.out.println("\n--- Starting Simplified Logistic Threshold Estimation (Two-Stage) ---");
        System.out.println("Settings: tau=" + estimator.tauMinProportion + ", numBootstrap (for Stage 2)=" + estimator.numBootstrapReplications + ", MAX_ITER_LOGISTIC=" + estimator.MAX_ITER_LOGISTIC + ", Screening Alpha=" + screeningAlpha);
        long startTime = System.currentTimeMillis();
        
        // The seed 1000 fixes the bootstrap seeds, so the printed p-values repeat between runs on
        // the same data.
        ThresholdModelResult result = estimator.estimateParametersAndTestTwoStage(screeningAlpha, 1000);
        
        long endTime = System.currentTimeMillis();
        System.out.println("Simplified Logistic Estimation (Two-Stage) finished in " + (endTime - startTime) + " ms.");
        System.out.println("\n--- Simplified Logistic Estimation Results (Two-Stage) ---");
        System.out.println(result); // result.pValueK is the Bootstrap p-value if Stage 1 passed
        System.out.println("True params for comparison: b=" + String.format("%.4f",b_true) + ", k=" + String.format("%.4f",k_true) + ", d_true=" + d_true + (p_dim>0 && z_true != null ? ", z="+ Arrays.stream(z_true).mapToObj(val-> String.format("%.4f",val)).collect(Collectors.joining(", ","[","]")) : ""));
    }
}
