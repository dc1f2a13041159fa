package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.gtb.exception.InvalidPLINKFileException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.writer.WriterStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes variants as a PLINK binary genotype file set named by a path prefix, in one or more parts
 * (part 0 first). The individuals file (.fam or .psam, each individual its own family) is written
 * when the writer is created.
 */
public abstract class PLINKWriter implements Closeable {
    final String file;
    final int nParts;
    final PLINKType type;
    final IndexableSet<String> individuals;
    final File tempDir;
    final AtomicLong counter = new AtomicLong(0);
    final AtomicBoolean closed = new AtomicBoolean(false);

    PLINKWriter(String file, int nParts, PLINKType type, IndexableSet<String> individuals) throws IOException {
        this.file = file;
        // A part count below 1 becomes 1.
        this.nParts = Math.max(1, nParts);
        this.type = type;
        this.individuals = individuals;
        // A temporary directory is made for every writer, even with one part.
        this.tempDir = RuntimeProperty.createTempDir();

        // The individuals file is written and closed here, before any variant. Its order is the
        // order the genotypes must follow.
        try (WriterStream writer = new WriterStream(new File(file + (type == PLINKType.BED ? ".fam" : ".psam")), WriterStream.Option.DEFAULT)) {
            if (type == PLINKType.PGEN) {
                // The .psam header names a single IID column, so each following line holds just
                // the name.
                writer.writeChar("#IID\n");
            }
            for (String individual : individuals) {
                if (type == PLINKType.BED) {
                    // FID IID PAT MAT SEX PHENOTYPE
                    writer.writeChar(individual + "\t" + individual + "\t0\t0\t0\t-9\n");
                } else {
                    writer.writeChar(individual + "\n");
                }
            }
        }
    }

    /**
     * @param file        the path prefix of the file set
     * @param type        BED (.bed/.bim/.fam) or PGEN (.pgen/.pvar/.psam)
     * @param nParts      number of parts
     * @param individuals the individuals, in genotype order
     * @param meta        meta information written to the .pvar header (PGEN only)
     */
    public static PLINKWriter instanceOf(String file, PLINKType type, int nParts, IndexableSet<String> individuals, ICCFMeta meta) throws IOException {
        if (type == PLINKType.BED) {
            return new BEDWriter(file, nParts, individuals);
        } else if (type == PLINKType.PGEN) {
            return new PGENWriter(file, nParts, individuals, meta);
        }

        // A null type also ends here, since neither comparison matches.
        throw new InvalidPLINKFileException("Unknown plink binary genotype format: " + type);
    }

    /**
     * Writes a variant to a part; variants with fewer than two alleles are skipped.
     */
    public abstract void write(int partIndex, Variant variant) throws IOException;

    /**
     * Finishes a part; nothing more is written to it.
     */
    public abstract void finish(int partIndex) throws IOException;

    @Override
    public abstract void close() throws IOException;
}
