/*
 * Collects dense float-matrix routines built on EJML for two jobs: solving a symmetric system A·X
 * = B and reducing the solution to two sums, and estimating the 2-norm condition number of
 * symmetric positive (semi)definite matrices. The solve path goes from solveLinearEquation(A, B,
 * C) to solverD, which inverts A by Cholesky or, if that fails, by pseudo-inverse. Only when the
 * summed solution is negative does it hand A, B and C to nnlmSolver and ECSSolver instead. The
 * condition estimators trade accuracy for speed: full eigen decomposition, power plus inverse
 * iteration, shifted power iteration, Lanczos, and row-sum bounds. LanczosSolver is the only
 * holder of state, keeping the tridiagonal matrix from its last decompose call; everything else is
 * static and allocates its own work vectors.
 */
package edu.ixlaza.pmglab.stat;

import java.util.Random;

import org.ejml.data.DMatrixRMaj;
import org.ejml.data.FMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.CommonOps_FDRM;
import org.ejml.dense.row.NormOps_FDRM;
import org.ejml.dense.row.RandomMatrices_FDRM;
import org.ejml.dense.row.factory.DecompositionFactory_FDRM;
import org.ejml.dense.row.factory.LinearSolverFactory_FDRM;
import org.ejml.interfaces.decomposition.EigenDecomposition_F32;
import org.ejml.interfaces.linsol.LinearSolverDense;

public class SymmetricLinearSolver {

    /**
     * Iteration cap and convergence tolerance handed unchanged to both ECSSolver.singleSolve calls
     * in nnlmSolver.
     */
    static final int MAX_ITER = 1_000_000;
    static final double REL_TOL = 1e-6;


    /**
     * Runs two independent solves against the same matrix h built from the input, one with
     * chiSquares and one with dfs as the right-hand side. Each is set up by xInitial and initialMu
     * and finished by singleSolve. Result index 0 comes from chiSquares and index 1 from dfs; the
     * callers in this class sum each one to get a1 and a2.
     */
    public static FMatrixRMaj[] nnlmSolver(FMatrixRMaj subChiSquareCorMatrix, FMatrixRMaj chiSquares, FMatrixRMaj dfs) {
        FMatrixRMaj h = new FMatrixRMaj(subChiSquareCorMatrix.numRows, subChiSquareCorMatrix.numCols);
        FMatrixRMaj finalX1;
        FMatrixRMaj muFinalX1;
        float[] eChiSquares;
        float[] eDfs;
        // h = sᵀ·s is computed once and reused by both solves, so the second solve does not depend
        // on the first one's output.
        CommonOps_FDRM.multTransA(subChiSquareCorMatrix, subChiSquareCorMatrix, h);
        // solve for chiSquares
        finalX1 = ECSSolver.xInitial(subChiSquareCorMatrix.numRows, 1, chiSquares);
        muFinalX1 = ECSSolver.initialMu(h, subChiSquareCorMatrix, finalX1, chiSquares);
        eChiSquares = ECSSolver.singleSolve(finalX1, muFinalX1, h, MAX_ITER, REL_TOL);
        // solve for dfs
        FMatrixRMaj finalX2 = ECSSolver.xInitial(subChiSquareCorMatrix.numRows, 1, dfs);
        FMatrixRMaj muFinalX2 = ECSSolver.initialMu(h, subChiSquareCorMatrix, finalX2, dfs);
        eDfs = ECSSolver.singleSolve(finalX2, muFinalX2, h, MAX_ITER, REL_TOL);

        // Each float array becomes a column vector whose length is whatever singleSolve returned.
        FMatrixRMaj eChis1 = new FMatrixRMaj(eChiSquares);
        FMatrixRMaj eChis2 = new FMatrixRMaj(eDfs);

        return new FMatrixRMaj[]{eChis1, eChis2};
    }

    /**
     * 计算一个方阵的 P2 条件数 (L2-norm condition number)。
     * 此方法仅适用于对称矩阵，并使用特征值分解以确保精度。
     * <p>
     * 条件数的定义： κ₂(A) = λ_max / λ_min
     * 其中 λ_max 是矩阵A的最大奇异值(等价于最大特征值的绝对值)，
     * λ_min 是矩阵A的最小奇异值(等价于最小特征值的绝对值)。
     * <p>
     * 如果矩阵是奇异的 (即存在一个为0的特征值或奇异值)，条件数被定义为无穷大。
     *
     * @param A 输入的 N x N 对称矩阵。
     * @return 矩阵A的P2条件数。如果矩阵奇异，返回 {@code Float.POSITIVE_INFINITY}。
     * 如果矩阵不是对称的，此方法的结果将不正确。
     */
    public static float conditionP2Symmetric(FMatrixRMaj A) {
        // 1. 创建一个特征分解器。
        EigenDecomposition_F32<FMatrixRMaj> eig = DecompositionFactory_FDRM.eig(A.numRows, true);

        // 2. 对矩阵A进行分解。
        if (!eig.decompose(A)) {
            // 如果分解失败，返回NaN (Not a Number)。
            return Float.NaN;
        }

        // 3. 提取所有特征值，并找出其中的最大和最小绝对值。
        // 对于对称(对称半正定)矩阵，条件数就是其最大特征值的绝对值与最小特征值的绝对值之比。
        float maxAbsEigenvalue = 0.0f;
        // Starting the minimum at Float.MAX_VALUE lets the first eigenvalue replace it. Example:
        // eigenvalues 4 and -0.5 give absolute values 4 and 0.5 and a ratio of 8.
        float minAbsEigenvalue = Float.MAX_VALUE;

        // 遍历所有计算出的特征值
        for (int i = 0; i < eig.getNumberOfEigenvalues(); i++) {
            // 获取第 i 个特征值 (它是一个复数，但对于对称矩阵，虚部总是0)
            float val = eig.getEigenvalue(i).getReal();
            float absVal = Math.abs(val);

            // 更新最大绝对特征值
            if (absVal > maxAbsEigenvalue) {
                maxAbsEigenvalue = absVal;
            }
            // 更新最小绝对特征值
            if (absVal < minAbsEigenvalue) {
                minAbsEigenvalue = absVal;
            }
        }

        // 4. 检查最小特征值是否为0，以避免除以零。
        // 数学上，这意味着矩阵是奇异的，其条件数为无穷大。
        if (minAbsEigenvalue == 0.0f) {
            return Float.POSITIVE_INFINITY;
        }

        // 5. 计算并返回P2条件数
        return maxAbsEigenvalue / minAbsEigenvalue;
    }

    /**
     * 使用迭代法估算一个对称半正定(SPSD)矩阵的2-范数条件数。
     * 该方法避免了完整的特征值分解。
     * 它通过幂迭代法找到最大特征值，通过逆迭代法找到最小特征值。
     *
     * @param A             一个 N x N 的对称半正定矩阵。
     * @param maxIterations 迭代的最大次数。
     * @param tolerance     判断收敛的容差。
     * @return A的条件数。如果矩阵被判定为奇异，则返回 {@code Float.POSITIVE_INFINITY}。
     */
    public static float conditionP2SpsdIterative(FMatrixRMaj A, int maxIterations, float tolerance) {
        // Power iteration and inverse iteration use the same two-buffer swap pattern. b_k carries
        // over from the first phase only as a buffer, since it is refilled with random values
        // before the second. Both phases stop on an absolute change below tolerance or after
        // maxIterations steps.
        int n = A.numRows;

        // --- 第 1 步: 使用幂迭代法估算最大特征值 λ_max ---
        // 初始化初始向量
        FMatrixRMaj b_k = new FMatrixRMaj(n, 1);
        for (int i = 0; i < n; i++) {
            b_k.set(i, 0, 1); // 使用全1向量作为初始猜测
        }
        // With b_k of unit length, dot(b_k, A·b_k) below is the Rayleigh quotient, the eigenvalue
        // estimate, without dividing by bᵀb.
        NormOps_FDRM.normalizeF(b_k);

        float lambda_max = 0;
        FMatrixRMaj Ab = new FMatrixRMaj(n, 1);

        for (int i = 0; i < maxIterations; i++) {
            // b_{k+1} = A * b_k
            CommonOps_FDRM.mult(A, b_k, Ab);

            // 计算新的特征值估计
            float new_lambda_max = CommonOps_FDRM.dot(b_k, Ab);

            // 归一化
            float norm = NormOps_FDRM.normF(Ab);
            if (norm > 0) {
                CommonOps_FDRM.scale(1.0f / norm, Ab);
            }

            // 交换 b_k 与 Ab
            FMatrixRMaj temp = b_k;
            b_k = Ab;
            Ab = temp;

            // The first comparison is against the starting value 0, so a first estimate whose
            // magnitude is below tolerance ends the loop at once.
            if (Math.abs(new_lambda_max - lambda_max) < tolerance) {
                lambda_max = new_lambda_max;
                break;
            }
            lambda_max = new_lambda_max;
        }

        // --- 第 2 步: 使用逆迭代法估算最小特征值 λ_min ---
        // 使用 Cholesky 分解来求解线性方程组 Ax = b
        LinearSolverDense<FMatrixRMaj> solver = LinearSolverFactory_FDRM.chol(n);

        // 设置矩阵A
        if (!solver.setA(A)) {
            // 如果在Cholesky分解时失败 (例如，矩阵不是正定的)，则认为矩阵是病态的
            return Float.POSITIVE_INFINITY;
        }

        // 初始化一个随机向量用于逆迭代
        Random rand = new Random();
        // The Random is unseeded, so the inverse-iteration start and the last digits of the
        // estimate can differ between runs on the same matrix.
        for (int i = 0; i < n; i++) {
            b_k.set(i, 0, rand.nextFloat());
        }
        NormOps_FDRM.normalizeF(b_k);

        float lambda_min = 0;
        FMatrixRMaj x = new FMatrixRMaj(n, 1); // 用于存储 A^{-1} * b_k 的结果

        for (int i = 0; i < maxIterations; i++) {
            // 求解线性方程组 A * x = b_k
            // 使用预分解好的solver
            solver.solve(b_k, x);

            // With b_k of unit length, x = A⁻¹·b_k and λ ≈ (x·b_k)/(x·x). Example: A = diag(2, 8)
            // and b_k = (1, 0) give x = (0.5, 0), x·b_k = 0.5, x·x = 0.25 and λ = 2.
            float dot_x_bk = CommonOps_FDRM.dot(x, b_k);
            float dot_x_x = CommonOps_FDRM.dot(x, x);

            // A near-zero projection is read as a singular matrix; with a non-negative tolerance,
            // lambda_min = 0 then fails the final check and yields infinity.
            if (Math.abs(dot_x_bk) < 1e-20) {
                lambda_min = 0; // 矩阵是奇异的
                break;
            }

            // x ≈ b_k / λ，因此 λ ≈ (x·b_k) / (x·x)
            float new_lambda_min = dot_x_bk / dot_x_x;

            // 归一化x，并将其作为下一轮的 b_k
            NormOps_FDRM.normalizeF(x);
            FMatrixRMaj temp = b_k;
            b_k = x;
            x = temp;

            if (Math.abs(new_lambda_min - lambda_min) < tolerance) {
                lambda_min = new_lambda_min;
                break;
            }
            lambda_min = new_lambda_min;
        }

        // The convergence tolerance doubles as the singularity threshold, so any lambda_min at or
        // below it reports infinity rather than a huge finite ratio.
        if (lambda_min <= tolerance) {
            return Float.POSITIVE_INFINITY;
        }

        return lambda_max / lambda_min;
    }


    /**
     * 使用Krylov子空间方法（Lanczos迭代）来估算对称半正定矩阵的最大和最小特征值，
     * 并由此得到条件数。
     *
     * @param A                  一个 N x N 的对称半正定矩阵。
     * @param lanczosIterations  Krylov子空间的迭代次数。值越大，结果越精确，但远小于N。
     * @return A的条件数。
     */
    public static float conditionP2SpsdLanczos(FMatrixRMaj A, int lanczosIterations) {
        // --- 第 1 步: 使用 Lanczos 迭代构建一个小的三对角矩阵 T ---
        // T 的特征值是 A 的特征值的近似
        LanczosSolver lanczos = new LanczosSolver();
        // decompose must run before getTridiagonalMatrix, which returns null otherwise. T is m x
        // m, or smaller if the recurrence stopped early.
        lanczos.decompose(A, lanczosIterations);
        FMatrixRMaj T = lanczos.getTridiagonalMatrix();

        // --- 第 2 步: 对这个小的三对角矩阵 T 进行完整的特征值分解 ---
        // 因为 T 很小 (例如 50x50)，计算速度会非常快
        EigenDecomposition_F32<FMatrixRMaj> eig = DecompositionFactory_FDRM.eig(T.numRows, true);
        if (!eig.decompose(T)) {
            return Float.NaN;
        }

        // --- 第 3 步: 从 T 的特征值中找到最大和最小值 ---
        float lambda_max = -Float.MAX_VALUE;
        float lambda_min = Float.MAX_VALUE;
        for (int i = 0; i < eig.getNumberOfEigenvalues(); i++) {
            float val = eig.getEigenvalue(i).getReal();
            // Values are compared with their signs, not absolute values, so a negative Ritz value
            // becomes lambda_min and the check below returns infinity.
            if (val > lambda_max) lambda_max = val;
            if (val < lambda_min) lambda_min = val;
        }

        if (lambda_min <= 0) { // 考虑到浮点误差，使用 <= 0
            return Float.POSITIVE_INFINITY;
        }

        return lambda_max / lambda_min;
    }


    public static void main(String[] args) {
        // --- 准备测试数据 ---
        Random rand = new Random(42); // 使用固定种子以保证结果可复现
        int n = 1000; // 使用一个稍大的矩阵来观察性能
        FMatrixRMaj A_spsd = RandomMatrices_FDRM.symmetricPosDef(n, rand);
        // Scaling row 10 and column 10 by 1e-3 keeps the matrix symmetric while shrinking its
        // diagonal entry by 1e-6. This pushes the smallest eigenvalue to at most that reduced
        // entry and makes the test matrix ill-conditioned.
        CommonOps_FDRM.scaleRow(1e-3f, A_spsd, 10);
        CommonOps_FDRM.scaleCol(1e-3f, A_spsd, 10);

        // --- 1. 测试直接特征值分解 ---
        long startTimeEig = System.nanoTime();
        EigenDecomposition_F32<FMatrixRMaj> eig = DecompositionFactory_FDRM.eig(n, true);
        eig.decompose(A_spsd);
        float maxEigVal = -1, minEigVal = Float.MAX_VALUE;
        for (int i = 0; i < eig.getNumberOfEigenvalues(); i++) {
            float val = eig.getEigenvalue(i).getReal();
            if (val > maxEigVal) maxEigVal = val;
            // Only non-negative eigenvalues count toward the minimum, so small negative values
            // from rounding are skipped.
            if (val >= 0 && val < minEigVal) minEigVal = val;
        }
        float condEig = maxEigVal / minEigVal;
        long endTimeEig = System.nanoTime();
        System.out.println("--- 对称矩阵优化方案 (直接特征值分解) ---");
        System.out.printf("条件数: %.6f\n", condEig);
        System.out.printf("耗时: %.4f ms\n\n", (endTimeEig - startTimeEig) / 1_000_000.0);


        // --- 2. 测试 Lanczos 方法 ---
        long startTimeIter = System.nanoTime();
        float condIter = conditionP2SpsdLanczos(A_spsd, 100);
        long endTimeIter = System.nanoTime();
        System.out.println("--- SPSD 移位幂迭代法 (鲁棒方案) ---");
        System.out.printf("条件数: %.6f\n", condIter);
        System.out.printf("耗时: %.4f ms\n\n", (endTimeIter - startTimeIter) / 1_000_000.0);

        // --- 3. 测试 NormOps_FDRM.conditionP2 ---
        long startTimeSymm = System.nanoTime();
        // The library's general-purpose condition number serves as the third reference value for
        // the same matrix.
        float condSymm = NormOps_FDRM.conditionP2(A_spsd);
        long endTimeSymm = System.nanoTime();
        System.out.println("--- 对称矩阵优化方案 (直接特征值分解) ---");
        System.out.printf("条件数: %.6f\n", condSymm);
        System.out.printf("耗时: %.4f ms\n\n", (endTimeSymm - startTimeSymm) / 1_000_000.0);
    }


    /**
     * 内部类或辅助类，实现 Lanczos 迭代算法
     */
    public static class LanczosSolver {
        /**
         * Holds the tridiagonal matrix from the most recent decompose call; it is null until
         * decompose runs and is replaced on each call.
         */
        private FMatrixRMaj T;

        /**
         * Runs m steps of the Lanczos three-term recurrence from a random unit vector. Each step
         * produces diagonal entry alpha[j] and, except the last, off-diagonal beta[j]. Three n x 1
         * buffers rotate so that only the current and previous basis vectors are kept. Every path
         * returns true.
         */
        public boolean decompose(FMatrixRMaj A, int m) {
            int n = A.numRows;
            float[] alpha = new float[m];
            // m must be at least 1; m = 0 makes beta's length -1, and the allocation throws
            // NegativeArraySizeException.
            float[] beta = new float[m - 1];

            FMatrixRMaj q_curr = new FMatrixRMaj(n, 1);
            FMatrixRMaj q_prev = new FMatrixRMaj(n, 1);
            FMatrixRMaj w = new FMatrixRMaj(n, 1);

            // 随机初始化第一个Lanczos向量 q_1
            Random rand = new Random();
            // Entries lie in [-0.5, 0.5) from an unseeded Random, so T differs slightly between
            // runs.
            for (int i = 0; i < n; i++) q_curr.set(i, 0, rand.nextFloat() - 0.5f);
            NormOps_FDRM.normalizeF(q_curr);

            float beta_prev = 0;

            for (int j = 0; j < m; j++) {
                // Step 1: w = A*q_curr - alpha_j*q_curr - beta_{j-1}*q_{j-1}
                CommonOps_FDRM.mult(A, q_curr, w);
                // alpha[j] = q_jᵀ·A·q_j is taken from w before any subtraction. Subtracting alpha
                // and then beta_{j-1}·q_{j-1} leaves w orthogonal to the two latest basis vectors
                // in exact arithmetic.
                alpha[j] = CommonOps_FDRM.dot(q_curr, w);
                CommonOps_FDRM.add(w, -alpha[j], q_curr, w);
                if (j > 0) {
                    CommonOps_FDRM.add(w, -beta_prev, q_prev, w);
                }

                // On the final step no beta is needed, since T has only m - 1 off-diagonal
                // entries, and the vectors are not rotated.
                if (j + 1 < m) {
                    beta[j] = NormOps_FDRM.normF(w);
                    if (beta[j] < 1e-12) { // 发现不变子空间
                        // Shrinking the local m makes T (j+1) x (j+1), dropping the alpha and beta
                        // slots that were never filled.
                        m = j + 1; // 提前停止
                        break;
                    }
                    beta_prev = beta[j];

                    // Step 2: q_{j+1} = w / beta_j
                    CommonOps_FDRM.scale(1.0f / beta_prev, w); // w变成新的q_{j+1}

                    // Step 3: Update vectors for next iteration
                    FMatrixRMaj temp = q_prev;
                    // After the rotation, q_prev is the old q_curr, q_curr is the normalized w,
                    // and the old q_prev buffer is reused as w, so no vector is allocated inside
                    // the loop.
                    q_prev = q_curr;
                    q_curr = w;
                    w = temp; // 将旧的q_prev空间复用为下一轮的w
                }
            }

            // 组装三对角矩阵 T
            T = new FMatrixRMaj(m, m);
            // T is symmetric tridiagonal: alpha sits on the diagonal and each beta[i] is mirrored
            // at (i, i+1) and (i+1, i).
            for (int i = 0; i < m; i++) {
                T.set(i, i, alpha[i]);
                if (i < m - 1) {
                    T.set(i, i + 1, beta[i]);
                    T.set(i + 1, i, beta[i]);
                }
            }
            return true;
        }

        public FMatrixRMaj getTridiagonalMatrix() {
            return T;
        }
    }

    public static DMatrixRMaj convertFtoD(FMatrixRMaj input) {
        // Copying stops at rows × cols, so any spare capacity in the source array is ignored. Both
        // types share the row-major layout, so index i maps to the same cell.
        int numElements = input.getNumElements();
        DMatrixRMaj output = new DMatrixRMaj(input.getNumRows(), input.getNumCols());

        float[] srcData = input.getData();
        double[] dstData = output.getData();

        for (int i = 0; i < numElements; i++) {
            // Widening float to double is exact, so the double matrix holds the same values.
            dstData[i] = srcData[i];
        }

        return output;
    }


    public static double[] solveLinearEquation(FMatrixRMaj A, FMatrixRMaj B, FMatrixRMaj C) throws Exception {
        double conditionNumber = 0;
        double a1 = 0;
        double a2 = 0;

        // conditionNumber stays 0, so this test is false and the result comes from solverD. C is
        // used only on the nnlmSolver route.
        if (conditionNumber > 100) {
            FMatrixRMaj[] x1 = nnlmSolver(A, B, C);
            a1 = CommonOps_FDRM.elementSum(x1[0]);
            a2 = CommonOps_FDRM.elementSum(x1[1]);
            return new double[]{a1 ,a2};
        } else {
            return solverD(A, B, C);
        }
    }
    /**
     * Solves in double precision by forming an inverse explicitly, then returns a1 = sum of all
     * entries of A⁻¹·B and a2 = sum of all entries of A⁻¹. Example: A = diag(2, 4) and B = (2, 4)ᵀ
     * give A⁻¹ = diag(0.5, 0.25) and A⁻¹·B = (1, 1)ᵀ, so a1 = 2 and a2 = 0.75.
     */
    static double[] solverD(FMatrixRMaj A, FMatrixRMaj B, FMatrixRMaj C) {
        DMatrixRMaj Ad = convertFtoD(A);
        DMatrixRMaj Bd = convertFtoD(B);
        DMatrixRMaj AInvers = Ad.createLike();
        double a1 = 0;
        double a2 = 0;
        DMatrixRMaj eChis1 = Bd.createLike();

        // invertSPD succeeds only when its Cholesky factorization does, which requires a symmetric
        // positive-definite A. Otherwise the pseudo-inverse branch handles singular or indefinite
        // input.
        if (CommonOps_DDRM.invertSPD(Ad, AInvers)) {
            CommonOps_DDRM.mult(AInvers, Bd, eChis1);
            a1 = CommonOps_DDRM.elementSum(eChis1);
            a2 = CommonOps_DDRM.elementSum(AInvers);
            // A negative a1 discards both double results. a1 and a2 are then recomputed in float
            // from the two nnlmSolver vectors, using the original float A, B and C.
            if (a1 < 0) {
                FMatrixRMaj[] x1 = nnlmSolver(A, B, C);
                a1 = CommonOps_FDRM.elementSum(x1[0]);
                a2 = CommonOps_FDRM.elementSum(x1[1]);
                return new double[]{a1 ,a2};
            }
            return new double[]{a1 ,a2};
        } else {
            // pinv fills AInvers with the pseudo-inverse, so a singular A still yields finite
            // sums; the same negative-a1 fallback follows.
            CommonOps_DDRM.pinv(Ad, AInvers);
            CommonOps_DDRM.mult(AInvers, Bd, eChis1);
            a1 = CommonOps_DDRM.elementSum(eChis1);
            a2 = CommonOps_DDRM.elementSum(AInvers);
            if (a1 < 0) {
                FMatrixRMaj[] x1 = nnlmSolver(A, B, C);
                a1 = CommonOps_FDRM.elementSum(x1[0]);
                a2 = CommonOps_FDRM.elementSum(x1[1]);
            }
            return new double[]{a1 ,a2};
        }
    }
    /**
     * Same steps as solverD carried out in float, so A and B are used without conversion and the
     * sums carry float rounding before widening to double.
     */
    static double[] solverF(FMatrixRMaj A, FMatrixRMaj B, FMatrixRMaj C) {
            FMatrixRMaj AInvers = A.createLike();
            FMatrixRMaj eChis1 = B.createLike();

            if (CommonOps_FDRM.invertSPD(A, AInvers)) {
                CommonOps_FDRM.mult(AInvers, B, eChis1);
                double a1 = CommonOps_FDRM.elementSum(eChis1);
                double a2 = CommonOps_FDRM.elementSum(AInvers);
                if (a1 < 0) {
                    FMatrixRMaj[] x1 = nnlmSolver(A, B, C);
                    a1 = CommonOps_FDRM.elementSum(x1[0]);
                    a2 = CommonOps_FDRM.elementSum(x1[1]);
                    return new double[]{a1,a2};
                }
                return new double[]{a1,a2};
            } else {
                CommonOps_FDRM.pinv(A, AInvers);
                CommonOps_FDRM.mult(AInvers, B, eChis1);
                double a1 = CommonOps_FDRM.elementSum(eChis1);
                double a2 = CommonOps_FDRM.elementSum(AInvers);
                if (a1 < 0) {
                    FMatrixRMaj[] x1 = nnlmSolver(A, B, C);
                    a1 = CommonOps_FDRM.elementSum(x1[0]);
                    a2 = CommonOps_FDRM.elementSum(x1[1]);
                }
                return new double[]{a1,a2};
            }
        }


    // 辅助方法：使用幂迭代法寻找实对称矩阵的最大特征值
    private static float powerIterationForMaxEigenvalue(FMatrixRMaj A, int maxIterations, float tolerance) {
        // Power iteration with Rayleigh-quotient estimates. The returned value is signed and
        // approaches the eigenvalue of largest magnitude, which for a positive semidefinite matrix
        // is the largest.
        int n = A.numRows;
        FMatrixRMaj b_k = new FMatrixRMaj(n, 1);

        // 初始化一个随机向量
        Random rand = new Random();
        for (int i = 0; i < n; i++) {
            // Start entries lie in [-0.5, 0.5) from an unseeded Random.
            b_k.set(i, 0, rand.nextFloat() - 0.5f);
        }
        NormOps_FDRM.normalizeF(b_k);

        float lambda_max = 0;
        FMatrixRMaj Ab = new FMatrixRMaj(n, 1);

        for (int i = 0; i < maxIterations; i++) {
            // b_{k+1} = A * b_k
            CommonOps_FDRM.mult(A, b_k, Ab);

            // 计算特征值估计 lambda = b_k^T * A * b_k = b_k^T * (A*b_k)
            float new_lambda_max = CommonOps_FDRM.dot(b_k, Ab);

            // 归一化向量
            float norm = NormOps_FDRM.normF(Ab);
            // A zero product means b_k lies in A's null space, so 0 is returned as the eigenvalue.
            if (norm > 0) {
                CommonOps_FDRM.scale(1.0f / norm, Ab);
            } else {
                // 结果是一个零向量，意味着特征值为0
                return 0;
            }

            // 用新计算的向量更新 b_k
            FMatrixRMaj temp = b_k;
            b_k = Ab;
            Ab = temp;

            // 检查收敛条件: 特征值不再显著变化
            if (Math.abs(new_lambda_max - lambda_max) / (Math.abs(lambda_max) + 1e-9f) < tolerance) {
                // The change is measured relative to the previous estimate. On the first pass
                // lambda_max is 0 and the denominator is 1e-9, so the loop continues unless the
                // estimate itself is tiny. Example: 10.0 then 10.001 gives 1e-4, which is below a
                // tolerance of 1e-3.
                return new_lambda_max;
            }
            lambda_max = new_lambda_max;
        }

        return lambda_max;
    }

    /**
     * 使用迭代算法计算对称半正定(SPSD)矩阵的2-范数条件数。
     * 该方法通过构造一个平移后的矩阵 B = λ_max * I - A 并查找B的最大特征值来计算λ_min。
     *
     * @param A               一个 N x N 的对称半正定矩阵。
     * @param maxIterations   幂迭代法的最大迭代次数。
     * @param tolerance       判断收敛的容差值。
     * @return A的条件数。如果矩阵被判定为奇异(λ_min≈0)，则返回 {@code Float.POSITIVE_INFINITY}。
     */
    public static float conditionP2SpsdIterative_Robust(FMatrixRMaj A, int maxIterations, float tolerance) {
        // --- 第 1 步: 找到最大特征值 λ_max ---
        // 直接使用幂迭代法
        float lambda_max = powerIterationForMaxEigenvalue(A, maxIterations, tolerance);

        // 如果最大特征值极小，说明矩阵接近零矩阵，其条件数可定义为1
        if (lambda_max < tolerance) {
            // Returning 1 treats a near-zero matrix as perfectly conditioned instead of dividing
            // by a tiny lambda_min.
            return 1.0f;
        }

        // --- 第 2 步: 构造一个特征值被反转的平移矩阵 B = λ_max * I - A ---
        // 1. 创建单位矩阵 I
        FMatrixRMaj B = new FMatrixRMaj(A.numRows, A.numCols);
        // B = lambda_max·I − A has eigenvalues lambda_max − λ_i, all non-negative when lambda_max
        // is the true maximum. Its largest eigenvalue is therefore lambda_max − λ_min, and power
        // iteration finds it.
        CommonOps_FDRM.setIdentity(B);

        // 2. 计算 B = λ_max * I
        CommonOps_FDRM.scale(lambda_max, B);

        // 3. 计算 B = λ_max * I - A
        CommonOps_FDRM.add(B, -1.0f, A, B);
        // B 的特征值是 A 的特征值的反向：λ'_i = λ_max - λ_i，且 λ'_max 对应 λ_min

        // --- 第 3 步: 在矩阵 B 中找到最大特征值 λ'_max ---
        // 对新的矩阵B再次使用幂迭代法
        float lambda_prime_max = powerIterationForMaxEigenvalue(B, maxIterations, tolerance);

        // --- 第 4 步: 计算 λ_min 并返回条件数 ---
        // 由于 λ'_max = λ_max - λ_min，我们可以反解出 λ_min
        float lambda_min = lambda_max - lambda_prime_max;

        // 若λ_min不为正，说明矩阵是奇异的，条件数为无穷大
        if (lambda_min <= 0) {
            return Float.POSITIVE_INFINITY;
        }

        // Example: eigenvalues 1, 5 and 10 give lambda_max = 10 and B's eigenvalues 9, 5 and 0.
        // That yields lambda_prime_max = 9, lambda_min = 1 and a ratio of 10.
        return lambda_max / lambda_min;
    }



    /**
     * 使用一个非常快速的、基于幂迭代的启发式方法，来估算对称半正定(SPSD)矩阵的条件数。
     * 该方法通过寻找最大特征值和谱宽的近似值，并以此计算出一个“近似条件数”。
     * <p>
     * 这个方法非常快，其时间复杂度约为 O(maxIter * N^2)，但结果仅是一个估计值，
     * 在某些情况下可能会有较大偏差。
     *
     * @param A        一个 N x N 的对称半正定矩阵。
     * @param maxIter  幂迭代法的迭代次数。
     * @return 矩阵A的近似条件数。
     */
    public static float conditionP2SpsdApprox(FMatrixRMaj A, int maxIter) {
        // Both passes go through powerIteration with its fixed seed, so repeated calls on the same
        // matrix return the same estimate.
        final int N = A.numRows;

        // --- 1. 使用标准的幂迭代法估算最大特征值 λ_max ---
        float lambda_max = powerIteration(A, N, maxIter, null, 0F);
        // A near-zero largest eigenvalue returns 0, whereas conditionP2SpsdIterative_Robust
        // returns 1 in that case.
        if (lambda_max <= 1e-6f) return 0F;

        // --- 2. 对 (λ_max * I - A) 做幂迭代估算谱宽 μ = λ_max - λ_min ---
        float spread = powerIteration(A, N, maxIter, null, lambda_max);

        // --- 3. 估算最小特征值并计算近似条件数 ---
        float lambda_min = lambda_max - spread;

        // The second pass uses lambda_max as the shift, so its norm estimate approaches lambda_max
        // − λ_min. A remainder at or below 1e-8 is treated as singular.
        if (lambda_min <= 1e-8f) {
            return Float.POSITIVE_INFINITY;
        }

        return lambda_max / lambda_min;
    }

    /**
     * 估算元素取值在 0 到 1 之间的对称半正定矩阵的近似条件数。
     * λ_max 取所有行和的最大值，谱宽 μ = λ_max - λ_min 通过对 (λ_max * I - A) 做幂迭代估算。
     *
     * @param A        一个 N x N 的对称半正定矩阵。
     * @param maxIter  估算谱宽时幂迭代的次数。
     * @return 矩阵A的近似条件数。
     */
    public static float conditionApproxFor0To1(FMatrixRMaj A, int maxIter) {
        // Uses the largest row sum as the shift. For entries in [0, 1], row sums equal absolute
        // row sums and bound every eigenvalue of a symmetric A from above. lambda_max·I − A
        // therefore stays positive semidefinite, with largest eigenvalue lambda_max − λ_min. The
        // result divides this upper bound by the recovered λ_min, so it can exceed the true
        // condition number.
        final int N = A.numRows;
        final int cols = A.numCols;

        // --- 1. 快速估算最大特征值 λ_max ---
        // 取所有行和的最大值
        float lambda_max = 0F;
        // Row r occupies data[r·cols] through data[r·cols + cols − 1] in row-major order.
        for (int r = 0; r < N; r++) {
            float rowSum = 0F;
            for (int i = r * cols; i < r * cols + cols; i++) {
                rowSum += A.data[i];
            }
            if (rowSum > lambda_max) {
                lambda_max = rowSum;
            }
        }
        // An all-zero or near-zero matrix returns 0, matching conditionP2SpsdApprox.
        if (lambda_max <= 1e-6f) return 0F;

        // --- 2. 快速估算谱宽 μ = λ_max - λ_min ---
        // 更新规则: b_new = (λ_max_estimate * I - A) * b_old

        FMatrixRMaj b = new FMatrixRMaj(N, 1);
        FMatrixRMaj b_next = new FMatrixRMaj(N, 1);
        // A fixed seed makes the estimate reproducible across calls.
        Random rand = new Random(42);
        for (int i = 0; i < N; i++) b.data[i] = rand.nextFloat();

        float mu = 0F; // 这将是谱宽的近似值

        for (int i = 0; i < maxIter; i++) {
            // 归一化 b
            float norm_b = NormOps_FDRM.normF(b);
            // A vector that has collapsed to zero stops the loop, keeping the last mu.
            if (norm_b < 1e-12f) break;
            CommonOps_FDRM.scale(1.0f / norm_b, b);

            // 计算 b_next = (λ_max * I - A) * b
            // 这个操作可以简化为 b_next = λ_max * b - A*b

            // a. A*b
            CommonOps_FDRM.mult(A, b, b_next);

            // b. b_next = λ_max * b - b_next
            for (int row = 0; row < N; row++) {
                // Computes (lambda_max·I − A)·b without building the shifted matrix, so no N x N
                // allocation is needed.
                b_next.data[row] = lambda_max * b.data[row] - b_next.data[row];
            }

            // c. 估算谱宽 μ 的新值, μ_new ≈ ||b_next||_2
            mu = NormOps_FDRM.normF(b_next);

            // d. 为下一轮迭代做准备 (b和b_next交换角色)
            FMatrixRMaj temp = b;
            b = b_next;
            b_next = temp;
        }

        // --- 3. 估算最小特征值并计算近似条件数 ---
        float lambda_min = lambda_max - mu;

        if (lambda_min <= 1e-8f) {
            return Float.POSITIVE_INFINITY;
        }

        // Example: A = [[1, 0.5], [0.5, 1]] has row sums 1.5, so lambda_max = 1.5. The shifted
        // matrix has eigenvalues 0 and 1, so mu tends to 1, lambda_min = 0.5 and the result is 3.
        return lambda_max / lambda_min;
    }

    // --- 快速幂迭代的辅助方法 ---
    private static float powerIteration(FMatrixRMaj A, int N, int maxIter, Random rand, float shift) {
        // Normalizes b, applies A or shift·I − A, and takes the norm of the product as the
        // eigenvalue estimate. It therefore returns a non-negative magnitude rather than a signed
        // Rayleigh quotient; maxIter = 0 returns 0.
        FMatrixRMaj b = new FMatrixRMaj(N, 1);
        FMatrixRMaj b_next = new FMatrixRMaj(N, 1);
        // Passing null selects a new Random seeded with 42, making results repeatable.
        Random r = (rand == null) ? new Random(42) : rand;

        for (int i = 0; i < N; i++) b.data[i] = r.nextFloat();
        float eigenvalue = 0;

        for (int i = 0; i < maxIter; i++) {
            float norm = NormOps_FDRM.normF(b);
            // A collapsed vector ends the loop and keeps the previous estimate.
            if (norm < 1e-12f) break;
            CommonOps_FDRM.scale(1.0f / norm, b);

            // A shift of exactly 0 selects the plain product. Since 0·b − A·b has the same norm as
            // A·b, both branches would agree there anyway.
            if (shift == 0) { // 寻找最大特征值
                CommonOps_FDRM.mult(A, b, b_next);
            } else { // 寻找谱宽 (最大特征值的偏移量)
                CommonOps_FDRM.mult(A, b, b_next);
                for (int j = 0; j < N; j++) b_next.data[j] = shift * b.data[j] - b_next.data[j];
            }

            // For unit b, ‖M·b‖ tends to the largest absolute eigenvalue of M as b aligns with the
            // matching eigenvector.
            eigenvalue = NormOps_FDRM.normF(b_next);

            // 交换向量，避免内存拷贝
            FMatrixRMaj temp = b;
            b = b_next;
            b_next = temp;
        }
        return eigenvalue;
    }


    /**
     * 使用一个极速的、基于Gershgorin圆定理的直接公式来估算矩阵的条件数。
     * 该方法完全不需要迭代，速度极快，但可能提供一个比较粗略的估计。
     *
     * @param A 一个 N x N 的对称半正定矩阵。
     * @return A的条件数的启发式估算值。
     */
    public static float conditionHeuristicFast(FMatrixRMaj A) {
        // One pass over the rows gives the largest row sum as the top estimate and the smallest
        // diagonal-minus-off-diagonal value as the bottom estimate, with no iteration or extra
        // storage.
        final int rows = A.numRows;
        final int cols = A.numCols;

        float est_lambda_max = 0F;
        float est_lambda_min = Float.MAX_VALUE;

        // 遍历矩阵的每一行，进行单次线性扫描
        for (int r = 0; r < rows; r++) {
            float rowSum = 0F;
            float diagVal = 0F;

            // 计算当前行的和以及对角线元素的值
            for (int i = r * cols; i < r * cols + cols; i++) {
                float val = A.data[i];
                rowSum += val;
                // i equals r·cols + r exactly at the diagonal cell of row r.
                if (i == r * cols + r) {
                    diagVal = val;
                }
            }

            // 1. 最大特征值的估算: 取所有行和的最大值
            if (rowSum > est_lambda_max) {
                est_lambda_max = rowSum;
            }

            // 2. 最小特征值的估算: 取所有“对角线减去其他行和”的最小值
            // 这是Gershgorin Disc Theorem的一个变体
            float offDiagSum = rowSum - diagVal;
            // Off-diagonal entries are summed with their signs, so this matches the Gershgorin
            // lower bound diag − Σ|a_ij| only when they are non-negative.
            float gershgorinLower = diagVal - offDiagSum;
            if (gershgorinLower < est_lambda_min) {
                est_lambda_min = gershgorinLower;
            }
        }

        // est_lambda_min 可能为0或负，此时无法给出有限的估计，视为无穷大
        if (est_lambda_min <= 0.0F) {
            // A single row whose lower value is non-positive makes the whole estimate infinite.
            return Float.POSITIVE_INFINITY;
        }

        // Example: [[4, 1], [1, 3]] gives row sums 5 and 4 and lower values 3 and 2, so the
        // estimate is 5 / 2 = 2.5.
        return est_lambda_max / est_lambda_min;
    }

    /**
     * 计算二次规划问题的目标函数值: f(x) = 0.5 * x^T * H * x - Atb^T * x
     *
     * @param H   Hessian矩阵
     * @param Atb 线性项向量
     * @param x   待评估的解向量
     * @return 目标函数的值
     */
    public static double calculateObjective(FMatrixRMaj H, FMatrixRMaj Atb, FMatrixRMaj x) {
        // 1. 计算 H*x
        FMatrixRMaj tmp = new FMatrixRMaj(x.numRows, 1);
        // H·x goes into a fresh vector with x's row count, so H must be square and match x.
        // Example: H = [[2]], Atb = [1] and x = [1] give 0.5·2 − 1 = 0.
        CommonOps_FDRM.mult(H, x, tmp);

        // 2. 计算 x^T * (H*x)
        double xHx = CommonOps_FDRM.dot(x, tmp);

        // 3. 计算 Atb^T * x
        double xAtb = CommonOps_FDRM.dot(x, Atb);

        // 4. 得到最终值
        return 0.5 * xHx - xAtb;
    }

    // 通过 A 的逆矩阵求解 A * X = B
    public static FMatrixRMaj solveLinearEquation(FMatrixRMaj A, FMatrixRMaj B) {
        // Tries the Cholesky-based SPD inverse first and falls back to the pseudo-inverse, then
        // multiplies by B. B may hold several right-hand columns, and the result has B's shape.
        FMatrixRMaj AInvers = A.createLike();
        if (!CommonOps_FDRM.invertSPD(A, AInvers)) {
            CommonOps_FDRM.pinv(A, AInvers);
        }
        FMatrixRMaj eChis1 = B.createLike();
        CommonOps_FDRM.mult(AInvers, B, eChis1);
        return eChis1;
    }

}
