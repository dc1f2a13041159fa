/*
 * Entry point for reading PLINK binary filesets: load() picks the BED or PGEN subclass from the
 * type, and the static getIndividuals() reads only the sample list from the .fam or .psam file
 * next to the given path prefix. Both branches reject invalid or placeholder (0 or .) sample IDs
 * and duplicates, and return an unmodifiable set in file order. Subclasses supply readers, the
 * sample table, counts, the index manager and metadata through the abstract accessors.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.exception.InvalidIndividualException;
import edu.ixlaza.pmglab.gtb.exception.InvalidPLINKFileException;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFHeader;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.io.text.reader.Separator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;

import java.io.IOException;

public abstract class PLINKFile {
    /**
     * Fileset path without extension; the static getIndividuals appends .fam or .psam to such a
     * prefix.
     */
    final String path;
    final PLINKType type;

    PLINKFile(String path, PLINKType type) {
        this.path = path;
        this.type = type;
    }

    /**
     * Any other type, including null, falls through to the exception.
     */
    public static PLINKFile load(String path, PLINKType type) throws IOException {
        if (type == PLINKType.BED) {
            return new BEDFile(path);
        } else if (type == PLINKType.PGEN) {
            return new PGENFile(path);
        } else {
            throw new InvalidPLINKFileException("Unknown plink binary genotype format: " + type);
        }
    }

    public static IndexableSet<String> getIndividuals(String path, PLINKType type) throws IOException {
        // 0   Family ID
        // 1   Individual ID
        // 2   Paternal ID
        // 3   Maternal ID
        // 4   Sex
        // 5   Phenotype
        if (type == PLINKType.BED) {
            try (TextReader famReader = TextReader.setInput(LiveFile.of(path + ".fam"))
                    .setMetadataParser(IMetadataParser.NO_METADATA)
                    .setHeaderParser(IHeaderParser.assign(false, true, "FID", "IID", "PAT", "MAT", "SEX", "PHENOTYPE"))
                    .setSeparator(Separator.BLANK)
                    .instance()) {

                // LinkedSet keeps file order, so the i-th sample matches the i-th .fam line.
                IndexableSet<String> UIDs = new LinkedSet<>();
                TextRecord record = famReader.getRecord();
                while (famReader.read(record)) {
                    // FID counts as absent when the column is empty or exactly 0 or a dot.
                    String FID = record.get("FID").length() == 0 || record.get("FID").valueEquals((byte) '0') || record.get("FID").valueEquals((byte) '.') ? null : record.get("FID").toString();
                    String IID = record.get("IID").toString();

                    if (!VCFHeader.isValidIndividual(IID) || IID.equals("0") || IID.equals(".")) {
                        throw new InvalidIndividualException("Invalid PLINK-FAM individual: " + IID);
                    }

                    String UID;
                    // Example: FID fam1 with IID s1 gives fam1_s1; FID 0 or FID s1 with IID s1
                    // both give s1.
                    if (FID == null || IID.equals(FID)) {
                        UID = IID;
                    } else {
                        UID = FID + "_" + IID;
                    }

                    // Duplicates are checked on the combined ID, so one IID under two different
                    // FIDs is accepted.
                    if (UIDs.contains(UID)) {
                        throw new InvalidPLINKFileException("Duplicated individual: " + UID);
                    }

                    UIDs.add(UID);
                }

                return UIDs.asUnmodifiable();
            }
        } else if (type == PLINKType.PGEN) {
            // In a .psam, lines starting with ## are metadata and a line starting with a single #
            // is the header.
            try (TextReader reader = TextReader.setInput(LiveFile.of(path + ".psam"))
                    .setMetadataParser(IMetadataParser.BEGIN_WITH_2_NUMBER_SIGN)
                    .setHeaderParser((data, separator, header) -> {
                        // A # header line is parsed as a name list and must name IID.
                        if (data.startsWith((byte) '#')) {
                            IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN.parse(data, separator, header);

                            if (!header.contains("IID")) {
                                throw new InvalidPLINKFileException("*.psam file requires IID field at least. Refer to https://www.cog-genomics.org/plink/2.0/formats#psam");
                            }

                            return true;
                        } else {
                            // Without a header, column names follow from the first line's column
                            // count; seven or more columns add PHENO1, PHENO2 and so on after SEX,
                            // e.g. 7 columns give FID IID PAT MAT SEX PHENO1 PHENO2.
                            List<Bytes> nameSet = separator.accept(data);

                            if (nameSet.size() == 0) {
                                throw new InvalidPLINKFileException("This *.psam file missing individual ID field (i.e., IID)");
                            } else if (nameSet.size() == 1) {
                                header.add("IID");
                            } else if (nameSet.size() == 2) {
                                header.add("IID");
                                header.add("SEX");
                            } else if (nameSet.size() == 3) {
                                header.add("FID");
                                header.add("IID");
                                header.add("SEX");
                            } else if (nameSet.size() == 4) {
                                header.add("FID");
                                header.add("IID");
                                header.add("SEX");
                                header.add("PHENOTYPE");
                            } else if (nameSet.size() == 5) {
                                header.add("FID");
                                header.add("IID");
                                header.add("PAT");
                                header.add("MAT");
                                header.add("SEX");
                            } else if (nameSet.size() == 6) {
                                header.add("FID");
                                header.add("IID");
                                header.add("PAT");
                                header.add("MAT");
                                header.add("SEX");
                                header.add("PHENOTYPE");
                            } else {
                                header.add("FID");
                                header.add("IID");
                                header.add("PAT");
                                header.add("MAT");
                                header.add("SEX");

                                for (int i = 5; i < nameSet.size(); i++) {
                                    String field = "PHENO" + (i - 4);

                                    header.add(field);
                                }
                            }

                            // Returns false in this branch, where the line held sample values
                            // rather than names, versus true for a # header line.
                            return false;

                        }
                    })
                    .setSeparator(Separator.BLANK)
                    .instance()) {

                IndexableSet<String> UIDs = new LinkedSet<>();
                TextRecord record = reader.getRecord();
                while (reader.read(record)) {
                    // Unlike the .fam branch, only IID forms the sample ID, even when an FID
                    // column is present.
                    String IID = record.get("IID").toString();

                    if (!VCFHeader.isValidIndividual(IID) || IID.equals("0") || IID.equals(".")) {
                        throw new InvalidIndividualException("Invalid PLINK-PSAM individual: " + IID);
                    }

                    if (UIDs.contains(IID)) {
                        throw new InvalidPLINKFileException("Duplicated individual: " + IID);
                    }

                    UIDs.add(IID);
                }

                return UIDs.asUnmodifiable();
            }
        } else {
            throw new InvalidPLINKFileException("Unknown plink binary genotype format: " + type);
        }
    }

    public final String getFile() {
        return path;
    }

    public final PLINKType getType() {
        return type;
    }

    /**
     * Shorthand for a reader that also loads genotypes.
     */
    public final PLINKReader instance() throws IOException {
        return instance(true);
    }

    public abstract PLINKReader instance(boolean loadGenotype) throws IOException;

    public abstract IndexableSet<String> getIndividuals();

    public abstract LiteTable getIndividualInfo();

    public abstract int numOfIndividuals();

    public abstract long numOfVariants();

    public abstract GTBManager getIndexer();

    public abstract ICCFMeta getMeta();

    public abstract IFieldCollection getAllFields();
}
