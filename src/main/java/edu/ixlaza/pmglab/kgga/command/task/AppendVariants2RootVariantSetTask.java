/*
 * Converts GWAS summary-statistic files into sorted, indexed GTB files and appends their
 * statistics onto the base variant set held in the executor context. The inputs can be delimited
 * text located by coordinates or by rsID, VCF-style text, or GTB. execute drives the flow: for
 * each configured file it either reuses a cached conversion from the global task tracker or calls
 * the matching convert method. It then batches the results as annotation databases and runs one
 * append, sort and index pass. Each convert method reads its source from the option's
 * tmpActiveInputFile, so execute assigns that field before calling them and writes the group names
 * and output path back to the context.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import edu.ixlaza.pmglab.annotation.GwasSumDatabase;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.Query;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseBatch;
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
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.setting.GlobalAnnotationGenomeVersion;
import edu.ixlaza.pmglab.kgga.command.setting.GwasSumFileOption;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.stat.Summary;
import edu.ixlaza.pmglab.text.Utility;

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
 * Runs as an executor task. Its state is the output path, the summary-file options, the thread
 * count and the NA flag; execute reads all of them and may reassign outputAnnotFile and each
 * option's tmpActiveInputFile.
 */
public class AppendVariants2RootVariantSetTask implements ITask {
    /**
     * Path of the annotated base variant set written by execute, placed in the output directory
     * under the name InputOutputFileSet supplies. execute swaps it for the cached path when the
     * task tracker already holds an unchanged result.
     */
    File outputAnnotFile;
    /**
     * One entry per configured summary source; execute builds one group-name list per entry, in
     * the same order.
     */
    List<GwasSumFileOption> summaryFiles;
    /**
     * Thread count passed to every Processor, sorter, indexer, dbSNP query and annotator call in
     * this class.
     */
    int threadNum;
    /**
     * Only the five-argument constructor sets this. execute appends it to the combined hash
     * string, so toggling it changes the cache key and forces a fresh append.
     */
    boolean filterVariantWithAnyNA = false;

    /**
     * When makeDir is true, the output goes into a subdirectory named after the class's simple
     * name, created on demand, e.g. outputDir/AppendVariants2RootVariantSetTask. The annotation
     * file is then placed inside whichever directory results.
     */
    public AppendVariants2RootVariantSetTask(List<GwasSumFileOption> summaryFiles, File outputDir, boolean makeDir, int threadNum, boolean filterVariantWithAnyNA) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputAnnotFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());

        this.summaryFiles = summaryFiles;
        this.threadNum = threadNum;
        this.filterVariantWithAnyNA = filterVariantWithAnyNA;
    }

    /**
     * Same directory handling as the five-argument constructor; filterVariantWithAnyNA keeps its
     * default of false.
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
     * Wraps the single option in a one-element list so execute handles it exactly like the
     * multi-file case.
     */
    public AppendVariants2RootVariantSetTask(GwasSumFileOption summaryFile, File outputDir, boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputAnnotFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.summaryFiles = List.wrap(new GwasSumFileOption[]{summaryFile});
        this.threadNum = threadNum;
    }

    /**
     * Converts a delimited summary file located by coordinates. Each row is parsed, filtered by
     * chromosome, missing values and excluded regions, and lifted over to the global reference
     * genome. P values are then optionally corrected by genomic control, and the file is finally
     * sorted and indexed. Rows for which the bridge lambda returns null are left out of the GTB.
     * Any exception is rethrown as a RuntimeException that names the input path.
     */
    public void convertTSVSumFile2GTB(GwasSumFileOption gwasSumFileOption, File gwasSummaryGTB) {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;
        String groupName = summaryFile.getName();

        // cp12Cols holds column keys in fixed slots: 0 is the chromosome, 1 the position, and
        // optional slots 2 and 3 are alleles. pbsCols holds 0 for P, with optional 1 for Beta and
        // 2 for SE.
        String[] cp12ColIndexes = gwasSumFileOption.cp12Cols;
        String[] pbsColIndexes = gwasSumFileOption.pbsCols;
        // Optional fields are declared only when their column is configured. The row lambda tests
        // the same conditions before setting each property, which keeps the GTB schema and the
        // per-variant properties in step.
        IndexableSet<FieldMeta> optionalFields = new LinkedSet<>();
        String freqA1ColIndex = gwasSumFileOption.freqA1Col;
        if (freqA1ColIndex != null && !freqA1ColIndex.isEmpty()) {
            // add frequency column to the output gtb file
            optionalFields.add(FieldMeta.of("A1F", FieldType.float32));
        } // else do not add frequency column to the output gtb file

        String[] sampleSizeColIndex = gwasSumFileOption.sampleSizeCols;
        // Sample sizes use a list field because several columns may be configured; each row stores
        // one value per configured column.
        if (sampleSizeColIndex != null) {
            // a list field to store sample sizes
            optionalFields.add(FieldMeta.of("N", FieldType.float64List));
        }

        String r2ColIndex = gwasSumFileOption.r2Col;
        if (r2ColIndex != null && !r2ColIndex.isEmpty()) {
            optionalFields.add(FieldMeta.of("R2", FieldType.float32));
        }

        ISeparator separator = gwasSumFileOption.separator;
        RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;
        Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
        // A null or empty map switches exclusion off, so the per-row interval lookup is skipped
        // entirely.
        boolean excludeVariants = excludedRegions != null && !excludedRegions.isEmpty();

        // A position, Beta or SE cell whose trimmed text equals this label drops the whole row.
        String missingValueLabel = gwasSumFileOption.missingLabel;

        double genomicControl = gwasSumFileOption.genomicControl;

        DoubleArrayList chiSquareList = new DoubleArrayList();

        // Genomic-control mode: a value of -1 means λ is estimated from the data, NaN means no
        // correction, and any other value, e.g. 1.05, is applied directly to each P while rows are
        // parsed. The two flags are never both true.
        boolean useCustomizedGC;
        boolean useGeneratedGC;
        if (!Double.isNaN(genomicControl) && genomicControl == -1) {
            // means the GC will be automatically calculated
            useCustomizedGC = false;
            useGeneratedGC = true;
        } else {
            useGeneratedGC = false;
            useCustomizedGC = !Double.isNaN(genomicControl);
        }

        try {
            // LiftOver.ITSELF means the summary file is already on the global reference version.
            // Only in that case are the original chromosome and position fields left out, because
            // addField then receives null.
            LiftOver liftOver = summaryGenomeVersion.to(GlobalAnnotationGenomeVersion.refGenomeVersion);
            String orgChrom = groupName + "@" + summaryGenomeVersion + "_CHROM";
            String orgPos = groupName + "@" + summaryGenomeVersion + "_POS";

            FieldGroupMeta outputFields = new FieldGroupMeta(groupName)
                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgChrom, FieldType.chromosome))
                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgPos, FieldType.varInt32))
                    .addField("P", FieldType.float64);

            // Beta and SE are declared only when pbsCols has a second or third entry. The lambda
            // checks the same lengths before setting them.
            if (pbsColIndexes.length > 1) {
                // means the Beta column is specified
                outputFields.addField("Beta", FieldType.float64);
            }
            if (pbsColIndexes.length > 2) {
                // means the Standard Error column is specified
                outputFields.addField("SE", FieldType.float64);
            }

            outputFields.addFields(optionalFields);

            // Registers this group's fields as Variant property keys before any row is converted;
            // the lambda sets properties under exactly these keys.
            Variant.addPropertyKeys(outputFields);
            // hasSignLineHead reports back through this one-element array. When it returns false,
            // the captured text in headStartLine[0] is what the header parser uses to recognise
            // the header line.
            String[] headStartLine = new String[1];
            boolean hasSign = Utility.hasSignLineHead(summaryFile, headStartLine);
            IHeaderParser headerParser;
            if (hasSign) {
                headerParser = IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN;
            } else {
                headerParser = IHeaderParser.beginWith(headStartLine[0], false);
            }

            // Processor runs the lambda on threadNum threads, and each row becomes a Variant or
            // null. The only shared mutable state touched from the lambda is chiSquareList, which
            // is guarded by a lock.
            Processor.setInput(
                            new TextInputOption(summaryFile)
                                    .setSeparator(separator)
                                    .setHeaderParser(headerParser)
                    )
                    .setOutput(
                            new GTBOutputOption(gwasSummaryGTB)
                                    .addFields(outputFields)
                    )
                    .bridge(
                            record -> {
                                // Rows whose chromosome text maps to Chromosome.UNKNOWN are
                                // dropped before any other column is parsed.
                                Chromosome chromosome = Chromosome.get(record.get(cp12ColIndexes[0]).toString());
                                if (chromosome == Chromosome.UNKNOWN) {
                                    return null;
                                }

                                int position;
                                // A position equal to the missing label drops the row silently.
                                // Text that Integer.parseInt rejects is logged with the record and
                                // also drops the row, rather than aborting the whole conversion.
                                try {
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

                                // Exclusion is tested on the source coordinates before liftover,
                                // so the excluded regions must be expressed in the summary file's
                                // own genome version.
                                if (excludeVariants && excludedRegions.containsKey(chromosome)
                                        && excludedRegions.get(chromosome).contains(position)) {
                                    // filter out the variants in the excluded regions
                                    return null;
                                }

                                // convert returns null when the position cannot be mapped onto the
                                // target genome, and such variants are dropped.
                                Coordinate coordinate = liftOver.convert(new Coordinate(chromosome, position));
                                if (coordinate == null) {
                                    // means the coordinate is not valid or exceed the maximum length of the reference genome
                                    return null;
                                }

                                Variant variant = new Variant(coordinate);

                                double p = record.get(pbsColIndexes[0]).toDouble();
                                if (Double.isNaN(p)) {
                                    // means the P column is missing while the P columns is important and cannot be set
                                    // as a default value (like 0) for analysis, so we have to return null here
                                    return null;
                                }

                                // With a fixed factor the correction happens here. In estimated
                                // mode the raw P is stored now and rewritten in a second pass once
                                // the median chi-square over all kept rows is known. The list is
                                // shared across worker threads, hence the synchronized block.
                                if (useCustomizedGC) {
                                    p = Summary.adjustPValueByGC(p, genomicControl);
                                } else if (useGeneratedGC) {
                                    synchronized (chiSquareList) {
                                        chiSquareList.add(Summary.pValue2ChiSquare(p));
                                    }
                                }

                                variant.setProperty(groupName + "@P", p);

                                // Source coordinates are stored only when a liftover actually
                                // happened, matching the conditional field declarations above.
                                if (liftOver != LiftOver.ITSELF) {
                                    variant.setProperty(orgChrom, chromosome);
                                    variant.setProperty(orgPos, position);
                                }

                                // Slot 2 of cp12Cols fills alleles[1] and slot 3 fills alleles[0];
                                // a missing slot or null cell becomes ".". For example, with three
                                // slots and cell "A", the result is {".", "A"}.
                                String[] alleles = new String[2];
                                if (cp12ColIndexes.length > 2) {
                                    // means specified
                                    if (record.get(cp12ColIndexes[2]) == null) {
                                        alleles[1] = ".";
                                    } else {
                                        alleles[1] = record.get(cp12ColIndexes[2]).toString();
                                    }
                                } else {
                                    alleles[1] = ".";
                                }
                                if (cp12ColIndexes.length > 3) {
                                    // means specified
                                    if (record.get(cp12ColIndexes[3]) == null) {
                                        alleles[0] = ".";
                                    } else {
                                        alleles[0] = record.get(cp12ColIndexes[3]).toString();
                                    }
                                } else {
                                    alleles[0] = ".";
                                }
                                // skip if ref and alt alleles are not specified
                                if (cp12ColIndexes.length > 2) {
                                    variant.addAlleles(alleles);
                                }

                                String valStr;
                                // For Beta and SE, a null cell stores NaN and the missing label
                                // drops the row. Any other text goes to Double.parseDouble, whose
                                // exception is not caught inside this lambda.
                                if (pbsColIndexes.length > 1) {
                                    if (record.get(pbsColIndexes[1]) == null) {
                                        variant.setProperty(groupName + "@Beta", Double.NaN);
                                    } else {
                                        valStr = String.valueOf(record.get(pbsColIndexes[1])).trim();
                                        if (valStr.equals(missingValueLabel)) {
                                            return null;
                                        }
                                        variant.setProperty(groupName + "@Beta", Double.parseDouble(valStr));
                                    }
                                }
                                if (pbsColIndexes.length > 2) {
                                    if (record.get(pbsColIndexes[2]) == null) {
                                        variant.setProperty(groupName + "@SE", Double.NaN);
                                    } else {
                                        valStr = String.valueOf(record.get(pbsColIndexes[2])).trim();
                                        if (valStr.equals(missingValueLabel)) {
                                            return null;
                                        }
                                        variant.setProperty(groupName + "@SE", Double.parseDouble(valStr));
                                    }
                                }

                                // For A1F and R2, null cells become Float.NaN. Unlike Beta and SE,
                                // the missing label is not checked, and conversion is left to
                                // toFloat.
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

                                // One entry per configured sample-size column, in configured
                                // order, with NaN for null cells. Index i of the "@N" list
                                // therefore matches sampleSizeCols[i].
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
                    ).submit(threadNum);

            // Estimated mode: λ is the median chi-square divided by 0.4549, the median of a 1-df
            // chi-square distribution. For example, a median of 0.5 gives λ ≈ 1.099. The list is
            // sorted first because the quantile routine works on sorted data.
            if (useGeneratedGC) {
                // update the p-values in the gtb file
                chiSquareList.sort();
                double median = Descriptive.quantile(chiSquareList, 0.5);
                StringBuilder tmpBuffer = new StringBuilder();
                tmpBuffer.append("The inflation factor(λ) is ");

                double gcFactor = median / 0.4549;
                // "%.4g" keeps four significant digits, so 1.09914 becomes "1.099".
                tmpBuffer.append(String.format("%.4g", gcFactor));
                tmpBuffer.append("\n");

                // The first-pass file is read back and rewritten in place, reusing its fields and
                // metadata so the schema stays unchanged; only the P property differs afterwards.
                GTBManager manager = new GTBManager(gwasSummaryGTB);
                GTBInputOption gtbInputOption = new GTBInputOption(new GTBReaderOption(gwasSummaryGTB, false, true));
                Processor.setInput(gtbInputOption)
                        .setOutput(
                                new GTBOutputOption(gwasSummaryGTB)
                                        .addFields(manager.getAllFields())
                                        .addMeta(manager.getMeta())
                        )
                        .bridge(
                                new ILiteConverter<Variant, Variant>() {
                                    @Override
                                    public Variant converter(Variant variant) {
                                        // Every kept row carries a double P, since rows with NaN P
                                        // were dropped in the first pass, so the cast holds and
                                        // each P is adjusted by λ.
                                        double p = (double) variant.getProperty(groupName + "@P");
                                        if (!Double.isNaN(p)) {
                                            p = Summary.adjustPValueByGC(p, gcFactor);
                                            variant.setProperty(groupName + "@P", p);
                                        }
                                        return variant;
                                    }
                                }
                        )
                        .submit(threadNum);
            }

            // The sorter is configured with explicit bucket and buffer sizes and a progress
            // listener for the sort phase.
            GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB)
                    .setMaxRefinedBucketSize(65535)
                    .setBufferSize(65535)
                    .setListener(new SortListener<>("Crude Indexed", "Sorted", "variants"));

            // After this branch the GTB is sorted and has an index. An out-of-order file is sorted
            // and re-indexed, while an ordered file is indexed only when no index exists yet.
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(gwasSummaryGTB, threadNum, false);
                GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
            } else {
                if (new GTBManager(gwasSummaryGTB).getIndexer() == null) {
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
    }

    /**
     * Collects every rsID from the summary file in lowercase, then scans the dbSNP GTB for records
     * whose ID is among them, and returns a map from ID to record. Matching is exact string
     * equality, so a database ID is found only when it equals the lowercased file value. IDs that
     * do not start with "rs" are warned about but still searched.
     */
    private Map<String, IRecord> readRSIDCoordMap(LiveFile summaryFile, ISeparator separator, IHeaderParser headerParser, String[] r12ColIndexes) throws IOException {
        // rs -> (chrom, pos, allele)
        List<String> rsIDList = new List<>();
        // This is a separate first pass over the summary file. It must use the same header parser
        // and separator as the conversion pass so that r12Cols keys resolve to the same columns.
        TextReader reader = TextReader.setInput(summaryFile)
                .setHeaderParser(headerParser)
                .setSeparator(separator)
                .instance();

        TextRecord recordMap;
        while ((recordMap = reader.read()) != null) {
            String rsID = recordMap.get(r12ColIndexes[0]).toString().toLowerCase();
            if (!rsID.startsWith("rs")) {
                // means the rsID is not valid
                SetupApplication.GlobalLogger.warn("The rsID does not start with rs at line: {}", recordMap);
            }
            rsIDList.add(rsID);
        }
        reader.close();

        String dbsnpPath = null;

        // The database path comes from the "dbsnp" channel, with a built-in default. A null result
        // stops the conversion with a message explaining how to set the path.
        LiveFile pathToDatabase = Channel.get("dbsnp", "/dbsnp/dbSNP_157.hg38.gtb");
        if (pathToDatabase == null) {
            throw new RuntimeException("Could not find dbsnp database! Please set the path by -vad dbsnp path=/path/to/gtb/file " + "\n");
        }

        // the gtb file should be the dbsnp database having the field of ID
        // use rs as index so it is more efficient to query the rsIDs
        Set<String> ids = new THashSet<>(rsIDList);
        long timeRec = System.nanoTime();
        Query query = new Query(new ReaderOption(pathToDatabase).addField("ID"), threadNum);
        List<TLongObjectEntry<IRecord>> results = query.search(
                // filter the records by rsID
                record -> {
                    String id = (String) record.get("ID");
                    return ids.contains(id);
                },
                ids.size() // the max number of records to be returned
        );
        // Only the search results are needed from here on, so the ID set is emptied.
        ids.clear();

        Map<String, IRecord> rsIDCoordiMap = new THashMap<>();
        // Each record is keyed by its ID before ID is set to null, so the key survives while the
        // stored record no longer carries it. A later record with the same ID replaces an earlier
        // one.
        for (TLongObjectEntry<IRecord> entr : results) {
            IRecord rec = entr.getValue();
            rsIDCoordiMap.put(rec.get("ID"), rec);
            rec.set("ID", null);
        }
        return rsIDCoordiMap;
    }

    /**
     * Converts a delimited summary file located by rsID. Coordinates and fallback alleles come
     * from the dbSNP records found by readRSIDCoordMap, and positions are used as the database
     * stores them, with no liftover. Genomic control, sorting and indexing follow the same steps
     * as the coordinate-based conversion. Failures are rethrown with the input path.
     */
    public void convertTSVSumFile2GTBWithRSID(GwasSumFileOption gwasSumFileOption, File gwasSummaryGTB) {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;
        String groupName = summaryFile.getName();
        String[] r12ColIndexes = gwasSumFileOption.r12Cols;
        String[] pbsColIndexes = gwasSumFileOption.pbsCols;
        String freqA1ColIndex = gwasSumFileOption.freqA1Col;
        String[] sampleSizeColIndex = gwasSumFileOption.sampleSizeCols;
        ISeparator separator = gwasSumFileOption.separator;
        String missingValueLabel = ".";

        DoubleArrayList chiSquareList = new DoubleArrayList();

        // Genomic-control mode: -1 estimates λ from the data, NaN means no correction, and any
        // other value is applied directly while parsing.
        boolean useCustomizedGC;
        boolean useGeneratedGC;
        double genomicControl = gwasSumFileOption.genomicControl;
        if (!Double.isNaN(genomicControl) && genomicControl == -1) {
            // means the GC will be automatically calculated
            useCustomizedGC = false;
            useGeneratedGC = true;
        } else {
            useGeneratedGC = false;
            useCustomizedGC = !Double.isNaN(genomicControl);
        }

        try {
            RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;

            // Unlike the coordinate path, every field is declared unconditionally, so Beta, SE, N
            // and A1F exist in the schema even when their columns are not configured.
            FieldGroupMeta outputFields = new FieldGroupMeta(groupName)
                    .addField("RSID", FieldType.string)
                    .addField("P", FieldType.float64)
                    .addField("Beta", FieldType.float64)
                    .addField("SE", FieldType.float64)
                    .addField("N", FieldType.float64List)
                    .addField("A1F", FieldType.float32);
            Variant.addPropertyKeys(outputFields);

            Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
            boolean excludeVariants = excludedRegions != null && !excludedRegions.isEmpty();

            String[] headStartLine = new String[1];
            boolean hasSign = Utility.hasSignLineHead(summaryFile, headStartLine);
            // FIRST_LINE is only an initial value; both branches below replace it.
            IHeaderParser headerParser = IHeaderParser.FIRST_LINE;
            if (hasSign) {
                headerParser = IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN;
            } else {
                headerParser = IHeaderParser.beginWith(headStartLine[0], false);
            }
            // The lookup map must exist before the conversion pass, because the lambda resolves
            // each row's coordinates from it.
            Map<String, IRecord> rsIDCoordMap = readRSIDCoordMap(summaryFile, separator, headerParser, r12ColIndexes);

            Processor.setInput(
                            new TextInputOption(summaryFile)
                                    .setSeparator(separator)
                                    .setHeaderParser(headerParser)
                    )
                    .setOutput(
                            new GTBOutputOption(gwasSummaryGTB)
                                    .addFields(outputFields)
                    )
                    .bridge(
                            record -> {
                                // Row rsIDs are lowercased the same way as in readRSIDCoordMap so
                                // the keys match. Unlike there, IDs without the "rs" prefix are
                                // dropped here.
                                String rsID = record.get(r12ColIndexes[0]).toString().toLowerCase();
                                if (!rsID.startsWith("rs")) {
                                    return null;
                                }

                                // An rsID missing from the map means dbSNP had no matching record,
                                // so the row has no coordinates and is skipped.
                                IRecord rec = rsIDCoordMap.get(rsID);
                                if (rec == null) {
                                    // means the rsID is not found in the dbsnp database
                                    return null;
                                }

                                // The chromosome and position come from the dbSNP record.
                                // Chromosomes with an index above 23 are dropped.
                                Chromosome chromosome = (Chromosome) rec.get("CHROM");
                                if (chromosome.getIndex() > 23) {
                                    // keep only the chromosomes with an index up to 23
                                    return null;
                                }
                                int position = (int) rec.get("POS");
                                Coordinate coordinate = new Coordinate(chromosome, position);

                                // filter out the variants in the excluded regions
                                if (excludeVariants && excludedRegions.containsKey(chromosome) && excludedRegions.get(chromosome).contains(position)) {
                                    return null;
                                }

                                Variant variant = new Variant(coordinate);
                                // The rsID is stored in its lowercased form.
                                variant.setProperty(groupName + "@RSID", rsID);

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
                                // Alleles fall back to dbSNP. Slot 1 of r12Cols fills alleles[1]
                                // and slot 2 fills alleles[0]; a missing slot or null cell takes
                                // the value at the same index from the record's ALLELE set. They
                                // are attached only when slot 2 is configured.
                                String[] alleles = new String[2];
                                IndexableSet<String> recAlleles = (IndexableSet<String>) rec.get("ALLELE");
                                if (r12ColIndexes.length > 1) {
                                    // means specified
                                    if (record.get(r12ColIndexes[1]) == null) {
                                        alleles[1] = recAlleles.valueOf(1);
                                    } else {
                                        alleles[1] = record.get(r12ColIndexes[1]).toString();
                                    }
                                } else {
                                    alleles[1] = recAlleles.valueOf(1);
                                }
                                if (r12ColIndexes.length > 2) {
                                    // means specified
                                    if (record.get(r12ColIndexes[2]) == null) {
                                        alleles[0] = recAlleles.valueOf(0);
                                    } else {
                                        alleles[0] = record.get(r12ColIndexes[2]).toString();
                                    }
                                } else {
                                    alleles[0] = recAlleles.valueOf(0);
                                }

                                // skip if ref and alt alleles are not specified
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
                                        variant.setProperty(groupName + "@SE", Double.NaN);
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

                                // One sample-size entry per configured column, NaN for null cells,
                                // preserving the column order.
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
                    ).submit(threadNum);

            // Same estimated-λ second pass as the coordinate conversion: λ equals the median
            // chi-square divided by 0.4549, and every non-NaN P is rewritten in place.
            if (useGeneratedGC) {
                // update the p-values in the gtb file
                chiSquareList.sort();

                double median = Descriptive.quantile(chiSquareList, 0.5);
                StringBuilder tmpBuffer = new StringBuilder();
                tmpBuffer.append("The inflation factor(λ) is ");

                double gcFactor = median / 0.4549;
                tmpBuffer.append(String.format(".4f", gcFactor));
                tmpBuffer.append("\n");

                GTBManager manager = new GTBManager(gwasSummaryGTB);
                GTBInputOption gtbInputOption = new GTBInputOption(new GTBReaderOption(gwasSummaryGTB, false, true));
                Processor.setInput(gtbInputOption)
                        .setOutput(
                                new GTBOutputOption(gwasSummaryGTB)
                                        .addFields(manager.getAllFields())
                                        .addMeta(manager.getMeta())
                        )
                        .bridge(
                                new ILiteConverter<Variant, Variant>() {
                                    @Override
                                    public Variant converter(Variant variant) {
                                        double p = (double) variant.getProperty(groupName + "@P");
                                        if (!Double.isNaN(p)) {
                                            p = Summary.adjustPValueByGC(p, gcFactor);
                                            variant.setProperty(groupName + "@P", p);
                                        }
                                        return variant;
                                    }
                                }
                        )
                        .submit(threadNum);
            }

            // Ensures the GTB is sorted and indexed, sorting only when out of order and indexing
            // only when needed.
            GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB)
                    .setMaxRefinedBucketSize(65535)
                    .setBufferSize(65535)
                    .setListener(new SortListener<>("Crude Indexed", "Sorted", "variants"));

            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(gwasSummaryGTB, threadNum, false);
                GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
            } else {
                if (new GTBManager(gwasSummaryGTB).getIndexer() == null) {
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
    }

    /**
     * Converts a VCF-style summary file. Statistics come from the FORMAT keys and the first sample
     * column, P is read as a -log10 value and turned back into a probability, and coordinates are
     * lifted over to the global genome. No genomic-control correction is applied in this path. The
     * output is then sorted and indexed, and failures are rethrown with the input path.
     */
    public void convertVCFSumFile2GTB(GwasSumFileOption gwasSumFileOption, File gwasSummaryGTB) {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;
        String groupName = summaryFile.getName();
        String[] pbsStrCols = gwasSumFileOption.pbsCols;
        String freqA1StrCol = gwasSumFileOption.freqA1Col;
        String[] sampleSizeStrCols = gwasSumFileOption.sampleSizeCols;

        RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;
        Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
        // Exclusion is enabled whenever the map is non-null; an empty map simply contains no
        // chromosome.
        boolean excludeVariants = excludedRegions != null;

        try {
            LiftOver liftOver = summaryGenomeVersion.to(GlobalAnnotationGenomeVersion.refGenomeVersion);
            String orgChrom = groupName + "@" + summaryGenomeVersion + "_CHROM";
            String orgPos = groupName + "@" + summaryGenomeVersion + "_POS";

            // The statistic fields are declared unconditionally. Original-coordinate fields are
            // added only when a liftover is needed.
            FieldGroupMeta outputFields = new FieldGroupMeta(groupName)
                    .addField("P", FieldType.float64)
                    .addField("Beta", FieldType.float64)
                    .addField("SE", FieldType.float64)
                    .addField("N", FieldType.float64List)
                    .addField("A1F", FieldType.float32)
                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgChrom, FieldType.chromosome))
                    .addField(liftOver == LiftOver.ITSELF ? null : FieldMeta.of(orgPos, FieldType.varInt32));
            Variant.addPropertyKeys(outputFields);
            // No separator or header parser is set here, so reading relies on the defaults of
            // TextInputOption.
            Processor.setInput(
                            new TextInputOption(summaryFile)
                    )
                    .setOutput(
                            new GTBOutputOption(gwasSummaryGTB)
                                    .addFields(outputFields)
                                    .addMeta(CCFMetaItem.of(summaryGenomeVersion + "_CHROM", ""))
                    )
                    .bridge(
                            record -> {
                                // CHROM and POS are read by their VCF column names, and an unknown
                                // chromosome drops the variant.
                                Chromosome chromosome = Chromosome.get(record.get("CHROM").toString());
                                if (chromosome == Chromosome.UNKNOWN) {
                                    return null;
                                }
                                int position = record.get("POS").toInt();

                                // filter out the variants in the excluded regions
                                if (excludeVariants && excludedRegions.containsKey(chromosome) && excludedRegions.get(chromosome).contains(position)) {
                                    return null;
                                }

                                Coordinate coordinate = liftOver.convert(new Coordinate(chromosome, position));
                                if (coordinate == null) {
                                    // means the coordinate is not valid or exceed the maximum length of the reference genome
                                    return null;
                                }

                                // REF comes first, followed by each comma-separated ALT allele;
                                // for example, REF "A" with ALT "G,T" gives [A, G, T].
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

                                // FORMAT keys and the ':'-separated values of column 9 line up by
                                // position, so a key's index in FORMAT selects its value. For
                                // example, FORMAT "ES:SE:LP" with sample "0.1:0.02:7.3" maps LP to
                                // "7.3".
                                IndexableSet<String> keys = VCFFormatParser.parseFormat(record.get("FORMAT"));
                                List<Bytes> values = new List<>();
                                record.get(9).splitTo((byte) ':', values);

                                // A P key that is missing from FORMAT drops the variant.
                                int index = keys.indexOf(pbsStrCols[0]);
                                if (index < 0) {
                                    return null;
                                }
                                double p = values.get(index).toDouble();
                                if (Double.isNaN(p)) {
                                    return null;
                                }
                                // The stored value is -log10 P, so 7.3 becomes 10^-7.3 ≈ 5.0e-8.
                                p = Math.pow(10, -p);
                                variant.setProperty(groupName + "@P", p);

                                // For Beta and SE, an absent key or NaN value stores NaN; neither
                                // case drops the variant.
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

                                // A1F is looked up only when a key is configured; an absent key or
                                // NaN value stores Float.NaN.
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

                                // Unlike the text paths, N is set on every variant, with an empty
                                // list when no columns are configured, because the schema always
                                // declares it.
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
                                    // set to an empty list
                                    variant.setProperty(groupName + "@N", new DoubleList());
                                }
                                return variant;
                            }
                    ).submit(threadNum);

            // The sorter runs with its default settings here. The file is sorted only when out of
            // order and indexed when needed.
            GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB);
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(gwasSummaryGTB, threadNum, false);
                GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
            } else {
                if (new GTBManager(gwasSummaryGTB).getIndexer() == null) {
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
    }

    /**
     * Chooses the GTB to use as the annotation database. With no exclusion and the same genome
     * version, the original file is returned untouched. Otherwise a filtered and lifted copy is
     * written to gwasSummaryGTB, then sorted and indexed. In every case, each field group of the
     * source other than the conserved names is appended to the caller's gwasGroupNameList.
     */
    public File convertGTBSumFile2GTB(GwasSumFileOption gwasSumFileOption, File gwasSummaryGTB, List<String> gwasGroupNameList) throws IOException {
        LiveFile summaryFile = gwasSumFileOption.tmpActiveInputFile;
        GTBManager oriGWASGTBManager = new GTBManager(summaryFile);
        // Groups named SOURCE, GTY_SUM and GeneFeature are not treated as GWAS groups; every other
        // group in the source file is reported to the caller.
        Set<String> conservedGroupNames = new HashSet<>(Arrays.asList("SOURCE", "GTY_SUM", "GeneFeature"));

        oriGWASGTBManager.getAllFieldGroupNames().forEach(s -> {
            if (conservedGroupNames.contains(s)) {
                // skip the groups who are annotation groups (such as genotype group or feature group)
                return;
            }
            gwasGroupNameList.add(s);
        });

        RefGenomeVersion summaryGenomeVersion = gwasSumFileOption.refG;
        Map<Chromosome, IntIntervalTree<Void>> excludedRegions = gwasSumFileOption.excludedRegions;
        boolean excludeVariants = excludedRegions != null && !excludedRegions.isEmpty();

        try {
            boolean equalRef = summaryGenomeVersion.equals(GlobalAnnotationGenomeVersion.refGenomeVersion);
            // A copy is written only when filtering or liftover has work to do.
            if (excludeVariants || !equalRef) {
                GTBInputOption gtbInputOption = new GTBInputOption(new GTBReaderOption(summaryFile, false, false));
                Processor.setInput(gtbInputOption)
                        .setOutput(
                                new GTBOutputOption(gwasSummaryGTB)
                                        .addMeta(CCFMetaItem.of("ORIGINAL_CHROM", "<Type=chromosome,Description=\"Chromosome as to " + summaryGenomeVersion + ".\">"))
                                        .addMeta(CCFMetaItem.of("ORIGINAL_POS", "<Type=varInt32,Description=\"Physical position on the chromosome as to " + summaryGenomeVersion + " (1-based coordinate).\">"))
                        )
                        .bridge(
                                new ILiteConverter<Variant, Variant>() {
                                    // One LiftOver is created per converter instance and reused
                                    // for every variant.
                                    final LiftOver liftOver = summaryGenomeVersion.to(GlobalAnnotationGenomeVersion.refGenomeVersion);

                                    @Override
                                    public Variant converter(Variant variant) {
                                        Chromosome chromosome = variant.getChromosome();
                                        // Variants whose chromosome index is above 24 are dropped.
                                        // The check is repeated after liftover, because the
                                        // converted variant's chromosome is read again.
                                        if (chromosome.getIndex() > 24) {
                                            // keep only the chromosomes with an index up to 24
                                            return null;
                                        }

                                        // filter out the variants in the excluded regions
                                        if (excludeVariants && excludedRegions.containsKey(chromosome) && excludedRegions.get(chromosome).contains(variant.getPosition())) {
                                            return null;
                                        }

                                        if (liftOver != LiftOver.ITSELF) {
                                            // When convert returns null, the variant cannot be
                                            // mapped and is dropped.
                                            variant = liftOver.convert(variant);
                                            if (variant == null) {
                                                // means the coordinate is not valid or exceed the maximum length of the reference genome
                                                return null;
                                            }
                                        }

                                        if (variant.getChromosome().getIndex() > 24) {
                                            return null;
                                        }
                                        return variant;
                                    }
                                }
                        )
                        .submit(threadNum);

                GTBSorter sorter = GTBSorter.setInput(gwasSummaryGTB);
                if (!sorter.isOrdered(threadNum)) {
                    // This path passes true as the sort flag, whereas the other conversions pass
                    // false.
                    sorter.sort(gwasSummaryGTB, threadNum, true);
                    GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                } else {
                    if (new GTBManager(gwasSummaryGTB).getIndexer() == null) {
                        GTBIndexer.setInput(gwasSummaryGTB).save(threadNum);
                    }
                }
                return gwasSummaryGTB;
            }
        } catch (Exception e) {
            throw new RuntimeException("Parsing failed in " + summaryFile.getPath(), e);
        }
        // return the original file if no need to convert
        return new File(summaryFile.getPath());
    }

    /**
     * Reads the base variant set, the previous group names and the update flag from the context,
     * and builds one annotator over the base set. Each summary file is converted or taken from the
     * cache, then registered as a database, in batches of up to batchNum. A digest over all inputs
     * decides whether the previous append can be reused. Finally the new base set and the merged
     * group names are put back into the context.
     */
    @Override
    public void execute(Status status, Context context) throws Error, IOException {
        // This flag is unboxed in the reuse check below, so an earlier task must have put it into
        // the context.
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");

        File inputFile = context.cast("AnnotationBaseVariantSet");
        List<String>[] groupNames0 = context.cast("GWASGroupNames");
        // One group-name list per summary-file option, indexed like summaryFiles.
        List<String>[] groupNames = new List[summaryFiles.size()];

        GTBManager inputManager = new GTBManager(inputFile);
        // The cache key for the whole append starts from the base manager's hashCode, followed by
        // each summary GTB's MD5 and then the NA flag. Changing any of these forces a new append.
        StringBuilder hashCodes = new StringBuilder();
        hashCodes.append(inputManager.hashCode());

        GTBAnnotator annotator = GTBAnnotator
                .setInput(new GTBReaderOption(inputManager, false, true))
                .setOutput(outputAnnotFile)
                .addMeta(inputManager.getMeta());
        // Databases accumulate in this batch, which is handed to the annotator once it reaches
        // batchNum; any leftovers are added after the loop.
        DatabaseBatch.InputSetting<Variant> batch = DatabaseBatch.init(Variant.class);

        List<String> pFields = new List<>();
        List<LiveFile> inputFiles = new List<>();

        // Uses the same conserved names as convertGTBSumFile2GTB; they are also passed to each
        // GwasSumDatabase.
        Set<String> conservedGroupNames = new HashSet<>(Arrays.asList("SOURCE", "GTY_SUM", "GeneFeature"));
        List<String> gwasGroupNameList = new List<>();
        int batchNum = 4;
        for (int metaIndex = 0; metaIndex < summaryFiles.size(); metaIndex++) {
            // convert the summary GWAS file to gtb file if needed
            GwasSumFileOption gwasSumFileOption = summaryFiles.get(metaIndex);

            inputFiles.clear();
            // An option whose tmpActiveInputFile is set contributes only that file. Otherwise
            // every file in inputFiles is processed in order.
            if (gwasSumFileOption.tmpActiveInputFile != null) {
                inputFiles.add(gwasSumFileOption.tmpActiveInputFile);
            } else {
                // means no MetaInputTypeLabel activated
                inputFiles.addAll(gwasSumFileOption.inputFiles);
            }

            groupNames[metaIndex] = new List<>();
            for (LiveFile summaryFile : inputFiles) {
                // Converted files go next to the annotation output and are named after the input.
                // Non-GTB inputs get ".gtb" appended, e.g. "trait.tsv" becomes "trait.tsv.gtb".
                String outputGTBPath = outputAnnotFile.getParentFile() + File.separator + summaryFile.getName();
                if (gwasSumFileOption.type != InputType.GTB) {
                    // add .gtb extension
                    outputGTBPath = outputGTBPath + ".gtb";
                }

                // The convert methods read the source from this field, so it must point at the
                // current file before they run.
                gwasSumFileOption.tmpActiveInputFile = summaryFile;
                // The per-file cache key combines the class name, the MD5 of the input and the
                // option's uniqueCode, so changing either the file contents or the options reruns
                // the conversion.
                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), edu.ixlaza.pmglab.kgga.command.Utility.MD5File(summaryFile), String.valueOf(gwasSumFileOption.uniqueCode()));
                Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

                // The list is reused for every file and cleared so it holds only the current
                // file's groups when the database is built below.
                gwasGroupNameList.clear();

                String groupName = summaryFile.getName();
                File gwasSummaryGTB;
                if (!outputPathOpt.isPresent()) {
                    gwasSummaryGTB = new File(outputGTBPath);
                    if (gwasSumFileOption.type == InputType.TSV) {
                        // cp12Cols takes precedence over r12Cols when both are configured.
                        if (gwasSumFileOption.cp12Cols != null) {
                            // means the variants are located by their coordinate and allele info
                            convertTSVSumFile2GTB(gwasSumFileOption, gwasSummaryGTB);
                        } else {
                            // means to search the rsID according to dbsnp database
                            if (gwasSumFileOption.r12Cols != null) {
                                convertTSVSumFile2GTBWithRSID(gwasSumFileOption, gwasSummaryGTB);
                            }
                        }
                        gwasGroupNameList.add(groupName);
                    } else if (gwasSumFileOption.type == InputType.VCF) {
                        convertVCFSumFile2GTB(gwasSumFileOption, gwasSummaryGTB);
                        gwasGroupNameList.add(groupName);
                    } else if (gwasSumFileOption.type == InputType.GTB) {
                        // This path may return the original source file instead of gwasSummaryGTB,
                        // and it fills gwasGroupNameList itself.
                        gwasSummaryGTB = convertGTBSumFile2GTB(gwasSumFileOption, gwasSummaryGTB, gwasGroupNameList);
                    } else {
                        throw new RuntimeException("Unsupported GWAS sum file type: " + gwasSumFileOption.type);
                    }
                    // The recorded output is the file actually produced or chosen, which for GTB
                    // input may be the source itself.
                    completeTaskResult.setOutputPath(gwasSummaryGTB);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                } else {
                    // On a cache hit the recorded file is reused without conversion. The group
                    // names are rebuilt: for GTB input they are read from the source's field
                    // groups, otherwise the file name is used.
                    gwasSummaryGTB = outputPathOpt.get();
                    if (gwasSumFileOption.type == InputType.GTB) {
                        GTBManager oriGWASGTBManager = new GTBManager(summaryFile);
                        oriGWASGTBManager.getAllFieldGroupNames().forEach(s -> {
                            if (conservedGroupNames.contains(s)) {
                                // skip the groups who are annotation groups (such as genotype group or feature group)
                                return;
                            }
                            gwasGroupNameList.add(s);
                        });
                    } else {
                        gwasGroupNameList.add(groupName);
                    }
                }

                // The digest uses the MD5 of the file actually handed to the annotator.
                hashCodes.append(edu.ixlaza.pmglab.kgga.command.Utility.MD5File(gwasSummaryGTB)).append(',');

                int betaType = gwasSumFileOption.betaType;
                float prevalence = gwasSumFileOption.prevalence;
                // groupNames[metaIndex] accumulates names across all files of one option, and each
                // group's P key, e.g. "trait.tsv@P", is collected alongside.
                for (String groupNameTmp : gwasGroupNameList) {
                    groupNames[metaIndex].add(groupNameTmp);
                    pFields.add(groupNameTmp + "@P");
                }

                // betaType and prevalence are carried per database, so options can differ in how
                // their effect sizes are interpreted.
                batch.add(new GwasSumDatabase(new GTBManager(gwasSummaryGTB),
                        gwasGroupNameList,
                        betaType,
                        prevalence,
                        summaryFile.getName(),
                        conservedGroupNames));
                // For example, six files give one batch of four added here and a final batch of
                // two added after the loop.
                if (batch.numOfDatabases() >= batchNum) {
                    annotator.addDatabases(batch.build());
                    batch = DatabaseBatch.init(Variant.class);
                }
            }
        }
        if (batch.numOfDatabases() > 0) {
            annotator.addDatabases(batch.build());
        }

        hashCodes.append(filterVariantWithAnyNA);

        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(
                getClass().getName(),
                ITrack.digest(hashCodes.toString()),
                "Append2RootVariant"
        );
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        // The cached output is reused only when the base set was not changed upstream and the
        // digest matches. Downstream tasks then see UpdatedBaseVariantSet as false.
        if (!updatedVariantSet && outputPathOpt.isPresent()) {
            outputAnnotFile = outputPathOpt.get();

            context.put("UpdatedBaseVariantSet", false);
        } else {
            // All registered databases are appended onto the base set in one pass. The result is
            // then sorted and indexed like the conversions and recorded under the digest.
            annotator.setListener(new AnnotationListener<>());
            annotator.append(threadNum);

            GTBManager manager = new GTBManager(outputAnnotFile);
            SetupApplication.GlobalLogger.info("{} valid variants are appended with GWAS summary statistics for analysis", manager.numOfVariants());

            // Signals to later tasks that the base variant set changed, so their own caches cannot
            // be reused.
            context.put("UpdatedBaseVariantSet", true);

            GTBSorter sorter = GTBSorter.setInput(outputAnnotFile);
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(outputAnnotFile, threadNum, false);
                GTBIndexer.setInput(outputAnnotFile).save(threadNum);
            } else {
                if (new GTBManager(outputAnnotFile).getIndexer() == null) {
                    GTBIndexer
                            .setInput(outputAnnotFile)
                            .save(threadNum);
                }
            }

            completeTaskResult.setOutputPath(outputAnnotFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        }

        // Group-name arrays from earlier tasks come first and this task's follow; for example, 2
        // earlier entries and 3 options give an array of 5.
        if (groupNames0 != null) {
            List<String>[] groupNames1 = new List[groupNames0.length + summaryFiles.size()];
            System.arraycopy(groupNames0, 0, groupNames1, 0, groupNames0.length);
            System.arraycopy(groupNames, 0, groupNames1, groupNames0.length, groupNames.length);
            groupNames = groupNames1;
        }
        context.put("GWASGroupNames", groupNames);
        // Later tasks take this file as the new base variant set.
        context.put("AnnotationBaseVariantSet", outputAnnotFile);
    }

    @Override
    public String toString() {
        // Returns a fixed progress label rather than any task details.
        return "process...";
    }
}
