/*
 * Resolves gene-model tables to local files, gives gene symbols, gene IDs and transcripts stable
 * indexes, picks one canonical transcript per gene, and annotates GTB variant files with gene
 * features. fillPathWithDefaultDatabases turns each configured database into a local gzip table,
 * downloading it when only a remote copy is known. getUnifiedIDs then fills caller-owned index
 * sets that annotateTo and loadRefGeneSeqs only read, and that
 * loadGeneSingleTranscriptCodingRegions uses to select canonical transcripts, so those sets should
 * be filled first. The loaders read the same transcript table layout: column 12 holds the gene
 * name, columns 4 to 10 hold transcript, coding and exon coordinates, and a transcript is keyed as
 * accession@txStart. Per-gene coding-length and non-coding-length summaries are derived from the
 * same tables.
 */
package edu.ixlaza.pmglab.annotation.database;

import edu.ixlaza.pmglab.annotation.SeqSegment;
import edu.ixlaza.pmglab.annotation.Transcript;
import edu.ixlaza.pmglab.annotation.VarGeneFeatureType;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.listener.AnnotationListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.PositionType;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Strand;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.Separator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.setting.GlobalAnnotationGenomeVersion;
import edu.ixlaza.pmglab.utils.Downloader;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.hash.THashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single-instance enum with no fields. Every map and set its methods fill belongs to the caller.
 */
public enum GeneFeatureDBUtility {
    INSTANCE;

    /**
     * Rewrites each description in place so that name is a standard database name and path is a
     * local file. The built-in names RefGene, GENCODE and KnownGene match case-insensitively and
     * may leave path null; they then get a file derived from the reference genome version. Any
     * other name must carry its own path. A null list only logs a message and returns.
     */
    public void fillPathWithDefaultDatabases(List<DatabaseDescription> defaultDatabases) throws IOException {
        if (defaultDatabases == null) {
            SetupApplication.GlobalLogger.info("No default databases found.");
            return;
        }

        for (DatabaseDescription databaseDescription: defaultDatabases) {
            String standDatabaseName;
            LiveFile databaseSourceFile;
            if ("RefGene".equalsIgnoreCase(databaseDescription.getName())) {
                standDatabaseName = "RefGene";
                if (databaseDescription.getPath() == null) {
                    // For example, if refGenomeVersion is hg38 this gives
                    // gene/refGene_hg38_kggseq_v2.txt.gz. The same relative path is used for the
                    // Channel lookup, for the download URL and for the copy under ./resources.
                    String localPath = "gene/refGene_" + GlobalAnnotationGenomeVersion.refGenomeVersion + "_kggseq_v2.txt.gz";

                    databaseSourceFile = Channel.get(standDatabaseName, localPath);
                    // A path that begins with http is handled like having no local copy. The file
                    // is fetched into ./resources under the same relative path, and the remote URL
                    // is never stored in the description.
                    if (databaseSourceFile == null || databaseSourceFile.getPath().startsWith("http")) {
                        File resourcePath = new File("./resources/" + localPath);
                        // The base URL can be overridden with the kgga.resources.url system
                        // property. localPath is appended to it directly, so the base needs its
                        // trailing slash.
                        String url = System.getProperty("kgga.resources.url", "https://resources.example/data/") + localPath;
                        Downloader downloader = new Downloader(LiveFile.of(url), resourcePath);
                        downloader.setThreads(4);
                        // A non-zero compareTime result triggers the download. A zero result keeps
                        // the file already on disk.
                        if (downloader.compareTime() != 0) {
                            downloader.download();
                        }
                        databaseSourceFile = LiveFile.of(resourcePath.getPath());
                    }
                } else {
                    databaseSourceFile = databaseDescription.getPath();
                }
            } else if ("GENCODE".equalsIgnoreCase(databaseDescription.getName())) {
                // Resolved exactly like the RefGene branch; only the file prefix differs.
                standDatabaseName = "GENCODE";
                if (databaseDescription.getPath() == null) {
                    String localPath = "gene/GEncode_" + GlobalAnnotationGenomeVersion.refGenomeVersion + "_kggseq_v2.txt.gz";

                    databaseSourceFile = Channel.get(standDatabaseName, localPath);
                    if (databaseSourceFile == null || databaseSourceFile.getPath().startsWith("http")) {
                        File resourcePath = new File("./resources/" + localPath);
                        String url = System.getProperty("kgga.resources.url", "https://resources.example/data/") + localPath;
                        System.out.println(url);
                        Downloader downloader = new Downloader(LiveFile.of(url), resourcePath);
                        downloader.setThreads(4);
                        if (downloader.compareTime() != 0) {
                            downloader.download();
                        }
                        databaseSourceFile = LiveFile.of(resourcePath.getPath());
                    }
                } else {
                    databaseSourceFile = databaseDescription.getPath();
                }
            } else if ("KnownGene".equalsIgnoreCase(databaseDescription.getName())) {
                // Resolved exactly like the RefGene branch; only the file prefix differs.
                standDatabaseName = "KnownGene";
                if (databaseDescription.getPath() == null) {
                    String localPath = "gene/knownGene_" + GlobalAnnotationGenomeVersion.refGenomeVersion + "_kggseq_v2.txt.gz";

                    databaseSourceFile = Channel.get(standDatabaseName, localPath);
                    if (databaseSourceFile == null || databaseSourceFile.getPath().startsWith("http")) {
                        File resourcePath = new File("./resources/" + localPath);
                        String url = System.getProperty("kgga.resources.url", "https://resources.example/data/") + localPath;
                        Downloader downloader = new Downloader(LiveFile.of(url), resourcePath);
                        downloader.setThreads(4);
                        if (downloader.compareTime() != 0) {
                            downloader.download();
                        }
                        databaseSourceFile = LiveFile.of(resourcePath.getPath());
                    }
                } else {
                    databaseSourceFile = databaseDescription.getPath();
                }
            } else {
                // A name outside the three built-ins cannot be mapped to a default file. A missing
                // path therefore logs an error and returns, which leaves this description and
                // every later one unmodified.
                if (databaseDescription.getPath() == null) {
                    SetupApplication.GlobalLogger.error("unsupported reference model gene database: {}, refGene/GEncode/knownGene expected. ", databaseDescription);
                    return;
                }
                databaseSourceFile = databaseDescription.getPath();
                standDatabaseName = databaseDescription.getName();
            }
            // Both fields are overwritten even when the user supplied them. The name takes the
            // canonical spelling ("refgene" becomes "RefGene"), and path is rebuilt from the
            // resolved file path.
            databaseDescription.name = standDatabaseName;
            databaseDescription.path = LiveFile.of(databaseSourceFile.getPath());
        }
    }

    /**
     * Fills the four caller-owned ID collections from every database, in list order. It reads
     * defaultDatabases.get(0).path, so the list must be non-empty and fillPathWithDefaultDatabases
     * must have run first. The optional canonical-transcript table is looked up in the directory
     * of the first database file.
     */
    public void getUnifiedIDs(List<DatabaseDescription> defaultDatabases, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet) throws IOException {
        Map<String, String> canonicalTranscriptGeneMap = new THashMap<>();

        File localGeneDBFile = new File(defaultDatabases.get(0).path.getPath());
        String parentPath = localGeneDBFile.getParent();
        // When this table is absent, every gene's first transcript in database order becomes
        // canonical (see loadIDs).
        File canonicalTranscriptFile = new File(parentPath + "/CanonicalTranscript.txt.gz");
        if (canonicalTranscriptFile.exists()) {
            TextReader canonicalTranscriptReader = TextReader.setInput(canonicalTranscriptFile)
                    .setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                    .setSeparator(Separator.COMMA)
                    .instance();

            TextRecord canonicalRecords;
            char dot = '.';
            // Each comma-separated row holds a gene symbol and a transcript ID. The version after
            // the last dot is dropped, so "NM_000546.6" is stored as "NM_000546" and can be
            // compared with versionless accessions in loadIDs. A later row for the same gene
            // overwrites an earlier one.
            while ((canonicalRecords = canonicalTranscriptReader.read()) != null) {
                String transcriptID;
                int index = canonicalRecords.get(1).toString().lastIndexOf(dot);
                if (index >= 0) {
                    transcriptID = canonicalRecords.get(1).toString().substring(0, index);
                } else {
                    transcriptID = canonicalRecords.get(1).toString();
                }
                canonicalTranscriptGeneMap.put(canonicalRecords.get(0).toString(), transcriptID);
            }
            canonicalTranscriptReader.close();
        }

        // Fallback per gene: the first transcript key seen for a gene whose listed canonical
        // transcript has not matched yet. loadIDs removes the entry once a match is found.
        Map<String, String> canonicalTranscriptGeneMapSup = new THashMap<>();
        // Genes whose canonical transcript is already decided. The set is shared across all
        // databases, so a later database cannot add a second canonical transcript for the same
        // gene.
        Set<String> geneSetWithCanonicalTranscript = new HashSet<>();

        int unanoFileNum = defaultDatabases.size();
        for (DatabaseDescription defaultDatabase : defaultDatabases) {
            LiveFile file = defaultDatabase.path;
            loadIDs(file, geneSymbMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet, canonicalTranscriptGeneMap, canonicalTranscriptGeneMapSup, geneSetWithCanonicalTranscript);
        }

        // Genes still in the fallback map never matched their listed canonical transcript in any
        // database. Their first-seen transcript is marked canonical instead, and only non-negative
        // indexes are added.
        for (Map.Entry<String, String> entry : canonicalTranscriptGeneMapSup.entrySet()) {
            int index = transcriptIDMap.indexOf(entry.getValue());
            if (index >= 0) {
                canonicalTranscriptIDSet.add(index);
            }
        }
        canonicalTranscriptGeneMapSup.clear();
    }

    /**
     * Pools exon segments per gene symbol from every coding transcript in all databases. Edges on
     * the coding side are extended by splicingDis, and segments are clipped to the coding span
     * when onlyCodingRegions is set. Returns, per symbol, {merged length, lowest boundary, highest
     * boundary}.
     */
    public Map<String, int[]> getGeneCodingLengthPoints(List<DatabaseDescription> defaultDatabases, boolean onlyCodingRegions, int splicingDis) throws IOException {
        int geneFeatureDatabasesNum = defaultDatabases.size();
        Map<String, List<SeqSegment>> geneExonRegions = new THashMap<>();
        for (int i = 0;i < geneFeatureDatabasesNum; i++) {
            LiveFile file = defaultDatabases.get(i).path;
            loadGeneCodingRegions(file, geneExonRegions, splicingDis, onlyCodingRegions);
        }
        return calculateGeneCodingRegionLengthPoints(geneExonRegions);
    }

    /**
     * Annotates the variants of the input GTB file with gene features and writes the result to
     * outputFilePath. The ID sets must already be filled by getUnifiedIDs. They are handed to the
     * databases for lookups and also stored in the output metadata under $GeneSymbolIDMap,
     * $GeneIDMap, $TranscriptIDMap and $CanonicalTranscriptIDSet, so readers can decode the stored
     * indexes.
     */
    public void annotateTo(File inputFile, File outputFilePath, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet, AnnotationOptions annotationOptions, int threadNum) throws IOException {
        // the number of gene features: byte range 0 - 127
        byte unknownID = VarGeneFeatureType.UNKNOWN.index;
        int varGeneFeatureTypeNum = unknownID + 1;
        // One counter per feature index from 0 up to UNKNOWN's index, so UNKNOWN must carry the
        // largest index. The counters are shared with GeneFeatureDatabases, which the annotator
        // drives with threadNum threads, hence AtomicInteger.
        AtomicInteger[] variantsCounters = new AtomicInteger[unknownID + 1];
        for (int ii = 0; ii < varGeneFeatureTypeNum; ii++) {
            variantsCounters[ii] = new AtomicInteger(0);
        }

        // Feature type indexes requested through geneFeatureIn. If this set is empty and both gene
        // lists are null or empty, no filtering happens.
        TIntSet selectedFeatureSet = new TIntHashSet();
        VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;
        for (TIntIterator ids = featureIDDs.iterator(); ids.hasNext(); ) {
            selectedFeatureSet.add(ids.next());
        }
        Set<String> excludedGenes = annotationOptions.geneExcluded;
        Set<String> retainedGenes = annotationOptions.geneRetained;

        // whether we should filter the variants according to the selected gene features
        boolean willFilter = !selectedFeatureSet.isEmpty() || (excludedGenes != null && !excludedGenes.isEmpty()) || (retainedGenes != null && !retainedGenes.isEmpty());

        // The flank distances and ID sets are set on the databases before loadDefaultDatabases is
        // called.
        GeneFeatureDatabases geneFeatureDatabases = new GeneFeatureDatabases(selectedFeatureSet, excludedGenes, retainedGenes, variantsCounters);
        geneFeatureDatabases.setDises(annotationOptions.upstreamDis, annotationOptions.downstreamDis, annotationOptions.splicingDis);
        geneFeatureDatabases.setIndexes(geneSymbMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet);
        geneFeatureDatabases.loadDefaultDatabases(annotationOptions.geneDatabase);

        GTBManager inputFileManager = new GTBManager(inputFile);
        long totalVarNum = inputFileManager.numOfVariants();

        GTBAnnotator annotator = GTBAnnotator
                .setInput(new GTBReaderOption(inputFileManager))
                .setOutput(outputFilePath)
                .addMeta(inputFileManager.getMeta())
                .addOption(new CCFMetaItem("$GeneSymbolIDMap", FieldType.stringIndexableSet, geneSymbMap))
                .addOption(new CCFMetaItem("$GeneIDMap", FieldType.stringIndexableSet, geneIDMap))
                .addOption(new CCFMetaItem("$TranscriptIDMap", FieldType.stringIndexableSet, transcriptIDMap))
                .addOption(new CCFMetaItem("$CanonicalTranscriptIDSet", FieldType.int32Set, canonicalTranscriptIDSet))
                .addDatabase(geneFeatureDatabases)
                .setListener(new AnnotationListener<>())
                ;

        // With a filter, submit writes a new file, so the retained count is read back from the
        // output. Without one, append is used and the input variant count is reported as
        // annotated.
        if (willFilter) {
            annotator.submit(threadNum);
            GTBManager manger = new GTBManager(outputFilePath);
            long retainedVarNum = manger.numOfVariants();
            SetupApplication.GlobalLogger.info("{} out of {} variants retained after filtering according to gene features.", retainedVarNum, totalVarNum);
        } else {
            annotator.append(threadNum);
            SetupApplication.GlobalLogger.info("{} variants are annotated with gene features.", totalVarNum);
        }

        StringBuilder info = new StringBuilder();
        info.append("Gene feature summary of variants:\n");
        // Percentages are relative to the sum of all counters, not to totalVarNum. For example,
        // counters 30 and 90 print 25.000% and 75.000%. A counter is printed only when positive,
        // so the sum is non-zero whenever a division happens.
        double totalVarNumD = 0;
        for (AtomicInteger variantsCounter : variantsCounters) {
            totalVarNumD += variantsCounter.get();
        }

        for (int j = 0; j < variantsCounters.length; j++) {
            if (variantsCounters[j].get() > 0) {
                info.append(" ").append(j).append(".").append(VarGeneFeatureType.getFeatureName(j)).append(": ").append(variantsCounters[j]).append(" (").append(String.format("%.3f", (double) variantsCounters[j].get() / totalVarNumD * 100)).append("%)").append("\n");
            }
        }
        SetupApplication.GlobalLogger.info(info.toString());
    }

    /**
     * For each gene, cuts the coordinate line at every segment start and end, then sums the
     * elementary pieces the tree reports as contained, so overlapping transcripts are counted
     * once. Example: segments [100,200] and [150,300] give sorted boundaries 100, 150, 200, 300.
     * The pieces 100-150, 150-200 and 200-300 are all covered, giving 200 rather than 100+150=250.
     * Each value is {length, lowest boundary, highest boundary}. Every list must hold at least one
     * segment, since the first and last boundaries are read.
     */
    public Map<String, int[]> calculateGeneCodingRegionLengthPoints(Map<String, List<SeqSegment>> geneExonRegions) {
        Map<String, int[]> geneExonLength = new THashMap<>();
        for (Map.Entry<String, List<SeqSegment>> entry : geneExonRegions.entrySet()) {
            List<SeqSegment> seqSegments = entry.getValue();
            IntIntervalTree.Builder<SeqSegment> intervalTreeBuilder = new IntIntervalTree.Builder<>();
            int size = seqSegments.size();
            int[] boundaries = new int[size * 2];
            for (int i = 0; i < size; i++) {
                boundaries[i * 2] = seqSegments.get(i).start;
                boundaries[i * 2 + 1] = seqSegments.get(i).end;
                // Empty or reversed segments still contribute boundaries but stay out of the tree,
                // so the pieces they bound add no length on their own.
                if (boundaries[i * 2] < boundaries[i * 2 + 1]) {
                    intervalTreeBuilder.add(boundaries[i * 2], boundaries[i * 2 + 1], seqSegments.get(i));
                }
            }
            IntIntervalTree<SeqSegment> intervalTree = intervalTreeBuilder.build();
            // Sorting starts and ends together is what turns overlapping segments into adjacent,
            // non-overlapping pieces.
            Arrays.sort(boundaries);

            int len = 0;
            for (int i = 1; i < boundaries.length; i++) {
                // Equal neighbouring boundaries form a zero-length piece, which adds nothing to
                // len.
                if (intervalTree.contains(boundaries[i - 1], boundaries[i])) {
                    len += boundaries[i] - boundaries[i - 1];
                }
            }
            geneExonLength.put(entry.getKey(), new int[]{len, boundaries[0], boundaries[boundaries.length - 1]});
        }
        return geneExonLength;
    }

    /**
     * Builds, per chromosome, an interval tree of the transcripts in one gene table; each
     * transcript spans its range widened by the flank distances. The ID sets are only read here,
     * so getUnifiedIDs must have filled them for indexes to resolve; keys use the same
     * accession@txStart form. Any exception while reading is printed and logged, and the method
     * then returns null instead of a partial map. The final log line reports how many transcripts
     * were accepted before that point.
     */
    public static Map<Chromosome, IntIntervalTree<Transcript>> loadRefGeneSeqs(String datbaseName, LiveFile databaseSourceFile, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, int upstreamDis, int downstreamDis) throws IOException {
        Map<Chromosome, IntIntervalTree<Transcript>> chromTranscriptTreeMap = null;
        Map<Chromosome, IntIntervalTree.Builder<Transcript>> chromTranscriptTreeBuilder = new THashMap<>();

        Separator separator = Separator.TAB;
        TextReader reader = TextReader
                .setInput(databaseSourceFile)
                .setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .setSeparator(separator)
                .instance();
        PositionType positionType = PositionType.ZERO_BASED;
        int indexmRNAName = 1;
        int indexChom = 2;
        int indexStrand = 3;
        int indexTxStart = 4;
        int indexTxEnd = 5;
        int indexCdsStart = 6;
        int indexCdsEnd = 7;
        int indexExonCount = 8;
        int indexExonStarts = 9;
        int indexExonEnds = 10;
        int indexName2 = 12;
        int indexSeq = 16;
        int indexDelSite = 17;
        int indexInsSite = 18;

        int effectiveRNANum = 0;
        try {
            int index;
            TextRecord recordMap;
            String delSite = null;
            String insSite = null;

            while ((recordMap = reader.read()) != null) {
                // Rows whose gene name ends with "decay", or whose column 13 or 14 reads "incmpl",
                // are skipped. loadIDs applies the same filters, so the same rows of a table are
                // the ones it indexed.
                String geneSymbol = recordMap.get(indexName2).toString();
                if (geneSymbol.endsWith("decay")) {
                    continue;
                }
                String comp1 = recordMap.get(13).toString();
                String comp2 = recordMap.get(14).toString();
                if (comp1.equals("incmpl") || comp2.equals("incmpl")) {
                    continue;
                }
                // Column 12 holds either a symbol alone or "geneID;symbol". With the pair form,
                // e.g. "ENSG00000141510;TP53", the symbol is TP53 and the gene ID is the first
                // part.
                String[] infors = geneSymbol.split(";");
                String geneID;
                if (infors.length > 1) {
                    geneSymbol = infors[1];
                    geneID = infors[0];
                } else {
                    geneSymbol = infors[0];
                    geneID = null;
                }
                Chromosome chromosome = Chromosome.get(recordMap.get(indexChom).toString());
                String accession = recordMap.get(indexmRNAName).toString();

                Strand strand = Strand.get(recordMap.get(indexStrand).toString());
                int txStart = recordMap.get(indexTxStart).toInt();
                int txEnd = recordMap.get(indexTxEnd).toInt();
                int codingStart = recordMap.get(indexCdsStart).toInt();
                int codingEnd = recordMap.get(indexCdsEnd).toInt();
                String exonStarts = recordMap.get(indexExonStarts).toString();
                String exonEnds = recordMap.get(indexExonEnds).toString();
                String sequence = recordMap.get(indexSeq).toString();

                // The transcript start is appended so that copies of one accession at different
                // positions get distinct keys. For example, "NM_000546.6" starting at 7661778
                // becomes "NM_000546.6@7661778".
                accession += "@" + txStart;
                List<SeqSegment> exonRegions = new List<>();
                // String.split drops trailing empty strings, so a list ending in a comma, such as
                // "100,300,", yields two starts. The ends list must hold at least as many entries
                // as the starts list.
                String[] exonStartArray = exonStarts.split(",");
                String[] exonEndArray = exonEnds.split(",");
                for (int i = 0; i < exonStartArray.length; i++) {
                    exonRegions.add(new SeqSegment(Integer.parseInt(exonStartArray[i]), Integer.parseInt(exonEndArray[i])));
                }

                if (!chromTranscriptTreeBuilder.containsKey(chromosome)) {
                    chromTranscriptTreeBuilder.put(chromosome, new IntIntervalTree.Builder<>());
                }
                int transcriptIDIndex = transcriptIDMap.indexOf(accession);

                Transcript mrna = new Transcript(accession, transcriptIDIndex, strand.toString().charAt(0), txStart, txEnd, codingStart, codingEnd, exonRegions);

                // On the reverse strand, upstream lies at higher coordinates, so the two flanks
                // swap sides. With txStart 10000, txEnd 20000, upstream 2000 and downstream 500, a
                // minus-strand transcript is indexed over 9500 to 22000. A plus-strand one is
                // indexed over 8000 to 20500.
                if (strand.isReverse()) {
                    chromTranscriptTreeBuilder.get(chromosome).add(mrna.start - downstreamDis, mrna.end + upstreamDis, mrna);
                } else {
                    chromTranscriptTreeBuilder.get(chromosome).add(mrna.start - upstreamDis, mrna.end + downstreamDis, mrna);
                }

                mrna.setmRnaSequence(sequence.toUpperCase());
                // Edit annotations are read as "pos,pos,...:sequence": comma-separated positions
                // before the first colon, the bases after it. A value of "." means none.
                if (delSite != null && !".".equals(delSite)) {
                    index = delSite.indexOf(":");
                    String[] delSites = delSite.substring(0, index).split(",");
                    int[] delSitesInt = new int[delSites.length];
                    for (int i = 0; i < delSitesInt.length; i++) {
                        delSitesInt[i] = Integer.parseInt(delSites[i]);
                    }
                    mrna.setDelSites(delSitesInt);
                    mrna.setDelSeq(delSite.substring(index + 1));
                }
                if (insSite != null && !".".equals(insSite)) {
                    index = insSite.indexOf(":");
                    String[] insSites = insSite.substring(0, index).split(",");
                    int[] insSitesInt = new int[insSites.length];
                    for (int i = 0; i < insSitesInt.length; i++) {
                        insSitesInt[i] = Integer.parseInt(insSites[i]);
                    }
                    mrna.setInsSites(insSitesInt);
                    mrna.setInsSeq(insSite.substring(index + 1));
                }

                mrna.generateIntervalTree(upstreamDis, downstreamDis);
                mrna.setGeneSymb(geneSymbol);
                // The gene symbol index is always set. The gene ID index is set only when column
                // 12 used the "geneID;symbol" form.
                int geneSymbolIndex = geneSymbMap.indexOf(geneSymbol);
                mrna.setGeneSymbIndex(geneSymbolIndex);
                if (geneID != null) {
                    int geneIDIndex = geneIDMap.indexOf(geneID);
                    mrna.setGeneIDIndex(geneIDIndex);
                }
                effectiveRNANum++;
            }
            reader.close();

            // Trees are built only after every row has been read. That is why a failure during
            // reading leaves the result null.
            chromTranscriptTreeMap = new THashMap<>();
            for (Chromosome chromosome : chromTranscriptTreeBuilder.keySet()) {
                chromTranscriptTreeMap.put(chromosome, chromTranscriptTreeBuilder.get(chromosome).build());
            }

        } catch (Exception e) {
            e.printStackTrace();
            String info = e.getMessage() + " when loading gene feature file ";
            SetupApplication.GlobalLogger.error(info);
        }

        SetupApplication.GlobalLogger.info("{} transcripts of genes have been read in the dataset {} from {}", effectiveRNANum, datbaseName, databaseSourceFile);
        return chromTranscriptTreeMap;
    }

    /**
     * Takes one canonical transcript per gene symbol across all databases and returns its region
     * lengths, keyed as in calculateGeneNonCodingRegionLengthPoints. Exons are stored
     * splice-extended and unclipped, because onlyCodingRegions is false. UTR and intron lengths
     * are therefore measured between the extended exon edges.
     */
    public Map<String, Map<Integer, int[]>> getGeneNonCodingLengthPoints(List<DatabaseDescription> defaultDatabases, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet, int splicingDis, int upstreamDis, int downstreamDis) throws IOException {
        int geneFeatureDatabasesNum = defaultDatabases.size();
        Map<String, Transcript> geneTranscript = new THashMap<>();
        boolean onlyCodingRegions = false;
        for (int i = 0;i < geneFeatureDatabasesNum;i++) {
            LiveFile file = defaultDatabases.get(i).path;
            loadGeneSingleTranscriptCodingRegions(file, geneTranscript, splicingDis, onlyCodingRegions, transcriptIDMap, canonicalTranscriptIDSet);
        }
        return calculateGeneNonCodingRegionLengthPoints(geneTranscript, upstreamDis, downstreamDis);
    }

    /**
     * Each value is {length, from, to}. Keys: 0 is the exonic length of a non-coding transcript, 1
     * the 5'UTR, 2 the 3'UTR, 3 and 4 the flanks (lengths are the distances passed in), and 11
     * onward are introns in transcription order. A transcript counts as coding when codingStart <
     * codingEnd.
     */
    public Map<String, Map<Integer, int[]>> calculateGeneNonCodingRegionLengthPoints(Map<String, Transcript> geneTranscript, int upstreamDis, int downstreamDis) {
        Map<String, Map<Integer, int[]>> geneNonCodingRegionLength = new THashMap<>(); // upstream 3, downstream 4
        for (Map.Entry<String, Transcript> entry : geneTranscript.entrySet()) {
            Transcript transcript = entry.getValue();
            List<SeqSegment> seqSegments = transcript.getExons();
            int size = seqSegments.size();
            int codingStart = transcript.getCodingStart();
            int codingEnd = transcript.getCodingEnd();

            Map<Integer, int[]> regionLen = new THashMap<>();
            // With one exon, the UTRs are measured from the transcript bounds. For example, a
            // plus-strand transcript 1000-3000 coding 1200-2500 gives a 5'UTR of 200 over
            // 1000-1200 and a 3'UTR of 500 over 2500-3000.
            if (size == 1) {
                if (transcript.getStrand() == '+') {
                    if (codingStart < codingEnd) {
                        regionLen.put(1, new int[]{transcript.getCodingStart() - transcript.start, transcript.start, transcript.getCodingStart()}); // utr5
                        regionLen.put(2, new int[]{transcript.getEnd() - transcript.getCodingEnd(), transcript.getCodingEnd(), transcript.getEnd()}); // utr3
                    } else {
                        regionLen.put(0, new int[]{seqSegments.get(0).end - seqSegments.get(0).start, seqSegments.get(0).start, seqSegments.get(0).end}); // non-coding transcript
                    }
                    regionLen.put(3, new int[]{upstreamDis, transcript.getStart() - upstreamDis, transcript.start});
                    regionLen.put(4, new int[]{downstreamDis, transcript.getEnd(), transcript.getEnd() + downstreamDis});
                } else if (transcript.getStrand() == '-') {
                    if (codingStart < codingEnd) {
                        regionLen.put(2, new int[]{transcript.getCodingStart() - transcript.start, transcript.start, transcript.getCodingStart()}); // utr3
                        regionLen.put(1, new int[]{transcript.getEnd() - transcript.getCodingEnd(), transcript.getCodingEnd(), transcript.getEnd()}); // utr5
                    } else {
                        regionLen.put(0, new int[]{seqSegments.get(0).end - seqSegments.get(0).start, seqSegments.get(0).start, seqSegments.get(0).end});// non-coding transcript
                    }
                    regionLen.put(4, new int[]{downstreamDis, transcript.getStart() - downstreamDis, transcript.getStart()});
                    regionLen.put(3, new int[]{upstreamDis, transcript.getEnd(), transcript.getEnd() + upstreamDis});
                }
                regionLen.put(11, new int[]{-1, Integer.MAX_VALUE, Integer.MAX_VALUE});  // placeholder: a single-exon transcript has no intron
                geneNonCodingRegionLength.put(entry.getKey(), regionLen);
            } else {
                int utr5Len = 0, utr3Len = 0;
                if (transcript.getStrand() == '+') {
                    if (codingStart < codingEnd) {
                        // Walks exons from the lowest coordinate. It adds whole exons ending at or
                        // before codingStart plus the part of an exon that straddles it, and stops
                        // at the first exon starting at or after codingStart. Example: exons
                        // [100,200], [300,500], [600,900] with coding 400-700 give 100 + (400-300)
                        // = 200.
                        for (int i = 0; i < size; i++) {
                            if (seqSegments.get(i).end <= codingStart) {
                                utr5Len += (seqSegments.get(i).end - seqSegments.get(i).start);
                                continue;
                            } else {
                                if (seqSegments.get(i).start >= codingStart) {
                                    break;
                                } else {
                                    utr5Len += (codingStart - seqSegments.get(i).start);
                                    continue;
                                }
                            }
                        }
                        regionLen.put(1, new int[]{utr5Len, transcript.start, transcript.getCodingStart()});
                        // Mirror walk from the highest exon toward codingEnd. The same exons give
                        // 900-700 = 200 from [600,900], then the walk stops at [300,500], which
                        // ends before codingEnd.
                        for (int i = size - 1; i >= 0; i--) {
                            if (seqSegments.get(i).start >= codingEnd) {
                                utr3Len += (seqSegments.get(i).end - seqSegments.get(i).start);
                                continue;
                            } else {
                                if (seqSegments.get(i).end <= codingEnd) {
                                    break;
                                } else {
                                    utr3Len += (seqSegments.get(i).end - codingEnd);
                                    continue;
                                }
                            }
                        }
                        regionLen.put(2, new int[]{utr3Len, transcript.getCodingEnd(), transcript.getEnd()});
                    } else {
                        // For a non-coding transcript all exon lengths are summed, e.g.
                        // 100+200+300 = 600 for the exons above. The transcript bounds are used as
                        // the range.
                        int exonLen = 0;
                        for (int i = 0; i < size; i++) {
                            exonLen += (seqSegments.get(i).end - seqSegments.get(i).start);
                        }
                        regionLen.put(0, new int[]{exonLen, transcript.getStart(), transcript.getEnd()});
                    }
                    regionLen.put(3, new int[]{upstreamDis, transcript.getStart() - upstreamDis, transcript.start});
                    regionLen.put(4, new int[]{downstreamDis, transcript.getEnd(), transcript.getEnd() + downstreamDis});
                    // Intron key i+10 lies between exons i-1 and i in coordinate order, which is
                    // transcription order on the plus strand. The value is {gap, later exon start,
                    // earlier exon end}, so from exceeds to. For the exons above, key 11 is {100,
                    // 300, 200} and key 12 is {100, 600, 500}.
                    for (int i = 1; i < size; i++) {
                        regionLen.put(i + 10, new int[]{seqSegments.get(i).start - seqSegments.get(i - 1).end, seqSegments.get(i).start, seqSegments.get(i - 1).end});
                    }
                } else if (transcript.getStrand() == '-') {

                    if (codingStart < codingEnd) {
                        // On the minus strand the 5'UTR is on the high-coordinate side. This walk
                        // therefore runs from the last exon toward codingEnd, like the plus-strand
                        // 3'UTR walk, and the recorded range is codingEnd to the transcript end.
                        for (int i = size - 1; i >= 0; i--) {
                            if (seqSegments.get(i).start >= codingEnd) {
                                utr5Len += (seqSegments.get(i).end - seqSegments.get(i).start);
                                continue;
                            } else {
                                if (seqSegments.get(i).end <= codingEnd) {
                                    break;
                                } else {
                                    utr5Len += (seqSegments.get(i).end - codingEnd);
                                    continue;
                                }
                            }
                        }
                        regionLen.put(1, new int[]{utr5Len, transcript.getCodingEnd(), transcript.getEnd()});
                        // The 3'UTR walk starts at the lowest exon and runs up to codingStart,
                        // using the same rules as the plus-strand 5'UTR walk.
                        for (int i = 0; i < size; i++) {
                            if (seqSegments.get(i).end <= codingStart) {
                                utr3Len += (seqSegments.get(i).end - seqSegments.get(i).start);
                                continue;
                            } else {
                                if (seqSegments.get(i).start >= codingStart) {
                                    break;
                                } else {
                                    utr3Len += (codingStart - seqSegments.get(i).start);
                                    continue;
                                }
                            }
                        }
                        regionLen.put(2, new int[]{utr3Len, transcript.start, transcript.getCodingStart()});
                    } else {
                        int exonLen = 0;
                        for (int i = 0; i < size; i++) {
                            exonLen += (seqSegments.get(i).end - seqSegments.get(i).start);
                        }
                        regionLen.put(0, new int[]{exonLen, transcript.getStart(), transcript.getEnd()});
                    }
                    regionLen.put(4, new int[]{downstreamDis, transcript.getStart() - downstreamDis, transcript.getStart()});
                    regionLen.put(3, new int[]{upstreamDis, transcript.getEnd(), transcript.getEnd() + upstreamDis});
                    // Introns are numbered from the highest-coordinate gap, so key 11 is the first
                    // intron transcribed. With three exons, i=1 gives key 11 (the gap between
                    // exons 1 and 2) and i=0 gives key 12 (the gap between exons 0 and 1). The
                    // value layout matches the plus strand.
                    for (int i = size - 2; i >= 0; i--) {
                        regionLen.put(size - 2 - i + 11, new int[]{
                                seqSegments.get(i + 1).start - seqSegments.get(i).end,
                                seqSegments.get(i + 1).start,
                                seqSegments.get(i).end
                        });
                    }
                }
                geneNonCodingRegionLength.put(entry.getKey(), regionLen);
            }
        }
        return geneNonCodingRegionLength;
    }

    /**
     * Appends to geneExonRegions, per gene symbol, one segment per exon of every coding transcript
     * in the table, after skipping "decay" and "incmpl" rows. Segments are adjusted by splicingLen
     * and optionally clipped. Segments of different transcripts are not merged here;
     * calculateGeneCodingRegionLengthPoints resolves their overlaps.
     */
    public static void loadGeneCodingRegions(LiveFile databaseSourceFile, Map<String, List<SeqSegment>> geneExonRegions, int splicingLen, boolean onlyCodingRegions) throws IOException {
        TextReader reader = TextReader
                .setInput(databaseSourceFile)
                .setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .instance();
        int indexName2 = 12;
        int indexExonStarts = 9;
        int indexExonEnds = 10;
        int indexCdsStart = 6;
        int indexCdsEnd = 7;

        TextRecord recordMap;
        while ((recordMap = reader.read()) != null) {
            String geneSymbol = recordMap.get(indexName2).toString();
            if (geneSymbol.endsWith("decay")) {
                continue;
            }
            String comp1 = recordMap.get(13).toString();
            String comp2 = recordMap.get(14).toString();
            if (comp1.equals("incmpl") || comp2.equals("incmpl")) {
                continue;
            }
            String[] infors = geneSymbol.split(";");
            String geneID;
            if (infors.length > 1) {
                geneSymbol = infors[1];
                geneID = infors[0];
            } else {
                geneSymbol = infors[0];
                geneID = null;
            }

            String exonStarts = recordMap.get(indexExonStarts).toString();
            String exonEnds = recordMap.get(indexExonEnds).toString();
            int codingStart = recordMap.get(indexCdsStart).toInt();
            int codingEnd = recordMap.get(indexCdsEnd).toInt();
            // codingStart >= codingEnd marks a transcript without coding sequence. It is skipped
            // before any list is created for its gene.
            if (codingStart >= codingEnd) {
                continue;
            }
            List<SeqSegment> exonRegions = geneExonRegions.computeIfAbsent(geneSymbol, k -> new List<>());

            String[] exonStartArray = exonStarts.split(",");
            String[] exonEndArray = exonEnds.split(",");
            for (int i = 0; i < exonStartArray.length; i++) {
                int realStart = Integer.parseInt(exonStartArray[i]);
                int realEnd = Integer.parseInt(exonEndArray[i]);

                // Worked trace with coding 1000-5000 and splicingLen 2. Exon 2000-2200 becomes
                // 1998-2202. Exon 100-300 lies before codingStart, so its end is not widened and
                // it becomes 98-300. With onlyCodingRegions, exon 800-1500 becomes 998-1502, while
                // exon 100-300 ends up as start 998 and end 302 and is dropped below.
                if (onlyCodingRegions && (codingStart > realStart)) {
                    realStart = codingStart;
                }
                if (codingStart < realEnd) {
                    realEnd += splicingLen;
                }

                if (onlyCodingRegions && (codingEnd < realEnd)) {
                    realEnd = codingEnd;
                }
                if (codingEnd > realStart) {
                    realStart -= splicingLen;
                }

                if (realStart < realEnd) {// skip empty or malformed segments
                    exonRegions.add(new SeqSegment(realStart, realEnd));
                }
            }
        }
        reader.close();
    }

    /**
     * Builds one Transcript per gene symbol from canonical rows only, i.e. rows whose
     * accession@txStart index is in canonicalTranscriptIDSet. The first such row creates the
     * gene's Transcript, passing -1 as its ID index. A later canonical row with the same symbol,
     * for example from another database, appends its exons to that transcript's list instead of
     * replacing it. Unlike the other loaders, this one does not filter "incmpl" rows.
     */
    public void loadGeneSingleTranscriptCodingRegions(LiveFile databaseSourceFile, Map<String, Transcript> geneTranscriptMap, int splicingLen, boolean onlyCodingRegions, IndexableSet<String> transcriptIDSet, TIntSet canonicalTranscriptIDSet) throws IOException {
        TextReader reader = TextReader
                .setInput(databaseSourceFile)
                .setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .instance();
        int indexmRNAName = 1;
        int indexName2 = 12;
        int indexExonStarts = 9;
        int indexExonEnds = 10;
        int indexCdsStart = 6;
        int indexCdsEnd = 7;
        int indexStrand = 3;
        int indexTxStart = 4;
        int indexTxEnd = 5;


        TextRecord recordMap;
        while ((recordMap = reader.read()) != null) {
            String geneSymbol = recordMap.get(indexName2).toString();
            if (geneSymbol.endsWith("decay")) {
                continue;
            }
            if (geneTranscriptMap.containsKey(geneSymbol)) {
                continue;
            }

            String[] infors = geneSymbol.split(";");
            String geneID;
            if (infors.length > 1) {
                geneSymbol = infors[1];
                geneID = infors[0];
            } else {
                geneSymbol = infors[0];
                geneID = null;
            }

            String accession = recordMap.get(indexmRNAName).toString();
            int txStart = recordMap.get(indexTxStart).toInt();
            accession += "@" + txStart;

            // Needs transcriptIDSet and canonicalTranscriptIDSet as filled by getUnifiedIDs. Rows
            // whose index is not in the canonical set are skipped before any coordinates are
            // parsed.
            int index = transcriptIDSet.indexOf(accession);
            if (!canonicalTranscriptIDSet.contains(index)) {
                continue;
            }

            Strand strand = Strand.get(recordMap.get(indexStrand).toString());
            String exonStarts = recordMap.get(indexExonStarts).toString();
            String exonEnds = recordMap.get(indexExonEnds).toString();
            int txEnd = recordMap.get(indexTxEnd).toInt();
            int codingStart = recordMap.get(indexCdsStart).toInt();
            int codingEnd = recordMap.get(indexCdsEnd).toInt();

            Transcript transcript = geneTranscriptMap.get(geneSymbol);
            if (transcript == null) {
                List<SeqSegment> exonRegions = new List<>();
                transcript = new Transcript(accession, -1, strand.toString().charAt(0), txStart, txEnd, codingStart, codingEnd, exonRegions);
                geneTranscriptMap.put(geneSymbol, transcript);
            }
            List<SeqSegment> exonRegions = transcript.getExons();
            String[] exonStartArray = exonStarts.split(",");
            String[] exonEndArray = exonEnds.split(",");
            // Exon edges are adjusted and dropped exactly as in loadGeneCodingRegions; see the
            // trace there.
            for (int i = 0; i < exonStartArray.length; i++) {
                int realStart = Integer.parseInt(exonStartArray[i]);
                int realEnd = Integer.parseInt(exonEndArray[i]);

                if (onlyCodingRegions && (codingStart > realStart)) {
                    realStart = codingStart;
                }
                if (codingStart < realEnd) {
                    realEnd += splicingLen;
                }

                if (onlyCodingRegions && (codingEnd < realEnd)) {
                    realEnd = codingEnd;
                }
                if (codingEnd > realStart) {
                    realStart -= splicingLen;
                }

                if (realStart < realEnd) {// skip empty or malformed segments
                    exonRegions.add(new SeqSegment(realStart, realEnd));
                }
            }
        }
        reader.close();
    }

    /**
     * Registers the IDs of one table and chooses canonical transcripts. Every accepted row adds
     * its accession@txStart key to transcriptIDMap and its symbol to geneSymbMap; a gene ID in the
     * pair form goes to geneIDMap. If the canonical table lists the gene, the canonical transcript
     * is the one whose versionless accession equals the listed ID; otherwise it is the gene's
     * first transcript. Once chosen, later transcripts of that gene, here or in later databases,
     * are still indexed but not considered. Exceptions are printed and logged, not thrown, and
     * rows read before a failure stay registered.
     */
    public void loadIDs(LiveFile databaseSourceFile, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet, Map<String, String> canonicalTranscriptGeneMap, Map<String, String> canonicalTranscriptGeneMapSup, Set<String> geneSetWithCanonicalTranscript) throws IOException {
        Separator separator = Separator.TAB;
        TextReader reader = TextReader
                .setInput(databaseSourceFile)
                .setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .setSeparator(separator)
                .instance();
        PositionType positionType = PositionType.ZERO_BASED;
        int indexmRNAName = 1;
        int indexChom = 2;
        int indexStrand = 3;
        int indexTxStart = 4;
        int indexTxEnd = 5;
        int indexCdsStart = 6;
        int indexCdsEnd = 7;
        int indexExonCount = 8;
        int indexExonStarts = 9;
        int indexExonEnds = 10;
        int indexName2 = 12;
        int indexSeq = 16;
        int indexDelSite = 17;
        int indexInsSite = 18;

        try {
            TextRecord recordMap;
            while ((recordMap = reader.read()) != null) {
                String geneSymbol = recordMap.get(indexName2).toString();
                if (geneSymbol.endsWith("decay")) {
                    continue;
                }
                String comp1 = recordMap.get(13).toString();
                String comp2 = recordMap.get(14).toString();
                if (comp1.equals("incmpl") || comp2.equals("incmpl")) {
                    continue;
                }

                String[] infors = geneSymbol.split(";");
                String geneID;
                if (infors.length > 1) {
                    geneSymbol = infors[1];
                    geneID = infors[0];
                    geneIDMap.add(geneID);
                } else {
                    geneSymbol = infors[0];
                    geneID = null;
                }

                String accession = recordMap.get(indexmRNAName).toString();
                int txStart = recordMap.get(indexTxStart).toInt();
                // Same key form as in loadRefGeneSeqs and loadGeneSingleTranscriptCodingRegions,
                // so indexes assigned here resolve there.
                String accessionStartPos = accession + "@" + txStart;

                transcriptIDMap.add(accessionStartPos);
                if (!geneSymbMap.contains(geneSymbol)) {
                    geneSymbMap.add(geneSymbol);
                }
                // The gene's canonical transcript is already decided, so this row contributes only
                // its IDs.
                if (geneSetWithCanonicalTranscript.contains(geneSymbol)) {
                    continue;
                }

                String canonicalTranscript = canonicalTranscriptGeneMap.get(geneSymbol);
                if (canonicalTranscript != null) {
                    // The version is cut at the first dot here, while the canonical table was cut
                    // at its last dot. For an accession with one dot, such as "NM_000546.6", both
                    // give "NM_000546".
                    int index = accession.indexOf(".");
                    if (index >= 0) {
                        accession = accession.substring(0, index);
                    }
                    if (canonicalTranscript.equals(accession)) {
                        // On a match, the index is recorded and any fallback stored earlier for
                        // the gene is dropped, so getUnifiedIDs does not add a second canonical
                        // transcript for it.
                        canonicalTranscriptIDSet.add(transcriptIDMap.indexOf(accessionStartPos));
                        canonicalTranscriptGeneMapSup.remove(geneSymbol);
                        geneSetWithCanonicalTranscript.add(geneSymbol);
                    } else {
                        // No match: only the first non-matching transcript of the gene is kept as
                        // the fallback.
                        if (!canonicalTranscriptGeneMapSup.containsKey(geneSymbol)) {
                            canonicalTranscriptGeneMapSup.put(geneSymbol, accessionStartPos);
                        }
                    }
                } else {
                    // The gene is not in the canonical table, or the table is absent, so the first
                    // transcript encountered becomes canonical.
                    canonicalTranscriptIDSet.add(transcriptIDMap.indexOf(accessionStartPos));
                    geneSetWithCanonicalTranscript.add(geneSymbol);
                }
            }

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            String info = e.getMessage() + " when loading gene feature file ";
            SetupApplication.GlobalLogger.error(info);
        }
    }
}
