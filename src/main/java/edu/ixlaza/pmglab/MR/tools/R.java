package edu.ixlaza.pmglab.MR.tools;

import cern.jet.stat.Gamma;
import cern.jet.stat.Probability;

import edu.ixlaza.pmglab.MR.MDArray.Array1D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well44497b;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.util.FastMath;

public class R {
    private final static double SQRT2PI = FastMath.sqrt(2 * Math.PI);

    public static double quantile(double[] array, double quantile) {
        double[] sorted = array.clone();
        Arrays.sort(sorted);
        double pos = quantile * (sorted.length - 1);
        if (pos >= sorted.length - 1) {
            return sorted[sorted.length - 1];
        } else {
            double fposition = FastMath.floor(pos);
            int position = (int) fposition;
            double diff = pos - fposition;
            double lower = sorted[position];
            double upper = sorted[position + 1];
            return lower + diff * (upper - lower);
        }
    }

    public static double[] quantile(double[] array, double[] quantile) {
        double[] result = new double[quantile.length];
        for (int i = 0; i < quantile.length; i++) {
            result[i] = quantile(array, quantile[i]);
        }
        return result;
    }


    public static double[] seq(int end) {
        return doubleSeq(end);
    }

    public static int[] intSeq(int end) {
        int[] out = new int[end];
        for (int i = 0; i < end; i++) {
            out[i] = i + 1;
        }
        return out;
    }

    public static int[] intSeq(int begin, int end) {
        int len = end - begin + 1;
        int[] out = new int[len];
        for (int i = 0; i < len; i++) {
            out[i] = begin++;
        }
        return out;
    }

    public static double[] doubleSeq(int end) {
        double[] out = new double[end];
        for (int i = 0; i < end; i++) {
            out[i] = i + 1;
        }
        return out;
    }


    public static boolean[] rep(boolean value, int num) {
        boolean[] out = new boolean[num];
        Arrays.fill(out, value);
        return out;
    }

    public static double[] rep(int value, int num) {
        double[] out = new double[num];
        Arrays.fill(out, value);
        return out;
    }

    public static int[] order(double[] array){
        int[] out=new int[array.length];
        Integer[] index=new Integer[array.length];

        for (int i = 0; i <array.length; i++) {
            index[i]=i;
        }
        Arrays.sort(index,(o1,o2)->Double.compare(array[o1],array[o2]));
        for (int i = 0; i < out.length; i++) {
            out[i]=index[i];
        }
        return out;
    }

    public static double dnorm(double x, double mean, double sd) {
        x = x - mean;
        x = x / sd;
        return FastMath.exp(-0.5 * x * x) / (sd * SQRT2PI);
    }

    public static double[] dnorm(double[] x, double[] mean, double[] sd) {
        double[] result = new double[x.length];
        if(mean.length==1){
            for (int i = 0; i < x.length; i++) {
                result[i]=dnorm(x[i],mean[0],sd[i]);
            }
        }else {
            for (int i = 0; i < x.length; i++) {
                result[i]=dnorm(x[i],mean[i],sd[i]);
            }
        }
        return result;
    }

    public static double[] sample(double[] array, int size, boolean replace, int seed) {
        double[] newArray = new double[size];
        Random rand = new Random(seed);
        if (replace) {
            long arrayLen = array.length;
            for (int i = 0; i < size; i++) {
                int randomIndex = rand.nextInt((int) arrayLen);
                newArray[i] = array[randomIndex];
            }
        } else {
            List<Double> arrayList = new ArrayList<>();
            for (int i = 0; i < array.length; i++) {
                arrayList.add(array[i]);
            }
            for (int i = 0; i < size; i++) {
                int randomIndex = rand.nextInt(arrayList.size());
                newArray[i] = arrayList.get(randomIndex);
                arrayList.remove(randomIndex);
            }
        }
        return newArray;
    }

    public static double[] sample(double[] array, boolean replace, int seed) {
        return sample(array, array.length, replace, seed);
    }

    public static int[] sample(int[] array, int size, boolean replace, long seed) {
        int[] newArray = new int[size];
        RandomGenerator rng = new Well44497b(seed);
        if (replace) {
            int arrayLen = array.length;
            for (int i = 0; i < size; i++) {
                int randomIndex = rng.nextInt(arrayLen);
                newArray[i] = array[randomIndex];
            }
        } else {
            List<Integer> arrayList = new ArrayList<>();
            for (int i = 0; i < array.length; i++) {
                arrayList.add(array[i]);
            }
            for (int i = 0; i < size; i++) {
                int randomIndex = rng.nextInt(arrayList.size());
                newArray[i] = arrayList.get(randomIndex);
                arrayList.remove(randomIndex);
            }


        }
        return newArray;
    }

    public static Array1D random_beta_ex(Array1D means, Array1D sds, RandomGenerator ng) {
        Array1D random_values = new Array1D(means.length());
        for (int i = 0; i < means.length(); i++) {
            double val = ng.nextGaussian() * sds.get(i) + means.get(i);
            random_values.set(i, val);
        }
        return random_values;
    }


    public static double pchisq(double q, double df, boolean lowerTail) {
        if (lowerTail) {
            if (q <= 0) {
                return 0D;
            } else {
                return Gamma.incompleteGamma(df / 2., q / 2.);
            }

        } else {
            if (q <= 0) {
                return 1D;
            } else {
                return Gamma.incompleteGammaComplement(df / 2., q / 2.);
            }
        }
    }

    public static double pchisq(double q, double df) {
        return pchisq(q, df, true);
    }

    public static double[] pchisq(double q, double[] df, boolean lowerTail) {
        double[] out = new double[df.length];
        for (int i = 0; i < df.length; i++) {
            out[i] = pchisq(q, df[i], lowerTail);
        }

        return out;
    }

    public static double pt(double q, double df) {
        return pt(q, df, true);
    }

    public static double pt(double q, double df, boolean lowerTail) {
        if (df == 0) {
            return 1;
        } else {
            if (lowerTail) {
                Probability.studentT(df, q);
            }
        }
        TDistribution td = new TDistribution(df);
        if (lowerTail) {
            return td.cumulativeProbability(q);
        } else {
            return 1 - td.cumulativeProbability(q);
        }
    }

    public static double cov(double[] x, double[] y) {
        return new Covariance().covariance(x, y);
    }


    public static boolean in(double d, double[] ds) {
        for (double dd : ds) {
            if (d == dd) {
                return true;
            }
        }
        return false;
    }
    public static enum Conditions {
        GREATER, LESS
    }

    public static int[] where(double[] x, double d, Conditions con) {
        int[] out = new int[x.length];
        switch (con) {
            case GREATER:
                for (int i = 0; i < x.length; i++) {
                    out[i] = x[i] > d ? 1 : 0;
                }
                break;
            case LESS:
                for (int i = 0; i < x.length; i++) {
                    out[i] = x[i] < d ? 1 : 0;
                }
                break;
        }
        return out;
    }

    public static double sum(double[] dv) {
        double out = 0;
        for (double d : dv) {
            out += d;
        }
        return out;
    }
    public static int sum(int[] iv) {
        int out = 0;
        for (double d : iv) {
            out += d;
        }
        return out;
    }


    /**
     * Minimizes func on [lower, upper] with Brent's algorithm (BrentOptimizer);
     * tol is the absolute accuracy.
     */
    public static OptimizeResult optimize(Function<Double, Double> func, double lower, double upper, double tol) {
        double relativeAccuracy = FastMath.ulp(1f);
        double absoluteAccuracy = tol / 3;
        BrentOptimizer optimizer = new BrentOptimizer(relativeAccuracy, absoluteAccuracy);
        UnivariatePointValuePair min = optimizer.optimize(
                new UnivariateObjectiveFunction(func::apply),
                MaxEval.unlimited(),
                new SearchInterval(lower, upper),
                GoalType.MINIMIZE
        );
        return new OptimizeResult(min.getPoint(), min.getValue());
    }

    public static OptimizeResult optimize(Function<Double, Double> func, double lower, double upper) {
        return optimize(func, lower, upper, 2 * Math.ulp(1d));
    }

    public static class OptimizeResult implements Serializable {
        public double minimum = 0, objective = 0;

        public OptimizeResult() {
        }

        public OptimizeResult(double minimum, double objective) {
            this.minimum = minimum;
            this.objective = objective;
        }
    }

    // 高斯核函数
    private static double gaussianKernel(double x) {
        return Math.exp(-0.5 * x * x) / Math.sqrt(2 * Math.PI);
    }

    // 计算不均匀核密度估计
    private static double densityAtPoint(double x, double[] data, double[] weights, double bandwidth) {
        double density = 0;
        for (int i = 0; i < data.length; i++) {
            double z = (x - data[i]) / bandwidth;
            density += weights[i] * gaussianKernel(z);
        }
        return density / (bandwidth * Arrays.stream(weights).sum());
    }

    // 找到最大密度的点
    public static double findMaxDensity(double[] data, double[] weights, double bandwidth) {
        // 数据的范围，用来确定我们搜索的区间
        double min = Arrays.stream(data).min().orElse(0) - 1.5 * bandwidth;
        double max = Arrays.stream(data).max().orElse(0) + 1.5 * bandwidth;

        // 用一个简单的网格搜索来找到最大密度的点
        double step = (max - min) / 512;
        double maxDensity = -1;
        double maxPoint = min;

        for (double x = min; x <= max; x += step) {
            double density = densityAtPoint(x, data, weights, bandwidth);
            if (density > maxDensity) {
                maxDensity = density;
                maxPoint = x;
            }
        }

        return maxPoint;
    }

    public static void main(String[] args) {
        double[] data = {1.1, 0.95, 0.9, 0.8333333, 1.05}; // 示例数据
        double[] weights = {3.4482758620689657, 13.793103448275863, 9, 50, 80}; // 示例权重
        double bandwidth = 0.07087477990034392; // 示例带宽

        double maxDensityPoint = findMaxDensity(data, weights, bandwidth);
        System.out.println("Point with maximum density: " + maxDensityPoint);

    }
}
