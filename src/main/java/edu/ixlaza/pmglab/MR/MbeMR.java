/*
 * Estimates a causal effect as the peak of a weighted density of per-variant ratio estimates, with
 * bootstrap resampling inherited from BootstrapMR. exec computes the point estimate with
 * calcEffect, stores it as beta and then calls bootstrap, whose single step is again calcEffect.
 * calcEffect reads the four input arrays from the parent by key, derives ratios, delta-method
 * errors and inverse-variance weights, and scales a Silverman bandwidth by phi. The peak is then
 * located with R.findMaxDensity.
 */
package edu.ixlaza.pmglab.MR;

import edu.ixlaza.pmglab.MR.tools.R;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * MBE-MR方法：通过密度估计识别因果效应的统计模式
 */
public class MbeMR extends BootstrapMR {

    // 带宽调节参数
    private double phi;

    /**
     * 构造MBE-MR方法
     *
     * @param betaX      暴露效应值数组
     * @param betaY      结果效应值数组
     * @param betaXSe    暴露效应标准误数组
     * @param betaYSe    结果效应标准误数组
     * @param randomSeed bootstrap用随机种子
     * @param threadNum  计算线程数
     */
    public MbeMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe,
                 long randomSeed, int threadNum) {
        // phi is 1 here, so the Silverman bandwidth is used unscaled.
        super(betaX, betaY, betaXSe, betaYSe, randomSeed, threadNum);
        this.phi = 1;
    }

    /**
     * 创建MBE-MR对象
     *
     * @param randomSeed bootstrap用随机种子
     * @param threadNum  bootstrap计算线程数
     * @param phi        带宽调节参数
     */
    public MbeMR(int randomSeed, int threadNum, double phi) {
        // This constructor takes no data, so betaX, betaY, betaXSe and betaYSe must be stored in
        // the parent under those keys before exec or calcEffect is called.
        super(randomSeed, threadNum);
        this.phi = phi;
    }

    @Override
    public MbeMR clone() throws CloneNotSupportedException {
        MbeMR clone = (MbeMR) super.clone();
        clone.phi = phi;
        return clone;
    }

    @Override
    public int exec() {
        double beta = calcEffect();
        set("beta", beta);
        setCaption("MBE");
        // bootstrap runs after beta is stored, so the point estimate is already in place when
        // resampling starts.
        bootstrap();
        return 0;
    }

    // 标题在此类中不做处理
    private void setCaption(String mbe) {}

    /**
     * Bootstrap重采样单步：使用计算方法单步骤
     */
    @Override
    Double bootstrapOneStep() {
        return calcEffect();
    }

    /**
     * 计算最终的因果效应
     *
     * @return 因果效应估计
     */
    public double calcEffect() {
        // All four arrays must have the same length as betaX. A zero betaX entry makes that
        // variant's ratio and weight infinite or NaN.
        double[] betaX = (double[]) super.get("betaX");
        double[] betaY = (double[]) super.get("betaY");
        double[] betaXSe = (double[]) super.get("betaXSe");
        double[] betaYSe = (double[]) super.get("betaYSe");

        int n = betaX.length;  // 变异数量

        // 计算每个变异的比值估计、标准误和逆方差权重
        double[] betaIV = new double[n];
        double[] seBetaIV = new double[n];
        double[] weights = new double[n];

        for (int i = 0; i < n; i++) {
            // Example: betaY=0.2, betaX=0.1, betaYSe=0.05, betaXSe=0.01 gives ratio 2,
            // se=sqrt(0.0025/0.01+0.04*0.0001/0.0001)=sqrt(0.29)≈0.539, and weight 1/0.29≈3.45.
            betaIV[i] = betaY[i] / betaX[i];
            // 比值估计的delta法标准误
            seBetaIV[i] = Math.sqrt(
                    (betaYSe[i] * betaYSe[i]) / (betaX[i] * betaX[i]) +
                            (betaY[i] * betaY[i] * betaXSe[i] * betaXSe[i]) / Math.pow(betaX[i], 4)
            );
            weights[i] = 1.0 / (seBetaIV[i] * seBetaIV[i]);
        }

        // 计算带宽
        double bandwidth = computeBandwidth(betaIV) * phi;

        // 找到加权密度峰值
        return R.findMaxDensity(betaIV, weights, bandwidth);
    }

    /**
     * 计算中位数绝对离差(MAD)
     */
    private static double computeMAD(double[] array) {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for (double value : array) {
            stats.addValue(value);
        }
        double median = stats.getPercentile(50);

        DescriptiveStatistics medianDiffStats = new DescriptiveStatistics();
        for (double value : array) {
            medianDiffStats.addValue(Math.abs(value - median));
        }

        // The constant 1.4826 scales the MAD to match the standard deviation for normal data.
        // Example: {1,2,3,4,100} has median 3 and deviations {2,1,0,1,97}, whose median is 1,
        // giving 1.4826.
        return medianDiffStats.getPercentile(50) * 1.4826;  // 校正系数
    }

    /**
     * 计算Silverman's经验法则的带宽
     */
    private static double computeBandwidth(double[] betaIV) {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for (double value : betaIV) {
            stats.addValue(value);
        }
        double sd = stats.getStandardDeviation();
        double mad = computeMAD(betaIV);

        // Taking the smaller of SD and MAD limits the effect of outliers. Example: n=32, so
        // n^0.2=2, and min=0.4 gives 0.9*0.4/2=0.18. If all ratios are equal, both spreads are 0
        // and the bandwidth is 0.
        return 0.9 * Math.min(sd, mad) / Math.pow(betaIV.length, 0.2);
    }
}
