/*
 * Fits a piecewise regression by Gibbs sampling with one Metropolis step: y is a constant A when x
 * is below a breakpoint c and the line k*x + b from c on, plus z times a covariate Z and Gaussian
 * noise. mcmcEstimation picks a start from the sorted data, then each iteration draws sigma2, A,
 * (b, k), z and c in that order, each given the latest values of the others. It returns the
 * post-burn-in means. main simulates data with known parameters and prints the estimates next to
 * them. All random draws share one static generator.
 */
package edu.ixlaza.pmglab.stat;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.stat.StatUtils;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.factory.DecompositionFactory_DDRM;
import org.ejml.interfaces.decomposition.CholeskyDecomposition_F64;
import org.ejml.simple.SimpleMatrix;

public class MCMCEstimationContinuous {

    /**
     * The one generator behind every draw, including the static normal below; the default
     * constructor seeds it itself, so results differ from run to run.
     */
    private final static MersenneTwister random = new MersenneTwister();
    private final static NormalDistribution normal = new NormalDistribution(random, 0, 1);

    // 主函数，用于测试
    public static void main(String[] args) {
        // 包含的真实参数
        double h2 = 0.01;
        double c_true = 0.1;
        double A_true = 1.0;
        double k_true = 1.0;
        double b_true = 2.0;
        double z_true = 0.0;

        // 生成数据
        int populationSize = 1000000;
        int sampleSize = 2000;
        double[] X = new double[populationSize];
        double[] Z = new double[populationSize];
        double[] Y = new double[populationSize];
        for (int i = 0; i < populationSize; i++) {
            X[i] = random.nextDouble();
            Z[i] = normal.sample();
            Y[i] = (X[i] < c_true) ? A_true : (k_true * X[i] + b_true);
        }
        // varX is the variance of the noiseless piecewise signal; Z has not been added yet, so the
        // next step can isolate the Z share.
        double varX = StatUtils.variance(Y);
        for (int i = 0; i < populationSize; i++) {
            Y[i] += Z[i] * z_true;
        }
        double varZ = StatUtils.variance(Y) - varX;
        // Chosen so that varX / (varX + varZ + varE) equals h2. With h2 = 0.01 this gives varE =
        // 99*varX - varZ, so the signal is 1% of total variance.
        double varE = (varX * (1 - h2) - h2 * varZ) / h2;

        double[] X1 = new double[sampleSize];
        double[] Z1 = new double[sampleSize];
        double[] Y1 = new double[sampleSize];
        // The sample is drawn fresh from the same model rather than taken from the population
        // arrays; only its noise uses varE.
        for (int i = 0; i < sampleSize; i++) {
            X1[i] = random.nextDouble();
            Z1[i] = normal.sample();
            double epsilon = normal.sample() * Math.sqrt(varE);
            Y1[i] = (X1[i] < c_true) ? A_true : (k_true * X1[i] + b_true);
            Y1[i] = Y1[i] + Z1[i] * z_true + epsilon;
        }

        // 执行MCMC估计
        long startTime = System.nanoTime();
        MCMCEstimationContinuous mcmc = new MCMCEstimationContinuous();
        // With 50000 iterations and a burn-in of 10000, each estimate is the mean of the last
        // 40000 draws.
        double[] estimates = mcmc.mcmcEstimation(X1, Y1, Z1, 50000, 10000);
        long endTime = System.nanoTime();
        double duration = (endTime - startTime) / 1e9;
        System.out.println("Runtime: " + duration + " seconds");

        // 输出结果
        System.out.println("Estimated c_true: " + estimates[0] + " True value: " + c_true);
        System.out.println("Estimated A_true: " + estimates[1] + " True value: " + A_true);
        System.out.println("Estimated k_true: " + estimates[2] + " True value: " + k_true);
        System.out.println("Estimated b_true: " + estimates[3] + " True value: " + b_true);
        System.out.println("Estimated z_true: " + estimates[4] + " True value: " + z_true);
    }

    /**
     * MCMC主函数，后验估计
     *
     * @param X1     X
     * @param Y1     Y
     * @param Z1     Z
     * @param n_iter 迭代更新次数
     * @param burn_in burn_in
     * @return 参数估计值
     */
    public double[] mcmcEstimation(double[] X1, double[] Y1, double[] Z1, int n_iter, int burn_in)  {
        // At least two samples are needed: with one, diff_Y is empty and the max below throws;
        // with none, the array size is negative.
        int n = Y1.length;

        // 根据X1的值从小到大排序，并相应地排序Y1
        Integer[] sortedIdx = IntStream.range(0, n).boxed().sorted(Comparator.comparingDouble(index -> X1[index])).toArray(Integer[]::new);
        double[] X1_sorted = Arrays.stream(sortedIdx).mapToDouble(index -> X1[index]).toArray();
        double[] Y1_sorted = Arrays.stream(sortedIdx).mapToDouble(index -> Y1[index]).toArray();

        // 利用形状特征寻找断点的近似位置，选择相邻点Y1值的变化/X1值的变化的绝对值最大的位置作为断点的初始值
        double[] diff_Y = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            // Tied X1 values give a zero denominator, so the slope becomes infinite or NaN; an
            // infinite one wins the max below.
            diff_Y[i] = (Y1_sorted[i + 1] - Y1_sorted[i]) / (X1_sorted[i + 1] - X1_sorted[i]);
        }
        // 找到diff_Y中绝对值最大的下标
        int maxIdx = IntStream.range(0, diff_Y.length)
                .boxed()
                .max(Comparator.comparingDouble(index -> Math.abs(diff_Y[index])))
                .get();
        // The breakpoint starts at the left point of the steepest adjacent pair.
        double c_init = X1_sorted[maxIdx];
        // Clamps the start into [0.05, 0.9]; for example, a c_init of 0.97 becomes 0.9 and 0.01
        // becomes 0.05.
        double c = Math.max(Math.min(c_init, 0.9), 0.05);

        // 按照断点处于初始值时设置各项参数的初始值
        double finalC = c;
        // For each y, this finds the first sorted index whose Y1 equals y and tests X1 at that
        // index's position in sortedIdx against finalC. The matching Y1 values are averaged, and
        // an empty selection gives 0.0.
        double A = Arrays.stream(Y1).filter(y -> X1[Arrays.asList(sortedIdx).indexOf(Arrays.stream(sortedIdx).filter(index -> Y1[index] == y).findFirst().get())] < finalC).average().orElse(0.0);
        double k = 0.0;
        double finalC1 = c;
        // k starts at 0, so b starts as a flat level, the mirror of A on the other side of c.
        double b = Arrays.stream(Y1).filter(y -> X1[Arrays.asList(sortedIdx).indexOf(Arrays.stream(sortedIdx).filter(index -> Y1[index] == y).findFirst().get())] >= finalC1).average().orElse(0.0);
        double z = 0.0;
        // This value is never read: the loop draws sigma2 before any step uses it.
        double sigma2 = StatUtils.variance(Y1);

        // 存储马尔可夫链
        double[] c_chain = new double[n_iter];
        double[] A_chain = new double[n_iter];
        double[] k_chain = new double[n_iter];
        double[] b_chain = new double[n_iter];
        double[] z_chain = new double[n_iter];
        double[] sigma2_chain = new double[n_iter];

        // 参数的先验
        double mu_A = 0.0;
        // Every regression prior is N(0, 100); sigma2 has an inverse-gamma(2, 1) prior through
        // a_sigma and b_sigma.
        double sigma_A2 = 100.0;
        double mu_k = 0.0;
        double sigma_k2 = 100.0;
        double mu_b = 0.0;
        double sigma_b2 = 100.0;
        double mu_z = 0.0;
        double sigma_z2 = 100.0;
        double a_sigma = 2.0;
        double b_sigma = 1.0;

        // c的sd尺度
        double c_sd_proposal = 0.005;
        // Counts accepted c moves since the last adaptation check.
        int accept_count = 0;

        // 吉布斯采样主步骤
        for (int i = 0; i < n_iter; i++) {
            // 给定c,A,k,b,z，采样sigma2
            double[] mu_current = new double[n];
            // Mean under the current parameters; a point exactly at c falls on the linear side,
            // the same rule calcLikelihood uses.
            for (int j = 0; j < n; j++) {
                mu_current[j] = ((X1[j] < c) ? A : (k * X1[j] + b)) + z * Z1[j];
            }

            double[] resid = new double[n];
            for (int j = 0; j < n; j++) {
                resid[j] = Y1[j] - mu_current[j];
            }
            double sum_resid2 = Arrays.stream(resid).map(r -> r * r).sum();
            // The Gamma draw has shape a + n/2 and scale 1/(b + SSR/2), so its reciprocal is an
            // inverse-gamma draw; with n = 2000 the shape is 1002.
            GammaDistribution gamma = new GammaDistribution(random, a_sigma + n / 2.0, 1.0 / (b_sigma + sum_resid2 / 2.0));
            sigma2 = 1.0 / gamma.sample();

            // 给定c,b,k,z,sigma2，采样A
            boolean[] idx_A = new boolean[n];
            int n_A = 0;
            for (int j = 0; j < n; j++) {
                idx_A[j] = X1[j] < c;
                if (idx_A[j]) n_A++;
            }

            if (n_A > 0) {
                double[] Y_adj = new double[n_A];
                int idx = 0;
                for (int j = 0; j < n; j++) {
                    if (idx_A[j]) Y_adj[idx++] = Y1[j] - z * Z1[j];
                }
                // This is the conjugate normal update for A from the points left of c, with Z's
                // part taken out. For example, n_A = 200 and sigma2 = 1 give a precision of
                // 200.01, so the mean is almost the plain average of Y_adj.
                double prec = n_A / sigma2 + 1.0 / sigma_A2;
                double mean_A = (StatUtils.sum(Y_adj) / sigma2 + mu_A / sigma_A2) / prec;
                A = normal.sample() * Math.sqrt(1.0 / prec) + mean_A;
            } else {
                // With no points below c, A is drawn from its prior.
                A = normal.sample() * Math.sqrt(sigma_A2) + mu_A;
            }

            // 给定A,c,z,sigma2，采样(k,b)
            boolean[] idx_kb = new boolean[n];
            int n_kb = 0;
            for (int j = 0; j < n; j++) {
                idx_kb[j] = X1[j] >= c;
                if (idx_kb[j]) n_kb++;
            }

            // At least two points are required to fit both an intercept and a slope; otherwise
            // both are drawn from their priors.
            if (n_kb > 1) {
                double[] Y_adj = new double[n_kb];
                double[][] X_mat = new double[n_kb][2];
                int idx = 0;
                for (int j = 0; j < n; j++) {
                    if (idx_kb[j]) {
                        Y_adj[idx] = Y1[j] - z * Z1[j];
                        X_mat[idx][0] = 1;
                        X_mat[idx][1] = X1[j];
                        idx++;
                    }
                }
                SimpleMatrix X = new SimpleMatrix(X_mat);
                // The diagonal order (b, then k) matches the design columns: intercept first, then
                // x.
                SimpleMatrix Sigma_prior_inv = SimpleMatrix.diag(1 / sigma_b2, 1 / sigma_k2);
                SimpleMatrix mu_prior = new SimpleMatrix(2, 1, false, mu_b, mu_k);
                SimpleMatrix XtX = X.transpose().mult(X).scale(1 / sigma2);
                SimpleMatrix V_inv = XtX.plus(Sigma_prior_inv);
                SimpleMatrix V = V_inv.invert();
                // The posterior mean is V (X'y/sigma2 + Sigma0^-1 mu0), with V = (X'X/sigma2 +
                // Sigma0^-1)^-1.
                SimpleMatrix  mean_kb = V.mult((X.transpose().scale(1 / sigma2)).mult(new SimpleMatrix(n_kb, 1, false, Y_adj)).plus(Sigma_prior_inv.mult(mu_prior)));
                double[] kb = multivariateNormalSample(mean_kb.getDDRM().getData(), V);
                // The draw comes back in column order, so index 0 is the intercept b and index 1
                // is the slope k.
                b = kb[0];
                k = kb[1];
            } else {
                b = normal.sample() * Math.sqrt(sigma_b2) + mu_b;
                k = normal.sample() * Math.sqrt(sigma_k2) + mu_k;
            }

            // 给定A,k,b,c,sigma并采样z
            double[] mu_adj = new double[n];
            for (int j = 0; j < n; j++) {
                mu_adj[j] = (X1[j] < c) ? A : (k * X1[j] + b);
            }

            double[] Y_adj = new double[n];
            for (int j = 0; j < n; j++) {
                Y_adj[j] = Y1[j] - mu_adj[j];
            }
            double sum_Z2 = Arrays.stream(Z1).map(z1 -> z1 * z1).sum();
            // This is the conjugate normal update for z on all points after removing the piecewise
            // mean; the precision is sum(Z^2)/sigma2 + 1/100.
            double prec_z = sum_Z2 / sigma2 + 1.0 / sigma_z2;
            double sum_YZ = 0.0;
            for (int j = 0; j < n; j++)
                sum_YZ += (Y_adj[j] * Z1[j]);
            double mean_z = (sum_YZ / sigma2 + mu_z / sigma_z2) / prec_z;
            z = normal.sample() * Math.sqrt(1.0 / prec_z) + mean_z;

            // 给定A,k,b,z,sigma2采样c
            double c_current = c;
            // The proposal is symmetric, so the acceptance ratio needs no proposal correction.
            double c_new = normal.sample() * c_sd_proposal + c_current;

            // A proposal outside (0, 1) is rejected outright, and c keeps its value for this
            // iteration.
            if (c_new > 0 && c_new < 1) {
                // 计算接受概率
                double loglik_current = calcLikelihood(Y1, X1, Z1, c_current, A, k, b, z, sigma2);
                double loglik_new = calcLikelihood(Y1, X1, Z1, c_new, A, k, b, z, sigma2);
                // The uniform prior on (0, 1) is equal for both values inside the interval and
                // cancels out of the ratio.
                double log_alpha = loglik_new - loglik_current; // 忽略均匀分布相关项

                if (Math.log(random.nextDouble()) < log_alpha) {
                    c = c_new;
                    // Acceptances are counted only up to burn_in, since adaptation stops there.
                    if (i <= burn_in) {
                        accept_count++;
                    }
                }
            }
            // 存储当前参数
            c_chain[i] = c;
            A_chain[i] = A;
            k_chain[i] = k;
            b_chain[i] = b;
            z_chain[i] = z;
            sigma2_chain[i] = sigma2;

            // burn-in期间每100次迭代根据接受率调整c的提议sd
            if (i % 100 == 0 && i <= burn_in) {
                double accept_rate = accept_count / 100.0;
                if (accept_rate < 0.2) {
                    c_sd_proposal *= 0.9;
                }
                if (accept_rate > 0.4) {
                    c_sd_proposal *= 1.1;
                }
                accept_count = 0;
            }
        }

        // 计算后验均值(burn-in 后)
        int start = burn_in;
        double c_est = Arrays.stream(c_chain, start, n_iter).average().orElse(0.0);
        double A_est = Arrays.stream(A_chain, start, n_iter).average().orElse(0.0);
        double k_est = Arrays.stream(k_chain, start, n_iter).average().orElse(0.0);
        double b_est = Arrays.stream(b_chain, start, n_iter).average().orElse(0.0);
        double z_est = Arrays.stream(z_chain, start, n_iter).average().orElse(0.0);

        // Only five values are returned; sigma2_chain is filled but not included.
        return new double[]{c_est, A_est, k_est, b_est, z_est};
    }

    // 计算对数似然函数
    private double calcLikelihood(double[] Y1, double[] X1, double[] Z1, double c, double A, double k, double b, double z, double sigma2) {
        // Sums the per-point log densities, so the Metropolis step can take a difference instead
        // of a ratio.
        double sumLogLik = 0.0;
        for (int i = 0; i < Y1.length; i++) {
            double mu = ((X1[i] < c) ? A : (k * X1[i] + b)) + z * Z1[i];
            sumLogLik += normalDensity(Y1[i], mu, Math.sqrt(sigma2));
        }
        return sumLogLik;
    }

    // 正态分布的对数密度
    private double normalDensity(double x, double mean, double sd) {
        // Returns the log of the normal density: -0.5*log(2*pi*sd^2) - 0.5*((x-mean)/sd)^2.
        return -0.5 * Math.log(2 * Math.PI * sd * sd) - 0.5 * Math.pow((x - mean) / sd, 2);
    }

    /**
     * 多元正态分布采样
     *
     * @param mean 均数
     * @param cov  协方差矩阵
     * @return 对应采样点
     */
    private double[] multivariateNormalSample(double[] mean, SimpleMatrix cov) {
        // Draws x = L*u + mean, where u is standard normal and L is the lower Cholesky factor of
        // cov, so that x has covariance L*L' = cov.
        int dim = mean.length;
        double[] normalSamples = new double[dim];
        for (int i = 0; i < dim; i++) {
            normalSamples[i] = normal.sample();
        }

        // Cholesky decomposition
        CholeskyDecomposition_F64<DMatrixRMaj> cholesky = DecompositionFactory_DDRM.chol(dim, true);
        // Fails when cov is not positive definite; the standard normal draws above have already
        // been consumed.
        if (!cholesky.decompose(cov.getDDRM())) {
            throw new RuntimeException("Cholesky decomposition failed");
        }
        SimpleMatrix L = new SimpleMatrix(cholesky.getT(null));
        SimpleMatrix result = L.mult(new SimpleMatrix(dim, 1, false, normalSamples)).plus(new SimpleMatrix(dim, 1, false, mean));
        return result.getDDRM().getData();
    }
}
