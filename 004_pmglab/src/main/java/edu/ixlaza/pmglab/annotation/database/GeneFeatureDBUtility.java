/*
 * Resolves where each gene database file lives, builds unified integer indexes for gene symbols,
 * gene IDs and transcript IDs, and loads transcript records into per-chromosome interval trees
 * that the variant annotator queries. A database entry without a path is looked up locally and
 * downloaded into ./resources when no local copy is found. getUnifiedIDs fills the index sets and
 * picks one canonical transcript per gene; the loaders and the length calculators only look IDs up
 * with indexOf, so they rely on those sets being filled first. Separately, per-gene summaries are
 * derived from the same files: merged coding length, UTR, flanking and intron lengths. Standard
 * files are read by fixed tab-separated column positions, while a "customized" database is read as
 * four-column regions.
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
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.pipline.AnnotationOptions;
import edu.ixlaza.pmglab.kggsum.command.pipline.GeneralIOOptions;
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
 * A single-constant enum used as a singleton; it has no fields, so every method keeps its state in
 * its arguments and locals, and the static loaders can be called without INSTANCE.
 */
public enum GeneFeatureDBUtility {
    INSTANCE;

    /**
     * 获取默认数据库路径
     * 如果未成功找到路径，则尝试从服务器下载文件到本地
     *
     * @param defaultDatabases 待处理的数据库
     * @throws IOException
     */
    public void fillPathWithDefaultDatabases(List<DatabaseDescription> defaultDatabases) throws IOException {
        // A null list only logs and returns; an empty list simply runs the loop below zero times.
        if (defaultDatabases == null) {
            SetupApplication.GlobalLogger.info("No default databases found.");
            return;
        }

        // Base address for downloads; each file is fetched from this base plus the same relative
        // path that is used locally under ./resources.
        String RESOURCE_URL = "https://data.example/annotation/resources/";
        // 检查用户输入的参考模型是否为支持的参考模型
        for (DatabaseDescription databaseDescription : defaultDatabases) {
            String standDatabaseName;
            LiveFile databaseSourceFile;

            if ("RefGene".equalsIgnoreCase(databaseDescription.getName())) {
                standDatabaseName = "RefGene";
                if (databaseDescription.getPath() == null) {
                    // 如果数据库未提供，则提供固定路径和下载URL作为参考
                    String localPath = "gene/refGene_" + GeneralIOOptions.globalRefGenomeVersion + "_kggseq_v2.txt.gz";
                    databaseSourceFile = Channel.get(standDatabaseName, localPath);

                    // A null lookup result, or one whose path is still remote (starts with
                    // "http"), leads to a download into ./resources using the same relative path.
                    if (databaseSourceFile == null || databaseSourceFile.getPath().startsWith("http")) {
                        // 如果路径无效，则尝试从URL下载检查，并确保下载完成
                        File resourcePath = new File("./resources/" + localPath);
                        String url = RESOURCE_URL + localPath;
                        Downloader downloader = new Downloader(LiveFile.of(url), resourcePath);
                        downloader.setThreads(4);
                        // The download runs only when compareTime returns non-zero; otherwise the
                        // file already at resourcePath is used as it is.
                        if (downloader.compareTime() != 0) {
                            downloader.download();
                        }
                        // The entry is pointed at the local copy whether or not a download just
                        // ran.
                        databaseSourceFile = LiveFile.of(resourcePath.getPath());
                    }
                } else {
                    // A path supplied by the user is taken as is, with no lookup and no download.
                    databaseSourceFile = databaseDescription.getPath();
                }
            } else if ("GENCODE".equalsIgnoreCase(databaseDescription.getName())) {
                standDatabaseName = "GENCODE";

                if (databaseDescription.getPath() == null) {
                    String localPath = "gene/GEncode_" + GeneralIOOptions.globalRefGenomeVersion + "_kggseq_v2.txt.gz";
                    databaseSourceFile = Channel.get(standDatabaseName, localPath);

                    if (databaseSourceFile == null || databaseSourceFile.getPath().startsWith("http")) {
                        File resourcePath = new File("./resources/" + localPath);
                        String url = RESOURCE_URL + localPath;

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
                standDatabaseName = "KnownGene";

                if (databaseDescription.getPath() == null) {
                    String localPath = "gene/knownGene_" + GeneralIOOptions.globalRefGenomeVersion + "_kggseq_v2.txt.gz";
                    databaseSourceFile = Channel.get(standDatabaseName, localPath);

                    if (databaseSourceFile == null || databaseSourceFile.getPath().startsWith("http")) {
                        File resourcePath = new File("./resources/" + localPath);
                        String url = RESOURCE_URL + localPath;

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
                // Names outside the three built-in ones need an explicit path; without one an
                // error is logged and the method returns, so entries later in the list are left
                // unprocessed.
                if (databaseDescription.getPath() == null) {
                    SetupApplication.GlobalLogger.error("unsupported reference model gene database: {}, refGene/GEncode/knownGene expected. ", databaseDescription);
                    return;
                }

                databaseSourceFile = databaseDescription.getPath();
                // The name is kept exactly as given, for example "customized", which getUnifiedIDs
                // compares in lower case.
                standDatabaseName = databaseDescription.getName();
            }

            // The fields are written directly, so the DatabaseDescription objects passed in carry
            // the normalised name and path into later calls such as getUnifiedIDs and annotateTo.
            databaseDescription.name = standDatabaseName;
            databaseDescription.path = LiveFile.of(databaseSourceFile.getPath());
        }
    }

    /**
     * Load all gene ID and build the unified IDs for gene feature annotations
     *
     * @param defaultDatabases
     * @throws IOException
     */
    public void getUnifiedIDs(List<DatabaseDescription> defaultDatabases, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet) throws IOException {
        // Obtain canonical transcripts
        Map<String, String> canonicalTranscriptGeneMap = new THashMap<>(); // [key=geneSymb, value=accession without version]
        // Only the first database decides where the canonical transcript list is looked for (its
        // own directory) and whether every entry is treated as customized.
        File localGeneDBFile = new File(defaultDatabases.get(0).path.getPath());
        String dbName = defaultDatabases.get(0).name.toLowerCase();
        String parentPath = localGeneDBFile.getParent();
        File canonicalTranscriptFile = new File(parentPath + "/CanonicalTranscript.txt.gz");
        // When the list file is absent, or the first database is customized, the map stays empty,
        // and loadIDs then marks the first transcript seen for each gene as canonical.
        if (!dbName.equals("customized") && canonicalTranscriptFile.exists()) {
            // The list has no header and is comma-separated: column 0 holds the gene symbol,
            // column 1 the transcript accession.
            TextReader canonicalTranscriptReader = TextReader.setInput(canonicalTranscriptFile)
                    .setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                    .setSeparator(Separator.COMMA)
                    .instance();
            char dot = '.';
            TextRecord canonicalRecords;
            while ((canonicalRecords = canonicalTranscriptReader.read()) != null) {
                // The version suffix is cut at the last dot, so "NM_000014.6" becomes "NM_000014";
                // an accession without a dot is kept whole.
                int index = canonicalRecords.get(1).toString().lastIndexOf(dot);
                String transcriptID;
                if (index >= 0) {
                    transcriptID = canonicalRecords.get(1).toString().substring(0, index);
                } else {
                    transcriptID = canonicalRecords.get(1).toString();
                }
                // A later row for the same gene symbol overwrites the earlier one.
                canonicalTranscriptGeneMap.put(canonicalRecords.get(0).toString(), transcriptID);
            }
            canonicalTranscriptReader.close();
        }

        // load and save geneSymbIDs and transcriptIDs
        Map<String, String> canonicalTranscriptGeneMapSup = new THashMap<>();
        // This set is shared by all databases, so once a gene has a canonical transcript, its rows
        // in later databases still register IDs but make no further canonical choice.
        Set<String> geneSetWithCanonicalTranscript = new HashSet<>();
        for (DatabaseDescription defaultDatabase : defaultDatabases) {
            LiveFile file = defaultDatabase.path;
            // The customized test uses the first database's name for every entry in the list.
            if (!dbName.equals("customized")) {
                loadIDs(file, geneSymbMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet, canonicalTranscriptGeneMap, canonicalTranscriptGeneMapSup, geneSetWithCanonicalTranscript);
                // loadIDs leaves in the supplementary map each gene whose listed canonical
                // accession never appeared in this file, paired with the first transcript ID seen
                // for it; that transcript is marked canonical as a fallback.
                for (Map.Entry<String, String> entry : canonicalTranscriptGeneMapSup.entrySet()) {
                    int index = transcriptIDMap.indexOf(entry.getValue());
                    if (index >= 0) {
                        canonicalTranscriptIDSet.add(index);
                    }
                }
                // Cleared per database so fallbacks from one file are not applied again while the
                // next file is processed.
                canonicalTranscriptGeneMapSup.clear();
            } else {
                // Customized files only contribute gene symbols and gene IDs; transcript IDs and
                // the canonical set are not touched.
                loadIDs(file, geneSymbMap, geneIDMap);
            }
        }
    }

    /**
     * 获取基因所有转录本的外显子（或编码区）区间并计算合并后的长度
     *
     * @param defaultDatabases
     * @param onlyCodingRegions
     * @param splicingDis
     * @return key="geneSymb", value={codingLen, regionStart, regionEnd}
     */
    public Map<String, int[]> getGeneCodingLengthPoints(List<DatabaseDescription> defaultDatabases, boolean onlyCodingRegions, int splicingDis) throws IOException {
        int geneFeatureDatabasesNum = defaultDatabases.size();
        Map<String, List<SeqSegment>> geneExonRegions = new THashMap<>();
        // Segments from every database go into one list per gene symbol, so a gene found in
        // several files has all its segments pooled before overlaps are merged.
        for (int i = 0; i < geneFeatureDatabasesNum; i++) {
            LiveFile file = defaultDatabases.get(i).path;
            loadGeneCodingRegions(file, geneExonRegions, splicingDis, onlyCodingRegions);
        }
        return calculateGeneCodingRegionLengthPoints(geneExonRegions);
    }

    // annotate variants with gene feature.
    public void annotateTo(File inputFile, File outputFilePath, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet, AnnotationOptions annotationOptions, int threadNum) throws IOException {
        // prepare objects for gene feature annotation
        AtomicInteger[] variantsCounters = new AtomicInteger[VarGeneFeatureType.UNKNOWN.index + 1];
        // One counter per gene feature type, indexed from 0 up to and including UNKNOWN's index;
        // each starts at zero.
        for (int ii = 0; ii < variantsCounters.length; ii++) {
            variantsCounters[ii] = new AtomicInteger(0);
        }

        // The selected feature codes are copied from the range list into a hash set for membership
        // tests.
        TIntSet selectedFeatureSet = new TIntHashSet();
        VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;
        TIntIterator ids = featureIDDs.iterator();
        while (ids.hasNext()) {
            selectedFeatureSet.add(ids.next());
        }
        Set<String> excludedGenes = annotationOptions.geneExcluded;
        Set<String> retainedGenes = annotationOptions.geneRetained;
        // Filtering is on when a feature selection, an exclusion set or a retention set is
        // non-empty; this chooses below between writing a new filtered file and appending
        // annotations.
        boolean willFilter = !selectedFeatureSet.isEmpty() || !excludedGenes.isEmpty() || !retainedGenes.isEmpty();

        // obtain options
        GeneFeatureDatabases geneFeatureDatabases = new GeneFeatureDatabases(selectedFeatureSet, excludedGenes, retainedGenes, variantsCounters);
        // The counters array passed to the GeneFeatureDatabases constructor above is the same one
        // the summary at the end reads, so its counts come from this annotation run.
        geneFeatureDatabases.setDises(annotationOptions.upstreamDis, annotationOptions.downstreamDis, annotationOptions.splicingDis);
        geneFeatureDatabases.setIndexes(geneSymbMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet);
        geneFeatureDatabases.loadDefaultDatabases(annotationOptions.geneDatabase);

        // creating the annotator
        GTBManager inputFileManager = new GTBManager(inputFile);
        // The total is read before annotation and used only in the log messages below.
        long totalVarNum = inputFileManager.numOfVariants();
        // The index sets and the canonical set are written as options under fixed keys, so a
        // reader of the output can turn the stored integer indexes back into strings.
        GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputFileManager))
                .setOutput(outputFilePath)
                .addMeta(inputFileManager.getMeta())
                .addOption(new CCFMetaItem("$GeneSymbolIDMap", FieldType.stringIndexableSet, geneSymbMap))
                .addOption(new CCFMetaItem("$GeneIDMap", FieldType.stringIndexableSet, geneIDMap))
                .addOption(new CCFMetaItem("$TranscriptIDMap", FieldType.stringIndexableSet, transcriptIDMap))
                .addOption(new CCFMetaItem("$CanonicalTranscriptIDSet", FieldType.int32Set, canonicalTranscriptIDSet))
                .addDatabase(geneFeatureDatabases).setListener(new AnnotationListener<>());

        if (willFilter) {
            // submit writes the annotated variants to outputFilePath; the output is then reopened
            // to count how many variants were kept.
            annotator.submit(threadNum);
            GTBManager manger = new GTBManager(outputFilePath);
            long retainedVarNum = manger.numOfVariants();
            SetupApplication.GlobalLogger.info("{} out of {} variants retained after filtering according to gene features.", retainedVarNum, totalVarNum);
        } else {
            // Without filtering, annotations are appended using threadNum threads and every input
            // variant is reported as annotated.
            annotator.append(threadNum);
            SetupApplication.GlobalLogger.info("{} variants are annotated with gene features.", totalVarNum);
        }

        // report annotation results
        StringBuilder info = new StringBuilder();
        info.append("Gene feature summary of variants:\n");
        // Percentages are taken over the sum of all counters rather than over totalVarNum;
        // counters of 30 and 70 give 30.000% and 70.000%.
        double totalVarNumD = 0;
        for (AtomicInteger variantsCounter : variantsCounters) {
            totalVarNumD += variantsCounter.get();
        }
        for (int j = 0; j < variantsCounters.length; j++) {
            // Feature types with a zero count are left out of the summary.
            if (variantsCounters[j].get() > 0) {
                info.append(" ").append(j).append(".").append(VarGeneFeatureType.getFeatureName(j)).append(": ").append(variantsCounters[j]).append(" (").append(String.format("%.3f", variantsCounters[j].get() / totalVarNumD * 100)).append("%)\n");
            }
        }

        SetupApplication.GlobalLogger.info(info.toString());
    }

    /**
     * @param geneExonRegions
     * @return key="geneSymb", value={codingLen, regionStart, regionEnd}
     */
    public Map<String, int[]> calculateGeneCodingRegionLengthPoints(Map<String, List<SeqSegment>> geneExonRegions) {
        Map<String, int[]> geneExonLength = new THashMap<>();
        for (Map.Entry<String, List<SeqSegment>> entry : geneExonRegions.entrySet()) {
            List<SeqSegment> seqSegments = entry.getValue();
            IntIntervalTree.Builder<SeqSegment> intervalTreeBuilder = new IntIntervalTree.Builder<>();
            int size = seqSegments.size();
            // Each segment contributes its start and end, so the array holds 2 * size values.
            int[] boundaries = new int[size * 2];
            for (int i = 0; i < size; i++) {
                boundaries[i * 2] = seqSegments.get(i).start;
                boundaries[i * 2 + 1] = seqSegments.get(i).end;

                // Only segments with positive width go into the tree; empty or inverted ones still
                // add boundaries, so they can widen the reported region start and end.
                if (boundaries[i * 2] < boundaries[i * 2 + 1]) {
                    intervalTreeBuilder.add(boundaries[i * 2], boundaries[i * 2 + 1], seqSegments.get(i));
                }
            }

            IntIntervalTree<SeqSegment> intervalTree = intervalTreeBuilder.build();

            // After sorting, each pair of neighbouring boundaries is a piece with no segment edge
            // inside it, and a piece is added only when intervalTree.contains accepts it. For
            // [10,20), [15,30) and [40,50) the points are 10,15,20,30,40,50; the pieces 10-15,
            // 15-20, 20-30 and 40-50 lie inside segments and sum to 30, while the gap 30-40 lies
            // in none, so overlapping bases count once.
            Arrays.sort(boundaries);

            int len = 0;
            for (int i = 1; i < boundaries.length; i++) {
                if (intervalTree.contains(boundaries[i - 1], boundaries[i])) {
                    len += boundaries[i] - boundaries[i - 1];
                }
            }
            // The value is {merged length, lowest boundary, highest boundary}; reading
            // boundaries[0] requires every gene's list to hold at least one segment.
            geneExonLength.put(entry.getKey(), new int[]{len, boundaries[0], boundaries[boundaries.length - 1]});
        }
        return geneExonLength;
    }

    /**
     * Reads a tab-separated transcript table and returns one interval tree of transcripts per
     * chromosome, with each transcript span widened by the flanking distances; on any exception it
     * logs the error and returns null.
     */
    public static Map<Chromosome, IntIntervalTree<Transcript>> loadRefGeneSeqs(String datbaseName, LiveFile databaseSourceFile, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, int upstreamDis, int downstreamDis) throws IOException {

        Map<Chromosome, IntIntervalTree<Transcript>> chromTranscriptTreeMap = null;
        Map<Chromosome, IntIntervalTree.Builder<Transcript>> chromTranscriptTreeBuilder = new THashMap<>();
        Separator separator = Separator.TAB;
        // There is no header line; every field is taken by the fixed column positions declared
        // below.
        TextReader reader = TextReader.setInput(databaseSourceFile).setHeaderParser(IHeaderParser.NO_HEADER_LINE)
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


        TextRecord recordMap;
        try {
            String delSite = null;
            String insSite = null;
            while ((recordMap = reader.read()) != null) {
                String geneID;
                String geneSymbol = recordMap.get(indexName2).toString();

                // Rows whose gene column ends with "decay" are skipped entirely.
                if (geneSymbol.endsWith("decay")) {
                    continue;
                }

                // 跳过编码区起止不完整的转录本
                String comp1 = recordMap.get(13).toString();
                String comp2 = recordMap.get(14).toString();
                if (comp1.equals("incmpl") || comp2.equals("incmpl")) {
                    continue;
                }

                // Column 12 may hold "geneID;symbol": "1234;ABC" gives ID 1234 and symbol ABC, any
                // further parts are ignored, and a value without ";" is taken as the symbol with
                // no gene ID.
                String[] infors = geneSymbol.split(";");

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

                // The accession is made unique per start position, for example "NM_1@1000", the
                // same form loadIDs registers, so the indexOf lookup below finds the IDs added by
                // getUnifiedIDs.
                accession = accession + "@" + txStart;

                List<SeqSegment> exonRegions = new List<>();

                // String.split drops trailing empty strings, so "100,200," yields two values; the
                // end list is read by the same index, so it must have at least as many entries as
                // the start list.
                String[] exonStartArray = exonStarts.split(",");
                String[] exonEndArray = exonEnds.split(",");
                for (int i = 0; i < exonStartArray.length; i++) {
                    exonRegions.add(new SeqSegment(Integer.parseInt(exonStartArray[i]), Integer.parseInt(exonEndArray[i])));
                }

                // A tree builder is created for a chromosome the first time one of its transcripts
                // is read.
                if (!chromTranscriptTreeBuilder.containsKey(chromosome)) {
                    chromTranscriptTreeBuilder.put(chromosome, new IntIntervalTree.Builder<>());
                }

                int transcriptIDIndex = transcriptIDMap.indexOf(accession);
                // The strand is stored as the first character of its string form.
                Transcript mrna = new Transcript(accession, transcriptIDIndex, strand.toString().charAt(0), txStart, txEnd, codingStart, codingEnd, exonRegions);

                // 反链上的转录本，其上游和下游方向与正链相反，因此扩展区间时需交换上下游距离
                if (strand.isReverse()) {
                    chromTranscriptTreeBuilder.get(chromosome).add(mrna.start - downstreamDis, mrna.end + upstreamDis, mrna);
                } else {
                    // A transcript spanning 1000-2000 with upstreamDis 500 and downstreamDis 200
                    // is stored as [500,2200] on the forward strand and as [800,2500] on the
                    // reverse strand.
                    chromTranscriptTreeBuilder.get(chromosome).add(mrna.start - upstreamDis, mrna.end + downstreamDis, mrna);
                }

                // The mRNA sequence is stored upper-cased.
                mrna.setmRnaSequence(sequence.toUpperCase());

                // 获取位点信息
                if (delSite != null && !".".equals(delSite)) {
                    int index = delSite.indexOf(":");
                    String[] delSites = delSite.substring(0, index).split(",");
                    int[] delSitesInt = new int[delSites.length];
                    for (int i = 0; i < delSitesInt.length; i++) {
                        delSitesInt[i] = Integer.parseInt(delSites[i]);
                    }
                    mrna.setDelSites(delSitesInt);
                    mrna.setDelSeq(delSite.substring(index + 1));
                }

                if (insSite != null && !".".equals(insSite)) {
                    int index = insSite.indexOf(":");
                    String[] insSites = insSite.substring(0, index).split(",");
                    int[] insSitesInt = new int[insSites.length];
                    for (int i = 0; i < insSitesInt.length; i++) {
                        insSitesInt[i] = Integer.parseInt(insSites[i]);
                    }
                    mrna.setInsSites(insSitesInt);
                    mrna.setInsSeq(insSite.substring(index + 1));
                }

                // 建立映射关系，使同一条转录本对应于基因座的每一个位点信息
                mrna.generateIntervalTree(upstreamDis, downstreamDis);

                // 映射gene symbol
                mrna.setGeneSymb(geneSymbol);

                // Symbol and gene ID indexes are only looked up, never added here, so they depend
                // on getUnifiedIDs having registered them.
                int geneSymbolIndex = geneSymbMap.indexOf(geneSymbol);
                mrna.setGeneSymbIndex(geneSymbolIndex);

                if (geneID != null) {
                    int geneIDIndex = geneIDMap.indexOf(geneID);
                    mrna.setGeneIDIndex(geneIDIndex);
                }

                // Counts only rows that passed the skips above and parsed without error.
                effectiveRNANum++;
            }
            reader.close();

            // Trees are built only after every row has been read; if any row throws, this
            // assignment is never reached and the method returns null after logging.
            chromTranscriptTreeMap = new THashMap<>();
            for (Chromosome chromosome : chromTranscriptTreeBuilder.keySet()) {
                chromTranscriptTreeMap.put(chromosome, chromTranscriptTreeBuilder.get(chromosome).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            String info = e.getMessage() + " when loading gene feature file ";
            SetupApplication.GlobalLogger.error(info);
        }
        // The count is logged even after a failure, in which case it is the number of rows read
        // before the error.
        SetupApplication.GlobalLogger.info("{} transcripts of genes have been read in the dataset {} from {}", effectiveRNANum, datbaseName, databaseSourceFile);

        return chromTranscriptTreeMap;
    }

    /**
     * Reads a customized region file (chromosome, start, end, name in columns 0 to 3) and turns
     * each row into a forward-strand transcript whose single exon and coding range both equal the
     * region; on any exception it logs and returns null.
     */
    public static Map<Chromosome, IntIntervalTree<Transcript>> loadCustomizedGeneRegions(String datbaseName, LiveFile databaseSourceFile, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, int upstreamDis, int downstreamDis) throws IOException {

        Map<Chromosome, IntIntervalTree<Transcript>> chromTranscriptTreeMap = null;
        Map<Chromosome, IntIntervalTree.Builder<Transcript>> chromTranscriptTreeBuilder = new THashMap<>();
        // The universal separator is used here instead of the tab used for standard tables.
        Separator separator = Separator.UNIVERSAL;
        TextReader reader = TextReader.setInput(databaseSourceFile).setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .setSeparator(separator)
                .instance();

        PositionType positionType = PositionType.ZERO_BASED;
        int indexChom = 0;
        int indexTxStart = 1;
        int indexTxEnd = 2;
        int indexGeneName = 3;
        int effectiveRNANum = 0;

        TextRecord recordMap;
        try {
            String delSite = null;
            String insSite = null;
            while ((recordMap = reader.read()) != null) {
                String geneID;
                String geneSymbol = recordMap.get(indexGeneName).toString();
                // The name column follows the same "geneID;symbol" convention as the standard
                // table.
                String[] infors = geneSymbol.split(";");

                if (infors.length > 1) {
                    geneSymbol = infors[1];
                    geneID = infors[0];
                } else {
                    geneSymbol = infors[0];
                    geneID = null;
                }

                Chromosome chromosome = Chromosome.get(recordMap.get(indexChom).toString());
                int txStart = recordMap.get(indexTxStart).toInt();
                int txEnd = recordMap.get(indexTxEnd).toInt();

                List<SeqSegment> exonRegions = new List<>();

                if (!chromTranscriptTreeBuilder.containsKey(chromosome)) {
                    chromTranscriptTreeBuilder.put(chromosome, new IntIntervalTree.Builder<>());
                }

                exonRegions.add(new SeqSegment(txStart, txEnd));
                // Regions carry no accession, so the transcript index is looked up by gene symbol
                // and the symbol also serves as the transcript name.
                int transcriptIDIndex = transcriptIDMap.indexOf(geneSymbol);
                Transcript mrna = new Transcript(geneSymbol, transcriptIDIndex, '+', txStart, txEnd, txStart, txEnd, exonRegions);
                // The strand is always '+', so upstreamDis is always added before the start and
                // downstreamDis after the end.
                chromTranscriptTreeBuilder.get(chromosome).add(mrna.start - upstreamDis, mrna.end + downstreamDis, mrna);

                // 建立映射关系，使同一条转录本对应于基因座的每一个位点信息
                mrna.generateIntervalTree(upstreamDis, downstreamDis);

                // 映射gene symbol
                mrna.setGeneSymb(geneSymbol);

                int geneSymbolIndex = geneSymbMap.indexOf(geneSymbol);
                mrna.setGeneSymbIndex(geneSymbolIndex);

                if (geneID != null) {
                    int geneIDIndex = geneIDMap.indexOf(geneID);
                    mrna.setGeneIDIndex(geneIDIndex);
                }

                effectiveRNANum++;
            }
            reader.close();

            // As in the standard loader, an exception before this point leaves the result null.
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
     * @param defaultDatabases
     * @param transcriptIDMap
     * @param canonicalTranscriptIDSet
     * @param splicingDis
     * @param upstreamDis
     * @param downstreamDis
     * @return key="geneSymb", value={Map<"5UTR"=1, "3UTR"=2, "Exonic"=0, "UpStream"=3, "DownStream"=4, "Intronic"=11 and above, int[]{len, start, end}>}
     */
    public Map<String, Map<Integer, int[]>> getGeneNonCodingLengthPoints(List<DatabaseDescription> defaultDatabases, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet, int splicingDis, int upstreamDis, int downstreamDis) throws IOException {
        // Picks one transcript per gene (a canonical one) from every database and derives region
        // lengths from it.
        int geneFeatureDatabasesNum = defaultDatabases.size();
        Map<String, Transcript> geneTranscript = new THashMap<>();
        // With coding trimming off, the loader keeps whole exons and only widens them by
        // splicingDis.
        boolean onlyCodingRegions = false;
        for (int i = 0; i < geneFeatureDatabasesNum; i++) {
            LiveFile file = defaultDatabases.get(i).path;
            loadGeneSingleTranscriptCodingRegions(file, geneTranscript, splicingDis, onlyCodingRegions, transcriptIDMap, canonicalTranscriptIDSet);
        }
        return calculateGeneNonCodingRegionLengthPoints(geneTranscript, upstreamDis, downstreamDis);
    }

    /**
     * For each gene, maps a region code to {length, point, point}: 0 is the total exon length of a
     * transcript without a coding range (codingStart >= codingEnd), 1 is the 5'UTR, 2 the 3'UTR, 3
     * upstream, 4 downstream, and 11 onward are introns numbered in transcription order.
     */
    public Map<String, Map<Integer, int[]>> calculateGeneNonCodingRegionLengthPoints(Map<String, Transcript> geneTranscript, int upstreamDis, int downstreamDis) {
        Map<String, Map<Integer, int[]>> geneNonCodingRegionLength = new THashMap<>();
        for (Map.Entry<String, Transcript> entry : geneTranscript.entrySet()) {
            Transcript transcript = entry.getValue();
            List<SeqSegment> seqSegments = transcript.getExons();

            int size = seqSegments.size();
            int codingStart = transcript.getCodingStart();
            int codingEnd = transcript.getCodingEnd();
            Map<Integer, int[]> regionLen = new THashMap<>();
            // Single-exon transcripts take UTR lengths straight from span differences: tx
            // 1000-2000 with coding 1100-1900 on '+' gives code 1 {100,1000,1100} and code 2
            // {100,1900,2000}.
            if (size == 1) {
                if (transcript.getStrand() == '+') {
                    if (codingStart < codingEnd) {
                        regionLen.put(1, new int[]{transcript.getCodingStart() - transcript.getStart(), transcript.getStart(), transcript.getCodingStart()});
                        regionLen.put(2, new int[]{transcript.getEnd() - transcript.getCodingEnd(), transcript.getCodingEnd(), transcript.getEnd()});
                    } else {
                        regionLen.put(0, new int[]{seqSegments.get(0).end - seqSegments.get(0).start, seqSegments.get(0).start, seqSegments.get(0).end});
                    }
                    regionLen.put(3, new int[]{upstreamDis, transcript.getStart() - upstreamDis, transcript.getStart()});
                    regionLen.put(4, new int[]{downstreamDis, transcript.getEnd(), transcript.getEnd() + downstreamDis});
                } else if (transcript.getStrand() == '-') {
                    if (codingStart < codingEnd) {
                        regionLen.put(2, new int[]{transcript.getCodingStart() - transcript.getStart(), transcript.getStart(), transcript.getCodingStart()});
                        regionLen.put(1, new int[]{transcript.getEnd() - transcript.getCodingEnd(), transcript.getCodingEnd(), transcript.getEnd()});
                    } else {
                        regionLen.put(0, new int[]{seqSegments.get(0).end - seqSegments.get(0).start, seqSegments.get(0).start, seqSegments.get(0).end});
                    }

                    regionLen.put(4, new int[]{downstreamDis, transcript.getStart() - downstreamDis, transcript.getStart()});
                    regionLen.put(3, new int[]{upstreamDis, transcript.getEnd(), transcript.getEnd() + upstreamDis});
                }
                // A single exon has no intron, so code 11 holds length -1 and Integer.MAX_VALUE as
                // both points, marking it as absent.
                regionLen.put(11, new int[]{-1, Integer.MAX_VALUE, Integer.MAX_VALUE});
                geneNonCodingRegionLength.put(entry.getKey(), regionLen);
                continue;
            }

            // The scans below rely on exons being in ascending coordinate order, because each
            // stops at the first exon past the coding boundary.
            int utr5Len = 0;
            int utr3Len = 0;
            if (transcript.getStrand() == '+') {
                // compute length of 5'UTR and 3'UTR on forward strand
                if (codingStart < codingEnd) {
                    // For exons [100,200), [300,400), [500,600) with coding 350-550: the first
                    // exon adds 100, the second adds 350 - 300 = 50, the third starts after 350
                    // and ends the scan, so the 5'UTR is 150.
                    for (int i = 0; i < size; i++) {
                        if (seqSegments.get(i).end <= codingStart) {
                            utr5Len += seqSegments.get(i).end - seqSegments.get(i).start;
                        } else if (seqSegments.get(i).start < codingStart) {
                            utr5Len += codingStart - seqSegments.get(i).start;
                        } else {
                            break;
                        }
                    }
                    regionLen.put(1, new int[]{utr5Len, transcript.getStart(), transcript.getCodingStart()});


                    // Scanning from the last exon with codingEnd 550: [500,600) adds 600 - 550 =
                    // 50, then [300,400) ends at or before 550 and stops the scan, so the 3'UTR is
                    // 50.
                    for (int i = size - 1; i >= 0; i--) {
                        if (seqSegments.get(i).start >= codingEnd) {
                            utr3Len += seqSegments.get(i).end - seqSegments.get(i).start;
                        } else if (seqSegments.get(i).end > codingEnd) {
                            utr3Len += seqSegments.get(i).end - codingEnd;
                        } else {
                            break;
                        }
                    }
                    regionLen.put(2, new int[]{utr3Len, transcript.getCodingEnd(), transcript.getEnd()});
                } else {
                    // Without a coding range, the summed exon length is stored under code 0 with
                    // the transcript span as its points.
                    int exonLen = 0;
                    for (int i = 0; i < size; i++) {
                        exonLen += seqSegments.get(i).end - seqSegments.get(i).start;
                    }
                    regionLen.put(0, new int[]{exonLen, transcript.getStart(), transcript.getEnd()});
                }
                regionLen.put(3, new int[]{upstreamDis, transcript.getStart() - upstreamDis, transcript.getStart()});
                regionLen.put(4, new int[]{downstreamDis, transcript.getEnd(), transcript.getEnd() + downstreamDis});

                // compute length of intron regions
                for (int i = 1; i < size; i++) {
                    // Intron i+10 lies between exon i-1 and exon i, stored as {gap, later exon
                    // start, earlier exon end}; [100,200) and [300,400) give code 11
                    // {100,300,200}. Gaps use the exon bounds as loaded, which may already be
                    // widened by the splicing distance.
                    regionLen.put(i + 10, new int[]{seqSegments.get(i).start - seqSegments.get(i - 1).end, seqSegments.get(i).start, seqSegments.get(i - 1).end});
                }
            } else if (transcript.getStrand() == '-') {
                // compute length of 5'UTR and 3'UTR on reverse strand
                if (codingStart < codingEnd) {
                    // The minus-strand 5'UTR is summed from the highest exon downward, because
                    // transcription starts at the high end.
                    for (int i = size - 1; i >= 0; i--) {
                        if (seqSegments.get(i).start >= codingEnd) {
                            utr5Len += seqSegments.get(i).end - seqSegments.get(i).start;
                        } else if (seqSegments.get(i).end > codingEnd) {
                            utr5Len += seqSegments.get(i).end - codingEnd;
                        } else {
                            break;
                        }
                    }
                    regionLen.put(1, new int[]{utr5Len, transcript.getCodingEnd(), transcript.getEnd()});

                    // The minus-strand 3'UTR is summed from the lowest exon upward up to
                    // codingStart.
                    for (int i = 0; i < size; i++) {
                        if (seqSegments.get(i).end <= codingStart) {
                            utr3Len += seqSegments.get(i).end - seqSegments.get(i).start;
                        } else if (seqSegments.get(i).start < codingStart) {
                            utr3Len += codingStart - seqSegments.get(i).start;
                        } else {
                            break;
                        }
                    }
                    regionLen.put(2, new int[]{utr3Len, transcript.getStart(), transcript.getCodingStart()});
                } else {
                    int exonLen = 0;
                    for (int i = 0; i < size; i++) {
                        exonLen += seqSegments.get(i).end - seqSegments.get(i).start;
                    }
                    regionLen.put(0, new int[]{exonLen, transcript.getStart(), transcript.getEnd()});
                }
                regionLen.put(4, new int[]{downstreamDis, transcript.getStart() - downstreamDis, transcript.getStart()});
                regionLen.put(3, new int[]{upstreamDis, transcript.getEnd(), transcript.getEnd() + upstreamDis});

                // compute length of intron regions
                for (int i = size - 2; i >= 0; i--) {
                    // Minus-strand introns are numbered from the high end: for exons [100,200),
                    // [300,400), [500,600), code 11 is {100,500,400} and code 12 is {100,300,200}.
                    regionLen.put(size - 2 - i + 11, new int[]{seqSegments.get(i + 1).start - seqSegments.get(i).end, seqSegments.get(i + 1).start, seqSegments.get(i).end});
                }
            }
            geneNonCodingRegionLength.put(entry.getKey(), regionLen);

        }
        return geneNonCodingRegionLength;
    }

    /**
     * Adds one segment per exon of each coding transcript to its gene's list, optionally trimmed
     * to the coding range and widened by the splicing length; no separator is set, so the reader's
     * default is used.
     */
    public static void loadGeneCodingRegions(LiveFile databaseSourceFile, Map<String, List<SeqSegment>> geneExonRegions, int splicingLen, boolean onlyCodingRegions) throws IOException {
        TextReader reader = TextReader.setInput(databaseSourceFile).setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .instance();
        TextRecord recordMap;
        int indexName2 = 12;
        int indexExonStarts = 9;
        int indexExonEnds = 10;
        int indexCdsStart = 6;
        int indexCdsEnd = 7;
        while ((recordMap = reader.read()) != null) {
            String geneID, geneSymbol = recordMap.get(indexName2).toString();

            // The same skips as loadRefGeneSeqs: "decay" genes and rows whose columns 13 or 14
            // hold "incmpl".
            if (geneSymbol.endsWith("decay")) {
                continue;
            }

            // 跳过编码区起止不完整的转录本
            String comp1 = recordMap.get(13).toString();
            String comp2 = recordMap.get(14).toString();
            if (comp1.equals("incmpl") || comp2.equals("incmpl")) {
                continue;
            }

            String[] infors = geneSymbol.split(";");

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
            // Transcripts without a coding range (codingStart >= codingEnd) add nothing.
            if (codingStart >= codingEnd) {
                continue;
            }
            // The list is created when the first coding row of a gene is read, and segments from
            // all of that gene's transcripts are pooled in it.
            List<SeqSegment> exonRegions = geneExonRegions.computeIfAbsent(geneSymbol, k -> new List<>());

            String[] exonStartArray = exonStarts.split(",");
            String[] exonEndArray = exonEnds.split(",");
            for (int i = 0; i < exonStartArray.length; i++) {
                int realStart = Integer.parseInt(exonStartArray[i]);
                int realEnd = Integer.parseInt(exonEndArray[i]);

                // With coding 100-500 and splicingLen 2, exon [50,200) gives [98,202) when
                // trimming and [48,202) when not; exon [600,700) with trimming is cut to end at
                // 500, leaving start 600 >= end, so it is dropped.
                if (onlyCodingRegions && codingStart > realStart) {
                    realStart = codingStart;
                }

                if (codingStart < realEnd) {
                    realEnd += splicingLen;
                }

                if (onlyCodingRegions && codingEnd < realEnd) {
                    realEnd = codingEnd;
                }

                if (codingEnd > realStart) {
                    realStart -= splicingLen;
                }

                // Segments whose trimmed start is not below their end are discarded.
                if (realStart < realEnd) {
                    exonRegions.add(new SeqSegment(realStart, realEnd));
                }
            }
        }
        reader.close();
    }

    /**
     * Keeps, for each gene symbol, a transcript built from a canonical row and the exons of
     * canonical rows with that symbol, trimmed and widened as in loadGeneCodingRegions; rows
     * without a coding range are not skipped here.
     */
    public void loadGeneSingleTranscriptCodingRegions(LiveFile databaseSourceFile, Map<String, Transcript> geneTranscriptMap, int splicingLen, boolean onlyCodingRegions, IndexableSet<String> transcriptIDSet, TIntSet canonicalTranscriptIDSet) throws IOException {
        TextReader reader = TextReader.setInput(databaseSourceFile).setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .instance();
        TextRecord recordMap;
        int indexmRNAName = 1;
        int indexName2 = 12;
        int indexExonStarts = 9;
        int indexExonEnds = 10;
        int indexCdsStart = 6;
        int indexCdsEnd = 7;
        int indexStrand = 3;
        int indexTxStart = 4;
        int indexTxEnd = 5;

        while ((recordMap = reader.read()) != null) {
            String geneID, geneSymbol = recordMap.get(indexName2).toString();

            if (geneSymbol.endsWith("decay")) {
                continue;
            }

            // This check uses the raw column-12 text before it is split into gene ID and symbol.
            if (geneTranscriptMap.containsKey(geneSymbol)) {
                continue;
            }

            String[] infors = geneSymbol.split(";");

            if (infors.length > 1) {
                geneSymbol = infors[1];
                geneID = infors[0];
            } else {
                geneSymbol = infors[0];
                geneID = null;
            }

            String accession = recordMap.get(indexmRNAName).toString();
            int txStart = recordMap.get(indexTxStart).toInt();
            accession = accession + "@" + txStart;
            // The ID is rebuilt as "accession@txStart", the form loadIDs registered, and only rows
            // whose index is in the canonical set go on.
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
            // The first qualifying row for a symbol creates the entry with transcript index -1;
            // later qualifying rows with the same parsed symbol add their exons through getExons
            // of that entry.
            if (transcript == null) {
                List<SeqSegment> exonRegions = new List<>();
                transcript = new Transcript(accession, -1, strand.toString().charAt(0), txStart, txEnd, codingStart, codingEnd, exonRegions);
                geneTranscriptMap.put(geneSymbol, transcript);
            }
            List<SeqSegment> exonRegions = transcript.getExons();

            String[] exonStartArray = exonStarts.split(",");
            String[] exonEndArray = exonEnds.split(",");
            for (int i = 0; i < exonStartArray.length; i++) {
                int realStart = Integer.parseInt(exonStartArray[i]);
                int realEnd = Integer.parseInt(exonEndArray[i]);

                if (onlyCodingRegions && codingStart > realStart) {
                    realStart = codingStart;
                }

                if (codingStart < realEnd) {
                    realEnd += splicingLen;
                }

                if (onlyCodingRegions && codingEnd < realEnd) {
                    realEnd = codingEnd;
                }

                if (codingEnd > realStart) {
                    realStart -= splicingLen;
                }

                if (realStart < realEnd) {
                    exonRegions.add(new SeqSegment(realStart, realEnd));
                }
            }
        }
        reader.close();
    }

    /**
     * Collects gene symbols and "geneID;symbol" gene IDs from a customized region file, reading
     * only the name in column 3.
     */
    public void loadIDs(LiveFile databaseSourceFile, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap) throws IOException {
        Separator separator = Separator.UNIVERSAL;
        TextReader reader = TextReader.setInput(databaseSourceFile).setHeaderParser(IHeaderParser.NO_HEADER_LINE)
                .setSeparator(separator)
                .instance();

        int indexChom = 0;
        int indexTxStart = 1;
        int indexTxEnd = 2;
        int indexGeneName = 3;

        TextRecord recordMap;
        // On any exception the error is logged and the sets keep whatever was added before it.
        try {
            while ((recordMap = reader.read()) != null) {
                String geneID;
                String geneSymbol = recordMap.get(indexGeneName).toString();
                String[] infors = geneSymbol.split(";");

                if (infors.length > 1) {
                    geneSymbol = infors[1];
                    geneID = infors[0];
                    geneIDMap.add(geneID);
                } else {
                    geneSymbol = infors[0];
                    geneID = null;
                }

                geneSymbMap.add(geneSymbol);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            String info = e.getMessage() + " when loading gene feature file ";
            SetupApplication.GlobalLogger.error(info);
        }

    }

    /**
     * Registers gene IDs, symbols and "accession@txStart" transcript IDs from a standard table and
     * chooses canonical transcripts by matching the accession list, falling back to the first
     * transcript seen per gene.
     */
    public void loadIDs(LiveFile databaseSourceFile, IndexableSet<String> geneSymbMap, IndexableSet<String> geneIDMap, IndexableSet<String> transcriptIDMap, TIntSet canonicalTranscriptIDSet, Map<String, String> canonicalTranscriptGeneMap, Map<String, String> canonicalTranscriptGeneMapSup, Set<String> geneSetWithCanonicalTranscript) throws IOException {

        Separator separator = Separator.TAB;
        TextReader reader = TextReader.setInput(databaseSourceFile).setHeaderParser(IHeaderParser.NO_HEADER_LINE)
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

        TextRecord recordMap;
        try {
            while ((recordMap = reader.read()) != null) {
                String geneID;
                String geneSymbol = recordMap.get(indexName2).toString();

                // The same row skips as the loaders, so IDs exist only for transcripts the loaders
                // also read.
                if (geneSymbol.endsWith("decay")) {
                    continue;
                }

                // 跳过编码区起止不完整的转录本
                String comp1 = recordMap.get(13).toString();
                String comp2 = recordMap.get(14).toString();
                if (comp1.equals("incmpl") || comp2.equals("incmpl")) {
                    continue;
                }

                String[] infors = geneSymbol.split(";");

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
                String accessionStartPos = accession + "@" + txStart;
                // Every kept row's transcript ID is added before the canonical decision, so
                // indexOf below finds it.
                transcriptIDMap.add(accessionStartPos);


                // A symbol is added only when absent.
                if (!geneSymbMap.contains(geneSymbol)) {
                    geneSymbMap.add(geneSymbol);
                }

                // Once a gene has a canonical transcript, its remaining rows only register IDs.
                if (geneSetWithCanonicalTranscript.contains(geneSymbol)) {
                    continue;
                }

                String canonicalTranscript = canonicalTranscriptGeneMap.get(geneSymbol);
                if (canonicalTranscript != null) {
                    // The version suffix is removed so the accession matches the version-free form
                    // stored from the canonical list.
                    int index = accession.indexOf(".");
                    if (index >= 0) {
                        accession = accession.substring(0, index);
                    }
                    if (canonicalTranscript.equals(accession)) {
                        // A match marks this transcript canonical and removes any fallback stored
                        // for the gene.
                        canonicalTranscriptIDSet.add(transcriptIDMap.indexOf(accessionStartPos));
                        canonicalTranscriptGeneMapSup.remove(geneSymbol);
                        geneSetWithCanonicalTranscript.add(geneSymbol);
                    } else {
                        // Only the first non-matching transcript of a gene is kept as its
                        // fallback.
                        if (!canonicalTranscriptGeneMapSup.containsKey(geneSymbol)) {
                            canonicalTranscriptGeneMapSup.put(geneSymbol, accessionStartPos);
                        }
                    }
                } else {
                    // A gene missing from the canonical list gets its first kept row marked
                    // canonical.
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
