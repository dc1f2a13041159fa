/*
 * Simulates spatial count matrices, with rows as locations and columns as genes. For each gene it
 * draws a latent Gaussian field, adds alpha times a sum of Gaussian bumps centred on that gene's
 * hotspots, exponentiates the result and draws zero-inflated gamma-Poisson counts. generateData
 * builds a dense kernel over all locations and factors it once with Cholesky, then shares the
 * factor L across genes. generateDataWithFFT instead draws the field from FastGpSampler on an
 * nx×ny grid. Both draw one seed per gene in order before the genes run in parallel, and each task
 * writes only column g of counts.
 */
package edu.ixlaza.pmglab.simulation;

import edu.ixlaza.pmglab.stat.FastGpSampler;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;

public class SpatialTranscriptomicsSimulator {

    // 1. 计算协方差矩阵 K (Gaussian Kernel with Jitter)
    public double[][] computeCovarianceMatrix(List<int[]> locations, double sigma2, double l) {
        // Only the upper triangle is computed and then mirrored. For example, two points at
        // distance 5 with l=5 get sigma2*exp(-25/50), which is about 0.607*sigma2.
        int n = locations.size();
        double[][] K = new double[n][n];

        // Jitter (抖动): 在对角线上加极小的数 (如 1e-6) 以防止 Cholesky 分解时的数值不稳定性。
        // 确保协方差矩阵是正定 (positive-definite) 的，从而保证 Cholesky 分解能够成功执行。
        double jitter = 1e-6;

        for (int i = 0; i < n; i++) {
            for (int j = i; j < n; j++) {
                double dx = locations.get(i)[0] - locations.get(j)[0];
                double dy = locations.get(i)[1] - locations.get(j)[1];
                double dist2 = dx * dx + dy * dy;

                // Gaussian Kernel 公式: sigma^2 * exp(-d^2 / (2 * l^2))
                double cov = sigma2 * Math.exp(-dist2 / (2.0 * l * l));
                K[i][j] = cov;

                // The diagonal is written once here, so skipping the mirror for i == j avoids a
                // redundant write.
                if (i != j) {
                    K[j][i] = cov;
                }
            }
            // 每当计算完第 i 行，立刻在对角线上加上 jitter。
            K[i][i] += jitter;
        }
        return K;
    }

    // 2. 采样 ZINB 分布 (Gamma-Poisson 混合)
    public int sampleZINB(double w, double r, double mu, RandomGenerator random) {

        // The zero-inflation draw always consumes one value from random, and with probability w it
        // returns a structural zero. Otherwise a gamma with shape r and scale mu/r (mean mu,
        // variance mu²/r) feeds a Poisson, which gives a negative binomial with mean mu. For
        // example, mu=2 and r=5 give a scale of 0.4.
        if (random.nextDouble() < w) {
            return 0;
        }
        // Math.exp(eta) underflows to 0.0 for very negative eta, and the gamma needs a positive
        // scale, so such means yield 0.
        if (mu <= 0) {
            return 0;
        }

        GammaDistribution gamma = new GammaDistribution(random, r, mu / r);
        double lambda = gamma.sample();

        // The last two arguments are the convergence tolerance and iteration cap passed to the
        // library's Poisson.
        PoissonDistribution poisson = new PoissonDistribution(random, lambda, 1e-12, 10000000);
        return poisson.sample();
    }

    // 3. 计算均值向量 (混合高斯核)
    public double[] computeMeanVector(List<int[]> locations, List<int[]> hotspots, double l) {
        // Each hotspot adds an unnormalised bump that equals 1 at its own centre, so overlapping
        // hotspots can push a value above 1. For example, a point 3 units away with l=5 gets
        // exp(-9/50), about 0.835. An empty hotspot list yields all zeros.
        int n = locations.size();
        double[] meanVec = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = 0;
            for (int[] h : hotspots) {
                double dx = locations.get(i)[0] - h[0];
                double dy = locations.get(i)[1] - h[1];
                double dist2 = dx * dx + dy * dy;
                sum += Math.exp(-dist2 / (2.0 * l * l));
            }
            meanVec[i] = sum;
        }
        return meanVec;
    }

    // 4. MVN 采样 (GP + 均值偏移)
    // 直接使用预分解的 L 矩阵 (包含 sigma2)
    public double[] sampleMVNFromL(RealMatrix L, double[] mu, RandomGenerator random) {
        // Because L·Lᵀ = K, L·Z with standard-normal Z has covariance K. The mu array must have at
        // least n entries.
        int n = L.getRowDimension();

        // 生成随机向量 Z
        double[] Z = new double[n];
        for (int i = 0; i < n; i++) {
            Z[i] = random.nextGaussian();
        }
        RealVector ZVector = new ArrayRealVector(Z);

        // GP = L * Z (L 已经包含了 sqrt(sigma2))
        RealVector GPVector = L.operate(ZVector);
        double[] GP = GPVector.toArray();

        // 加上均值偏移
        for (int i = 0; i < n; i++) {
            GP[i] += mu[i];
        }

        return GP;
    }

    // MVN 采样：每次调用都对 K 做 Cholesky 分解
    public double[] sampleMVN(double[][] K, RandomGenerator random) {
        // Factors K on every call, at O(n³) cost. The library throws if K is not symmetric
        // positive-definite within its tolerances.
        int n = K.length;
        RealMatrix KMatrix = new Array2DRowRealMatrix(K);

        CholeskyDecomposition chol = new CholeskyDecomposition(KMatrix);
        RealMatrix L = chol.getL();

        double[] Z = new double[n];
        for (int i = 0; i < n; i++) {
            Z[i] = random.nextGaussian();
        }
        RealVector ZVector = new ArrayRealVector(Z);

        return L.operate(ZVector).toArray();
    }

    // MVN 采样 (零均值)，直接使用预分解的 L 矩阵
    public double[] sampleMVNFromL(RealMatrix L, RandomGenerator random) {
        // Zero-mean variant that generateData uses. The hotspot term is added later, on the
        // log-mean scale.
        int n = L.getRowDimension();

        double[] Z = new double[n];
        for (int i = 0; i < n; i++) {
            Z[i] = random.nextGaussian();
        }
        RealVector ZVector = new ArrayRealVector(Z);

        return L.operate(ZVector).toArray();
    }

    // 5. 采样函数
    // 直接采用预分解 Cholesky 直接一次性生成整个data
    public int[][] generateData(List<int[]> locations, int numGenes, double r, double l, double sigma2, double alpha, double baseBeta0, double spatialSparsity, List<List<int[]>> hotspotsPerGene, RandomGenerator masterRandom) {
        int n = locations.size();
        int[][] counts = new int[n][numGenes];

        // *** 优化点: 预计算并分解协方差矩阵 ***

        // 1. 计算 K (已包含 Jitter)
        double[][] K = computeCovarianceMatrix(locations, sigma2, l);

        // 2. 对 K 进行一次性 Cholesky 分解 (这是一个 O(n^3) 操作)
        RealMatrix KMatrix = new Array2DRowRealMatrix(K);
        // This single factorisation is shared by all parallel gene tasks, which only read L.
        CholeskyDecomposition chol = new CholeskyDecomposition(KMatrix);
        RealMatrix L = chol.getL(); // L 是下三角矩阵

        // 主随机数生成器不是线程安全的，先顺序生成每个基因的种子
        long[] seeds = new long[numGenes];
        // Seeds are drawn sequentially in gene order, so a given masterRandom state yields the
        // same per-gene streams however the threads are scheduled.
        for (int g = 0; g < numGenes; g++) {
            seeds[g] = masterRandom.nextLong();
        }

        // 使用并行流遍历基因
        /**
         * 使用 parallel() 后，JVM 会自动将 0 到 numGenes - 1 之间的值分发给不同的 CPU核心进行计算。*/
        IntStream.range(0, numGenes).parallel().forEach(g -> {

            // Each gene gets its own generator, so no RandomGenerator is shared between threads.
            RandomGenerator threadRandom = new MersenneTwister(seeds[g]);

            // 随机参数生成
            double beta0 = baseBeta0 + threadRandom.nextGaussian() * 0.5;
            // beta0 above is the gene's intercept, baseBeta0 plus normal noise with standard
            // deviation 0.5. The zero-inflation probability w is the same for every gene.
            double w = spatialSparsity;

            // 从预生成的数组中获取结构定义
            List<int[]> hotspotsG = null;
            // A null list, or a gene index past its end, leaves the gene without hotspots, so muG
            // stays all zeros.
            if (hotspotsPerGene != null && g < hotspotsPerGene.size()) {
                hotspotsG = hotspotsPerGene.get(g);
            }

            // 计算均值向量
            double[] muG = new double[n];
            if (hotspotsG != null && !hotspotsG.isEmpty()) {
                muG = computeMeanVector(locations, hotspotsG, l);
            }

            // *** 优化点: 直接从预计算的 L 矩阵采样 ***
            double[] GP = sampleMVNFromL(L, threadRandom);

            for (int i = 0; i < n; i++) {
                // For example, beta0=-0.5, GP=0, alpha=2.5 and muG=1 give eta=2.0 and a mean of e²
                // ≈ 7.39.
                double eta = beta0 + GP[i] + alpha * muG[i];
                double mean = Math.exp(eta);

                counts[i][g] = sampleZINB(w, r, mean, threadRandom);
            }
        });

        return counts;
    }

    /**
     * GP[i] and muG[i] are combined by index, so locations must have at least nx*ny entries and
     * list the grid cells in the same order as the sampler's output.
     */
    public int[][] generateDataWithFFT(
            int nx, int ny,
            List<int[]> locations, // 用于计算热点均值向量
            int numGenes,
            double r, double l, double sigma2,
            double alpha, double baseBeta0, double spatialSparsity,
            List<List<int[]>> hotspotsPerGene,
            RandomGenerator masterRandom
    ) {

        int n_total = nx * ny;
        int[][] counts = new int[n_total][numGenes];

        // One sampler is built before the parallel loop, and every gene task calls it with its own
        // generator.
        FastGpSampler sampler = new FastGpSampler(nx, ny, sigma2, l);

        // 主随机数生成器不是线程安全的，先顺序生成每个基因的种子
        long[] seeds = new long[numGenes];
        for (int g = 0; g < numGenes; g++) {
            seeds[g] = masterRandom.nextLong();
        }

        // 使用并行流遍历基因
        IntStream.range(0, numGenes).parallel().forEach(g -> {

            RandomGenerator threadRandom = new MersenneTwister(seeds[g]);

            // 随机参数生成
            double beta0 = baseBeta0 + threadRandom.nextGaussian() * 0.5;
            double w = spatialSparsity;

            List<int[]> hotspotsG = null;
            if (hotspotsPerGene != null && g < hotspotsPerGene.size()) {
                hotspotsG = hotspotsPerGene.get(g);
            }

            // 计算均值向量 (mu_g) - 依然需要 locations
            double[] muG = new double[n_total];
            if (hotspotsG != null && !hotspotsG.isEmpty()) {
                muG = computeMeanVector(locations, hotspotsG, l);
            }

            // *** FFT 核心优化点 ***
            // 复杂度 O(N log N)
            // 注意：这里不再传 L 矩阵，而是直接传随机流
            double[] GP = sampler.sample(threadRandom);

            // Rows run over all nx*ny grid cells rather than over locations.size().
            for (int i = 0; i < n_total; i++) {
                // 逻辑必须与 generateData 保持完全一致
                double eta = beta0 + GP[i] + alpha * muG[i];
                double mean = Math.exp(eta);

                counts[i][g] = sampleZINB(w, r, mean, threadRandom);
            }
        });

        return counts;
    }

    public static void main(String[] args) {
        int nx = 100;
        int ny = nx;
        int numGenes = 1;
        double baseBeta0 = -0.5;
        double alpha = 2.5;
        double l = 5.0;
        double sigma2 = 0.5;
        double r = 5.0;
        // 主随机数生成器
        RandomGenerator random = new MersenneTwister(System.currentTimeMillis());

        // 创建结构化分布
        // 基因 0: 1 个热点 (Hotspot)
        List<int[]> hotspotsForGene = new ArrayList<>();
        // Gene 0 gets a single hotspot at grid coordinate (10, 10).
        hotspotsForGene.add(new int[]{10, 10}); // 在左上区域

        // 组合成 Gene-Specific 结构列表
        List<List<int[]>> hotspotsPerGene = new ArrayList<>();
        hotspotsPerGene.add(hotspotsForGene); // 基因 0 的结构

        List<int[]> locations = new ArrayList<>();

        // i is the outer index, so location (i, j) sits at row i*ny + j of counts.
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                locations.add(new int[]{i, j});
            }
        }

        System.out.println("开始模拟单个基因的表达数据...");

        // 创建模拟器实例
        SpatialTranscriptomicsSimulator simulator = new SpatialTranscriptomicsSimulator();

        // 调用生成器 (只生成 1 个基因)
        int[][] counts = null;

        // Counts are summed over simuTime independent runs so that per-cell means can be written
        // out.
        int simuTime = 10000;
        double[][] countSum = new double[nx][ny];
        for (int i = 0; i < countSum.length; i++)
            Arrays.fill(countSum[i], 0);

        // Only the simulation loop is timed, and the result is printed in seconds.
        long start = System.nanoTime();
        for (int i = 0; i < simuTime; i++) {
            counts = simulator.generateDataWithFFT(
                    nx, ny,
                    locations,
                    numGenes,
                    r, l, sigma2,
                    alpha, baseBeta0, 0.8,
                    hotspotsPerGene,
                    random
            );

            // Row k*nx + t matches the i*ny + j layout only because ny was set equal to nx.
            for (int k = 0; k < nx; k++)
                for (int t = 0; t < ny; t++)
                    countSum[k][t] += counts[k * nx + t][0];
        }
        System.out.println((System.nanoTime() - start) / 1000000000.0);

        // 保存到文件 (制表符分隔)
        String outputFileName = "hotspot_test_output.csv";
        System.out.println("正在将结果保存到 " + outputFileName + " ...");

        // Writes a header of "col" followed by the column indices, then one row per k with the
        // tab-separated mean count per cell.
        try (PrintWriter writer = new PrintWriter(outputFileName)) {

            // 1. 写入表头 (Header): col 以及各列索引
            writer.print("col");
            for (int k = 0; k < nx; k++)
                writer.print("\t" + k);
            writer.print("\n");

            // 2. 写入数据内容
            for (int k = 0; k < nx; k++) {
                writer.print(k);
                // 写入该位置的平均计数值
                for (int t = 0; t < ny; t++)
                writer.print("\t" + countSum[k][t] / simuTime);

                writer.print("\n");
            }

        } catch (FileNotFoundException e) {
            System.err.println("错误：无法写入文件 " + outputFileName);
            e.printStackTrace();
        }

        System.out.println("文件保存成功！");
        System.out.println("现在您可以使用Python, R, 或 Excel 打开 " + outputFileName + " 来绘制热力图。");
    }
}
