package edu.ixlaza.pmglab.gtb.genome.coordinate;

/**
 * A 1-based position on a chromosome, on the forward strand. Coordinates are ordered by chromosome
 * index, then by position.
 */
public class Coordinate implements Comparable<Coordinate> {
    final Chromosome chromosome;
    final int position;

    public Coordinate(Chromosome chromosome, int position) {
        // A null chromosome becomes Chromosome.UNKNOWN, so the field is never null and compareTo,
        // equals and hashCode can use it directly.
        this.chromosome = chromosome == null ? Chromosome.UNKNOWN : chromosome;
        this.position = position;
    }

    /**
     * @param chromosome a {@link Chromosome}, or its name (any other object is taken by its text)
     */
    public Coordinate(Object chromosome, int position) {
        // A Chromosome is used as it is. Any other object is looked up by its toString text, and
        // null is passed on as a null name.
        this(chromosome instanceof Chromosome ? (Chromosome) chromosome : Chromosome.get(chromosome == null ? null : chromosome.toString()), position);
    }

    public Chromosome getChromosome() {
        return chromosome;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The position counted in the given way (a 0-based position is one less).
     */
    public int getPosition(PositionType positionType) {
        // Only ZERO_BASED shifts the value. For example, position 100 gives 99.
        return positionType == PositionType.ZERO_BASED ? position - 1 : position;
    }

    public PositionType getPositionType() {
        return PositionType.ONE_BASED;
    }

    public Strand getStrand() {
        return Strand.FORWARD;
    }

    @Override
    public int compareTo(Coordinate o) {
        int status = chromosome.compareTo(o.chromosome);
        return status != 0 ? status : Integer.compare(position, o.position);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinate)) return false;
        Coordinate that = (Coordinate) o;
        // Chromosomes are compared with ==, so two coordinates are equal only when they hold the
        // same Chromosome object.
        return position == that.position && chromosome == that.chromosome;
    }

    @Override
    public int hashCode() {
        return 31 * chromosome.hashCode() + position;
    }

    @Override
    public String toString() {
        return chromosome + ":" + position;
    }
}
