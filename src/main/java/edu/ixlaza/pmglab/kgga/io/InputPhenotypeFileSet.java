/*
 * Reads a ped file once at construction, finding named phenotype and covariate columns in a header
 * line that starts with FID and collecting each subject's ID in file order. Only the first two
 * columns of each data line are read here; the resolved column indexes and options are kept in
 * public fields. The nested Converter builds an instance from the --ped-file option map. hashCode
 * combines the file, the resolved indexes and the options, but not the IDs read.
 */
package edu.ixlaza.pmglab.kgga.io;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;
import edu.ixlaza.pmglab.kgga.command.setting.OrderSeparator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * The ped file given by --ped-file: columns FID IID PID MID SEX, then phenotypes and covariates.
 * Named phenotype and covariate columns are found in the header line; without names, column 5 is
 * the phenotype and columns 6 onward are covariates (see GlobalPedIndividuals).
 */
public class InputPhenotypeFileSet {
    public final LiveFile file;
    /**
     * indexes of the phenotype columns; null means the default column 5
     */
    public int[] phenotypeNameIndex;
    /**
     * names of the covariate columns; null when no covariate was named
     */
    public String[] covariableNames;
    /**
     * Indexes of the covariate columns, in the order of covariableNames; null when no covariate
     * was named.
     */
    public int[] covariableNameIndexes;
    public boolean compositeSubjectID;
    /**
     * Null when the converter gets an absent or empty missing option; the path-only constructor
     * uses -9.
     */
    public String missingLabel;
    /**
     * subject IDs listed in the file (FID_IID when composite), in file order
     */
    public IndexableSet<String> trainUIDs;

    /**
     * A ped file in the standard layout, with single subject IDs and -9 as missing label.
     */
    public InputPhenotypeFileSet(String path) throws IOException {
        this(LiveFile.of(path), null, null, false, "-9");
    }

    public InputPhenotypeFileSet(LiveFile file, String[] phenotypeNames, String[] covariableNames, boolean composite, String missingLabel) throws IOException {
        this.file = file;
        this.covariableNames = covariableNames;
        this.compositeSubjectID = composite;
        this.missingLabel = missingLabel;
        this.trainUIDs = new LinkedSet<>();

        // The file is read as text line by line and closed on return or on any exception.
        try (ReaderStream stream = file.openAsText()) {
            CustomSeparator separator = new CustomSeparator(new OrderSeparator());
            Bytes line = stream.readline();
            if (line == null) {
                throw new ParameterException("Empty ped file: " + file);
            }

            List<Bytes> cells = separator.accept(line);
            // A header is recognised only by FID in the first cell, ignoring case; any other first
            // line is taken as a subject.
            boolean hasHeader = cells.fastGet(0).trim().toString().equalsIgnoreCase("FID");
            if (phenotypeNames != null) {
                // Naming a phenotype or covariate column requires a header line; findColumnIndexes
                // throws otherwise.
                this.phenotypeNameIndex = findColumnIndexes(cells, phenotypeNames, hasHeader);
            }
            if (covariableNames != null) {
                this.covariableNameIndexes = findColumnIndexes(cells, covariableNames, hasHeader);
            }

            if (!hasHeader) {
                addSubject(cells);
            }
            while ((line = stream.readline()) != null) {
                // Blank lines are skipped. Lines with a single cell are dropped later in
                // addSubject.
                if (line.trim().length() == 0) {
                    continue;
                }
                addSubject(separator.accept(line));
            }
        }
    }

    private void addSubject(List<Bytes> cells) {
        if (cells.size() < 2) {
            return;
        }

        String fid = cells.fastGet(0).trim().toString();
        String iid = cells.fastGet(1).trim().toString();
        // Composite IDs join FID and IID with an underscore, so FID F1 and IID I1 give F1_I1.
        this.trainUIDs.add(this.compositeSubjectID ? fid + "_" + iid : iid);
    }

    private int[] findColumnIndexes(List<Bytes> header, String[] names, boolean hasHeader) {
        if (!hasHeader) {
            throw new ParameterException("Columns " + Arrays.toString(names) + " are named, but " + file + " has no header line starting with FID");
        }

        int[] indexes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            indexes[i] = -1;
            for (int j = 0; j < header.size(); j++) {
                // Each header cell is trimmed and compared exactly, case included; the first
                // matching column wins.
                if (header.fastGet(j).trim().toString().equals(names[i])) {
                    indexes[i] = j;
                    break;
                }
            }

            // One unknown name stops parsing with a ParameterException, and no partial index array
            // is kept.
            if (indexes[i] < 0) {
                throw new ParameterException("Column \"" + names[i] + "\" does not exist in " + file + "!");
            }
        }
        return indexes;
    }

    public LiveFile getFile() {
        return file;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives 0 for a null array, so unset index arrays still hash consistently.
        return Objects.hash(file, Arrays.hashCode(phenotypeNameIndex), Arrays.hashCode(covariableNameIndexes), compositeSubjectID, missingLabel);
    }

    @Override
    public String toString() {
        return file.getPath();
    }

    /**
     * Reads --ped-file &lt;file&gt; [pheno=name1,name2] [covar=name1,name2] [composite=y/n] [missing=label].
     */
    public static class Converter implements IDynamicConverter<InputPhenotypeFileSet> {
        @Override
        public InputPhenotypeFileSet convert(String name, Map<String, String> options) {
            String path = options.get("file");
            String[] phenotypeNames = split(options.get("pheno"));
            String[] covariableNames = split(options.get("covar"));
            String composite = options.get("composite");
            String missing = options.get("missing");

            try {
                // Composite is true for any value starting with Y or y, such as yes; anything
                // else, or no value, gives false.
                return new InputPhenotypeFileSet(LiveFile.of(path), phenotypeNames, covariableNames,
                        composite != null && composite.toUpperCase().startsWith("Y"),
                        missing == null || missing.isEmpty() ? null : missing);
            } catch (IOException e) {
                // An IOException becomes a ParameterException that names the option and the path.
                throw new ParameterException("Invalid parameter \"" + name + "\": cannot read the ped file " + path);
            }
        }

        private static String[] split(String value) {
            // Names are split on commas without trimming each one, so "a, b" gives "a" and " b",
            // and " b" will not match a header cell.
            return value == null || value.trim().isEmpty() ? null : value.trim().split(",");
        }
    }
}
