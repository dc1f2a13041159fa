package edu.ixlaza.pmglab.MR;

import cern.jet.stat.Probability;

import edu.ixlaza.pmglab.MR.MDArray.Array1D;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

/**
 * A method whose standard error comes from re-running it on resampled data: each sample redraws
 * every effect from a normal with its own SE (MRInputData.normalRandomSimulator). Sample i uses
 * seed randomSeed + i, so a run gives the same result with any number of threads.
 */
public abstract class BootstrapMR extends BaseMR {
    /**
     * The number of resampled estimates behind each bootstrap SE.
     */
    static final int BOOTSTRAP_SAMPLES = 1000;
    protected int threadNum;

    public BootstrapMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe, long randomSeed, int threadNum) {
        super(betaX, betaY, betaXSe, betaYSe, randomSeed);
        this.threadNum = threadNum;
    }

    /**
     * The int seed is widened to the long field.
     */
    public BootstrapMR(int randomSeed, int threadNum) {
        super(randomSeed);
        this.threadNum = threadNum;
    }

    /**
     * The estimate on the inputs currently stored; null when it cannot be made.
     */
    abstract Double bootstrapOneStep();

    @Override
    public BootstrapMR clone() throws CloneNotSupportedException {
        return (BootstrapMR) super.clone();
    }

    /**
     * Stores se (the SD of the resampled estimates), p (normal, two-sided) and the 95% interval
     * CiLow/CiHigh around the beta stored by exec().
     */
    public void bootstrap() {
        MRInputData data = getInputData();
        double[] estimates = new double[BOOTSTRAP_SAMPLES];
        // A dedicated pool makes the parallel stream below run on threadNum workers rather than
        // the common pool. It has at least one worker even when threadNum is 0 or negative.
        ForkJoinPool pool = new ForkJoinPool(Math.max(1, threadNum));
        try {
            // Each index writes only its own slot, so the shared array needs no lock. get() blocks
            // until every sample is done.
            pool.submit(() -> IntStream.range(0, BOOTSTRAP_SAMPLES).parallel().forEach(i -> estimates[i] = resample(data, i))).get();
        } catch (InterruptedException | ExecutionException e) {
            // An interruption or a failure in any single sample aborts the whole bootstrap.
            throw new IllegalStateException(e);
        } finally {
            // Shutting down in finally frees the workers even when a sample fails.
            pool.shutdown();
        }
        // Failed samples (NaN) and infinities are dropped, so the SD covers only the finite
        // estimates.
        double se = Array1D.parseVectori(Arrays.stream(estimates).filter(Double::isFinite).toArray()).std();
        // Throws if exec() has not stored "beta" before bootstrap() is called.
        double beta = (Double) get("beta");
        set("se", se);
        set("p", 2 * Probability.normal(-Math.abs(beta / se)));
        set("CiLow", beta - 1.96 * se);
        set("CiHigh", beta + 1.96 * se);
    }

    /**
     * Works on clones of both the data and this object, so concurrent samples share nothing they
     * change. Seed randomSeed + index fixes each draw whichever thread runs it.
     */
    private double resample(MRInputData data, int index) {
        try {
            MRInputData sample = data.clone();
            sample.normalRandomSimulator(randomSeed + index);
            BootstrapMR copy = clone();
            // setInputData replaces all four arrays in the copy's own map, so the copy never reads
            // this object's inputs.
            copy.setInputData(sample);
            Double estimate = copy.bootstrapOneStep();
            // A null estimate turns into NaN here and is dropped again before the SD is taken.
            return estimate == null ? Double.NaN : estimate;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
