package edu.ixlaza.pmglab.stat;

import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Draws a zero-mean Gaussian process with the Gaussian kernel {@code sigma2 exp(-d^2 / (2 l^2))} on the
 * points {@code (i, j)} of an {@code nx x ny} grid by circulant embedding: the kernel is laid on a periodic
 * grid of at least twice the size, whose covariance is diagonalised by the 2-D FFT, so a draw costs
 * {@code O(N log N)}. Negative eigenvalues of the embedding (rounding, or a kernel too wide for the grid)
 * are set to zero. The sampler can be shared by threads, each passing its own generator.
 */
public class FastGpSampler {
    /**
     * The size of the returned grid; mx and my are the size of the embedding.
     */
    private final int nx;
    private final int ny;
    private final int mx;
    private final int my;

    /**
     * The square roots of the embedding's eigenvalues, divided by the embedding size.
     */
    private final double[][] scale;

    /**
     * @param nx     the number of grid rows
     * @param ny     the number of grid columns
     * @param sigma2 the variance of the process
     * @param l      the length scale of the kernel
     */
    public FastGpSampler(int nx, int ny, double sigma2, double l) {
        this.nx = nx;
        this.ny = ny;
        // The commons-math FFT accepts only power-of-two lengths, so the size is doubled and
        // rounded up: nx = 100 gives mx = 256.
        this.mx = powerOfTwo(2 * nx);
        this.my = powerOfTwo(2 * ny);

        // first row of the block-circulant covariance: the kernel at the periodic distance
        double[][] re = new double[this.mx][this.my];
        double[][] im = new double[this.mx][this.my];
        for (int i = 0; i < this.mx; i++) {
            // i and mx - i are the same distance on the ring, so the row is symmetric and its DFT
            // real. Only re is read afterwards.
            int dx = Math.min(i, this.mx - i);
            for (int j = 0; j < this.my; j++) {
                int dy = Math.min(j, this.my - j);
                re[i][j] = sigma2 * Math.exp(-(dx * dx + dy * dy) / (2.0 * l * l));
            }
        }
        fft2(re, im);

        this.scale = new double[this.mx][this.my];
        double size = (double) this.mx * this.my;
        for (int i = 0; i < this.mx; i++) {
            for (int j = 0; j < this.my; j++) {
                // Negative eigenvalues are clipped to zero. The division by the size offsets the
                // unnormalised forward transform.
                this.scale[i][j] = Math.sqrt(Math.max(re[i][j], 0) / size);
            }
        }
    }

    /**
     * @return one draw of the process, the value of point {@code (i, j)} at index {@code i * ny + j}
     */
    public double[] sample(RandomGenerator random) {
        double[][] re = new double[this.mx][this.my];
        double[][] im = new double[this.mx][this.my];
        for (int i = 0; i < this.mx; i++) {
            for (int j = 0; j < this.my; j++) {
                // Real and imaginary noise are independent, which gives the real part of the
                // transform the embedding covariance.
                re[i][j] = this.scale[i][j] * random.nextGaussian();
                im[i][j] = this.scale[i][j] * random.nextGaussian();
            }
        }
        fft2(re, im);

        // the real part has the wanted covariance (the imaginary part would be a second, independent draw)
        double[] field = new double[this.nx * this.ny];
        // Only the top-left nx x ny corner is the grid; the rest of the embedding is dropped.
        for (int i = 0; i < this.nx; i++) {
            System.arraycopy(re[i], 0, field, i * this.ny, this.ny);
        }
        return field;
    }

    /**
     * In-place unnormalised 2-D DFT of the complex array {@code re + i im}.
     */
    private static void fft2(double[][] re, double[][] im) {
        int rows = re.length;
        int cols = re[0].length;
        for (int i = 0; i < rows; i++) {
            FastFourierTransformer.transformInPlace(new double[][]{re[i], im[i]}, DftNormalization.STANDARD, TransformType.FORWARD);
        }
        // One column buffer is reused for every column.
        double[][] column = new double[2][rows];
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                column[0][i] = re[i][j];
                column[1][i] = im[i][j];
            }
            FastFourierTransformer.transformInPlace(column, DftNormalization.STANDARD, TransformType.FORWARD);
            for (int i = 0; i < rows; i++) {
                re[i][j] = column[0][i];
                im[i][j] = column[1][i];
            }
        }
    }

    private static int powerOfTwo(int n) {
        // Smallest power of two that is at least n, never below 2: 200 gives 256, 256 stays 256, 1
        // gives 2.
        return Integer.highestOneBit(Math.max(n - 1, 1)) << 1;
    }
}
