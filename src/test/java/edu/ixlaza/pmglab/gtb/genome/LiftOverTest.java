/*
 * Writes a two-chain file to a temporary folder, loads it with LiftOver.of, and converts
 * coordinates and variants through it. Positions are 1-based while chain blocks are 0-based and
 * half-open, so each expected value is the block offset plus one. Positions in a gap, past a
 * chain's end or on a chromosome with no chain convert to null.
 */
package edu.ixlaza.pmglab.gtb.genome;

import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Coordinates lift over through the blocks of a small UCSC chain file.
 */
class LiftOverTest {
    @TempDir
    Path dir;

    @Test
    void liftsOverThroughChainBlocks() throws IOException {
        Path chain = dir.resolve("test.over.chain");
        Files.writeString(chain, ""
                // chr1 [100, 200) -> [500, 600), gap of 50 on chr1, then [250, 300) -> [600, 650)
                + "chain 1000 chr1 1000 + 100 300 chr1 1000 + 500 650 1\n"
                + "100 50 0\n"
                + "50\n\n"
                // chr2 [0, 100) -> chr3 on the reverse strand of a 800 base sequence
                + "chain 500 chr2 1000 + 0 100 chr3 800 - 0 100 2\n"
                + "100\n");
        LiftOver liftOver = LiftOver.of(chain.toString());

        // chr1 and 1 name the same chromosome; 101 is 0-based 100, the start of the first block,
        // which maps to 500 and is reported as 501.
        assertEquals(new Coordinate(Chromosome.get("1"), 501), liftOver.convert(new Coordinate(Chromosome.get("chr1"), 101)));
        assertEquals(new Coordinate(Chromosome.get("1"), 600), liftOver.convert(new Coordinate(Chromosome.get("1"), 200)));
        // 220 falls in the 50-base gap of chr1, which has no query counterpart.
        assertNull(liftOver.convert(new Coordinate(Chromosome.get("1"), 220)));
        assertEquals(new Coordinate(Chromosome.get("1"), 601), liftOver.convert(new Coordinate(Chromosome.get("1"), 251)));
        assertNull(liftOver.convert(new Coordinate(Chromosome.get("1"), 301)));
        assertNull(liftOver.convert(new Coordinate(Chromosome.get("5"), 101)));

        Variant variant = liftOver.convert(new Variant("chr2", 10).addAllele("A").addAllele("G"));
        // On the reverse strand of the 800-base sequence, 0-based 9 maps to 800 - 1 - 9 = 790,
        // reported as 791, and both alleles are complemented.
        assertEquals(new Coordinate(Chromosome.get("3"), 791), variant.getCoordinate());
        assertEquals("T", variant.alleleOfIndex(0));
        assertEquals("C", variant.alleleOfIndex(1));
        // A two-base allele on this reverse-strand chain gives null.
        assertNull(liftOver.convert(new Variant("2", 10).addAllele("AT").addAllele("A")));

        Coordinate coordinate = new Coordinate(Chromosome.get("1"), 101);
        assertEquals(coordinate, LiftOver.ITSELF.convert(coordinate));
    }
}
