package edu.ixlaza.pmglab.gtb.genome.coordinate.liftover;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts coordinates from one reference genome assembly to another with a UCSC chain file
 * (https://genome.ucsc.edu/goldenPath/help/chain.html).
 * <p>
 * A position is mapped through the aligned block that covers it; where blocks of several chains
 * cover it, the chain with the highest score is used. A position in no block cannot be converted.
 */
public class LiftOver {
    /**
     * Keeps every coordinate as it is.
     */
    public static final LiftOver ITSELF = new LiftOver("itself", new HashMap<>());

    /**
     * Chains already read are kept here, keyed by the exact string given to of. Entries are never
     * removed.
     */
    private static final Map<String, LiftOver> LOADED = new ConcurrentHashMap<>();
    /**
     * The table is indexed by character code below 128. A zero entry means no complement, so only
     * upper-case A, C, G, T and N can be complemented.
     */
    private static final char[] COMPLEMENT = new char[128];

    static {
        COMPLEMENT['A'] = 'T';
        COMPLEMENT['T'] = 'A';
        COMPLEMENT['C'] = 'G';
        COMPLEMENT['G'] = 'C';
        COMPLEMENT['N'] = 'N';
    }

    final String name;
    final Map<Chromosome, Blocks> blocks;

    private LiftOver(String name, Map<Chromosome, Blocks> blocks) {
        this.name = name;
        this.blocks = blocks;
    }

    /**
     * Gets the liftover of a chain: either the path of a chain file, or a chain name such as
     * "hg19ToHg38", whose file "hg19ToHg38.over.chain.gz" (or "hg19ToHg38.over.chain") is found
     * through {@link Channel}. A chain is read once and then reused.
     *
     * @param chain chain file path or chain name
     * @return the liftover
     * @throws IOException if the chain file cannot be found or read
     */
    public static LiftOver of(String chain) throws IOException {
        // This is the lock-free path for chains already loaded. A miss is checked again under the
        // lock, so each chain is read only once.
        LiftOver liftOver = LOADED.get(chain);
        if (liftOver != null) {
            return liftOver;
        }

        synchronized (LOADED) {
            liftOver = LOADED.get(chain);
            if (liftOver == null) {
                LiveFile file;
                // An existing file path takes precedence over a chain name, and the compressed
                // file over the plain one.
                if (LiveFile.exists(chain)) {
                    file = LiveFile.of(chain);
                } else {
                    file = Channel.get("liftover", chain + ".over.chain.gz");
                    if (file == null) {
                        file = Channel.get("liftover", chain + ".over.chain");
                    }
                }

                if (file == null) {
                    throw new FileNotFoundException("Chain file of " + chain + " is not found (expected " + chain + ".over.chain.gz in a resource folder such as ./resources/liftover)");
                }

                liftOver = new LiftOver(chain, load(file));
                LOADED.put(chain, liftOver);
            }

            return liftOver;
        }
    }

    private static Map<Chromosome, Blocks> load(LiveFile file) throws IOException {
        // raw collects the blocks of each source chromosome. targets lists the query chromosomes
        // in order of first appearance, and each block stores its index into that list.
        Map<Chromosome, List<long[]>> raw = new HashMap<>();
        List<Chromosome> targets = new ArrayList<>();

        try (ReaderStream reader = file.openAsText()) {
            Bytes line;
            // These header values carry over to the alignment lines that follow. current stays
            // null until the first chain header.
            List<long[]> current = null;
            long score = 0;
            int tPos = 0;
            int qPos = 0;
            int qSize = 0;
            boolean qReverse = false;
            int target = -1;

            while ((line = reader.readline()) != null) {
                String text = line.toString().trim();
                if (text.length() == 0 || text.startsWith("#")) {
                    continue;
                }

                String[] items = text.split("\\s+");
                if (items[0].equals("chain")) {
                    // chain score tName tSize tStrand tStart tEnd qName qSize qStrand qStart qEnd id
                    if (items.length < 12) {
                        throw new IOException("Malformed chain header in " + file + ": " + text);
                    }
                    // Chain starts are 0-based. On a "-" query strand, qStart counts from the end
                    // of the query chromosome, and mapPosition turns it back using qSize.
                    score = Long.parseLong(items[1]);
                    current = raw.computeIfAbsent(Chromosome.get(items[2]), key -> new ArrayList<>());
                    tPos = Integer.parseInt(items[5]);
                    Chromosome query = Chromosome.get(items[7]);
                    target = targets.indexOf(query);
                    if (target == -1) {
                        target = targets.size();
                        targets.add(query);
                    }
                    qSize = Integer.parseInt(items[8]);
                    qReverse = items[9].equals("-");
                    qPos = Integer.parseInt(items[10]);
                } else {
                    if (current == null) {
                        throw new IOException("Alignment data before any chain header in " + file + ": " + text);
                    }

                    // size [dt dq]: an aligned block, then the gaps before the next block
                    int size = Integer.parseInt(items[0]);
                    // The block layout is {tStart, tEnd, qStart, query index, qSize or -1, score},
                    // 0-based and half-open. For example, tPos 100 and size 50 give [100, 150).
                    current.add(new long[]{tPos, tPos + size, qPos, target, qReverse ? qSize : -1, score});
                    tPos += size;
                    qPos += size;
                    // The last line of a chain holds only the size. Otherwise the two gaps move
                    // both sides: "50 10 5" advances tPos by 60 and qPos by 55.
                    if (items.length >= 3) {
                        tPos += Integer.parseInt(items[1]);
                        qPos += Integer.parseInt(items[2]);
                    }
                }
            }
        }

        // Every Blocks shares one queries array, so a query index from any chain resolves against
        // it.
        Chromosome[] queries = targets.toArray(new Chromosome[0]);
        Map<Chromosome, Blocks> blocks = new HashMap<>();
        for (Map.Entry<Chromosome, List<long[]>> entry : raw.entrySet()) {
            blocks.put(entry.getKey(), new Blocks(entry.getValue(), queries));
        }
        return blocks;
    }

    /**
     * Converts a 1-based coordinate.
     *
     * @param coordinate the coordinate on the source assembly
     * @return the coordinate on the target assembly, or null if it cannot be converted
     */
    public Coordinate convert(Coordinate coordinate) {
        // ITSELF returns the same object, and null passes through unchanged.
        if (this == ITSELF || coordinate == null) {
            return coordinate;
        }

        long[] block = find(coordinate);
        if (block == null) {
            return null;
        }

        // This is not null here, since find only returns a block when this chromosome has blocks.
        Blocks chromosomeBlocks = blocks.get(coordinate.getChromosome());
        return new Coordinate(chromosomeBlocks.queries[(int) block[3]], mapPosition(block, coordinate.getPosition()));
    }

    /**
     * Converts a variant: the returned variant has the converted coordinate and shares the alleles,
     * genotypes and properties of the given one (see {@link Variant#setCoordinate}). On a block
     * aligned to the reverse strand, a variant whose alleles are all single bases gets the
     * complementary bases, which the shared allele set of the given variant then holds too; any
     * other variant there cannot be converted.
     *
     * @param variant the variant on the source assembly
     * @return the variant on the target assembly, or null if it cannot be converted
     */
    public Variant convert(Variant variant) {
        if (this == ITSELF || variant == null) {
            return variant;
        }

        long[] block = find(variant.getCoordinate());
        if (block == null) {
            return null;
        }

        Coordinate coordinate = new Coordinate(blocks.get(variant.getChromosome()).queries[(int) block[3]], mapPosition(block, variant.getPosition()));
        // On a forward-strand block only the coordinate changes, and the alleles stay as they are.
        if (block[4] == -1) {
            return variant.setCoordinate(coordinate);
        }

        String[] alleles = new String[variant.numOfAlleles()];
        for (int i = 0; i < alleles.length; i++) {
            String allele = variant.alleleOfIndex(i);
            // Anything but a single character gets 0, whose COMPLEMENT entry is 0, so longer or
            // empty alleles stop the conversion. The >= 128 test keeps the index inside the table.
            char base = allele.length() == 1 ? allele.charAt(0) : 0;
            if (base >= 128 || COMPLEMENT[base] == 0) {
                // This return comes before setCoordinate, so the given variant is left unchanged.
                return null;
            }
            alleles[i] = String.valueOf(COMPLEMENT[base]);
        }

        Variant converted = variant.setCoordinate(coordinate).clearAlleles();
        return converted.addAlleles(alleles);
    }

    private long[] find(Coordinate coordinate) {
        Blocks chromosomeBlocks = blocks.get(coordinate.getChromosome());
        // Coordinates are 1-based and blocks are 0-based, so position 1 is looked up as 0.
        return chromosomeBlocks == null ? null : chromosomeBlocks.find(coordinate.getPosition() - 1);
    }

    private static int mapPosition(long[] block, int position) {
        // 0-based offset inside the block; a reverse-strand block counts from the end of the query
        long offset = position - 1 - block[0];
        // Take a block with tStart 100 and qStart 500: position 101 gives offset 0 and query 500,
        // returned as 501. With qSize 1000 on the reverse strand, query becomes 1000 - 1 - 500 =
        // 499, returned as 500.
        long query = block[2] + offset;
        if (block[4] != -1) {
            query = block[4] - 1 - query;
        }
        return (int) (query + 1);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The aligned blocks on one source chromosome, sorted by start, each as
     * {tStart, tEnd, qStart, query index, query size (or -1 on the forward strand), score}.
     */
    private static class Blocks {
        final long[][] blocks;
        final long[] maxEnds;
        final Chromosome[] queries;

        Blocks(List<long[]> blocks, Chromosome[] queries) {
            this.blocks = blocks.toArray(new long[0][]);
            // Sorting by start lets find binary-search the blocks. The sort is stable, so equal
            // starts keep their list order.
            Arrays.sort(this.blocks, (o1, o2) -> Long.compare(o1[0], o2[0]));
            this.maxEnds = new long[this.blocks.length];
            // maxEnds[i] is the largest end among blocks 0..i. This lets the backward scan in find
            // stop once no earlier block reaches the position.
            long maxEnd = Long.MIN_VALUE;
            for (int i = 0; i < this.blocks.length; i++) {
                maxEnd = Math.max(maxEnd, this.blocks[i][1]);
                maxEnds[i] = maxEnd;
            }
            this.queries = queries;
        }

        long[] find(long position) {
            // the last block starting at or before the position
            int low = 0;
            int high = blocks.length - 1;
            // last stays -1 when the position lies before every block, and the scan below then
            // does nothing.
            int last = -1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (blocks[mid][0] <= position) {
                    last = mid;
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }

            long[] best = null;
            for (int i = last; i >= 0 && maxEnds[i] > position; i--) {
                // Ends are exclusive, so position tEnd is not covered. On equal scores, the block
                // met first in this backward scan is kept.
                if (blocks[i][1] > position && (best == null || blocks[i][5] > best[5])) {
                    best = blocks[i];
                }
            }
            return best;
        }
    }
}
