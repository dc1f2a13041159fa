/*
 * Makes sure a reference genome sequence file and its GTF annotation are present in a local
 * resources folder, downloading each one only if it is missing. It then runs a producer that reads
 * both files and writes a compressed gene table into the same folder. The downloads must finish
 * before the producer runs, because it reads both files.
 */
package edu.ixlaza.pmglab.annotation.database.gene;

import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.utils.Downloader;

import java.io.File;
import java.io.IOException;

public class MakeAll {
    public static void main(String[] args) throws IOException, InterruptedException {
        String outputFolder = "./resources/gene/";

        String rnsSeqFileName = outputFolder + "GRCh38_latest_genomic.fna.gz";
        File localRnsSeqFile = new File(rnsSeqFileName);

        // An existing local file is reused as is. Otherwise the download goes ahead only when
        // compareTime returns a nonzero value, and it uses two threads.
        if (!localRnsSeqFile.exists()) {
            Downloader downloader = new Downloader(
                    LiveFile.of("https://ftp.ncbi.nih.gov/refseq/H_sapiens/annotation/GRCh38_latest/refseq_identifiers/GRCh38_latest_genomic.fna.gz"),
                    localRnsSeqFile);

            if (downloader.compareTime() != 0) {
                downloader.setThreads(2);
                downloader.download();
            }
        }

        String refseqGTFFileName = outputFolder + "GRCh38_latest_genomic.gtf.gz";
        File refseqGTFFile = new File(refseqGTFFileName);
        if (!refseqGTFFile.exists()) {
            Downloader downloader = new Downloader(
                    LiveFile.of("https://ftp.ncbi.nih.gov/refseq/H_sapiens/annotation/GRCh38_latest/refseq_identifiers/GRCh38_latest_genomic.gtf.gz"),
                    refseqGTFFile);

            if (downloader.compareTime() != 0) {
                downloader.setThreads(2);
                downloader.download();
            }
        }
        // The GTF file is passed by path and the sequence file as a File; the output name is
        // resolved inside outputFolder.
        new RefSeq2KggSeqGeneProducer().setInputGTFFile(refseqGTFFileName).setInputFNAFile(localRnsSeqFile).setOutputDir(outputFolder).submit("refGene_hg38_kggseq_v2.txt.gz");
    }
}
