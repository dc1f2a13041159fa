/*
 * Annotates variants from gene model databases. Reader.find collects every loaded transcript whose
 * interval overlaps the variant's reference bases. annotate then turns those hits into one byte
 * record list per database, parallel per-gene lists, and a marked feature and gene, and decides
 * whether the variant is kept. setDises and setIndexes must run before loadDefaultDatabases,
 * because it passes the distances and index sets to the loader and fixes the field list. Kept
 * variants are counted in variantsCounters, indexed by their marked feature.
 */
package edu.ixlaza.pmglab.annotation.database;

import edu.ixlaza.pmglab.annotation.Transcript;
import edu.ixlaza.pmglab.annotation.VarGeneFeatureType;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.VarIntCodec;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.ShortList;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Annotates variants with their gene features on the transcripts of the gene model databases
 * (group "GeneFeature"): one field per database with the encoded features on each hit transcript
 * (see IGeneFeature), the hit genes with their sub-region types and features, and the most severe
 * feature with its gene. Variants are kept when they have a selected feature and a retained (not
 * excluded) gene.
 */
public class GeneFeatureDatabases extends Database<GeneFeatureDatabases.Hit, Variant> {
    static final String GROUP = "GeneFeature";

    final TIntSet selectedFeatureSet;
    final Set<String> excludedGenes;
    final Set<String> retainedGenes;
    /**
     * Indexed by the marked feature index. A feature index at or beyond the array length is not
     * counted.
     */
    final AtomicInteger[] variantsCounters;

    /**
     * These defaults are used unless setDises is called before loading. The upstream and
     * downstream distances are passed to the loader, while splicingDis is passed to
     * Transcript.annotate for each hit.
     */
    int upstreamDis = 1000;
    int downstreamDis = 1000;
    int splicingDis = 3;
    IndexableSet<String> geneSymbMap;
    IndexableSet<String> geneIDMap;
    IndexableSet<String> transcriptIDMap;
    TIntSet canonicalTranscriptIDSet;

    final List<String> databaseNames = new List<>();
    final List<Map<Chromosome, IntIntervalTree<Transcript>>> databases = new List<>();
    /**
     * Holds only the group until loadDefaultDatabases replaces it with the full, unmodifiable
     * field list.
     */
    FieldGroupMeta fields = new FieldGroupMeta(GROUP);

    /**
     * A transcript hit by a variant, with the index of its database.
     */
    public static final class Hit {
        /**
         * Position of the transcript's database in databases and databaseNames. It also selects
         * the slot in annotate's per-database record list.
         */
        final int database;
        final Transcript transcript;

        Hit(int database, Transcript transcript) {
            this.database = database;
            this.transcript = transcript;
        }
    }

    public GeneFeatureDatabases(TIntSet selectedFeatureSet, Set<String> excludedGenes, Set<String> retainedGenes, AtomicInteger[] variantsCounters) {
        this.selectedFeatureSet = selectedFeatureSet;
        this.excludedGenes = excludedGenes;
        this.retainedGenes = retainedGenes;
        this.variantsCounters = variantsCounters;
    }

    public void setDises(int upstreamDis, int downstreamDis, int splicingDis) {
        this.upstreamDis = upstreamDis;
        this.downstreamDis = downstreamDis;
        this.splicingDis = splicingDis;
    }

    public void setIndexes(IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet) {
        this.geneSymbMap = geneSymbMap;
        this.geneIDMap = geneIDMap;
        this.transcriptIDMap = transcriptIDMap;
        this.canonicalTranscriptIDSet = canonicalTranscriptIDSet;
    }

    /**
     * Loads the transcripts of the gene model databases, whose names and paths must already be
     * resolved (GeneFeatureDBUtility.fillPathWithDefaultDatabases).
     */
    public void loadDefaultDatabases(List<DatabaseDescription> descriptions) throws IOException {
        // Fields are built in a local copy and published only after all databases load. A failed
        // load throws before this.fields or Variant's property keys change.
        FieldGroupMeta fields = new FieldGroupMeta(GROUP);
        for (DatabaseDescription description : descriptions) {
            Map<Chromosome, IntIntervalTree<Transcript>> trees = GeneFeatureDBUtility.loadRefGeneSeqs(description.getName(), description.getPath(),
                    geneSymbMap, geneIDMap, transcriptIDMap, upstreamDis, downstreamDis);
            if (trees == null) {
                throw new IOException("Failed to load the gene model database " + description.getName() + " from " + description.getPath());
            }
            databaseNames.add(description.getName());
            databases.add(trees);
            // One bytecodeList field per database, added in description order, the same order as
            // databases. The five gene-level fields always follow them.
            fields.addField(description.getName(), FieldType.bytecodeList);
        }

        fields.addField("HitGenes", FieldType.int32List);
        fields.addField("HitGeneRegionTypes", FieldType.int16List);
        fields.addField("HitGeneFeatures", FieldType.int16List);
        fields.addField("MarkGeneFeature", FieldType.varInt32);
        fields.addField("MarkFeatureGene", FieldType.varInt32);
        this.fields = fields.asUnmodifiable();
        Variant.addPropertyKeys(this.fields);
    }

    @Override
    public IFieldCollection getAllFields() {
        return fields;
    }

    @Override
    public boolean annotate(List<Hit> sources, long pointer, Variant variant) {
        // Fills every database slot with null so set(hit.database, ...) can address any index. A
        // database with no annotated hit keeps null, and its property is set to null.
        List<List<Bytes>> encoded = new List<>(databases.size());
        for (int i = 0; i < databases.size(); i++) {
            encoded.add(null);
        }

        // per gene: the most severe feature, the feature on its canonical transcript and the sub-region type
        TIntObjectHashMap<int[]> genes = new TIntObjectHashMap<>();
        IntList geneOrder = new IntList();

        for (Hit hit : sources) {
            Transcript transcript = hit.transcript;
            Transcript.Feature feature = null;
            // Index 0 is the reference allele, so each alternative allele is compared with it. The
            // candidate with the smallest typeID wins, which this class treats as the most severe.
            // Example: typeIDs 7 and 4 keep 4.
            for (int allele = 1; allele < variant.numOfAlleles(); allele++) {
                Transcript.Feature candidate = transcript.annotate(variant.getPosition(), variant.alleleOfIndex(0), variant.alleleOfIndex(allele), splicingDis);
                if (candidate != null && (feature == null || candidate.typeID < feature.typeID)) {
                    feature = candidate;
                }
            }
            // A transcript on which no alternative allele has a feature adds no record and no
            // gene.
            if (feature == null) {
                continue;
            }

            List<Bytes> codes = encoded.fastGet(hit.database);
            if (codes == null) {
                codes = new List<>();
                encoded.set(hit.database, codes);
            }
            // Each annotated transcript appends eight entries. These are the varint gene symbol,
            // gene ID and transcript ID indexes, the UTF-8 sequence position, the exon count and
            // sub-region ID as 2-byte little-endian values, the typeID byte, and a -1 byte.
            codes.add(new Bytes(VarIntCodec.encode(transcript.getGeneSymbIndex())));
            codes.add(new Bytes(VarIntCodec.encode(transcript.getGeneIDIndex())));
            codes.add(new Bytes(VarIntCodec.encode(transcript.getTranscriptIDIndex())));
            codes.add(new Bytes(feature.sequencePos.getBytes(StandardCharsets.UTF_8)));
            codes.add(shortToBytes(transcript.numOfExons()));
            codes.add(shortToBytes(feature.subRegionID));
            codes.add(Bytes.byteToBytes(feature.typeID));
            codes.add(Bytes.byteToBytes((byte) -1));

            int gene = transcript.getGeneSymbIndex();
            boolean canonical = canonicalTranscriptIDSet != null && canonicalTranscriptIDSet.contains(transcript.getTranscriptIDIndex());
            int[] state = genes.get(gene);
            if (state == null) {
                // State layout is the smallest typeID, then the typeID on a canonical transcript
                // (-1 until one is seen), then the region type. geneOrder records first-hit order
                // for the output lists.
                state = new int[]{feature.typeID, canonical ? feature.typeID : -1, feature.regionType};
                genes.put(gene, state);
                geneOrder.add(gene);
            } else {
                if (feature.typeID < state[0]) state[0] = feature.typeID;
                // Once a canonical transcript is hit, only canonical transcripts change the region
                // type.
                if (canonical && (state[1] < 0 || feature.typeID < state[1])) {
                    state[1] = feature.typeID;
                    state[2] = feature.regionType;
                } else if (state[1] < 0 && feature.typeID == state[0]) {
                    state[2] = feature.regionType;
                }
            }
        }

        IntList hitGenes = new IntList();
        ShortList regionTypes = new ShortList();
        ShortList hitFeatures = new ShortList();
        // The mark is INTERGENIC when no gene was hit. Otherwise it is UNKNOWN until a
        // non-excluded gene replaces it, so a variant whose genes are all excluded keeps UNKNOWN
        // with markGene -1.
        int markFeature = genes.isEmpty() ? VarGeneFeatureType.INTERGENIC.index : VarGeneFeatureType.UNKNOWN.index;
        int markGene = -1;
        // && binds tighter than ||. With a non-empty selection, an intergenic variant passes only
        // if the INTERGENIC index is selected, and a genic one passes only through a non-excluded
        // gene's feature in the loop below.
        boolean hasSelectedFeature = selectedFeatureSet == null || selectedFeatureSet.isEmpty()
                || selectedFeatureSet.contains(markFeature) && genes.isEmpty();
        boolean hasRetainedGene = retainedGenes == null || retainedGenes.isEmpty();
        // Starts true only when genes were hit. The first non-excluded gene clears it, so it stays
        // true only if every hit gene is excluded.
        boolean onlyExcludedGenes = !genes.isEmpty();

        for (int i = 0; i < geneOrder.size(); i++) {
            int gene = geneOrder.fastGet(i);
            int[] state = genes.get(gene);
            // the feature of a gene is the one on its canonical transcript, when that one is hit
            int feature = state[1] >= 0 ? state[1] : state[0];
            hitGenes.add(gene);
            regionTypes.add((short) state[2]);
            hitFeatures.add((short) feature);

            // A negative gene index has no symbol, so that gene can be neither excluded nor
            // matched as retained.
            String symbol = gene >= 0 ? geneSymbMap.valueOf(gene) : null;
            boolean excluded = symbol != null && excludedGenes != null && excludedGenes.contains(symbol);
            if (!excluded) {
                onlyExcludedGenes = false;
                if (selectedFeatureSet != null && selectedFeatureSet.contains(feature)) hasSelectedFeature = true;
                if (symbol != null && retainedGenes != null && retainedGenes.contains(symbol)) hasRetainedGene = true;
                // The first non-excluded gene always takes the mark, whatever UNKNOWN's index is.
                // Later genes replace it only with a strictly smaller feature, so ties keep the
                // gene hit first.
                if (markGene < 0 || feature < markFeature) {
                    markFeature = feature;
                    markGene = gene;
                }
            }
        }

        for (int i = 0; i < databases.size(); i++) {
            variant.setProperty(GROUP + "@" + databaseNames.fastGet(i), encoded.fastGet(i));
        }
        // These three lists are parallel, in geneOrder order. Empty lists are stored as null.
        variant.setProperty(GROUP + "@HitGenes", hitGenes.isEmpty() ? null : hitGenes);
        variant.setProperty(GROUP + "@HitGeneRegionTypes", regionTypes.isEmpty() ? null : regionTypes);
        variant.setProperty(GROUP + "@HitGeneFeatures", hitFeatures.isEmpty() ? null : hitFeatures);
        variant.setProperty(GROUP + "@MarkGeneFeature", markFeature);
        variant.setProperty(GROUP + "@MarkFeatureGene", markGene);

        // Example: with no selection and no retained set, a variant whose only hit gene is
        // excluded gets onlyExcludedGenes true and is dropped.
        boolean retained = hasSelectedFeature && hasRetainedGene && !onlyExcludedGenes;
        if (retained && variantsCounters != null && markFeature < variantsCounters.length) {
            variantsCounters[markFeature].incrementAndGet();
        }
        return retained;
    }

    /**
     * Writes the low 16 bits with the low byte first. For example, 300 (0x12C) becomes {44, 1}.
     */
    private static Bytes shortToBytes(int value) {
        return new Bytes(new byte[]{(byte) value, (byte) (value >> 8)});
    }

    @Override
    public Reader instance() {
        return new Reader(this);
    }

    @Override
    public String getDatabaseName() {
        // Appends the string form of the database name list to the group name.
        return GROUP + databaseNames;
    }

    /**
     * Finds the transcripts (with their flanks) that overlap a variant.
     */
    public static class Reader extends Database.Reader<Hit, Variant, GeneFeatureDatabases> {
        Reader(GeneFeatureDatabases database) {
            super(database);
        }

        @Override
        public List<Hit> find(long pointer, Variant variant) {
            List<Hit> hits = new List<>();
            // Converts the 1-based position to 0-based and spans the reference allele, with at
            // least one base. Example: position 100 with reference "ACG" gives 99 to 101.
            int from = variant.getPosition() - 1;
            int to = from + Math.max(variant.alleleOfIndex(0).length(), 1) - 1;
            for (int i = 0; i < database.databases.size(); i++) {
                IntIntervalTree<Transcript> tree = database.databases.fastGet(i).get(variant.getChromosome());
                // A database with no tree for this chromosome contributes no hits.
                if (tree == null) continue;
                for (Transcript transcript : tree.getOverlaps(from, to)) {
                    hits.add(new Hit(i, transcript));
                }
            }
            return hits;
        }
    }
}
