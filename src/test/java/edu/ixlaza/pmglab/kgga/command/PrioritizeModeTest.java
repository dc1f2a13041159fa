/*
 * Builds a synthetic exome cohort and runs the prioritize mode through each of its branches,
 * checking that each ranks GENE7 first. `prioritize` writes a one-exon gene model for 240 genes
 * and a VCF whose mutation counts follow gene length, with an excess of case-only mutations in
 * GENE7. It also writes a pedigree with age and turns gnomAD-style frequencies and dbNSFP-style
 * scores into GTB databases with `gbc make-database`. It then runs the mode with the branch
 * options. The regression runs go through one Rserve process started once for the class; when none
 * can start, every test is skipped.
 */
package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.analysis.TNBRegressionTest;

import com.sun.net.httpserver.HttpServer;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rosuda.REngine.Rserve.RConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The prioritize mode, run from the start on a cohort made here: 40 cases and 20 controls, 240
 * genes of one exon (after a 30 bp 5'UTR) on chromosome 1 whose mutations follow their lengths, and
 * GENE7 with 8 times as many, the excess carried by cases only, predicted deleterious and absent
 * from the reference population. Each branch must find GENE7.
 */
class PrioritizeModeTest {
    /**
     * Cases fill genotype columns 20-59 and controls columns 0-19 (see the carrier draws below).
     */
    static final int GENES = 240, CASES = 40, CONTROLS = 20;
    /**
     * The repeated sequence of each transcript; a site's REF is taken from it at the same offset,
     * so REF always matches the model. ALT T never equals REF.
     */
    static final String BASES = "GCA";
    /**
     * Shared by all tests; a value of 0 or below means no server was started.
     */
    static int rPort;

    @TempDir
    Path dir;

    @BeforeAll
    static void startRServer() throws Exception {
        rPort = TNBRegressionTest.startRServer();
        // A failed assumption in `@BeforeAll` skips every test of the class instead of failing
        // them.
        assumeTrue(rPort > 0, "R with Rserve is not available");
    }

    @AfterAll
    static void stopRServer() throws Exception {
        // The server is shut down only when one was started.
        if (rPort > 0) new RConnection("127.0.0.1", rPort).shutdown();
    }

    static int start(int gene) {
        // Genes lie 5000 bp apart from 10000 on; GENE7 starts at 45000.
        return 10000 + gene * 5000;
    }

    static int length(int gene) {
        // Always 300 plus a multiple of 30, between 300 and 1470, so divisible by 3 and fully
        // covered by `BASES.repeat(length / 3)`. GENE7: 7 × 7919 = 55433, 55433 % 40 = 33, and 300
        // + 990 = 1290.
        return 300 + (gene * 7919 % 40) * 30;
    }

    /**
     * Runs the mode on the cohort (the gene model, the genotypes, the pedigree with age as covariate,
     * a gnomAD database of reference frequencies and a dbNSFP database of scores) with the options.
     */
    Path prioritize(String name, String... options) throws Exception {
        Path model = dir.resolve("refGene_hg38_kggseq_v2.txt.gz");
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        StringBuilder ped = new StringBuilder();
        StringBuilder gnomad = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
        StringBuilder dbnsfp = new StringBuilder("#chr\tpos(1-based)\tref\talt\tSIFT_converted_rankscore\tPolyphen2_HDIV_rankscore\n");
        for (int s = 0; s < CONTROLS + CASES; s++) {
            vcf.append("\tS").append(s);
            // the pedigree lists the cases first, in the reverse order of the genotypes
            int p = CONTROLS + CASES - 1 - s;
            // Genotype column s is pedigree subject 59 - s. IDs below 20 are controls (1) and the
            // rest cases (2), with age 20 + id % 7. For example, s = 0 gives S59, a case aged 23.
            ped.append("S").append(p).append("\tS").append(p).append("\t0\t0\t1\t").append(p < CONTROLS ? 1 : 2).append('\t').append(20 + p % 7).append('\n');
        }
        vcf.append('\n');

        Random random = new Random(7);
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(model.toFile()))) {
            for (int g = 0; g < GENES; g++) {
                int start = start(g), end = start + length(g);
                // One transcript per gene on the + strand with a single exon. The coding start is
                // 30 bp in, and the name field carries the GENE symbol used in the result tables.
                out.write(("0\tNM_" + g + "\tchr1\t+\t" + start + "\t" + end + "\t" + (start + 30) + "\t" + end + "\t1\t" + start + ",\t" + end + ",\t0\t"
                        + g + ";GENE" + g + "\tcmpl\tcmpl\t0,\t" + BASES.repeat(length(g) / 3) + "\t.\t.\n").getBytes(StandardCharsets.UTF_8));

                // About one mutation per 150 bp, eight times as many for GENE7: 1290 / 150 × 8 =
                // 68.8.
                double mean = length(g) / 150.0 * (g == 7 ? 8 : 1);
                int count = -1;
                // Poisson draw by multiplying uniforms until the product falls below e^-mean.
                // Starting from -1 makes the count the number of multiplications minus one.
                for (double p = 1; p > Math.exp(-mean); p *= random.nextDouble()) count++;
                for (int v = 0; v < count; v++) {
                    // For GENE7, seven of every eight mutations are the excess; each eighth is
                    // ordinary.
                    boolean excess = g == 7 && v % 8 != 0;
                    int offset = random.nextInt(length(g));
                    // POS is 1-based, hence the +1 on the 0-based offset.
                    String site = "1\t" + (start + offset + 1) + "\t.\t" + BASES.charAt(offset % 3) + "\tT\t";
                    // Each mutation has one case carrier (columns 20-59). An ordinary one also
                    // draws an index over four times the controls, so it hits a control column in
                    // a quarter of draws; the excess never gets one.
                    int carrier = CONTROLS + random.nextInt(CASES), control = excess ? -1 : random.nextInt(CONTROLS * 4);
                    vcf.append(site).append(".\tPASS\t.\tGT");
                    for (int s = 0; s < CONTROLS + CASES; s++) {
                        vcf.append(s == carrier || s == control ? "\t0/1" : "\t0/0");
                    }
                    vcf.append('\n');
                    // The dbNSFP row drops the ID column by replacing "\t.\t", leaving chr, pos,
                    // ref and alt.
                    dbnsfp.append(site.replace("\t.\t", "\t"));
                    for (int k = 0; k < 2; k++) {
                        // Two rankscores (SIFT, then PolyPhen2). Excess mutations get 0.9-1.0, so
                        // they score as deleterious; the rest are uniform.
                        dbnsfp.append(excess ? 0.9 + 0.1 * random.nextDouble() : random.nextDouble()).append(k == 0 ? '\t' : '\n');
                    }
                    // Excess mutations are left out of the frequency database; others get AF 0.001
                    // to 0.005.
                    if (!excess) gnomad.append(site).append(".\tPASS\tAF_joint=").append(0.001 * (1 + random.nextInt(5))).append('\n');
                }
            }
        }
        Path frequencies = dir.resolve("gnomad.gtb"), scores = dir.resolve("dbnsfp.gtb");
        SetupApplication.execute("gbc", "make-database", "--gnomad", "path=" + Files.writeString(dir.resolve("gnomad.vcf"), gnomad), "-o", frequencies.toString(), "-t", "1");
        SetupApplication.execute("gbc", "make-database", "--dbnsfp", "path=" + Files.writeString(dir.resolve("dbnsfp.tsv"), dbnsfp), "-o", scores.toString(), "-t", "1");

        Path out = dir.resolve(name);
        // Regression runs through the Rserve started above.
        List<String> args = new ArrayList<>(List.of("prioritize", "-o", out.toString(), "--r-server", "127.0.0.1:" + rPort, "-t", "2", "--disable-qc",
                "-i", Files.writeString(dir.resolve("cohort.vcf"), vcf).toString(), "--ped-file", Files.writeString(dir.resolve("cohort.ped"), ped).toString(),
                "--gene-model-database", "name=refgene", "path=" + model, "--freq-database", "gnomad", "path=" + frequencies, "field=gnomAD_joint@ALL",
                "--variant-annotation-database", "dbnsfp", "path=" + scores));
        // Branch options come after the shared arguments.
        args.addAll(List.of(options));
        SetupApplication.execute(args.toArray(new String[0]));
        return out;
    }

    static List<String[]> rows(Path table) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(table)) rows.add(line.split("\t"));
        return rows;
    }

    /**
     * Asserts that the regression table ranks GENE7 first and returns its row.
     */
    static String[] assertGene7First(Path table, double maxP) throws IOException {
        List<String[]> rows = rows(table);
        // Row 1 is the top-ranked gene, right after the header.
        String[] top = rows.get(1);
        assertEquals("GENE7", top[0], table.toString());
        // P is located by its header name, not a fixed index.
        assertTrue(Double.parseDouble(top[List.of(rows.get(0)).indexOf("P")]) < maxP, String.join(" ", top));
        return top;
    }

    @Test
    void runnerPrioritizesTheGeneWithExcessMutationsAndLinksItsPapers() throws Exception {
        // E-utilities on this machine: two papers mention GENE7 and autism
        HttpServer ncbi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ncbi.createContext("/esearch.fcgi", exchange -> {
            // The raw query is decoded so the quoted search terms can be matched as text.
            String term = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // Only a query naming both GENE7 and autism in title or abstract gets the two IDs; all
            // others get an empty list.
            boolean hit = term.contains("\"GENE7\"[Title/Abstract]") && term.contains("\"autism\"[Title/Abstract]");
            byte[] body = ("<eSearchResult><IdList>" + (hit ? "<Id>111</Id><Id>222</Id>" : "") + "</IdList></eSearchResult>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ncbi.start();
        // The base URL of this local server, so the PubMed search in the run hits it.
        System.setProperty("kgga.ncbi.eutils", "http://127.0.0.1:" + ncbi.getAddress().getPort() + "/");
        try {
            Path out = prioritize("runner", "--runner", "weight=dbNSFP_rankscore@SIFT_converted,dbNSFP_rankscore@Polyphen2_HDIV", "freqRatio=1",
                    "--pubmed-mining", "autism");
            String prefix = "Combined@MutationScore.regression.prioritized.genes";
            List<String[]> genes = rows(out.resolve("MutationCountRegressionTask/" + prefix + ".txt"));
            // The fixed column order; index 14 is Q, used below.
            assertEquals(List.of("Gene", "RegionID", "RegionType", "Chromosome", "Start", "End", "MutationCount", "ControlMutationCount", "RefCount",
                    "RegionLength_RefCount", "ExpectedCount", "Residual", "Log2FoldChange", "P", "Q"), List.of(genes.get(0)));
            assertGene7First(out.resolve("MutationCountRegressionTask/" + prefix + ".txt"), 1e-6);
            // GENE7 alone is significant
            assertTrue(Double.parseDouble(genes.get(1)[14]) < 0.05 && Double.parseDouble(genes.get(2)[14]) > 0.05);

            Sheet sheet = Workbook.getWorkbook(out.resolve("PubMedSearchTask/" + prefix + ".pubmed.xls").toFile()).getSheet(0);
            // The PubMed IDs are in the sheet's last column.
            int column = sheet.getColumns() - 1;
            assertEquals("PubMedIDs", sheet.getCell(column, 0).getContents());
            assertEquals("GENE7", sheet.getCell(0, 1).getContents());
            assertEquals("111,222", sheet.getCell(column, 1).getContents());
            // The second-ranked gene matched no query, so it shows ".".
            assertEquals(".", sheet.getCell(column, 2).getContents());
        } finally {
            // Cleared and stopped in `finally` so later tests never see the property or the open
            // port.
            System.clearProperty("kgga.ncbi.eutils");
            ncbi.stop(0);
        }
    }

    @Test
    void recalibratedScoresWeighTheMutationCounts() throws Exception {
        // The AFGRE recalibration builds the weight that `weight=@AFGRE` refers to.
        Path out = prioritize("afgre", "--afgre", "dbNSFP_rankscore@SIFT_converted,dbNSFP_rankscore@Polyphen2_HDIV", "--runner", "weight=@AFGRE", "freqRatio=1");
        assertTrue(Files.size(out.resolve("ProcessBackgroundMutationPipeline/GenerateReferenceAFGRETask/gene.mutation.score.freq.weight.hg38.ccf")) > 0);
        // Each of the three scales writes its own regression table, and all must rank GENE7 first.
        for (String scale : new String[]{"10", "100", "1000"}) {
            assertGene7First(out.resolve("MutationCountRegressionTask/Combined@scale" + scale + ".regression.prioritized.genes.txt"), 1e-10);
        }
    }

    /**
     * freqRatio compares allele frequencies: a variant of one case and one control carrier has a
     * control frequency twice the case one (40 cases, 20 controls), so freqRatio=1.8 keeps it and
     * its control carrier is counted.
     */
    @Test
    void freqRatioComparesTheAlleleFrequenciesOfCasesAndControls() throws Exception {
        // A lone case and a lone control carrier give a control AF of 1/40 = 0.025 against a case
        // AF of 1/80 = 0.0125. The ratio of 2 exceeds 1.8.
        Path out = prioritize("ratio", "--runner", "freqRatio=1.8", "countOnce=n");
        List<String[]> rows = rows(out.resolve("MutationCountRegressionTask/null.regression.prioritized.genes.txt"));
        // Column 7 is ControlMutationCount; more than 120 of the 240 genes must have a control
        // carrier counted.
        assertTrue(rows.stream().skip(1).filter(row -> Integer.parseInt(row[7]) > 0).count() > GENES / 2);
    }

    @Test
    void scannedWindowsPrioritizeTheGeneWithExcessMutations() throws Exception {
        Path out = prioritize("mcvs", "--mcvs", "weight=dbNSFP_rankscore@Polyphen2_HDIV", "lengthThreshold=500");
        Path table = out.resolve("MutationCountRegressionTask/CodingExon/dbNSFP_rankscore@Polyphen2_HDIV.regression.prioritized.genes.txt");
        String[] top = assertGene7First(table, 0.01);
        // a scanned window of GENE7 (type: window index * 10000 + coding exon), which the windows within it do not repeat
        assertEquals("10000", top[2]);
        // GENE7 spans 45000-46290, so the window must start after 45000 and end by 46290.
        assertTrue(Integer.parseInt(top[4]) > start(7) && Integer.parseInt(top[5]) <= start(7) + length(7), String.join(" ", top));
        // GENE7 has only one row, the scanned window.
        assertEquals(1, rows(table).stream().filter(row -> row[0].equals("GENE7")).count());
    }

    @Test
    void theGeneSetWithTheDeleteriousExcessIsAssociated() throws Exception {
        // SET_A holds GENE7 with two ordinary genes and SET_B holds only ordinary genes; genes
        // follow ID and URL as tab-separated fields.
        Path sets = Files.writeString(dir.resolve("sets.txt"), "ID\tURL\tGenes\nSET_A\thttp://a\tGENE7\tGENE8\tGENE9\nSET_B\thttp://b\tGENE20\tGENE21\tGENE22\tGENE23\n");
        Path out = prioritize("sets", "--gene-set-assoc", "file=" + sets, "weight=dbNSFP_rankscore@Polyphen2_HDIV");

        Map<String, String[]> bySet = new HashMap<>();
        List<String[]> rows = rows(out.resolve("GeneSetAssocTask/dbNSFP_rankscore@Polyphen2_HDIV.geneset.assoc.txt"));
        // Column 6 is the permutation P value.
        assertEquals("P_permutation", rows.get(0)[6]);
        // The header row is stored too, under the key "ID".
        for (String[] row : rows) bySet.put(row[0], row);
        assertTrue(Double.parseDouble(bySet.get("SET_A")[6]) < 0.05, String.join(" ", bySet.get("SET_A")));
        assertTrue(Double.parseDouble(bySet.get("SET_B")[6]) > 0.05, String.join(" ", bySet.get("SET_B")));
        // Column 9 lists the set's genes joined by semicolons.
        assertEquals("GENE7;GENE8;GENE9", bySet.get("SET_A")[9]);
    }
}
