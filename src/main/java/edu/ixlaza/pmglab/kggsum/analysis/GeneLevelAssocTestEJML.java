package edu.ixlaza.pmglab.kggsum.analysis;

import cern.jet.stat.Probability;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.ejml.data.Complex_F64;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.SingularOps_DDRM;
import org.ejml.dense.row.factory.DecompositionFactory_DDRM;
import org.ejml.dense.row.factory.LinearSolverFactory_DDRM;
import org.ejml.interfaces.decomposition.EigenDecomposition_F64;
import org.ejml.interfaces.decomposition.SingularValueDecomposition_F64;
import org.ejml.interfaces.linsol.LinearSolverDense;

import java.util.Arrays;

/**
 * Efficiently performs gene-level association tests using the EJML library.
 * This version includes numerically stable inversion strategies, including automatic regularization.
 * <p>
 * External dependencies: EJML (Efficient Java Matrix Library)
 */
public final class GeneLevelAssocTestEJML {

    // Target condition number for automatic lambda finding.
    private static final double AUTO_LAMBDA_TARGET_CONDITION_NUMBER = 100;
    private static final int AUTO_LAMBDA_MAX_ITERATIONS = 50; // Max iterations for binary search

    public enum InversionStrategy {
        SVD_PSEUDOINVERSE,
        REGULARIZATION,
        AUTO_REGULARIZATION
    }

    /**
     * Uses the SVD pseudoinverse with lambda 0, so rank-deficient LD blocks are accepted without
     * regularization.
     */
    public static double calculateConditionalPValue(double[] zScoresFull, double[][] ldMatrixFull, int[] geneAIndices, int[] geneBIndices) {
        return calculateConditionalPValue(zScoresFull, ldMatrixFull, geneAIndices, geneBIndices, InversionStrategy.SVD_PSEUDOINVERSE, 0.0);
    }

    public static double calculateMarginalPValue(double[] zScoresFull, double[][] ldMatrixFull, int[] geneIndices, String geneName) {
        return calculateMarginalPValue(zScoresFull, ldMatrixFull, geneIndices, geneName, InversionStrategy.SVD_PSEUDOINVERSE, 0.0);
    }

    /**
     * Performs a conditional association test for gene B given gene A.
     *
     * @param zScoresFull   Full z-score vector.
     * @param ldMatrixFull  Full LD matrix.
     * @param geneAIndices  Indices for the conditioning gene A.
     * @param geneBIndices  Indices for the gene B being tested.
     * @param strategy      The matrix inversion strategy.
     * @param lambda        The regularization parameter, used only if strategy is REGULARIZATION.
     * @return The p-value.
     */
    public static double calculateConditionalPValue(double[] zScoresFull, double[][] ldMatrixFull, int[] geneAIndices, int[] geneBIndices, InversionStrategy strategy, double lambda) {
        System.out.printf("--- Running Conditional Test (Gene B | Gene A) with strategy=%s, lambda=%.4f ---\n", strategy, lambda);

        DMatrixRMaj z_A = getSubVector(zScoresFull, geneAIndices);
        DMatrixRMaj z_B = getSubVector(zScoresFull, geneBIndices);
        DMatrixRMaj R_AA = getSubMatrix(ldMatrixFull, geneAIndices, geneAIndices);
        DMatrixRMaj R_BB = getSubMatrix(ldMatrixFull, geneBIndices, geneBIndices);
        DMatrixRMaj R_AB = getSubMatrix(ldMatrixFull, geneAIndices, geneBIndices);
        // Taking R_BA as the transpose of R_AB assumes ldMatrixFull is symmetric.
        DMatrixRMaj R_BA = CommonOps_DDRM.transpose(R_AB, null);

        // Step 1: Calculate conditional vector z_{B|A} = z_B - R_{BA} * R_{AA}^+ * z_A
        DMatrixRMaj invR_AA = invertMatrix(R_AA, strategy, lambda);
        DMatrixRMaj tempVec = CommonOps_DDRM.mult(invR_AA, z_A, null);
        DMatrixRMaj adjustment = CommonOps_DDRM.mult(R_BA, tempVec, null);
        DMatrixRMaj z_B_cond = CommonOps_DDRM.subtract(z_B, adjustment, null);

        // Step 2: Calculate conditional covariance matrix V_cond = R_BB - R_BA * R_AA^+ * R_AB
        DMatrixRMaj tempMat = CommonOps_DDRM.mult(R_BA, invR_AA, null);
        // When B is fully explained by A, V_cond approaches zero. Its rank then drops, and with it
        // the degrees of freedom below.
        DMatrixRMaj covAdjustment = CommonOps_DDRM.mult(tempMat, R_AB, null);
        DMatrixRMaj V_cond = CommonOps_DDRM.subtract(R_BB, covAdjustment, null);

        // Step 3: Perform the quadratic form test, inverting V_cond with the chosen strategy
        TestResult result = performQuadraticFormTest(z_B_cond, V_cond, strategy, lambda);

        System.out.printf("Conditional Test Complete:\n  - Test Statistic T: %.4f\n  - Degrees of Freedom: %d\n  - P-value: %.4e\n",
                result.testStatistic, result.degreesOfFreedom, result.pValue);

        return result.pValue;
    }

    /**
     * Performs a marginal association test for a single gene.
     *
     * @param zScoresFull  Full z-score vector.
     * @param ldMatrixFull Full LD matrix.
     * @param geneIndices  Indices for the gene being tested.
     * @param geneName     For logging purposes.
     * @param strategy     The matrix inversion strategy.
     * @param lambda       The regularization parameter, used only if strategy is REGULARIZATION.
     * @return The p-value.
     */
    public static double calculateMarginalPValue(double[] zScoresFull, double[][] ldMatrixFull, int[] geneIndices, String geneName, InversionStrategy strategy, double lambda) {
        System.out.printf("--- Running Marginal Test (Gene: %s) with strategy=%s, lambda=%.4f ---\n", geneName, strategy, lambda);

        DMatrixRMaj z_gene = getSubVector(zScoresFull, geneIndices);
        DMatrixRMaj R_gene = getSubMatrix(ldMatrixFull, geneIndices, geneIndices);

        TestResult result = performQuadraticFormTest(z_gene, R_gene, strategy, lambda);

        System.out.printf("Marginal Test Complete:\n  - Test Statistic T: %.4f\n  - Degrees of Freedom: %d\n  - P-value: %.4e\n",
                result.testStatistic, result.degreesOfFreedom, result.pValue);

        return result.pValue;
    }

    /**
     * Calculates a p-value directly from a z-score vector and an LD matrix.
     */
    public static TestResult calculateMarginalPValue(DMatrixRMaj z_gene, DMatrixRMaj R_gene, InversionStrategy strategy, double lambda) {
        return quadFormStable(z_gene, R_gene, strategy, lambda);
    }

    /**
     * Converts an EJML `DMatrixRMaj` to an Apache Commons Math3 `RealMatrix`.
     *
     * @param matrix The matrix in EJML format.
     * @return The matrix in Commons Math format.
     */
    public static RealMatrix convertToRealMatrix(DMatrixRMaj matrix) {
        int rows = matrix.getNumRows();
        int cols = matrix.getNumCols();

        // 1. Create a 2D double array to hold the data.
        double[][] data = new double[rows][cols];

        // 2. Copy all elements from DMatrixRMaj to the 2D array.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                data[i][j] = matrix.get(i, j);
            }
        }

        // 3. Create Array2DRowRealMatrix using the 2D array and return it.
        // The `false` means the array is used directly without copying, as it has just been created.
        return new Array2DRowRealMatrix(data, false);
    }

    /**
     * Converts an EJML `DMatrixRMaj` (assumed to be a column vector) to an Apache Commons Math3 `RealVector`.
     *
     * @param vector The column vector in EJML format.
     * @return The vector in Commons Math format.
     * @throws IllegalArgumentException if the input matrix is not a column vector (n x 1).
     */
    public static RealVector convertToRealVector(DMatrixRMaj vector) {
        // Check if the input matrix is indeed a column vector.
        if (vector.getNumCols() != 1) {
            throw new IllegalArgumentException("输入矩阵必须是列向量 (n x 1)");
        }

        int dim = vector.getNumRows();
        double[] data = new double[dim];

        // Copy all elements from the EJML matrix to the double array.
        for (int i = 0; i < dim; i++) {
            data[i] = vector.get(i, 0);
        }

        // Create ArrayRealVector. The `false` indicates that the data array
        // should not be copied, as it has just been created.
        return new ArrayRealVector(data, false);
    }


    /**
     * Performs the quadratic form test t = z' * V_pseudoinv * z.
     */
    private static TestResult performQuadraticFormTest(DMatrixRMaj z, DMatrixRMaj V, InversionStrategy strategy, double lambda) {
        DMatrixRMaj invV = invertMatrix(V, strategy, lambda);

        int len = V.numCols;
        boolean hasNA = false;
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < len; j++) {
                if (Double.isNaN(invV.get(i, j))) {
                    hasNA = true;
                    break;
                }
            }
        }

        DMatrixRMaj term1 = CommonOps_DDRM.mult(invV, z, null);
        DMatrixRMaj resultMatrix = new DMatrixRMaj(1, 1);
        CommonOps_DDRM.multTransA(z, term1, resultMatrix);
        double testStatisticT = resultMatrix.get(0, 0);
        if (Double.isNaN(testStatisticT)) {
            int sssss = 0;
            invV = invertMatrix(V, strategy, lambda);
        }

        // Degrees of freedom are the numerical rank of V, so a pseudoinverted rank-deficient V is
        // tested on fewer dimensions. Rank 0 means no testable signal, and the p-value is set to
        // 1.
        int df = SingularOps_DDRM.rank(V);
        if (df == 0) {
            return new TestResult(testStatisticT, 0, 1.0);
        }

        // This gives the upper-tail probability P(chi2_df > T).
        double pValue = Probability.chiSquareComplemented(df, testStatisticT);

        return new TestResult(testStatisticT, df, pValue);
    }

    /**
     * Shrinks V toward the identity as V_reg = (1-lambda)*V + lambda*I, so lambda is a mixing
     * weight that should lie in [0, 1]. lambda = 0 leaves V unchanged and lambda = 1 replaces it
     * with I, giving T = z'z. The strategy argument is not read here.
     */
    private static TestResult quadFormStable(DMatrixRMaj zVector, DMatrixRMaj vMatrix,
                                             InversionStrategy strategy, double lambda) {
        int n = vMatrix.numRows;
        // Degrees of freedom are always the full dimension n, not the rank of V, unlike
        // performQuadraticFormTest.
        double df = n;
        DMatrixRMaj vReg = vMatrix.copy();
        // 1. V_reg = (1-lambda)*V
        CommonOps_DDRM.scale((1.0 - lambda), vReg);
        // 2. 向对角线加上 lambda.
        for (int i = 0; i < n; i++) {
            vReg.add(i, i, lambda);
        }

        double testStatisticT = 0.0;

        // 3. 尝试使用 EJML 的 Cholesky 求解器。这是对称正定矩阵的首选方法，更稳定快速。
        LinearSolverDense<DMatrixRMaj> solver = LinearSolverFactory_DDRM.chol(n);
        // setA returns false when Cholesky cannot factor V_reg, which happens when it is not
        // positive definite. Only then is the eigen path taken.
        if (solver.setA(vReg)) {
            DMatrixRMaj x = new DMatrixRMaj(n, 1);
            solver.solve(zVector, x); // x = V_reg^-1 * z
            testStatisticT = CommonOps_DDRM.dot(zVector, x);
        } else {
            // 4. 回退到 EJML 的 EigenDecomposition 方法。
            EigenDecomposition_F64<DMatrixRMaj> eig = DecompositionFactory_DDRM.eig(n, true, true);
            if (!eig.decompose(vReg)) {
                // A NaN statistic flows into the chi-square call below rather than being thrown.
                testStatisticT = Double.NaN;
            } else {
                // 5. 执行核心计算: sum( y_i^2 / lambda_i ), where y = V'z, lambda_i are eigenvalues of vReg.
                double sum = 0.0;
                for (int i = 0; i < n; i++) {
                    Complex_F64 ev = eig.getEigenvalue(i);
                    // Clamp potentially negative eigenvalues due to numerical noise to a small positive value
                    double lam = Math.max(ev.real, 0.01);
                    DMatrixRMaj vec = eig.getEigenVector(i);

                    // y_i = v_i' * z
                    double yi = 0.0;
                    for (int j = 0; j < n; j++) {
                        yi += vec.get(j, 0) * zVector.get(j, 0);
                    }

                    sum += (yi * yi) / lam;
                }
                testStatisticT = sum;
            }
        }

        // 6. 计算 p 值
        //    Pr(chisq > T)
        double pValue = Probability.chiSquareComplemented(df, testStatisticT);

        return new TestResult(testStatisticT, n, pValue);
    }

    // overload of quadFormStable for Apache Commons Math3 objects
    private static TestResult quadFormStable(RealVector zVector, RealMatrix vMatrix,
                                             InversionStrategy strategy, double lambda) {
        int n = vMatrix.getRowDimension();

        if (n == 17) {
            int i = 0;
        }

        // 1. 包装 lambda 正则化防止矩阵奇异
        //    V_reg = (1-lambda)*V + lambda*I
        RealMatrix vReg = vMatrix.scalarMultiply(1.0 - lambda);
        // 向 (1-lambda)*V 的对角线加上 lambda，
        // 这会使 V_reg 的对角线变为 (1-lambda)*V_ii + lambda
        for (int i = 0; i < n; i++) {
            vReg.addToEntry(i, i, lambda);
        }

        double testStatisticT = 0.0;

        // 2. 尝试使用 Cholesky 分解 (要求 V_reg 是正定矩阵)
        try {
            // 使用带阈值的 Cholesky 构造函数。
            // Commons Math 的 Cholesky 在非正定情况下会抛出异常。
            CholeskyDecomposition chol = new CholeskyDecomposition(vReg, 1e-12, 1e-12);

            // V_reg * x = z  =>  x = V_reg^-1 * z
            DecompositionSolver solver = chol.getSolver();
            RealVector x = solver.solve(zVector);

            // t = z' * x = z' * V_reg^-1 * z
            testStatisticT = zVector.dotProduct(x);

        } catch (NonPositiveDefiniteMatrixException ignore) {
            // 3. V_reg 不是正定的。回退到 EigenDecomposition 方法。
            try {
                // 阈值用于处理数值误差导致的微小负特征值
                EigenDecomposition eig = new EigenDecomposition(vReg, 1e-12);
                RealMatrix V_eig = eig.getV(); // 特征向量是列向量
                double[] evals = eig.getRealEigenvalues();

                // y = V_eig' * z  (转换 z 到特征向量空间)
                RealVector y = V_eig.transpose().operate(zVector);

                // t = sum_i ( y_i^2 / lambda_i )
                double sum = 0.0;
                for (int i = 0; i < n; i++) {
                    // 特征值下限钳位到 0.01
                    double lam_eig = Math.max(evals[i], 0.01);
                    double yi = y.getEntry(i);
                    sum += (yi * yi) / lam_eig;
                }
                testStatisticT = sum;

            } catch (Exception e) {
                testStatisticT = Double.NaN;
            }
        }

        double df = n;

        // 4. 计算 p 值
        //    Pr(chisq > T)
        double pValue = Probability.chiSquareComplemented(df, testStatisticT);

        return new TestResult(testStatisticT, n, pValue);
    }

    /**
     * Calculates the L2 condition number of a matrix.
     *
     * @param matrix The input matrix.
     * @return The condition number.
     */
    public static double getConditionNumber(DMatrixRMaj matrix) {
        SingularValueDecomposition_F64<DMatrixRMaj> svd = DecompositionFactory_DDRM.svd(matrix.numRows, matrix.numCols, false, false, true);
        if (!svd.decompose(matrix)) {
            throw new RuntimeException("SVD decomposition failed.");
        }

        double[] singularValues = Arrays.copyOf(svd.getSingularValues(), svd.numberOfSingularValues());
        Arrays.sort(singularValues);
        // An empty matrix has no singular values and is reported with condition number 0.
        if (singularValues.length == 0) return 0.0;

        double maxSingular = singularValues[singularValues.length - 1];
        // Only singular values up to the numerical rank count, so an exactly singular matrix gets
        // a finite condition number from its smallest retained value.
        int rank = SingularOps_DDRM.rank(svd);
        if (rank == 0) return 0.0;
        double minSingular = singularValues[singularValues.length - rank];

        if (minSingular == 0.0) return Double.POSITIVE_INFINITY;

        return maxSingular / minSingular;
    }

    /**
     * Automatically finds an optimal regularization parameter `lambda` using binary search.
     *
     * @param matrix The matrix to regularize (e.g., LD sub-matrix).
     * @return An optimal lambda for regularization.
     */
    public static double findOptimalLambda(DMatrixRMaj matrix) {
        // Returns 0 when the matrix already meets the target, and invertMatrix then switches to
        // the plain pseudoinverse.
        if (getConditionNumber(matrix) < AUTO_LAMBDA_TARGET_CONDITION_NUMBER) {
            return 0.0; // Already well-conditioned, no need for regularization
        }

        // Bisection over [0, 1] for the smallest diagonal shift that brings the condition number
        // below the target. This relies on the condition number falling as the shift grows. If no
        // tested shift succeeds, the starting value 1.0 is returned without a check. Example: for
        // [[1, 0.99], [0.99, 1]] the eigenvalues are 1.99 and 0.01, giving a condition number of
        // 199. Adding l gives (1.99 + l) / (0.01 + l) < 100 when l > 0.01, so the search converges
        // to about 0.01.
        double low = 0.0;
        double high = 1.0;
        double bestLambda = high;

        for (int i = 0; i < AUTO_LAMBDA_MAX_ITERATIONS; i++) {
            double mid = low + (high - low) / 2.0;
            // Stops early once the midpoint can no longer be distinguished from either end in
            // double precision.
            if (mid == low || mid == high) break; // Precision limit reached

            // Works on a copy so the caller's matrix is never modified by the trial shifts.
            DMatrixRMaj regMatrix = matrix.copy();
            for (int j = 0; j < regMatrix.numRows; j++) {
                regMatrix.add(j, j, mid);
            }

            if (getConditionNumber(regMatrix) < AUTO_LAMBDA_TARGET_CONDITION_NUMBER) {
                // This lambda is sufficient, try a smaller one.
                bestLambda = mid;
                high = mid;
            } else {
                // Lambda is too small, need a larger one.
                low = mid;
            }
        }
        return bestLambda;
    }

    /**
     * Central dispatcher for matrix inversion/pseudoinversion.
     */
    private static DMatrixRMaj invertMatrix(DMatrixRMaj matrix, InversionStrategy strategy, double lambda) {
        switch (strategy) {
            case SVD_PSEUDOINVERSE:
                return invertMatrixSVD(matrix);
            case REGULARIZATION:
                // Zero or a negative ridge could leave the matrix singular, so it is rejected up
                // front. The other strategies ignore the lambda argument.
                if (lambda <= 0) throw new IllegalArgumentException("Lambda must be positive for REGULARIZATION strategy.");
                return invertMatrixRegularized(matrix, lambda);
            case AUTO_REGULARIZATION:
                // AUTO_REGULARIZATION picks its own lambda for each matrix, so R_AA and V_cond may
                // each get a different shift.
                double optimalLambda = findOptimalLambda(matrix);
                if (optimalLambda == 0.0) {
                    return invertMatrixSVD(matrix); // Fallback to SVD if no regularization is needed
                }
                return invertMatrixRegularized(matrix, optimalLambda);
            default:
                throw new IllegalArgumentException("Unknown inversion strategy: " + strategy);
        }
    }

    /**
     * Strategy 1: SVD-based Moore-Penrose pseudoinverse.
     */
    private static DMatrixRMaj invertMatrixSVD(DMatrixRMaj matrix) {
        // For a compact SVD, 'compact' must be true.
        // The boolean parameters are (needU, needV, compact).
        boolean compact = true;
        SingularValueDecomposition_F64<DMatrixRMaj> svd = DecompositionFactory_DDRM.svd(matrix.numRows, matrix.numCols, true, true, compact);
        if (!svd.decompose(matrix)) {
            throw new RuntimeException("SVD decomposition failed.");
        }

        DMatrixRMaj U = svd.getU(null, false);
        DMatrixRMaj V = svd.getV(null, false);
        double[] singularValues = svd.getSingularValues();
        SingularOps_DDRM.descendingOrder(U, false, singularValues, svd.numberOfSingularValues(), V, false);

        // Singular values beyond the numerical rank are dropped rather than inverted, which keeps
        // near-zero values from producing huge entries.
        int rank = SingularOps_DDRM.rank(svd);

        DMatrixRMaj S_plus = new DMatrixRMaj(V.numCols, V.numCols);
        for (int i = 0; i < rank; i++) {
            // Each retained singular value s becomes 1/s. For example, s = 0.5 becomes 2.0 in
            // S_plus.
            S_plus.set(i, i, 1.0 / singularValues[i]);
        }

        // V is n x k, S_plus is k x k
        DMatrixRMaj temp = new DMatrixRMaj(V.numRows, S_plus.numCols);
        CommonOps_DDRM.mult(V, S_plus, temp);

        // (V * S_plus) is n x k, U' is k x m
        DMatrixRMaj pinv = new DMatrixRMaj(temp.numRows, U.numRows);
        // The result is V * S_plus * U', which has shape cols x rows of the input.
        CommonOps_DDRM.multTransB(temp, U, pinv);

        return pinv;
    }

    /**
     * Strategy 2: Tikhonov Regularization (ridge regression).
     */
    private static DMatrixRMaj invertMatrixRegularized(DMatrixRMaj matrix, double lambda) {
        // Adds lambda to the diagonal without scaling the off-diagonals, unlike the shrinkage used
        // in quadFormStable.
        DMatrixRMaj regMatrix = matrix.copy();
        for (int i = 0; i < regMatrix.numRows; i++) {
            regMatrix.add(i, i, lambda);
        }

        // Cholesky is tried first. If the shifted matrix is still not positive definite, a general
        // solver is used instead, and only a failure of both throws.
        LinearSolverDense<DMatrixRMaj> solver = LinearSolverFactory_DDRM.symmPosDef(regMatrix.numRows);
        if (!solver.setA(regMatrix)) {
            solver = LinearSolverFactory_DDRM.general(regMatrix.numRows, regMatrix.numCols);
            if (!solver.setA(regMatrix)) {
                throw new RuntimeException("Linear solver failed");
            }
        }

        DMatrixRMaj inverse = new DMatrixRMaj(regMatrix.numCols, regMatrix.numRows);
        // The full inverse is produced because callers multiply it into several products.
        solver.invert(inverse);
        return inverse;
    }

    public static class TestResult {
        final double testStatistic;
        final int degreesOfFreedom;
        final double pValue;

        TestResult(double t, int d, double p) {
            this.testStatistic = t;
            this.degreesOfFreedom = d;
            this.pValue = p;
        }

        public double getTestStatistic() {
            return testStatistic;
        }

        public int getDegreesOfFreedom() {
            return degreesOfFreedom;
        }

        public double getpValue() {
            return pValue;
        }
    }

    /**
     * Indices must be valid positions in source, or an array index exception is thrown. Order is
     * kept, and a repeated index duplicates the entry.
     */
    private static DMatrixRMaj getSubVector(double[] source, int[] indices) {
        DMatrixRMaj s = new DMatrixRMaj(indices.length, 1);
        for (int i = 0; i < indices.length; i++) {
            s.set(i, 0, source[indices[i]]);
        }
        return s;
    }

    /**
     * Repeating an index yields identical rows and columns, which makes the block singular.
     */
    private static DMatrixRMaj getSubMatrix(double[][] source, int[] rowIndices, int[] colIndices) {
        DMatrixRMaj s = new DMatrixRMaj(rowIndices.length, colIndices.length);
        for (int i = 0; i < rowIndices.length; i++) {
            for (int j = 0; j < colIndices.length; j++) {
                s.set(i, j, source[rowIndices[i]][colIndices[j]]);
            }
        }
        return s;
    }

    public static void main(String[] args) {
        // Gene A occupies columns 0 and 1 and gene B columns 2 and 3. B is tested alone first and
        // then conditioned on A under each strategy.
        int[] geneAIndices = {0, 1};
        int[] geneBIndices = {2, 3};
        double[] zScoresFull = {5.0, 1.5, 3.0, 0.5};
        double[][] ldMatrixFull = {
                {1.0, 0.2, 0.7, 0.1},
                {0.2, 1.0, 0.3, 0.4},
                {0.7, 0.3, 1.0, 0.2},
                {0.1, 0.4, 0.2, 1.0}
        };

        System.out.println("====== Strategy 1: SVD Pseudoinverse (Default) ======");
        calculateMarginalPValue(zScoresFull, ldMatrixFull, geneBIndices, "GeneB");
        calculateConditionalPValue(zScoresFull, ldMatrixFull, geneAIndices, geneBIndices);

        System.out.println("\n====== Strategy 2: Regularization (lambda=0.01) ======");
        // 0.01 is a ridge added to the diagonal here, not a shrinkage weight.
        double lambda = 0.01;
        calculateMarginalPValue(zScoresFull, ldMatrixFull, geneBIndices, "GeneB", InversionStrategy.REGULARIZATION, lambda);
        calculateConditionalPValue(zScoresFull, ldMatrixFull, geneAIndices, geneBIndices, InversionStrategy.REGULARIZATION, lambda);
    }
}
