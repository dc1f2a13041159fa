/*
 * Represents one gene feature as eight encoded byte fields in a fixed order: gene symbol id, gene
 * id, transcript id, sequence position, exon number, subregion id, type id and second type id.
 * instanceOf wraps such a list in an anonymous implementation. Each getter decodes its field from
 * that list on first use and caches the result. instancesOf cuts a flat list into consecutive
 * groups of eight, one feature per group. toDetail turns the three numeric ids back into strings
 * through caller-supplied sets and builds a readable byte string.
 */
package edu.ixlaza.pmglab.annotation.database.gene;

import edu.ixlaza.pmglab.annotation.VarGeneFeatureType;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.Assert;

public interface IGeneFeature {

    int getGeneSymbolID();

    int getGeneID();

    int getTranscriptID();

    String getSequencePos();

    short getExonNum();

    short getSubRegionID();

    byte getTypeID();

    byte getSecondTypeID();

    Bytes toDetail(IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap);

    List<Bytes> encode();

    static IGeneFeature instanceOf(List<Bytes> codes) {
        // A multiple of eight passes, so 16 codes are accepted, but the getters only read indices
        // 0 to 7.
        Assert.that(codes.size() % 8 == 0);
        return new IGeneFeature() {
            // -1, or null for the position, marks a field as not yet decoded. A field whose stored
            // value really is -1 is decoded again on every call, and the same value comes back
            // each time.
            int geneSymbolID = -1;
            int geneID = -1;
            int transcriptID = -1;
            String sequencePos = null;
            short exonNum = -1;
            short subRegionID = -1;
            byte typeID = -1;
            byte secondTypeID = -1;

            @Override
            public int getGeneSymbolID() {
                if (geneSymbolID == -1) {
                    // Index 0 holds the gene symbol id as a variable-length int; indices 1 and 2
                    // below hold the gene and transcript ids the same way.
                    geneSymbolID = codes.fastGet(0).decodeVarInt32();
                }

                return geneSymbolID;
            }

            @Override
            public int getGeneID() {
                if (geneID == -1) {
                    geneID = codes.fastGet(1).decodeVarInt32();
                }

                return geneID;
            }

            @Override
            public int getTranscriptID() {
                if (transcriptID == -1) {
                    transcriptID = codes.fastGet(2).decodeVarInt32();
                }

                return transcriptID;
            }

            @Override
            public String getSequencePos() {
                if (sequencePos == null) {
                    // Index 3 is kept as text rather than a number.
                    sequencePos = codes.fastGet(3).toString();
                }

                return sequencePos;
            }

            @Override
            public short getExonNum() {
                if (exonNum == -1) {
                    // Indices 4 and 5 hold shorts and indices 6 and 7 hold single bytes, so each
                    // getter uses the decoder matching its field width.
                    exonNum = codes.fastGet(4).decodeShort();
                }

                return exonNum;
            }

            @Override
            public short getSubRegionID() {
                if (subRegionID == -1) {
                    subRegionID = codes.fastGet(5).decodeShort();
                }

                return subRegionID;
            }

            @Override
            public byte getTypeID() {
                if (typeID == -1) {
                    typeID = codes.fastGet(6).decodeByte();
                }

                return typeID;
            }

            @Override
            public byte getSecondTypeID() {
                if (secondTypeID == -1) {
                    secondTypeID = codes.fastGet(7).decodeByte();
                }

                return secondTypeID;
            }

            @Override
            public List<Bytes> encode() {
                // Returns the list passed to instanceOf, not a fresh encoding, so encode followed
                // by instanceOf gives back the same fields.
                return codes;
            }

            @Override
            public Bytes toDetail(IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap) {
                ByteStream sb = new ByteStream();

                // 添加 geneSymb 信息
                sb.writeChar(geneSymbMap.valueOf(getGeneSymbolID()));
                sb.write(':');

                int geneID = getGeneID();
                // A negative gene id means there is none, and its segment and colon are left out.
                // The output then runs symbol, colon, transcript.
                if (geneID >= 0) {
                    sb.writeChar(geneIDMap.valueOf(getGeneID()));
                    sb.write(':');
                }

                sb.writeChar(transcriptIDMap.valueOf(getTranscriptID()));

                sb.writeChar(getSequencePos());

                sb.write(':');
                sb.writeChar(getExonNum());

                sb.writeChar("Exons:");

                // 添加功能区信息
                sb.writeChar(VarGeneFeatureType.getFeatureName(getTypeID()));
                return sb.toBytes();
            }
        };
    }

    static List<IGeneFeature> instancesOf(List<Bytes> codes) {
        // A null or empty input returns an empty list before the multiple-of-eight check runs.
        if (codes == null || codes.isEmpty()) return new List<>(0);
        int size = codes.size();
        Assert.that(size % 8 == 0);

        List<IGeneFeature> returns = new List<>(size / 8);

        // With 24 codes the loop runs three times, giving features from indices 0–7, 8–15 and
        // 16–23.
        for (int i = 0; i < size / 8; i++) {
            returns.add(
                    IGeneFeature.instanceOf(
                            codes.subList(8 * i, 8 * i + 8)
                    )
            );
        }
        return returns;
    }
}
