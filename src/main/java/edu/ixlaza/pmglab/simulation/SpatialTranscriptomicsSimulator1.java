/*
 * Simulates spatial counts on real-valued coordinates with an anisotropic RBF kernel, then checks
 * the output statistically. generateData computes K once, but sampleMVN refactors it for every
 * gene. Each gene draws an intercept and a zero-inflation probability, uses its hotspot surface
 * directly as the field's mean, and draws ZINB counts through a Pascal distribution.
 * performStatisticalChecks averages lag correlations along each grid axis over genes and compares
 * them with the kernel's value, then correlates each hotspot gene's counts with its hotspot
 * surface. Everything is static and single-threaded, with one generator passed through.
 */
package edu.ixlaza.pmglab.simulation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.PascalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;

public class SpatialTranscriptomicsSimulator1 {

    // 1. 计算协方差矩阵 K (Anisotropic RBF Kernel)
    public static double[][] computeCovarianceMatrix(List<double[]> locations, double sigma2, double l_x, double l_y) {
        // The full n×n matrix is computed without jitter, so the diagonal is exactly sigma2. For
        // example, dx=2, dy=0 and l_x=2 give sigma2*exp(-4/8), about 0.607*sigma2.
        int n = locations.size();
        double[][] K = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double dx = locations.get(i)[0] - locations.get(j)[0];
                double dy = locations.get(i)[1] - locations.get(j)[1];
			    //根据GP协方差矩阵的公式定义得
                double dist2_x = (dx * dx) / (2 * l_x * l_x);
                double dist2_y = (dy * dy) / (2 * l_y * l_y);
                K[i][j] = sigma2 * Math.exp(-(dist2_x + dist2_y));
            }
        }
        return K;
    }

    // 2. 采样多元正态分布 (GP + 手动均值偏移)
    public static double[] sampleMVN(double[][] K, double[] mu, RandomGenerator random) {
        // The Cholesky factorisation is redone on every call, so generateData pays O(n³) per gene.
        int n = K.length;
        RealMatrix KMatrix = new Array2DRowRealMatrix(K);
        // 对K进行Cholesky分解: K = L * L^T
        CholeskyDecomposition chol = new CholeskyDecomposition(KMatrix);
        RealMatrix L = chol.getL(); // 获得Cholesky分解下三角矩阵

        double[] Z = new double[n];
        // 生成标准正态随机向量 Z
        for (int i = 0; i < n; i++) {
            Z[i] = random.nextGaussian();
        }
        RealVector ZVector = new ArrayRealVector(Z);
        RealVector GPVector = L.operate(ZVector);
        double[] GP = GPVector.toArray();

        // 加上均值偏移
        for (int i = 0; i < n; i++) {
            GP[i] += mu[i];
        }

        return GP;
    }
    /**
     * Zero-Inflated Negative Binomial distribution随机发生器
     * @param w zero-inflation probability
     * @param r 负二项分布中的成功次数 (dispersion)
     * @param mu mean parameter (count mean without zero-inflation)
     * @param random 用于决定是否零膨胀的随机数生成器
     */
    public static int sampleZINB(double w, double r, double mu, RandomGenerator random) {
        // With probability w this returns zero. Otherwise p = r/(r+mu) gives a negative binomial
        // with mean r(1-p)/p = mu. For example, r=10 and mu=2 give p ≈ 0.833, whose mean is 2.
        double u = random.nextDouble();

        if (u < w) {
            return 0;
        } else {
            // 负二项分布的成功概率
            double p = r / (r + mu);

            // The cast truncates r, so a dispersion of 10.7 behaves as 10, and the mean then
            // differs slightly from mu.
            PascalDistribution nb = new PascalDistribution((int) r, p);

            return nb.sample();
        }
    }

    // 3. 计算均值向量 (混合高斯核)
    public static double[] computeMeanVector(List<double[]> locations, List<double[]> hotspots, double l_x, double l_y) {
        // Same bump sum as computeMg, except that an empty hotspot list gives zeros rather than
        // null.
        int n = locations.size();
        double[] meanVec = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = 0;
            for (double[] h : hotspots) {
                double dx = locations.get(i)[0] - h[0];
                double dy = locations.get(i)[1] - h[1];
                double dist2_x = (dx * dx) / (2 * l_x * l_x);
                double dist2_y = (dy * dy) / (2 * l_y * l_y);
                sum += Math.exp(-(dist2_x + dist2_y));
            }
            meanVec[i] = sum; // 各向异性，无归一化
        }
        return meanVec;
    }

    /**
     * hotspotsPerGene is read with get(g) for every gene, so it needs an entry, possibly empty,
     * for each of the numGenes genes.
     */
    public static int[][] generateData(List<double[]> locations, int numGenes, double r, double spreadX, double spreadY, double sigma2, List<List<double[]>> hotspotsPerGene, RandomGenerator random) {
        int n = locations.size();
        int[][] counts = new int[n][numGenes];

        // Compute K once for simplicity (assuming shared spatial random effects)
        double[][] K = computeCovarianceMatrix(locations, sigma2, spreadX, spreadY);

        for (int g = 0; g < numGenes; g++) {
            // Per-gene intercept and zero-inflation prob
            double beta0 = random.nextGaussian(); // Random intercept
            // beta0 is drawn from a standard normal, and w is uniform in [0, 0.5).
            double w = random.nextDouble() * 0.5; // Zero-inflation prob in [0, 0.5]

            // Mean vector from this gene's hotspots; zero vector if there are none
            List<double[]> hotspotsG = hotspotsPerGene.get(g);
            double[] muG = new double[n];
            if (!hotspotsG.isEmpty()) {
                muG = computeMeanVector(locations, hotspotsG, spreadX, spreadY);
            }

            // Sample GP (Gaussian Process) by sampleMVN(K,mu)
            double[] GP = sampleMVN(K, muG, random);

            // Turn the latent values into counts
            for (int i = 0; i < n; i++) {
                // GP already contains muG as its mean, so the hotspot surface enters eta with
                // weight 1.
                double eta = beta0 + GP[i];
                double mean = Math.exp(eta);
                counts[i][g] = sampleZINB(w, r, mean, random);
            }
        }

        return counts;
    }

    // Helper: Pair class for ranking
    static class Pair {
        /**
         * Keeps the original position next to each value, so ranks can be written back after
         * sorting.
         */
        double value;
        int index;

        Pair(double v, int idx) {
            value = v;
            index = idx;
        }
    }

    // Compute ranks with ties
    public static double[] getRanks(List<Double> values) {
        // Sorts by value and walks blocks of equal values, giving each block the mean of its
        // 1-based positions. For example, [3, 1, 3] sorts to positions 1, 2, 3; the tie at
        // positions 2 and 3 gives (1+1+3)/2 = 2.5, so the ranks are [2.5, 1, 2.5].
        int n = values.size();
        List<Pair> pairs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            pairs.add(new Pair(values.get(i), i));
        }
        // Sort the pairs by value
        pairs.sort((a, b) -> Double.compare(a.value, b.value));

        double[] ranks = new double[n];
        int pos = 0;
        while (pos < n) {
            int start = pos;
            double v = pairs.get(pos).value;
            // Find the end of tie block
            while (pos < n && pairs.get(pos).value == v) {
                pos++;
            }
            int end = pos;
            double avgRank = (start + 1 + end) / 2.0; // 1-based average rank
            for (int k = start; k < end; k++) {
                int idx = pairs.get(k).index;
                ranks[idx] = avgRank;
            }
        }
        return ranks;
    }

    // Compute Pearson correlation coefficient
    public static double pearsonCorrelation(double[] X, double[] Y) {
        // Uses single-pass sums to compute the centred cross-products. For example, X=[1,2,3] and
        // Y=[2,4,6] give SXX=2, SYY=8, SXY=4, so r = 4/√16 = 1.
        int n = X.length;
        if (n != Y.length || n < 2) {
            return Double.NaN;
        }
        double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0, sumY2 = 0;
        for (int i = 0; i < n; i++) {
            double x = X[i];
            double y = Y[i];
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumX2 += x * x;
            sumY2 += y * y;
        }
        double meanX = sumX / n;
        double meanY = sumY / n;
        double SXX = sumX2 - sumX * sumX / n;
        double SYY = sumY2 - sumY * sumY / n;
        double SXY = sumXY - sumX * sumY / n;
        // A constant input returns 0 rather than NaN, so a gene with uniform counts pulls the
        // averages below toward zero.
        if (SXX == 0 || SYY == 0) {
            return 0.0; // Avoid division by zero
        }
        return SXY / Math.sqrt(SXX * SYY);
    }

    // Compute Spearman correlation coefficient
    public static double spearmanCorrelation(List<Double> X, List<Double> Y) {
        // Spearman is computed as Pearson on average ranks, so ties are handled by getRanks.
        if (X.size() != Y.size()) {
            return Double.NaN;
        }
        double[] ranksX = getRanks(new ArrayList<>(X));
        double[] ranksY = getRanks(new ArrayList<>(Y));
        return pearsonCorrelation(ranksX, ranksY);
    }

    // Helper to convert List<Double> to double[]
    public static double[] listToDoubleArray(List<Double> list) {
        return list.stream().mapToDouble(Double::doubleValue).toArray();
    }

    // Compute average Pearson correlation across genes for spatial association along x
    public static double computeCx(int dx, int[][] counts, int gridSize) {
        // Assumes row i*gridSize + j holds cell (i, j) and pairs each cell with the cell dx steps
        // further along i. For example, gridSize=10 and dx=1 give 90 pairs. The result is the mean
        // over all count columns. A dx of gridSize or more yields no pairs, so Pearson returns NaN
        // and so does the mean.
        int M = counts[0].length;
        double sumCorr = 0;
        for (int g = 0; g < M; g++) {
            List<Double> A = new ArrayList<>();
            List<Double> B = new ArrayList<>();
            for (int i = 0; i <= gridSize - 1 - dx; i++) {
                for (int j = 0; j < gridSize; j++) {
                    int idx1 = i * gridSize + j;
                    int idx2 = (i + dx) * gridSize + j;
                    A.add((double) counts[idx1][g]);
                    B.add((double) counts[idx2][g]);
                }
            }
            double[] aArr = listToDoubleArray(A);
            double[] bArr = listToDoubleArray(B);
            double corr = pearsonCorrelation(aArr, bArr);
            sumCorr += corr;
        }
        return sumCorr / M;
    }

    // Same as computeCx, along y
    public static double computeCy(int dy, int[][] counts, int gridSize) {
        // Mirrors computeCx but shifts along j, giving gridSize*(gridSize-dy) pairs per gene.
        int M = counts[0].length;
        double sumCorr = 0;
        for (int g = 0; g < M; g++) {
            List<Double> A = new ArrayList<>();
            List<Double> B = new ArrayList<>();
            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j <= gridSize - 1 - dy; j++) {
                    int idx1 = i * gridSize + j;
                    int idx2 = i * gridSize + (j + dy);
                    A.add((double) counts[idx1][g]);
                    B.add((double) counts[idx2][g]);
                }
            }
            double[] aArr = listToDoubleArray(A);
            double[] bArr = listToDoubleArray(B);
            double corr = pearsonCorrelation(aArr, bArr);
            sumCorr += corr;
        }
        return sumCorr / M;
    }

    // Compute M_g(x) at all sampled locations for gene g
    public static double[] computeMg(int g, List<List<double[]>> hotspotsPerGene, List<double[]> locations, double spreadX, double spreadY) {
        // Returns null for a gene without hotspots, so callers must check emptiness first.
        List<double[]> hotspotsG = hotspotsPerGene.get(g);
        if (hotspotsG.isEmpty()) {
            return null;
        }
        int N = locations.size();
        double[] Mg = new double[N];
        for (int k = 0; k < N; k++) {
            double[] loc = locations.get(k);
            double x_k = loc[0];
            double y_k = loc[1];
            double sum = 0;
            for (double[] h : hotspotsG) {
                double h_x = h[0];
                double h_y = h[1];
                double dx = x_k - h_x;
                double dy = y_k - h_y;
                double dist2_x = (dx * dx) / (2 * spreadX * spreadX);
                double dist2_y = (dy * dy) / (2 * spreadY * spreadY);
                sum += Math.exp(-(dist2_x + dist2_y));
            }
            Mg[k] = sum;
        }
        return Mg;
    }

    /**
     * The lag-i check is compared against spreadX because location[0] is the first grid index.
     */
    public static void performStatisticalChecks(int[][] counts, List<double[]> locations, List<List<double[]>> hotspotsPerGene, double spreadX, double spreadY, int gridSize) {
        int maxLag = 5;
        System.out.println("Anisotropic Spatial Correlation Check:");
        for (int dx = 1; dx <= maxLag; dx++) {
            double Cx = computeCx(dx, counts, gridSize);
            // The expected value is the kernel's correlation alone and ignores sigma2 and the
            // count noise. For example, dx=2 with spreadX=2 gives exp(-0.5) ≈ 0.607.
            double expectedCx = Math.exp(-(dx * dx) / (2 * spreadX * spreadX)); // Approximate expected value from the kernel
            System.out.printf("For dx=%d, C_x=%.4f, expected=%.4f%n", dx, Cx, expectedCx);
        }
        for (int dy = 1; dy <= maxLag; dy++) {
            double Cy = computeCy(dy, counts, gridSize);
            double expectedCy = Math.exp(-(dy * dy) / (2 * spreadY * spreadY));
            System.out.printf("For dy=%d, C_y=%.4f, expected=%.4f%n", dy, Cy, expectedCy);
        }
        // Check hotspot effect for genes with hotspots
        System.out.println("\nHotspot Effect Check:");
        int M = counts[0].length;
        double sumCorrHotspot = 0;
        int countHotspot = 0;
        for (int g = 0; g < M; g++) {
            // Only genes with hotspots reach computeMg here, so Mg is never null.
            if (!hotspotsPerGene.get(g).isEmpty()) {
                double[] Mg = computeMg(g, hotspotsPerGene, locations, spreadX, spreadY);
                int N = locations.size();
                double[] expression_g = new double[N];
                for (int k = 0; k < N; k++) {
                    expression_g[k] = counts[k][g];
                }
                // Compute Spearman correlation between expression_g and Mg
                List<Double> exprList = Arrays.stream(expression_g).boxed().collect(Collectors.toList());
                List<Double> MgList = Arrays.stream(Mg).boxed().collect(Collectors.toList());
                double corr = spearmanCorrelation(exprList, MgList);
                System.out.printf("For gene %d, Spearman correlation with M_g: %.4f%n", g, corr);
                sumCorrHotspot += corr;
                countHotspot++;
            }
        }
        // The average is printed only when at least one gene has hotspots, which avoids dividing
        // by zero.
        if (countHotspot > 0) {
            double avgCorrHotspot = sumCorrHotspot / countHotspot;
            System.out.printf("Average Spearman correlation with M_g for genes with hotspots: %.4f%n", avgCorrHotspot);
        }
    }

    public static void main(String[] args) {
        // Locations are added with i outer and j inner, giving the i*10 + j row order that
        // computeCx and computeCy expect for gridSize 10.
        List<double[]> locations = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                locations.add(new double[]{i, j});

            }
        }

        // Simulation parameters
        int numGenes = 1000;
        double r = 10.0; // Dispersion
        double spreadX = 2.0; // Anisotropic spread in x
        double spreadY = 1.0; // Anisotropic spread in y
        double sigma2 = 1.0; // Variance

        RandomGenerator random = new MersenneTwister(42); // Fixed seed for reproducibility

        // Hotspots per gene
        List<List<double[]>> hotspotsPerGene = new ArrayList<>();
        for (int g = 0; g < numGenes; g++) {
            hotspotsPerGene.add(new ArrayList<>());
        }
        // Gene 0 gets two hotspots and gene 2 gets one. All other genes have none, so only those
        // two appear in the hotspot check.
        hotspotsPerGene.get(0).add(new double[]{2, 2});
        hotspotsPerGene.get(0).add(new double[]{7, 7});
        hotspotsPerGene.get(2).add(new double[]{5, 5});

        // Generate data
        int[][] counts = generateData(locations, numGenes, r, spreadX, spreadY, sigma2, hotspotsPerGene, random);

        // Perform statistical checks
        performStatisticalChecks(counts, locations, hotspotsPerGene, spreadX, spreadY, 10);
    }
}
