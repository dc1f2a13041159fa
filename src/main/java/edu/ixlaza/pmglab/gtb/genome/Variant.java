/*
 * Represents one genetic variant: a genome coordinate, an ordered allele set with REF at index 0
 * and ALTs after it, genotypes for all samples, and an optional property map. Each allele added
 * through the add methods is validated and stored upper-case, and its position in the set is the
 * allele code used by the genotypes. Property maps created here are built over one static key set,
 * which the static addPropertyKey methods extend. join, prune and biallelic normalize alleles by
 * dropping ALTs that no genotype uses and trimming the trailing bases all alleles share. join then
 * merges same-coordinate variants that share a REF into one multi-allelic variant, while biallelic
 * splits a variant into one REF/ALT variant per ALT.
 */
package edu.ixlaza.pmglab.gtb.genome;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.indexable.ConcurrentLinkedSet;
import edu.ixlaza.pmglab.container.indexable.DynamicIndexableMap;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.PositionType;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Strand;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.cache.CacheGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.Genotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LargeGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LiteGenotypes;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * 表示一个遗传变异（SNP/Indel）记录
 */
public class Variant implements Comparable<Variant> {
    // 审计字段
    private static final IndexableSet<String> FIELDS = new ConcurrentLinkedSet<>();
    // 坐标
    private final Coordinate coordinate;
    // 基因型信息
    private IGenotypes genotypes = CacheGenotypes.EMPTY;
    // 等位基因-ref,alt1,alt2,alt3...
    private IndexableSet<String> alleles;
    // 变异属性
    private Map<String, Object> property;

    /**
     * 通过染色体字符串和 position 坐标构造
     *
     * @param chr      染色体
     * @param position 坐标
     */
    public Variant(String chr, int position) {
        // Only the coordinate is set here; alleles and property stay null until first written, and
        // genotypes start as CacheGenotypes.EMPTY.
        this.coordinate = new Coordinate(chr, position);
    }

    /**
     * 通过染色体和 position 坐标构造
     *
     * @param chr      染色体
     * @param position 坐标
     */
    public Variant(Chromosome chr, int position) {
        // Same as the string form, but starts from an existing Chromosome value.
        this.coordinate = new Coordinate(chr, position);
    }

    /**
     * 通过坐标构造
     *
     * @param coordinate 坐标
     */
    public Variant(Coordinate coordinate) {
        // A null coordinate is rejected at once, so getCoordinate, compareTo and toString can use
        // the field without further checks.
        if (coordinate == null) {
            throw new NullPointerException("Invalid genome coordinate");
        }

        this.coordinate = coordinate;
    }

    /**
     * 为所有关联 Variant 对象添加自定义字段（便于审计字段）
     */
    public static void addPropertyKey(String field) {
        // FIELDS is static and shared by every property map created in this class, so a key
        // registered here applies to all variants; the lock keeps each registration call atomic
        // with respect to the others.
        synchronized (FIELDS) {
            FIELDS.add(field);
        }
    }

    /**
     * 为所有关联 Variant 对象增添一组审计字段
     */
    public static void addPropertyKeys(Iterable<String> fields) {
        // The whole batch is added under one lock; a key that is already present is absorbed by
        // the set.
        synchronized (FIELDS) {
            for (String field : fields) {
                FIELDS.add(field);
            }
        }
    }

    /**
     * 为所有关联 Variant 对象增添一组来自 {@link IFieldCollection} 的审计字段
     */
    public static void addPropertyKeys(IFieldCollection fieldCollection) {
        synchronized (FIELDS) {
            for (FieldMeta field : fieldCollection) {
                // The key stored is the field's full name, so properties must use that full name
                // to match a registered key.
                FIELDS.add(field.fullName());
            }
        }
    }

    /**
     * 为所有关联 Variant 对象增添一组审计字段
     */
    public static void addPropertyKeys(String[] fields) {
        synchronized (FIELDS) {
            // Bulk add of the array under the same lock as the other registration methods.
            FIELDS.addAll(fields);
        }
    }

    /**
     * 获取所有关联 Variant 对象的审计字段
     */
    public static IndexableSet<String> propertyKeys() {
        // A read-only view is returned, so callers can inspect keys but must go through the add
        // methods to register new ones.
        return FIELDS.asUnmodifiable();
    }

    /**
     * 检查是否是合法的标准等位基因变异（只由标准碱基组成）
     *
     * @param allele Allele
     * @return 是否是标准等位基因
     */
    public static boolean isStandardAllele(String allele) {
        // Null or empty input counts as non-standard, so an empty allele can never pass.
        if (allele == null || allele.length() == 0) {
            return false;
        }

        // Upper-casing first lets lower-case bases count: "acgt" returns true, while "AN" or "*"
        // returns false.
        allele = allele.toUpperCase();
        for (int i = 0; i < allele.length(); i++) {
            char c = allele.charAt(i);

            if (c != 'A' && c != 'T' && c != 'C' && c != 'G') {
                return false;
            }
        }

        return true;
    }

    /**
     * 检测是否是合法的 Allele，合法时返回其大写形式
     * - 1. 必须非空，且长度大于等于 1
     * - 2. 不能包含非 ASCII 字符
     * - 3. 不能包含逗号/分号/空格等符号，这类符号通常作为分割符在文件中使用
     *
     * @param allele 等位基因 ASCII string 字符串
     */
    private static String isValidAllele(Coordinate coordinate, String allele) {
        // Throws GTBComponentException instead of returning a flag; on success it returns the
        // allele upper-cased, and that form is what every add method stores.
        if (allele == null || allele.length() == 0) {
            throw new GTBComponentException("Illegal reference/alternative allele of variant " + coordinate + ": the length of the allele must be >= 1");
        }

        for (int i = 0; i < allele.length(); i++) {
            char c = allele.charAt(i);
            // Whitespace is tested first, so space, tab or newline is reported as non-visible even
            // though each is below 128.
            if (Character.isWhitespace(c)) {
                throw new GTBComponentException("Illegal alternative allele of variant " + coordinate + ": contains non-visible characters (ascii code: " + c + ")");
            } else if (c == ',') {
                throw new GTBComponentException("Illegal alternative allele of variant" + coordinate + ": contains comma (i.e., ,)");
            } else if (c == ';') {
                throw new GTBComponentException("Illegal alternative allele of variant" + coordinate + ": contains semicolon (i.e., ;)");
            } else if (c > 127) {
                throw new GTBComponentException("Illegal alternative allele of variant " + coordinate + ": contains non-ascii characters (char code: " + c + ")");
            }
        }

        // Upper-casing means "a" and "A" become the same set entry, so adding both yields a single
        // allele.
        return allele.toUpperCase();
    }

    /**
     * 依据计算模型对 {@link Variant} 信息进行运算，得到一个综合统计信息
     * 对 null 模型，直接返回 null
     *
     * @param model 计算模型，是一个两运算元的转化函数，输入两个 {@link Variant} 对象，返回一个 {@link IRecord} 对象
     * @return 运算结果
     */
    public static IRecord calculate(Variant v1, Variant v2, BiFunction<Variant, Variant, IRecord> model) {
        // A null model returns null instead of throwing; otherwise the result is whatever the
        // model returns for v1 and v2 in that order.
        if (model == null) {
            return null;
        }

        return model.apply(v1, v2);
    }

    /**
     * 根据 genotype 信息，将一组坐标相同的变异 (variants) 合并
     * <p>
     * - 1. 删除基因型中未出现的 ALT 等位基因
     * - 2. 压缩等位基因右端共有的冗余碱基，例如 ATTC/ACC => ATT/AC
     * - 3. REF 相同的变异合并为一个多等位变异，REF 不同的变异分别输出
     *
     * @param variants 变异集合
     * @return 合并结果
     */
    public static List<Variant> join(Iterable<Variant> variants) {
        // First pass: the coordinate and sample count of the first variant become the reference
        // that every later variant must match. The Iterable is walked twice, so it must be
        // re-iterable.
        Coordinate referenceCoordinate = null;
        int sampleSize = -1;
        for (Variant var : variants) {
            if (referenceCoordinate == null) {
                referenceCoordinate = var.getCoordinate();
            } else if (!referenceCoordinate.equals(var.getCoordinate())) {
                throw new UnsupportedOperationException("Cannot join variants: inconsistent coordinates. Expected: " + referenceCoordinate + ", but found: " + var.getCoordinate());
            }

            // -1 marks that no sample count has been read yet.
            if (sampleSize == -1) {
                sampleSize = var.getGenotypes().size();
            } else if (sampleSize != var.getGenotypes().size()) {
                throw new UnsupportedOperationException("Cannot join variants: inconsistent number of individuals. Expected: " + sampleSize + ", but found: " + var.getGenotypes().size() + " at coordinate " + var.getCoordinate());
            }
        }

        // Empty input leaves referenceCoordinate null, and zero samples also ends here; both cases
        // return List.EMPTY() without normalizing anything.
        if (sampleSize != 0 && referenceCoordinate != null) {
            // 维护两个辅助数据结构：
            // 0. 最终结果
            List<Variant> joinedVariants = new List<>();
            // 1. 以 REF 分组的变异（基准变异, 同 REF 的其他变异）
            List<TEntry<Variant, List<Variant>>> normalizedList = new List<>();

            // Second pass over the same Iterable normalizes each variant and then groups the
            // results by REF.
            for (Variant var : variants) {
                // 丢弃没有等位基因信息的变异
                if (var.numOfAlleles() < 1) {
                    // A variant with no alleles has no REF to group on, so it is dropped from the
                    // result.
                    continue;
                }

                // 1. 剔除未出现的等位基因
                IGenotypes genotypes = var.getGenotypes();
                // ACs holds one count per allele code, with index 0 for REF; an empty array skips
                // the variant.
                int[] ACs;
                {
                    // 各等位基因计数
                    ACs = genotypes.counter().getACs();
                    if (ACs.length == 0) {
                        continue;
                    }
                    // 等位基因映射关系，等位基因在压缩后 INDEX 处需要映射到的位置
                    // mapping[0] 对应缺失 (-1)，mapping[1] 对应 REF (0)
                    int[] mapping = new int[ACs.length + 1];
                    // mapping is indexed by old code + 1, so missing (-1) reads slot 0 and stays
                    // -1; slot 1 is left at the array default 0, so REF keeps code 0 even when its
                    // count is zero.
                    mapping[0] = -1;
                    int index = 1;
                    // Observed ALTs get consecutive new codes from 1 and unobserved ones get -1.
                    // Example: ACs = [10, 0, 4] gives mapping [-1, 0, -1, 1] and index 2, so REF
                    // and the second ALT are kept and old code 2 becomes 1.
                    for (int i = 1; i < ACs.length; i++) {
                        if (ACs[i] > 0) {
                            mapping[i + 1] = index++;
                        } else {
                            mapping[i + 1] = -1;
                        }
                    }

                    // index counts the alleles kept, REF included; when it equals numOfAlleles,
                    // nothing was dropped and neither genotypes nor alleles need rebuilding.
                    if (index != var.numOfAlleles()) {
                        // 存在未出现的 ALT 等位基因
                        genotypes = var.getGenotypes().map(mapping);
                        // REF is added first so it stays at index 0; surviving ALTs follow in
                        // their old order, matching the codes handed out in mapping.
                        IndexableSet<String> alleles = new LinkedSet<>(index);
                        alleles.add(var.alleleOfIndex(0));

                        for (int i = 1; i < ACs.length; i++) {
                            if (mapping[i + 1] != -1) {
                                alleles.add(var.alleleOfIndex(i));
                            }
                        }

                        // var is rebound to a fresh Variant, so the caller's variant is not
                        // altered; properties are not carried over, so joined variants have none.
                        var = new Variant(var.getCoordinate());
                        // Assigned directly, without isValidAllele, because these strings come
                        // from an existing variant.
                        var.alleles = alleles;
                    } else {
                        // No ALT was dropped: the alleles are copied into a fresh Variant, which
                        // revalidates them, and the original genotypes are kept.
                        var = new Variant(var.getCoordinate()).addAlleles(var.getAlleles());
                    }

                    // 2. 等位基因冗余碱基处理
                    // 等位基因冗余碱基压缩：ATTCC/ATCC -> AT/A
                    if (var.isStandardAllele() && var.alleleOfIndex(0).length() > 1) {
                        // Trimming runs only when all alleles are plain A/T/C/G and REF has at
                        // least two bases.
                        String ref = var.alleleOfIndex(0);
                        int offset = 0;
                        // Counts the trailing bases all alleles share with REF. i stops at
                        // ref.length()-2 so REF keeps one base, and ALT.length() <= i+1 stops
                        // before any ALT would be emptied. Example: REF ATTC, ALT ACC: i=0 gives
                        // C=C, so offset 1; i=1 compares T with C and breaks, giving ATT/AC. With
                        // REF alone the inner loop never runs, so REF is cut to its first base.
                        comp:
                        for (int i = 0; i < ref.length() - 1; i++) {
                            char lastBase = ref.charAt(ref.length() - i - 1);
                            for (int j = 1; j < var.numOfAlleles(); j++) {
                                String ALT = var.alleles.valueOf(j);
                                if (ALT.length() <= i + 1 || ALT.charAt(ALT.length() - i - 1) != lastBase) {
                                    break comp;
                                }
                            }
                            offset++;
                        }

                        // Every allele loses the same suffix; alleles that were distinct and share
                        // that suffix keep distinct prefixes, so the set size is unchanged.
                        if (offset > 0) {
                            IndexableSet<String> alleles = new LinkedSet<>(var.numOfAlleles());
                            for (String i : var.alleles) {
                                alleles.add(i.substring(0, i.length() - offset));
                            }
                            var.alleles = alleles;
                        }
                    }
                }

                // Stores genotypes.clone() rather than the object itself, which is still the input
                // variant's own container whenever no ALT was dropped.
                var.genotypes = genotypes.clone();

                // 按 REF 分组
                boolean findList = false;
                // Linear search over the groups; the first normalized variant with a given REF
                // becomes that group's major, and later ones with the same REF are appended as
                // minors.
                for (TEntry<Variant, List<Variant>> standardVariant : normalizedList) {
                    if (standardVariant.getKey().alleleOfIndex(0).equals(var.alleleOfIndex(0))) {
                        // 合并等位基因
                        standardVariant.getValue().add(var);
                        findList = true;
                        break;
                    }
                }

                // 新的 REF，单独成组
                if (!findList) {
                    // An unseen REF opens a new group with an empty minor list, so group order
                    // follows the first appearance of each REF.
                    normalizedList.add(new TEntry<>(var, new List<>()));
                }
            }

            // 4. 依据 REF 合并变异信息
            for (TEntry<Variant, List<Variant>> normalizedVariants : normalizedList) {
                Variant major = normalizedVariants.getKey();
                List<Variant> minors = normalizedVariants.getValue();

                // A group without minors is output as its normalized major unchanged.
                if (minors.size() == 0) {
                    // 无需处理，直接返回
                    joinedVariants.add(major);
                } else {
                    // 依据是否为 Phased 生成基因型结构
                    boolean isPhased = major.getGenotypes().isPhased();
                    // The merged result is phased only if the major and every minor are phased; a
                    // single unphased input makes the whole merge unphased.
                    if (isPhased) {
                        for (Variant minor : minors) {
                            if (!minor.getGenotypes().isPhased()) {
                                isPhased = false;
                                break;
                            }
                        }
                    }

                    // 4.1 生成最终的变异基因型信息
                    Variant finalJoinedVariant = new Variant(major.getCoordinate()).addAlleles(major.alleles);
                    // 组装等位基因
                    for (Variant minor : minors) {
                        // The major's alleles come first and keep their codes; a minor's REF and
                        // any ALT already present are not added again, so only new ALTs are
                        // appended.
                        finalJoinedVariant.addAlleles(minor.alleles);
                    }

                    // 构建基因型信息
                    IGenotypes finalGenotypes = finalJoinedVariant.numOfAlleles() <= 15 ?
                            // 等位基因数不超过 15
                            new LiteGenotypes(sampleSize, isPhased) :
                            // 等位基因数不超过 255
                            finalJoinedVariant.numOfAlleles() <= 255 ? new Genotypes(sampleSize, isPhased) : new LargeGenotypes(sampleSize, isPhased);
                    // The container type follows the merged allele count: up to 15 uses
                    // LiteGenotypes, up to 255 uses Genotypes, and anything larger uses
                    // LargeGenotypes, each sized to sampleSize.
                    finalJoinedVariant.setGenotypes(finalGenotypes);

                    // 4.2 现在将每一个基因型信息重新映射起来
                    IGenotypes[] remappedGenotypes = new IGenotypes[minors.size() + 1];
                    // Slot 0 holds the major's genotypes without remapping, since its alleles
                    // occupy the same leading positions in the merged set.
                    remappedGenotypes[0] = major.getGenotypes().setPhased(isPhased);
                    for (int i = 0; i < minors.size(); i++) {
                        Variant v = minors.get(i);

                        // 基因型映射
                        int[] mapping = new int[v.numOfAlleles() + 1];
                        // Each old code of the minor maps to the index of the same allele string
                        // in the merged set. Example: major A/G and minor A/T merge to A,G,T, so
                        // the minor's mapping is [-1, 0, 2].
                        mapping[0] = -1;
                        for (int j = 0; j < v.numOfAlleles(); j++) {
                            // 搜索这个基因型存放于新变异信息中 INDEX 的位置
                            mapping[j + 1] = finalJoinedVariant.indexOfAllele(v.alleleOfIndex(j));
                        }
                        remappedGenotypes[i + 1] = v.getGenotypes().setPhased(isPhased).map(mapping);
                    }

                    // 4.3 构建基因型信息（依据 phased/unPhased）
                    if (isPhased) {
                        // Phased merge, per sample and haplotype: the first non-missing code is
                        // taken, but a code of 0 or -1 can still be replaced by a later call.
                        // Example: major 0|1 and minor 2|0 give left 0 then 2, right 1, so 2|1.
                        for (int i = 0; i < sampleSize; i++) {
                            int left = -1;
                            int right = -1;

                            for (IGenotypes g : remappedGenotypes) {
                                Genotype genotype = g.get(i);
                                if (genotype.left() != -1 && left <= 0) {
                                    left = genotype.left();
                                }
                                if (genotype.right() != -1 && right <= 0) {
                                    right = genotype.right();
                                }
                            }
                            finalGenotypes.set(i, Genotype.of(left, right));
                        }
                    } else {
                        // Unphased merge: each sample's pair is rebuilt from every input in order,
                        // and allele1 <= allele2 is kept after each step.
                        for (int s = 0; s < sampleSize; s++) {
                            int allele1 = -1;
                            int allele2 = -1;

                            for (IGenotypes g : remappedGenotypes) {
                                Genotype genotype = g.get(s);
                                // SAMPLE 存在数据
                                if (genotype.getAN() == 1) {
                                    // 1. 该样本尚未存在任何基因型数据
                                    if (allele2 == -1) {
                                        allele2 = genotype.right();
                                    }
                                    // 2. 该样本缺失第一个基因型
                                    else if (allele1 == -1) {
                                        // 冲突基因型直接抛弃
                                        if (allele2 == genotype.right()) {
                                            // A code equal to the one already held is skipped, so
                                            // allele1 stays missing.
                                            continue;
                                        }
                                        // A second, different code fills the empty slot; the swap
                                        // below then reorders the pair.
                                        allele1 = genotype.right();
                                    }
                                    // 3. 该样本已有两个等位基因，仅用新等位基因替换 REF
                                    else {
                                        // With both slots filled, a code already present is
                                        // ignored; a new code may replace a REF (0), allele1
                                        // first, and otherwise it is dropped.
                                        if (allele1 == genotype.right() || allele2 == genotype.right()) {
                                            continue;
                                        }

                                        if (allele1 == 0) {
                                            allele1 = genotype.right();
                                        } else if (allele2 == 0) {
                                            allele2 = genotype.right();
                                        }
                                    }
                                } else if (genotype.getAN() == 2) {
                                    // 1. 该样本尚未存在任何基因型数据
                                    if (allele1 == -1 && allele2 == -1) {
                                        // The first diploid call for the sample is taken whole.
                                        allele1 = genotype.left();
                                        allele2 = genotype.right();
                                    } else if (allele1 == -1) {
                                        // allele2 is held from a haploid call: if the new genotype
                                        // contains it, or allele2 is REF, the genotype replaces
                                        // the pair. Example: allele2 = 2 and genotype 0/1 fall to
                                        // the next branch, giving allele1 = 1, which sorts to 1/2.
                                        if (allele2 == genotype.left() || allele2 == genotype.right() || allele2 == 0) {
                                            allele1 = genotype.left();
                                            allele2 = genotype.right();
                                        } else if (genotype.left() == 0) {
                                            allele1 = genotype.right();
                                        } else if (genotype.right() == 0) {
                                            allele1 = 0;
                                        } else {
                                            allele1 = genotype.left();
                                            allele2 = genotype.right();
                                        }
                                    } else {
                                        // Both slots are filled: if both are REF the genotype
                                        // replaces them; if only allele1 is REF, it takes the
                                        // genotype's other code when the genotype shares allele2.
                                        // Example: held 0/1 and genotype 1/2 become 2/1, which
                                        // sorts to 1/2.
                                        if (allele1 == 0 && allele2 == 0) {
                                            allele1 = genotype.left();
                                            allele2 = genotype.right();
                                        } else if (allele1 == 0) {
                                            if (allele2 == genotype.left()) {
                                                allele1 = genotype.right();
                                            } else if (allele2 == genotype.right()) {
                                                allele1 = genotype.left();
                                            } else if (genotype.left() == 0) {
                                                allele1 = genotype.right();
                                            }
                                        }
                                    }
                                }

                                // Keeping the smaller code in allele1 lets the checks above read
                                // allele1 == 0 as REF being present, and lets -1 (missing) sort
                                // first.
                                if (allele1 > allele2) {
                                    int temp = allele1;
                                    allele1 = allele2;
                                    allele2 = temp;
                                }
                            }
                            // A sample that no input called stays -1/-1.
                            finalGenotypes.set(s, Genotype.of(allele1, allele2));
                        }
                    }

                    joinedVariants.add(finalJoinedVariant);
                }
            }
            // The result holds one variant per distinct REF, in the order the REFs first appeared.
            return joinedVariants;
        } else {
            return List.EMPTY();
        }
    }

    /**
     * 获取坐标类型信息
     */
    public PositionType getPositionType() {
        // Delegates to the coordinate; Variant keeps no separate copy of position type, strand,
        // chromosome or position.
        return coordinate.getPositionType();
    }

    /**
     * 获取坐标链信息
     */
    public Strand getStrand() {
        return coordinate.getStrand();
    }

    /**
     * 获取染色体信息
     *
     * @return 染色体信息
     */
    public Chromosome getChromosome() {
        return coordinate.getChromosome();
    }

    /**
     * 获取变异位置信息
     *
     * @return 变异位置信息
     */
    public int getPosition() {
        return coordinate.getPosition();
    }

    /**
     * 获取变异基因组坐标信息
     *
     * @return 坐标信息
     */
    public Coordinate getCoordinate() {
        return this.coordinate;
    }

    /**
     * 依据 {@link  Coordinate} 构建一个变异
     * - 这里移交所有原格式变异的属性信息
     *
     * @param coordinate 新的坐标信息
     * @return 基于 {@param coordinate} 生成的 Variant 对象
     */
    public Variant setCoordinate(Coordinate coordinate) {
        // The new variant receives the same alleles set, genotypes object and property map by
        // reference, so later in-place changes such as clearAlleles or clearProperty affect both.
        Variant returns = new Variant(coordinate);
        returns.alleles = alleles;
        returns.genotypes = genotypes;
        returns.property = property;

        return returns;
    }

    /**
     * 删除所有元表数据
     *
     * @return 删除元表数据后的 Variant
     */
    public Variant clearProperty() {
        // Clears the map in place and keeps the reference; with no map nothing is created.
        if (property != null) {
            property.clear();
        }
        return this;
    }

    /**
     * 删除所有 allele 信息
     *
     * @return 删除所有 allele 信息后的 Variant
     */
    public Variant clearAlleles() {
        // alleles is null until the first add, and clear is called on it directly, so at least one
        // allele must have been added.
        alleles.clear();
        return this;
    }

    /**
     * 精简当前的等位基因信息
     * 1. 删除基因型中未出现的 ALT 等位基因，并重新映射基因型（至少保留一个 ALT）
     * 2. 压缩所有等位基因右端共有的冗余碱基
     *
     * @return 是否删除了等位基因
     */
    public boolean prune() {
        boolean status;
        // Dropping ALTs runs only with REF plus at least two ALTs and at least one sample; the
        // suffix trimming below runs in every case.
        if (this.numOfAlleles() < 3 || this.genotypes.size() == 0) {
            status = false;
        } else {
            // 1. 等位基因信息压缩
            int[] ACs;
            {
                // 各等位基因计数
                ACs = genotypes.counter().getACs();
                // 等位基因映射关系，等位基因在压缩后 INDEX 处需要映射到的位置
                // mapping[0] 对应缺失 (-1)，mapping[1] 对应 REF (0)
                int[] mapping = new int[ACs.length + 1];
                // Same code mapping as in join: slot 0 keeps missing as -1, slot 1 stays 0 for
                // REF, and observed ALTs are renumbered from 1.
                mapping[0] = -1;
                int index = 1;
                for (int i = 1; i < ACs.length; i++) {
                    if (ACs[i] > 0) {
                        mapping[i + 1] = index++;
                    } else {
                        mapping[i + 1] = -1;
                    }
                }

                // Unlike join, prune rewrites this variant's genotypes and alleles in place.
                if (index != this.numOfAlleles()) {
                    // 存在未出现的 ALT 等位基因
                    this.genotypes = this.genotypes.map(mapping);
                    IndexableSet<String> alleles = new LinkedSet<>(index);
                    alleles.add(alleleOfIndex(0));

                    for (int i = 1; i < ACs.length; i++) {
                        if (ACs[i] > 0) {
                            alleles.add(alleleOfIndex(i));
                        }
                    }

                    // 保留至少一个变异类型信息
                    if (alleles.size() == 1) {
                        // When no ALT was observed, the first original ALT is kept so the variant
                        // never shrinks to REF alone; its count is zero, so the remapped genotypes
                        // hold no call for it.
                        alleles.add(alleleOfIndex(1));
                    }
                    this.alleles = alleles;
                    status = true;
                } else {
                    status = false;
                }
            }
        }

        // 2. 等位基因冗余碱基处理
        if (this.isStandardAllele() && alleleOfIndex(0).length() > 1) {
            String ref = alleleOfIndex(0);
            int offset = 0;

            // Counts the trailing bases shared by REF and every ALT, keeping at least one base in
            // each. Example: ATTCC/ATCC match at i=0, 1 and 2, then stop at i=3 because the ALT
            // has length 4, so offset 3 gives AT/A.
            comp:
            for (int i = 0; i < ref.length() - 1; i++) {
                for (int j = 1; j < numOfAlleles(); j++) {
                    String ALT = this.alleles.valueOf(j);
                    if (ALT.length() <= i + 1 || ALT.charAt(ALT.length() - i - 1) != ref.charAt(ref.length() - i - 1)) {
                        break comp;
                    }
                }
                offset++;
            }

            // Trimming does not affect the return value; status reports only whether ALTs were
            // dropped.
            if (offset > 0) {
                IndexableSet<String> alleles = new LinkedSet<>(this.numOfAlleles());
                for (String i : this.alleles) {
                    alleles.add(i.substring(0, i.length() - offset));
                }
                this.alleles = alleles;
            }
            return status;
        } else {
            return status;
        }
    }

    /**
     * 依据指定的 key 和指定类型的元表信息，实时配置该变异
     *
     * @param property      属性 key
     * @param objectForCall 属性值
     */
    public Variant setProperty(String property, Object objectForCall) {
        // The map is created lazily; writing a null value with no map does nothing.
        if (this.property == null) {
            // 不需要写元表
            if (objectForCall == null) {
                return this;
            }

            // New maps are built over the static FIELDS set, so registered keys are shared with
            // every other variant's map.
            this.property = new DynamicIndexableMap<>(FIELDS);
        }

        // 值为 null 且 key 不存在时无需写入
        if (objectForCall == null && !this.property.containsKey(property)) {
            return this;
        }
        this.property.put(property, objectForCall);
        return this;
    }

    /**
     * 替换变异的所有属性
     *
     * @return 当前变异
     */
    public Variant setProperty(Map<String, Object> property) {
        // The given map replaces the current one as-is and need not be built over FIELDS; null is
        // accepted and later reads return null.
        this.property = property;
        return this;
    }

    public Variant setPropertyFrom(Map<String, Object> property) {
        // A null or empty source leaves this variant untouched and creates no map.
        if (property == null || property.size() == 0) {
            return this;
        } else {
            if (this.property == null) {
                this.property = new DynamicIndexableMap<>(FIELDS);
            }

            for (String key : property.keySet()) {
                Object value = property.get(key);
                // Null values are skipped, so they never overwrite existing entries; non-null
                // values overwrite same-key entries, and other keys remain.
                if (value != null) {
                    this.property.put(key, value);
                }
            }

            return this;
        }
    }

    /**
     * 获取指定 key 的属性值
     *
     * @param key key
     * @return 属性值
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        if (property == null) {
            return null;
        }

        // The cast is unchecked: T is chosen by the caller, and a wrong T fails with
        // ClassCastException where the caller uses the result.
        return (T) property.get(key);
    }

    /**
     * 获取指定 key 的属性值（作为字符串返回）
     *
     * @param key key
     * @return 属性值（作为字符串返回）
     */
    public String getPropertyAsString(String key) {
        // Returns null both when the key is absent and when its stored value is null.
        Object value = this.getProperty(key);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * 获取变异对应的指定类型坐标
     *
     * @param positionType 指定的坐标类型
     * @return 指定类型的坐标
     */
    public int getPosition(PositionType positionType) {
        // Converts through the coordinate, so the result depends only on the coordinate and the
        // requested type.
        return this.coordinate.getPosition(positionType);
    }

    /**
     * 获取基因型对象
     *
     * @return {@link IGenotypes} 类，包含了所有样本的基因型信息
     */
    public IGenotypes getGenotypes() {
        return this.genotypes;
    }

    /**
     * 设置基因型信息
     *
     * @return 当前变异
     */
    public Variant setGenotypes(IGenotypes genotypes) {
        // Null is replaced by CacheGenotypes.EMPTY, so this setter never stores null and callers
        // can read size() directly.
        if (genotypes == null) {
            this.genotypes = CacheGenotypes.EMPTY;
        } else {
            this.genotypes = genotypes;
        }

        return this;
    }

    /**
     * 等位基因是否是有效的 Allele，由标准碱基 (ATCG 字母组成的字符串) 组成
     * 若 Allele 不存在/为空，返回 false
     *
     * @return Allele 是否为有效的 Allele
     */
    public boolean isStandardAllele() {
        // No alleles counts as non-standard; otherwise each allele is checked with the static
        // test, and the first failure returns false.
        if (alleles == null || alleles.size() == 0) {
            return false;
        }

        for (String allele : alleles) {
            if (!isStandardAllele(allele)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 添加一个等位基因
     *
     * @param allele 等位基因 ASCII string 字符串
     */
    public Variant addAllele(String allele) {
        // A null allele is ignored. The set is created lazily with room for REF and one ALT, and
        // the first allele added becomes REF at index 0; adding an existing allele changes
        // nothing.
        if (allele != null) {
            if (alleles == null) {
                alleles = new LinkedSet<>(2);
            }
            alleles.add(isValidAllele(coordinate, allele));
        }
        return this;
    }

    /**
     * 增添一组新的等位基因信息
     *
     * @param alleles 待添加的等位基因
     * @return 当前变异，包含增添的等位基因信息
     */
    public Variant addAlleles(String[] alleles) {
        // A null array is ignored; elements are validated one by one, so if a later element fails,
        // the ones before it stay added.
        if (alleles != null) {
            if (this.alleles == null) {
                this.alleles = new LinkedSet<>(2);
            }

            for (String allele : alleles) {
                this.alleles.add(isValidAllele(coordinate, allele));
            }
        }
        return this;
    }

    /**
     * 增添一组新的等位基因信息
     *
     * @param alleles 待添加的等位基因
     * @return 当前变异，包含增添的等位基因信息
     */
    public Variant addAlleles(Iterable<String> alleles) {
        // Same rules as the array form, for any Iterable, including another allele set.
        if (alleles != null) {
            if (this.alleles == null) {
                this.alleles = new LinkedSet<>(2);
            }

            for (String allele : alleles) {
                this.alleles.add(isValidAllele(coordinate, allele));
            }
        }
        return this;
    }

    /**
     * 获取所有等位基因信息（不可修改）
     *
     * @return 所有等位基因信息
     */
    public IndexableSet<String> getAlleles() {
        // With no alleles an empty set is returned instead of null; otherwise a read-only view.
        if (alleles == null) {
            return LinkedSet.EMPTY();
        }
        return alleles.asUnmodifiable();
    }

    /**
     * 通过 index 获取变异的等位基因
     *
     * @param index 使用正整数进行索引检索，从 0 开始，其中 0 为参考等位基因
     * @return 对应索引的等位基因信息，如果没有等位基因信息，则返回 null
     */
    public String alleleOfIndex(int index) {
        // Returns null when no allele has been added yet; index 0 is REF.
        if (alleles == null) {
            return null;
        }
        return this.alleles.valueOf(index);
    }

    /**
     * 通过等位基因检索索引
     *
     * @param allele 等位基因
     * @return 在对应等位基因在所有等位基因中 Index，如果没有对应索引的等位基因，则返回 -1
     */
    public int indexOfAllele(String allele) {
        // Stored alleles are upper-case, so the lookup must use upper-case text; -1 is returned
        // when no allele has been added.
        if (alleles == null) {
            return -1;
        }

        return alleles.indexOf(allele);
    }

    public int numOfAlleles() {
        // Returns 0 before the first allele is added, so callers need no null check.
        if (alleles == null) {
            return 0;
        }
        return alleles.size();
    }

    public String toString() {
        // Empty allele, property and genotype parts are left out, so a bare variant prints as its
        // coordinate alone.
        return coordinate +
                ((alleles != null && alleles.size() != 0) ? (", alleles=" + alleles) : "") +
                ((property != null && property.size() != 0) ? (", property=" + property) : "") +
                ((genotypes != null && genotypes.size() != 0) ? (", genotypes=" + genotypes) : "");
    }

    public int compareTo(Variant o) {
        // Ordering uses the coordinate only, so two variants at the same coordinate compare as 0
        // even when their alleles differ.
        return coordinate.compareTo(o.coordinate);
    }

    /**
     * 对多等位基因变异进行二等位基因化的链式调用
     */
    public List<Variant> biallelic(BiallelicMode mode) {
        // Calls this.alleles.size() directly, so at least one allele must have been added first.
        // genotypes is read once and reused for the one- and two-allele cases.
        List<Variant> variants = new List<>();
        IGenotypes genotypes = this.genotypes;

        // 1. 检测所有合法的等位基因信息
        if (this.alleles.size() == 0) {
            // A variant with an empty allele set is returned itself, not copied.
            variants.add(this);
        } else if (this.alleles.size() == 1) {
            // A REF-only variant with a multi-base standard REF is cut to its first base in a new
            // variant that carries the same genotypes object and a copy of the properties.
            if (isStandardAllele(this.alleleOfIndex(0)) && this.alleleOfIndex(0).length() > 1) {
                Variant variant = new Variant(this.coordinate).setPropertyFrom(this.property);
                // 1. 截断 REF/ALT 等位基因右端多余的碱基
                variant.addAllele(this.alleleOfIndex(0).substring(0, 1));

                variant.setGenotypes(genotypes);

                variants.add(variant);
            } else {
                variants.add(this);
            }
        } else if (this.alleles.size() == 2) {
            // 2. 检测并截断等位基因冗余碱基
            String refAllele = this.alleleOfIndex(0);
            String altAllele = this.alleleOfIndex(1);

            // With exactly two alleles, trimming is skipped when either allele is a single base or
            // non-standard, and this variant is returned itself.
            if (refAllele.length() == 1 || altAllele.length() == 1 || !isStandardAllele(refAllele) || !isStandardAllele(altAllele)) {
                // 一端为填充碱基，不对等位基因进行压缩
                variants.add(this);
            } else {
                // 都为正常碱基
                int offsetBase = 0;
                // Counts shared trailing bases, stopping one short of the shorter allele so each
                // keeps a base. Example: ACGT/AGT match at i=1 and i=2, then stop at i=3, so
                // offset 2 gives AC/A.
                for (int i = 1; i < Math.min(refAllele.length(), altAllele.length()) && ((refAllele.charAt(refAllele.length() - i) == altAllele.charAt(altAllele.length() - i))); i++) {
                    offsetBase++;
                }

                if (offsetBase == 0) {
                    variants.add(this);
                } else {
                    // Genotypes are reused unchanged because codes 0 and 1 still mean REF and the
                    // single ALT.
                    Variant variant = new Variant(this.coordinate).setPropertyFrom(this.property);
                    variant.setGenotypes(genotypes);

                    for (String allele : this.alleles) {
                        variant.addAllele(allele.substring(0, allele.length() - offsetBase));
                    }

                    variants.add(variant);
                }
            }
        } else {
            String refAllele = this.alleleOfIndex(0);
            // A single-base or non-standard REF yields one untrimmed REF/ALT variant per ALT.
            if (refAllele.length() == 1 || !isStandardAllele(refAllele)) {
                // 一端为填充碱基，不对任何等位基因进行压缩，但配置不同的基因型即可
                for (int altAlleleIndex = 1; altAlleleIndex < this.alleles.size(); altAlleleIndex++) {
                    Variant variant = new Variant(this.coordinate).setPropertyFrom(this.property);

                    variant.addAllele(refAllele);
                    variant.addAllele(this.alleleOfIndex(altAlleleIndex));

                    // 配置基因型
                    if (mode == null || mode == BiallelicMode.SET_TO_MISSING) {
                        // toBiallelic is called with REF code 0, this ALT's code and a fill of -1,
                        // which is also used when mode is null; SET_TO_REF passes 0 instead.
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1));
                    } else if (mode == BiallelicMode.SET_TO_REF) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, 0));
                    } else if (mode == BiallelicMode.DISCARD_GENOTYPE) {
                        // DISCARD_GENOTYPE uses the -1 fill and then turns any genotype with a
                        // missing side into Genotype.MISSING.
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1).map(genotype -> {
                            if (genotype.left() == -1 || genotype.right() == -1) {
                                return Genotype.MISSING;
                            }
                            return genotype;
                        }));
                    } else {
                        // A mode value not handled above is reported by its name.
                        throw new GTBComponentException(mode.toString());
                    }

                    variants.add(variant);
                }
            } else {
                // 都为正常碱基，尝试对等位基因进行压缩
                for (int altAlleleIndex = 1; altAlleleIndex < this.alleles.size(); altAlleleIndex++) {

                    // 1. 配置 REF/ALT
                    String altAllele = this.alleleOfIndex(altAlleleIndex);
                    // 配置等位基因，对等位基因进行可能的压缩
                    Variant variant = new Variant(this.coordinate).setPropertyFrom(this.property);
                    // An ALT that is a single base or non-standard is paired with the full REF and
                    // left untrimmed.
                    if (altAllele.length() == 1 || !isStandardAllele(altAllele)) {
                        // ALT 中存在N/*碱基，无法进行等位基因压缩
                        variant.addAllele(refAllele);
                        variant.addAllele(altAllele);
                    } else {
                        // 检测与 REF 等位基因的重合序列长度
                        int offsetBase = 0;
                        // The offset is worked out per ALT, so each split pair can be trimmed by a
                        // different amount. Example: REF ACGT with ALT AGT gives AC/A, while ALT
                        // ACGG mismatches at once and stays ACGT/ACGG.
                        for (int i = 1; i < Math.min(refAllele.length(), altAllele.length()) && ((refAllele.charAt(refAllele.length() - i) == altAllele.charAt(altAllele.length() - i))); i++) {
                            offsetBase++;
                        }

                        if (offsetBase == 0) {
                            // 不存在重叠信息，无法压缩
                            variant.addAllele(refAllele);
                            variant.addAllele(altAllele);
                        } else {
                            // 等位基因存在可能的压缩空间
                            variant.addAllele(refAllele.substring(0, refAllele.length() - offsetBase));
                            variant.addAllele(altAllele.substring(0, altAllele.length() - offsetBase));
                        }
                    }

                    // 配置基因型
                    if (mode == null || mode == BiallelicMode.SET_TO_MISSING) {
                        // Genotype handling for each mode is the same as in the untrimmed branch;
                        // trimming changes only the allele strings.
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1));
                    } else if (mode == BiallelicMode.SET_TO_REF) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, 0));
                    } else if (mode == BiallelicMode.DISCARD_GENOTYPE) {
                        variant.setGenotypes(this.genotypes.toBiallelic(0, altAlleleIndex, -1).map(genotype -> {
                            if (genotype.left() == -1 || genotype.right() == -1) {
                                return Genotype.MISSING;
                            }
                            return genotype;
                        }));
                    } else {
                        throw new GTBComponentException(mode.toString());
                    }

                    // One variant is added per ALT, in ALT index order.
                    variants.add(variant);
                }
            }
        }

        return variants;
    }

    /**
     * Chooses how biallelic builds each split variant's genotypes: SET_TO_MISSING (also used for a
     * null mode) passes -1 to toBiallelic, SET_TO_REF passes 0, and DISCARD_GENOTYPE passes -1 and
     * then blanks any half-missing genotype.
     */
    public enum BiallelicMode {
        SET_TO_MISSING,
        SET_TO_REF,
        DISCARD_GENOTYPE,;
    }
}
