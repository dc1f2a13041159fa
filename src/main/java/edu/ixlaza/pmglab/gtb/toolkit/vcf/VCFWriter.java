/*
 * Writes Variant objects as tab-separated VCF rows, plain or BGZIP-compressed, to a file or to
 * standard output. A Builder collects the path, compression level, individual names and meta
 * lines, then instance writes the header to the first stream and wraps it in a writer. Each part
 * index has its own PartWriter: part 0 writes straight to the output, while later parts are
 * created on first use as temporary files in a temp directory. close finishes every part and, when
 * there are several, appends each non-empty temporary part to the output file in index order, so
 * that the combined compressed file ends with one empty BGZIP block. The static *_TO_ASCII helpers
 * turn column values into bytes and fall back to '.' when a value is missing or empty.
 */
package edu.ixlaza.pmglab.gtb.toolkit.vcf;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.ASCIIUtility;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.gtb.exception.InvalidIndividualException;
import edu.ixlaza.pmglab.gtb.exception.InvalidVCFException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.bgzip.BGZIPConstants;
import edu.ixlaza.pmglab.io.bgzip.pbgzip.IBGZIPWriterStream;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.partreader.BoundReader;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.writer.ChannelAppendStream;
import edu.ixlaza.pmglab.io.writer.IWriterStream;
import edu.ixlaza.pmglab.io.writer.StdoutStream;
import edu.ixlaza.pmglab.io.writer.WriterStream;
import edu.ixlaza.pmglab.pconsumer.PBGZIPBlockEncoder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes variants as VCF text (optionally BGZIP-compressed). With several parts, each part is written
 * to its own temporary file and appended to the output file on close.
 */
public class VCFWriter implements AutoCloseable, Closeable {
    /**
     * Per-thread scratch buffer shared by the ID, INFO and FORMAT helpers; each of them clears it
     * before building its result and takes the bytes out with toBytes(true).
     */
    private final static ThreadLocal<ByteStream> temps = ThreadLocal.withInitial(ByteStream::new);
    /**
     * Only created when there is more than one part; it stays null otherwise, and lazily created
     * parts beyond index 0 put their files in it.
     */
    final File tempDir;
    final File file;
    final IndexableSet<String> individuals;

    /**
     * Set once by close; write checks it and rejects further variants with IllegalStateException.
     */
    final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Non-null only for a compressed file output with several parts, where the main stream and
     * every temporary part encode through it; when several parts exist and this is null, the parts
     * are plain text.
     */
    final PBGZIPBlockEncoder encoder;
    /**
     * Slot 0 is filled by the constructor; the other slots stay null until a variant is first
     * written to that index.
     */
    final VCFWriter.PartWriter[] writers;

    /**
     * The stream passed in already holds the header written by Builder.instance, so part 0
     * continues right after it.
     */
    private VCFWriter(IWriterStream writer, File file, int nParts, IndexableSet<String> individuals, PBGZIPBlockEncoder encoder) throws IOException {
        this.file = file;
        this.individuals = individuals;

        this.tempDir = nParts > 1 ?
                RuntimeProperty.createTempDir() :
                null;

        this.encoder = encoder;
        this.writers = new VCFWriter.PartWriter[nParts];
        this.writers[0] = new PartWriter(writer, file, this.individuals.size());
    }

    public static Builder stdout() {
        return new Builder();
    }

    public static Builder setOutput(String file) {
        return new Builder(file);
    }

    public static Builder setOutput(File file) {
        return new Builder(file);
    }

    /**
     * A null chromosome is written as the bytes of Chromosome.UNKNOWN.
     */
    public static Bytes CHROM_TO_ASCII(Chromosome chromosome) {
        return chromosome == null ? Chromosome.UNKNOWN.toBytes() : chromosome.toBytes();
    }

    public static Bytes POS_TO_ASCII(int position) {
        return new Bytes(ASCIIUtility.toASCII(position));
    }

    /**
     * A non-empty Bytes is returned as is, any other non-null id goes through toString, and an
     * empty id falls through; with no variant the result is '.', otherwise an id is built from the
     * coordinate and alleles. PartWriter passes null as the variant, so its missing IDs always
     * become '.'.
     */
    public static Bytes ID_TO_ASCII(Object id, Variant variant) {
        if (id instanceof Bytes) {
            Bytes typedID = (Bytes) id;
            if (typedID.length() != 0) {
                return typedID;
            }
        } else if (id != null) {
            String typedID = id.toString();
            if (typedID.length() != 0) {
                return new Bytes(typedID);
            }
        }

        if (variant == null) {
            return Bytes.byteToBytes((byte) '.');
        } else {
            // With no alleles the id is CHROM:POS, for example "X:100" for a chromosome whose
            // bytes are "X" at position 100.
            if (variant.numOfAlleles() == 0) {
                ByteStream container = temps.get().clear();
                container.write(variant.getChromosome().toBytes());
                container.write(':');
                container.writeChar(variant.getPosition());
                return container.toBytes(true);
            } else if (variant.numOfAlleles() == 1) {
                ByteStream container = temps.get().clear();
                container.write(variant.getChromosome().toBytes());
                container.write(':');
                container.writeChar(variant.getPosition());
                container.write('_');
                container.writeChar(variant.alleleOfIndex(0));
                return container.toBytes(true);
            } else if (variant.numOfAlleles() == 2) {
                ByteStream container = temps.get().clear();
                container.write(variant.getChromosome().toBytes());
                container.write(':');
                container.writeChar(variant.getPosition());
                container.write('_');
                container.writeChar(variant.alleleOfIndex(0));
                container.write('_');
                container.writeChar(variant.alleleOfIndex(1));
                return container.toBytes(true);
            } else {
                ByteStream container = temps.get().clear();
                container.write(variant.getChromosome().toBytes());
                container.write(':');
                container.writeChar(variant.getPosition());
                container.write('_');
                container.writeChar(variant.alleleOfIndex(0));
                container.write('_');
                container.writeChar(variant.alleleOfIndex(1));

                // Each further ALT repeats the whole CHROM:POS_REF prefix after ';', so alleles
                // A,G,T give "X:100_A_G;X:100_A_T".
                for (int i = 2; i < variant.numOfAlleles(); i++) {
                    container.write(';');
                    container.write(variant.getChromosome().toBytes());
                    container.write(':');
                    container.writeChar(variant.getPosition());
                    container.write('_');
                    container.writeChar(variant.alleleOfIndex(0));
                    container.write('_');
                    container.writeChar(variant.alleleOfIndex(i));
                }

                return container.toBytes(true);
            }
        }
    }

    /**
     * Same fallback rule as the ID column without the generated id: empty or null values become
     * '.'.
     */
    public static Bytes QUAL_TO_ASCII(Object qual) {
        if (qual instanceof Bytes) {
            Bytes typedID = (Bytes) qual;
            if (typedID.length() != 0) {
                return typedID;
            }
        } else if (qual != null) {
            String typedID = qual.toString();
            if (typedID.length() != 0) {
                return new Bytes(typedID);
            }
        }

        return Bytes.byteToBytes((byte) '.');
    }

    /**
     * Same rule as QUAL: empty or null values become '.'.
     */
    public static Bytes FILTER_TO_ASCII(Object filter) {
        if (filter instanceof Bytes) {
            Bytes typedID = (Bytes) filter;
            if (typedID.length() != 0) {
                return typedID;
            }
        } else if (filter != null) {
            String typedID = filter.toString();
            if (typedID.length() != 0) {
                return new Bytes(typedID);
            }
        }

        return Bytes.byteToBytes((byte) '.');
    }

    /**
     * A Map is written as its entries joined by ';' in the map's iteration order, so {DP=10,
     * DB=null} gives "DP=10;DB". An empty map yields empty bytes rather than '.', while an empty
     * Bytes or empty string yields '.'.
     */
    public static Bytes INFO_TO_ASCII(Object info) {
        if (info instanceof Bytes) {
            Bytes typedID = (Bytes) info;
            if (typedID.length() != 0) {
                return typedID;
            }
        } else {
            if (info instanceof Map) {
                boolean empty = true;
                Map<?, ?> property = (Map<?, ?>) info;
                ByteStream writer = temps.get().clear();

                // write the entries as key[=value] separated by ';'
                for (Object key : property.keySet()) {
                    if (!empty) {
                        writer.write(';');
                    }
                    empty = false;

                    writer.writeChar(key.toString());
                    // A null value writes only the key, with no '='.
                    if (property.get(key) != null) {
                        writer.write('=');
                        writer.writeChar(property.get(key).toString());
                    }
                }

                return writer.toBytes(true);
            } else if (info != null) {
                String typedID = info.toString();
                if (typedID.length() != 0) {
                    return new Bytes(typedID);
                }
            }
        }

        return Bytes.byteToBytes((byte) '.');
    }

    /**
     * An Iterable is written as its elements joined by ':', so [GT, DP] gives "GT:DP"; an empty
     * Iterable yields empty bytes rather than '.'.
     */
    public static Bytes FORMAT_TO_ASCII(Object format) {
        if (format instanceof Bytes) {
            Bytes typedID = (Bytes) format;
            if (typedID.length() != 0) {
                return typedID;
            }
        } else {
            if (format instanceof Iterable) {
                ByteStream container = temps.get().clear();
                for (Object metric : ((Iterable<Object>) format)) {
                    container.writeChar(metric.toString());
                    container.write(':');
                }

                // Every element was followed by ':', so stepping the write position back one byte
                // drops the last separator; the check keeps an empty buffer from seeking below
                // zero.
                if (container.length() > 0) {
                    container.wSeek(container.wTell() - 1);
                }

                return container.toBytes(true);
            } else if (format != null) {
                String typedID = format.toString();
                if (typedID.length() != 0) {
                    return new Bytes(typedID);
                }
            }
        }

        return Bytes.byteToBytes((byte) '.');
    }

    /**
     * Sends the variant to part 0, which writes directly to the output after the header.
     */
    public VCFWriter write(Variant source) throws IOException {
        return write(0, source);
    }

    /**
     * partIndex must be below numOfParts; a null variant is ignored and returns this without
     * creating a part. Missing part writers are created under this lock with a second null check,
     * so two threads racing on the same new index create only one writer.
     */
    public VCFWriter write(int partIndex, Variant variant) throws IOException {
        if (closed.get()) {
            throw new IllegalStateException("IO Stream closed");
        }
        if (variant == null) {
            return this;
        }

        if (writers[partIndex] == null) {
            synchronized (this) {
                if (writers[partIndex] == null) {
                    // Without an encoder the part is plain text in part_N, where N is partIndex +
                    // 1; close appends it unchanged.
                    if (encoder == null) {
                        File temp = new File(tempDir, "part_" + (partIndex + 1));
                        // Temporary parts are also marked for deletion at JVM exit, in case close
                        // never merges and deletes them.
                        temp.deleteOnExit();
                        writers[partIndex] = new PartWriter(new WriterStream(temp, WriterStream.Option.DEFAULT), temp, individuals.size());
                    } else {
                        // Compressed parts use the shared encoder and get a .gz name; close strips
                        // their trailing empty block before appending.
                        File temp = new File(tempDir, "part_" + (partIndex + 1) + ".gz");
                        temp.deleteOnExit();
                        writers[partIndex] = new PartWriter(IBGZIPWriterStream.instanceOf(temp, encoder), temp, individuals.size());
                    }
                }
            }
        }

        // No lock is held here, so different parts can be written in parallel, but calls on the
        // same part index must not overlap.
        writers[partIndex].write(variant);

        return this;
    }

    /**
     * A part that never received a variant has no writer and is skipped; once closed, any later
     * write to that part throws IllegalStateException.
     */
    public void finish(int partIndex) throws IOException {
        if (writers[partIndex] != null) {
            writers[partIndex].close();
        }
    }

    public int numOfParts() {
        return writers.length;
    }

    /**
     * Sums the counters of the parts created so far; a row whose write threw is still counted,
     * since PartWriter increments in a finally block.
     */
    public long numOfVariants() {
        long count = 0;
        for (PartWriter writer : writers) {
            if (writer != null) {
                count += writer.numOfVariants();
            }
        }

        return count;
    }

    public File getFile() {
        return file;
    }

    @Override
    synchronized public void close() throws IOException {
        if (closed.get()) {
            return;
        }
        closed.set(true);
        for (int i = 0; i < writers.length; i++) {
            finish(i);
        }
        if (encoder != null) {
            encoder.stop();
        }

        // With one part everything is already in the output file; with several, the file is
        // reopened for appending.
        if (writers.length > 1) {
            ChannelAppendStream output = new ChannelAppendStream(this.file);
            if (encoder != null) {
                // Moves the write position back over the empty block that closes the main stream,
                // so part data follows its last real block; with output length L and block length
                // n, writing resumes at offset L − n.
                output.seek(output.tell() - BGZIPConstants.EMPTY_BGZIP_BLOCK.length);
                for (int i = 1; i < writers.length; i++) {
                    if (writers[i] != null) {
                        File temp = writers[i].getFile();
                        if (writers[i].numOfVariants() > 0) {
                            // The bounded reader exposes each part file without its trailing empty
                            // block, so the blocks join without an end marker between them.
                            ISeekableReaderStream reader = new BoundReader(
                                    LiveFile.of(temp).openAsBinary(),
                                    new LongInterval(0, temp.length() - BGZIPConstants.EMPTY_BGZIP_BLOCK.length)
                            );
                            reader.transferTo(0, reader.length(), output);
                            reader.close();
                        }
                        // Part files are deleted whether or not they held any variants; empty ones
                        // are never appended.
                        FileUtils.delete(temp);
                    }
                }
                // A single empty block ends the combined BGZIP stream.
                output.write(BGZIPConstants.EMPTY_BGZIP_BLOCK);
            } else {
                // Plain text parts are appended byte for byte after the main file, in index order.
                for (int i = 1; i < writers.length; i++) {
                    if (writers[i] != null) {
                        File file = writers[i].getFile();
                        if (writers[i].numOfVariants() > 0) {
                            ISeekableReaderStream reader = LiveFile.of(file).openAsBinary();
                            reader.transferTo(0, reader.length(), output);
                            reader.close();
                        }
                        FileUtils.delete(file);
                    }
                }
            }
            output.close();
            // The temp directory is removed after all its part files have been deleted.
            FileUtils.delete(tempDir);
        }
    }

    public IndexableSet<String> getIndividuals() {
        return individuals;
    }

    public int numOfIndividuals() {
        return individuals.size();
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Collects output settings; compressorLevel -2 means no compression, and a null path means
     * standard output.
     */
    public static class Builder {
        final File path;
        final IndexableSet<String> individuals = new LinkedSet<>();
        final CCFMeta meta = new CCFMeta();
        int compressorLevel;

        private Builder() {
            this.path = null;
            compressorLevel = -2;
        }

        private Builder(String path) {
            if (path == null) {
                this.path = null;
                compressorLevel = -2;
            } else {
                this.path = new File(path);
                // A path ending in .gz or .bgz turns on compression at level 5; any other path
                // starts uncompressed.
                this.compressorLevel = FileUtils.withExtension(path, ".gz", ".bgz") ? 5 : -2;
            }
        }

        private Builder(File path) {
            if (path == null) {
                this.path = null;
                compressorLevel = -2;
            } else {
                this.path = path;
                this.compressorLevel = FileUtils.withExtension(path, ".gz", ".bgz") ? 5 : -2;
            }
        }

        /**
         * -2 turns compression off; any other level goes through
         * BGZIPConstants.checkCompressionLevel before it is stored.
         */
        public Builder setCompressionLevel(int level) {
            if (level == -2) {
                this.compressorLevel = -2;
            } else {
                this.compressorLevel = BGZIPConstants.checkCompressionLevel(level);
            }
            return this;
        }

        public int getCompressorLevel() {
            return compressorLevel;
        }

        public boolean isCompressionEnabled() {
            return compressorLevel != -2;
        }

        public IndexableSet<String> getIndividuals() {
            return individuals.asUnmodifiable();
        }

        /**
         * Clears the current names first, so a null argument leaves no individuals. If a name
         * fails validation the exception is thrown mid-loop, and the names added before it stay in
         * the set.
         */
        public Builder setIndividuals(Iterable<String> individuals) {
            this.individuals.clear();
            if (individuals == null) {
                return this;
            }

            for (String individual : individuals) {
                if (!VCFHeader.isValidIndividual(individual)) {
                    throw new InvalidIndividualException("Invalid individual: " + individual);
                }
                this.individuals.add(individual);
            }

            return this;
        }

        public Builder clearIndividuals() {
            this.individuals.clear();
            return this;
        }

        /**
         * Each name is checked with VCFHeader.isValidIndividual and rejected with
         * InvalidIndividualException.
         */
        public Builder addIndividual(String individual) {
            if (!VCFHeader.isValidIndividual(individual)) {
                throw new InvalidIndividualException("Invalid individual: " + individual);
            }
            this.individuals.add(individual);
            return this;
        }

        public Builder addIndividuals(String... individuals) {
            if (individuals == null) {
                return this;
            }

            for (String individual : individuals) {
                if (!VCFHeader.isValidIndividual(individual)) {
                    throw new InvalidIndividualException("Invalid individual: " + individual);
                }
                this.individuals.add(individual);
            }

            return this;
        }

        public Builder addIndividuals(Iterable<String> individuals) {
            if (individuals == null) {
                return this;
            }

            for (String individual : individuals) {
                if (!VCFHeader.isValidIndividual(individual)) {
                    throw new InvalidIndividualException("Invalid individual: " + individual);
                }
                this.individuals.add(individual);
            }

            return this;
        }

        public int numOfIndividuals() {
            return this.individuals.size();
        }

        public ICCFMeta getMeta() {
            return meta.asUnmodifiable();
        }

        public Builder addMeta(CCFMetaItem meta) {
            this.meta.add(meta);
            return this;
        }

        public Builder addMeta(String key) {
            this.meta.add(key);
            return this;
        }

        public Builder addMeta(String key, String value) {
            this.meta.add(key, value);
            return this;
        }

        public Builder addMeta(Iterable<CCFMetaItem> metas) {
            this.meta.adds(metas);
            return this;
        }

        public Builder dropDuplicateMeta() {
            this.meta.dropDuplicates();
            return this;
        }

        public Builder clearMetas() {
            this.meta.clear();
            return this;
        }

        public VCFWriter instance() throws IOException {
            return instance(1);
        }

        /**
         * Values below 1 become one part. An existing output file is deleted first, and if it is
         * still there afterwards a FileSystemException is thrown before anything is written.
         */
        public VCFWriter instance(int nParts) throws IOException {
            nParts = Math.max(1, nParts);
            if (this.path != null && this.path.exists()) {
                FileUtils.deleteFile(this.path);
                if (this.path.exists()) {
                    throw new FileSystemException("Readonly file stream: " + this.path);
                }
            }

            // The writer gets its own unmodifiable set built from the builder's names, so later
            // builder calls do not change the header or the genotype count.
            IndexableSet<String> individuals = new LinkedSet<>(this.individuals).asUnmodifiable();
            IWriterStream writer;
            PBGZIPBlockEncoder encoder;
            // Uncompressed output goes to stdout or a plain file, with no encoder.
            if (compressorLevel == -2) {
                if (this.path == null) {
                    writer = new StdoutStream();
                } else {
                    writer = new WriterStream(this.path, WriterStream.Option.DEFAULT);
                }
                encoder = null;
            } else {
                if (this.path == null) {
                    // Compressed stdout always becomes a single-part writer below, even though
                    // nParts is handed to the stream.
                    writer = IBGZIPWriterStream.instanceOf(new StdoutStream(), compressorLevel, nParts);
                    encoder = null;
                } else {
                    // One compressed part writes through its own BGZIP stream; several parts start
                    // a shared block encoder that the main stream and every temporary part use.
                    if (nParts == 1) {
                        writer = IBGZIPWriterStream.instanceOf(this.path, compressorLevel, nParts);
                        encoder = null;
                    } else {
                        encoder = new PBGZIPBlockEncoder(compressorLevel, nParts).start();
                        writer = IBGZIPWriterStream.instanceOf(this.path, encoder);
                    }
                }
            }

            // With no meta items a default header is written: the fileformat line, a GT FORMAT
            // line and one contig line for each Chromosome value.
            if (meta.size() == 0) {
                // write the default meta data
                writer.writeChar("##fileformat=VCFv4.5\n");
                writer.writeChar("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n");
                // add all contig information
                for (Chromosome chromosome : Chromosome.values()) {
                    writer.writeChar("##contig=<ID=" + chromosome.getName() + ">\n");
                }
            } else {
                // Items whose key starts with '$' are left out; every other item is written as
                // "##" followed by its text and a newline.
                for (CCFMetaItem item : this.meta.filter(meta -> !meta.getKey().startsWith("$"))) {
                    writer.write('#');
                    writer.write('#');
                    writer.writeChar(item.toString());
                    writer.write('\n');
                }
            }

            // write the column header line
            if (individuals.size() > 0) {
                writer.writeChar("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
                for (String individual : individuals) {
                    writer.write('\t');
                    writer.writeChar(individual);
                }
                writer.writeChar("\n");
            } else {
                writer.writeChar("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
            }

            // Standard output ignores nParts and the encoder and always uses a single part.
            if (this.path == null) {
                return new VCFWriter(writer, null, 1, individuals, null);
            }
            return new VCFWriter(writer, this.path, nParts, individuals, encoder);
        }

        public File getFile() {
            return path;
        }
    }

    /**
     * Writes one VCF row per variant to its own stream and counts the rows; the file is what close
     * reads back for parts beyond index 0.
     */
    static class PartWriter implements AutoCloseable, Closeable {
        final IWriterStream writer;
        final AtomicLong counter = new AtomicLong(0);
        final AtomicBoolean closed = new AtomicBoolean(false);

        final File file;

        final TextGenotypesFormatter formatter;

        public PartWriter(IWriterStream writer, File file, int numOfIndividuals) {
            this.writer = writer;
            this.file = file;
            // With no individuals there is no formatter, and rows end after INFO with no FORMAT or
            // genotype columns.
            this.formatter = numOfIndividuals == 0 ? null : new TextGenotypesFormatter(numOfIndividuals);
        }

        /**
         * Columns are written in VCF order, CHROM through INFO, then GT and one genotype per
         * individual when there are individuals, and a newline ends the row.
         */
        public PartWriter write(Variant source) throws IOException {
            try {
                if (closed.get()) {
                    throw new IllegalStateException("Partial IO Stream closed");
                }

                // CHROM
                writer.write(CHROM_TO_ASCII(source.getChromosome()));
                writer.write('\t');

                // POS
                writer.write(POS_TO_ASCII(source.getPosition()));
                writer.write('\t');

                // ID
                writer.write(ID_TO_ASCII(source.getProperty("ID"), null));
                writer.write('\t');

                // REF ALT
                if (source.numOfAlleles() == 0) {
                    writer.write('.');
                    writer.write('\t');

                    writer.write('.');
                    writer.write('\t');
                } else if (source.numOfAlleles() == 1) {
                    writer.writeChar(source.alleleOfIndex(0));
                    writer.write('\t');

                    writer.write('.');
                    writer.write('\t');
                } else if (source.numOfAlleles() == 2) {
                    writer.writeChar(source.alleleOfIndex(0));
                    writer.write('\t');

                    writer.writeChar(source.alleleOfIndex(1));
                    writer.write('\t');
                } else {
                    writer.writeChar(source.alleleOfIndex(0));
                    writer.write('\t');

                    writer.writeChar(source.alleleOfIndex(1));

                    int l = source.numOfAlleles();
                    for (int i = 2; i < l; i++) {
                        writer.write(',');
                        writer.writeChar(source.alleleOfIndex(i));
                    }
                    writer.write('\t');
                }

                // QUAL
                writer.write(QUAL_TO_ASCII(source.getProperty("QUAL")));
                writer.write('\t');

                // FILTER
                writer.write(FILTER_TO_ASCII(source.getProperty("FILTER")));
                writer.write('\t');

                // INFO
                writer.write(INFO_TO_ASCII(source.getProperty("INFO")));
                if (formatter != null) {
                    writer.write('\t');
                    writer.writeChar("GT");

                    IGenotypes genotypes = source.getGenotypes();
                    // Missing genotypes become a constant null genotype for each individual, so
                    // the row still has one column per individual.
                    if (genotypes == null) {
                        genotypes = new ConstantGenotypes(formatter.size, null);
                    }
                    // The genotype count must equal the number of individuals; otherwise
                    // InvalidVCFException names the coordinate and both counts.
                    if (genotypes.size() != formatter.size) {
                        throw new InvalidVCFException("Invalid genotypes: " + source.getCoordinate() + " takes " + formatter.size + " genotypes, but " + genotypes.size() + " given");
                    }

                    // The formatter handles the whole row when there are at most nine alleles or
                    // the largest allele index in use is at most nine; otherwise each genotype is
                    // written on its own with the row-wide phased flag.
                    if (source.numOfAlleles() <= 9 || genotypes.counter().maxAlleleIndex() <= 9) {
                        writer.write(formatter.flush(genotypes));
                    } else {
                        boolean phased = genotypes.isPhased();
                        int l = genotypes.size();

                        for (int i = 0; i < l; i++) {
                            Genotype genotype = genotypes.get(i);

                            writer.write('\t');
                            writer.write(genotype.toASCII(phased));
                        }
                    }
                }
                writer.write('\n');
            } finally {
                // Runs even when the row throws, so numOfVariants also counts failed rows.
                counter.addAndGet(1);
            }

            return this;
        }

        @Override
        public void close() throws IOException {
            // Only the first call closes the stream, and write checks the same flag.
            if (!closed.get()) {
                writer.close();
                closed.set(true);
            }
        }

        public long numOfVariants() {
            return counter.get();
        }

        public File getFile() {
            return file;
        }
    }
}
