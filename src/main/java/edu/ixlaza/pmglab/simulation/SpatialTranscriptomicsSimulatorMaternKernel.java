/*
 * Simulates count grids for many genes on a W by H grid of spots and sums them. Each gene's mean
 * is a constant baseline plus hotspot amplitudes spread by a truncated Matérn correlation kernel,
 * and each spot then gets either a dropout zero or a Poisson draw. The constructor builds 64
 * Gauss-Legendre nodes first, because the Bessel-function integral behind non-closed-form kernels
 * needs them, and then caches one sparse kernel patch per (ell, nu) candidate pair.
 * accumulateGenesToSum splits genes into contiguous blocks, one per thread, and gives each block
 * its own Mersenne Twister. Each block sums its counts locally and then adds them into the
 * caller's array under a lock on that array. main runs a demo and writes per-spot means to a TSV
 * file.
 */
package edu.ixlaza.pmglab.simulation;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;

/**
 * Single-gene kernel:
 *  - For given ell and nu, build kernel patch dynamically:
 *      compute rMax such that K_nu(rMax) < kernelCutoff (we search over radii 1..max(W,H))
 *      then include all offsets within rMax with K > kernelCutoff.
 *  - Patch build uses Gauss-Legendre for K_nu when needed.
 *  - Parallelizes gene range across threads, each thread accumulates sums locally and merges.
 */
public class SpatialTranscriptomicsSimulatorMaternKernel {
    private final int W, H;
    private final double baseline;
    private final double dropoutProb;
    private final double[] ellCands;
    private final double[] nuCands;
    private final int threads;
    private final long masterSeed;
    private final double kernelCutoff; // threshold to include kernel entries (censor)
    /**
     * Shared by all worker threads and keyed by key(ell, nu); generateSingleGeneExpression adds
     * entries for pairs that were not precomputed.
     */
    private final ConcurrentMap<String, KernelPatch> kernelCache = new ConcurrentHashMap<>();
    /**
     * Nodes on [-1,1] in ascending order with matching weights; besselK_GL64 maps them onto its
     * integration interval.
     */
    private final double[] glX, glW;

    /**
     * Parallel arrays: entry k adds val[k] at offset (dx[k], dy[k]) from a hotspot, and only
     * offsets whose kernel value exceeds the cutoff are stored, so the patch is roughly a disc
     * inside the square of half-width radius.
     */
    static class KernelPatch {
        final int radius; // square radius; patch full size = 2*radius+1
        final int[] dx, dy;
        final float[] val;
        KernelPatch(int radius, int[] dx, int[] dy, float[] val) {
            this.radius = radius; this.dx = dx; this.dy = dy; this.val = val;
        }
    }

    public SpatialTranscriptomicsSimulatorMaternKernel(int W,int H,double baseline,double dropoutProb,
                                                       double[] ellCands,double[] nuCands,int threads,long masterSeed, double kernelCutoff) {
        if (W < 1 || H < 1) throw new IllegalArgumentException("W,H must be >=1");
        this.W = W; this.H = H; this.baseline = baseline; this.dropoutProb = dropoutProb;
        // Sorted copies, so later changes to the caller's arrays do not affect the candidates;
        // draws in accumulateGenesToSum index these arrays, which must be non-empty when per-gene
        // lists are not supplied.
        this.ellCands = Arrays.copyOf(ellCands, ellCands.length); Arrays.sort(this.ellCands);
        this.nuCands = Arrays.copyOf(nuCands, nuCands.length); Arrays.sort(this.nuCands);
        this.threads = Math.max(1, threads);
        this.masterSeed = masterSeed;
        this.kernelCutoff = kernelCutoff;
        int nGL = 64;
        // Must run before the patch precomputation, since maternRadial_GL falls back to the
        // integral over glX and glW for nu other than 0.5, 1.5 or 2.5.
        double[][] gl = computeGaussLegendre(nGL);
        this.glX = gl[0]; this.glW = gl[1];
        // Precompute patches for all candidate combos
        precomputeAllPatchesAndReport();
    }

    /**
     * Rounds to six decimals with a dot separator, e.g. ell 1.5, nu 2.5 gives
     * "e1.500000_n2.500000"; values that differ only past the sixth decimal share one patch.
     */
    private String key(double ell, double nu) { return String.format(Locale.ROOT, "e%.6f_n%.6f", ell, nu); }

    private void precomputeAllPatchesAndReport() {
        for (double ell : ellCands) for (double nu : nuCands) {
            String k = key(ell, nu);
            KernelPatch p = buildPatchDynamicRadius(ell, nu, kernelCutoff);
            kernelCache.put(k, p);
        }
    }

    // Build patch by searching for rMax such that K_nu(rMax) < cutoff; then include all pts with K>cutoff inside rMax
    private KernelPatch buildPatchDynamicRadius(double ell, double nu, double cutoff) {
        // The radius becomes the first integer distance whose kernel value falls below the cutoff,
        // or max(W,H) if none does. Example: ell 1.5, nu 2.5, cutoff 1e-3 gives K(7) ≈ 1.40e-3 and
        // K(8) ≈ 3.99e-4, so radius 8.
        int maxPossible = Math.max(W, H);
        // search r from 1..maxPossible until we find r where K(r) < cutoff (for nu <=1 the decay may be slow)
        int radius = 1;
        for (int r = 1; r <= maxPossible; r++) {
            double kv = maternRadial_GL(r, ell, nu);
            if (kv < cutoff) { radius = r; break; } // once kernel below cutoff at distance r, we take neighbors up to r
            radius = r;
        }
        // collect offsets with K > cutoff (within radius)
        radius = Math.max(1, Math.min(radius, maxPossible));
        List<Integer> dxs = new ArrayList<>();
        List<Integer> dys = new ArrayList<>();
        List<Float> vals = new ArrayList<>();
        // Scans the whole (2r+1) by (2r+1) square at Euclidean distance, and the strict cutoff
        // test keeps the centre whenever cutoff < 1 because the kernel is 1 at distance 0.
        for (int dy = -radius; dy <= radius; dy++) for (int dx = -radius; dx <= radius; dx++) {
            double dist = Math.hypot(dx, dy);
            double kv = maternRadial_GL(dist, ell, nu);
            if (kv <= cutoff) continue;
            dxs.add(dx); dys.add(dy); vals.add((float) kv);
        }
        // Unboxes into primitive arrays so the per-hotspot loop avoids boxed access.
        int n = dxs.size();
        int[] dxA = new int[n], dyA = new int[n];
        float[] vA = new float[n];
        for (int i = 0; i < n; i++) { dxA[i] = dxs.get(i); dyA[i] = dys.get(i); vA[i] = vals.get(i); }
        return new KernelPatch(radius, dxA, dyA, vA);
    }

    // Matern correlation at distance r: closed forms for nu = 0.5, 1.5, 2.5, otherwise fallback to besselK_GL64
    private double maternRadial_GL(double r, double ell, double nu) {
        // Returns correlation 1 at zero distance; for ell 1.5 and nu 0.5, distance 1 gives
        // exp(-0.667) ≈ 0.513.
        if (r <= 0.0) return 1.0;
        double z = Math.sqrt(2.0 * nu) * r / ell;
        if (Math.abs(nu - 0.5) < 1e-12) return Math.exp(-z);
        // For nu 1.5 and 2.5, a equals z, since sqrt(2·1.5) = sqrt(3) and sqrt(2·2.5) = sqrt(5).
        if (Math.abs(nu - 1.5) < 1e-12) { double a = Math.sqrt(3.0) * r / ell; return (1.0 + a) * Math.exp(-a); }
        if (Math.abs(nu - 2.5) < 1e-12) { double a = Math.sqrt(5.0) * r / ell; double rr = r / ell; return (1.0 + a + 5.0 * rr * rr / 3.0) * Math.exp(-a); }
        // General case is 2^(1-nu)/Γ(nu) · z^nu · K_nu(z); a NaN or negative result becomes 0,
        // which drops that offset from the patch.
        double K = besselK_GL64(nu, z);
        double pref = Math.pow(2.0, 1.0 - nu) / gammaLanczos(nu);
        double val = pref * Math.pow(z, nu) * K;
        if (Double.isNaN(val) || val < 0) return 0.0;
        return val;
    }

    // K_nu via integral with adaptive upper limit T so the maximum integrand exponent is controlled
    private double besselK_GL64(double nu, double z) {
        // Uses K_nu(z) = ∫₀^∞ exp(-z cosh t) cosh(nu t) dt, cut off at T. Non-positive z returns
        // infinity, z below 1e-12 uses the small-argument form ½Γ(nu)(z/2)^-nu, and z above 80
        // uses the large-argument form sqrt(π/2z)·e^-z.
        if (z <= 0.0) return Double.POSITIVE_INFINITY;
        if (z < 1e-12) return 0.5 * gammaLanczos(nu) * Math.pow(z / 2.0, -nu);
        if (z > 80.0) return Math.sqrt(Math.PI / (2.0 * z)) * Math.exp(-z);

        // desired maximum exponent absolute value: E_max = ln(1/tol)
        double tol = 1e-14;
        // Chooses T so that z·cosh(T) ≈ ln(1e14) ≈ 32.24, which makes the integrand near e^-32 at
        // the upper limit. For z = 0.001, target ≈ 32236 and T ≈ 11.07; for z = 1, T ≈ 4.17, which
        // is raised to 7.
        double target = Math.log(1.0 / tol) / Math.max(z, 1e-300);
        // solve cosh(T) = target => T = ln(target + sqrt(target^2 - 1))
        double T;
        // target ≤ 1 happens once z ≥ about 32.24, where the integrand is already tiny well before
        // t = 7.
        if (target <= 1.0) T = 7.0; // fallback reasonably large
        else {
            T = Math.log(target + Math.sqrt(target * target - 1.0));
            // safety clamp
            T = Math.max(T, 7.0);
        }
        double halfT = T / 2.0;
        double mid = T / 2.0;
        double sum = 0.0;
        for (int i = 0; i < glX.length; i++) {
            double u = glX[i];
            double t = mid + halfT * u;
            double cosh_t = coshSafe(t);
            double e = -z * cosh_t;
            // exp below about -700 underflows to near zero, so these nodes are skipped rather than
            // computed.
            if (e < -700.0) continue; // underflow -> skip
            double f = Math.exp(e) * coshSafe(nu * t);
            sum += glW[i] * f;
        }
        // halfT is the Jacobian of the map u ↦ T/2 + (T/2)u from [-1,1] onto [0,T].
        return sum * halfT;
    }

    /**
     * At |t| ≥ 20, e^-|t| is negligible beside e^|t|, so only e^|t|/2 is returned.
     */
    private double coshSafe(double t) {
        double a = Math.abs(t);
        if (a < 20.0) return 0.5 * (Math.exp(t) + Math.exp(-t));
        return Math.exp(a) / 2.0;
    }

    /**
     * Lanczos approximation with t = z + 7.5. Arguments below 0.5 go through the reflection
     * formula Γ(z)Γ(1−z) = π/sin(πz), which calls back with 1 − z ≥ 0.5.
     */
    private double gammaLanczos(double z) {
        double[] p = {676.5203681218851, -1259.1392167224028, 771.3234287776531, -176.6150291621406,
                12.507343278686905, -0.13857109526572012, 9.984369578019572e-6, 1.5056327351493116e-7};
        if (z < 0.5) return Math.PI / (Math.sin(Math.PI * z) * gammaLanczos(1 - z));
        z -= 1.0;
        double x = 0.99999999999980993;
        for (int i = 0; i < p.length; i++) {
            x += p[i] / (z + i + 1.0);
        }
        double t = z + p.length - 0.5;
        return Math.sqrt(2 * Math.PI) * Math.pow(t, z + 0.5) * Math.exp(-t) * x;
    }

    /**
     * Finds each root of P_n by Newton's method from the guess cos(π(i+0.75)/(n+0.5)), stops when
     * a step is below 1e-15, and fills the mirror pair ±x at once. The weight is
     * 2/((1−x²)·P'_n(x)²). For n = 64, 32 iterations fill all 64 slots, with index 0 near -1.
     */
    private double[][] computeGaussLegendre(int n) {
        double[] x = new double[n];
        double[] w = new double[n];
        int m = (n + 1) / 2;
        for (int i = 0; i < m; i++) {
            double z = Math.PI * (i + 0.75) / (n + 0.5);
            double xi = Math.cos(z);
            double xi1 = xi;
            for (int iter = 0; iter < 100; iter++) {
                double[] pw = legendrePandPderiv(n, xi1);
                double pn = pw[0], pd = pw[1];
                double delta = pn / pd;
                xi1 -= delta;
                if (Math.abs(delta) < 1e-15) break;
            }
            double[] pwFinal = legendrePandPderiv(n, xi1);
            x[i] = -xi1;
            x[n - 1 - i] = xi1;
            double pd = pwFinal[1];
            double wi = 2.0 / ((1.0 - xi1 * xi1) * pd * pd);
            w[i] = wi;
            w[n - 1 - i] = wi;
        }
        return new double[][]{x, w};
    }

    /**
     * Uses the recurrence k·P_k = (2k−1)x·P_{k−1} − (k−1)·P_{k−2} and the derivative n(x·P_n −
     * P_{n−1})/(x²−1), which divides by zero at x = ±1; the Newton roots stay inside (-1,1).
     */
    private double[] legendrePandPderiv(int n, double x) {
        double p0 = 1.0, p1 = x;
        if (n == 0) return new double[]{p0, 0.0};
        if (n == 1) return new double[]{p1, 1.0};
        double pn = 0.0;
        for (int k = 2; k <= n; k++) {
            pn = ((2.0 * k - 1.0) * x * p1 - (k - 1.0) * p0) / k;
            p0 = p1; p1 = pn;
        }
        double pnm1 = p0;
        double pd = n * (x * pn - pnm1) / (x * x - 1.0);
        return new double[]{pn, pd};
    }

    /** produce counts for one gene */
    public int[][] generateSingleGeneExpression(List<int[]> hotspotPositions,
                                                double hotspotAmplitude,
                                                double ell, double nu,
                                                RandomGenerator rng) {
        // Grid is indexed [y][x] while hotspot positions are {x, y}; new arrays are already zero,
        // so the baseline fill is skipped when the baseline is 0.
        double[][] mean = new double[H][W];
        if (baseline != 0.0) for (int y = 0; y < H; y++) Arrays.fill(mean[y], baseline);
        if (hotspotPositions != null && !hotspotPositions.isEmpty()) {
            KernelPatch patch = kernelCache.get(key(ell, nu));
            // Two threads missing the same key may both build it; the patches are identical, so
            // the later put only replaces equal data.
            if (patch == null) {
                patch = buildPatchDynamicRadius(ell, nu, kernelCutoff);
                kernelCache.put(key(ell, nu), patch);
                System.out.printf("Built patch on-the-fly for (ell=%.4f,nu=%.4f): radius=%d entries=%d%n", ell, nu, patch.radius, patch.val.length);
            }
            final int pn = patch.val.length;
            final int[] dx = patch.dx;
            final int[] dy = patch.dy;
            final float[] vals = patch.val;
            for (int[] pos : hotspotPositions) {
                int cx = pos[0], cy = pos[1];
                double amp = hotspotAmplitude;
                for (int k = 0; k < pn; k++) {
                    int xx = cx + dx[k], yy = cy + dy[k];
                    // Offsets that fall off the grid are dropped rather than wrapped, so hotspots
                    // near an edge add less total mean.
                    if (xx < 0 || xx >= W || yy < 0 || yy >= H) continue;
                    // Overlapping hotspots add up. Example: baseline 1, amplitude 2, ell 1.5, nu
                    // 2.5 gives 3.0 at the hotspot and 1 + 2·0.728 ≈ 2.456 one spot away.
                    mean[yy][xx] += amp * vals[k];
                }
            }
        }

        // sample Poisson
        int[][] counts = new int[H][W];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double mu = mean[y][x];
                // One uniform is drawn per spot before any Poisson draw, so the random sequence
                // depends on grid order. Expected count is (1 − dropoutProb)·mu.
                if (rng.nextDouble() < dropoutProb) counts[y][x] = 0;
                else counts[y][x] = samplePoisson(mu, rng);
            }
        }
        return counts;
    }

    private int samplePoisson(double lambda, RandomGenerator rng) {
        // Non-positive means, such as a negative baseline with no hotspot cover, give 0.
        if (lambda <= 0) return 0;
        // Above 1e6, a rounded normal approximation replaces the Poisson draw and is clipped at 0.
        // Below that, the multiplication method draws uniforms until the sum of their logs falls
        // under -lambda.
        if (lambda > 1e6) {
            double val = rng.nextGaussian() * Math.sqrt(lambda) + lambda;
            return (int) Math.max(0, Math.round(val));
        } else {
            double L = -lambda;
            int k = 0;
            double p = 0.0;
            // Stops at the first k where the log-sum drops to -lambda or below and returns k − 1;
            // about lambda + 1 uniforms are used on average, so cost grows linearly up to 1e6.
            do { k++; p += Math.log(rng.nextDouble()); } while (p > L);
            return k - 1;
        }
    }

    /** accumulate all genes into sumExpr[H][W], parallelized across threads */
    public void accumulateGenesToSum(int numGenes,
                                     List<List<int[]>> hotspotsPerGene,
                                     double hotspotAmplitude,
                                     List<Double> ellsPerGene,
                                     List<Double> nusPerGene,
                                     double[][] sumExpr) throws InterruptedException {
        // Blocks by gene index: the first rem threads take one extra gene. Example: 10 genes on 4
        // threads gives starts 0, 3, 6, 8 with counts 3, 3, 2, 2. With more threads than genes,
        // some tasks run no genes and merge zeros.
        ExecutorService poolExec = Executors.newFixedThreadPool(threads);
        int perThread = numGenes / threads;
        int rem = numGenes % threads;
        List<Callable<Void>> tasks = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            int startIndex = t * perThread + Math.min(t, rem);
            int count = perThread + (t < rem ? 1 : 0);
            final int finalStart = startIndex;
            final int finalCount = count;
            // Each thread has a fixed seed, but the gene-to-thread mapping depends on the thread
            // count, so results for a given masterSeed change when threads changes.
            final long seed = masterSeed + t * 1315423911L;
            tasks.add(() -> {
                RandomGenerator rng = new MersenneTwister(seed);
                double[][] localSum = new double[H][W];
                for (int i = 0; i < finalCount; i++) {
                    int gi = finalStart + i;
                    // Supplied lists are indexed by global gene number, so they need at least
                    // numGenes entries; a null hotspot list makes every gene baseline-only.
                    List<int[]> hotspots = (hotspotsPerGene != null) ? hotspotsPerGene.get(gi) : Collections.emptyList();
                    // When no per-gene values are given, ell and nu are drawn from this thread's
                    // generator before the gene's counts, which shifts its later draws.
                    double ell = (ellsPerGene != null) ? ellsPerGene.get(gi) : ellCands[rng.nextInt(ellCands.length)];
                    double nu = (nusPerGene != null) ? nusPerGene.get(gi) : nuCands[rng.nextInt(nuCands.length)];
                    int[][] cnt = generateSingleGeneExpression(hotspots, hotspotAmplitude, ell, nu, rng);
                    for (int y = 0; y < H; y++) {
                        int[] crow = cnt[y];
                        double[] lrow = localSum[y];
                        for (int x = 0; x < W; x++) lrow[x] += crow[x];
                    }
                }
                // merge localSum into global sumExpr synchronized
                synchronized (sumExpr) {
                    for (int y = 0; y < H; y++) {
                        double[] srow = sumExpr[y];
                        double[] lrow = localSum[y];
                        for (int x = 0; x < W; x++) srow[x] += lrow[x];
                    }
                }
                return null;
            });
        }
        // invokeAll returns only after every task finishes. get then rethrows the first failure's
        // cause wrapped in a RuntimeException.
        List<Future<Void>> futures = poolExec.invokeAll(tasks);
        poolExec.shutdown();
        poolExec.awaitTermination(1, TimeUnit.HOURS);
        for (Future<Void> f : futures) {
            try { f.get(); } catch (ExecutionException e) { throw new RuntimeException(e.getCause()); }
        }
    }

    // ----------------- demo main -----------------
    public static void main(String[] args) throws Exception {
        // default parameters
        int maxHotspots = 2;
        // Leaves one core free, but always uses at least one thread.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        int W = 100, H = 100;
        double baseline = 1.0;
        double dropout = 0.7;
        // One-element candidate arrays mean every gene draws ell 1.5 and nu 2.5.
        double[] ellCands = {1.5};
        double[] nuCands = {2.5};
        long seed = 1234567L;
        int numGenes = 50_000;
        double hotspotAmp = 2.0;
        double kernelCutoff = 1e-3; // threshold to include kernel neighbors (and equivalently the truncation)

        System.out.printf("W=%d H=%d genes=%d threads=%d baseline=%.3f dropout=%.3f cutoff=%g%n",
                W, H, numGenes, threads, baseline, dropout, kernelCutoff);

        SpatialTranscriptomicsSimulatorMaternKernel sim =
                new SpatialTranscriptomicsSimulatorMaternKernel(W, H, baseline, dropout, ellCands, nuCands, threads, seed, kernelCutoff);

        // generate hotspots: one hotspot at (10,10) for each gene
        List<List<int[]>> hotspotsPerGene = new ArrayList<>(numGenes);
        Random rnd = new Random(2025);
        for (int g = 0; g < numGenes; g++) {
            // Each gene gets exactly one hotspot at x 10, y 10.
            int nh = 1;
            List<int[]> hs = new ArrayList<>(nh);
            for (int k = 0; k < nh; k++) hs.add(new int[]{10, 10});
            hotspotsPerGene.add(hs);
        }

        // Null lists make each task pick ell and nu from the candidate arrays.
        List<Double> ells = null, nus = null;

        double[][] sumExpr = new double[H][W];
        long t0 = System.currentTimeMillis();
        sim.accumulateGenesToSum(numGenes, hotspotsPerGene, hotspotAmp, ells, nus, sumExpr);
        long t1 = System.currentTimeMillis();
        System.out.printf("Accumulation done in %.1f s%n", (t1 - t0) / 1000.0);

        // compute mean and write
        String out = "spot_mean_expression.tsv";
        // Writes a header row of column indices, then one row per y prefixed by its index.
        try (BufferedWriter w = Files.newBufferedWriter(Paths.get(out))) {
            w.write("row/col");
            for (int x = 0; x < W; x++) w.write("\t" + x);
            w.newLine();
            for (int y = 0; y < H; y++) {
                w.write(String.valueOf(y));
                for (int x = 0; x < W; x++) {
                    // Averages over genes; with dropout 0.7 the expected value is about 0.3 · 3 =
                    // 0.9 at the hotspot and 0.3 far from it.
                    double mean = sumExpr[y][x] / numGenes;
                    w.write("\t" + String.format(Locale.ROOT, "%.6f", mean));
                }
                w.newLine();
            }
        }
        long t2 = System.currentTimeMillis();
        System.out.printf("Wrote %s. Total time %.1f s%n", out, (t2 - t0) / 1000.0);
    }
}
