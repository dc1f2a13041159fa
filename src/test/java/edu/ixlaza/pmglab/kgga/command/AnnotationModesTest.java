package edu.ixlaza.pmglab.kgga.command;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class AnnotationModesTest {
    @TempDir
    Path dir;

    private static final String MAF_HEADER = "Hugo_Symbol\tChromosome\tStart_Position\tEnd_Position\tReference_Allele\tTumor_Seq_Allele1\tTumor_Seq_Allele2\tTumor_Sample_UUID\n";

    /**
     * A gene model table with one transcript of GENE1 on chromosome 1: exons [100,110) [200,215)
     * [300,320), coding [105,310), coding sequence ATG GCC AAA TTT ...
     */
    private String geneModel() throws IOException {
        Path file = dir.resolve("refGene_hg38_kggseq_v2.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file.toFile()))) {
            out.write(("0\tNM_1\tchr1\t+\t100\t320\t105\t310\t3\t100,200,300,\t110,215,320,\t0\t1;GENE1\tcmpl\tcmpl\t-1,0,0,\t"
                    + "CCCCCATGGCCAAATTTGGGCCCAAAGGGTTTTAAGGGGGGGGGG\t.\t.\n").getBytes(StandardCharsets.UTF_8));
        }
        return file.toString();
    }

    private static String table(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    void variantsAreAnnotatedWithTheirGeneFeatures() throws Exception {
        Path vcf = Files.writeString(dir.resolve("in.vcf"), "##fileformat=VCFv4.2\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\n"
                + "1\t151\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t1/1\n"
                + "1\t202\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\t0/0\n"
                + "1\t5000\t.\tC\tT\t50\tPASS\t.\tGT\t0/0\t0/1\n");
        Path out = dir.resolve("annotate");
        SetupApplication.execute("annotate", "-i", vcf.toString(), "-o", out.toString(), "--disable-qc",
                "--gene-model-database", "name=refgene", "path=" + geneModel());

        String tsv = table(out.resolve("variants.hg38.tsv.gz"));
        assertTrue(tsv.contains("1\t151\tC\tT\tGENE1\tIntronic"), tsv);
        assertTrue(tsv.contains("NM_1@100:c.7A>G:p.K3E:3Exons:Missense"), tsv);
        assertTrue(tsv.contains("1\t5000\tC\tT\t.\tIntergenic"), tsv);
    }

    @Test
    void mutationsOfTumourSamplesAreAnnotated() throws Exception {
        Path maf = Files.writeString(dir.resolve("in.maf"),
                MAF_HEADER + "GENE1\t1\t202\t202\tA\tA\tG\tT1\n"
                        + "GENE1\t1\t151\t151\tC\tC\tT\tT2\n");
        Path out = dir.resolve("maf");
        SetupApplication.execute("annotate-maf", "-i", maf.toString(), "type=MAF", "-o", out.toString(),
                "--gene-model-database", "name=refgene", "path=" + geneModel());

        String tsv = table(out.resolve("variants.hg38.tsv.gz"));
        assertTrue(tsv.contains("GENE1\tMissense"), tsv);
        assertTrue(tsv.contains("GENE1\tIntronic"), tsv);
    }

    /**
     * The --allele-num range drops the MAF mutation with two different tumour alleles (three
     * alleles) from the annotation base, although no lift-over or type filter is asked for.
     */
    @Test
    void alleleNumberRangeFiltersTheAnnotationBaseOfMafInput() throws Exception {
        Path maf = Files.writeString(dir.resolve("tri.maf"),
                MAF_HEADER + "GENE1\t1\t202\t202\tA\tG\tT\tT1\n"
                        + "GENE1\t1\t151\t151\tC\tC\tT\tT2\n");
        Path out = dir.resolve("range");
        SetupApplication.execute("annotate", "-i", maf.toString(), "type=MAF", "-o", out.toString(),
                "--allele-num", "2~2", "--gene-model-database", "name=refgene", "path=" + geneModel());

        String tsv = table(out.resolve("variants.hg38.tsv.gz"));
        assertTrue(tsv.contains("1\t151\tC\tT\t"), tsv);
        assertFalse(tsv.contains("1\t202\t"), tsv);
    }

    /**
     * Two MAF inputs are merged into one annotated output.
     */
    @Test
    void twoMafInputsGiveOneAnnotatedOutput() throws Exception {
        Path maf1 = Files.writeString(dir.resolve("a.maf"), MAF_HEADER + "GENE1\t1\t202\t202\tA\tA\tG\tT1\n");
        Path maf2 = Files.writeString(dir.resolve("b.maf"), MAF_HEADER + "GENE1\t1\t151\t151\tC\tC\tT\tT2\n");
        Path out = dir.resolve("two");
        SetupApplication.execute("annotate-maf", "-i", maf1.toString(), "-i", maf2.toString(), "-o", out.toString(),
                "--gene-model-database", "name=refgene", "path=" + geneModel());

        String tsv = table(out.resolve("variants.hg38.tsv.gz"));
        assertTrue(tsv.contains("GENE1\tMissense"), tsv);
        assertTrue(tsv.contains("GENE1\tIntronic"), tsv);
    }
}
