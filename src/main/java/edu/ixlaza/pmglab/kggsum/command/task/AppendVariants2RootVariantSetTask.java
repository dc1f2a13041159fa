/*
 * Turns GWAS summary-statistic files into sorted, indexed GTB files and appends their statistics
 * to the base variant set taken from the task context. execute walks every configured input file
 * and picks a converter by input type: TSV with chromosome/position columns, TSV with rsIDs
 * resolved through a dbSNP GTB, VCF with statistics in the FORMAT/sample columns, or GTB. Each
 * converter lifts coordinates to the global reference genome, drops excluded regions and may
 * rescale P by genomic control. The converted files are added to a GTBAnnotator in batches, the
 * appended output is filtered on its P fields, then sorted and indexed. Per-file conversions and
 * the whole append step are cached through the global task tracker.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import edu.ixlaza.pmglab.annotation.GwasSumDatabase;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.Query;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseBatch;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.SequentialDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.input.TextInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.AnnotationListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.entry.TLongObjectEntry;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.VCFFormatParser;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.ISeparator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.text.Utility;
import edu.ixlaza.pmglab.kgga.command.setting.GwasSumFileOption;
import edu.ixlaza.pmglab.kgga.command.setting.GlobalAnnotationGenomeVersion;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.stat.Summary;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Task that reads "AnnotationBaseVariantSet" and "UpdatedBaseVariantSet" from the context and
 * writes both back once it finishes, so tasks after it see the appended file.
 */
public class AppendVariants2RootVariantSetTask implements ITask {
    /**
     * Destination of the appended variant set; converted summary GTBs go into the same directory.
     * It is overwritten with the cached path when a prior run's result is reused.
     */
    File outputAnnotFile;
    List<GwasSumFileOption> summaryFiles;
    int threadNum;

    /**
     * When true, the final pass keeps a variant only if every P field is present and not NaN; when
     * false, one valid P field is enough.
     */
    boolean filterVariantWithAnyNA = false;

    /**
     * Index passed to the group-name manager in place of the loop index; the default -1 means "use
     * the position in summaryFiles".
     */
    int realSumFileIndex = -1;

    /**
     * When false, any duplicated group name for an input aborts the whole program instead of being
     * tolerated.
     */
    boolean allowDuplicateGWASNames = false;

    /**
     * Full constructor; the two shorter ones leave filterVariantWithAnyNA and
     * allowDuplicateGWASNames at their false defaults.
     */
    public AppendVariants2RootVariantSetTask(List<GwasSumFileOption> summaryFiles, File outputDir, boolean makeDir,
                                             int threadNum, boolean filterVariantWithAnyNA, boolean allowDuplicateGWASNames) {
        // With makeDir the output goes into a subdirectory named after this class, created if
        // missing; otherwise outputDir is used as given.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputAnnotFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.summaryFiles = summaryFiles;
        this.threadNum = threadNum;
        this.filterVariantWithAnyNA = filterVariantWithAnyNA;
        this.allowDuplicateGWASNames = allowDuplicateGWASNames;
    }

    /**
     * Same as the full constructor, with filterVariantWithAnyNA and allowDuplicateGWASNames left
     * false.
     */
    public AppendVariants2RootVariantSetTask(List<GwasSumFileOption> summaryFiles, File outputDir, boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputAnnotFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.summaryFiles = summaryFiles;
        this.threadNum = threadNum;
    }

    /**
     * Single-file form: realSumFileIndex keeps group naming consistent with the file's position in
     * a larger list even though this task sees only one file.
     */
    public AppendVariants2RootVariantSetTask(GwasSumFileOption summaryFile, int realSumFileIndex, File outputDir, boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputAnnotFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        // Wrapped into a one-element list so execute can treat the single file like the multi-file
        // case.
        this.summaryFiles = List.wrap(summaryFile);
        this.threadNum = threadNum;
        this.realSumFileIndex = realSumFileIndex;
    }


    /**
     * Converts a delimited summary file keyed by chromosome/position into gwasSummaryGTB, with all
     * fields stored under groupName. cp12Cols holds chromosome, position and up to two allele
     * columns; pbsCols holds P then optional Beta and SE. On success the file is sorted and
     * indexed; on any failure it is deleted and a RuntimeException is thrown.
     */
    public void convertTSVSumFile2GTB(GwasSumFileOption gwasSumFileOption, File gwasSummaryGTB, String groupName) {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;

        final String[] cp12ColIndexes = gwasSumFileOption.cp12Cols;
        final String[] pbsColIndexes = gwasSumFileOption.pbsCols;
        // store optional fields: A1F, N, R2
        IndexableSet<FieldMeta> optionalFields = new LinkedSet<>();
        final String freqA1ColIndex = gwasSumFileOption.freqA1Col;
        if (freqA1ColIndex != null && !freqA1ColIndex.isEmpty()) {
            optionalFields.add(FieldMeta.of("A1F", FieldType.float32));
        }
        final String[] sampleSizeColIndex = gwasSumFileOption.sampleSizeCols;
        // An empty array still declares N here, but the converter fills N only when the array has
        // at least one column.
        if (sampleSizeColIndex != null) {
            optionalFields.add(FieldMeta.of("N", FieldType.float64List));
        }
        final String r2ColIndex = gwasSumFileOption.r2Col;
        if (r2ColIndex != null && !r2ColIndex.isEmpty()) {
            optionalFields.add(FieldMeta.of("R2", FieldType.float32));
        }
        final ISeparator separator = gwasSumFileOption.separator;
        RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;
        final Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
        // A null or empty region map switches exclusion checks off entirely, so the per-row test
        // never touches a null map.
        final boolean excludeVariants = excludedRegions != null && !excludedRegions.isEmpty();

        // A value equal to this label in the position, Beta or SE column discards the whole row,
        // while a null Beta or SE only stores NaN.
        final String missingValueLabel = gwasSumFileOption.missingLabel;

        final double genomicControl = gwasSumFileOption.genomicControl;
        DoubleArrayList chiSquareList = new DoubleArrayList();

        // genomicControl encodes three modes. NaN means no correction, -1 means estimate λ from
        // the data, and any other value is applied directly to each P. For example 1.05 gives
        // useCustomizedGC, -1 gives useGeneratedGC, and NaN leaves both false.
        final boolean useCustomizedGC;
        final boolean useGeneratedGC;

        if (!Double.isNaN(genomicControl) && genomicControl == -1) {
            useCustomizedGC = false;
            useGeneratedGC = true;
        } else {
            useGeneratedGC = false;
            useCustomizedGC = !Double.isNaN(genomicControl);
        }
        try {
            // ITSELF means source and target genome versions match. In that case coordinates pass
            // through unchanged and the original-coordinate fields are left out.
            LiftOver liftOver = summaryGenomeVersion.to(GlobalAnnotationGenomeVersion.refGenomeVersion);
            // Field names for the pre-liftover chromosome and position, prefixed like every other
            // property with "groupName@".
            String orgChrom = groupName + "@" + summaryGenomeVersion + "_CHROM";
            String orgPos = groupName + "@" + summaryGenomeVersion + "_POS";

            // null is passed in place of the original-coordinate fields when no liftover happens.
            // Beta and SE are declared only if pbsCols names them, in that order after P.
            FieldGroupMeta outputFields = new FieldGroupMeta(groupName).addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgChrom, FieldType.chromosome))
                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgPos, FieldType.varInt32))
                    .addField("P", FieldType.float64);
            if (pbsColIndexes.length > 1) {
                outputFields.addField("Beta", FieldType.float64);
            }
            if (pbsColIndexes.length > 2) {
                outputFields.addField("SE", FieldType.float64);
            }
            outputFields.addFields(optionalFields);

            // Called before the converter runs, because the converter sets properties under the
            // "groupName@..." keys built from these fields.
            Variant.addPropertyKeys(outputFields);
            String[] headStartLine = new String[1];
            // hasSignLineHead reports whether the header starts with '#'; otherwise it returns the
            // header's first line in headStartLine[0], which becomes the marker for the header
            // parser.
            boolean hasSign = Utility.hasSignLineHead(summaryFile, headStartLine);
            IHeaderParser headerParser;
            if (hasSign) {
                headerParser = IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN;
            } else {
                headerParser = IHeaderParser.beginWith(headStartLine[0], false);
            }
            // The converter lambda runs on several threads; any row for which it returns null
            // yields no variant in the output GTB.
            Processor.setInput(new TextInputOption(summaryFile).setSeparator(separator).setHeaderParser(headerParser))
                    .setOutput(new GTBOutputOption(gwasSummaryGTB).addFields(outputFields))
                    .bridge((ILiteConverter<TextRecord, Variant>) record -> {
                        // Rows whose chromosome text is not recognised are skipped before the
                        // position is parsed.
                        Chromosome chromosome = Chromosome.get(record.get(cp12ColIndexes[0]).toString());
                        if (chromosome == Chromosome.UNKNOWN) {
                            return null;
                        }
                        int position;
                        try {
                            // The position is trimmed and checked against the missing label before
                            // parsing. An unparsable value is logged with its row and the row is
                            // skipped rather than failing the file.
                            String valStr = String.valueOf(record.get(cp12ColIndexes[1])).trim();
                            if (valStr.equals(missingValueLabel)) {
                                return null;
                            }
                            position = Integer.parseInt(valStr);
                        } catch (Exception ex) {
                            SetupApplication.GlobalLogger.error("{} at line: {}", ex, record);
                            ex.printStackTrace();
                            return null;
                        }
                        // Exclusion is tested on the source-genome coordinate, before liftover, so
                        // excludedRegions must use the summary file's genome version.
                        if (excludeVariants && excludedRegions.containsKey(chromosome) && excludedRegions.get(chromosome).contains(position)) {
                            return null;
                        }
                        // A null result means the position has no counterpart in the target
                        // genome, and the row is dropped.
                        Coordinate coordinate = liftOver.convert(new Coordinate(chromosome, position));
                        if (coordinate == null) {
                            return null;
                        } else {
                            Variant variant = new Variant(coordinate);
                                double p = record.get(pbsColIndexes[0]).toDouble();
                                // Rows with an unparsable or NaN P are dropped, since P is the one
                                // required statistic.
                                if (Double.isNaN(p)) {
                                    return null;
                                }
                                // In estimate mode P is stored unadjusted here and only collected
                                // as a chi-square value; the correction happens in a second pass
                                // once all rows are known.
                                if (useCustomizedGC) {
                                    p = Summary.adjustPValueByGC(p, genomicControl);
                                } else if (useGeneratedGC) {
                                    // The shared list is locked because the converter runs
                                    // concurrently across threads.
                                    synchronized (chiSquareList) {
                                        chiSquareList.add(Summary.pValue2ChiSquare(p));
                                    }
                                }
                                variant.setProperty(groupName + "@P", p);
                            // The original chromosome and position are kept only when a liftover
                            // actually happened, matching the fields declared above.
                            if (liftOver != LiftOver.ITSELF) {
                                variant.setProperty(orgChrom, chromosome);
                                variant.setProperty(orgPos, position);
                            }
                            // The first allele column (cp12Cols[2]) goes to slot 1 and the second
                            // (cp12Cols[3]) to slot 0, with "." for any missing value. For
                            // cp12Cols {chr, pos, A, G} the list is {G, A}.
                            String[] alleles = new String[2];
                            if (cp12ColIndexes.length > 2) {
                                if (record.get(cp12ColIndexes[2]) == null) {
                                    alleles[1] = ".";
                                } else {
                                    alleles[1] = record.get(cp12ColIndexes[2]).toString();
                                }
                            } else {
                                alleles[1] = ".";
                            }
                            if (cp12ColIndexes.length > 3) {
                                if (record.get(cp12ColIndexes[3]) == null) {
                                    alleles[0] = ".";
                                } else {
                                    alleles[0] = record.get(cp12ColIndexes[3]).toString();
                                }
                            } else {
                                alleles[0] = ".";
                            }
                            // Alleles are attached only when at least one allele column is
                            // configured; otherwise the variant keeps just its coordinate.
                            if (cp12ColIndexes.length > 2) {
                                variant.addAlleles(alleles);
                            }
                            // Beta becomes NaN when the column value is null, but the whole row is
                            // dropped when it equals the missing label.
                            if (pbsColIndexes.length > 1) {
                                if (record.get(pbsColIndexes[1]) == null) {
                                    variant.setProperty(groupName + "@Beta", Double.NaN);
                                } else {
                                    String valStr = String.valueOf(record.get(pbsColIndexes[1])).trim();
                                    // This check uses String.valueOf(...).trim(), so surrounding
                                    // whitespace does not hide the missing label.
                                    if (valStr.equals(missingValueLabel)) {
                                        return null;
                                    }
                                    variant.setProperty(groupName + "@Beta", Double.parseDouble(valStr));
                                }
                            }
                            // SE follows the same rules as Beta, except that a null SE is stored
                            // as Float.NaN.
                            if (pbsColIndexes.length > 2) {
                                if (record.get(pbsColIndexes[2]) == null) {
                                    variant.setProperty(groupName + "@SE", Float.NaN);
                                } else {
                                    String se = String.valueOf(record.get(pbsColIndexes[2])).trim();
                                    if (se.equals(missingValueLabel)) {
                                        return null;
                                    }
                                    variant.setProperty(groupName + "@SE", Double.parseDouble(se));
                                }
                            }
                            // A1F and R2 are read as floats, matching their float32 declarations;
                            // a null cell gives NaN instead of dropping the row.
                            if (freqA1ColIndex != null && !freqA1ColIndex.isEmpty()) {
                                if (record.get(freqA1ColIndex) == null) {
                                    variant.setProperty(groupName + "@A1F", Float.NaN);
                                } else {
                                    variant.setProperty(groupName + "@A1F", record.get(freqA1ColIndex).toFloat());
                                }
                            }
                            if (r2ColIndex != null && !r2ColIndex.isEmpty()) {
                                if (record.get(r2ColIndex) == null) {
                                    variant.setProperty(groupName + "@R2", Float.NaN);
                                } else {
                                    variant.setProperty(groupName + "@R2", record.get(r2ColIndex).toFloat());
                                }
                            }
                            // N stores one entry per configured sample-size column, in column
                            // order, with NaN for null cells. For example, columns {Ncase, Nctrl}
                            // with values 3000 and null give [3000.0, NaN].
                            if (sampleSizeColIndex != null && sampleSizeColIndex.length > 0) {
                                DoubleList sampleSizes = new DoubleList();
                                for (String sizeColIndex : sampleSizeColIndex) {
                                    if (record.get(sizeColIndex) == null) {
                                        sampleSizes.add(Double.NaN);
                                    } else {
                                        sampleSizes.add(record.get(sizeColIndex).toDouble());
                                    }
                                }
                                variant.setProperty(groupName + "@N", sampleSizes);
                            }
                            return variant;
                        }

                    })
                    .submit(4);
            // Estimate mode: λ is the median of the collected chi-square statistics divided by
            // 0.4549, the median of a one-degree-of-freedom chi-square. A median of 0.5004 gives λ
            // ≈ 1.1.
            if (useGeneratedGC) {
                chiSquareList.sort();
                // Descriptive.quantile expects sorted data, which is why the list is sorted just
                // before this call.
                double median = Descriptive.quantile( chiSquareList, 0.5);

                StringBuilder tmpBuffer = new StringBuilder();
                tmpBuffer.append("The inflation factor(λ) is ");
                // The computed λ is then used on every stored P in a second pass over the
                // just-written file.
                final double gcFactor = median / 0.4549;
                tmpBuffer.append(String.format("%.4g", gcFactor));
                tmpBuffer.append("\n");
                GTBManager manager = new GTBManager(gwasSummaryGTB);
                GTBInputOption gtbInputOption = new GTBInputOption(new GTBReaderOption(gwasSummaryGTB, false, true));
                // The GTB is re-read and rewritten in place, keeping every field and meta item
                // from the first pass; P values that are NaN are left as they are.
                Processor.setInput(gtbInputOption)
                        .setOutput(new GTBOutputOption(gwasSummaryGTB).addFields(manager.getAllFields()).addMeta(manager.getMeta()))
                        .bridge(new ILiteConverter<Variant, Variant>() {
                            @Override
                            public Variant converter(Variant variant) {
                                double p = (double) variant.getProperty(groupName + "@P");
                                if (!Double.isNaN(p)) {
                                    p = Summary.adjustPValueByGC(p, gcFactor);
                                    variant.setProperty(groupName + "@P", p);
                                }
                                return variant;
                            }
                        })
                        .submit(threadNum);
            }

            // Every converter ends the same way: sort and index when the file is unordered,
            // otherwise index it only if no index exists yet. Either way a successful return
            // leaves a sorted, indexed GTB.
            GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB).setMaxRefinedBucketSize(65535)
                    .setBufferSize(65535).setListener(new SortListener("Crude Indexed", "Sorted", "variants"));

            // Sorting invalidates any earlier index, so a new index is always built right after a
            // sort.
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(gwasSummaryGTB, threadNum, false);
                GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
            } else {
                GTBManager manager = new GTBManager(gwasSummaryGTB);
                if (manager.getIndexer() == null) {
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                }
            }
        } catch (Exception e) {
            // A partially written output is removed so a later run or the task cache never picks
            // up a broken file.
            if (gwasSummaryGTB.exists()) {
                gwasSummaryGTB.delete();
            }
            e.printStackTrace();
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
    }

    /**
     * Maps lowercased rsIDs found in the summary file to their dbSNP records, making two passes.
     * One text pass collects the IDs, and one multithreaded query over the dbSNP GTB keeps records
     * whose ID field is in that set. The returned records are used later for chromosome, position
     * and alleles. Throws when no dbSNP database path is configured.
     */
    private Map<String, IRecord> readRSIDCoordMap(LiveFile summaryFile, ISeparator separator, IHeaderParser headerParser, String[] r12ColIndexes) throws IOException {

        // Duplicate rsIDs are allowed here; they collapse when the list is turned into a set
        // below.
        List<String> rsIDList = new List<>();
        TextReader reader = TextReader.setInput(summaryFile).setHeaderParser(headerParser).setSeparator(separator).instance();
        TextRecord recordMap;
        while ((recordMap = reader.read()) != null) {
            // rsIDs are lowercased, so a dbSNP record matches only if its ID string is stored in
            // the same lowercase form. Non-"rs" IDs are only logged here; the converter drops them
            // later.
            String rsID = recordMap.get(r12ColIndexes[0]).toString().toLowerCase();
            if (!rsID.startsWith("rs")) {
                SetupApplication.GlobalLogger.warn("The rsID does not start with rs at line: {}", recordMap);
            }
            rsIDList.add(rsID);
        }
        reader.close();
        LiveFile pathToDatabase = null;

        String dbsnpPath = null;
        // Channel.get resolves the "dbsnp" resource against the given default; a null result stops
        // the conversion with instructions for setting the path.
        if ((pathToDatabase = Channel.get("dbsnp", "/dbsnp/dbSNP_157.hg38.gtb")) == null) {
            throw new RuntimeException("Could not find dbsnp database! Please set the path by -vad dbsnp path=/path/to/gtb/file \n");
        }

        // A hash set gives constant-time membership tests inside the concurrent query predicate.
        Set<String> ids = new THashSet<>(rsIDList);
        long startNs = System.nanoTime();
        Query query = new Query(new ReaderOption(pathToDatabase).addField("ID"), threadNum);
        // The predicate matches records whose ID is in the set, and the set's size is handed to
        // the search as its second argument.
        List<TLongObjectEntry<IRecord>> results = query.search(record -> {
            String id = (String) record.get("ID");
            return ids.contains(id);
        }, ids.size());
        ids.clear();

        // Records are keyed by the database ID, which is also the key used later for lookups with
        // the lowercased summary rsID.
        Map<String, IRecord> rsIDCoordiMap = new THashMap<>();

        for (TLongObjectEntry<IRecord> entr : results) {
            IRecord rec = entr.getValue();
            rsIDCoordiMap.put((String) rec.get("ID"), rec);
            // After indexing, the ID field is cleared in the stored record; only the map key keeps
            // the ID.
            rec.set("ID", null);
        }
        return rsIDCoordiMap;
    }

    /**
     * Converts a delimited summary file keyed by rsID into gwasSummaryGTB. Coordinates and
     * fallback alleles come from dbSNP, so no liftover is applied and the dbSNP genome build is
     * used as is. r12Cols holds the rsID column and up to two allele columns. Genomic-control
     * handling, sorting, indexing and cleanup on failure follow convertTSVSumFile2GTB.
     */
    public void convertTSVSumFile2GTBWithRSID(GwasSumFileOption gwasSumFileOption, File gwasSummaryGTB, String groupName) {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;
        final String[] r12ColIndexes = gwasSumFileOption.r12Cols;
        final String[] pbsColIndexes = gwasSumFileOption.pbsCols;
        final String freqA1ColIndex = gwasSumFileOption.freqA1Col;
        final String[] sampleSizeColIndex = gwasSumFileOption.sampleSizeCols;
        final ISeparator separator = gwasSumFileOption.separator;
        final String missingValueLabel = ".";
        DoubleArrayList chiSquareList = new DoubleArrayList();
        final double genomicControl = gwasSumFileOption.genomicControl;
        final boolean useCustomizedGC;
        final boolean useGeneratedGC;
        if (!Double.isNaN(genomicControl) && genomicControl == -1) {
            useCustomizedGC = false;
            useGeneratedGC = true;
        } else {
            useGeneratedGC = false;
            useCustomizedGC = !Double.isNaN(genomicControl);
        }
        try {
            RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;
            // Unlike the coordinate-based converter, this schema always declares RSID, P, Beta,
            // SE, N and A1F, whatever columns are configured.
            FieldGroupMeta outputFields = new FieldGroupMeta(groupName).addField("RSID", FieldType.string)
                    .addField("P", FieldType.float64)
                    .addField("Beta", FieldType.float64)
                    .addField("SE", FieldType.float64)
                    .addField("N", FieldType.float64List)
                    .addField("A1F", FieldType.float32);
            Variant.addPropertyKeys(outputFields);
            final Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
            final boolean excludeVariants = excludedRegions != null && !excludedRegions.isEmpty();
            String[] headStartLine = new String[1];
            boolean hasSign = Utility.hasSignLineHead(summaryFile, headStartLine);
            // FIRST_LINE is only a starting value; it is always replaced by one of the two
            // branches below.
            IHeaderParser headerParser = IHeaderParser.FIRST_LINE;
            if (hasSign) {
                headerParser = IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN;
            } else {
                headerParser = IHeaderParser.beginWith(headStartLine[0], false);
            }
            // The whole file is scanned once up front so a single dbSNP query can resolve every
            // rsID before the conversion pass reads the file again.
            Map<String, IRecord> rsIDCoordMap = readRSIDCoordMap(summaryFile, separator, headerParser, r12ColIndexes);
            Processor.setInput(new TextInputOption(summaryFile).setSeparator(separator).setHeaderParser(headerParser))
                    .setOutput(new GTBOutputOption(gwasSummaryGTB).addFields(outputFields))
                    .bridge((ILiteConverter<TextRecord, Variant>) record -> {
                        // Rows whose rsID lacks the "rs" prefix, or that dbSNP did not resolve,
                        // produce no variant.
                        String rsID = record.get(r12ColIndexes[0]).toString().toLowerCase();
                        if (!rsID.startsWith("rs")) {
                            return null;
                        }
                        IRecord rec = rsIDCoordMap.get(rsID);
                        if (rec == null) {
                            return null;
                        }
                        Chromosome chromosome = (Chromosome) rec.get("CHROM");
                        // Chromosomes with an index above 23 are dropped; this limit is one lower
                        // than the 24 used in the GTB converter.
                        if (chromosome.getIndex() > 23) {
                            return null;
                        }

                        // dbSNP supplies the position, so exclusion is tested against dbSNP
                        // coordinates.
                        int position = (Integer) rec.get("POS");
                        Coordinate coordinate = new Coordinate(chromosome, position);
                        if (excludeVariants && excludedRegions.containsKey(chromosome) && excludedRegions.get(chromosome).contains(position)) {
                            return null;
                        }

                        Variant variant = new Variant(coordinate);
                        variant.setProperty(groupName + "@RSID", rsID);
                        // P rules match the coordinate-based converter: NaN drops the row, a fixed
                        // λ adjusts it at once, and estimate mode collects chi-square values under
                        // a lock.
                        double p = record.get(pbsColIndexes[0]).toDouble();
                        if (Double.isNaN(p)) {
                            return null;
                        }
                        if (useCustomizedGC) {
                            p = Summary.adjustPValueByGC(p, genomicControl);
                        } else if (useGeneratedGC) {
                            synchronized (chiSquareList) {
                                chiSquareList.add(Summary.pValue2ChiSquare(p));
                            }
                        }

                        variant.setProperty(groupName + "@P", p);

                        // Allele columns override dbSNP. The first allele column fills slot 1 and
                        // the second fills slot 0, and a null cell falls back to the dbSNP allele
                        // at the same index. Alleles are attached only when both allele columns
                        // are configured (r12Cols length above 2).
                        String[] alleles = new String[2];
                        IndexableSet<String> recAlleles = (IndexableSet<String>) rec.get("ALLELE");
                        if (r12ColIndexes.length > 1) {
                            if (record.get(r12ColIndexes[1]) == null) {
                                alleles[1] = recAlleles.valueOf(1);
                            } else {
                                alleles[1] = record.get(r12ColIndexes[1]).toString();
                            }
                        } else {
                            alleles[1] = recAlleles.valueOf(1);
                        }
                        if (r12ColIndexes.length > 2) {
                            if (record.get(r12ColIndexes[2]) == null) {
                                alleles[0] = recAlleles.valueOf(0);
                            } else {
                                alleles[0] = record.get(r12ColIndexes[2]).toString();
                            }
                        } else {
                            alleles[0] = recAlleles.valueOf(0);
                        }
                        if (r12ColIndexes.length > 2) {
                            variant.addAlleles(alleles);
                        }

                        if (pbsColIndexes.length > 1) {
                            if (record.get(pbsColIndexes[1]) == null) {
                                variant.setProperty(groupName + "@Beta", Double.NaN);
                            } else {
                                variant.setProperty(groupName + "@Beta", record.get(pbsColIndexes[1]).toDouble());
                            }
                        }
                        if (pbsColIndexes.length > 2) {
                            if (record.get(pbsColIndexes[2]) == null) {
                                variant.setProperty(groupName + "@SE", Float.NaN);
                            } else {
                                variant.setProperty(groupName + "@SE", record.get(pbsColIndexes[2]).toDouble());
                            }
                        }

                        if (freqA1ColIndex != null && !freqA1ColIndex.isEmpty()) {
                            if (record.get(freqA1ColIndex) == null) {
                                variant.setProperty(groupName + "@A1F", Float.NaN);
                            } else {
                                variant.setProperty(groupName + "@A1F", record.get(freqA1ColIndex).toFloat());
                            }
                        }
                        // Same per-column sample-size list as the coordinate-based converter, with
                        // NaN for null cells.
                        if (sampleSizeColIndex != null && sampleSizeColIndex.length > 0) {
                            DoubleList sampleSizes = new DoubleList();
                            for (String sizeColIndex : sampleSizeColIndex) {
                                if (record.get(sizeColIndex) == null) {
                                    sampleSizes.add(Double.NaN);
                                } else {
                                    sampleSizes.add(record.get(sizeColIndex).toDouble());
                                }
                            }
                            variant.setProperty(groupName + "@N", sampleSizes);
                        }
                        return variant;
                    })
                    .submit(threadNum);
            // Same second pass as the coordinate-based converter: λ = median chi-square / 0.4549
            // applied to every non-NaN P in place.
            if (useGeneratedGC) {
                chiSquareList.sort();
                double median = Descriptive.quantile( chiSquareList, 0.5);

                StringBuilder tmpBuffer = new StringBuilder();
                tmpBuffer.append("The inflation factor(λ) is ");
                final double gcFactor = median / 0.4549;

                tmpBuffer.append(String.format(".4f", gcFactor));
                tmpBuffer.append("\n");
                GTBManager manager = new GTBManager(gwasSummaryGTB);
                GTBInputOption gtbInputOption = new GTBInputOption(new GTBReaderOption(gwasSummaryGTB, false, true));
                Processor.setInput(gtbInputOption)
                        .setOutput(new GTBOutputOption(gwasSummaryGTB).addFields(manager.getAllFields()).addMeta(manager.getMeta()))
                        .bridge(new ILiteConverter<Variant, Variant>() {
                            @Override
                            public Variant converter(Variant variant) {
                                double p = (double) variant.getProperty(groupName + "@P");
                                if (!Double.isNaN(p)) {
                                    p = Summary.adjustPValueByGC(p, gcFactor);
                                    variant.setProperty(groupName + "@P", p);
                                }
                                return variant;
                            }
                        })
                        .submit(threadNum);
            }
            // Sort-then-index, or index-only when already ordered, guarantees a sorted, indexed
            // result.
            GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB).setMaxRefinedBucketSize(65535)
                    .setBufferSize(65535).setListener(new SortListener("Crude Indexed", "Sorted", "variants"));


            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(gwasSummaryGTB, threadNum, false);
                GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
            } else {
                GTBManager manager = new GTBManager(gwasSummaryGTB);
                if (manager.getIndexer() == null) {
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                }
            }
        } catch (Exception e) {
            // Unlike the coordinate-based converter, the cause is not printed here; it only
            // travels inside the thrown exception.
            if (gwasSummaryGTB.exists()) {
                gwasSummaryGTB.delete();
            }
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
    }

    /**
     * Converts a VCF-style summary file whose statistics sit in the first sample column under the
     * keys named in the FORMAT column. pbsCols gives the FORMAT keys for P, then Beta and SE. The
     * P entry is read as -log10(P) and turned back into P. Liftover, region exclusion, sorting and
     * indexing follow the TSV converter; genomic control is not applied here.
     */
    public void convertVCFSumFile2GTB(GwasSumFileOption gwasSumFileOption, String groupName, File gwasSummaryGTB) {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;
        final String[] pbsStrCols = gwasSumFileOption.pbsCols;
        final String freqA1StrCol = gwasSumFileOption.freqA1Col;
        final String[] sampleSizeStrCols = gwasSumFileOption.sampleSizeCols;
        RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;
        final Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
        // Only a null map turns exclusion off; an empty map is harmless because containsKey then
        // fails for every chromosome.
        final boolean excludeVariants = excludedRegions != null;
        try {
            LiftOver liftOver = summaryGenomeVersion.to(GlobalAnnotationGenomeVersion.refGenomeVersion);
            String orgChrom = groupName + "@" + summaryGenomeVersion + "_CHROM";
            String orgPos = groupName + "@" + summaryGenomeVersion + "_POS";

            // The schema always declares P, Beta, SE, N and A1F, plus the original-coordinate
            // fields when a liftover is needed.
            FieldGroupMeta outputFields = new FieldGroupMeta(groupName).addField("P", FieldType.float64)
                    .addField("Beta", FieldType.float64)
                    .addField("SE", FieldType.float64)
                    .addField("N", FieldType.float64List)
                    .addField("A1F", FieldType.float32)
                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgChrom, FieldType.chromosome))
                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgPos, FieldType.varInt32));

            Variant.addPropertyKeys(outputFields);
            // The output also carries a meta item named after the source genome version, with an
            // empty value.
            Processor.setInput(new TextInputOption(summaryFile))
                    .setOutput(new GTBOutputOption(gwasSummaryGTB).addFields(outputFields).addMeta(CCFMetaItem.of(summaryGenomeVersion + "_CHROM", "")))
                    .bridge((ILiteConverter<TextRecord, Variant>) record -> {
                        // The fixed VCF columns CHROM, POS, REF, ALT and FORMAT are read by name;
                        // the header provides those names.
                        Chromosome chromosome = Chromosome.get(record.get("CHROM").toString());
                        if (chromosome == Chromosome.UNKNOWN) {
                            return null;
                        }
                        int position = record.get("POS").toInt();
                        if (excludeVariants && excludedRegions.containsKey(chromosome) && excludedRegions.get(chromosome).contains(position)) {
                            return null;
                        }
                        Coordinate coordinate = liftOver.convert(new Coordinate(chromosome, position));
                        if (coordinate == null) {
                            return null;
                        } else {
                            // REF comes first, followed by each comma-separated ALT, so "A" with
                            // "G,T" gives alleles {A, G, T}.
                            List<String> alleleList = new List<>();
                            alleleList.add(record.get("REF").toString());
                            Iterator<Bytes> it = record.get("ALT").split((byte) ',');
                            while (it.hasNext()) {
                                Bytes bytes = it.next();
                                alleleList.add(bytes.toString());
                            }
                            Variant variant = new Variant(coordinate);
                            variant.addAlleles(alleleList);
                            if (liftOver != LiftOver.ITSELF) {
                                variant.setProperty(orgChrom, chromosome);
                                variant.setProperty(orgPos, position);
                            }

                            // The FORMAT keys line up by position with the colon-separated fields
                            // of column 9, the first sample column, so a key's index selects its
                            // value.
                            IndexableSet<String> keys = VCFFormatParser.parseFormat(record.get("FORMAT"));
                            List<Bytes> values = new List<>();
                            record.get(9).splitTo((byte) ':', values);

                            // A row whose FORMAT lacks the P key yields no variant; a missing
                            // Beta, SE, A1F or N key only stores NaN.
                            int index = keys.indexOf(pbsStrCols[0]);
                            if (index < 0) {
                                return null;
                            }
                            double p = values.get(index).toDouble();
                            if (Double.isNaN(p)) {
                                return null;
                            }
                            // Converts -log10(P) back to P: a stored 7.3 gives 10^-7.3 ≈ 5.0e-8. A
                            // stored 0 gives P = 1.
                            p = Math.pow(10, -p);
                            variant.setProperty(groupName + "@P", p);

                            // Beta and SE are set only when their keys are configured; a NaN value
                            // and an absent key both store NaN.
                            if (pbsStrCols.length > 1) {
                                index = keys.indexOf(pbsStrCols[1]);
                                if (index < 0) {
                                    variant.setProperty(groupName + "@Beta", Double.NaN);
                                } else {
                                    double beta = values.get(index).toDouble();
                                    if (Double.isNaN(beta)) {
                                        variant.setProperty(groupName + "@Beta", Double.NaN);
                                    } else {
                                        variant.setProperty(groupName + "@Beta", beta);
                                    }
                                }
                            }

                            if (pbsStrCols.length > 2) {
                                index = keys.indexOf(pbsStrCols[2]);
                                if (index < 0) {
                                    variant.setProperty(groupName + "@SE", Double.NaN);
                                } else {
                                    double se = values.get(index).toDouble();
                                    if (Double.isNaN(se)) {
                                        variant.setProperty(groupName + "@SE", Double.NaN);
                                    } else {
                                        variant.setProperty(groupName + "@SE", se);
                                    }
                                }
                            }

                            // A null A1F key leaves A1F unset, even though the schema declares it.
                            if (freqA1StrCol != null) {
                                index = keys.indexOf(freqA1StrCol);
                                if (index < 0) {
                                    variant.setProperty(groupName + "@A1F", Float.NaN);
                                } else {
                                    float freqA1 = values.get(index).toFloat();
                                    if (Float.isNaN(freqA1)) {
                                        variant.setProperty(groupName + "@A1F", Float.NaN);
                                    } else {
                                        variant.setProperty(groupName + "@A1F", freqA1);
                                    }
                                }
                            }

                            // One entry per configured sample-size key, NaN when absent. With no
                            // keys configured an empty list is stored, so N is always set.
                            if (sampleSizeStrCols != null && sampleSizeStrCols.length > 0) {
                                DoubleList sampleSizes = new DoubleList();
                                for (String sampleSizeStrCol : sampleSizeStrCols) {
                                    index = keys.indexOf(sampleSizeStrCol);
                                    if (index < 0) {
                                        sampleSizes.add(Double.NaN);
                                    } else {
                                        double sampleSize = values.get(index).toDouble();
                                        if (Double.isNaN(sampleSize)) {
                                            sampleSizes.add(Double.NaN);
                                        } else {
                                            sampleSizes.add(sampleSize);
                                        }
                                    }
                                }
                                variant.setProperty(groupName + "@N", sampleSizes);
                            } else {
                                variant.setProperty(groupName + "@N", new DoubleList());
                            }
                            return variant;
                        }
                    })
                    .submit(threadNum);
            GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB);
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(gwasSummaryGTB, threadNum, false);
                GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
            } else {
                GTBManager manager = new GTBManager(gwasSummaryGTB);
                if (manager.getIndexer() == null) {
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                }
            }
        } catch (Exception e) {
            if (gwasSummaryGTB.exists()) {
                gwasSummaryGTB.delete();
            }
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
    }

    /**
     * Prepares a GTB summary file for annotation and returns the file to use. When no regions are
     * excluded and the genome versions match, it returns the input file's own path and writes
     * nothing. Otherwise it copies the variants into gwasSummaryGTB, dropping excluded regions and
     * chromosomes above index 24 and lifting coordinates over, then sorts and indexes the copy.
     */
    public File convertGTBSumFile2GTB(GwasSumFileOption gwasSumFileOption, File gwasSummaryGTB) throws IOException {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;
        RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;
        final Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
        final boolean excludeVariants = excludedRegions != null && !excludedRegions.isEmpty();
        try {
            // The shortcut applies only when both conditions hold; either exclusions or a genome
            // mismatch forces a rewrite.
            boolean equalRef = summaryGenomeVersion.equals(GlobalAnnotationGenomeVersion.refGenomeVersion);
            if (!excludeVariants && equalRef) {
                return new File(summaryFile.getPath());
            }
            // The output adds two meta entries describing original chromosome and position
            // relative to the source genome version.
            GTBInputOption gtbInputOption = new GTBInputOption(new GTBReaderOption(summaryFile, false, false));
            Processor.setInput(gtbInputOption)
                    .setOutput(new GTBOutputOption(gwasSummaryGTB)
                            .addMeta(CCFMetaItem.of("ORIGINAL_CHROM", "<Type=chromosome,Description=\"Chromosome as to " + summaryGenomeVersion + ".\">"))
                            .addMeta(CCFMetaItem.of("ORIGINAL_POS", "<Type=varInt32,Description=\"Physical position on the chromosome as to " + summaryGenomeVersion + " (1-based coordinate).\">")))
                    .bridge(new ILiteConverter<Variant, Variant>() {
                        // The liftover is resolved once per converter instance rather than per
                        // variant.
                        final LiftOver liftOver = summaryGenomeVersion.to(GlobalAnnotationGenomeVersion.refGenomeVersion);

                        @Override
                        public Variant converter(Variant variant) {
                            Chromosome chromosome = variant.getChromosome();
                            // The chromosome check runs both before liftover and after it, since a
                            // converted variant may land on a chromosome beyond index 24.
                            if (chromosome.getIndex() > 24) {
                                return null;
                            }

                            if (excludeVariants && excludedRegions.containsKey(chromosome) && excludedRegions.get(chromosome).contains(variant.getPosition())) {
                                return null;
                            }

                            // A null liftover result means the variant has no mapping in the
                            // target genome and is dropped.
                            if (liftOver != LiftOver.ITSELF) {
                                variant = liftOver.convert(variant);
                                if (variant == null) {
                                    return null;
                                }
                            }
                            if (variant.getChromosome().getIndex() > 24) {
                                return null;
                            }
                            return variant;
                        }
                    })
                    .submit(threadNum);

            // This sort passes true as its third argument, where the text converters pass false.
            GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB);
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(gwasSummaryGTB, threadNum, true);
                GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
            } else {
                GTBManager manager = new GTBManager(gwasSummaryGTB);
                if (manager.getIndexer() == null) {
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                }
            }
        } catch (Exception e) {
            if (gwasSummaryGTB.exists()) {
                gwasSummaryGTB.delete();
            }
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
        return gwasSummaryGTB;
    }

    /**
     * Converts or reuses every summary file, registers the results as annotation databases,
     * appends them to the base variant set, then filters, sorts and indexes the output. The append
     * is skipped and the cached output reused when the base set is unchanged and the same inputs
     * were processed before. Calls System.exit(-1) on duplicated group names unless they are
     * allowed.
     */
    @Override
    public void execute(Status status, Context context) throws Error, IOException {

        // Both values are expected to come from an earlier task; the Boolean is unboxed later, so
        // it must be present.
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        File inputFile = context.cast("AnnotationBaseVariantSet");
        GTBManager inputManager = new GTBManager(inputFile);
        // Collects a fingerprint of the base set, every converted summary file and the filter
        // flag; its digest is the cache key for the append step.
        StringBuilder hashCodes = new StringBuilder();
        hashCodes.append(inputManager.hashCode()).append(",");

        // The annotator reads the base set and writes outputAnnotFile, keeping the base set's meta
        // items.
        GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true))
                .setOutput(outputAnnotFile).addMeta(inputManager.getMeta());
        // Databases collect in this batch and go to the annotator once batchNum are gathered; the
        // remainder is flushed after the loop.
        DatabaseBatch.InputSetting<Variant> batch = DatabaseBatch.init(Variant.class);
        List<String> pFields = new List<>();
        List<LiveFile> inputFiles = new List<>();
        // These reserved group names are handed to every GwasSumDatabase.
        Set<String> conservedGroupNames = new HashSet<>(Arrays.asList(new String[]{"SOURCE", "GTY_SUM", "GeneFeature"}));
        // With batchNum 4 and six files, one batch of four is added inside the loop and one of two
        // after it.
        final int batchNum = 4;
        for (int sumFileIndex = 0; sumFileIndex < summaryFiles.size(); sumFileIndex++) {
            GwasSumFileOption gwasSumFileOption = summaryFiles.get(sumFileIndex);
            // A preset tmpActiveInputFile restricts processing to that one file; otherwise every
            // file in inputFiles is handled.
            inputFiles.clear();
            if (gwasSumFileOption.tmpActiveInputFile != null) {
                inputFiles.add(gwasSumFileOption.tmpActiveInputFile);
            } else {
                inputFiles.addAll(gwasSumFileOption.inputFiles);
            }

            for (LiveFile summaryFile : inputFiles) {
                // Converted files are written beside outputAnnotFile under the input's name, with
                // ".gtb" appended unless the input is already GTB. For example, "height.tsv.gz"
                // becomes "height.tsv.gz.gtb".
                String outputGTBPath = outputAnnotFile.getParentFile() + File.separator + summaryFile.getName();
                if (gwasSumFileOption.type != InputType.GTB) {
                    outputGTBPath += ".gtb";
                }

                // The converters read tmpActiveInputFile, so it must point at the current file
                // before any conversion. After the loop it still points at the last file
                // processed.
                gwasSumFileOption.tmpActiveInputFile = summaryFile;

                // The per-file cache key combines this class, the input file's MD5 and the
                // option's uniqueCode, so changing either the content or the settings forces
                // reconversion.
                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(),
                        edu.ixlaza.pmglab.kgga.command.Utility.MD5File(summaryFile), String.valueOf(gwasSumFileOption.uniqueCode()));
                // Empty when this file and settings have no recorded result; otherwise it holds
                // the previously written GTB.
                Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
                File gwasSummaryGTB = outputPathOpt.orElse(null);
                // Returns two parallel arrays. A null entry in row 0 marks the matching name in
                // row 1 as a duplicate, so {A, null} with {A, B} reports B as a duplicate.
                String[][] groupNames = SetupApplication.globalGroupNameManger.addSumFileGroupName(realSumFileIndex < 0 ? sumFileIndex : realSumFileIndex, gwasSumFileOption);
                List<String> dupNames = new List<>();
                int index = -1;
                for (String name : groupNames[0]) {
                    index++;
                    if (name == null) {
                        dupNames.add(groupNames[1][index]);
                    }
                }
                // Duplicates end the whole process, not just this task, unless
                // allowDuplicateGWASNames is set.
                if (!allowDuplicateGWASNames && !dupNames.isEmpty()) {
                    SetupApplication.GlobalLogger.error("Duplicated group name {} for {} by '--sum-file'! You are suggested to rename the file before inputting to KGGSum.", dupNames.toString(", "), gwasSumFileOption.tmpActiveInputFile.getPath());
                    SetupApplication.GlobalLogger.error("The program aborts!");
                    System.exit(-1);
                }

                // The first registered name becomes the field prefix in the converters.
                String groupName = groupNames[1][0];

                // Reconverts when there is no cached result or the cached file has since been
                // deleted.
                if (!outputPathOpt.isPresent() || !gwasSummaryGTB.exists()) {
                    gwasSummaryGTB = new File(outputGTBPath);
                    // A TSV option with neither coordinate nor rsID columns converts nothing here,
                    // yet the completion is still recorded.
                    if (gwasSumFileOption.type == InputType.TSV) {
                        if (gwasSumFileOption.cp12Cols != null) {
                            convertTSVSumFile2GTB(gwasSumFileOption, gwasSummaryGTB, groupName);
                        } else if (gwasSumFileOption.r12Cols != null) {
                            convertTSVSumFile2GTBWithRSID(gwasSumFileOption, gwasSummaryGTB, groupName);
                        }
                    } else if (gwasSumFileOption.type == InputType.VCF) {
                        convertVCFSumFile2GTB(gwasSumFileOption, groupName, gwasSummaryGTB);
                    } else if (gwasSumFileOption.type == InputType.GTB) {
                        // The GTB path may return the original input file instead of
                        // outputGTBPath, so its return value replaces gwasSummaryGTB.
                        gwasSummaryGTB = convertGTBSumFile2GTB(gwasSumFileOption, gwasSummaryGTB);
                    } else {
                        throw new RuntimeException("Unsupported GWAS sum file type: " + gwasSumFileOption.type);
                    }
                    // The completion is recorded only after a successful conversion, since the
                    // converters throw on failure.
                    completeTaskResult.setOutputPath(gwasSummaryGTB);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                }

                // The converted file's MD5 joins the append fingerprint, so any change in a
                // summary GTB invalidates the cached append.
                hashCodes.append(edu.ixlaza.pmglab.kgga.command.Utility.MD5File(gwasSummaryGTB)).append(',');
                int betaType = gwasSumFileOption.betaType;
                float prevalence = gwasSumFileOption.prevalence;
                // Every group name of the file adds a P field, and the final filter checks all of
                // them.
                for (String groupNameTmp : groupNames[1]) {
                    pFields.add(groupNameTmp + "@P");
                }
                // Each database uses a new manager on the converted file, with the group names,
                // effect type, prevalence and file name taken from the option.
                batch.add(new GwasSumDatabase(new GTBManager(gwasSummaryGTB),
                        new List<>(groupNames[1]), betaType, prevalence, summaryFile.getName(), conservedGroupNames));

                // A full batch is handed to the annotator and a new batch is started, so each
                // database is added exactly once.
                if (batch.numOfDatabases() >= batchNum) {
                    annotator.addDatabases(batch.build());
                    batch = DatabaseBatch.init(Variant.class);
                }
            }

        }

        // Adds any databases left over when the file count is not a multiple of batchNum.
        if (batch.numOfDatabases() > 0) {
            annotator.addDatabases(batch.build());
        }

        // The filter flag is part of the fingerprint because it changes which variants survive.
        hashCodes.append(filterVariantWithAnyNA);
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(),
                ITrack.digest(hashCodes.toString()), "Append2RootVariant");
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // The append runs again whenever an earlier task changed the base set, even if the
        // fingerprint has a cached result.
        if (updatedVariantSet || !outputPathOpt.isPresent()) {
            annotator.setListener(new AnnotationListener<>());
            annotator.append(threadNum);

            // The annotator rewrites outputAnnotFile in place with a per-variant predicate over
            // the P fields; both predicates treat a null or NaN P as missing.
            if (filterVariantWithAnyNA) {
                // Any-NA mode returns true only when every P field is valid. With A@P = 0.01 and
                // B@P = NaN it returns false.
                GTBAnnotator.setInput(outputAnnotFile).setOutput(outputAnnotFile).addDatabase(new SequentialDatabase<Variant>() {
                    @Override
                    public boolean annotate(List<BoxRecord> resources, long pointer, Variant variant) {
                        for (String pField : pFields) {
                            Double value = (Double) variant.getProperty(pField);
                            if (value == null || Double.isNaN(value)) {
                                return false;
                            }
                        }
                        return true;
                    }
                }).submit(threadNum);
            } else {
                // Default mode returns true as soon as one P field is valid, so the same A@P =
                // 0.01, B@P = NaN variant gets true.
                GTBAnnotator.setInput(outputAnnotFile).setOutput(outputAnnotFile).addDatabase(new SequentialDatabase<Variant>() {
                    @Override
                    public boolean annotate(List<BoxRecord> resources, long pointer, Variant variant) {
                        for (String pField : pFields) {
                            Double value = (Double) variant.getProperty(pField);
                            if (value != null && !Double.isNaN(value)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }).submit(threadNum);
            }

            // Opens the filtered file to log how many variants remain.
            GTBManager manager = new GTBManager(outputAnnotFile);
            SetupApplication.GlobalLogger.info("{} valid variants are appended with GWAS summary statistics for analysis", manager.numOfVariants());
            // Marks the base set as changed so later tasks rerun rather than trust their caches.
            context.put("UpdatedBaseVariantSet", true);

            // The appended file is sorted if needed and indexed whenever a sort happened or no
            // index exists, just like the converted summary files.
            GTBSorter sorter = GTBSorter.setInput(outputAnnotFile);
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(outputAnnotFile, threadNum, false);
                GTBIndexer.setInput(outputAnnotFile).save(threadNum);
            } else {
                GTBManager manager1 = new GTBManager(outputAnnotFile);
                if (manager1.getIndexer() == null) {
                    GTBIndexer.setInput(outputAnnotFile).save(threadNum);
                }
            }

            // The append result is recorded only after sorting and indexing, so a cached path
            // always points at a finished file.
            completeTaskResult.setOutputPath(outputAnnotFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        } else {
            // Cache hit: the earlier output replaces outputAnnotFile, and the incoming flag is
            // passed on unchanged.
            outputAnnotFile = outputPathOpt.get();
            context.put("UpdatedBaseVariantSet", updatedVariantSet);
        }
        // Publishes the appended set, whether new or cached, as the base variant set for following
        // tasks.
        context.put("AnnotationBaseVariantSet", outputAnnotFile);
    }

    @Override
    public String toString() {
        return "process...";
    }
}
