/*
 * Converts variants into a PLINK 2 fileset: each variant's site data goes to a .pvar file through
 * a VCFWriter, while its genotypes are packed into a small binary record and appended to a
 * zstd-compressed temp file for that part. Writes to different parts use separate temp files, and
 * a shared counter and phasing flag are updated as records arrive. close() must come last: it
 * finishes every part, closes the pvar output, then drives pgenlib from an embedded Python
 * interpreter to replay each temp file in part order into the .pgen, using the final count as
 * variant_ct.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import com.github.luben.zstd.ZstdOutputStream;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFWriter;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.writer.ChannelWriterStream;
import edu.ixlaza.pmglab.pyserve.GlobalPythonInterpreter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

class PGENWriter extends PLINKWriter {
    final VCFWriter pvarWriter;
    /**
     * One compressed stream per part, created on the first variant written to that part; a null
     * entry means the part got no records and close() skips its file.
     */
    final ZstdOutputStream[] pgenWriters;
    /**
     * Temp file behind each stream, kept at the same index so close() can replay the parts in
     * index order.
     */
    final File[] genotypeFiles;

    /**
     * Set once any written variant has phased genotypes; close() passes it to pgenlib as
     * hardcall_phase_present.
     */
    final AtomicBoolean anyPhased = new AtomicBoolean(false);

    PGENWriter(String file, int nParts, IndexableSet<String> individuals, ICCFMeta meta) throws IOException {
        super(file, nParts, PLINKType.PGEN, individuals);

        this.pgenWriters = new ZstdOutputStream[nParts];
        this.genotypeFiles = new File[nParts];

        // setup pvar writer
        pvarWriter = VCFWriter.setOutput(new File(file + ".pvar")).addMeta(meta).instance(nParts);
    }

    // Record layout: [phased flag (1 byte)] [number of alleles (1 byte)] [genotype codes]
    // unphased with at most 2 alleles: one byte per genotype (allele count, 3 = missing)
    // otherwise: two bytes per genotype (left allele, right allele)
    private static void encodeTo(IGenotypes genotypes, int numOfAllele, ByteStream reused) {
        // The record length depends only on numOfAllele, phasing and the sample count, so the
        // Python loop in close() knows how many bytes follow the two-byte prefix: with 1000
        // samples an unphased biallelic record is 1002 bytes and any other record is 2002.
        boolean phased = genotypes.isPhased();

        if (numOfAllele == 0) {
            // no alleles: every genotype code is 0
            int pointer = 0;

            reused.wRequire(genotypes.size() + 2);
            byte[] codes = reused.bytes();

            codes[pointer++] = (byte) (genotypes.isPhased() ? 1 : 0);
            codes[pointer++] = (byte) numOfAllele;

            int l = genotypes.size();
            for (int i = 0; i < l; i++) {
                codes[pointer++] = 0;
            }

            // The codes were written straight into the backing array, so the write position is
            // advanced to the end of the record here.
            reused.wSeek(genotypes.size() + 2);

        } else if (!phased && numOfAllele <= 2) {
            // one byte per genotype
            int pointer = 0;

            reused.wRequire(genotypes.size() + 2);
            byte[] codes = reused.bytes();

            codes[pointer++] = (byte) (genotypes.isPhased() ? 1 : 0);
            codes[pointer++] = (byte) numOfAllele;

            for (Genotype genotype : genotypes) {
                // Diploid calls store getAC(); any call whose AN is not 2 gets code 3, and
                // append_biallelic receives these bytes unchanged.
                if (genotype.getAN() == 2) {
                    codes[pointer++] = (byte) genotype.getAC();
                } else {
                    codes[pointer++] = 3;
                }
            }

            reused.wSeek(genotypes.size() + 2);
        } else {
            // two bytes per genotype
            int pointer = 0;

            reused.wRequire(genotypes.size() * 2 + 2);
            byte[] codes = reused.bytes();

            codes[pointer++] = (byte) (genotypes.isPhased() ? 1 : 0);
            codes[pointer++] = (byte) numOfAllele;

            for (Genotype genotype : genotypes) {
                // Non-diploid calls are replaced by Genotype.MISSING so every sample still takes
                // exactly two bytes.
                if (genotype.getAN() != 2) {
                    genotype = Genotype.MISSING;
                }
                // Allele values are narrowed to one byte; close() reads them back as unsigned and
                // turns 255 into -9 before append_alleles.
                codes[pointer++] = (byte) genotype.left();
                codes[pointer++] = (byte) genotype.right();
            }

            reused.wSeek(genotypes.size() * 2 + 2);
        }
    }

    // escapes a value for use inside a double-quoted Python string literal
    private static String toPythonString(String value) {
        // Backslashes are doubled first; doing it later would also double the backslashes added
        // for quotes and line breaks. Example: a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void write(int partIndex, Variant variant) throws IOException {
        if (closed.get()) {
            throw new IllegalStateException("IO Stream closed");
        }

        if (variant == null) {
            return;
        }

        // monomorphic variant
        if (variant.numOfAlleles() <= 1) {
            // Such variants get neither a pvar line nor a genotype record and are not counted,
            // which keeps the pvar lines and pgen records in step.
            return;
        }

        // 1. setup writer
        if (pgenWriters[partIndex] == null) {
            synchronized (this) {
                // Part index 0 maps to file part1 in tempDir; deleteOnExit removes the file if
                // close() never runs.
                genotypeFiles[partIndex] = new File(tempDir, "part" + (partIndex + 1));
                genotypeFiles[partIndex].deleteOnExit();
                pgenWriters[partIndex] = new ZstdOutputStream(new ChannelWriterStream(genotypeFiles[partIndex]), 4);
            }
        }

        IGenotypes genotypes = variant.getGenotypes();
        // Missing or empty genotypes become a ConstantGenotypes sized to the sample list, so the
        // record still holds one entry per sample; any other size mismatch is rejected because
        // close() reads a fixed sample count per record.
        if (genotypes == null || genotypes.size() == 0) {
            genotypes = new ConstantGenotypes(individuals.size(), null);
        } else if (genotypes.size() != individuals.size()) {
            throw new GTBComponentException("Invalid genotypes: " + variant.getCoordinate() + " takes " + individuals.size() + " genotypes, but " + genotypes.size() + " given");
        }

        if (genotypes.isPhased() && !anyPhased.get()) {
            anyPhased.set(true);
        }

        // normalise ID before writing the pvar record
        variant.setProperty("ID", VCFWriter.ID_TO_ASCII(variant.getProperty("ID"), variant));

        // The pvar line and the genotype record go to the same part index, so their order matches
        // within each part.
        pvarWriter.write(partIndex, variant);

        // Each thread reuses its own ByteStream; encodeTo overwrites it from index 0 on every
        // call.
        ByteStream container = ByteStream.getThreadInstance();
        encodeTo(genotypes, variant.numOfAlleles(), container);

        pgenWriters[partIndex].write(container.bytes(), container.offset(), container.length());

        // Counts only records actually written; close() passes this total as variant_ct.
        counter.addAndGet(1);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed.get()) {
            return;
        }

        // Marked closed before the parts are finished, so any later write() throws.
        closed.set(true);

        // Finishing a part closes its zstd stream, flushing the data the Python step will read,
        // and ends that part of the pvar output.
        for (int i = 0; i < pgenWriters.length; i++) {
            finish(i);
        }

        pvarWriter.close();

        // The number from next() suffixes every Python variable this close() creates, giving them
        // distinct names.
        String ID = String.valueOf(GlobalPythonInterpreter.next());
        GlobalPythonInterpreter interpreter = new GlobalPythonInterpreter();

        // allele_ct_limit is 255, the largest value the one-byte allele field of a record can
        // hold.
        interpreter.exec(
                "import numpy as np\n" +
                        "import zstandard as zstd\n" +
                        "import pgenlib\n" +
                        "pgenwriter_pgen_" + ID + " = pgenlib.PgenWriter(\"" + toPythonString(file + ".pgen") + "\".encode(\"utf-8\"),\n" +
                        "    sample_ct=" + individuals.size() + ", variant_ct=" + counter.get() + ", allele_ct_limit=" + 255 +
                        ", hardcall_phase_present=" + (anyPhased.get() ? "True" : "False") + ")");

        // The Python loop below reads the two prefix bytes, then a block of one or two bytes per
        // sample chosen by the same rule encodeTo used.
        for (File genotypeFile : genotypeFiles) {
            if (genotypeFile == null) {
                continue;
            }

            // 1. read phased flag
            // 2. read number of alleles
            // 3. read genotype codes and append them to the pgen file
            interpreter.exec("pgenwriter_dctx_" + ID + " = zstd.ZstdDecompressor()\n" +
                    "with open(\"" + toPythonString(genotypeFile.toString()) + "\",\"rb\") as compressed_file:\n" +
                    "    with pgenwriter_dctx_" + ID + ".stream_reader(compressed_file) as reader:\n" +
                    "        while True:\n" +
                    "            chunk = reader.read(2)\n" +
                    "            if not chunk:\n" +
                    "                break\n" +
                    "            phased = (chunk[0] & 0xFF) == 1\n" +
                    "            allele = chunk[1] & 0xFF\n" +
                    "            if not phased and allele <= 2:\n" +
                    "                chunk = reader.read(" + (individuals.size()) + ")\n" +
                    "                genotypes = np.frombuffer(chunk, dtype=np.int8)\n" +
                    "                pgenwriter_pgen_" + ID + ".append_biallelic(genotypes)\n" +
                    "            else:\n" +
                    "                chunk = reader.read(" + (individuals.size() * 2) + ")\n" +
                    "                genotypes = np.frombuffer(chunk, dtype=np.uint8).astype(np.int32)\n" +
                    "                genotypes[genotypes == 255] = -9\n" +
                    "                pgenwriter_pgen_" + ID + ".append_alleles(genotypes, all_phased=phased, allele_ct=allele)");

            // Each temp file is deleted right after its records have been appended.
            FileUtils.delete(genotypeFile);
        }

        FileUtils.delete(tempDir);
        // The pgen writer is closed only after all parts are appended, when the appended record
        // count equals the variant_ct given at creation.
        interpreter.exec("pgenwriter_pgen_" + ID + ".close()");
        interpreter.close();
    }

    @Override
    public void finish(int partIndex) throws IOException {
        // Parts that never opened a stream also skip the pvar finish call.
        if (pgenWriters[partIndex] != null) {
            pgenWriters[partIndex].close();

            pvarWriter.finish(partIndex);
        }
    }
}
