/*
 * Round-trips a small VCF through GTB. Before each test, the four-record VCF for three individuals
 * is converted to a GTB file with an extra ID field, and that file is then indexed. The tests read
 * it back whole, through a coordinate filter, and for a reordered subset of individuals. They also
 * annotate it with a custom database and with another GTB file used as a database. Genotypes are
 * compared with assertSame, so Genotype.of must give back one shared instance for each pair of
 * alleles.
 */
package edu.ixlaza.pmglab.gtb;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.GTBDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.input.VCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A VCF converted to GTB reads back the same variants and genotypes, whole, by range and by a
 * subset of individuals.
 */
class GTBRoundTripTest {
    /**
     * The records cover unphased, phased multi-allelic, haploid and mixed-separator calls, and
     * each record has three individuals A, B and C.
     */
    static final String VCF = "##fileformat=VCFv4.2\n"
            + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tA\tB\tC\n"
            // unphased diploid calls with a missing call
            + "1\t100\trs1\tA\tG\t50\tPASS\tAF=0.5\tGT\t0/1\t1/1\t./.\n"
            // phased multi-allelic calls
            + "1\t200\t.\tC\tT,G\t.\t.\t.\tGT:DP\t0|1:10\t2|0:5\t1|2:7\n"
            // haploid calls
            + "1\t300\t.\tG\tA\t.\t.\t.\tGT\t1\t0\t.\n"
            // a record mixing '/' and '|' is unphased; a half-missing call keeps its allele
            + "2\t50\t.\tT\tC\t.\t.\t.\tGT\t0/.\t1/0\t0|0\n";

    @TempDir
    Path dir;
    /**
     * The GTB made by convert, which every test reads.
     */
    File gtb;

    /**
     * Shorthand for Genotype.of, whose results the tests compare with assertSame.
     */
    static Genotype g(int left, int right) {
        return Genotype.of(left, right);
    }

    @BeforeEach
    void convert() throws IOException {
        File vcf = dir.resolve("in.vcf").toFile();
        // Each test gets a fresh temporary directory, so the VCF and the GTB are rewritten before
        // every test.
        Files.writeString(vcf.toPath(), VCF);
        gtb = dir.resolve("out.gtb").toFile();

        // the conversion of the kgga tasks
        Processor.setInput(new VCFInputOption(vcf))
                .setOutput(new GTBOutputOption(gtb).addField(FieldMeta.of(null, "ID", FieldType.string)),
                        (inputs, output) -> output.addIndividuals(inputs.fastGet(0).getIndividuals()))
                .bridge(variant -> variant)
                .submit(2);
        // The conversion is indexed here, before any test runs, and the range test then checks
        // that this index reports the file as ordered.
        GTBIndexer.setInput(gtb).save(1);
    }

    /**
     * Reads until read() returns null, so the list holds the records in file order.
     */
    static java.util.List<Variant> readAll(GTBReader reader) throws IOException {
        java.util.List<Variant> variants = new ArrayList<>();
        Variant variant;
        while ((variant = reader.read()) != null) {
            variants.add(variant);
        }
        return variants;
    }

    @Test
    void readsBackTheSameVariantsAndGenotypes() throws IOException {
        GTBManager manager = new GTBManager(gtb);
        assertEquals(List.wrap("A", "B", "C"), new List<>(manager.getIndividuals()));
        // There are four records, one for each data line of the VCF.
        assertEquals(4, manager.numOfVariants());

        java.util.List<Variant> variants;
        try (GTBReader reader = new GTBReader(manager)) {
            variants = readAll(reader);
        }

        // Haploid calls keep their allele on the right with -1 on the left, so "1" is g(-1, 1),
        // and the half-missing "0/." also becomes g(-1, 0). A missing call, haploid or diploid, is
        // Genotype.MISSING, and the phased "2|0" keeps its order.
        Genotype[][] expected = {
                {g(0, 1), g(1, 1), Genotype.MISSING},
                {g(0, 1), g(2, 0), g(1, 2)},
                {g(-1, 1), g(-1, 0), Genotype.MISSING},
                {g(-1, 0), g(0, 1), g(0, 0)}};
        // The last record is unphased because it mixes '/' in 0/. and 1/0 with '|' in 0|0.
        boolean[] phased = {false, true, false, false};
        int[] positions = {100, 200, 300, 50};
        for (int i = 0; i < expected.length; i++) {
            Variant variant = variants.get(i);
            assertEquals(positions[i], variant.getPosition());
            assertEquals(phased[i], variant.getGenotypes().isPhased());
            for (int j = 0; j < 3; j++) {
                assertSame(expected[i][j], variant.getGenotypes().get(j), variant + " individual " + j);
            }
        }

        // The VCF wrote the chromosome as "2", yet reading it back gives the same instance as
        // Chromosome.get("chr2").
        assertSame(Chromosome.get("chr2"), variants.get(3).getChromosome());
        assertEquals(List.wrap("C", "T", "G"), new List<>(variants.get(1).getAlleles()));
        assertEquals("rs1", variants.get(0).getProperty("ID"));
        // AC counts the alternate alleles of called individuals: 0/1 gives 1 and 1/1 gives 2,
        // while ./. adds nothing, so AC is 3 and AN is 4.
        assertEquals(3, variants.get(0).getGenotypes().counter().getAC());
        assertEquals(4, variants.get(0).getGenotypes().counter().getAN());
    }

    @Test
    void readsByRangeAndByIndividuals() throws IOException {
        GTBManager manager = new GTBManager(gtb);
        assertTrue(manager.getIndexer().isOrdered());

        // a coordinate range
        java.util.List<Integer> positions = new ArrayList<>();
        // The interval 150~300 is closed, so 1:300 is included while 1:100 falls outside.
        GTBFilter filter = new GTBFilter(manager).setCoordinateFilter(Chromosome.get("1"), new IntInterval(150, 300));
        try (GTBReader reader = new GTBReader(manager)) {
            long pointer;
            // filter() yields one record pointer at a time and returns -1 once no record is left,
            // and each pointer is passed to the reader with seek.
            while ((pointer = filter.filter()) != -1) {
                reader.seek(pointer);
                positions.add(reader.read().getPosition());
            }
        }
        filter.close();
        assertEquals(java.util.List.of(200, 300), positions);

        // a single coordinate, found forward from the position reached
        filter = new GTBFilter(manager);
        try (GTBReader reader = new GTBReader(manager)) {
            // tell gives the pointer of the record that find reached, and the reader seeks to it
            // to read that record.
            assertTrue(filter.find(new Coordinate(Chromosome.get("1"), 300)));
            reader.seek(filter.tell());
            assertEquals(300, reader.read().getPosition());
            // The filter searches forward from 1:300 and 1:250 holds no record, so find returns
            // false. A later coordinate on chromosome 2 is still found.
            assertFalse(filter.find(new Coordinate(Chromosome.get("1"), 250)));
            assertTrue(filter.find(new Coordinate(Chromosome.get("2"), 50)));
        }
        filter.close();

        // a subset of individuals, in another order, with one the file does not hold
        IndexableSet<String> subset = new LinkedSet<>(new String[]{"C", "A", "X"});
        try (GTBReader reader = new GTBReader(manager)) {
            // Pointer 1 is the second record, 1:200, with the phased calls 0|1, 2|0 and 1|2.
            reader.seek(1);
            IGenotypes genotypes = reader.read().getGenotypes().subGenotypes(subset.findIndicesIn(manager.getIndividuals()));
            // C takes the third individual's 1|2 and A the first's 0|1, while the unknown X reads
            // as missing.
            assertArrayEquals(new Genotype[]{g(1, 2), g(0, 1), Genotype.MISSING},
                    new Genotype[]{genotypes.get(0), genotypes.get(1), genotypes.get(2)});
        }
    }

    @Test
    void annotatesTheVariants() throws IOException {
        // adds the number of called alleles, and drops the variant at 1:300 when records may be dropped
        Database<Variant, Variant> database = new Database<>() {
            // The single field is declared under the group Test, which is why it is written below
            // as Test@AN.
            final IFieldCollection fields = new FieldGroupMeta("Test").addField(FieldMeta.of("Test", "AN", FieldType.varInt32)).asUnmodifiable();

            @Override
            public IFieldCollection getAllFields() {
                return fields;
            }

            @Override
            public boolean annotate(List<Variant> sources, long pointer, Variant target) {
                target.setProperty("Test@AN", target.getGenotypes().counter().getAN());
                return target.getPosition() != 300;
            }

            @Override
            public Reader<Variant, Variant, ?> instance() {
                return new Reader<Variant, Variant, Database<Variant, Variant>>(this) {
                    @Override
                    public List<Variant> find(long pointer, Variant target) {
                        return List.EMPTY();
                    }
                };
            }
        };

        File submitted = dir.resolve("submitted.gtb").toFile();
        // submit honours annotate's false and drops 1:300, while append below keeps all four
        // records.
        GTBAnnotator.setInput(new GTBReaderOption(gtb)).setOutput(submitted).addDatabase(database).submit(2);
        File appended = dir.resolve("appended.gtb").toFile();
        GTBAnnotator.setInput(new GTBReaderOption(gtb)).setOutput(appended).addDatabase(database).append(2);

        java.util.List<Variant> variants;
        try (GTBReader reader = new GTBReader(new GTBManager(submitted))) {
            variants = readAll(reader);
        }
        // 1:300 is gone, and the other three records keep their file order, with 2:50 last.
        assertEquals(java.util.List.of(100, 200, 50), java.util.List.of(variants.get(0).getPosition(), variants.get(1).getPosition(), variants.get(2).getPosition()));
        assertEquals(3, variants.size());
        // AN of 1:100 is 4, from the two called individuals, and the ID field from the conversion
        // is still there.
        assertEquals(4, (Integer) variants.get(0).getProperty("Test@AN"));
        assertEquals("rs1", variants.get(0).getProperty("ID"));
        assertSame(g(2, 0), variants.get(1).getGenotypes().get(1));

        try (GTBReader reader = new GTBReader(new GTBManager(appended))) {
            variants = readAll(reader);
        }
        assertEquals(4, variants.size());
        // The third appended record is 1:300, whose haploid calls 1 and 0 give AN 2; the missing
        // "." adds nothing.
        assertEquals(2, (Integer) variants.get(2).getProperty("Test@AN"));
        assertSame(g(-1, 1), variants.get(2).getGenotypes().get(0));
        assertTrue(new GTBManager(appended).getIndexer().isOrdered());
    }

    @Test
    void annotatesEachSplitAlleleFromAGTBDatabase() throws IOException {
        // 1:100 A>C,G split into two records; the database (the converted file) holds A>G at 1:100
        File vcf = dir.resolve("split.vcf").toFile();
        Files.writeString(vcf.toPath(), "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
                + "1\t100\t.\tA\tC\t.\t.\t.\n1\t100\t.\tA\tG\t.\t.\t.\n");
        File split = dir.resolve("split.gtb").toFile();
        Processor.setInput(new VCFInputOption(vcf)).setOutput(new GTBOutputOption(split)).bridge(variant -> variant).submit(1);

        File annotated = dir.resolve("split-annotated.gtb").toFile();
        // The converted test file acts as a database, and its 1:100 A>G record carries the ID rs1.
        GTBAnnotator.setInput(new GTBReaderOption(split)).setOutput(annotated).addDatabase(new GTBDatabase(gtb)).submit(1);

        java.util.List<Variant> variants;
        try (GTBReader reader = new GTBReader(new GTBManager(annotated))) {
            variants = readAll(reader);
        }
        assertEquals(2, variants.size());
        // Only the second record has G as its alternate allele, and it receives rs1, so matching
        // uses the allele as well as the position.
        assertEquals("G", variants.get(1).alleleOfIndex(1));
        assertEquals("rs1", variants.get(1).getProperty("ID"));
    }
}
