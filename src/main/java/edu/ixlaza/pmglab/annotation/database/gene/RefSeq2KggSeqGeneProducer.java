/*
 * Writes the gene model table in two passes. readAnnotation first groups exon, CDS and stop_codon
 * lines of the GTF into Model objects, keyed by chromosome and then transcript ID. submit then
 * streams the FASTA, buffers the sequence of each chromosome that has models, and writes one line
 * per transcript through format. Output follows the FASTA record order, and within a chromosome
 * the order in which transcripts first appear in the GTF.
 */
package edu.ixlaza.pmglab.annotation.database.gene;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Builds the gene model table of the gene feature annotation (the kggseq_v2 layout) from a RefSeq
 * annotation (GTF) and the genomic sequences (FASTA) it refers to. Each line describes one
 * transcript with the columns of a refGene table: bin, name, chrom, strand, txStart, txEnd,
 * cdsStart, cdsEnd, exonCount, exonStarts, exonEnds, score, name2 ("GeneID;symbol" or the symbol),
 * cdsStartStat, cdsEndStat and exonFrames, followed by the mRNA sequence (the exons concatenated in
 * genomic order) and the deletion and insertion sites of the mRNA ("." for none). Positions are
 * 0-based and half-open.
 */
public class RefSeq2KggSeqGeneProducer {
    /**
     * Matches each key "value" pair of the GTF attribute column, with an empty value allowed.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+) \"([^\"]*)\"");
    /**
     * Accepts RefSeq chromosome accessions such as NC_000001.11. The leading zeros are dropped, so
     * the captured number there is 1.
     */
    private static final Pattern REFSEQ_CHROMOSOME = Pattern.compile("NC_0+(\\d+)\\.\\d+");

    String inputGTFFile;
    File inputFNAFile;
    String outputDir = ".";

    /**
     * A transcript collected from the annotation.
     */
    static final class Model {
        final String name;
        final String chromosome;
        String strand = "+";
        String gene = "";
        String geneID = null;
        boolean partial = false;
        final List<int[]> exons = new ArrayList<>();
        /**
         * These sentinels leave cdsStart >= cdsEnd until a CDS or stop_codon line is seen. format
         * uses that to tell non-coding transcripts.
         */
        int cdsStart = Integer.MAX_VALUE;
        int cdsEnd = Integer.MIN_VALUE;

        Model(String name, String chromosome) {
            this.name = name;
            this.chromosome = chromosome;
        }
    }

    public RefSeq2KggSeqGeneProducer setInputGTFFile(String inputGTFFile) {
        this.inputGTFFile = inputGTFFile;
        return this;
    }

    public RefSeq2KggSeqGeneProducer setInputFNAFile(File inputFNAFile) {
        this.inputFNAFile = inputFNAFile;
        return this;
    }

    public RefSeq2KggSeqGeneProducer setOutputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    /**
     * Writes the gene model table, gzip-compressed, to the output folder.
     *
     * @param outputName the file name, such as "refGene_hg38_kggseq_v2.txt.gz"
     */
    public void submit(String outputName) throws IOException {
        // The whole annotation is held in memory, so that only one chromosome sequence needs to be
        // buffered at a time.
        Map<String, Map<String, Model>> models = readAnnotation();

        File output = new File(outputDir, outputName);
        if (output.getParentFile() != null) {
            output.getParentFile().mkdirs();
        }

        try (BufferedReader fasta = open(inputFNAFile);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(output)), StandardCharsets.UTF_8))) {
            String line = fasta.readLine();
            while (line != null) {
                if (!line.startsWith(">")) {
                    line = fasta.readLine();
                    continue;
                }

                String accession = line.substring(1).split("\\s+")[0];
                String chromosome = chromosomeOf(accession);
                // Sequences of chromosomes without models, or of unrecognised accessions, are read
                // past without being stored.
                StringBuilder sequence = chromosome != null && models.containsKey(chromosome) ? new StringBuilder() : null;
                // This loop stops on the next header or at the end of input. line then already
                // holds the next header, so the outer loop does not read again.
                while ((line = fasta.readLine()) != null && !line.startsWith(">")) {
                    if (sequence != null) sequence.append(line.trim());
                }

                if (sequence != null) {
                    for (Model model : models.get(chromosome).values()) {
                        writer.write(format(model, sequence));
                        writer.newLine();
                    }
                }
            }
        }
    }

    private Map<String, Map<String, Model>> readAnnotation() throws IOException {
        Map<String, Map<String, Model>> models = new LinkedHashMap<>();
        try (BufferedReader reader = open(new File(inputGTFFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) continue;
                String[] columns = line.split("\t");
                // Lines with fewer than nine tab-separated columns are skipped.
                if (columns.length < 9) continue;

                String chromosome = chromosomeOf(columns[0]);
                if (chromosome == null) continue;

                String feature = columns[2];
                // stop_codon lines widen the coding range like CDS lines, so cdsEnd includes the
                // stop codon.
                if (!feature.equals("exon") && !feature.equals("CDS") && !feature.equals("stop_codon")) continue;

                Map<String, String> attributes = new LinkedHashMap<>();
                Matcher matcher = ATTRIBUTE.matcher(columns[8]);
                while (matcher.find()) {
                    // The GeneID is taken from db_xref values that start with "GeneID:", and a
                    // later one overwrites an earlier one. For every other key, the first value on
                    // the line is kept.
                    if (matcher.group(1).equals("db_xref") && matcher.group(2).startsWith("GeneID:")) {
                        attributes.put("GeneID", matcher.group(2).substring("GeneID:".length()));
                    } else {
                        attributes.putIfAbsent(matcher.group(1), matcher.group(2));
                    }
                }
                String transcriptID = attributes.get("transcript_id");
                if (transcriptID == null || transcriptID.isEmpty()) continue;

                Model model = models.computeIfAbsent(chromosome, k -> new LinkedHashMap<>())
                        .computeIfAbsent(transcriptID, k -> new Model(k, chromosome));
                // Strand, gene and GeneID are rewritten by each line of the transcript, so the
                // last line's values win. gene falls back to gene_id, then to the value kept so
                // far.
                model.strand = columns[6];
                model.gene = attributes.getOrDefault("gene", attributes.getOrDefault("gene_id", model.gene));
                if (attributes.containsKey("GeneID")) model.geneID = attributes.get("GeneID");
                if ("true".equals(attributes.get("partial"))) model.partial = true;

                // Converts GTF 1-based inclusive coordinates to 0-based half-open. For example,
                // 11874..12227 becomes [11873, 12227).
                int start = Integer.parseInt(columns[3]) - 1;
                int end = Integer.parseInt(columns[4]);
                if (feature.equals("exon")) {
                    model.exons.add(new int[]{start, end});
                } else {
                    model.cdsStart = Math.min(model.cdsStart, start);
                    model.cdsEnd = Math.max(model.cdsEnd, end);
                }
            }
        }
        return models;
    }

    /**
     * @return "1" ... "22", "X", "Y" and "MT" for the RefSeq accessions of the chromosomes, or null
     */
    static String chromosomeOf(String accession) {
        // The mitochondrial accession is matched by prefix, before the numeric pattern.
        if (accession.startsWith("NC_012920")) return "MT";
        Matcher matcher = REFSEQ_CHROMOSOME.matcher(accession);
        if (!matcher.matches()) return null;
        int number = Integer.parseInt(matcher.group(1));
        // Numbers 23 and 24 map to X and Y. Any other number gives null, and such lines and
        // records are skipped.
        if (number >= 1 && number <= 22) return String.valueOf(number);
        if (number == 23) return "X";
        if (number == 24) return "Y";
        return null;
    }

    static String format(Model model, CharSequence chromosome) {
        // Sorts the model's exons in place by start. A model must have at least one exon line,
        // because get(0) is read next.
        model.exons.sort((a, b) -> Integer.compare(a[0], b[0]));
        int txStart = model.exons.get(0)[0];
        int txEnd = model.exons.get(model.exons.size() - 1)[1];
        // A non-coding transcript gets cdsStart = cdsEnd = txEnd and the status "none". A coding
        // one gets "incmpl" when any of its lines was partial, otherwise "cmpl".
        boolean coding = model.cdsStart < model.cdsEnd;
        int cdsStart = coding ? model.cdsStart : txEnd;
        int cdsEnd = coding ? model.cdsEnd : txEnd;
        String stat = coding ? (model.partial ? "incmpl" : "cmpl") : "none";

        StringBuilder starts = new StringBuilder();
        StringBuilder ends = new StringBuilder();
        StringBuilder sequence = new StringBuilder();
        for (int[] exon : model.exons) {
            starts.append(exon[0]).append(',');
            ends.append(exon[1]).append(',');
            // Exon slices are clipped to the sequence length and joined in ascending genomic
            // order. The result is not reverse-complemented for the minus strand.
            sequence.append(chromosome, Math.min(exon[0], chromosome.length()), Math.min(exon[1], chromosome.length()));
        }

        int[] frames = new int[model.exons.size()];
        int coded = 0;
        boolean forward = !model.strand.equals("-");
        // Walks exons in transcription order, reversed for '-', but stores each frame at the
        // exon's genomic index. Example: forward coding lengths 100 and 50 give frames 0 and 1
        // (100 % 3). Exons outside the CDS get -1.
        for (int k = 0; k < frames.length; k++) {
            int i = forward ? k : frames.length - 1 - k;
            int[] exon = model.exons.get(i);
            int s = Math.max(exon[0], cdsStart);
            int e = Math.min(exon[1], cdsEnd);
            if (!coding || s >= e) {
                frames[i] = -1;
            } else {
                frames[i] = coded % 3;
                coded += e - s;
            }
        }
        StringBuilder exonFrames = new StringBuilder();
        for (int frame : frames) exonFrames.append(frame).append(',');

        // name2 is "GeneID;symbol" when a GeneID was found, otherwise the symbol alone.
        String name2 = model.geneID == null ? model.gene : model.geneID + ";" + model.gene;
        // bin and score are fixed to "0", and both CDS status columns share stat. The exon lists
        // keep their trailing commas, and the last two columns are "." for no deletion or
        // insertion sites.
        return String.join("\t", "0", model.name, "chr" + model.chromosome, model.strand,
                String.valueOf(txStart), String.valueOf(txEnd), String.valueOf(cdsStart), String.valueOf(cdsEnd),
                String.valueOf(model.exons.size()), starts, ends, "0", name2, stat, stat, exonFrames,
                sequence.toString().toUpperCase(), ".", ".");
    }

    private static BufferedReader open(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        // Gzip is chosen by the ".gz" extension. Both the decompressor and the reader use 64 KiB
        // (1 << 16) buffers.
        if (file.getName().endsWith(".gz")) {
            input = new GZIPInputStream(input, 1 << 16);
        }
        return new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8), 1 << 16);
    }
}
