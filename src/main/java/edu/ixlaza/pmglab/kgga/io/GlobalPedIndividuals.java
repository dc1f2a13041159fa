/*
 * Keeps one process-wide set of individuals from pedigree/phenotype text files in static fields,
 * together with the phenotype names, covariate names and per-trait binary flags derived from the
 * most recent read. load clears the store and calls append. append parses the header and rows,
 * drops rows with missing values, then recodes binary traits. The name and flag getters return
 * null or default values until a file has been read. Read-side methods index into the same shared
 * store.
 */
package edu.ixlaza.pmglab.kgga.io;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.Individuals;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.TextReader;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.setting.OrderSeparator;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public enum GlobalPedIndividuals implements Iterable<IRecord> {
    INSTANCE;

    /**
     * Shared store keyed by each subject's unique ID. It has fields FID, IID, PID, MID, SEX,
     * phenotype, covarTraits and hasGenotypes.
     */
    private final static Individuals individuals;
    private final static Map<String, Map<String, Object>> otherInfos;
    /**
     * Unique IDs of rows dropped because a used column held the missing label. It is cleared at
     * the start of every append, so it reflects only the last file read.
     */
    private final static Set<String> subjectWithNas;
    /**
     * One flag per phenotype, filled by append after all rows are read.
     */
    private static boolean[] isBinaryPhenotypes;
    private static String[] phenotypeNames;
    private static String[] covariableNames;

    static {
        individuals = new Individuals();
        otherInfos = new THashMap<>();
        subjectWithNas = new HashSet<>();
    }

    public static Set<String> getSubjectWithNas() {
        return subjectWithNas;
    }

    /**
     * Returns false before any file has set the flags. After that, index must be below the
     * phenotype count.
     */
    public static boolean isBinaryPhenotypes(int index) {
        return isBinaryPhenotypes == null ? false : isBinaryPhenotypes[index];
    }

    public static String getPhenotypeName(int i) {
        return phenotypeNames[i];
    }

    public static String[] getPhenotypeNames() {
        return phenotypeNames;
    }

    public static String[] getCovariableNames() {
        return covariableNames;
    }

    public static boolean[] getIsBinaryPhenotypes() {
        return isBinaryPhenotypes;
    }

    /**
     * Although this is an instance method, it replaces the static flags seen by every caller.
     */
    public void setBinaryPhenotypes(boolean[] binaryPhenotypes) {
        isBinaryPhenotypes = binaryPhenotypes;
    }

    /**
     * Routes through load, so the store is cleared before this file's rows are added.
     */
    public static GlobalPedIndividuals append(InputPhenotypeFileSet pedPhenoFileSet) throws IOException {
        load(pedPhenoFileSet.file, pedPhenoFileSet.phenotypeNameIndex, pedPhenoFileSet.covariableNameIndexes, pedPhenoFileSet.compositeSubjectID, pedPhenoFileSet.missingLabel);
        return INSTANCE;
    }

    /**
     * Clearing first makes this file's rows start at index 0.
     */
    public static GlobalPedIndividuals load(LiveFile pedFile, int[] majorPheItemIndex, int[] covPhenotypeColIDs, boolean compositeID, String missingLabel) throws IOException {
        // 清空
        individuals.clear();
        otherInfos.clear();

        append(pedFile, majorPheItemIndex, covPhenotypeColIDs, compositeID, missingLabel);
        return INSTANCE;
    }

    /**
     * Reads a pedigree file: FID, IID, PID, MID, SEX, then phenotype and covariate columns. Rows
     * carrying the missing label in a used column are excluded. A row that cannot be parsed stops
     * the reading with an IOException.
     */
    public static boolean append(LiveFile pedFile, int[] majorPheItemIndex, int[] covPhenotypeColIDs, boolean compositeID, String missingLabel) throws IOException {
        // 初始化读取器
        TextReader reader = TextReader.setInput(pedFile)
                .setHeaderParser((values, separator, header) -> {
                    // The first line must split into at least six columns: five mandatory ones
                    // plus a phenotype.
                    boolean containsHeaderLine = false;
                    List<Bytes> firstLine = separator.accept(values);

                    if (firstLine.size() <= 5) {
                        throw new RuntimeException("Missing mandatory fields: FID IID PID MID SEX");
                    }
                    Bytes fid = firstLine.fastGet(0).trim();

                    // A first field equal to FID in any case marks a header line. Columns 1 to 4
                    // must then be IID, PID or FATID, MID or MOTID, and SEX.
                    if (fid.toString().equalsIgnoreCase("FID")) {
                        containsHeaderLine = true;
                        if (!firstLine.fastGet(1).toString().equalsIgnoreCase("IID") ||
                                !(firstLine.fastGet(2).toString().equalsIgnoreCase("PID") || firstLine.fastGet(2).toString().equalsIgnoreCase("FATID")) ||
                                !(firstLine.fastGet(3).toString().equalsIgnoreCase("MID") || firstLine.fastGet(3).toString().equalsIgnoreCase("MOTID")) ||
                                !firstLine.fastGet(4).toString().equalsIgnoreCase("SEX")) {
                            throw new RuntimeException("Missing mandatory fields: FID IID PID MID SEX");
                        }
                    }

                    // 对第一行的头部进行处理
                    if (containsHeaderLine) {
                        // The header names come from the line itself. The return value reports
                        // whether the first line was a header.
                        IHeaderParser.FIRST_LINE.parse(values, separator, header);
                    } else {
                        // Without a header, names are generated, and phenotype columns are
                        // numbered from column 5. An 8-column file gets Pheno_1, Pheno_2 and
                        // Pheno_3.
                        header.add("FID");
                        header.add("IID");
                        header.add("PID");
                        header.add("MID");
                        header.add("SEX");
                        for (int i = 5; i < firstLine.size(); i++) {
                            header.add("Pheno_" + (i - 4));
                        }
                    }
                    return containsHeaderLine;
                })
                .setSeparator(new CustomSeparator(new OrderSeparator()))  // 自定义Separator
                .instance();

        // 首先读取标题行
        TextRecord input = null;
        boolean hasDefinedTraits = false;
        IndexableSet<String> header = reader.getHeader();

        // Explicit covariate columns take their names from the header. Otherwise, when no
        // phenotype columns were given either, every column from 6 on is a covariate: a 9-column
        // header gives names for columns 6, 7 and 8. Given phenotype columns without covariate
        // columns yield no covariates.
        if (covPhenotypeColIDs != null) {
            hasDefinedTraits = true;

            covariableNames = new String[covPhenotypeColIDs.length];
            for (int i = 0; i < covPhenotypeColIDs.length; i++) {
                covariableNames[i] = header.valueOf(covPhenotypeColIDs[i]);
            }
        } else {
            covariableNames = new String[majorPheItemIndex == null ? header.size() - 6 : 0];
            for (int i = 0; i < covariableNames.length; i++) {
                covariableNames[i] = header.valueOf(6 + i);
            }
        }

        // The phenotype defaults to column 5 alone. Replacing majorPheItemIndex here means it is
        // never null in the row loop below.
        if (majorPheItemIndex != null) {
            hasDefinedTraits = true;

            phenotypeNames = new String[majorPheItemIndex.length];
            for (int i = 0; i < majorPheItemIndex.length; i++) {
                phenotypeNames[i] = header.valueOf(majorPheItemIndex[i]);
            }
        } else {
            phenotypeNames = new String[1];
            phenotypeNames[0] = header.valueOf(5);   // 规范格式
            majorPheItemIndex = new int[]{5};
        }

        int effectiveNum = 0;
        // Fields are registered before any row is added so the set calls below have targets.
        individuals.addField("hasGenotypes", FieldType.bool);
        individuals.addField("phenotype", FieldType.float64Array);
        individuals.addField("covarTraits", FieldType.float64Array);

        // A null missingLabel disables missing checks. Otherwise a trimmed cell must equal the
        // label exactly, case-sensitive, to count as missing.
        boolean checkMissingLabel = missingLabel != null;
        IndexableSet<Double>[] phenotypeValueSet = null;
        int missingNum = 0;

        try {
            subjectWithNas.clear();
            while ((input = reader.read()) != null) {
                boolean hasNa = false;

                String FID = input.get(0).toString().trim();
                // Rows with a blank FID are skipped and counted in neither total.
                if (FID.isEmpty()) continue;

                String IID = input.get(1).toString().trim();
                String UID;

                // ID 会分成两类：复合（FID_IID），或者 独立
                if (compositeID) {
                    UID = FID + "_" + IID;  // 存储的ID结构是 FID_IID
                } else {
                    UID = IID;
                }

                String PID = input.get(2).toString().trim();
                String MID = input.get(3).toString().trim();
                int GENDER = input.get(4).toInt();

                double[] phenotype = null;
                // Every row is stored with hasGenotypes false.
                boolean hasGenotypes = false;
                double[] covarTraits = null;
                int inputSize = input.size();

                // hasDefinedTraits is true when either index array was supplied. In that case only
                // the listed columns are read.
                if (hasDefinedTraits) {
                    if (majorPheItemIndex != null) {
                        phenotype = new double[majorPheItemIndex.length];
                        int covTraitCol = 0;

                        boolean anyNA = false;
                        for (int id : majorPheItemIndex) {
                            Bytes byteCode = input.get(id).trim();
                            // NaN is recorded, but the row is later dropped because hasNa is set.
                            if (checkMissingLabel && byteCode.toString().equals(missingLabel)) {
                                phenotype[covTraitCol] = Double.NaN;
                                anyNA = true;
                            } else {
                                phenotype[covTraitCol] = byteCode.toDouble();
                            }
                            covTraitCol++;
                        }

                        if (anyNA) {
                            subjectWithNas.add(UID);
                            hasNa = true;
                        }
                    }

                    if (covPhenotypeColIDs != null) {
                        covarTraits = new double[covPhenotypeColIDs.length];
                        int covTraitCol = 0;
                        for (int id : covPhenotypeColIDs) {
                            Bytes byteCode = input.get(id).trim();
                            if (checkMissingLabel && byteCode.toString().equals(missingLabel)) {
                                covarTraits[covTraitCol] = Double.NaN;
                                hasNa = true;
                                subjectWithNas.add(UID);
                            } else {
                                covarTraits[covTraitCol] = byteCode.toDouble();
                            }
                            covTraitCol++;
                        }
                    }
                } else {
                    // Default layout: column 5 is the phenotype and every later column is a
                    // covariate.
                    majorPheItemIndex = new int[]{5};
                    if (inputSize > 5) {
                        Bytes phenoStr = input.get(majorPheItemIndex[0]).trim();
                        if (checkMissingLabel && phenoStr.toString().equals(missingLabel)) {
                            hasNa = true;
                            subjectWithNas.add(UID);
                        } else {
                            phenotype = new double[]{phenoStr.toDouble()};
                        }
                    }

                    // 其余列均作为协变量
                    int covTraitCol = 0;
                    // Covariates start at column 6, so a 9-column row gives three covariate
                    // values.
                    covarTraits = new double[inputSize - 6];

                    for (int i = 6; i < inputSize; i++) {
                        Bytes byteCode = input.get(i).trim();
                        if (checkMissingLabel && byteCode.toString().equals(missingLabel)) {
                            covarTraits[covTraitCol] = Double.NaN;
                            hasNa = true;
                            subjectWithNas.add(UID);
                        } else {
                            covarTraits[covTraitCol] = byteCode.toDouble();
                        }
                        covTraitCol++;
                    }
                }

                // Only complete rows are stored. effectiveNum counts them and missingNum counts
                // the excluded ones.
                if (!hasNa) {
                    individuals.add(UID)
                            .set("FID", FID)
                            .set("IID", IID)
                            .set("PID", PID)
                            .set("MID", MID)
                            .set("SEX", GENDER)
                            .set("phenotype", phenotype)
                            .set("covarTraits", covarTraits)
                            .set("hasGenotypes", hasGenotypes);

                    effectiveNum++;

                    // The per-trait value sets are sized from the first stored row's phenotype
                    // array. Each set then collects the distinct values of one trait across stored
                    // rows.
                    if (phenotypeValueSet == null) {
                        phenotypeValueSet = new IndexableSet[phenotype.length];
                        for (int i = 0; i < phenotypeValueSet.length; i++) {
                            phenotypeValueSet[i] = new LinkedSet<>();
                        }
                    }
                    for (int i = 0; i < phenotypeValueSet.length; i++) {
                        phenotypeValueSet[i].add(phenotype[i]);
                    }
                } else {
                    missingNum += 1;
                }
            }
            reader.close();

            // A trait whose only value is 1.0 has that value as its minimum, so every row becomes
            // 0 after recoding.
            if (phenotypeValueSet != null) {
                isBinaryPhenotypes = new boolean[phenotypeValueSet.length];
                for (int i = 0; i < isBinaryPhenotypes.length; i++) {
                    // A trait with at most two distinct values counts as binary. The smaller
                    // value (0 of 0/1, 1 of 1/2) becomes the control code 0 and the other the case
                    // code 1, whichever comes first in the file. Rows 0 to effectiveNum-1 are this
                    // file's rows only when the store was cleared first, as load does.
                    isBinaryPhenotypes[i] = phenotypeValueSet[i].size() <= 2;

                    if (isBinaryPhenotypes[i]) {
                        double control = Collections.min(phenotypeValueSet[i]);
                        for (int j = 0; j < effectiveNum; j++) {
                            double[] phenotypes = individuals.get(j, "phenotype");
                            // The phenotype array is modified and then written back to the same
                            // row.
                            phenotypes[i] = phenotypes[i] == control ? 0 : 1;
                            individuals.set(j, "phenotype", phenotypes);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing or recoding failure is rethrown as an IOException. The number in the
            // message is the count of rows stored so far, not a physical line number.
            String info = e.getMessage() + " when parsing at line " + effectiveNum + ": " + input.toString();
            throw new IOException(info, e);
        }

        // 打印日志
        SetupApplication.GlobalLogger.info("{} effective individuals are loaded and {} with missing values are excluded from {}",
                effectiveNum,
                missingNum,
                pedFile.getName());

        return true;
    }

    /**
     * Passes the other set's unique IDs to findIndicesIn along with this store's unique IDs, and
     * returns that result.
     */
    public static IntList alignIndexTo(Individuals other) {
        return other.getUIDs().findIndicesIn(individuals.getUIDs());
    }

    public static <V> V get(int index, String fieldName) {
        return individuals.get(index, fieldName);
    }

    public static int indexOfIndividual(String uniqueID) {
        return individuals.indexOf(uniqueID);
    }

    public static int size() {
        return individuals.getUIDs().size();
    }

    /**
     * Adds bare IDs with no field values set.
     */
    public static void appendUniqueIDs(IndexableSet<String> ids) {
        for (String id : ids) {
            individuals.add(id);
        }
    }

    public static IndexableSet<String> uniqueIDs() {
        return individuals.getUIDs();
    }

    public static Individuals getIndividuals() {
        return individuals;
    }

    @Override
    public Iterator<IRecord> iterator() {
        return null;
    }
}
