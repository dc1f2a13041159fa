/*
 * Writes two variants for five individuals as a PLINK BED file set with PLINKWriter, loads the set
 * with PLINKFile and reads it back with PLINKReader. The read pass checks individual order,
 * variant count, positions, alleles, the ID property and each genotype by identity, missing calls
 * included. It then expects null past the last variant. A second reader checks that seek jumps to
 * a variant by its index.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LargeGenotypes;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A PLINK BED file set written from variants reads back the same genotypes.
 */
class BEDFileTest {
    @TempDir
    Path dir;

    @Test
    void readsTheGenotypesOfABedFileSet() throws IOException {
        String prefix = dir.resolve("set").toString();
        IndexableSet<String> individuals = new LinkedSet<>(new String[]{"s1", "s2", "s3", "s4", "s5"});
        // One row per variant and one column per individual, with a missing call in each row so
        // that the missing code also round trips.
        Genotype[][] genotypes = {
                {Genotype.of(0, 0), Genotype.of(0, 1), Genotype.of(1, 1), Genotype.MISSING, Genotype.of(0, 1)},
                {Genotype.of(1, 1), Genotype.MISSING, Genotype.of(0, 0), Genotype.of(0, 0), Genotype.of(1, 1)}};

        PLINKWriter writer = PLINKWriter.instanceOf(prefix, PLINKType.BED, 1, individuals, ICCFMeta.EMPTY);
        for (int i = 0; i < genotypes.length; i++) {
            LargeGenotypes container = new LargeGenotypes(individuals.size(), false);
            for (int j = 0; j < individuals.size(); j++) {
                container.set(j, genotypes[i][j]);
            }
            Variant variant = new Variant("1", 100 * (i + 1)).addAllele("A").addAllele("T");
            variant.setGenotypes(container);
            variant.setProperty("ID", "rs" + i);
            writer.write(0, variant);
        }
        // The writer is closed before PLINKFile.load, so the loaded set holds both variants.
        writer.close();

        PLINKFile file = PLINKFile.load(prefix, PLINKType.BED);
        // Wrapping both in List compares the individuals in order, not just as sets.
        assertEquals(new List<>(individuals), new List<>(file.getIndividuals()));
        assertEquals(2, file.numOfVariants());

        try (PLINKReader reader = file.instance(true)) {
            for (int i = 0; i < genotypes.length; i++) {
                Variant variant = reader.read();
                assertEquals(100 * (i + 1), variant.getPosition());
                assertEquals("A", variant.alleleOfIndex(0));
                assertEquals("T", variant.alleleOfIndex(1));
                assertEquals("rs" + i, variant.getProperty("ID"));
                for (int j = 0; j < individuals.size(); j++) {
                    assertSame(genotypes[i][j], variant.getGenotypes().get(j), "variant " + i + " individual " + j);
                }
            }
            assertNull(reader.read());
        }

        // seeking to a variant reads its genotype block
        try (PLINKReader reader = file.instance(true)) {
            // Variant indexes start at 0, so this is the second variant, whose fifth individual is
            // 1/1.
            reader.seek(1);
            assertSame(Genotype.of(1, 1), reader.read().getGenotypes().get(4));
        }
    }
}
