package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.io.file.Channel;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class AnnotateDatabasesTest {
    @TempDir
    Path dir;

    /**
     * The rows of a gzipped TSV without its "##" lines, split into cells; the first row is the header.
     */
    private static List<List<String>> rows(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8).lines().filter(line -> !line.startsWith("##"))
                    .map(line -> Arrays.asList(line.split("\t", -1))).toList();
        }
    }

    /**
     * Serves the files of a folder on a free loopback port, answering HEAD and byte-range requests.
     */
    private static HttpServer serve(Path root) throws IOException {
        // Port 0 lets the system pick a free port, and the "/" context receives every path.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The leading "/" is dropped so that the path resolves inside root.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(file);
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Only the start of "bytes=N-" is read; "bytes=" is 6 characters. The reply runs
                // from N to the end of the file, so "bytes=100-" on a 500-byte file sends 400
                // bytes.
                int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                // Content-Length is set by hand so that a HEAD reply, which has no body, still
                // reports the size.
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length - start));
                if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - start);
                    exchange.getResponseBody().write(bytes, start, bytes.length - start);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The default gene model is found by name in a resource folder, the frequency database by name in
     * the remote resource folder that kgga.resources.url points at, the region database by its path.
     */
    @Test
    void variantsAreAnnotatedWithTheDatabasesTheyAreFoundIn() throws Exception {
        Path resources = Files.createDirectories(dir.resolve("resources/gene"));
        // The file sits under resources/gene, and the channel is resources, so the model is found
        // under "gene/" inside the channel.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(resources.resolve("refGene_hg38_kggseq_v2.txt.gz").toFile()))) {
            out.write(("0\tNM_1\tchr1\t+\t100\t320\t105\t310\t3\t100,200,300,\t110,215,320,\t0\t1;GENE1\tcmpl\tcmpl\t-1,0,0,\t"
                    + "CCCCCATGGCCAAATTTGGGCCCAAAGGGTTTTAAGGGGGGGGGG\t.\t.\n").getBytes(StandardCharsets.UTF_8));
        }
        Channel.addChannel(resources.getParent().toString());

        Path remote = Files.createDirectories(dir.resolve("remote/gnomad"));
        // AF_joint becomes gnomAD_joint@ALL and AF_joint_eas becomes gnomAD_joint@EAS, as the
        // assertions below check.
        Path source = Files.writeString(dir.resolve("gnomad.vcf"), "##fileformat=VCFv4.2\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
                + "1\t151\t.\tC\tT\t.\tPASS\tAF_joint=0.25;AF_joint_eas=0.5\n"
                + "1\t202\t.\tA\tC\t.\tPASS\tAF_joint=0.125\n");
        // Built inside remote/gnomad, so the server rooted at remote serves it as
        // "gnomad/gnomad.hg38.gtb".
        SetupApplication.execute("gbc", "make-database", "--gnomad", "path=" + source,
                "-o", remote.resolve("gnomad.hg38.gtb").toString(), "--silent");

        // BED starts are 0-based and ends exclusive, so [150, 160) covers position 151 and [4000,
        // 6000) covers 5000.
        Path bed = Files.writeString(dir.resolve("epi.bed"), "#chrom\tstart\tend\tstate\nchr1\t150\t160\tEnh\nchr1\t4000\t6000\tTss\n");
        Path vcf = Files.writeString(dir.resolve("in.vcf"), "##fileformat=VCFv4.2\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\n"
                + "1\t151\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t1/1\n"
                + "1\t202\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\t0/0\n"
                + "1\t5000\t.\tC\tT\t50\tPASS\t.\tGT\t0/0\t0/1\n");

        HttpServer server = serve(remote.getParent());
        // The trailing "/" matters for paths joined to this URL. The property is cleared in
        // finally so that no other test reaches the stopped server.
        System.setProperty("kgga.resources.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Path out = dir.resolve("annotate");
        Path filtered = dir.resolve("filtered");
        try {
            SetupApplication.execute("annotate", "-i", vcf.toString(), "-o", out.toString(), "--disable-qc",
                    "--freq-database", "gnomad", "field=gnomAD_joint@ALL,gnomAD_joint@EAS",
                    "--region-annotation-database", "name=epi", "path=" + bed, "field=state");
            // a minor allele frequency range drops the variant outside it and keeps those without one
            SetupApplication.execute("annotate", "-i", vcf.toString(), "-o", filtered.toString(), "--disable-qc",
                    "--freq-database", "gnomad", "field=gnomAD_joint@ALL", "--db-maf", "0.3~0.5");
        } finally {
            server.stop(0);
            System.clearProperty("kgga.resources.url");
        }

        List<List<String>> rows = rows(out.resolve("variants.hg38.tsv.gz"));
        List<String> header = rows.get(0);
        assertEquals(List.of("gnomAD_joint@ALL", "gnomAD_joint@EAS", "epi@state"), header.subList(header.size() - 3, header.size()));
        List<String> intronic = rows.get(1), missense = rows.get(2), intergenic = rows.get(3);
        // Columns 1, 4 and 5 are position, gene and feature. 151 lies between the exons ending at
        // 110 and starting at 200.
        assertEquals(List.of("151", "GENE1", "Intronic"), List.of(intronic.get(1), intronic.get(4), intronic.get(5)));
        assertEquals(0.25f, Float.parseFloat(intronic.get(header.indexOf("gnomAD_joint@ALL"))), 1e-3f);
        assertEquals(0.5f, Float.parseFloat(intronic.get(header.indexOf("gnomAD_joint@EAS"))), 1e-3f);
        assertEquals("Enh", intronic.get(header.indexOf("epi@state")));
        // the database has another allele at 202
        assertTrue(Float.isNaN(Float.parseFloat(missense.get(header.indexOf("gnomAD_joint@ALL")))), missense.toString());
        // 5000 lies past the transcript end at 320, inside the Tss region.
        assertEquals(List.of("5000", "Intergenic", "Tss"), List.of(intergenic.get(1), intergenic.get(5), intergenic.get(header.indexOf("epi@state"))));

        // Under 0.3~0.5, 151 (AF 0.25) is dropped. 202 (its database allele is C, not G) and 5000
        // (absent from the database) have no frequency and are kept.
        assertEquals(List.of("202", "5000"), rows(filtered.resolve("variants.hg38.tsv.gz")).stream().skip(1).map(row -> row.get(1)).toList());
    }

    /**
     * A minor allele frequency range from 0 keeps a variant without a frequency in one field only
     * when its other fields are in the range: 1:151 has no ALL frequency but an EAS one of 0.5.
     */
    @Test
    void aMissingFrequencyDoesNotExemptTheOtherFields() throws Exception {
        // Here the gene model is given by path instead of being found through a channel.
        Path model = dir.resolve("refGene_hg38_kggseq_v2.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(model.toFile()))) {
            out.write(("0\tNM_1\tchr1\t+\t100\t320\t105\t310\t3\t100,200,300,\t110,215,320,\t0\t1;GENE1\tcmpl\tcmpl\t-1,0,0,\t"
                    + "CCCCCATGGCCAAATTTGGGCCCAAAGGGTTTTAAGGGGGGGGGG\t.\t.\n").getBytes(StandardCharsets.UTF_8));
        }
        Path source = Files.writeString(dir.resolve("gnomad.vcf"), "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
                + "1\t151\t.\tC\tT\t.\tPASS\tAF_joint_eas=0.5\n1\t202\t.\tA\tG\t.\tPASS\tAF_joint=0.01;AF_joint_eas=0.02\n");
        Path gnomad = dir.resolve("gnomad.gtb");
        SetupApplication.execute("gbc", "make-database", "--gnomad", "path=" + source, "-o", gnomad.toString(), "--silent");
        Path vcf = Files.writeString(dir.resolve("in.vcf"), "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\n"
                + "1\t151\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t1/1\n1\t202\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\t0/0\n");
        Path out = dir.resolve("rare");
        SetupApplication.execute("annotate", "-i", vcf.toString(), "-o", out.toString(), "--disable-qc",
                "--gene-model-database", "name=refgene", "path=" + model,
                "--freq-database", "gnomad", "path=" + gnomad, "field=gnomAD_joint@ALL,gnomAD_joint@EAS", "--db-maf", "0~0.1");

        // 202 has 0.01 and 0.02, both within 0~0.1. 151 lacks ALL, but its EAS of 0.5 is outside
        // the range.
        assertEquals(List.of("202"), rows(out.resolve("variants.hg38.tsv.gz")).stream().skip(1).map(row -> row.get(1)).toList());
    }
}
