/*
 * Reads a tab-separated MAF mutation table, one row per tumor sample and mutation, and turns each
 * kept row into a Variant that carries genotype data for one sample only. The constructors read
 * the header and metadata once. Columns listed in FIELDS are used to build the variant, and every
 * other column becomes a bytecode field. getReaders first calls getIndividuals, which scans the
 * whole file to list the sample UUIDs. It then splits the file into parts, and each part yields
 * variants after the sample selection, liftover and filters are applied.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.exception.InvalidIndividualException;
import edu.ixlaza.pmglab.gtb.exception.InvalidMAFException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.SparseGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFHeader;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.io.text.reader.Separator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;

import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class MAFInputOption implements InputOption<Variant, LiveFile, FieldMeta> {
    /**
     * Columns turned into coordinates, alleles and sample identity; any other header column is
     * kept as a per-variant property instead.
     */
    private static final Set<String> FIELDS = List.wrap("Tumor_Sample_UUID",
            "Chromosome",
            "Start_Position",
            "End_Position",
            "Reference_Allele",
            "Tumor_Seq_Allele1",
            "Tumor_Seq_Allele2",
            "Tumor_Allele1",
            "Tumor_Allele2").toUnmodifiableSet();

    /**
     * Shared builder: each instance() call opens a fresh reader positioned at the start, so the
     * header can be re-read and the file scanned several times.
     */
    final TextReader.Builder reader;
    final IFieldCollection fields;
    final ICCFMeta meta;
    final List<IFilter<Variant>> filters = new List<>();
    /**
     * Null means every sample is loaded; otherwise only rows whose Tumor_Sample_UUID is in this
     * set are kept.
     */
    Set<String> individualSelection;
    /**
     * Filled lazily by getIndividuals and then cached; its size sets the width of every genotype
     * row, and its order sets each sample's column.
     */
    IndexableSet<String> individuals;
    /**
     * Null means coordinates are used as read, with no conversion.
     */
    LiftOver liftOver = null;

    public MAFInputOption(String input) throws IOException {
        this.reader = TextReader.setInput(input)
                .setSeparator(Separator.TAB)
                .setHeaderParser(IHeaderParser.FIRST_LINE)
                .setMetadataParser(IMetadataParser.BEGIN_WITH_1_NUMBER_SIGN);

        // Opened only to read the header and metadata, and closed before the constructor returns;
        // records are read later by getReaders.
        try (TextReader reader = this.reader.instance()) {
            FieldGroupMetas fields = new FieldGroupMetas();

            for (String field : reader.getHeader()) {
                // Only columns outside FIELDS are declared, so the field collection matches the
                // properties that read() sets on each variant.
                if (!FIELDS.contains(field)) {
                    fields.addField(field, FieldType.bytecode);
                }
            }

            this.fields = fields.asUnmodifiable();
            this.meta = reader.getMeta();
        }
    }

    public MAFInputOption(File input) throws IOException {
        this.reader = TextReader.setInput(input)
                .setSeparator(Separator.TAB)
                .setHeaderParser(IHeaderParser.FIRST_LINE)
                .setMetadataParser(IMetadataParser.BEGIN_WITH_1_NUMBER_SIGN);

        try (TextReader reader = this.reader.instance()) {
            FieldGroupMetas fields = new FieldGroupMetas();

            for (String field : reader.getHeader()) {
                if (!FIELDS.contains(field)) {
                    fields.addField(field, FieldType.bytecode);
                }
            }

            this.fields = fields.asUnmodifiable();
            this.meta = reader.getMeta();
        }
    }

    public MAFInputOption(LiveFile input) throws IOException {
        this.reader = TextReader.setInput(input)
                .setSeparator(Separator.TAB)
                .setHeaderParser(IHeaderParser.FIRST_LINE)
                .setMetadataParser(IMetadataParser.BEGIN_WITH_1_NUMBER_SIGN);

        try (TextReader reader = this.reader.instance()) {
            FieldGroupMetas fields = new FieldGroupMetas();

            for (String field : reader.getHeader()) {
                if (!FIELDS.contains(field)) {
                    fields.addField(field, FieldType.bytecode);
                }
            }

            this.fields = fields.asUnmodifiable();
            this.meta = reader.getMeta();
        }
    }

    /**
     * set liftOver option
     *
     * @param liftOver liftOver
     * @return this option
     */
    public MAFInputOption liftover(LiftOver liftOver) {
        // LiftOver.ITSELF is stored as null, the same as passing null, so read() makes no
        // conversion call for it.
        if (liftOver != null && liftOver != LiftOver.ITSELF) {
            this.liftOver = liftOver;
        } else {
            this.liftOver = null;
        }
        return this;
    }

    /**
     * get input source instance
     *
     * @return input source instance
     */
    @Override
    public LiveFile getSource() {
        return this.reader.getFile();
    }

    /**
     * get field details
     *
     * @return read-only field information
     */
    @Override
    public IFieldCollection getAllFields() {
        return this.fields;
    }

    /**
     * get number of records
     *
     * @return number of records. If this value < 0, it means unknown records size
     */
    @Override
    public long numOfRecords() {
        // The file is not counted in advance, so -1 reports an unknown size.
        return -1L;
    }

    /**
     * get number of fields
     *
     * @return number of fields
     */
    @Override
    public int numOfFields() throws IOException {
        return this.fields.numOfFields();
    }

    /**
     * get file meta information
     *
     * @return meta of file
     */
    @Override
    public ICCFMeta getMeta() throws IOException {
        return this.meta;
    }

    /**
     * add a filter
     *
     * @param filter record filter
     * @return this option
     */
    @Override
    public MAFInputOption addFilter(IFilter<Variant> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /**
     * add filters
     *
     * @param filters record filters
     * @return this option
     */
    @Override
    public MAFInputOption addFilters(Iterable<IFilter<Variant>> filters) {
        if (filters != null) {
            for (IFilter<Variant> filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
        return this;
    }

    /**
     * clear all filters
     *
     * @return this option
     */
    @Override
    public MAFInputOption clearFilters() {
        this.filters.clear();
        return this;
    }

    /**
     * get file reader
     *
     * @return split readers
     */
    @Override
    public List<InputProducer<Variant>> getReaders(int nParts) throws IOException {
        // Rebuilt from the header on each call; it pairs each extra column name with its
        // FieldMeta, whose full name becomes the property key in read().
        List<TEntry<String, FieldMeta>> mapper = new List<>();
        try (TextReader reader = this.reader.instance()) {
            // parse all fields
            for (String field : reader.getHeader()) {
                if (!FIELDS.contains(field)) {
                    FieldMeta meta = FieldMeta.of(field, FieldType.bytecode);
                    mapper.add(new TEntry<>(field, meta));
                }
            }
        }

        // Forces the full scan of sample UUIDs before splitting, because every producer needs the
        // complete sample list to size and index genotypes.
        this.getIndividuals();
        // Computed once per getReaders call; if a selection exists but shares no sample with the
        // file, every producer returns null at once instead of scanning.
        boolean load = individualSelection == null || this.individuals.hasOverlaps(individualSelection);

        // Each part reader is wrapped in its own producer; the lambda captures load, mapper and
        // the option's fields, so changing filters or selection later affects later reads.
        return this.reader.instance(nParts).apply(partReader -> new InputProducer<Variant>() {
            // One record buffer per producer, refilled on each read, so producers on different
            // parts do not share row state.
            final TextRecord input = partReader.getRecord();

            @Override
            public Variant read() throws IOException {
                if (!load) {
                    return null;
                }

                message:
                while (partReader.read(input)) {
                    // The sample ID is read first so that unselected rows are skipped before any
                    // variant is built.
                    String UUID = input.get("Tumor_Sample_UUID").toString();

                    if (individualSelection != null) {
                        if (!individualSelection.contains(UUID)) {
                            continue;
                        }
                    }

                    // 获取基础的基因组位点信息
                    Chromosome chromosome = Chromosome.get(input.get("Chromosome").toString());
                    int position = input.get("Start_Position").toInt();
                    // Only Start_Position is used for the coordinate.
                    Variant variant = new Variant(new Coordinate(chromosome, position));

                    if (liftOver != null) {
                        // A null result means the position could not be mapped, and the row is
                        // dropped rather than returned.
                        variant = liftOver.convert(variant);
                        if (variant == null) {
                            continue;
                        }
                    }

                    // The reference allele is added first, ahead of the two tumor alleles.
                    variant.addAllele(input.get("Reference_Allele").toString());

                    // gets is given both column names for each tumor allele, so the row is read
                    // with either the Tumor_Seq_Allele or the Tumor_Allele naming.
                    String allele1 = input.gets("Tumor_Seq_Allele1", "Tumor_Allele1").toString();
                    String allele2 = input.gets("Tumor_Seq_Allele2", "Tumor_Allele2").toString();

                    variant.addAllele(allele1);
                    variant.addAllele(allele2);

                    // Extra columns are copied as raw properties. The genotype row is then sparse
                    // and as wide as the whole sample list; only this row's sample is set, from
                    // the allele indices. For example, with reference A and tumor alleles A and T,
                    // the genotype is built from indexOfAllele("A") and indexOfAllele("T").
                    for (TEntry<String, FieldMeta> field : mapper) {
                        variant.setProperty(field.getValue().fullName(), input.get(field.getKey()));
                    }

                    // 设置基因型数据, 以稀疏存储的形式加载
                    variant.setGenotypes(new SparseGenotypes(individuals.size())
                            .set(individuals.indexOf(UUID),
                                    Genotype.of(variant.indexOfAllele(allele1), variant.indexOfAllele(allele2))));

                    // With no filters, the variant is returned without entering the filter loop.
                    if (filters.size() <= 0) {
                        return variant;
                    }

                    // Filters are combined with AND: the first one that rejects the variant sends
                    // control back to the outer loop for the next row.
                    for (IFilter<Variant> filter : filters) {
                        if (!filter.filter(variant)) {
                            continue message;
                        }
                    }

                    return variant;
                }

                // Null signals that this part is exhausted.
                return null;
            }

            @Override
            public long tell() {
                return partReader.tell();
            }

            @Override
            public void close() throws IOException {
                partReader.close();
            }
        });
    }

    /**
     * 获取当前 sample
     *
     * @return 当前 sample
     */
    public synchronized IndexableSet<String> getIndividuals() {
        // Computed once under the lock; later calls return the cached unmodifiable set without
        // reading the file again.
        if (this.individuals == null) {

            try (TextReader reader = this.reader.instance()) {
                IndexableSet<String> individuals = new LinkedSet<>();

                TextRecord record;
                // Scans every row of the file, so the cost grows with file size, not with the
                // number of samples.
                while ((record = reader.read()) != null) {
                    String UID = record.get("Tumor_Sample_UUID").toString();
                    // Each UUID is checked with the VCF sample-name rule, and the scan stops at
                    // the first invalid one.
                    if (!VCFHeader.isValidIndividual(UID)) {
                        throw new InvalidIndividualException("Invalid individual: " + UID);
                    }

                    // Keeps only the first occurrence, so a sample's index is the order in which
                    // it first appears in the file.
                    if (individuals.indexOf(UID) == -1) {
                        individuals.add(UID);
                    }
                }
                return this.individuals = individuals.asUnmodifiable();
            } catch (IOException e) {
                // I/O failures during the scan are rethrown as InvalidMAFException, which
                // getIndividuals does not declare as IOException.
                throw new InvalidMAFException(e.getMessage(), e);
            }
        }
        return this.individuals;
    }

    public MAFInputOption selectIndividuals(Iterable<String> individuals) {
        // Passing null removes the selection, so all samples are loaded again.
        if (individuals == null) {
            this.individualSelection = null;

            return this;
        }

        // 初始化集合
        if (individualSelection == null) {
            // The set is created on first use and cleared on later calls, so each call replaces
            // the previous selection instead of adding to it.
            individualSelection = new THashSet<>();
        } else {
            this.individualSelection.clear();
        }

        // Duplicate names collapse in the set; names absent from the file only matter through the
        // overlap check in getReaders.
        for (String individual : individuals) {
            individualSelection.add(individual);
        }

        return this;
    }
}
