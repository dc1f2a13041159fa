package edu.ixlaza.pmglab.gtb.genome.coordinate;

import edu.ixlaza.pmglab.bytecode.Bytes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A chromosome (contig). There is one object per name, so chromosomes are compared with ==.
 * <p>
 * The human chromosomes 1 ... 22, X, Y and MT have the indexes 1 ... 25 and are found by their
 * name with or without the "chr" prefix (case is ignored, M is MT, 23 and 24 are X and Y). Any
 * other name is a contig of its own, indexed from 26 in the order first seen. Null, empty and "."
 * give {@link #UNKNOWN}, which sorts after every other chromosome.
 */
public final class Chromosome implements Comparable<Chromosome> {
    private static final Map<String, Chromosome> CHROMOSOMES = new ConcurrentHashMap<>();
    private static final List<Chromosome> INDEXES = new ArrayList<>();
    private static final Chromosome[] STANDARD = new Chromosome[25];

    /**
     * Declared before the static block so that it already exists when the block maps "." to it;
     * its index of Integer.MAX_VALUE makes it sort after every other chromosome.
     */
    public static final Chromosome UNKNOWN = new Chromosome(".", Integer.MAX_VALUE);

    static {
        // Pads slot 0 so that a chromosome's position in the list equals its index, e.g.
        // chromosome 1 sits at position 1.
        INDEXES.add(null);
        for (int i = 1; i <= 22; i++) {
            STANDARD[i - 1] = register(String.valueOf(i));
        }
        STANDARD[22] = register("X");
        STANDARD[23] = register("Y");
        STANDARD[24] = register("MT");

        // An alias with no index of its own, so "M" and "MT" are the same object.
        CHROMOSOMES.put("M", STANDARD[24]);
        CHROMOSOMES.put(".", UNKNOWN);
    }

    final String name;
    final int index;
    final Bytes bytes;

    private Chromosome(String name, int index) {
        this.name = name;
        this.index = index;
        this.bytes = new Bytes(name);
    }

    /**
     * Synchronized so that reading the size and appending stay together, and a name raced by two
     * threads still gets one object.
     */
    private static synchronized Chromosome register(String name) {
        Chromosome chromosome = CHROMOSOMES.get(name);
        if (chromosome == null) {
            chromosome = new Chromosome(name, INDEXES.size());
            INDEXES.add(chromosome);
            CHROMOSOMES.put(name, chromosome);
        }

        return chromosome;
    }

    /**
     * Gets the chromosome of a name (see the class description for the accepted forms).
     */
    public static Chromosome get(String name) {
        if (name == null) {
            return UNKNOWN;
        }

        Chromosome chromosome = CHROMOSOMES.get(name);
        if (chromosome != null) {
            return chromosome;
        }

        String normalized = name.trim();
        if (normalized.length() == 0 || normalized.equals(".")) {
            return UNKNOWN;
        }

        String upper = normalized.toUpperCase();
        if (upper.startsWith("CHR")) {
            upper = upper.substring(3);
        }
        if (upper.equals("23")) {
            upper = "X";
        } else if (upper.equals("24")) {
            upper = "Y";
        }

        // A standard chromosome is matched without its prefix and case; any other contig keeps
        // its name as given.
        chromosome = CHROMOSOMES.get(upper);
        // Only indexes 1 ... 25 may match through the uppercased, prefix-free form; a contig
        // registered as "UN" must not capture "chrUn", so that name gets its own entry.
        if (chromosome == null || chromosome.index > 25) {
            chromosome = register(normalized);
        }

        // Later look-ups of the same spelling skip the normalization.
        CHROMOSOMES.putIfAbsent(name, chromosome);
        return chromosome;
    }

    /**
     * Gets the chromosome of an index (1 ... 22, 23 = X, 24 = Y, 25 = MT, then other contigs in the
     * order first seen); an index that no chromosome has gives {@link #UNKNOWN}.
     */
    public static Chromosome get(int index) {
        // Locks because register appends to INDEXES, which is a plain ArrayList.
        synchronized (Chromosome.class) {
            return index >= 1 && index < INDEXES.size() ? INDEXES.get(index) : UNKNOWN;
        }
    }

    /**
     * The human chromosomes 1 ... 22, X, Y and MT.
     */
    public static Chromosome[] values() {
        // Returns a copy so callers cannot change the shared array.
        return STANDARD.clone();
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public Bytes toBytes() {
        return bytes;
    }

    @Override
    public int compareTo(Chromosome o) {
        return Integer.compare(index, o.index);
    }

    @Override
    public String toString() {
        return name;
    }
}
