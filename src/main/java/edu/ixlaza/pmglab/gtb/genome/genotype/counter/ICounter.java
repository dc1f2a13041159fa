/*
 * Defines the queries on a tally of how many times each genotype code occurs. Tallies are built by
 * counting a genotype collection, by decoding a stored form or by remapping another counter. Empty
 * input gives the shared EmptyCounter, a single code read back gives a LiteCounter, and the other
 * cases give an ArrayCounter over an IntArray of counts. encode writes the distinct codes in
 * iterator order with their counts, and decode reads that layout back, so the two must change
 * together.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.counter;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

import gnu.trove.iterator.TIntIterator;

import java.util.function.Function;

/**
 * 基因型汇总计数器: 统计每种基因型 (按基因型编码) 出现的次数
 */
public abstract class ICounter {
    /**
     * 统计一组基因型的计数器
     *
     * @param genotypes 基因型集合
     * @return 计数器
     */
    public static ICounter instanceOf(IGenotypes genotypes) {
        // A null or empty collection gets the shared empty counter instead of a new array.
        if (genotypes == null || genotypes.size() == 0) {
            return EmptyCounter.INSTANCE();
        }

        IntArray GTs = new IntArray(9);
        int size = genotypes.size();
        for (int i = 0; i < size; i++) {
            int code = genotypes.get(i).intcode();
            // ensureIndex grows the array before offset adds 1, so codes above the initial length
            // are still counted.
            GTs.ensureIndex(code);
            GTs.offset(code, 1);
        }

        return new ArrayCounter(GTs, size);
    }

    /**
     * 从 {@link #encode()} 的结果还原计数器
     *
     * @param codec 编码
     * @return 计数器
     */
    public static ICounter decode(Bytes codec) {
        if (codec == null || codec.length() == 0) {
            return EmptyCounter.INSTANCE();
        }

        ByteStream reader = codec.toByteStream();
        int numOfCodes = reader.getVarInt32();
        // A stored code count of zero, which encode writes for an empty counter, also comes back
        // as the empty counter.
        if (numOfCodes == 0) {
            return EmptyCounter.INSTANCE();
        }

        IntArray GTs = new IntArray(9);
        int total = 0;
        for (int i = 0; i < numOfCodes; i++) {
            int code = reader.getVarInt32();
            int count = reader.getVarInt32();
            GTs.ensureIndex(code);
            // offset adds to the entry, so a code listed twice sums its counts; total, the sum of
            // all listed counts, becomes count().
            GTs.offset(code, count);
            total += count;
        }

        // With one code the result is a LiteCounter holding that genotype and the total.
        if (numOfCodes == 1) {
            return new LiteCounter(total, Genotype.of(GTs.argmax()));
        }

        return new ArrayCounter(GTs, total);
    }

    /**
     * 编码当前计数器: varInt32 基因型种类数, 随后为每种基因型的 (varInt32 编码, varInt32 计数)
     *
     * @return 编码
     */
    public Bytes encode() {
        ByteStream writer = new ByteStream();
        // This leading number must equal the number of pairs the iterator writes, because decode
        // reads exactly that many pairs.
        writer.putVarInt32(size());
        TIntIterator iterator = codeIterator();
        while (iterator.hasNext()) {
            int code = iterator.next();
            writer.putVarInt32(code);
            writer.putVarInt32(count(code));
        }

        return writer.toBytes();
    }

    /**
     * 指定编码的基因型的个数
     */
    public abstract int count(int code);

    /**
     * 指定基因型的个数 (null 视为缺失)
     */
    public int count(Genotype genotype) {
        // A null genotype is looked up as code 0.
        return count(genotype == null ? 0 : genotype.intcode());
    }

    /**
     * 满足条件的基因型的个数
     */
    public abstract int count(IFilter<Genotype> filter);

    /**
     * 基因型总数
     */
    public abstract int count();

    /**
     * 出现的基因型种类数 (含缺失)
     */
    public abstract int size();

    /**
     * 替代等位基因总数
     */
    public abstract int getAC();

    /**
     * 非缺失等位基因总数
     */
    public abstract int getAN();

    /**
     * 替代等位基因频率 AC / AN (AN 为 0 时为 NaN)
     */
    public abstract float getAF();

    /**
     * 指定编号的等位基因个数 (-1 统计缺失的等位基因)
     */
    public abstract int getAC(int alleleIndex);

    /**
     * 各等位基因的个数, 下标为等位基因编号, 长度为最大等位基因编号 + 1
     */
    public abstract int[] getACs();

    /**
     * 出现的最大等位基因编号 (没有非缺失等位基因时为 -1)
     */
    public abstract int maxAlleleIndex();

    /**
     * 出现次数最多的基因型
     */
    public abstract Genotype argmax();

    /**
     * 遍历出现过的基因型编码 (按编码升序)
     */
    public abstract TIntIterator codeIterator();

    /**
     * 以映射后的基因型重新汇总计数
     *
     * @param mapper 基因型映射, 返回 null 时视为缺失
     * @return 新的计数器
     */
    public ICounter map(Function<Genotype, Genotype> mapper) {
        if (mapper == null) {
            return this;
        }

        // Mapping moves counts between codes without adding or dropping any, so the total carries
        // over unchanged.
        int total = count();
        if (total == 0) {
            return EmptyCounter.INSTANCE();
        }

        IntArray GTs = new IntArray(9);
        TIntIterator iterator = codeIterator();
        while (iterator.hasNext()) {
            int code = iterator.next();
            Genotype genotype = mapper.apply(Genotype.of(code));
            // Codes that map to the same genotype add into one entry; a null result goes to code
            // 0.
            int newCode = genotype == null ? 0 : genotype.intcode();
            GTs.ensureIndex(newCode);
            GTs.offset(newCode, count(code));
        }

        return new ArrayCounter(GTs, total);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        TIntIterator iterator = codeIterator();
        while (iterator.hasNext()) {
            int code = iterator.next();
            if (builder.length() > 0) {
                builder.append(',');
            }
            // Entries come out as genotype:count in iterator order, joined by commas; an empty
            // counter gives an empty string.
            builder.append(Genotype.of(code)).append(':').append(count(code));
        }

        return builder.toString();
    }
}
