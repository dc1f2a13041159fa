package edu.ixlaza.pmglab.gtb.genome.genotype;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.BEDGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * Storage types of an encoded genotype collection (the GT value of a GTB record).
 * <p>
 * An encoded collection is laid out as
 * <pre>
 *     [counter: length-prefixed bytes of ICounter.encode()] [type byte] [payload]
 * </pre>
 * where the low 7 bits of the type byte hold the type's ordinal and the high bit is set for phased
 * genotypes. The number of genotypes is the counter's total. Payloads by type:
 * <ul>
 *     <li>CBEG (constant): empty, every genotype is the counter's only genotype</li>
 *     <li>EBEG (eight-bit): one byte per genotype code</li>
 *     <li>MBEG (medium): two bytes per genotype code (big-endian)</li>
 *     <li>HBEG (high): three bytes per genotype code (big-endian)</li>
 *     <li>SBEG (sparse): varInt32 m, then m pairs of (varInt32 index gap, varInt32 code) for the
 *     genotypes that differ from the most frequent one</li>
 *     <li>DBEG (dictionary): one byte k (1, 2, 4 or 8), then k-bit indexes into the ascending list
 *     of codes the counter holds, packed from the low bits of each byte</li>
 *     <li>TBEG (twin): two 4-bit genotype codes per byte, low half first (codes below 16)</li>
 *     <li>PLINK_BED: 2-bit PLINK BED codes of a biallelic variant, low bits first</li>
 * </ul>
 */
public enum GenotypesType {
    CBEG,
    EBEG,
    MBEG,
    HBEG,
    SBEG,
    DBEG,
    TBEG,
    PLINK_BED;

    /**
     * Ordinals are written into encoded data, so reordering or inserting constants changes how
     * stored records decode.
     */
    private static final GenotypesType[] TYPES = values();

    /**
     * 由类型字节获取存储类型
     */
    public static GenotypesType getType(byte firstByte) {
        // The high bit is the phased flag, so it is masked off before the lookup.
        int ordinal = firstByte & 0x7F;
        if (ordinal >= TYPES.length) {
            throw new GenotypeCodingException("Unknown genotype storage type: " + ordinal);
        }
        return TYPES[ordinal];
    }

    /**
     * 由类型字节获取相校信息
     */
    public static boolean isPhased(byte firstByte) {
        return (firstByte & 0x80) != 0;
    }

    /**
     * 编码一组基因型, 选择体积最小的存储类型
     *
     * @param genotypes 基因型集合
     * @return 编码 (空集合为 Bytes.EMPTY)
     */
    public static Bytes encode(IGenotypes genotypes) {
        // Null and empty sets give Bytes.EMPTY, with no counter and no type byte.
        if (genotypes == null || genotypes.size() == 0) {
            return Bytes.EMPTY;
        }

        ICounter counter = genotypes.counter();
        boolean phased = genotypes.isPhased();
        int size = genotypes.size();
        ByteStream writer = new ByteStream(size + 16);
        writer.putBytes(counter.encode(), true);

        // genotypes read from a PLINK BED file keep their original block
        if (genotypes instanceof BEDGenotypes && !phased) {
            // The BED block is written only for unphased data. Phased BEDGenotypes go through the
            // general choice below.
            writer.write(type(PLINK_BED, false));
            writer.write(((BEDGenotypes) genotypes).toBED());
            return writer.toBytes();
        }

        int distinct = counter.size();
        if (distinct == 1) {
            writer.write(type(CBEG, phased));
            return writer.toBytes();
        }

        int maxCode = 0;
        TIntIterator iterator = counter.codeIterator();
        while (iterator.hasNext()) {
            maxCode = Math.max(maxCode, iterator.next());
        }

        // sparse counts the genotypes unlike the most frequent one. Each is estimated at 4 bytes
        // for its gap and code.
        int sparse = size - counter.count(counter.argmax());
        long sparseLength = 4L * sparse;
        // The index width comes from the distinct count, so 3 distinct codes give 2 bits. Above
        // 256 no dictionary is possible.
        int bits = distinct <= 2 ? 1 : distinct <= 4 ? 2 : distinct <= 16 ? 4 : distinct <= 256 ? 8 : -1;
        // This includes the width byte. 1000 genotypes at 2 bits give 1 + 2007 / 8 = 251 bytes.
        long dictLength = bits == -1 ? Long.MAX_VALUE : 1 + ((long) size * bits + 7) / 8;
        // Codes below 16 pack two per byte (TBEG), so 1001 genotypes take 501 bytes.
        long rawLength = maxCode < 16 ? (size + 1) / 2 : maxCode < 256 ? size : maxCode < 65536 ? 2L * size : 3L * size;

        // Sparse must be strictly smaller than both others. A tie between dictionary and raw goes
        // to the dictionary.
        if (sparseLength < dictLength && sparseLength < rawLength) {
            writer.write(type(SBEG, phased));
            int major = counter.argmax().intcode();
            writer.putVarInt32(sparse);
            // last starts at -1, so each gap is the index distance to the previous difference.
            // Differences at 3 and 7 give gaps 4 and 4.
            int last = -1;
            for (int i = 0; i < size; i++) {
                int code = genotypes.get(i).intcode();
                if (code != major) {
                    writer.putVarInt32(i - last);
                    writer.putVarInt32(code);
                    last = i;
                }
            }
        } else if (dictLength <= rawLength) {
            writer.write(type(DBEG, phased));
            writer.write(bits);
            TIntIntHashMap dictionary = new TIntIntHashMap(distinct);
            iterator = counter.codeIterator();
            while (iterator.hasNext()) {
                // Each code gets its position in codeIterator order as its index.
                dictionary.put(iterator.next(), dictionary.size());
            }

            int perByte = 8 / bits;
            byte[] packed = new byte[(int) (dictLength - 1)];
            for (int i = 0; i < size; i++) {
                int index = dictionary.get(genotypes.get(i).intcode());
                // With 2 bits, 4 genotypes share a byte. Genotype 5 goes to byte 1 at bits 2 and
                // 3.
                packed[i / perByte] |= (byte) (index << ((i % perByte) * bits));
            }
            writer.write(packed);
        } else if (maxCode < 16) {
            writer.write(type(TBEG, phased));
            byte[] packed = new byte[(size + 1) / 2];
            for (int i = 0; i < size; i++) {
                // Even indexes take the low half of the byte, and odd ones the high half.
                packed[i >> 1] |= (byte) (genotypes.get(i).intcode() << ((i & 1) * 4));
            }
            writer.write(packed);
        } else if (maxCode < 256) {
            writer.write(type(EBEG, phased));
            for (int i = 0; i < size; i++) {
                writer.write(genotypes.get(i).bytecode());
            }
        } else if (maxCode < 65536) {
            writer.write(type(MBEG, phased));
            for (int i = 0; i < size; i++) {
                int code = genotypes.get(i).intcode();
                // The code is big-endian, so code 300 writes 0x01 then 0x2C.
                writer.write((byte) (code >>> 8));
                writer.write((byte) code);
            }
        } else {
            writer.write(type(HBEG, phased));
            for (int i = 0; i < size; i++) {
                int code = genotypes.get(i).intcode();
                writer.write((byte) (code >>> 16));
                writer.write((byte) (code >>> 8));
                writer.write((byte) code);
            }
        }

        return writer.toBytes();
    }

    private static byte type(GenotypesType type, boolean phased) {
        return (byte) (type.ordinal() | (phased ? 0x80 : 0));
    }
}
