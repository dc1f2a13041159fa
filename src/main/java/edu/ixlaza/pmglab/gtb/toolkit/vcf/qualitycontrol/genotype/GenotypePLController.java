package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.PLTypedGenotypes;

/**
 * Passes a sample only when its PL has exactly one zero, that zero sits at the genotype given as
 * standard, and every other score is at least method. A missing PL also passes.
 */
public class GenotypePLController implements IGenotypeController {
    public static final int DEFAULT = 20;
    public static final int MIN = 0;
    public static final int MAX = Integer.MAX_VALUE - 2;

    final int method;

    final BytesSplitter splitter;

    public GenotypePLController() {
        this(DEFAULT);
    }

    public GenotypePLController(int method) {
        this.splitter = new BytesSplitter(1, (byte) ',');
        this.method = method;
    }

    /**
     * 1、解析 PL，若存在唯一为 0 的PL，且大于 0 的 PL 均不小于 $method，且 PL = 0 对应真实基因型，则返回 true
     * 2、否则，返回 false
     * 3、如果该位点是missing的，也返回 true
     *
     * @param PL       PL 字段的值
     * @param standard 该 sample 真实基因型
     * @return true or false，其中 true 表示通过 qc，false 表示未通过
     */
    @Override
    public boolean execute(Bytes PL, Genotype standard) {
        if (PL.length() == 0 || (PL.length() == 1 && PL.fastByteAt(0) == '.')) {   // 缺失值
            return true;
        }

        boolean flag = false;  // PL 中是否存在 0, flag = true 表示存在, 否则为 false
        int index = 0;  // 记录 PL（可能为多个）, 0/1/2...
        // The splitter is instance state, so one controller must not run execute on several
        // threads at once. The finally clears it on every return, including the early ones.
        this.splitter.init(PL);
        try {
            while (this.splitter.hasNext()) {
                Bytes value = this.splitter.next();
                int score = value.toInt();  // 分数
                if (score == 0) {  // 等于 0
                    if (flag) {  // 如果已经存在
                        return false;
                    }
                    // With method 20, "0,30,300" passes only if index 0 maps to the standard
                    // genotype. "0,10,300" fails on 10, and "0,0,50" fails on the second zero.
                    if (PLTypedGenotypes.toGenotype(index) != standard) {
                        return false;
                    }
                    flag = true;
                } else { // 不等于 0
                    if (score < this.method) {
                        return false;
                    }
                }
                index++;
            }
            // A PL with no zero, such as "5,30,300", fails.
            if (!flag) {
                return false;
            }
            return true;
        } finally {
            this.splitter.clear();
        }
    }

    @Override
    public String getKeyWord() {
        return "PL";
    }

    @Override
    public String toString() {
        return "second lowest PL" + " >= " + this.method;
    }
}
