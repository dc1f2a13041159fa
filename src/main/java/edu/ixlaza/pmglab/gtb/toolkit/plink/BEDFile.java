/*
 * Opens a PLINK BED fileset and exposes it through the PLINKFile interface. The constructor checks
 * that all three files exist and the .bed header is valid, loads the .fam into an unmodifiable
 * table of six string columns, and converts the .bim into a GTB file cached under a name derived
 * from the .bim's path, modification time and length. That cached GTB is the manager returned by
 * getIndexer and the source of the variant count, meta and fields. BEDReader pairs a reader over
 * it, held by PLINKReader, with the .bed stream: each read notes the record pointer before reading
 * a variant and uses it as the row index to seek to that variant's genotype block.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.exception.InvalidPLINKFileException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.BEDGenotypes;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.io.text.reader.Separator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;

import java.io.File;
import java.io.IOException;

/**
 * PLINK BED genotype file set (.bed/.bim/.fam) named by a path prefix. The .bed must be in
 * variant-major mode; its first .bim allele is allele 0 (00 = homozygous for it, 10 = 0/1,
 * 11 = 1/1, 01 = missing). The .bim is converted once into a cached GTB file (with the fields ID
 * and CM), reused while the .bim's path, modification time and length stay the same.
 */
class BEDFile extends PLINKFile {
    /**
     * Compared byte by byte with the first three bytes of the .bed; genotype blocks begin right
     * after them, at offset MAGIC.length.
     */
    private static final byte[] MAGIC = {(byte) 0x6C, (byte) 0x1B, (byte) 0x01};

    /**
     * Its size is the individual count that fixes each variant's block size in BEDReader.
     */
    final IndexableSet<String> UIDs;
    final LiteTable individuals;
    /**
     * Holds the GTBManager over the cached .bim conversion, not over the .bed.
     */
    final GTBManager indexer;

    BEDFile(String path) throws IOException {
        super(path, PLINKType.BED);

        // All three files are checked up front, so a missing one fails with
        // InvalidPLINKFileException before any file is read.
        if (!LiveFile.exists(path + ".bed") || !LiveFile.exists(path + ".bim") || !LiveFile.exists(path + ".fam")) {
            throw new InvalidPLINKFileException("A full .bed + .bim + .fam fileset is required for this");
        }

        try (ISeekableReaderStream reader = LiveFile.of(path + ".bed").openAsBinary()) {
            byte[] magic = new byte[3];
            // A short read of fewer than three bytes is rejected the same way as a wrong header.
            if (reader.read(magic, 0, 3) != 3 || magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2]) {
                throw new InvalidPLINKFileException(path + ".bed is not a variant-major PLINK BED file");
            }
        }

        this.UIDs = PLINKFile.getIndividuals(path, PLINKType.BED);

        LiteTable individuals = new LiteTable();
        // Every column, SEX and PHENOTYPE included, is kept as a string; the names are assigned by
        // the header parser, and fields are split on blanks.
        String[] columns = {"FID", "IID", "PAT", "MAT", "SEX", "PHENOTYPE"};
        for (String column : columns) {
            individuals.addField(column, FieldType.string);
        }
        try (TextReader reader = TextReader.setInput(LiveFile.of(path + ".fam"))
                .setMetadataParser(IMetadataParser.NO_METADATA)
                .setHeaderParser(IHeaderParser.assign(false, true, columns))
                .setSeparator(Separator.BLANK)
                .instance()) {
            // One TextRecord is reused for every line, so each value is copied out with toString
            // before the next read overwrites it.
            TextRecord record = reader.getRecord();
            while (reader.read(record)) {
                IRecord row = individuals.alloc();
                for (String column : columns) {
                    row.set(column, record.get(column).toString());
                }
            }
        }
        this.individuals = individuals.asUnmodifiable();

        LiveFile bimFile = LiveFile.of(path + ".bim");
        // Editing the .bim changes its modification time or length and hence the digest, so a new
        // cache is built instead of a stale one being reused.
        File cache = RuntimeProperty.createFile("plink_bim_" + ITrack.digest(bimFile.getPath(), bimFile.lastModifyTime(), bimFile.length()) + ".cache");
        if (!cache.exists()) {
            // The rows are written to a temporary file first and renamed into place afterwards.
            File temp = RuntimeProperty.createTempFile();
            try (TextReader reader = TextReader.setInput(bimFile)
                    .setMetadataParser(IMetadataParser.NO_METADATA)
                    .setHeaderParser(IHeaderParser.assign(false, true, "CHROM", "ID", "CM", "POS", "A1", "A2"))
                    .setSeparator(Separator.BLANK)
                    .instance();
                 GTBWriter writer = GTBWriter.setOutput(temp)
                         .addField(null, "ID", FieldType.string)
                         .addField(null, "CM", FieldType.string)
                         .instance()) {
                TextRecord record = reader.getRecord();
                while (reader.read(record)) {
                    // A1 is added first and becomes allele 0, the allele the BED codes count as
                    // homozygous 00; A2 is allele 1.
                    Variant variant = new Variant(Chromosome.get(record.get("CHROM").toString()), record.get("POS").toInt())
                            .addAllele(record.get("A1").toString())
                            .addAllele(record.get("A2").toString());
                    variant.setProperty("ID", record.get("ID").toString());
                    variant.setProperty("CM", record.get("CM").toString());
                    writer.write(variant);
                }
            }

            // the cache appears only when it is complete
            if (!temp.renameTo(cache)) {
                throw new IOException("Cannot create the cache of " + bimFile + ": " + cache);
            }
        }

        // Opened on the cache whether it was built just now or reused from an earlier run.
        this.indexer = new GTBManager(cache);
    }

    @Override
    public PLINKReader instance(boolean loadGenotype) throws IOException {
        return new BEDReader(this, loadGenotype);
    }

    @Override
    public IndexableSet<String> getIndividuals() {
        return UIDs;
    }

    @Override
    public LiteTable getIndividualInfo() {
        return individuals;
    }

    @Override
    public int numOfIndividuals() {
        return UIDs.size();
    }

    @Override
    public long numOfVariants() {
        // The count comes from the cached .bim, not from the size of the .bed.
        return indexer.numOfVariants();
    }

    @Override
    public GTBManager getIndexer() {
        return indexer;
    }

    @Override
    public ICCFMeta getMeta() {
        return indexer.getMeta();
    }

    @Override
    public IFieldCollection getAllFields() {
        return indexer.getAllFields();
    }

    /**
     * Reads the variants from the cached .bim and, when asked, their genotype blocks from the .bed.
     */
    private static class BEDReader extends PLINKReader {
        final ISeekableReaderStream bed;
        final int blockSize;

        BEDReader(BEDFile file, boolean loadGenotype) throws IOException {
            super(file, loadGenotype);
            // Two bits per individual, four individuals per byte, rounded up: 10 individuals give
            // (10 + 3) / 4 = 3 bytes per variant.
            this.blockSize = (file.numOfIndividuals() + 3) / 4;
            // Without genotypes the .bed is never opened and bed stays null, which close checks.
            this.bed = loadGenotype ? LiveFile.of(file.getFile() + ".bed").openAsBinary() : null;
        }

        @Override
        public boolean isPhased() {
            return false;
        }

        @Override
        public IndexableSet<String> getIndividuals() {
            // Without genotypes the reader reports no individuals, matching variants that carry no
            // genotypes.
            return loadGenotype ? file.getIndividuals() : IndexableSet.EMPTY();
        }

        @Override
        public Variant read() throws IOException {
            // Taken before read advances the reader and used as the variant's zero-based row: row
            // 5 with blockSize 3 reads bytes 3 + 15 = 18 through 20.
            long pointer = reader.tell();
            Variant variant = reader.read();
            if (variant == null) {
                return null;
            }

            if (loadGenotype) {
                // A new array per variant, since it is handed to BEDGenotypes and must not be
                // overwritten by the next read.
                byte[] block = new byte[blockSize];
                bed.seek(MAGIC.length + pointer * blockSize);
                int read = 0;
                // read may return fewer bytes than asked, so it loops until the block is full; a
                // negative count means the .bed ended early.
                while (read < blockSize) {
                    int count = bed.read(block, read, blockSize - read);
                    if (count < 0) {
                        throw new InvalidPLINKFileException(file.getFile() + ".bed is shorter than its .bim and .fam require");
                    }
                    read += count;
                }
                variant.setGenotypes(new BEDGenotypes(file.numOfIndividuals(), block));
            }

            return variant;
        }

        @Override
        public void seek(long position) throws IOException {
            // Only the .bim reader moves; the .bed needs no seek here because each read seeks it
            // from the record pointer.
            reader.seek(position);
        }

        @Override
        public PLINKReader limit(long start, long end) throws IOException {
            reader.limit(start, end);
            return this;
        }

        @Override
        public PLINKReader limit(LongInterval interval) throws IOException {
            reader.limit(interval);
            return this;
        }

        @Override
        public synchronized void close() throws IOException {
            // The reader's closed state makes a second close do nothing, and synchronized keeps
            // two concurrent calls from closing the streams twice.
            if (!reader.isClosed()) {
                reader.close();
                if (bed != null) {
                    bed.close();
                }
            }
        }
    }
}
