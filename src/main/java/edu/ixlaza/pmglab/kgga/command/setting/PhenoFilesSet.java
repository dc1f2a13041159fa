/*
 * Loads sample tables for training, testing and optional prediction into one PhenoFilesSet,
 * holding per-set subject IDs, phenotype values and covariate columns. Converter.convert reads the
 * options, then calls processSampleFile for the training, testing and, if requested, predicting
 * files in that order. Each call reads the header and resolves the phenotype and covariate column
 * positions into the shared index fields. It then feeds each row to addSampleData, which appends
 * to the lists chosen by its flag. Afterwards, phenotype lists containing a 2 are shifted down by
 * one, and covariate lists become arrays.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class PhenoFilesSet {
    public LiveFile predictingGtyFile;
    public boolean needPredict;
    public String phenotypeName;
    /**
     * Column of the phenotype, -1 until a header is read. Each processed file overwrites it, so
     * after loading it reflects the last file's header.
     */
    public int phenotypeNameIndex;
    public String[] covariableNames;
    /**
     * Column position of each covariate name, in the order of covariableNames; also rewritten for
     * every file.
     */
    public int[] covariableNameIndexes;
    public boolean compositeSubjectID;
    public String missingLabel;
    public IndexableSet<String> trainUIDs;
    public DoubleList trainPhenotypes;
    /**
     * Indexed [covariate][sample]: trainCovariables[0][3] is the first covariate of the fourth
     * training row.
     */
    public double[][] trainCovariables;
    public IndexableSet<String> testUIDs;
    public DoubleList testPhenotypes;
    public double[][] testCovariables;
    public IndexableSet<String> predictUIDs;
    public double[][] predictCovariables;

    /**
     * Only the UID sets and phenotype lists are created here. Covariate arrays, column indexes and
     * the predicting genotype file are filled in later by the converter.
     */
    public PhenoFilesSet(String phenotypeName, String[] covariableNames, boolean composite, String missingLabel) {
        this.trainUIDs = new LinkedSet<>();
        this.trainPhenotypes = new DoubleList();
        this.testUIDs = new LinkedSet<>();
        this.testPhenotypes = new DoubleList();
        this.predictUIDs = new LinkedSet<>();
        this.phenotypeNameIndex = -1;
        this.phenotypeName = phenotypeName;
        this.covariableNames = covariableNames;
        this.compositeSubjectID = composite;
        this.missingLabel = missingLabel;
    }

    /**
     * Arrays are compared by content through deepEquals. needPredict and the three covariate value
     * matrices are left out here and in hashCode, which keeps the two consistent.
     */
    public boolean equals(Object o) {
        if (this == o) {return true;} else if (o != null && getClass() == o.getClass()) {
            PhenoFilesSet that = (PhenoFilesSet)o;
            return this.phenotypeNameIndex == that.phenotypeNameIndex && this.compositeSubjectID == that.compositeSubjectID && Objects.equals(this.predictingGtyFile, that.predictingGtyFile) && Objects.equals(this.phenotypeName, that.phenotypeName) && Objects.deepEquals(this.covariableNames, that.covariableNames) && Objects.deepEquals(this.covariableNameIndexes, that.covariableNameIndexes) && Objects.equals(this.missingLabel, that.missingLabel) && Objects.equals(this.trainUIDs, that.trainUIDs) && Objects.equals(this.trainPhenotypes, that.trainPhenotypes) && Objects.equals(this.testUIDs, that.testUIDs) && Objects.equals(this.testPhenotypes, that.testPhenotypes) && Objects.equals(this.predictUIDs, that.predictUIDs);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.predictingGtyFile, this.phenotypeName, this.phenotypeNameIndex, Arrays.hashCode(this.covariableNames), Arrays.hashCode(this.covariableNameIndexes), this.compositeSubjectID, this.missingLabel, this.trainUIDs, this.trainPhenotypes, this.testUIDs, this.testPhenotypes, this.predictUIDs);
    }

    public static class Converter implements IDynamicConverter<PhenoFilesSet> {
        private static final int IID_COLUMN_INDEX = 1;

        public Converter() {}

        /**
         * Builds a fully loaded set. Training and testing files are always read; prediction inputs
         * are read only when the predictingSample value is non-empty.
         */
        public PhenoFilesSet convert(String name, Map<String, String> options) {
            String trainingSampleFile = options.get("trainingSample");
            String testingSampleFile = options.get("testingSample");
            String predictingSampleFile = options.get("predictingSample");
            String predictingGtyFile = options.get("predictingGtyFile");
            String phenotypeNameOption = options.get("pheno");
            String covariableNamesOption = options.get("covar");
            String compositeOption = options.get("composite").toUpperCase();
            String missingLabel = options.get("missing");
            String[] covariableNames = null;
            // Covariate names come comma-separated: "age,sex" gives two names. A null or blank
            // option leaves covariableNames null, and no covariate columns are read.
            if (covariableNamesOption != null && !covariableNamesOption.trim().isEmpty()) {covariableNames = covariableNamesOption.split(",");}


            boolean composite = compositeOption.toUpperCase().startsWith("Y");
            PhenoFilesSet phenoFilesSet = new PhenoFilesSet(phenotypeNameOption, covariableNames, composite, missingLabel);
            phenoFilesSet.needPredict = !predictingSampleFile.isEmpty();
            DoubleList[] trainCovariables = null;
            DoubleList[] testCovariables = null;
            DoubleList[] predictCovariables = null;
            // One DoubleList slot per covariate for each set; processSampleFile fills the slots
            // with fresh lists.
            if (covariableNames != null) {
                trainCovariables = new DoubleList[covariableNames.length];
                testCovariables = new DoubleList[covariableNames.length];
                if (phenoFilesSet.needPredict) {predictCovariables = new DoubleList[covariableNames.length];}
            }

            try {
                // Only the IOException from opening the file is caught here; read errors inside
                // processSampleFile are already wrapped there.
                LiveFile trainingSample = LiveFile.of(trainingSampleFile);
                processSampleFile(trainingSample, phenoFilesSet, "train", trainCovariables);
            } catch (IOException e) {
                throw new RuntimeException("Training-Sample-File is not found: " + trainingSampleFile);
            }

            try {
                LiveFile testingSample = LiveFile.of(testingSampleFile);
                processSampleFile(testingSample, phenoFilesSet, "test", testCovariables);
            } catch (IOException e) {
                throw new RuntimeException("Testing-Sample-File is not found: " + testingSampleFile);
            }

            if (phenoFilesSet.needPredict) {
                try {
                    LiveFile predictingSample = LiveFile.of(predictingSampleFile);
                    processSampleFile(predictingSample, phenoFilesSet, "predict", predictCovariables);
                } catch (IOException e) {
                    throw new RuntimeException("Predicting-Sample-File is not found: " + predictingSampleFile);
                }
            }

            if (phenoFilesSet.needPredict) {
                try {
                    LiveFile predictingGty = LiveFile.of(predictingGtyFile);
                    phenoFilesSet.predictingGtyFile = predictingGty;
                } catch (IOException e) {
                    throw new RuntimeException("Predicting-Gty-File is not found: " + predictingGtyFile);
                }
            }

            // Binary phenotypes coded 1/2 are shifted to 0/1. If any value truncates to 2, every
            // value drops by one, so [1, 2, 2] becomes [0, 1, 1]. Training and testing are checked
            // separately.
            if (Arrays.stream(phenoFilesSet.trainPhenotypes.toArray()).anyMatch((value) -> {
                return (int)value == 2;
            })) {
                for(int i = 0; i < phenoFilesSet.trainPhenotypes.size(); ++i) {
                    phenoFilesSet.trainPhenotypes.fastSet(i, phenoFilesSet.trainPhenotypes.fastGet(i) - 1.0F);
                }
            }

            if (Arrays.stream(phenoFilesSet.testPhenotypes.toArray()).anyMatch((value) -> {
                return (int)value == 2;
            })) {
                for(int i = 0; i < phenoFilesSet.testPhenotypes.size(); ++i) {
                    phenoFilesSet.testPhenotypes.fastSet(i, phenoFilesSet.testPhenotypes.fastGet(i) - 1.0F);
                }
            }

            // Each per-covariate list becomes one row of the matrix, with samples in file order.
            if (phenoFilesSet.covariableNames != null && trainCovariables != null) {
                phenoFilesSet.trainCovariables = Arrays.stream(trainCovariables).map(DoubleList::toArray).toArray((length) -> {
                    return new double[length][];
                });
                phenoFilesSet.testCovariables = Arrays.stream(testCovariables).map(DoubleList::toArray).toArray((length) -> {
                    return new double[length][];
                });
                if (phenoFilesSet.needPredict && predictCovariables != null) {
                    phenoFilesSet.predictCovariables = Arrays.stream(predictCovariables).map(DoubleList::toArray).toArray((length) -> {
                        return new double[length][];
                    });
                }
            }

            return phenoFilesSet;
        }

        /**
         * Reads one sample file into the set section named by flag. Column indexes come from this
         * file's first line, and every following non-blank line is passed to addSampleData.
         */
        private void processSampleFile(LiveFile sampleFile, PhenoFilesSet phenoFilesSet, String flag, DoubleList[] covariables) {
            try {
                ReaderStream fs = sampleFile.openAsText();
                Throwable primary = null;

                try {
                    Bytes header = fs.readline();
                    // A new OrderSeparator per file lets each file pick its own separator from its
                    // first line.
                    CustomSeparator separator = new CustomSeparator(new OrderSeparator());
                    List<Bytes> cells = separator.accept(header);
                    // Without a phenotype name, the sixth column (index 5) is taken as the
                    // phenotype.
                    if (phenoFilesSet.phenotypeName != null && !phenoFilesSet.phenotypeName.trim().isEmpty()) {phenoFilesSet.phenotypeNameIndex = PhenoFilesSet.findColumnIndex(cells, phenoFilesSet.phenotypeName, sampleFile);} else {phenoFilesSet.phenotypeNameIndex = 5;}

                    if (phenoFilesSet.covariableNames != null) {
                        phenoFilesSet.covariableNameIndexes = new int[phenoFilesSet.covariableNames.length];

                        for(int i = 0; i < phenoFilesSet.covariableNames.length; ++i) {
                            // findColumnIndex throws ParameterException if a covariate name is
                            // absent from this file's header.
                            phenoFilesSet.covariableNameIndexes[i] = PhenoFilesSet.findColumnIndex(cells, phenoFilesSet.covariableNames[i], sampleFile);
                        }
                    }

                    // Fresh lists replace any earlier slot contents, so the array passed in
                    // collects only this file's rows.
                    if (phenoFilesSet.covariableNames != null) {
                        for(int i = 0; i < phenoFilesSet.covariableNameIndexes.length; ++i) {
                            covariables[i] = new DoubleList();
                        }
                    }

                    // a header row starting with FID is skipped; otherwise the first line is data
                    if (!cells.get(0).toString().equalsIgnoreCase("FID")) {this.addSampleData(cells, phenoFilesSet, flag, covariables);}

                    while(true) {
                        Bytes line = fs.readline();
                        // Reading stops at end of file or at the first blank line, so lines after
                        // a blank line are never read.
                        if (line == null || line.trim().length() == 0) {
                            return;
                        }
                        List<Bytes> row = separator.accept(line);
                        this.addSampleData(row, phenoFilesSet, flag, covariables);
                    }
                } catch (Throwable e) {
                    primary = e;
                    throw e;
                } finally {
                    if (fs != null) {
                        if (primary != null) {
                            try {
                                fs.close();
                            } catch (Throwable closeError) {
                                primary.addSuppressed(closeError);
                            }
                        } else {
                            fs.close();
                        }
                    }

                }
            } catch (IOException e) {
                // Read or close errors become unchecked, matching the converter's signature.
                throw new RuntimeException(e);
            }
        }

        private void addSampleData(List<Bytes> row, PhenoFilesSet phenoFilesSet, String flag, DoubleList[] covariables) {
            switch (flag) {
                case "train":
                    phenoFilesSet.trainUIDs.add(row.fastGet(1).toString());
                    phenoFilesSet.trainPhenotypes.add(row.fastGet(phenoFilesSet.phenotypeNameIndex).toDouble());
                    if (phenoFilesSet.covariableNames != null) {
                        for(int i = 0; i < phenoFilesSet.covariableNameIndexes.length; ++i) {
                            covariables[i].add(row.fastGet(phenoFilesSet.covariableNameIndexes[i]).toDouble());
                        }
                    }
                    break;
                case "test":
                    phenoFilesSet.testUIDs.add(row.fastGet(1).toString());
                    phenoFilesSet.testPhenotypes.add(row.fastGet(phenoFilesSet.phenotypeNameIndex).toDouble());
                    if (phenoFilesSet.covariableNames != null) {
                        for(int i = 0; i < phenoFilesSet.covariableNameIndexes.length; ++i) {
                            covariables[i].add(row.fastGet(phenoFilesSet.covariableNameIndexes[i]).toDouble());
                        }
                    }
                    break;
                case "predict":
                    phenoFilesSet.predictUIDs.add(row.fastGet(1).toString());
                    if (phenoFilesSet.covariableNames != null) {
                        for(int i = 0; i < phenoFilesSet.covariableNameIndexes.length; ++i) {
                            covariables[i].add(row.fastGet(phenoFilesSet.covariableNameIndexes[i]).toDouble());
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown flag: " + flag);
            }
        }
    }

    /**
     * Returns the first cell whose whole text equals the name, compared case-sensitively: in the
     * header FID IID PHENO, PHENO gives 2. No match raises ParameterException naming the column
     * and the file.
     */
    private static int findColumnIndex(List<Bytes> cells, String columnName, LiveFile file) {
        for(int i = 0; i < cells.size(); ++i) {
            if (cells.fastGet(i).toString().equals(columnName)) {return i;}
        }

        throw new ParameterException("Column \"" + columnName + "\" does not exist in " + file + "!");
    }
}
