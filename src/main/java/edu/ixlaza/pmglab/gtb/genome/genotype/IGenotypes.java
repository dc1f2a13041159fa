/*
 * Provides a read-only base for a sequence of genotypes, one per individual, indexed from 0 to
 * size() - 1. Subclasses supply four calls: phasing, size, element access and a summary counter.
 * Subsetting, allele remapping, phasing changes and general mapping are built on those four calls.
 * They either return lazy anonymous views that call back into the parent on every get, or, when
 * the caller passes a cache array of matching length, eagerly encode each result into that array
 * and wrap it with a tally of codes in a byte-, short- or int-backed container. Lazy views build
 * their counter once, on first request, under synchronization, and empty sources short-circuit to
 * CacheGenotypes.EMPTY.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.container.bits.LongBits;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.gtb.genome.genotype.cache.CacheGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.Genotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LargeGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LiteGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

import java.util.Iterator;
import java.util.function.Function;

/**
 * 表示染色体上多个个体的基因型的集合
 * <p>
 * 只能够读取数据容器中的数据
 */
public abstract class IGenotypes implements Iterable<Genotype> {
    /**
     * 从编码数组加载基因型数据容器
     *
     * @param codec 编码器
     * @return 基因型数据
     */
    public static IGenotypes load(Bytes codec) {
        // Decoding is delegated to CacheGenotypes.load, so the concrete container returned depends
        // on that class.
        return CacheGenotypes.load(codec);
    }

    /**
     * 数据容器是否可写
     *
     * @return {@code true} 可写; {@code false} 不可写
     */
    public boolean isModifiable() {
        // Base default: a container is read-only unless a subclass overrides this, matching the
        // two set methods below, which throw by default.
        return false;
    }

    /**
     * 获取当前基因型的数据是否是包含相校的基因型
     *
     * @return {@code true} 相校 (phased); {@code false} 未相校 (unphased)
     */
    public abstract boolean isPhased();

    /**
     * 获取基因型集合中基因型的数量
     *
     * @return 基因型数量
     */
    public abstract int size();

    /**
     * 根据下标索引获取基因型
     *
     * @param index 下标索引
     * @return 基因型
     */
    public abstract Genotype get(int index);

    /**
     * 获取当前基因型数据的汇总计数
     *
     * @return 基因型汇总计数器
     */
    public abstract ICounter counter();

    /**
     * 根据下标索引设定基因型
     *
     * @param index    下标索引
     * @param genotype 基因型
     * @return 新的对象
     */
    public IGenotypes set(int index, int genotype) {
        // Default for read-only containers: always throws UnsupportedOperationException unless a
        // subclass overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * 根据下标索引设定基因型
     *
     * @param index    下标索引
     * @param genotype 基因型
     * @return 新的对象
     */
    public IGenotypes set(int index, Genotype genotype) {
        throw new UnsupportedOperationException();
    }

    /**
     * 获取所有基因型的基因代码数组，数组格式如下：
     * <pre>
     *     int[][] genotypeCodes;
     *     genotypeCodes[0] = {0, 1, 0...}; genotypeCodes[1] = {1, 2, 1...}
     * </pre>
     *
     * @return 基因型数组（二维数组）
     */
    public final int[][] getGenotypeCodes() {
        // Row 0 receives left allele indices and row 1 right ones; Java zero-initializes both
        // rows, so any slot not written below stays 0.
        int[][] returns = new int[2][size()];
        // count is the number of entries the counter reports as different from Genotype.of(0, 0);
        // it lets the scan stop early once each such entry is written, e.g. size 1000 with 998
        // entries of 0/0 gives count 2.
        int count = size() - counter().count(Genotype.of(0, 0));

        // When the counter says every entry is Genotype.of(0, 0), the scan is skipped and two
        // all-zero rows are returned.
        if (count > 0) {
            for (int i = 0; i < size(); i++) {
                Genotype genotype = get(i);
                // Entries with intcode 2 are neither written nor counted down; the early break
                // relies on these being the same entries the counter reported as Genotype.of(0,
                // 0).
                if (genotype.intcode() != 2) {
                    returns[0][i] = genotype.left();
                    returns[1][i] = genotype.right();

                    if (--count == 0) {
                        break;
                    }
                }
            }
        }

        return returns;
    }

    /**
     * 将当前的基因型集合转化为二进制表示 (BitwiseGenotypes)
     *
     * @return 基因型二进制表示
     */
    public final BitwiseGenotypes bitwise() {
        // The allele count is derived from the counter's largest allele index plus one, e.g. a
        // maximum index of 2 gives 3 alleles, and BitwiseGenotypes.NULL is passed in place of a
        // mapping.
        return new BitwiseGenotypes(this, counter().maxAlleleIndex() + 1, BitwiseGenotypes.NULL);
    }

    /**
     * 将当前的基因型集合转化为二进制表示 (BitwiseGenotypes)
     *
     * @param alleleNum 位点最大的等位基因数量
     * @param mapping   将原有的基因型映射到现有的基因型
     * @return 基因型二进制表示
     */
    public final BitwiseGenotypes bitwise(int alleleNum, Function<Genotype, Genotype> mapping) {
        // Unlike the no-argument form, the caller supplies both the allele count and the mapping,
        // so the counter is not consulted here.
        return new BitwiseGenotypes(this, alleleNum, mapping);
    }

    /**
     * 按编号子集化基因型数据集
     *
     * @param subLists 编号下标
     * @return 基因型的取子集结果
     */
    public final IGenotypes subGenotypes(IntList subLists) {
        // A null index list means no subsetting and returns this very container.
        if (subLists == null) {
            return this;
        }

        if (subLists.size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        // With no source data every requested index is out of range, so the result is all missing,
        // one entry per requested index.
        if (size() == 0) {
            return new ConstantGenotypes(subLists.size(), Genotype.MISSING);
        }

        ICounter counter = counter();

        // When the counter reports size 1, a constant container can replace the per-index view.
        if (counter.size() == 1) {
            if (counter.argmax() == Genotype.MISSING) {
                return new ConstantGenotypes(subLists.size(), Genotype.MISSING);
            } else if (subLists.all(index -> index >= 0 && index < size())) {
                return new ConstantGenotypes(subLists.size(), isPhased(), counter.argmax());
            }
        }

        // Lazy view: nothing is copied, and each get translates a position through subLists before
        // reading the parent.
        return new IGenotypes() {
            ICounter counter;

            @Override
            public boolean isPhased() {
                return IGenotypes.this.isPhased();
            }

            @Override
            public int size() {
                return subLists.size();
            }

            @Override
            public Genotype get(int index) {
                index = subLists.get(index);

                // Positions whose mapped index falls outside the parent read as Genotype.MISSING,
                // e.g. subLists {3, -1} over a 2-entry parent yields two missing genotypes.
                if (index < 0 || index >= IGenotypes.this.size()) {
                    return Genotype.MISSING;
                }

                return IGenotypes.this.get(index);
            }

            @Override
            public synchronized ICounter counter() {
                if (this.counter == null) {
                    this.counter = ICounter.instanceOf(this);
                }

                return this.counter;
            }
        };
    }

    /**
     * 根据下标索引数组，构建新的基因型数据
     *
     * @param subLists 下标索引
     * @return 基因型的子集
     */
    public final IGenotypes subGenotypes(IntList subLists, byte[] cache) {
        if (subLists == null) {
            return this;
        }

        if (subLists.size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        if (size() == 0) {
            return new ConstantGenotypes(subLists.size(), Genotype.MISSING);
        }

        // A cache of the wrong length is replaced rather than resized, so the caller's array is
        // filled only when its length equals subLists.size().
        if (cache == null || cache.length != subLists.size()) {
            cache = new byte[subLists.size()];
        }

        // GTs tallies how many entries carry each intcode; ensureIndex grows it before every
        // offset so any stored code can be counted.
        IntArray GTs = new IntArray(9);
        int l = subLists.size();

        for (int i = 0; i < l; i++) {
            int index = subLists.get(i);
            // Out-of-range indices are stored as code 0 and counted under code 0.
            if (index < 0 || index >= size()) {
                GTs.offset(0, 1);
                cache[i] = 0;
            } else {
                Genotype genotype = get(index);

                // Codes of 256 or more do not fit a byte, so they are handled like out-of-range
                // indices: stored and counted as 0.
                if (genotype.intcode() >= 256) {
                    GTs.offset(0, 1);
                    cache[i] = 0;
                } else {
                    GTs.ensureIndex(genotype.intcode());
                    GTs.offset(genotype.intcode(), 1);
                    cache[i] = genotype.bytecode();
                }
            }
        }

        // The filled byte array and its code tally become the new container.
        return new LiteGenotypes(isPhased(), cache, GTs);
    }

    /**
     * 根据下标索引数组，构建新的基因型数据
     *
     * @param subLists 下标索引
     * @return 基因型的子集
     */
    public final IGenotypes subGenotypes(IntList subLists, short[] cache) {
        if (subLists == null) {
            return this;
        }

        if (subLists.size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        if (size() == 0) {
            return new ConstantGenotypes(subLists.size(), Genotype.MISSING);
        }

        // Same steps as the byte form, but codes below 65536 are kept via shortcode() and the
        // result is wrapped in Genotypes.
        if (cache == null || cache.length != subLists.size()) {
            cache = new short[subLists.size()];
        }

        IntArray GTs = new IntArray(9);
        int l = subLists.size();

        for (int i = 0; i < l; i++) {
            int index = subLists.get(i);
            if (index < 0 || index >= size()) {
                GTs.offset(0, 1);
                cache[i] = 0;
            } else {
                Genotype genotype = get(index);

                // Codes of 65536 or more are stored and counted as 0.
                if (genotype.intcode() >= 65536) {
                    GTs.offset(0, 1);
                    cache[i] = 0;
                } else {
                    GTs.ensureIndex(genotype.intcode());
                    GTs.offset(genotype.intcode(), 1);
                    cache[i] = genotype.shortcode();
                }
            }
        }

        return new Genotypes(isPhased(), cache, GTs);
    }

    /**
     * 根据下标索引数组，构建新的基因型数据
     *
     * @param subLists 下标索引
     * @return 基因型的子集
     */
    public final IGenotypes subGenotypes(IntList subLists, int[] cache) {
        if (subLists == null) {
            return this;
        }

        if (subLists.size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        if (size() == 0) {
            return new ConstantGenotypes(subLists.size(), Genotype.MISSING);
        }

        if (cache == null || cache.length != subLists.size()) {
            cache = new int[subLists.size()];
        }

        IntArray GTs = new IntArray(9);
        int l = subLists.size();

        for (int i = 0; i < l; i++) {
            int index = subLists.get(i);
            if (index < 0 || index >= size()) {
                GTs.offset(0, 1);
                cache[i] = 0;
            } else {
                Genotype genotype = get(index);

                // Codes above 16777215 are stored and counted as 0; anything at or below is kept
                // as its full intcode.
                if (genotype.intcode() > 16777215) {
                    GTs.offset(0, 1);
                    cache[i] = 0;
                } else {
                    GTs.ensureIndex(genotype.intcode());
                    GTs.offset(genotype.intcode(), 1);
                    cache[i] = genotype.intcode();
                }
            }
        }

        return new LargeGenotypes(isPhased(), cache, GTs);
    }

    /**
     * 使用新的等位基因索引编号进行转换
     *
     * @param refAlleleIndex 参考等位基因编号
     * @param altAlleleIndex 替代等位基因编号
     * @param otherwise      未能命中的内容的填充值
     * @return 转换等位基因索引后的结果
     */
    public final IGenotypes toBiallelic(int refAlleleIndex, int altAlleleIndex, int otherwise) {
        // otherwise must lie in [-1, 4094]; -1 as the fill value marks unmatched alleles as
        // missing.
        if (otherwise < -1) {
            throw new GenotypeCodingException("Invalid genotype: index of allele must be >= -1, where -1 represents a missing genotype");
        } else if (otherwise >= 4095) {
            throw new GenotypeCodingException("Invalid genotype: index of allele exceed the maximum SWI coding limit of 4094 (<= 4094)");
        } else if (otherwise > 4094) {
            throw new GenotypeCodingException("Cannot encode genotype " + otherwise + " to SWI. The current SWI coding table (G1 and G2) only supports index of allele between [" + -1 + ", " + 4094 + "]. Please set VM option '-Dccf.gbc.swi=<int>' to a larger value (>= " + (otherwise + 1) + ").");
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        // Lazy view: each get remaps alleles through Genotype.map with the current phasing, ref
        // index, alt index and fill value.
        return new IGenotypes() {
            ICounter counter;

            @Override
            public boolean isPhased() {
                return IGenotypes.this.isPhased();
            }

            @Override
            public int size() {
                return IGenotypes.this.size();
            }

            @Override
            public Genotype get(int index) {
                return IGenotypes.this.get(index).map(isPhased(), refAlleleIndex, altAlleleIndex, otherwise);
            }

            @Override
            public synchronized ICounter counter() {
                if (counter == null) {
                    // The counter is derived by mapping the parent counter's genotypes with the
                    // same function instead of rescanning every entry, and is cached after first
                    // use.
                    counter = IGenotypes.this.counter()
                            .map(genotype -> genotype.map(isPhased(), refAlleleIndex, altAlleleIndex, otherwise));
                }

                return counter;
            }
        };
    }

    /**
     * 使用新的等位基因索引编号进行转换
     *
     * @param refAlleleIndex 参考等位基因编号
     * @param altAlleleIndex 替代等位基因编号
     * @param otherwise      未能命中的内容的填充值
     * @param cache          缓存内容
     * @return 转换等位基因索引后的结果
     */
    public final IGenotypes toBiallelic(int refAlleleIndex, int altAlleleIndex, int otherwise, byte[] cache) {
        // Without a cache of exactly size() entries, the lazy form is returned and the array is
        // not touched; that form repeats the range checks on otherwise.
        if (cache == null || cache.length != size()) {
            return toBiallelic(refAlleleIndex, altAlleleIndex, otherwise);
        }

        if (otherwise < -1) {
            throw new GenotypeCodingException("Invalid genotype: index of allele must be >= -1, where -1 represents a missing genotype");
        } else if (otherwise >= 4095) {
            throw new GenotypeCodingException("Invalid genotype: index of allele exceed the maximum SWI coding limit of 4094 (<= 4094)");
        } else if (otherwise > 4094) {
            throw new GenotypeCodingException("Cannot encode genotype " + otherwise + " to SWI. The current SWI coding table (G1 and G2) only supports index of allele between [" + -1 + ", " + 4094 + "]. Please set VM option '-Dccf.gbc.swi=<int>' to a larger value (>= " + (otherwise + 1) + ").");
        } else if (otherwise > 14) {
            otherwise = -1;
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        IntArray GTs = new IntArray(9);

        for (int index = 0; index < size(); index++) {
            Genotype genotype = get(index);
            int left;
            int right;

            // Each side is recoded independently: the ref allele becomes 0, the alt allele 1 and
            // anything else the fill value; e.g. with ref 2, alt 0 and fill -1, genotype 2/3 gives
            // left 0 and right -1.
            if (genotype.left() == refAlleleIndex) {
                left = 0;
            } else if (genotype.left() == altAlleleIndex) {
                left = 1;
            } else {
                left = otherwise;
            }

            if (genotype.right() == refAlleleIndex) {
                right = 0;
            } else if (genotype.right() == altAlleleIndex) {
                right = 1;
            } else {
                right = otherwise;
            }

            // Only when both sides end up -1 does the whole genotype become Genotype.MISSING; a
            // single -1 side still goes through Genotype.of.
            if (left == -1 && right == -1) {
                genotype = Genotype.MISSING;
            } else {
                genotype = Genotype.of(left, right);

                // Unphased containers store the toUnPhased form of each result, so the codes
                // written and tallied are the unphased ones.
                if (!isPhased()) {
                    genotype = genotype.toUnPhased();
                }
            }

            // Counting happens after the phasing step, so the tally agrees with the codes written
            // to cache.
            GTs.ensureIndex(genotype.intcode());
            GTs.offset(genotype.intcode(), 1);
            cache[index] = genotype.bytecode();
        }

        return new LiteGenotypes(isPhased(), cache, GTs);
    }

    /**
     * 使用新的等位基因索引编号进行转换
     *
     * @param refAlleleIndex 参考等位基因编号
     * @param altAlleleIndex 替代等位基因编号
     * @param otherwise      未能命中的内容的填充值
     * @param cache          缓存内容
     * @return 转换等位基因索引后的结果
     */
    public final IGenotypes toBiallelic(int refAlleleIndex, int altAlleleIndex, int otherwise, short[] cache) {
        // Same recoding as the byte form, stored via shortcode() and wrapped in Genotypes.
        if (cache == null || cache.length != size()) {
            return toBiallelic(refAlleleIndex, altAlleleIndex, otherwise);
        }

        if (otherwise < -1) {
            throw new GenotypeCodingException("Invalid genotype: index of allele must be >= -1, where -1 represents a missing genotype");
        } else if (otherwise >= 4095) {
            throw new GenotypeCodingException("Invalid genotype: index of allele exceed the maximum SWI coding limit of 4094 (<= 4094)");
        } else if (otherwise > 4094) {
            throw new GenotypeCodingException("Cannot encode genotype " + otherwise + " to SWI. The current SWI coding table (G1 and G2) only supports index of allele between [" + -1 + ", " + 4094 + "]. Please set VM option '-Dccf.gbc.swi=<int>' to a larger value (>= " + (otherwise + 1) + ").");
        } else if (otherwise > 254) {
            otherwise = -1;
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        IntArray GTs = new IntArray(9);

        for (int index = 0; index < size(); index++) {
            Genotype genotype = get(index);
            int left;
            int right;

            if (genotype.left() == refAlleleIndex) {
                left = 0;
            } else if (genotype.left() == altAlleleIndex) {
                left = 1;
            } else {
                left = otherwise;
            }

            if (genotype.right() == refAlleleIndex) {
                right = 0;
            } else if (genotype.right() == altAlleleIndex) {
                right = 1;
            } else {
                right = otherwise;
            }

            if (left == -1 && right == -1) {
                genotype = Genotype.MISSING;
            } else {
                genotype = Genotype.of(left, right);

                if (!isPhased()) {
                    genotype = genotype.toUnPhased();
                }
            }

            GTs.ensureIndex(genotype.intcode());
            GTs.offset(genotype.intcode(), 1);
            cache[index] = genotype.shortcode();
        }

        return new Genotypes(isPhased(), cache, GTs);
    }

    /**
     * 使用新的等位基因索引编号进行转换
     *
     * @param refAlleleIndex 参考等位基因编号
     * @param altAlleleIndex 替代等位基因编号
     * @param otherwise      未能命中的内容的填充值
     * @param cache          缓存内容
     * @return 转换等位基因索引后的结果
     */
    public final IGenotypes toBiallelic(int refAlleleIndex, int altAlleleIndex, int otherwise, int[] cache) {
        // Same recoding as the byte form, but full intcodes are stored, with no extra cutoff on
        // the fill value beyond the range checks.
        if (cache == null || cache.length != size()) {
            return toBiallelic(refAlleleIndex, altAlleleIndex, otherwise);
        }

        if (otherwise < -1) {
            throw new GenotypeCodingException("Invalid genotype: index of allele must be >= -1, where -1 represents a missing genotype");
        } else if (otherwise >= 4095) {
            throw new GenotypeCodingException("Invalid genotype: index of allele exceed the maximum SWI coding limit of 4094 (<= 4094)");
        } else if (otherwise > 4094) {
            throw new GenotypeCodingException("Cannot encode genotype " + otherwise + " to SWI. The current SWI coding table (G1 and G2) only supports index of allele between [" + -1 + ", " + 4094 + "]. Please set VM option '-Dccf.gbc.swi=<int>' to a larger value (>= " + (otherwise + 1) + ").");
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        IntArray GTs = new IntArray(9);

        for (int index = 0; index < size(); index++) {
            Genotype genotype = get(index);
            int left;
            int right;

            if (genotype.left() == refAlleleIndex) {
                left = 0;
            } else if (genotype.left() == altAlleleIndex) {
                left = 1;
            } else {
                left = otherwise;
            }

            if (genotype.right() == refAlleleIndex) {
                right = 0;
            } else if (genotype.right() == altAlleleIndex) {
                right = 1;
            } else {
                right = otherwise;
            }

            if (left == -1 && right == -1) {
                genotype = Genotype.MISSING;
            } else {
                genotype = Genotype.of(left, right);

                if (!isPhased()) {
                    genotype = genotype.toUnPhased();
                }
            }

            GTs.ensureIndex(genotype.intcode());
            GTs.offset(genotype.intcode(), 1);
            cache[index] = genotype.intcode();
        }

        return new LargeGenotypes(isPhased(), cache, GTs);
    }

    /**
     * 将基因型进行代码转换，返回一个延迟计算的结果
     *
     * @param mapper 映射函数
     * @return 转换后的结果
     */
    public final IGenotypes map(Function<Genotype, Genotype> mapper) {
        // A null mapper means no change and returns this container.
        if (mapper == null) {
            return this;
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        return new IGenotypes() {
            ICounter counter;

            @Override
            public boolean isPhased() {
                return IGenotypes.this.isPhased();
            }

            @Override
            public int size() {
                return IGenotypes.this.size();
            }

            @Override
            public Genotype get(int index) {
                // A null result from mapper is read as a missing genotype.
                Genotype genotype = mapper.apply(IGenotypes.this.get(index));

                if (genotype == null) {
                    genotype = Genotype.MISSING;
                }

                // Unphased sources force unphased results, whatever the mapper returns.
                if (!isPhased()) {
                    genotype = genotype.toUnPhased();
                }

                return genotype;
            }

            @Override
            public synchronized ICounter counter() {
                if (counter == null) {
                    // Built from the parent counter mapped with mapper itself; the null and
                    // unphasing steps applied in get are not applied here.
                    counter = IGenotypes.this.counter()
                            .map(mapper);
                }

                return counter;
            }
        };
    }

    /**
     * 将基因型进行代码转换，结果写入缓存数组；缓存数组不可用时返回延迟计算的结果
     *
     * @param mapper 映射函数
     * @param cache  缓存数组
     * @return 转换后的结果
     */
    public final IGenotypes map(Function<Genotype, Genotype> mapper, byte[] cache) {
        if (mapper == null) {
            return this;
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        // Falls back to the lazy view when the cache cannot hold exactly one entry per genotype;
        // the array is then left untouched.
        if (cache == null || cache.length != size()) {
            return map(mapper);
        }

        IntArray GTs = new IntArray(9);

        for (int index = 0; index < size(); index++) {
            Genotype genotype = mapper.apply(get(index));
            // Null results and codes of 256 or more become Genotype.MISSING before the unphasing
            // step and the byte store.
            if (genotype == null || (genotype.intcode() >= 256)) {
                genotype = Genotype.MISSING;
            }

            if (!isPhased()) {
                genotype = genotype.toUnPhased();
            }

            GTs.ensureIndex(genotype.intcode());
            GTs.offset(genotype.intcode(), 1);
            cache[index] = genotype.bytecode();
        }

        return new LiteGenotypes(isPhased(), cache, GTs);
    }

    /**
     * 将基因型进行代码转换，结果写入缓存数组；缓存数组不可用时返回延迟计算的结果
     *
     * @param mapper 映射函数
     * @param cache  缓存数组
     * @return 转换后的结果
     */
    public final IGenotypes map(Function<Genotype, Genotype> mapper, short[] cache) {
        if (mapper == null) {
            return this;
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        if (cache == null || cache.length != size()) {
            return map(mapper);
        }

        IntArray GTs = new IntArray(9);

        for (int index = 0; index < size(); index++) {
            Genotype genotype = mapper.apply(get(index));

            // Same as the byte form, but the cutoff is 65536 and codes go through shortcode().
            if (genotype == null || genotype.intcode() >= 65536) {
                genotype = Genotype.MISSING;
            }

            if (!isPhased()) {
                genotype = genotype.toUnPhased();
            }

            GTs.ensureIndex(genotype.intcode());
            GTs.offset(genotype.intcode(), 1);
            cache[index] = genotype.shortcode();
        }

        return new Genotypes(isPhased(), cache, GTs);
    }

    /**
     * 将基因型进行代码转换，结果写入缓存数组；缓存数组不可用时返回延迟计算的结果
     *
     * @param mapper 映射函数
     * @param cache  缓存数组
     * @return 转换后的结果
     */
    public final IGenotypes map(Function<Genotype, Genotype> mapper, int[] cache) {
        if (mapper == null) {
            return this;
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        if (cache == null || cache.length != size()) {
            return map(mapper);
        }

        IntArray GTs = new IntArray(9);

        for (int index = 0; index < size(); index++) {
            Genotype genotype = mapper.apply(get(index));

            // An int array takes any intcode, so only null results are replaced here.
            if (genotype == null) {
                genotype = Genotype.MISSING;
            }

            if (!isPhased()) {
                genotype = genotype.toUnPhased();
            }

            GTs.ensureIndex(genotype.intcode());
            GTs.offset(genotype.intcode(), 1);
            cache[index] = genotype.intcode();
        }

        return new LargeGenotypes(isPhased(), cache, GTs);
    }

    /**
     * 按等位基因编号映射基因型，返回一个延迟计算的结果
     *
     * @param mapping 等位基因映射表：mapping[0] 为缺失 (-1) 的新编号，mapping[i + 1] 为等位基因 i 的新编号 (-1 表示缺失)
     * @return 转换后的结果
     */
    public final IGenotypes map(int[] mapping) {
        if (mapping == null) {
            return this;
        }

        // mapping is indexed by allele + 1 so that allele -1 reads mapping[0]; e.g. mapping {-1,
        // 1, 0} swaps alleles 0 and 1, turning 0/1 into 1/0. Every allele index in the data must
        // be below mapping.length - 1.
        return map(genotype -> Genotype.of(mapping[genotype.left() + 1], mapping[genotype.right() + 1]));
    }

    /**
     * 获取指定相校状态的基因型数据集，返回一个延迟计算的结果
     *
     * @param phased 是否相校
     * @return 指定相校状态的基因型数据集
     */
    public final IGenotypes setPhased(boolean phased) {
        // No wrapper is built when the requested phasing already matches.
        if (phased == isPhased()) {
            return this;
        }

        if (!phased) {
            return toUnphased();
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        // Phased view over unphased data: entries and the counter come unchanged from the parent,
        // and only isPhased reports true.
        return new IGenotypes() {
            @Override
            public boolean isPhased() {
                return true;
            }

            @Override
            public int size() {
                return IGenotypes.this.size();
            }

            @Override
            public Genotype get(int index) {
                return IGenotypes.this.get(index);
            }

            @Override
            public ICounter counter() {
                return IGenotypes.this.counter();
            }
        };
    }

    /**
     * 复制基因型数据到新的可写容器 (延迟计算的结果在此时计算)
     *
     * @return 基因型数据的副本
     */
    @Override
    public IGenotypes clone() {
        // Forces any lazy view: every get is evaluated once into codes before choosing storage.
        int size = size();
        if (size == 0) {
            return CacheGenotypes.EMPTY;
        }

        int[] codes = new int[size];
        int maxCode = 0;
        for (int i = 0; i < size; i++) {
            codes[i] = get(i).intcode();
            maxCode = Math.max(maxCode, codes[i]);
        }

        // Picks the narrowest array that holds the largest code: below 256 a byte array, below
        // 65536 a short array, otherwise the int array itself; e.g. a maximum code of 300 selects
        // shorts.
        if (maxCode < 256) {
            byte[] cache = new byte[size];
            for (int i = 0; i < size; i++) {
                cache[i] = (byte) codes[i];
            }
            // A null tally is passed here, unlike the subset and map paths, which pass the counts
            // they gathered.
            return new LiteGenotypes(isPhased(), cache, null);
        } else if (maxCode < 65536) {
            short[] cache = new short[size];
            for (int i = 0; i < size; i++) {
                cache[i] = (short) codes[i];
            }
            return new Genotypes(isPhased(), cache, null);
        }

        return new LargeGenotypes(isPhased(), codes, null);
    }

    /**
     * 获取未相校的基因型数据集
     *
     * @return 未相校的基因型数据集
     */
    public final IGenotypes toUnphased() {
        if (!isPhased()) {
            return this;
        }

        if (size() == 0) {
            return CacheGenotypes.EMPTY;
        }

        // Lazy view that applies toUnPhased to each parent entry on read.
        return new IGenotypes() {
            ICounter counter;

            @Override
            public boolean isPhased() {
                return false;
            }

            @Override
            public int size() {
                return IGenotypes.this.size();
            }

            @Override
            public Genotype get(int index) {
                return IGenotypes.this.get(index).toUnPhased();
            }

            @Override
            public synchronized ICounter counter() {
                // The counter maps the parent counter through toUnPhased instead of rescanning,
                // and is cached after first use.
                if (counter == null) {
                    counter = IGenotypes.this.counter()
                            .map(Genotype::toUnPhased);
                }

                return counter;
            }
        };
    }

    /**
     * 将基因型的字节编码填入数组
     *
     * @param hashes 哈希数组
     * @param diff   不为空时，记录编码发生变化的位置
     */
    public final void fill(byte[] hashes, LongBits diff) {
        // Without diff, the first size() slots are overwritten unconditionally; hashes must hold
        // at least size() entries.
        if (diff == null) {
            int l = size();

            for (int i = 0; i < l; i++) {
                hashes[i] = get(i).bytecode();
            }
        } else {
            // diff is cleared first so it ends up marking exactly the positions whose byte code
            // changed, e.g. old {1, 2, 3} with new codes {1, 5, 3} sets only bit 1.
            diff.clear();

            int l = size();

            for (int i = 0; i < l; i++) {
                Genotype genotype = get(i);
                if (genotype.bytecode() != hashes[i]) {
                    hashes[i] = genotype.bytecode();
                    diff.set(i);
                }
            }
        }
    }

    /**
     * 将基因型的 short 编码填入数组
     *
     * @param hashes 哈希数组
     * @param diff   不为空时，记录编码发生变化的位置
     */
    public final void fill(short[] hashes, LongBits diff) {
        // Same as the byte form, but compares and stores shortcode().
        if (diff == null) {
            int l = size();

            for (int i = 0; i < l; i++) {
                hashes[i] = get(i).shortcode();
            }
        } else {
            diff.clear();

            int l = size();

            for (int i = 0; i < l; i++) {
                Genotype genotype = get(i);
                if (genotype.shortcode() != hashes[i]) {
                    hashes[i] = genotype.shortcode();
                    diff.set(i);
                }
            }
        }
    }

    /**
     * 将基因型的 int 编码填入数组
     *
     * @param hashes 哈希数组
     * @param diff   不为空时，记录编码发生变化的位置
     */
    public final void fill(int[] hashes, LongBits diff) {
        // Same as the byte form, but compares and stores the full intcode().
        if (diff == null) {
            int l = size();

            for (int i = 0; i < l; i++) {
                hashes[i] = get(i).intcode();
            }
        } else {
            diff.clear();

            int l = size();

            for (int i = 0; i < l; i++) {
                Genotype genotype = get(i);
                if (genotype.intcode() != hashes[i]) {
                    hashes[i] = genotype.intcode();
                    diff.set(i);
                }
            }
        }
    }

    /**
     * 将当前集合转为迭代器
     *
     * @return 迭代器
     */
    @Override
    public final Iterator<Genotype> iterator() {
        return new Iterator<Genotype>() {
            // pointer is the next position to return; hasNext reads size() on every call.
            int pointer = 0;

            @Override
            public boolean hasNext() {
                return pointer < IGenotypes.this.size();
            }

            @Override
            public Genotype next() {
                return IGenotypes.this.get(pointer++);
            }
        };
    }

    /**
     * 基于过滤器，创建一个过滤符合规定的下标迭代器
     *
     * @param filter 过滤器
     * @return 迭代器
     */
    public final IndexIterator where(IFilter<Genotype> filter) {
        // A null filter accepts every index; otherwise the filter is applied to get(index) for
        // each index the iterator tests.
        return new IndexIterator(size(), index -> filter == null || filter.filter(get(index)));
    }

    @Override
    public final String toString() {
        ByteStream container = new ByteStream();

        // isPhased is checked once and passed to toASCII for every element, each followed by a
        // space (byte 32).
        if (isPhased()) {
            for (Genotype genotype : this) {
                container.write(genotype.toASCII(true));
                container.write(32);
            }
        } else {
            for (Genotype genotype : this) {
                container.write(genotype.toASCII(false));
                container.write(32);
            }
        }

        // Moves the write position back one byte to drop the trailing space; it is skipped when
        // nothing was written, so the position never goes below 0.
        if (container.length() > 0) {
            container.wSeek(container.wTell() - 1);
        }

        return container.toBytes().toString();
    }

    /**
     * Returns false for null and true for the same instance; otherwise sizes and phasing must
     * match and each position must hold the same Genotype instance, compared with != rather than
     * equals.
     */
    public final boolean equals(IGenotypes genotypes) {
        if (genotypes == null) {
            return false;
        } else if (genotypes == this) {
            return true;
        } else if (size() != genotypes.size() || isPhased() != genotypes.isPhased()) {
            return false;
        } else {
            for (int i = 0; i < size(); i++) {
                if (get(i) != genotypes.get(i)) {
                    return false;
                }
            }

            return true;
        }
    }
}
