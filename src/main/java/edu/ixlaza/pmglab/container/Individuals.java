package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.MapRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Individuals addressed by unique ID, in the order they were added, each with a record of field
 * values. Every individual has the pedigree fields FID, IID, PID, MID and SEX; other fields are
 * declared with addField, and a field never set reads as null.
 */
public class Individuals {
    /**
     * uids and records are parallel: position i in uids names the record at position i in records,
     * so both must always grow and shrink together.
     */
    final FieldGroupMetas fields = new FieldGroupMetas();
    final IndexableSet<String> uids = new LinkedSet<>();
    final List<IRecord> records = new List<>();

    public Individuals() {
        this.fields.addField("FID", FieldType.string)
                .addField("IID", FieldType.string)
                .addField("PID", FieldType.string)
                .addField("MID", FieldType.string)
                .addField("SEX", FieldType.int32);
    }

    /**
     * Declares a field; declaring one that exists again changes nothing. Records made earlier also
     * accept the new field.
     */
    public Individuals addField(String name, FieldType type) {
        this.fields.addField(name, type);
        return this;
    }

    /**
     * Adds an individual, or finds it if its ID is already present.
     *
     * @return the record of the individual, on which field values are set
     */
    public IRecord add(String uid) {
        // An ID already present returns its existing record, so a duplicate never creates a second
        // entry and never changes the order.
        int index = this.uids.indexOf(uid);
        if (index != -1) {
            return this.records.get(index);
        }

        this.uids.add(uid);
        // Every record is built on the one shared FieldGroupMetas, which is how fields added later
        // reach records made earlier.
        IRecord record = new MapRecord(this.fields);
        this.records.add(record);
        return record;
    }

    /**
     * @return the value of the field for the index-th individual
     */
    public <V> V get(int index, String field) {
        return this.records.get(index).get(field);
    }

    public void set(int index, String field, Object value) {
        this.records.get(index).set(field, value);
    }

    /**
     * @return the position of the individual, or -1 if absent
     */
    public int indexOf(String uid) {
        return this.uids.indexOf(uid);
    }

    /**
     * @return a read-only view of the unique IDs, in the order the individuals were added
     */
    public IndexableSet<String> getUIDs() {
        return this.uids.asUnmodifiable();
    }

    public boolean isEmpty() {
        return this.uids.isEmpty();
    }

    /**
     * Removes every individual; the declared fields stay.
     */
    public void clear() {
        // Both lists are cleared together to keep positions aligned, and fields is left as it is.
        this.uids.clear();
        this.records.clear();
    }

    /**
     * Writes a PLINK 1 sample file: FID, IID, father, mother, sex and the first phenotype, one
     * individual per line.
     */
    public void export2PlinkFamFile(File file) throws IOException {
        export(file, null);
    }

    /**
     * Writes a PLINK 2 sample file: the same columns as {@link #export2PlinkFamFile(File)} under
     * the header "#FID IID PAT MAT SEX PHENO1".
     */
    public void export2PlinkSamFile(File file) throws IOException {
        export(file, "#FID\tIID\tPAT\tMAT\tSEX\tPHENO1");
    }

    private void export(File file, String header) throws IOException {
        // A trait is binary when all its values are 0 (control) and 1 (case), the codes a
        // pedigree loader gives two-valued traits; PLINK writes those as 1 and 2.
        boolean binary = true;
        // The coding is decided once for the whole file, so every record is scanned before any
        // line is written. Missing values (NaN) are skipped. With no phenotype at all the flag
        // stays true, but every line gets -9.
        for (IRecord record : this.records) {
            double value = firstPhenotype(record);
            if (!Double.isNaN(value) && value != 0 && value != 1) {
                binary = false;
                break;
            }
        }

        // Files.newBufferedWriter with no options creates the file or truncates an existing one.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (header != null) {
                writer.write(header);
                writer.newLine();
            }

            for (int i = 0; i < this.records.size(); i++) {
                IRecord record = this.records.get(i);
                double value = firstPhenotype(record);
                String phenotype;
                if (Double.isNaN(value)) {
                    phenotype = "-9";
                } else if (binary) {
                    // For example, a binary 0 is written as "1" and a binary 1 as "2".
                    phenotype = value == 1 ? "2" : "1";
                } else {
                    // String.valueOf keeps the decimal point, so a quantitative 2 is written as
                    // "2.0" and 1.5 as "1.5".
                    phenotype = String.valueOf(value);
                }

                // A missing sex is written as 0, the PLINK code for unknown.
                Object sex = record.get("SEX");
                // An individual known by its ID alone (no pedigree file) is its own family.
                String uid = this.uids.valueOf(i);
                // FID and IID fall back to the uid, while father and mother fall back to "0".
                writer.write(text(record.get("FID"), uid) + "\t" + text(record.get("IID"), uid) + "\t"
                        + text(record.get("PID")) + "\t" + text(record.get("MID")) + "\t"
                        + (sex == null ? "0" : sex.toString()) + "\t" + phenotype);
                writer.newLine();
            }
        }
    }

    private static String text(Object value) {
        return text(value, "0");
    }

    private static String text(Object value, String missing) {
        return value == null ? missing : value.toString();
    }

    /**
     * Only the first element of a double[] stored under "phenotype" is used. A missing key,
     * another type or an empty array gives NaN, which export writes as -9.
     */
    private static double firstPhenotype(IRecord record) {
        if (!record.containsKey("phenotype")) {
            return Double.NaN;
        }
        Object phenotype = record.get("phenotype");
        if (phenotype instanceof double[] && ((double[]) phenotype).length > 0) {
            return ((double[]) phenotype)[0];
        }
        return Double.NaN;
    }
}
