/*
 * Builds small CCF tables in a temporary directory, runs commands on them through CCFEntry.main,
 * and reads the results back with CCFReader, CCFTable or as text. Log output is captured by
 * attaching a ListAppender to a Logback logger for the length of one command. One test starts a
 * child JVM so that standard output can be checked on its own.
 */
package edu.ixlaza.pmglab.ccf.command;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ccf commands (and the gbc list), run through CCFEntry on small files made here; gbc concat runs in ToolkitProgramsTest.
 * ccf2tsv to standard output runs through the kgga start in a JVM of its own, as {@code java -jar kgga.jar} does.
 */
class CCFCommandsTest {
    /**
     * JUnit makes a new directory for each test, so file names such as a.ccf repeat safely across
     * tests.
     */
    @TempDir
    File dir;

    /**
     * A BED-like file: CHROM, POS_START (0-based), POS_END, SCORE; one record per {chrom, start,
     * end, score}.
     */
    File bed(String name, int[]... records) throws IOException {
        File file = new File(dir, name);
        // CHROM holds chromosomes, POS_START and POS_END hold fixed 32-bit ints, and SCORE holds a
        // variable-length int.
        CCFWriter writer = CCFWriter.setOutput(file).addField("CHROM", FieldType.chromosome).addField("POS_START", FieldType.int32)
                .addField("POS_END", FieldType.int32).addField("SCORE", FieldType.varInt32).instance();
        BoxRecord record = writer.getRecord();
        for (int[] r : records) {
            // The writer's single BoxRecord is reused, and each row sets all four fields before it
            // is written. For example, {1, 99, 100, 5} becomes chromosome 1, start 99, end 100,
            // score 5.
            writer.write(record.set("CHROM", Chromosome.get(r[0])).set("POS_START", r[1]).set("POS_END", r[2]).set("SCORE", r[3]));
        }
        writer.close();
        return file;
    }

    /**
     * Reads every record and returns one string per record, with the named fields in their printed
     * form joined by single spaces, for example "1 99 5".
     */
    static java.util.List<String> rows(File ccf, String... fields) throws IOException {
        java.util.List<String> rows = new ArrayList<>();
        try (CCFReader reader = new CCFReader(ccf)) {
            BoxRecord record = reader.getRecord();
            while (reader.read(record)) {
                StringBuilder row = new StringBuilder();
                for (String field : fields) {
                    // The cast makes the call resolve to append(Object), whatever type get is
                    // inferred as.
                    row.append(row.length() == 0 ? "" : " ").append((Object) record.get(field));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Runs CCFEntry with the given arguments and returns each message logged by source's logger
     * during the run, one per line.
     */
    static String logged(Class<?> source, String... args) throws IOException {
        Logger logger = (Logger) LoggerFactory.getLogger(source);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // A Logback appender that is not started drops the events it is given.
        appender.start();
        logger.addAppender(appender);
        try {
            CCFEntry.main(args);
        } finally {
            // Detaching in finally keeps later runs from being captured, even when the command
            // throws.
            logger.detachAppender(appender);
        }
        StringBuilder sb = new StringBuilder();
        appender.list.forEach(event -> sb.append(event.getFormattedMessage()).append('\n'));
        return sb.toString();
    }

    @Test
    void eachModeListsItsOwnProgramsAndRefusesAnUnknownOne() throws IOException {
        String ccf = logged(CCFEntry.class, "ccf");
        // Listing the ccf mode shows ccf programs and no gbc ones, and the gbc listing does the
        // reverse.
        assertTrue(ccf.contains("ccf2tsv") && ccf.contains("ti-index") && !ccf.contains("collect"), ccf);
        String gbc = logged(CCFEntry.class, "gbc");
        assertTrue(gbc.contains("collect") && gbc.contains("concat") && !gbc.contains("ccf2tsv"), gbc);

        // Asking for a gbc program in ccf mode throws ParameterException.
        assertThrows(ParameterException.class, () -> CCFEntry.main(new String[]{"ccf", "collect"}));
    }

    @Test
    void showAndCcf2tsvWriteAllFieldsASubsetAndFilteredRows() throws IOException {
        File a = bed("a.ccf", new int[]{1, 99, 100, 5}, new int[]{1, 199, 300, 7}, new int[]{2, 9, 20, 1});
        String summary = logged(CCFShowProgram.class, "ccf", "show", a.getPath());
        assertTrue(summary.contains("4 fields and 3 records") && summary.contains("POS_START(int32)"), summary);

        File tsv = new File(dir, "a.tsv");
        // --add-meta writes a ## line above the tab-separated header, and each value is written as
        // plain text.
        CCFEntry.main(new String[]{"ccf", "ccf2tsv", a.getPath(), "-o", tsv.getPath(), "--add-meta", "source=test"});
        assertEquals("##source=test\nCHROM\tPOS_START\tPOS_END\tSCORE\n1\t99\t100\t5\n1\t199\t300\t7\n2\t9\t20\t1\n", Files.readString(tsv.toPath()));

        File gz = new File(dir, "a.tsv.gz");
        // LENGTH is computed by its rule as end minus start. The filter keeps rows with SCORE > 1,
        // so the row with score 1 is dropped. This leaves lengths 100-99 = 1 and 300-199 = 101,
        // and the .gz name gives a gzip file.
        CCFEntry.main(new String[]{"ccf", "ccf2tsv", a.getPath(), "-o", gz.getPath(), "--field", "CHROM", "--field", "LENGTH",
                "rule=(int) record.get(\"POS_END\") - (int) record.get(\"POS_START\")", "--filter", "(int) record.get(\"SCORE\") > 1", "-t", "2"});
        try (GZIPInputStream input = new GZIPInputStream(new FileInputStream(gz))) {
            assertEquals("CHROM\tLENGTH\n1\t1\n1\t101\n", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void ccf2tsvWritesEachStringListFieldOfARecord() throws IOException {
        File a = new File(dir, "lists.ccf");
        CCFWriter writer = CCFWriter.setOutput(a).addField("GENES", FieldType.stringList).addField("TISSUES", FieldType.stringList).instance();
        BoxRecord record = writer.getRecord();
        writer.write(record.set("GENES", new List<>(java.util.List.of("BRCA1", "TP53")))
                .set("TISSUES", new List<>(java.util.List.of("liver"))));
        writer.close();

        File tsv = new File(dir, "lists.tsv");
        CCFEntry.main(new String[]{"ccf", "ccf2tsv", a.getPath(), "-o", tsv.getPath()});
        // Each list field is written with its items joined by commas.
        assertEquals("GENES\tTISSUES\nBRCA1,TP53\tliver\n", Files.readString(tsv.toPath()));
    }

    @Test
    void ccf2tsvWithoutOutputAppendsTheTsvAloneToStandardOutput() throws Exception {
        File a = bed("a.ccf", new int[]{1, 99, 100, 5});
        File out = new File(dir, "out.tsv");
        Files.writeString(out.toPath(), "X\n");
        // Runs the kgga start class in a child JVM with this test's class path. Standard output is
        // appended to out and standard error goes to this process. The X line written first
        // therefore shows that the TSV is appended and nothing else reaches standard output.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SetupApplication.class.getName(),
                "ccf", "ccf2tsv", a.getPath(), "--add-meta", "source=test")
                .redirectOutput(ProcessBuilder.Redirect.appendTo(out)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The child must exit with code 0.
        assertEquals(0, process.waitFor());
        assertEquals("X\n##source=test\nCHROM\tPOS_START\tPOS_END\tSCORE\n1\t99\t100\t5\n", Files.readString(out.toPath()));
    }

    @Test
    void concatEditAndSortRewriteTheRecords() throws IOException {
        File a = bed("a.ccf", new int[]{2, 9, 20, 1}, new int[]{1, 199, 300, 7});
        File b = bed("b.ccf", new int[]{1, 99, 100, 5});

        File joined = new File(dir, "joined.ccf");
        CCFEntry.main(new String[]{"ccf", "concat", a.getPath(), b.getPath(), "-o", joined.getPath()});
        // concat keeps the file order and then the record order: a's two rows, then b's one row.
        assertEquals(java.util.List.of("2 9 1", "1 199 7", "1 99 5"), rows(joined, "CHROM", "POS_START", "SCORE"));

        // SCORE dropped, POS_END retyped, LENGTH computed, meta added
        File edited = new File(dir, "edited.ccf");
        // Only the listed fields are kept, so SCORE is dropped. POS_END is converted to float32,
        // and LENGTH is a new int32 field filled by its rule.
        CCFEntry.main(new String[]{"ccf", "edit", joined.getPath(), "-o", edited.getPath(), "--field", "CHROM", "--field", "POS_START",
                "--field", "POS_END", "float32", "--field", "LENGTH", "int32", "rule=(int) record.get(\"POS_END\") - (int) record.get(\"POS_START\")",
                "--add-meta", "edited=yes"});
        CCFTable table = new CCFTable(edited);
        assertFalse(table.containsField("SCORE"));
        assertSame(FieldType.float32, table.getFieldType("POS_END"));
        assertEquals("yes", table.getMeta().get("edited").get(0).getValue());
        // The lengths are 20-9 = 11, 300-199 = 101 and 100-99 = 1. POS_END now prints as a float.
        assertEquals(java.util.List.of("2 20.0 11", "1 300.0 101", "1 100.0 1"), rows(edited, "CHROM", "POS_END", "LENGTH"));

        // grouped by chromosome, ordered by start
        File sorted = new File(dir, "sorted.ccf");
        // --tag groups the records by CHROM, and --value orders them within a group by POS_START.
        CCFEntry.main(new String[]{"ccf", "sort", edited.getPath(), "-o", sorted.getPath(), "--tag", "record.get(\"CHROM\")",
                "--value", "(int) record.get(\"POS_START\")", "-t", "2"});
        // Chromosome 1 comes first even though the input began with chromosome 2.
        assertEquals(java.util.List.of("1 99", "1 199", "2 9"), rows(sorted, "CHROM", "POS_START"));
    }

    @Test
    void tiIndexStoresAnIndexOnlyForOrderedIntervalsAndTiMergeJoinsTheirValues() throws IOException {
        File ordered = bed("ordered.ccf", new int[]{1, 99, 100, 5}, new int[]{1, 199, 300, 7}, new int[]{2, 9, 20, 1});
        // Without -o, the index is stored in the input table itself under its INDEXER option.
        CCFEntry.main(new String[]{"ccf", "ti-index", ordered.getPath()});
        assertTrue(new CCFTable(ordered).getOptions().contains("INDEXER"));

        // The chromosomes run 1, 2, 1, so the records are not grouped by chromosome.
        File unordered = bed("unordered.ccf", new int[]{1, 199, 300, 7}, new int[]{2, 9, 20, 1}, new int[]{1, 99, 100, 5});
        File copy = new File(dir, "copy.ccf");
        String log = logged(TaggedIntervalIndexProgram.class, "ccf", "ti-index", unordered.getPath(), "-o", copy.getPath());
        // The program logs the requirement and returns without writing the -o file.
        assertTrue(log.contains("tagged-interval-ordered CCF required"), log);
        assertFalse(copy.exists());

        // b covers 150~160 (1-based) inside a's 100~200; its rule stores ten times its score
        File a = bed("a.ccf", new int[]{1, 99, 200, 5});
        File b = bed("b.ccf", new int[]{1, 149, 160, 7});
        File merged = new File(dir, "merged.ccf");
        // matches is null where no record of b overlaps. Otherwise SCORE becomes ten times the
        // score of the first match.
        CCFEntry.main(new String[]{"ccf", "ti-merge", "--add-input", a.getPath(), "--add-input", b.getPath(),
                "rule=if (matches != null) record.set(\"SCORE\", 10 * (int) matches.getValue().get(0).get(\"SCORE\"))", "-o", merged.getPath()});
        // a's interval is split at b's bounds into 99-149, 149-160 and 160-200. Only the middle
        // piece has a match, so it gets 10 * 7 = 70, and the others keep 5.
        assertEquals(java.util.List.of("1 99 149 5", "1 149 160 70", "1 160 200 5"), rows(merged, "CHROM", "POS_START", "POS_END", "SCORE"));
    }
}
