/*
 * Adapts a GTB file, read through a CCFReader, to the row-oriented ReaderAdaptor interface. The
 * constructor builds the header once. It maps each field group name (null for the top-level group)
 * to its ordered field names and counts the columns. read then fills one Object array per record,
 * walking groups and names in that same order. Reading is sequential when no CCFFilter is given;
 * otherwise each row is found by seeking to the pointer the filter returns. Raw values of 200
 * bytes or more are replaced by a placeholder, and the GT column is shown as allele-count
 * statistics instead of raw genotypes.
 */
package edu.ixlaza.pmglab.gtb.viewer;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.filter.CCFFilter;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.viewer.ReaderAdaptor;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GTBViewerReader implements ReaderAdaptor {
    final CCFReader reader;
    final CCFFilter filter;
    /**
     * Insertion-ordered, so header order, and with it the column order in read, follows the order
     * in which the reader returns the field groups.
     */
    final Map<String, IndexableSet<String>> fields = new LinkedHashMap<>();
    final GTBReaderOption option;
    /**
     * Total number of header columns across all groups. It sets the length of each row array, so
     * it must match the number of names read walks over.
     */
    final int numOfFields;

    public GTBViewerReader(String input) throws IOException {
        this(input, null);
    }

    public GTBViewerReader(LiveFile input) throws IOException {
        this(input, null);
    }

    public GTBViewerReader(GTBManager input) throws IOException {
        this(input, null);
    }

    public GTBViewerReader(GTBReaderOption input) throws IOException {
        this(input, null);
    }

    public GTBViewerReader(String input, CCFFilter filter) throws IOException {
        this(new GTBManager(input), filter);
    }

    public GTBViewerReader(LiveFile input, CCFFilter filter) throws IOException {
        this(new GTBManager(input), filter);
    }

    public GTBViewerReader(GTBManager input, CCFFilter filter) throws IOException {
        this(new GTBReaderOption(input, true, true), filter);
    }

    public GTBViewerReader(GTBReaderOption option, CCFFilter filter) throws IOException {
        this.option = option;
        this.reader = new CCFReader(option);
        this.filter = filter;
        // An AtomicInteger because the count is updated inside the anonymous LinkedSet
        // initializer, where a plain local int could not be assigned.
        AtomicInteger count = new AtomicInteger(0);

        for (FieldGroupMeta group : this.reader.getAllFieldGroups()) {
            // Double-brace initialization: the anonymous LinkedSet subclass fills itself from the
            // group's fields in its instance initializer.
            this.fields.put(group.groupName(), new LinkedSet<String>() {{
                // The null-named group is the one whose CHROM, POS, ALLELE and GT fields read
                // handles specially.
                if (group.groupName() == null) {
                    if (option.loadGenotype()) {
                        for (FieldMeta field : group) {
                            // Counted only when add reports a new name, so a simple name that
                            // appears twice in the group yields one column, not two.
                            if (add(field.simpleName())) {
                                count.addAndGet(1);
                                add(field.simpleName());
                            }
                        }
                    } else {
                        for (FieldMeta field : group) {
                            // When genotypes are not loaded, GT is left out of the header, so read
                            // never reaches its GT branch.
                            if (!field.simpleName().equals("GT")) {
                                count.addAndGet(1);
                                add(field.simpleName());
                            }
                        }
                    }
                } else {
                    for (FieldMeta field : group) {
                        count.addAndGet(1);
                        add(field.simpleName());
                    }
                }
            }});

        }
        // Example: a top-level group of CHROM, POS, ALLELE and GT plus one named group of two
        // fields gives 6.
        this.numOfFields = count.get();
    }

    @Override
    public Map<String, IndexableSet<String>> getHeader() {
        // Read-only view over the same sets that read iterates, so callers see the exact column
        // order of each row.
        return Collections.unmodifiableMap(this.fields);
    }

    @Override
    public Object[] read() throws IOException {
        // The reader's own record object is reused for every call rather than allocated per row.
        BoxRecord record = this.reader.getRecord();
        int index = 0;
        if (this.filter == null) { // 顺序读取
            // When the reader has no further record, this branch is skipped and the method returns
            // null.
            if (this.reader.read(record)) {
                Object[] objects = new Object[this.numOfFields];
                // Groups and names are visited in header order so that index lines up with
                // getHeader, e.g. CHROM, POS, ALLELE and GT fill objects[0] to objects[3].
                for (String group : this.fields.keySet()) {
                    if (group == null) {
                        for (String simple : this.fields.get(null)) {
                            if (simple.equals("CHROM")) {
                                objects[index++] = record.get(null, "CHROM");
                            } else if (simple.equals("POS")) {
                                objects[index++] = record.get(null, "POS");
                            } else if (simple.equals("ALLELE")) {
                                // The allele set is joined with commas, e.g. alleles A and T
                                // become "A,T".
                                objects[index++] = List.wrap((IndexableSet<Bytes>) record.get(null, "ALLELE")).toString(",");
                            } else if (simple.equals("GT")) {
                                Bytes GT = ((Bytes) record.get(null, "GT"));

                                // GT is not shown raw: it is decoded and summarised by a counter
                                // into a string of the form AC=..;AN=..;AF=..;GT_COUNT={...}.
                                ICounter counter = IGenotypes.load(GT).counter();
                                // The summary is assembled in the ByteStream from
                                // getThreadInstance and taken out as a String before it is stored
                                // in the row.
                                ByteStream container = ByteStream.getThreadInstance();

                                container.writeChar("AC");
                                container.write('=');
                                container.writeChar(counter.getAC());
                                container.write(';');

                                container.writeChar("AN");
                                container.write('=');
                                container.writeChar(counter.getAN());
                                container.write(';');

                                container.writeChar("AF");
                                container.write('=');
                                container.writeChar(counter.getAF());
                                container.write(';');

                                container.writeChar("GT_COUNT");
                                container.write('=');
                                container.write('{');
                                container.writeChar(counter.toString());
                                container.write('}');

                                objects[index++] = container.getString(container.length());
                            } else {
                                Bytes data = record.getBox(null, simple).toBytes();
                                // Values of 200 bytes or more become the placeholder text; a
                                // 199-byte value is still converted and shown.
                                if (data.length() >= 200) {
                                    objects[index++] = "<not loaded>";
                                } else {
                                    objects[index++] = data.toString();
                                }
                            }
                        }
                    } else {
                        // Named groups have no special columns: every field is shown raw, under
                        // the same 200-byte limit.
                        for (String simple : this.fields.get(group)) {
                            Bytes data = record.getBox(group, simple).toBytes();
                            if (data.length() >= 200) {
                                objects[index++] = "<not loaded>";
                            } else {
                                objects[index++] = data.toString();
                            }
                        }
                    }
                }
                return objects;
            }
        } else { // 按过滤器定位读取
            long pointer;
            // A pointer of -1 means the filter has no further match, and the method then falls
            // through to return null.
            if ((pointer = this.filter.filter()) != -1) {
                // Seeking first makes the record come from the filtered position rather than from
                // wherever the reader last stopped.
                this.reader.seek(pointer);
                this.reader.read(record);
                // From here on, the row is built exactly as in the sequential branch.
                Object[] objects = new Object[this.numOfFields];
                for (String group : this.fields.keySet()) {
                    if (group == null) {
                        for (String simple : this.fields.get(null)) {
                            if (simple.equals("CHROM")) {
                                objects[index++] = record.get(null, "CHROM");
                            } else if (simple.equals("POS")) {
                                objects[index++] = record.get(null, "POS");
                            } else if (simple.equals("ALLELE")) {
                                objects[index++] = List.wrap((IndexableSet<Bytes>) record.get(null, "ALLELE")).toString(",");
                            } else if (simple.equals("GT")) {
                                Bytes GT = ((Bytes) record.get(null, "GT"));

                                ICounter counter = IGenotypes.load(GT).counter();
                                ByteStream container = ByteStream.getThreadInstance();

                                container.writeChar("AC");
                                container.write('=');
                                container.writeChar(counter.getAC());
                                container.write(';');

                                container.writeChar("AN");
                                container.write('=');
                                container.writeChar(counter.getAN());
                                container.write(';');

                                container.writeChar("AF");
                                container.write('=');
                                container.writeChar(counter.getAF());
                                container.write(';');

                                container.writeChar("GT_COUNT");
                                container.write('=');
                                container.write('{');
                                container.writeChar(counter.toString());
                                container.write('}');

                                objects[index++] = container.getString(container.length());
                            } else {
                                Bytes data = record.getBox(null, simple).toBytes();
                                if (data.length() >= 200) {
                                    objects[index++] = "<not loaded>";
                                } else {
                                    objects[index++] = data.toString();
                                }
                            }
                        }
                    } else {
                        for (String simple : this.fields.get(group)) {
                            Bytes data = record.getBox(group, simple).toBytes();
                            if (data.length() >= 200) {
                                objects[index++] = "<not loaded>";
                            } else {
                                objects[index++] = data.toString();
                            }
                        }
                    }
                }
                return objects;
            }
        }
        // null marks the end of data for the caller in both modes.
        return null;
    }

    @Override
    public long numOfRecords() {
        return this.reader.numOfRecords();
    }

    @Override
    public void seek(long pointer) throws IOException {
        // Moves only the underlying reader; in filter mode every read seeks to the filter's
        // pointer, so this position matters mainly for sequential reading.
        this.reader.seek(pointer);
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
        // The filter is optional, so it is closed only when one was supplied.
        if (this.filter != null) {
            this.filter.close();
        }
    }

    @Override
    public LongInterval available() {
        return this.reader.available();
    }

    @Override
    public long tell() {
        return this.reader.tell();
    }

    @Override
    public CCFTable getTable() {
        return this.reader.getTable();
    }

    @Override
    public String toString() {
        return this.option.getGTBManager().toString();
    }
}
