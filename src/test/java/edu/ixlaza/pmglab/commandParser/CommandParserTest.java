/*
 * Exercises the command-line parser by parsing argument arrays with real program classes and a few
 * declared here, then checking bound values, refusals, help text and summaries. Each test builds a
 * fresh program and calls parse. It reads results either from the returned CommandOptions by
 * option name or from the program's own fields. Refusals go through refused, which expects a
 * ParameterException whose message contains a given piece of text. Input paths come from input(),
 * which creates an empty file in the test's temporary folder, so the input argument always names a
 * file that exists.
 */
package edu.ixlaza.pmglab.commandParser;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.EntryOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Indirect;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Functional;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.gtb.command.program.GTBSortCommandProgram;
import edu.ixlaza.pmglab.gtb.command.program.LDCalculatorProgram;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.LDPruneOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.MutationCountAnalysisOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.CountRegressioniRunnerSetting;
import edu.ixlaza.pmglab.kgga.command.setting.IRunnerCountRegressionSetting;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandParserTest {
    /**
     * JUnit fills this with a new temporary folder for each test and deletes it afterwards, so
     * files made by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * createNewFile returns false for a file that already exists, so calling this twice in one
     * test gives the same path without error; the IOException is wrapped so test methods need no
     * throws clause.
     */
    private String input() {
        File file = dir.resolve("in.gtb").toFile();
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }

    /**
     * The Supplier makes each check build a new program, so state bound by an earlier parse cannot
     * leak in; the real message is passed as the assertion text so a mismatch shows what was said.
     */
    private static void refused(String part, Supplier<ICommandProgram> program, String... args) {
        ParameterException e = assertThrows(ParameterException.class, () -> program.get().parse(args));
        assertTrue(e.getMessage().contains(part), e.getMessage());
    }

    @Test
    void ldCalculatorBindsEachTypeOfValue() {
        String output = dir.resolve("out.ld.ccf").toString();
        // Options given by short name (-t, -bp) are read back below by long name (--threads,
        // --window-bp), so both names reach one value.
        CommandOptions options = new LDCalculatorProgram().parse("ld", input(), "-o", output, "--geno-ld", "-t", "3",
                "-bp", "5000", "--min-assoc", "0.5", "--seq-ac", "2~", "--seq-af", "0.1~0.9", "--individual", "s1,s2");

        assertEquals("in.gtb", options.<LiveFile>value("ld").getName());
        assertEquals(new File(output), options.value("-o"));
        assertTrue(options.<Boolean>value("--geno-ld"));
        assertFalse(options.<Boolean>value("--hap-ld"));
        assertEquals(3, options.<Integer>value("--threads"));
        assertEquals(5000, options.<Integer>value("--window-bp"));
        assertEquals(0.5f, options.<Float>value("--min-assoc"));
        // "2~" has no upper bound, so the interval runs from 2 to Integer.MAX_VALUE.
        assertEquals(new IntInterval(2, Integer.MAX_VALUE), options.value("--seq-ac"));
        assertEquals(new FloatInterval(0.1f, 0.9f), options.value("--seq-af"));
        assertEquals(2, options.<IndexableSet<String>>value("--individual").size());
        // not passed: defaultTo "50~", or the field initialiser
        assertEquals(new IntInterval(50, Integer.MAX_VALUE), options.value("--seq-an"));
        // Requires both that --silent was not passed and that its value reads false.
        assertFalse(options.passed("--silent") || options.<Boolean>value("--silent"));
    }

    @Test
    void ldCalculatorRefusesWrongArgumentsNamingTheOption() {
        String output = dir.resolve("out").toString();
        // In order: the mode word ld is missing; --hap-ld and --geno-ld are given together, then
        // neither; 1.5 is out of range for --min-assoc; "four" is not a number; --seq-ac has no
        // value; an option is repeated; an unknown option is given.
        refused("option: ld", LDCalculatorProgram::new, "-o", output, "--geno-ld");
        refused("--hap-ld", LDCalculatorProgram::new, "ld", input(), "--hap-ld", "--geno-ld");
        refused("--hap-ld", LDCalculatorProgram::new, "ld", input());
        refused("--min-assoc", LDCalculatorProgram::new, "ld", input(), "--geno-ld", "--min-assoc", "1.5");
        refused("--threads", LDCalculatorProgram::new, "ld", input(), "--geno-ld", "-t", "four");
        refused("--seq-ac", LDCalculatorProgram::new, "ld", input(), "--geno-ld", "--seq-ac");
        refused("--geno-ld", LDCalculatorProgram::new, "ld", input(), "--geno-ld", "--geno-ld");
        refused("--foo", LDCalculatorProgram::new, "ld", input(), "--geno-ld", "--foo");
    }

    @Test
    void sortRulesValidatorsAndFlags() {
        // Both --buffer-size cases are refused, one paired with --no-crude-bucket and one on its
        // own with 32, and each message names --buffer-size.
        refused("--buffer-size", GTBSortCommandProgram::new, "sort", input(), "--no-crude-bucket", "--buffer-size", "128");
        refused("--buffer-size", GTBSortCommandProgram::new, "sort", input(), "--buffer-size", "32");

        // a flag turns its field's initial value over
        CommandOptions options = new GTBSortCommandProgram().parse("sort", input(), "--no-check", "--no-crude-bucket");
        assertFalse(options.<Boolean>value("--no-check"));
        assertTrue(options.<Boolean>value("--no-crude-bucket"));
        // --ignore-index was not passed yet reads true.
        assertTrue(options.<Boolean>value("--ignore-index"));
    }

    /**
     * Declared like the kgga prune mode.
     */
    @Parser(
            usage = "prune -i <input> -o <output> [options]",
            summary_filter = VCFQualityControlOptions.QCOptionsDisplayFilter.class,
            rule = @Rule(function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class))
    )
    static class PruneProgram extends ICommandProgram {
        // The mode word is declared as an option of type NULL that binds no value, so it is
        // matched as a word and later reported by passed("prune").
        @Option(names = "prune", type = FieldType.NULL, bind = false)
        static final Object WORD = null;

        // Each bundle's own annotated fields are bound by parse; the test below reads them through
        // these fields, not only through CommandOptions.
        @OptionBundle
        final VCFQualityControlOptions qc = new VCFQualityControlOptions();

        @OptionBundle
        final AnnotationOptions annotation = new AnnotationOptions();

        @OptionBundle
        final LDPruneOptions prune = new LDPruneOptions();

        @OptionBundle
        final MutationCountAnalysisOptions counts = new MutationCountAnalysisOptions();
    }

    @Test
    void kggaBundlesBindTheirValues() {
        PruneProgram program = new PruneProgram();
        // "-gfi 0~6,9" mixes a range with a single value, so 9 is in and 7 is out. --seq-filter
        // takes two values here, giving a size of 2. --afgre takes a field and then key=value
        // settings, so scale=10,100 yields the cs array {10, 100}.
        CommandOptions options = program.parse("prune", "--p-cut", "1e-5", "--prune-score-field", "CADD,REVEL", "-gfi", "0~6,9",
                "-ge", "BRCA1,TP53", "-ngf", "--seq-filter", "value.valueEquals(\"PASS\")", "x", "--gty-gq", "30",
                "--afgre", "Group@score", "scale=10,100");

        assertTrue(options.passed("prune"));
        assertEquals(1e-5, program.prune.pruneP);
        assertEquals("REVEL", program.prune.pruneScoreField.get(1));
        assertTrue(program.annotation.geneFeatureIn.contains(9) && !program.annotation.geneFeatureIn.contains(7));
        assertEquals(Set.of("BRCA1", "TP53"), program.annotation.geneExcluded);
        assertTrue(program.annotation.noGeneFeature);
        assertEquals(2, program.qc.seqFilter.size());
        assertEquals(30, program.qc.gtyGq);
        assertArrayEquals(new String[]{"Group@score"}, program.counts.afgre.getFields());
        assertArrayEquals(new int[]{10, 100}, program.counts.afgre.getCs());
        assertTrue(program.counts.afgre.isCombine());
        // --min-count was not passed, so 2 is the value bound without it.
        assertEquals(2, program.counts.minCount);

        // Refused in order: --disable-qc together with a QC option, an unknown --afgre key,
        // --afgre with no field, and a --gty-gq of 101.
        refused("--disable-qc", PruneProgram::new, "prune", "--disable-qc", "--seq-ac", "1~");
        refused("bogus", PruneProgram::new, "prune", "--afgre", "Group@score", "bogus=1");
        refused("field", PruneProgram::new, "prune", "--afgre");
        refused("--gty-gq", PruneProgram::new, "prune", "--gty-gq", "101");
    }

    /**
     * The weight fields of --irunner (and of the runner setting CountRegressioniRunnerSetting) are
     * optional, as their formats say: without them the setting has none.
     */
    @Test
    void iRunnerSettingTakesNoWeightFields() {
        // Converter.convert takes the option name and a key map; with no weight key the setting
        // reports an empty array rather than null.
        IRunnerCountRegressionSetting setting = new IRunnerCountRegressionSetting.Converter()
                .convert("--irunner", Map.of("predictor", "CADD", "file", input(), "threshold", "0.5"));
        assertArrayEquals(new String[]{"CADD"}, setting.getPredictorFields());
        assertArrayEquals(new String[0], setting.getWeightFields());
        assertArrayEquals(new String[0], new CountRegressioniRunnerSetting.Converter()
                .convert("--runner", Map.of("predictor", "CADD")).getWeightFields());
    }

    @Test
    void helpShowsTheUsageAndTheSummaryFollowsItsFilters() {
        // Both --help and an empty argument list yield a help result.
        CommandOptions help = new PruneProgram().parse("prune", "--help");
        assertTrue(help.isHelp());
        assertTrue(new PruneProgram().parse().isHelp());

        String usage = help.usage();
        assertTrue(usage.startsWith("Usage: prune -i <input> -o <output> [options]\n"), usage);
        assertTrue(usage.contains("\nVCF Quality Control Options:\n  --disable-qc\n      Disable all quality control methods.\n"), usage);
        assertTrue(usage.contains("\n  --gty-gq <minGq>\n"), usage);
        assertTrue(usage.contains("      Default: 20\n"), usage);
        assertTrue(usage.contains("      Example: --gty-qc keyword=DP rule=DP>=8\n"), usage);
        // The mode word prune is not listed as an option in the usage text.
        assertFalse(usage.contains("  prune"), usage);

        // The summary lists unpassed options with their values, such as the default 20 of
        // --gty-gq; once --disable-qc is passed, the summary filter named in @Parser leaves
        // --gty-gq out.
        assertTrue(new PruneProgram().parse("prune").toString().contains("\n  --gty-gq 20\n"));
        String summary = new PruneProgram().parse("prune", "--disable-qc").toString();
        assertTrue(summary.contains("  --disable-qc\n"), summary);
        assertFalse(summary.contains("--gty-gq"), summary);
    }

    static class Setup extends ICommandProgram {
        @EntryOption("clean")
        String[] clean;

        @EntryOption("update")
        String[] update;
    }

    @Parser(indirect = @Indirect(enable = true))
    static class MakeDatabase extends ICommandProgram {
        @Option(names = {"--threads", "-t"}, type = FieldType.varInt32, defaultTo = "4")
        int threads = 1;
    }

    @Test
    void modeWordsPickTheirProgram() {
        Setup setup = new Setup();
        String[] args = {"clean", "-i", "a.vcf", "--help"};
        CommandOptions options = setup.parse(args);
        assertFalse(options.isHelp());
        assertArrayEquals(args, setup.clean);
        assertTrue(options.passed("clean"));
        assertFalse(options.passed("update"));

        MakeDatabase database = new MakeDatabase();
        database.parse("make-database", "-t", "8");
        // A second parse on the same instance without -t binds defaultTo "4" again rather than
        // keeping 8 or the initialiser's 1.
        assertEquals(8, database.threads);
        database.parse("make-database");
        assertEquals(4, database.threads);
        refused("make-database", PruneProgram::new, "make-database");
    }
}
