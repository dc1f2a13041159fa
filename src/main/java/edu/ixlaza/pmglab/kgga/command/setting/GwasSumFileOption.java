/*
 * Holds the settings for reading one set of GWAS summary-statistics files: the column names to
 * use, the separator, the reference genome, the effect-size type, the prevalence, per-chromosome
 * excluded regions and genomic control. The nested Converter builds an instance from a key=value
 * option map. It resolves the reference genome, builds interval trees for the excluded regions,
 * checks the beta type, collects the input files and a line of column names, and picks the input
 * type. For VCF input it fills in default column names; for TSV or GTB input it checks every named
 * column against that line. uniqueCode reduces the settings and files to one digest string.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;
import edu.ixlaza.pmglab.io.text.reader.ISeparator;
import edu.ixlaza.pmglab.io.text.reader.Separator;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.io.ConsecutiveSeparator;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;

import gnu.trove.map.hash.THashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;

public class GwasSumFileOption {
    /**
     * Filled by InputOutputFileSet.collectFiles in the Converter; uniqueCode appends each file's
     * hashCode, so the file order changes the digest.
     */
    public List<LiveFile> inputFiles;
    public LiveFile tmpActiveInputFile;
    public String[] cp12Cols;
    public String[] pbsCols;
    public String freqA1Col = null;
    public String r2Col = null;
    public String[] r12Cols = null;
    public String[] sampleSizeCols;
    /**
     * The VCF constructor never sets this, so VCF settings keep UNIVERSAL, while the TSV/GTB path
     * stores the ConsecutiveSeparator built from the sep option.
     */
    public ISeparator separator = Separator.UNIVERSAL;
    /**
     * NaN means no genomic control value was given; the VCF constructor leaves it NaN because the
     * Converter only parses it for TSV/GTB input.
     */
    public double genomicControl = Double.NaN;
    /**
     * Set by both constructors; the Converter maps the option value "unknown" to hg38 as well.
     */
    public final RefGenomeVersion refG;
    /**
     * Specifies the type of effect sizes:
     * 0 means coefficients of linear regression for a quantitative phenotype beta;
     * 1 means coefficients of logistic regression or the logarithms of odds ratio for a qualitative phenotype;
     * 2 means the odds ratio for a binary phenotype
     */
    public int betaType = 1;
    /**
     * Prevalence of the target trait; NaN if unspecified.
     */
    public float prevalence = Float.NaN;
    /**
     * Kept as "." by the VCF constructor; the TSV/GTB path replaces it only when the missingTag
     * option is non-empty.
     */
    public String missingLabel = ".";
    /**
     * The Converter passes null here when no exclude option is given, which replaces this empty
     * map; uniqueCode writes "." for a null map.
     */
    public Map<Chromosome, IntIntervalTree<Void>> excludedRegions = new THashMap<>();
    public InputType type;

    /**
     * load the GWAS summary data in TSV and GTB format.
     *
     * @param inputFiles    list of given GWAS summary files
     * @param freqA1Col     field of allele1 frequency
     * @param r2Col         name of the r2 field
     * @param sampleSizeCols array of the sample size column names
     * @param separator     column separator of input files
     * @param betaType      type of effect sizes: 0, 1 or 2
     * @param prevalence    prevalence of the target trait
     * @param excludedRegions         excluded regions per chromosome
     * @param missingLabel  label of missing value at loci in the GWAS summary statistics, such as 'null', '-', '.',
     *                      'na', 'nan'; default is '.'.
     */
    public GwasSumFileOption(List<LiveFile> inputFiles,
                             InputType type,
                             String[] r12Cols,
                             String[] cp12Cols,
                             String[] pbsCols,
                             RefGenomeVersion refG,
                             String freqA1Col,
                             String r2Col,
                             String[] sampleSizeCols,
                             String missingLabel,
                             ISeparator separator,
                             int betaType,
                             float prevalence,
                             Map<Chromosome, IntIntervalTree<Void>> excludedRegions,
                             double genomicControl) {
        // Stores the given references as they are, including the arrays and the map, so a later
        // change to the caller's arrays shows through here.
        this.inputFiles = inputFiles;
        this.r12Cols = r12Cols;
        this.cp12Cols = cp12Cols;
        this.pbsCols = pbsCols;
        this.refG = refG;
        this.freqA1Col = freqA1Col;
        this.r2Col = r2Col;
        this.sampleSizeCols = sampleSizeCols;
        this.separator = separator;
        this.betaType = betaType;
        this.prevalence = prevalence;
        this.excludedRegions = excludedRegions;
        this.type = type;
        this.genomicControl = genomicControl;
        this.missingLabel = missingLabel;
    }


    /**
     * load the GWAS data in VCF format
     *
     * @param inputFiles list of given GWAS files
     */
    public GwasSumFileOption(List<LiveFile> inputFiles,
                             InputType type,
                             String[] r12Cols,
                             String[] pbsStrCols,
                             RefGenomeVersion refG,
                             String freqA1StrCol,
                             String r2Col,
                             String[] sampleSizeStrCols,
                             int betaType,
                             float prevalence,
                             Map<Chromosome, IntIntervalTree<Void>> excludedRegions) {
        // Used for VCF input only, so cp12Cols stays null, separator stays UNIVERSAL,
        // genomicControl stays NaN and missingLabel stays ".".
        this.inputFiles = inputFiles;
        this.pbsCols = pbsStrCols;
        this.r12Cols = r12Cols;
        this.refG = refG;
        this.freqA1Col = freqA1StrCol;
        this.r2Col = r2Col;
        this.sampleSizeCols = sampleSizeStrCols;
        this.betaType = betaType;
        this.prevalence = prevalence;
        this.excludedRegions = excludedRegions;
        this.type = type;
    }


    /**
     * Builds a comma-joined text of all settings and passes it to ITrack.digest. For example,
     * r12Cols {"SNP","A1","A2"} contributes "SNP,A1,A2,". Null arrays add nothing, so a null array
     * and an empty array give the same text.
     */
    public String uniqueCode() {
        StringBuilder sb = new StringBuilder();

        if (r12Cols != null) {
            for (String name : r12Cols) {
                sb.append(name);
                sb.append(",");
            }
        }

        if (cp12Cols != null) {
            for (String name : cp12Cols) {
                sb.append(name);
                sb.append(",");
            }
        }

        if (pbsCols != null) {
            for (String name : pbsCols) {
                sb.append(name);
                sb.append(",");
            }
        }

        if (sampleSizeCols != null) {
            for (String name : sampleSizeCols) {
                sb.append(name);
                sb.append(",");
            }
        }

        // StringBuilder.append writes a null String as "null", so an unset r2Col or freqA1Col
        // still adds a fixed token.
        sb.append(r2Col);
        sb.append(",");
        sb.append(freqA1Col);
        sb.append(",");
        // separator and refG must be non-null here, because toString is called on them directly.
        sb.append(separator.toString());
        sb.append(",");
        sb.append(refG.toString());
        sb.append(",");
        sb.append(betaType);
        sb.append(",");
        sb.append(prevalence);
        sb.append(",");
        sb.append(genomicControl);
        sb.append(",");
        sb.append(excludedRegions == null ? "." : excludedRegions.toString());

        // The file hashes are appended with no delimiter after the last setting, so the digest
        // depends on both the file set and its order.
        for (LiveFile liveFile : inputFiles) {
            sb.append(liveFile.hashCode());
        }

        return ITrack.digest(sb.toString());
    }

    @Override
    public boolean equals(Object obj) {
        return inputFiles.equals(obj);
    }

    /**
     * Turns the parsed sub-options of one option into a GwasSumFileOption. It returns null when
     * the resolved type is neither VCF, TSV nor GTB.
     */
    public static class Converter implements IDynamicConverter<GwasSumFileOption> {
        @Override
        public GwasSumFileOption convert(String name, Map<String, String> options) {
            // The refG and type keys must be present, since they are case-folded at once. The
            // cp12Cols, r12Cols, pbsCols, sampleSizeCols, freqA1Col and missingTag values are also
            // called with isEmpty or split below without a null check.
            String filePath = options.get("file");
            String cp12ColsOption = options.get("cp12Cols");
            String r12ColsOption = options.get("r12Cols");
            String pbsColsOption = options.get("pbsCols");
            String sepOption = options.get("sep");
            String freqA1ColOption = options.get("freqA1Col");
            String r2ColOption = options.get("r2Col");
            String sampleSizeColOption = options.get("sampleSizeCols");
            String refGOption = options.get("refG").toLowerCase();
            String betaTypeOption = options.get("betaType");
            String prevalenceOption = options.get("prevalence");
            String excludeOption = options.get("exclude");
            String inputTypeOption = options.get("type").toUpperCase();
            String genomicControlOption = options.get("genomicControl");
            String missingLabelOption = options.get("missingTag");

            RefGenomeVersion refG;
            // Accepts hg18, hg19 and hg38 in any case. "unknown" falls back to hg38, and any other
            // value raises ParameterException.
            switch (refGOption) {
                case "hg18":
                    refG = RefGenomeVersion.hg18;
                    break;
                case "hg19":
                    refG = RefGenomeVersion.hg19;
                    break;
                case "hg38":
                    refG = RefGenomeVersion.hg38;
                    break;
                case "unknown":
                    refG = RefGenomeVersion.hg38;
                    break;
                default:
                    throw new ParameterException("Invalid parameter \"" + name + "\": " + "cannot get reference genome from --sum-file " + filePath);
            }

            /*
             * Parse the excluded regions
             * */
            Map<Chromosome, IntIntervalTree<Void>> excludedRegions = null;

            // Regions are separated by ";" and each one is "chrom:positions" or a bare chromosome.
            // A bare chromosome covers 0~2147483647 (Integer.MAX_VALUE), that is, the whole
            // chromosome. For example, "1:100~200,300;X" gives chromosome 1 the interval 100~200
            // plus the point 300..300, and gives X its full range.
            if (excludeOption != null && !excludeOption.trim().isEmpty()) {
                excludedRegions = new THashMap<>();

                // chromosome -> interval tree builder
                Map<Chromosome, IntIntervalTree.Builder<Void>> excludedRegionsBuilder = new THashMap<>();
                CustomSeparator regionSeparator = new CustomSeparator("{}:{}");

                for (String region : excludeOption.split(";")) {
                    List<Bytes> results;
                    if (!region.contains(":")) {
                        results = new List<>();
                        results.add(new Bytes(region));
                        results.add(new Bytes("0~2147483647"));
                    } else {
                        results = regionSeparator.accept(region);
                    }

                    Chromosome chromosome = Chromosome.get(results.get(0).toString());
                    if (!excludedRegionsBuilder.containsKey(chromosome)) {
                        excludedRegionsBuilder.put(chromosome, new IntIntervalTree.Builder<>());
                    }

                    // Positions are comma-separated. An entry with "~" is parsed as an interval;
                    // any other entry is a single position stored as the interval pos..pos.
                    for (String posPair : results.get(1).toString().split(",")) {
                        if (posPair.contains("~")) {
                            IntInterval interval = FieldType.intInterval.char2Object(posPair);
                            excludedRegionsBuilder.get(chromosome).add(interval, null);
                        } else {
                            int pos = FieldType.varInt32.char2Object(posPair);
                            excludedRegionsBuilder.get(chromosome).add(pos, pos, null);
                        }
                    }
                }

                for (Chromosome chromosome : excludedRegionsBuilder.keySet()) {
                    excludedRegions.put(chromosome, excludedRegionsBuilder.get(chromosome).build());
                }
            }

            // -1 marks "not given". The later checks "betaType > 0" and "betaType == 0" are then
            // both false, so no prevalence default or prevalence conflict applies.
            int betaType = -1;


            if (betaTypeOption != null && !betaTypeOption.trim().isEmpty()) {
                betaType = Integer.parseInt(betaTypeOption);

                String message = "Specifies the type of effect sizes:\\n\" +\n" +
                        "                                \"0 means coefficients of linear regression for a quantitative phenotype beta;\\n\" +\n" +
                        "                                \"1 means coefficients of logistic regression or the logarithms of odds ratio for a qualitative phenotype;\\n\" +\n" +
                        "                                \"2 means the odds ratio for a binary phenotype\",\n" +
                        "                        format = \"--betaType <0/1/2> ";
                // Only 0, 1 and 2 are accepted; the message text is fixed and does not include the
                // bad value.
                if (betaType < 0 || betaType > 2) {
                    throw new ParameterException(message);
                }

                // This is only a warning. For example, pbsCols "P,OR,SE" lower-cases to "p,or,se",
                // which contains ",or", so betaType 1 logs the warning but the run goes on.
                if (pbsColsOption.toLowerCase().contains(",or") && betaType != 2) {
                    String msg = "It seems your betaType=" + betaType + " does not match the beta name! Please check it.";
                    SetupApplication.GlobalLogger.warn(msg);
                }
            }

            List<LiveFile> inputFiles = new List<>();
            // Besides filling inputFiles, this returns a line that the TSV/GTB branch splits into
            // cells and searches for the configured column names.
            Bytes line = InputOutputFileSet.collectFiles(filePath, inputFiles);
            InputType type;
            // AUTO chooses by extension: gtb gives GTB, vcf/vcf.gz/vcf.bgz gives VCF, and anything
            // else gives TSV.
            if ("AUTO".equals(inputTypeOption)) {
                if (FileUtils.withExtension(filePath, "gtb")) {
                    type = InputType.GTB;
                } else if (FileUtils.withExtension(filePath, "vcf", "vcf.gz", "vcf.bgz")) {
                    type = InputType.VCF;
                } else {
                    type = InputType.TSV;
                    // For TSV, exactly one of cp12Cols and r12Cols must be non-empty. Both set or
                    // both empty ends in a RuntimeException wrapping the message.
                    if (!cp12ColsOption.isEmpty() && !r12ColsOption.isEmpty()) {
                        try {
                            throw new Exception("Error: cp12Cols and r12Cols are mutually exclusive in the --sum-file option for " + filePath + ".");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else if (cp12ColsOption.isEmpty() && r12ColsOption.isEmpty()) {
                        try {
                            throw new Exception("Error: cp12Cols or r12Cols should be specified in the --sum-file option for " + filePath + ".");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            } else {

                // Any value other than AUTO must be an InputType constant name; the value was
                // upper-cased above, so "vcf" works too.
                try {
                    type = InputType.valueOf(inputTypeOption);
                } catch (NoSuchElementException e) {
                    throw new ParameterException("Invalid parameter \"" + name + "\": " + "cannot get file type from " + inputTypeOption);
                }
            }

            GwasSumFileOption fileMeta = null;

            float prevalence = Float.NaN;
            if (prevalenceOption != null && !prevalenceOption.trim().isEmpty()) {
                prevalence = Float.parseFloat(prevalenceOption);
            }

            // An empty option becomes null rather than an empty array. The TSV branch relies on
            // this to choose between the cp12Cols and r12Cols lookups.
            String[] cp12Cols = cp12ColsOption.isEmpty() ? null : cp12ColsOption.split(",");
            String[] pbsCols = pbsColsOption.split(",");
            String[] r12Cols = r12ColsOption.isEmpty() ? null : r12ColsOption.split(",");

            // Runs only when pbsCols has more than one name. A given prevalence conflicts with
            // betaType 0 and raises an error. A missing prevalence with betaType 1 or 2 defaults
            // to 0.01 and logs a warning. With betaType unset (-1), neither case applies.
            if (pbsCols.length > 1) {
                if (!Float.isNaN(prevalence)) {
                    if (betaType == 0) {
                        String message = "The specified prevalence (" + prevalence + ") indicates that the input GWAS " + filePath + " is a binary trait. But the beta type 0 indicates that it is a quantitative trait!";
                        throw new ParameterException(message);
                    }
                } else {
                    // A binary trait without a given prevalence falls back to a default prevalence
                    if (betaType > 0) {
                        prevalence = 0.01f;


                        String message = "The specified beta-type " + betaType + " indicates that the input GWAS " + filePath + " is a binary trait. " +
                                "The prevalence is set as " + prevalence + " by default, which may effect heritability estimate (if available).";
                        SetupApplication.GlobalLogger.warn(message);
                    }
                }
            }

            // VCF uses fixed default field names when options are empty: pbsCols "LP,ES,SE",
            // sample sizes "NC,SS" and allele frequency "AF".
            if (type == InputType.VCF) {
                if (pbsColsOption.isEmpty()) {
                    pbsColsOption = "LP,ES,SE";
                    pbsCols = pbsColsOption.split(",");
                }

                if (sampleSizeColOption.isEmpty()) {
                    sampleSizeColOption = "NC,SS";
                }
                String[] sampleSizeCols = sampleSizeColOption.split(",");
                if (betaType > 0) {
                    // A binary effect type needs at least two sample-size names. The default
                    // "NC,SS" passes, but a single user-given name fails.
                    if (sampleSizeCols.length == 1) {
                        throw new ParameterException("The GWAS summary data are for binary phenotype and the sample sizes of both groups are required for heritability estimate!");
                    }
                }

                if (freqA1ColOption.isEmpty()) {
                    freqA1ColOption = "AF";
                }


                // VCF names are not checked against a header here, unlike the TSV/GTB path;
                // r12Cols is passed as null.
                fileMeta = new GwasSumFileOption(
                        inputFiles,
                        type,
                        null,
                        pbsCols,
                        refG,
                        freqA1ColOption,
                        r2ColOption,
                        sampleSizeCols,
                        betaType,
                        prevalence,
                        excludedRegions
                );
            } else if (type == InputType.TSV || type == InputType.GTB) {
                // The separator built from the sep option both splits the column-name line here
                // and is stored in the result for later reading.
                ISeparator separator = new ConsecutiveSeparator(sepOption);
                List<Bytes> cells = separator.accept(line);
                int size = cells.size();
                int[] cp12ColIndexes = null;
                int freqA1ColIndex;
                int[] pbsColIndexes;
                int[] sampleSizeColIndexes;
                String[] sampleSizeCols;

                // Only TSV resolves cp12Cols or r12Cols; GTB skips both. The index arrays only
                // confirm that each name exists, because the result keeps the names, not the
                // positions.
                if (type == InputType.TSV) {
                    if (cp12Cols != null) {
                        cp12ColIndexes = new int[cp12Cols.length];
                        Arrays.fill(cp12ColIndexes, -1);
                        // Matching is exact and case-sensitive, and break keeps the first matching
                        // column when a name repeats.
                        for (int j = 0; j < cp12Cols.length; j++) {
                            for (int i = 0; i < size; i++) {
                                if (cells.fastGet(i).toString().equals(cp12Cols[j])) {
                                    cp12ColIndexes[j] = i;
                                    break;
                                }
                            }
                            if (cp12ColIndexes[j] < 0) {
                                throw new ParameterException("The \"" + cp12Cols[j] + "\" does not exist in " + filePath + "!.\n" +
                                        "Re-specify the column names of chromosome, positions, effective (alternative, a1) allele, base (reference, a2) allele, in the input GWAS summary file by option by --sum-file cp12Cols=.");
                            }
                        }
                    } else if (r12Cols != null) {
                        // rsID and alleles
                        int[] r12ColIndexes = new int[r12Cols.length];
                        Arrays.fill(r12ColIndexes, -1);
                        for (int j = 0; j < r12Cols.length; j++) {
                            for (int i = 0; i < size; i++) {
                                if (cells.fastGet(i).toString().equals(r12Cols[j])) {
                                    r12ColIndexes[j] = i;
                                    break;
                                }
                            }
                            if (r12ColIndexes[j] < 0) {
                                throw new ParameterException("The \"" + r12Cols[j] + "\" does not exist in " + filePath + "!.\n" +
                                        "Re-specify the column names of rsID, effective (alternative, a1) allele, base (reference, a2) allele, in the input GWAS summary file by option by --sum-file r12Cols=.");
                            }
                        }
                    }
                }

                // pbsCols are checked for both TSV and GTB, and every listed name must appear in
                // the column-name line.
                pbsColIndexes = new int[pbsCols.length];
                Arrays.fill(pbsColIndexes, -1);
                for (int j = 0; j < pbsCols.length; j++) {
                    for (int i = 0; i < size; i++) {
                        if (cells.fastGet(i).toString().equals(pbsCols[j])) {
                            pbsColIndexes[j] = i;
                            break;
                        }
                    }
                    if (pbsColIndexes[j] < 0) {
                        throw new ParameterException("The \"" + pbsCols[j] + "\" does not exist in " + filePath + "!.\n" +
                                "Re-specify the column names of p-values, effect size, standard errors of effect size, in the input GWAS summary file by --sum-file pbsCols=.");
                    }
                }

                // The allele-frequency column is optional, but when it is named it must exist in
                // the line.
                freqA1ColIndex = -1;
                if (freqA1ColOption != null && !freqA1ColOption.trim().isEmpty()) {
                    for (int i = 0; i < size; i++) {
                        if (cells.fastGet(i).toString().equals(freqA1ColOption)) {
                            freqA1ColIndex = i;
                            break;
                        }
                    }
                    if (freqA1ColIndex < 0) {
                        throw new ParameterException("The \"" + freqA1ColOption + "\" does not exist in " + filePath + "!.");
                    }
                }

                // Sample-size columns stay null when the option is blank; otherwise every name
                // must be found in the line.
                sampleSizeCols = null;
                sampleSizeColIndexes = null;
                if (sampleSizeColOption != null && !sampleSizeColOption.trim().isEmpty()) {
                    sampleSizeCols = sampleSizeColOption.split(",");
                    sampleSizeColIndexes = new int[sampleSizeCols.length];
                    Arrays.fill(sampleSizeColIndexes, -1);
                    for (int j = 0; j < sampleSizeCols.length; j++) {
                        for (int i = 0; i < size; i++) {
                            if (cells.fastGet(i).toString().equals(sampleSizeCols[j])) {
                                sampleSizeColIndexes[j] = i;
                                break;
                            }
                        }
                        if (sampleSizeColIndexes[j] < 0) {
                            throw new ParameterException("The \"" + sampleSizeCols[j] + "\" does not exist in " + filePath + "!.");
                        }
                    }
                    if (betaType > 0) {
                        if (sampleSizeCols.length == 1) {
                        }
                    }
                }

                // Parsed only on this path, so a VCF setting always keeps NaN.
                double genomicControl = Double.NaN;
                if (genomicControlOption != null && !genomicControlOption.trim().isEmpty()) {
                    genomicControl = Double.parseDouble(genomicControlOption);
                }

                // missingTag stays "." unless the option is non-empty; an empty option does not
                // mean "no missing label".
                String missingTag = ".";
                if (!missingLabelOption.isEmpty()) {
                    missingTag = missingLabelOption;
                }

                fileMeta = new GwasSumFileOption(
                        inputFiles,
                        type,
                        r12Cols,
                        cp12Cols,
                        pbsCols,
                        refG,
                        freqA1ColOption,
                        r2ColOption,
                        sampleSizeCols,
                        missingTag,
                        separator,
                        betaType,
                        prevalence,
                        excludedRegions,
                        genomicControl
                );
            }
            // Null when the type resolved to anything other than VCF, TSV or GTB.
            return fileMeta;
        }
    }
}
