/*
 * Describes one variant input for the command line: its input files or an open GTB manager, its
 * format, its reference genome, a derived output file name, and optional per-chromosome included
 * and excluded position regions. The nested Converter builds an instance from a keyword-value
 * option map. It picks the type by extension when AUTO is given, parses region strings into
 * interval trees, and expands a "*" in the file name into one file per existing chromosome file.
 * Instances that hold a manager also hold the individual IDs read from it. Equality and hashing
 * use the input files, or the manager when there are none, plus the genome version and the
 * regions.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;
import edu.ixlaza.pmglab.kgga.io.InputType;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

@SuppressWarnings("ALL")
public class VariantFileMeta {
    /**
     * Always made unmodifiable by the constructors that set it; it stays null for instances built
     * only from a GTBManager, and hashCode and equals branch on that.
     */
    public List<LiveFile> inputFiles;
    public final InputType type;
    public final RefGenomeVersion refG;
    /**
     * Set by the GTB-based constructors, by a final name ending in ".gtb", or once through set();
     * individualUIDs is filled from it at the same moment.
     */
    public GTBManager finalGTBManager = null;
    /**
     * Only the name component is stored, because getName drops any directory part of the given
     * path.
     */
    public String finalFileName = null;
    private IndexableSet<String> individualUIDs;
    /**
     * Keyed by chromosome; null when the matching option was absent or blank, which equals and
     * hashCode treat as distinct from an empty map.
     */
    public Map<Chromosome, IntIntervalTree<Void>> excludedRegions;
    public Map<Chromosome, IntIntervalTree<Void>> includedRegions;

    /**
     * Used by the Converter for "*" patterns. finalFileName must be non-null, since new File(null)
     * throws NullPointerException. Regions are not taken here, so the caller assigns them
     * afterwards.
     */
    private VariantFileMeta(List<LiveFile> inputFiles, InputType type, RefGenomeVersion refG, String finalFileName) {
        this.inputFiles = inputFiles.asUnmodifiable();
        this.type = type;
        this.refG = refG;

        File file = new File(finalFileName);
        file = FileUtils.changeExtension(file, ".gtb", ".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz");
        this.finalFileName = file.getName();
    }

    /**
     * The copy has inputFile as its only input and the same type, genome and regions. Its final
     * name is null, which makes the called constructor skip the name and manager setup. For GTB
     * input, the input file itself is then opened as the manager so that individual IDs are
     * available.
     */
    public VariantFileMeta noInputFileClone(LiveFile inputFile) throws IOException {
        VariantFileMeta meta = new VariantFileMeta(inputFile, this.type, this.refG, null, this.includedRegions, this.excludedRegions);

        if (this.type == InputType.GTB) {
            meta.finalGTBManager = new GTBManager(inputFile);
            meta.individualUIDs = meta.finalGTBManager.getIndividuals();
        }

        return meta;
    }

    /**
     * Reads the individual IDs at once, so a null manager fails here. inputFiles stays null, so
     * equality and hashing rely on the manager.
     */
    public VariantFileMeta(GTBManager finalGTBManager, InputType type, RefGenomeVersion refG, String finalFileName,
                           Map<Chromosome, IntIntervalTree<Void>> includedRegions,
                           Map<Chromosome, IntIntervalTree<Void>> excludedRegions) {
        this.finalGTBManager = finalGTBManager;
        this.individualUIDs = finalGTBManager.getIndividuals();
        this.type = type;
        this.refG = refG;

        File file = new File(finalFileName);
        file = FileUtils.changeExtension(file, ".gtb", ".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz");
        this.finalFileName = file.getName();

        this.includedRegions = includedRegions;
        this.excludedRegions = excludedRegions;
    }

    /**
     * Same as above, but finalFileName and both region maps stay null.
     */
    public VariantFileMeta(GTBManager finalGTBManager, InputType type, RefGenomeVersion refG) {
        this.finalGTBManager = finalGTBManager;
        this.individualUIDs = finalGTBManager.getIndividuals();
        this.type = type;
        this.refG = refG;
    }

    /**
     * The ".gtb" test runs on the name as passed, before the extension is rewritten, and opens
     * that path as the final manager.
     */
    public VariantFileMeta(LiveFile inputFiles, InputType type, RefGenomeVersion refG, String finalFileName,
                           Map<Chromosome, IntIntervalTree<Void>> includedRegions,
                           Map<Chromosome, IntIntervalTree<Void>> excludedRegions) throws IOException {
        this.inputFiles = List.wrap(inputFiles).asUnmodifiable();
        this.type = type;
        this.refG = refG;
        this.includedRegions = includedRegions;
        this.excludedRegions = excludedRegions;

        if (finalFileName != null) {
            File file = new File(finalFileName);
            file = FileUtils.changeExtension(file, ".gtb", ".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz");
            this.finalFileName = file.getName();

            if (finalFileName.endsWith(".gtb")) {
                finalGTBManager = new GTBManager(finalFileName);
                individualUIDs = finalGTBManager.getIndividuals();
            }
        }
    }

    /**
     * The final name comes from the input file's own name rather than from a separate argument.
     */
    public VariantFileMeta(String inputFilePath, InputType type, RefGenomeVersion refG) throws IOException {
        LiveFile inputFile = LiveFile.of(inputFilePath);
        this.inputFiles = List.wrap(inputFile).asUnmodifiable();
        this.type = type;
        this.refG = refG;

        File file = new File(inputFile.getName());
        file = FileUtils.changeExtension(file, ".gtb", ".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz");
        this.finalFileName = file.getName();
    }

    /**
     * Leaves finalFileName, the manager and the regions null.
     */
    public VariantFileMeta(File inputFiles, InputType type, RefGenomeVersion refG) throws IOException {
        this.inputFiles = List.wrap(LiveFile.of(inputFiles)).asUnmodifiable();
        this.type = type;
        this.refG = refG;
    }

    @Override
    public int hashCode() {
        // Null maps become "." so that, for example, no regions at all gives the string "..".
        // Either way the region contents feed the hash just as they feed equals.
        String region = this.excludedRegions == null ? "." : this.excludedRegions.toString();
        region += this.includedRegions == null ? "." : this.includedRegions.toString();

        // The input-file hash takes precedence and the manager hash is used only without input
        // files, mirroring the comparison order in equals.
        if (inputFiles != null) {
            return this.inputFiles.hashCode() + this.refG.toString().hashCode() + region.hashCode();
        }

        return this.finalGTBManager.hashCode() + this.refG.toString().hashCode() + region.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VariantFileMeta)) {
            return false;
        }
        VariantFileMeta other = (VariantFileMeta) obj;
        // Managers are compared only when both inputFiles are null. Type and finalFileName play no
        // part, so two inputs differing only in those are equal.
        return Objects.equals(this.inputFiles, other.inputFiles)
                && (this.inputFiles != null || Objects.equals(this.finalGTBManager, other.finalGTBManager))
                && Objects.equals(this.refG, other.refG)
                && Objects.equals(this.includedRegions, other.includedRegions)
                && Objects.equals(this.excludedRegions, other.excludedRegions);
    }

    /**
     * Throws IllegalStateException if a manager is already held, so an existing manager is never
     * replaced.
     */
    public VariantFileMeta set(GTBManager manager) {
        if (finalGTBManager == null) {
            finalGTBManager = manager;
            individualUIDs = finalGTBManager.getIndividuals();

            return this;
        }

        throw new IllegalStateException();
    }

    public GTBManager getGTB() {
        return finalGTBManager;
    }

    public IndexableSet<String> getIndividualUIDs() {
        return individualUIDs;
    }

    public static class Converter implements IDynamicConverter<VariantFileMeta> {

        @Override
        public VariantFileMeta convert(String name, Map<String, String> options) {
            String fileName = options.get("file");
            // The type is upper-cased before matching, so "auto" and "vcf" are accepted. The
            // genome string is lower-cased before RefGenomeVersion.valueOf.
            String inputTypeOption = options.get("type").toUpperCase();
            String refGStr = options.get("refG").toLowerCase();
            String excludeOption = options.get("exclude");
            String includeOption = options.get("include");

            InputType type;

            // Extension-based choice: for example "a.vcf.bgz" gives VCF and "a.maf.gz" gives MAF;
            // any other extension ends in ParameterException.
            if ("AUTO".equals(inputTypeOption)) {
                if (FileUtils.withExtension(fileName, "gtb")) {
                    type = InputType.GTB;
                } else if (FileUtils.withExtension(fileName, "vcf", "vcf.gz", "vcf.bgz")) {
                    type = InputType.VCF;
                } else if (FileUtils.withExtension(fileName, "maf", "maf.gz", "maf.bgz")) {
                    type = InputType.MAF;
                } else {
                    throw new ParameterException("Invalid parameter \"" + name + "\": cannot get file type from " + inputTypeOption);
                }
            } else {
                try {
                    type = InputType.valueOf(inputTypeOption);
                } catch (NoSuchElementException ignored) {
                    throw new ParameterException("Invalid parameter \"" + name + "\": cannot get file type from " + inputTypeOption);
                }
            }

            RefGenomeVersion refG = RefGenomeVersion.valueOf(refGStr);
            // Blank or absent region options leave the maps null rather than empty.
            Map<Chromosome, IntIntervalTree<Void>> excludedRegions = null, includedRegions = null;
            if (excludeOption != null && !excludeOption.trim().isEmpty())
                excludedRegions = parseRegions(excludeOption);

            if (includeOption != null && !includeOption.trim().isEmpty())
                includedRegions = parseRegions(includeOption);

            try {
                // Each chromosome name replaces the "*"; for a chromosome named N,
                // "data/chr*.vcf.gz" becomes "data/chrN.vcf.gz". Missing or unreadable files are
                // skipped, and an error is raised only if none matched. The final name uses "ALL"
                // in place of the star.
                if (fileName.contains("*")) {
                    List<LiveFile> paths = new List<>();

                    for (Chromosome chromosome : Chromosome.values()) {
                        try {
                            String filePath = fileName.replace("*", chromosome.getName());

                            if (LiveFile.exists(filePath)) {
                                paths.add(LiveFile.of(filePath));
                            }

                        } catch (IOException ignored) {

                        }
                    }

                    if (paths.isEmpty()) {
                        throw new ParameterException("Invalid parameter \"" + name + "\": cannot access any file matched '" + fileName + "'");
                    }

                    VariantFileMeta meta = new VariantFileMeta(paths, type, refG, fileName.replace("*", "ALL"));
                    meta.includedRegions = includedRegions;
                    meta.excludedRegions = excludedRegions;
                    return meta;
                } else {
                    return new VariantFileMeta(LiveFile.of(fileName), type, refG, fileName, includedRegions, excludedRegions);
                }
            } catch (IOException ignored) {
                // An IOException from opening the input or a final ".gtb" file is reported as a
                // ParameterException that names the file option.
                throw new ParameterException("Invalid parameter \"" + name + "\": cannot get file object from " + options.get("file"));
            }
        }

        /**
         * Entries are separated by ";", and each has the form chromosome:positions, where
         * positions is a comma list of "a~b" intervals or single positions. For example
         * "1:100~200,300;X" gives chromosome 1 the interval 100~200 and the point 300~300, and
         * gives X the whole range. Builders are kept per chromosome, so repeated entries for one
         * chromosome merge into a single tree.
         */
        private Map<Chromosome, IntIntervalTree<Void>> parseRegions(String excludeOption) {
            Map<Chromosome, IntIntervalTree<Void>> excludedRegions = new THashMap<>();
            Map<Chromosome, IntIntervalTree.Builder<Void>> excludedRegionsBuilder = new THashMap<>();
            // Applied to an entry, it yields the chromosome text at index 0 and the position list
            // at index 1.
            CustomSeparator sep1 = new CustomSeparator("{}:{}");

            for (String region : excludeOption.split(";")) {
                List<Bytes> results;

                if (!region.contains(":")) {
                    // no positions given: the whole chromosome
                    results = new List<>();
                    results.add(new Bytes(region));
                    results.add(new Bytes("0~2147483647"));
                } else {
                    results = sep1.accept(region);
                }

                Chromosome chromosome = Chromosome.get(results.get(0).toString());

                if (!excludedRegionsBuilder.containsKey(chromosome)) {
                    excludedRegionsBuilder.put(chromosome, new IntIntervalTree.Builder<>());
                }

                for (String posPair : results.get(1).toString().split(",")) {
                    if (posPair.contains("~")) {
                        IntInterval interval = (IntInterval) FieldType.intInterval.char2Object(posPair);
                        excludedRegionsBuilder.get(chromosome).add(interval, null);
                    } else {
                        int pos = (int) FieldType.varInt32.char2Object(posPair);
                        // A single position is stored as an interval that starts and ends at that
                        // position.
                        excludedRegionsBuilder.get(chromosome).add(pos, pos, null);
                    }
                }
            }

            // Trees are built only after every entry is read, so each builder has all its
            // intervals.
            for (Chromosome chromosome : excludedRegionsBuilder.keySet()) {
                excludedRegions.put(chromosome, excludedRegionsBuilder.get(chromosome).build());
            }

            return excludedRegions;
        }
    }
}
