/*
 * Writes variants as a tab-separated .bim text file plus a .bed genotype file, with output split
 * into numbered parts that can be filled independently. Part 0 writes straight into the final .bed
 * after its header, while every other part writes to a temporary file created on the first variant
 * sent to that part. Each write fills that part's bim record and appends the variant's encoded
 * genotype row to that part's stream. Close finishes every part, then appends the temporary files
 * onto the .bed in part order, so rows end up grouped by part index; any write after close throws.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.BEDGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.writer.IHeaderFormatter;
import edu.ixlaza.pmglab.io.text.writer.Joiner;
import edu.ixlaza.pmglab.io.text.writer.TextWriter;
import edu.ixlaza.pmglab.io.writer.ChannelAppendStream;
import edu.ixlaza.pmglab.io.writer.ChannelWriterStream;

import java.io.File;
import java.io.IOException;

class BEDWriter extends PLINKWriter {
    final TextWriter bimWriter;
    /**
     * One reusable record per part, overwritten field by field on every write, so each part is
     * expected to be written by one caller at a time.
     */
    final TextRecord[] bimRecords;
    /**
     * Slot 0 targets the final .bed file; higher slots point at temporary part files and stay null
     * until their part is first written.
     */
    final ChannelWriterStream[] bedWriters;
    /**
     * Only parts 1 and up get a temporary file; slot 0 stays null, which is why close starts
     * copying from index 1.
     */
    final File[] genotypeFiles;

    BEDWriter(String file,
              int nParts,
              IndexableSet<String> individuals) throws IOException {
        super(file, nParts, PLINKType.BED, individuals);

        bimRecords = new TextRecord[nParts];
        bedWriters = new ChannelWriterStream[this.nParts];
        genotypeFiles = new File[this.nParts];

        // init the bim writer
        bimWriter = TextWriter
                .setOutput(new File(file + ".bim"))
                .addFields("CHROM", "SNP", "CM", "POS", "A1", "A2")
                .setHeaderFormatter(IHeaderFormatter.NO_HEADER_LINE)
                .setValueJoiner(Joiner.TAB)
                .instance(nParts);
        // Only part 0 gets its record up front; the other parts get theirs lazily in write,
        // copying these keys.
        bimRecords[0] = new TextRecord(bimWriter.keys());

        // init the bed writer
        bedWriters[0] = new ChannelWriterStream(new File(file + ".bed"));
        // The fixed three-byte header must precede every genotype row, because close appends the
        // other parts after whatever part 0 wrote here.
        bedWriters[0].write(new byte[]{(byte) 0x6C, (byte) 0x1B, (byte) 0x01});
    }

    @Override
    public void write(int partIndex,
                      Variant variant) throws IOException {
        // throws an exception if the writer is closed
        if (this.closed.get()) {
            throw new IllegalStateException("IO Stream closed");
        }

        if (variant == null) {
            return;
        }

        // Variants with fewer than two alleles are dropped before anything is written or counted,
        // so the bim and bed stay in step.
        if (variant.numOfAlleles() <= 1) {
            // variant without alternative alleles
            return;
        }

        // lazily create the writers of this part
        if (this.bedWriters[partIndex] == null) {
            // The second null check inside the lock stops two threads from both creating a
            // temporary file and stream for the same part.
            synchronized (this) {
                if (this.bedWriters[partIndex] == null) {
                    this.genotypeFiles[partIndex] = new File(tempDir, "part" + partIndex);
                    // Marks the temporary file for removal at exit even if close is never reached.
                    this.genotypeFiles[partIndex].deleteOnExit();
                    this.bedWriters[partIndex] = new ChannelWriterStream(genotypeFiles[partIndex]);
                    this.bimRecords[partIndex] = new TextRecord(bimRecords[0].keys());
                }
            }
        }

        // ---------------------------------------------------
        IGenotypes genotypes = variant.getGenotypes();

        // With no genotypes, every individual is treated as missing; for 100 individuals this
        // builds 100 missing genotypes so the bed row still has the right width.
        if (genotypes == null || genotypes.size() == 0) {
            // constant genotypes
            // all genotypes are missing
            genotypes = new ConstantGenotypes(this.individuals.size(), null);
        } else {
            // check whether the length of the genotypes and the samples are the same
            if (genotypes.size() != this.individuals.size()) {
                // Every non-empty genotype set must hold exactly one genotype per individual,
                // otherwise the bed row would be misaligned with the sample list.
                throw new GTBComponentException("Invalid genotypes: " + variant.getCoordinate() + " takes " + this.individuals.size() + " genotypes, but " + genotypes.size() + " given");
            }
        }

        // ---------------------------------------------------
        // refine alleles
        TextRecord record = bimRecords[partIndex];
        record.set("CHROM", variant.getChromosome().getName());
        record.set("POS", variant.getPosition());

        // The first two alleles are kept when the variant is biallelic or no sample carries an
        // allele code of 2 or more; a triallelic site where nobody carries allele 2 keeps alleles
        // 0 and 1 without recoding.
        if (variant.numOfAlleles() == 2
                || genotypes.counter().count(g -> g.left() >= 2 || g.right() >= 2) == 0) {
            // is the biallelic variant or the variant carries only 0 and 1 allele code
            record.set("A1", variant.alleleOfIndex(0));
            record.set("A2", variant.alleleOfIndex(1));
        } else {
            // multiallelic variant
            int[] ACs = genotypes.counter().getACs();

            // An allele count array of length two or less means only codes 0 and 1 were counted,
            // so the first two alleles still apply.
            if (ACs.length <= 2) {
                // allele 0 is the reference allele, multiallelic variant has only length 2 of alleles
                record.set("A1", variant.alleleOfIndex(0));
                record.set("A2", variant.alleleOfIndex(1));
            } else {
                // Allele indexes are ordered by their allele counts and the two used are taken
                // from the tail of that ordering; the genotypes are then recoded to just those two
                // alleles so the bed row matches A1 and A2.
                IntList indexes = IntList.range(0, ACs.length - 1);
                indexes.sortWith(ACs);

                int a1 = indexes.lastGet(1);
                int a2 = indexes.lastGet(0);
                record.set("A1", variant.alleleOfIndex(a1));
                record.set("A2", variant.alleleOfIndex(a2));

                // replace the biallelic genotypes
                genotypes = genotypes.toBiallelic(a1, a2, 0);
            }
        }

        // ---------------------------------------------------
        String snp = variant.getProperty("ID") == null ? "." : variant.getProperty("ID").toString();
        // A missing, empty or "." ID is replaced by a name built from the chromosome, position and
        // the chosen A1 and A2, so it must run after the alleles are set.
        if (snp.length() == 0 || snp.equals(".")) {
            // generates variant name
            snp = variant.getChromosome() + ":" + variant.getPosition() + "_" + record.get("A1") + "_" + record.get("A2");
        }
        record.set("SNP", snp);

        // A missing, empty or "." CM value becomes "0".
        String CM = variant.getProperty("CM") == null ? "0" : variant.getProperty("CM").toString();
        if (CM.length() == 0 || CM.equals(".")) {
            CM = "0";
        }
        record.set("CM", CM);

        // ---------------------------------------------------
        // write this line
        bimWriter.write(partIndex, record);
        // The bim line and the bed row for a variant go to the same part, keeping line i of the
        // bim aligned with row i of the bed once parts are joined.
        bedWriters[partIndex].write(BEDGenotypes.load(genotypes).toBED());

        // increase the counter
        this.counter.addAndGet(1L);
    }

    /**
     * Repeated calls return at once; the flag is raised before the parts are finished, so a write
     * arriving afterwards throws instead of using a closed stream.
     */
    @Override
    public synchronized void close() throws IOException {
        if (this.closed.get()) {
            return;
        }
        this.closed.set(true);

        for (int i = 0; i < bedWriters.length; i++) {
            finish(i);
        }
        bimWriter.close();

        // write all genotypes
        ChannelAppendStream output = new ChannelAppendStream(new File(this.file + ".bed"));
        // Parts are appended in index order after part 0's rows, and each temporary file is
        // deleted once its bytes are transferred.
        for (int i = 1; i < this.genotypeFiles.length; i++) {
            if (this.genotypeFiles[i] != null) {
                ISeekableReaderStream reader = LiveFile.of(this.genotypeFiles[i]).openAsBinary();
                reader.transferTo(0L, reader.length(), output);
                reader.close();
                FileUtils.delete(this.genotypeFiles[i]);
            }
        }
        output.close();

        // remove the created directory
        FileUtils.delete(tempDir);
    }

    /**
     * Closes this part's bed stream if it was ever opened and finishes its bim part; close calls
     * this for every part.
     */
    @Override
    public void finish(int partIndex) throws IOException {
        if (bedWriters[partIndex] != null) {
            bedWriters[partIndex].close();
        }
        bimWriter.finish(partIndex);
    }
}
