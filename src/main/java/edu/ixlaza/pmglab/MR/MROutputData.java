package edu.ixlaza.pmglab.MR;

public class MROutputData implements Cloneable {
    private double beta;
    private double se;
    private double p;
    private double ciLow;
    private double ciHigh;

    MROutputData() {

    }

    /**
     * 构造一个包含孟德尔随机化分析结果的 MROutputData 实例
     *
     * <p>该构造函数初始化孟德尔随机化分析的各个输出指标，包括效应值（beta）、标准误（se）、
     * 统计显著性检验的 p 值以及置信区间（ciLow 和 ciHigh）。
     * 如果提供的标准误为负数，或者 p 值不在 [0, 1] 范围内，则会抛出 IllegalArgumentException。</p>
     *
     * @param beta   效应值，表示暴露与结果之间的关联程度
     * @param se     标准误，表示效应值的不确定性，必须为非负数
     * @param p      p 值，表示统计显著性，必须在 [0, 1] 范围内
     * @param ciLow  置信区间下限
     * @param ciHigh 置信区间上限
     * @throws IllegalArgumentException 如果提供的标准误为负数，或 p 值不在 [0, 1] 范围内，抛出此异常
     */
    public MROutputData(double beta, double se, double p, double ciLow, double ciHigh) {
        // NaN passes both checks because every comparison with NaN is false.
        if (se < 0) {
            throw new IllegalArgumentException("标准误（se）不能为负数：" + se);
        }
        // The bounds are inclusive, so p equal to 0 or 1 is accepted.
        if (p < 0 || p > 1) {
            throw new IllegalArgumentException("p值必须在[0,1]范围内：" + p);
        }
        this.beta = beta;
        this.se = se;
        this.p = p;
        this.ciLow = ciLow;
        this.ciHigh = ciHigh;
    }

    @Override
    public MROutputData clone() throws CloneNotSupportedException {
        // All fields are primitives, so super.clone already copies them and the assignments below
        // repeat that work.
        MROutputData clone = (MROutputData) super.clone();
        clone.beta = beta;
        clone.se = se;
        clone.p = p;
        clone.ciLow = ciLow;
        clone.ciHigh = ciHigh;
        return clone;
    }
}
