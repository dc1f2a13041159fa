package edu.ixlaza.pmglab.gtb.genome.genotype;

import edu.ixlaza.pmglab.bytecode.Bytes;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 表示一个个体在某个位点上的基因型 (左右两个等位基因的编号)
 * <p>
 * 等位基因编号 -1 表示缺失, 0 表示 REF, 1, 2, ... 表示 ALT。基因型编码 (SWI) 使用平移后的编号
 * a = left + 1, b = right + 1 (a, b 属于 [0, 4095]), 以 m = max(a, b) 划分为一层层的"方框":
 * <pre>
 *     a == m: code = m * m + b            (b = 0 ... m)
 *     a &lt; m:  code = m * m + m + 1 + a    (a = 0 ... m - 1)
 * </pre>
 * 因此 ./. = 0, 0|. = 1, 0|0 = 2, .|0 = 3, 等位基因编号不超过 14 的基因型编码小于 256 (byte),
 * 不超过 254 的小于 65536 (short), 不超过 4094 的小于 2^24。
 * <p>
 * 每个编码只对应一个对象, 可以用 == 比较基因型。只有一侧缺失的基因型 (例如 .|1) 视为单倍体调用,
 * 其 AN 为 1。
 */
public final class Genotype {
    /**
     * 等位基因编号的最大值
     */
    public static final int MAX_ALLELE_INDEX = 4094;
    /**
     * 基因型编码的最大值 (不含)
     */
    public static final int MAX_CODE = 4096 * 4096;

    // Genotypes are created once per code and kept, in chunks of 4096 codes that are allocated on
    // first use. Each slot is set by compare-and-set, so concurrent callers get the same object.
    private static final AtomicReferenceArray<AtomicReferenceArray<Genotype>> CACHE = new AtomicReferenceArray<>(4096);

    /**
     * 缺失基因型 ./.
     */
    public static final Genotype MISSING = of(0);

    final int left;
    final int right;
    final int code;

    private Genotype(int code) {
        // The layer is m = floor(sqrt(code)). For example, code 7 gives m 2 and rest 3 > m, so a
        // is 0 and b is 2, which is .|1.
        int m = (int) Math.sqrt(code);
        // Guards against rounding of the square root for large codes.
        while (m * m > code) {
            m--;
        }
        while ((m + 1) * (m + 1) <= code) {
            m++;
        }

        int rest = code - m * m;
        int a;
        int b;
        // rest <= m means a == m. Otherwise the code lies in the second half of the layer, where b
        // == m.
        if (rest <= m) {
            a = m;
            b = rest;
        } else {
            a = rest - m - 1;
            b = m;
        }

        // Shifting back by one turns an a or b of 0 into the missing index -1.
        this.left = a - 1;
        this.right = b - 1;
        this.code = code;
    }

    /**
     * 由左右等位基因编号获取基因型
     *
     * @param left  左侧等位基因编号, -1 表示缺失
     * @param right 右侧等位基因编号, -1 表示缺失
     * @return 基因型
     */
    public static Genotype of(int left, int right) {
        if (left < -1 || right < -1) {
            throw new GenotypeCodingException("Invalid genotype: index of allele must be >= -1, where -1 represents a missing genotype");
        }

        // With indexes up to 4094, a and b stay below 4096. The largest code, 4095 * 4095 + 4095 +
        // 1 + 4094, is then 4096 * 4096 - 1.
        if (left > MAX_ALLELE_INDEX || right > MAX_ALLELE_INDEX) {
            throw new GenotypeCodingException("Invalid genotype: index of allele exceed the maximum SWI coding limit of " + MAX_ALLELE_INDEX + " (<= " + MAX_ALLELE_INDEX + ")");
        }

        // The shift makes missing (-1) into 0. For example, 0|1 gives a 1, b 2 and code 4 + 2 + 1
        // + 1 = 8, while 1|0 gives 4 + 1 = 5.
        int a = left + 1;
        int b = right + 1;

        if (a >= b) {
            return of(a * a + b);
        } else {
            return of(b * b + b + 1 + a);
        }
    }

    /**
     * 由基因型编码获取基因型
     *
     * @param code 基因型编码
     * @return 基因型
     */
    public static Genotype of(int code) {
        if (code < 0 || code >= MAX_CODE) {
            throw new GenotypeCodingException("Invalid genotype code: " + code + " (expected 0 ~ " + (MAX_CODE - 1) + ")");
        }

        // code is below 2^24, so code >>> 12 is a chunk index in 0..4095 and code & 0xFFF is the
        // slot within it.
        AtomicReferenceArray<Genotype> chunk = CACHE.get(code >>> 12);
        if (chunk == null) {
            // A thread that loses the compare-and-set reads the winner's chunk, so all callers use
            // one chunk.
            CACHE.compareAndSet(code >>> 12, null, new AtomicReferenceArray<>(4096));
            chunk = CACHE.get(code >>> 12);
        }

        Genotype genotype = chunk.get(code & 0xFFF);
        if (genotype == null) {
            // The Genotype is built even when another thread wins. The losing object is dropped
            // and the stored one is returned, which keeps one object per code.
            chunk.compareAndSet(code & 0xFFF, null, new Genotype(code));
            genotype = chunk.get(code & 0xFFF);
        }

        return genotype;
    }

    /**
     * 由字节编码获取基因型 (字节按无符号数读取)
     */
    public static Genotype of(byte code) {
        // The byte is read as unsigned, so byte -1 is code 255.
        return of(code & 0xFF);
    }

    /**
     * 由 short 编码获取基因型 (按无符号数读取)
     */
    public static Genotype of(short code) {
        return of(code & 0xFFFF);
    }

    /**
     * 由基因型编码获取基因型, 未相校时返回其未相校形式
     *
     * @param code   基因型编码
     * @param phased 是否相校
     * @return 基因型
     */
    public static Genotype of(int code, boolean phased) {
        return phased ? of(code) : of(code).toUnPhased();
    }

    /**
     * @return 左侧等位基因编号, -1 表示缺失
     */
    public int left() {
        return left;
    }

    /**
     * @return 右侧等位基因编号, -1 表示缺失
     */
    public int right() {
        return right;
    }

    public int intcode() {
        return code;
    }

    public short shortcode() {
        // This truncates. Only codes below 65536 come back unchanged through of(short).
        return (short) code;
    }

    public byte bytecode() {
        // This truncates. Only codes below 256 come back unchanged through of(byte).
        return (byte) code;
    }

    /**
     * 未相校形式: 较小的等位基因编号 (缺失 -1 最小) 在左侧
     */
    public Genotype toUnPhased() {
        // Missing (-1) sorts first, so 1|. becomes .|1. Likewise 1|0 (code 5) becomes 0|1 (code
        // 8).
        return left <= right ? this : of(right, left);
    }

    /**
     * 非缺失的等位基因数
     */
    public int getAN() {
        return (left == -1 ? 0 : 1) + (right == -1 ? 0 : 1);
    }

    /**
     * 替代等位基因 (编号 &gt; 0) 的个数
     */
    public int getAC() {
        return (left > 0 ? 1 : 0) + (right > 0 ? 1 : 0);
    }

    /**
     * 指定编号等位基因的个数 (-1 统计缺失的等位基因)
     */
    public int getAC(int alleleIndex) {
        return (left == alleleIndex ? 1 : 0) + (right == alleleIndex ? 1 : 0);
    }

    /**
     * 将等位基因映射为二等位基因编号: refAlleleIndex 映射为 0, altAlleleIndex 映射为 1, 其他映射为
     * otherwise; 两侧均映射为 -1 时返回缺失基因型
     */
    public Genotype map(boolean phased, int refAlleleIndex, int altAlleleIndex, int otherwise) {
        // A missing side is matched like any other index, so a refAlleleIndex of -1 turns missing
        // into 0. Genotype.of throws when otherwise is outside [-1, 4094].
        int left = this.left == refAlleleIndex ? 0 : this.left == altAlleleIndex ? 1 : otherwise;
        int right = this.right == refAlleleIndex ? 0 : this.right == altAlleleIndex ? 1 : otherwise;

        if (left == -1 && right == -1) {
            return MISSING;
        }

        Genotype genotype = of(left, right);
        return phased ? genotype : genotype.toUnPhased();
    }

    /**
     * 转为 VCF 文本形式: 0|1 (相校), 0/1 (未相校), ./. (缺失); 只有右侧等位基因时写为单倍体形式 (例如 1)
     */
    public Bytes toASCII(boolean phased) {
        StringBuilder builder = new StringBuilder(7);
        // A genotype with only the right allele is written as haploid, so .|1 becomes "1". A
        // genotype with only the left allele gives "1|." or "1/.".
        if (left == -1 && right != -1) {
            builder.append(right);
        } else {
            if (left == -1) {
                builder.append('.');
            } else {
                builder.append(left);
            }

            builder.append(phased ? '|' : '/');

            if (right == -1) {
                builder.append('.');
            } else {
                builder.append(right);
            }
        }

        return new Bytes(builder.toString());
    }

    @Override
    public String toString() {
        // The phased separator is used only when left > right, so 1|0 prints "1|0" and 0|1 prints
        // "0/1".
        return toASCII(left > right).toString();
    }
}
