/*
 * Opens a PLINK 2 fileset from a base path, which needs .pgen, .pvar and .psam files next to each
 * other and a .pgen on the local file system. The .psam rows become an unmodifiable, ordered set
 * of individual IDs and a table with one string column per .psam field. The .pvar is converted
 * once into a GTB cache file whose name is a digest of the path, modification time and length, so
 * an unchanged .pvar reuses the cache on later opens. A GTBManager over that cache answers every
 * variant count, metadata and field query, and instance() hands this object to a PGENReader that
 * adds genotypes from the .pgen.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.input.TextInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.exception.InvalidIndividualException;
import edu.ixlaza.pmglab.gtb.exception.InvalidPLINKFileException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFHeader;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFWriter;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.AllINFOParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.VCFFormatParser;
import edu.ixlaza.pmglab.io.file.FileType;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.io.text.reader.Separator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;

import java.io.File;
import java.io.IOException;

/**
 * PLINK PGEN genotype management system
 *
 */
class PGENFile extends PLINKFile {
    /**
     * IIDs in .psam row order, unmodifiable after construction; numOfIndividuals() and the
     * reader's sample count come from its size.
     */
    final IndexableSet<String> UIDs;
    /**
     * One string field per .psam column and one row per individual, filled in the same order as
     * UIDs, so row i belongs to the i-th ID.
     */
    final LiteTable individuals;

    /**
     * Index over the converted .pvar cache; the variant-level getters at the end of the class all
     * delegate to it.
     */
    final GTBManager indexer;

    PGENFile(String path) throws IOException {
        super(path, PLINKType.PGEN);

        // All three files are checked before any parsing, so a missing part fails fast instead of
        // after a long .pvar conversion.
        if (!LiveFile.exists(path + ".pgen") || !LiveFile.exists(path + ".pvar") || !LiveFile.exists(path + ".psam"))
            throw new InvalidPLINKFileException("A full .pgen + .pvar + .psam fileset is required for this");

        if (LiveFile.of(path + ".pgen").getFileType() != FileType.LOCAL) {
            throw new InvalidPLINKFileException(".pgen file is accessed via CPython and pgenlib, not the Java API, and therefore require a local file path");
        }

        // construct the header, individual information
        try (TextReader reader = TextReader.setInput(LiveFile.of(path + ".psam")).setMetadataParser(IMetadataParser.BEGIN_WITH_2_NUMBER_SIGN).setHeaderParser((data,
                                                                                                                                                                      separator,
                                                                                                                                                                      header) -> {

            // Header parser: a line starting with '#' is read as an explicit column-name line and
            // the parser returns true; any other first line has its names inferred from its column
            // count and the parser returns false.
            if (data.startsWith((byte) '#')) {
                IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN.parse(data,
                        separator,
                        header);

                // IID is the only required column because the row loop below calls
                // record.get("IID") for every individual.
                if (!header.contains("IID")) {
                    throw new InvalidPLINKFileException("*.psam file requires IID field at least. " + "Refer to" +
                            " https://www.cog-genomics.org/plink/2.0/formats#psam" + "");
                }

                return true;
            } else {
                // Headerless layout: the first line's column count picks the names, e.g. 3 columns
                // give FID IID SEX and 6 give FID IID PAT MAT SEX PHENOTYPE.
                List<Bytes> firstLine = separator.accept(data);
                // determine the fields of psam file
                if (firstLine.size() == 0) {
                    // 0 field
                    throw new InvalidPLINKFileException("This *.psam file missing individual ID field (i.e., " +
                            "IID)");
                } else if (firstLine.size() == 1) {
                    // IID
                    header.add("IID");
                } else if (firstLine.size() == 2) {
                    // IID + SEX
                    header.add("IID");
                    header.add("SEX");
                } else if (firstLine.size() == 3) {
                    // FID + IID + SEX
                    header.add("FID");
                    header.add("IID");
                    header.add("SEX");
                } else if (firstLine.size() == 4) {
                    // FID + IID + SEX + PHENOTYPE
                    header.add("FID");
                    header.add("IID");
                    header.add("SEX");
                    header.add("PHENOTYPE");
                } else if (firstLine.size() == 5) {
                    // FID + IID + PAT + MAT + SEX
                    header.add("FID");
                    header.add("IID");
                    header.add("PAT");
                    header.add("MAT");
                    header.add("SEX");
                } else if (firstLine.size() == 6) {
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

                    // Columns from index 5 on are numbered phenotypes; e.g. 8 columns give PHENO1
                    // (i=5), PHENO2 (i=6) and PHENO3 (i=7).
                    for (int i = 5 /* 1st phenotype */; i < firstLine.size(); i++) {
                        String phenoName = "PHENO" + (i - 4);
                        header.add(phenoName);
                    }
                }
                return false;
            }
        }).setSeparator(Separator.BLANK).instance()) {
            // LinkedSet keeps insertion order, which keeps the ID order aligned with the table
            // rows allocated below.
            IndexableSet<String> UIDs = new LinkedSet<>();
            LiteTable individuals = new LiteTable();

            // construct the header
            for (String field : reader.getHeader()) {
                // Every column is stored as a string, whatever its content, so numeric phenotypes
                // are kept as text.
                individuals.addField(field, FieldType.string);
            }

            IRecord container;
            TextRecord record = reader.getRecord();
            while (reader.read(record)) {
                String IID = record.get("IID")
                        .toString();

                // validate the ID
                if (!VCFHeader.isValidIndividual(IID) || IID.equals("0") || IID.equals(".")) {
                    throw new InvalidIndividualException("Invalid PLINK-PSAM individual: " + IID);
                }

                // A repeated IID aborts loading instead of being skipped, because the set cannot
                // hold the second copy and rows would fall out of step with IDs.
                if (UIDs.contains(IID)) {
                    throw new InvalidPLINKFileException("Duplicated individual: " + IID);
                }

                UIDs.add(IID);
                container = individuals.alloc();
                // Copies every column of the current line by name into the row just allocated.
                for (String field : record.keys()) {
                    container.set(field, record.get(field));
                }
            }

            // Fields are assigned only after the whole .psam has been read, so a bad row makes the
            // constructor throw rather than leave a partly filled object.
            this.UIDs = UIDs.asUnmodifiable();
            this.individuals = individuals.asUnmodifiable();
        }

        LiveFile pvarFile = LiveFile.of(path + ".pvar");

        // cache file keyed by the pvar path, modification time and length
        File temp = RuntimeProperty.createFile("plink_pvar_" + ITrack.digest(pvarFile.getPath(),
                pvarFile.lastModifyTime(),
                pvarFile.length()) + ".cache");

        // transfer the pvar file to CCF file
        if (!temp.exists()) {
            // A cache already present for the same digest skips conversion entirely. fields
            // collects the non-core columns; only columns listed here are copied onto each variant
            // by the bridge below.
            FieldGroupMeta fields = new FieldGroupMeta(null);

            // transform to the CCF format
            Processor.setInput(new TextInputOption(path + ".pvar").setMetadataParser(IMetadataParser.BEGIN_WITH_2_NUMBER_SIGN).setHeaderParser((data, separator, header) -> {
                        // use the "#"-starting line
                        if (data.startsWith((byte) '#')) {
                            // Explicit header line: after parsing, required columns are checked
                            // and the remaining ones are registered as fields.
                            IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN.parse(data,
                                    separator,
                                    header);

                            // These four are read for every row by the bridge, so a header lacking
                            // any of them is rejected before conversion starts.
                            if (!header.contains("CHROM") || !header.contains("POS") || !header.contains("REF") || !header.contains("ALT")) {
                                throw new InvalidPLINKFileException("*.pvar file requires CHROM, POS, REF, ALT " +
                                        "fields at least. Refer to" + " https://www.cog-genomics.org/plink/2.0/formats#pvar");
                            }

                            // CHROM, POS, REF and ALT become the Variant's coordinate and alleles,
                            // so they get no field. INFO is stored as a map, FORMAT as an
                            // indexable set, and every other column, including ID, as a string.
                            for (String name : header) {
                                if (name.equals("CHROM") ||
                                        name.equals("POS") ||
                                        name.equals("ALT") ||
                                        name.equals("REF")) {
                                    continue;
                                } else if (name.equals("INFO")) {
                                    // INFO
                                    fields.addField(FieldMeta.of("INFO",
                                            FieldType.stringBytecodeMap));
                                    continue;
                                } else if (name.equals("FORMAT")) {
                                    // FORMAT
                                    fields.addField(FieldMeta.of("FORMAT",
                                            FieldType.stringIndexableSet));
                                    continue;
                                } else {
                                    fields.addField(FieldMeta.of(name, FieldType.string));
                                }
                            }

                            return true;
                        } else {
                            // No header line: names come from the column count, and in this layout
                            // ALT is named before REF.
                            List<Bytes> firstLine = separator.accept(data);

                            // determine the fields of pvar file
                            if (firstLine.size() == 4) {
                                // CHROM POS ALT REF
                                header.add("CHROM");
                                header.add("POS");
                                header.add("ALT");
                                header.add("REF");
                            } else if (firstLine.size() == 5) {
                                // CHROM + ID + POS + ALT + REF
                                header.add("CHROM");
                                header.add("ID");
                                header.add("POS");
                                header.add("ALT");
                                header.add("REF");
                                // ID must be registered here, since the bridge only copies columns
                                // that appear in fields.
                                fields.addField(FieldMeta.of(null, "ID", FieldType.string));
                            } else if (firstLine.size() >= 6) {
                                // CHROM + ID + CM + POS + ALT + REF
                                header.add("CHROM");
                                header.add("ID");
                                header.add("CM");
                                header.add("POS");
                                header.add("ALT");
                                header.add("REF");
                                fields.addField(FieldMeta.of(null, "ID", FieldType.string));
                                fields.addField(FieldMeta.of(null, "CM", FieldType.string));

                                // Columns past the sixth are named by their 1-based position, so
                                // index 6 becomes "V7" and index 7 "V8".
                                for (int i = 6; i < firstLine.size(); i++) {
                                    String columnName = "V" + (i + 1);
                                    header.add(columnName);
                                    fields.addField(FieldMeta.of(null, columnName, FieldType.string));
                                }
                            } else {
                                // With fewer than four columns no name layout applies, so
                                // conversion aborts.
                                throw new InvalidPLINKFileException("This *.pvar without a defined header row can" +
                                        " only have 5 or 6 columns. Ref to" +
                                        " https://www.cog-genomics.org/plink/2.0/formats#pvar");
                            }

                            return false;
                        }
                    }).setSeparator(Separator.BLANK)).setOutput(new GTBOutputOption(temp), (inputs, output) -> {
                        // option.getAllFields() runs before output.addFields(fields); fields is
                        // filled only inside the header parser above, and the cache gets the
                        // input's metadata plus these extra fields.
                        TextInputOption option = inputs.fastGet(0);

                        // update the input fields
                        option.getAllFields();

                        output.addMeta(option.getMeta());
                        output.addFields(fields);
                    }).bridge(input -> {
                        // Starts at 1 for REF and adds one per comma-separated ALT token; e.g. ALT
                        // "C,G" gives 3.
                        int numOfAlleles = 1;

                        // transfer the variant
                        Variant variant = new Variant(Chromosome.get(input.get("CHROM")
                                        .toString()),
                                input.get("POS")
                                        .toInt());

                        // add the reference allele
                        variant.addAllele(input.get("REF")
                                .toString());
                        BytesSplitter alts = new BytesSplitter((byte) ',').init(input.get("ALT"));
                        while (alts.hasNext()) {
                            numOfAlleles++;
                            variant.addAllele(alts.next()
                                    .toString());
                        }
                        // Releases the splitter's hold on the ALT bytes once all tokens have been
                        // added.
                        alts.clear();

                        // When the variant holds fewer alleles than tokens counted, e.g. ALT "C,C"
                        // counts 3 but the variant has 2, the row aborts conversion with the
                        // duplicated-allele message and the full input line.
                        if (variant.numOfAlleles() != numOfAlleles) {
                            throw new InvalidPLINKFileException("Variant " + variant.getCoordinate() + " contains" +
                                    " duplicated alternative alleles: \n" + input.values()
                                    .toString("\t"));
                        }

                        // INFO and FORMAT are parsed into structured values; other columns are
                        // read by simple name and stored as string properties under the field's
                        // full name.
                        for (FieldMeta field : fields) {
                            if (field.fullName().equals("INFO")) {
                                // INFO
                                variant.setProperty(
                                        "INFO",
                                        AllINFOParser.INSTANCE.parse(
                                                input.get("INFO")
                                        )
                                );
                            } else if (field.fullName()
                                    .equals("FORMAT")) {
                                // FORMAT
                                variant.setProperty(
                                        "FORMAT",
                                        VCFFormatParser.parseFormat(
                                                input.get("FORMAT")
                                        )
                                );
                            } else {
                                variant.setProperty(
                                        field.fullName(),
                                        input.get(field.simpleName())
                                                .toString()
                                );
                            }
                        }

                    // default ID field
                    String ID = (String) variant.getProperty("ID");

                    // Covers both a missing ID column, as in the 4-column layout, and a "." value:
                    // an ID is generated from the variant itself by VCFWriter.ID_TO_ASCII.
                    if (ID == null || ID.equals(".")) {
                        variant.setProperty("ID",
                                VCFWriter.ID_TO_ASCII(null,
                                        variant));
                    }

                    return variant;
                }).submit(2);
        }
        // Opened on the cache whether it was just written or found from an earlier run.
        indexer = new GTBManager(temp);
    }

    /**
     * Each call builds a new reader over this fileset; with loadGenotype false no Python
     * interpreter is started.
     */
    @Override
    public PLINKReader instance(boolean loadGenotype) throws IOException {
        return new PGENReader(this,
                loadGenotype);
    }

    @Override
    public IndexableSet<String> getIndividuals() {
        return this.UIDs;
    }

    @Override
    public LiteTable getIndividualInfo() {
        return this.individuals;
    }

    @Override
    public int numOfIndividuals() {
        // Counted from the .psam, not from the .pgen; the reader passes this number to pgenlib as
        // raw_sample_ct.
        return this.UIDs.size();
    }

    @Override
    public long numOfVariants() {
        return this.indexer.numOfVariants();
    }

    @Override
    public GTBManager getIndexer() {
        return this.indexer;
    }

    @Override
    public ICCFMeta getMeta() {
        return this.indexer.getMeta();
    }

    @Override
    public IFieldCollection getAllFields() {
        return this.indexer.getAllFields();
    }
}
