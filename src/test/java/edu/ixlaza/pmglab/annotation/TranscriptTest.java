/*
 * Annotates single variants against a small three-exon transcript with a known coding sequence.
 * For coding changes on both strands, it checks the feature type, the c. and p. change text and
 * the exon index. It also checks the region types of positions in the UTRs, a splice site, an
 * intron and the flanks, and a position too far away, which gets null.
 */
package edu.ixlaza.pmglab.annotation;

import edu.ixlaza.pmglab.container.list.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TranscriptTest {
    /**
     * Exons [100,110) [200,215) [300,320), coding [105,310): the coding sequence
     * ATG GCC AAA TTT GGG CCC AAA GGG TTT TAA (M A K F G P K G F *).
     */
    private static Transcript transcript(char strand) {
        List<SeqSegment> exons = new List<>();
        exons.add(new SeqSegment(100, 110));
        exons.add(new SeqSegment(200, 215));
        exons.add(new SeqSegment(300, 320));
        // Both strands use the same exons and coordinates. On '-' the coding sequence is therefore
        // read from the end backwards, complemented.
        Transcript transcript = new Transcript("NM_1@100", 0, strand, 100, 320, 105, 310, exons);
        // The mRNA holds one base per exon position, 10 + 15 + 20 = 45. Index 5 is the A of ATG,
        // at genomic 105.
        transcript.setmRnaSequence("CCCCCATGGC" + "CAAATTTGGGCCCAA" + "AGGGTTTTAAGGGGGGGGGG");
        transcript.generateIntervalTree(1000, 1000);
        return transcript;
    }

    private static VarGeneFeatureType typeOf(Transcript.Feature feature) {
        return VarGeneFeatureType.values()[feature.typeID];
    }

    @Test
    void codingChangesAreReadFromTheCodons() {
        Transcript forward = transcript('+');
        // genomic 201 (1-based 202) is the first base of codon 3 (AAA, K)
        Transcript.Feature missense = forward.annotate(202, "A", "G", 3);
        assertEquals(VarGeneFeatureType.MISSENSE, typeOf(missense));
        // Exon 1 holds the coding bases 105 to 109 (c.1 to c.5). Genomic 201 is therefore c.7, the
        // first A of codon 3. AAA becomes GAA, so K changes to E.
        assertEquals(":c.7A>G:p.K3E", missense.sequencePos);
        // The change lies in the second exon, [200,215).
        assertEquals(2, missense.subRegionID);
        // 1-based 204 is c.9, the last base of AAA. AAG is still K.
        assertEquals(VarGeneFeatureType.SYNONYMOUS, typeOf(forward.annotate(204, "A", "G", 3)));
        // AAA becomes TAA, a stop codon.
        assertEquals(VarGeneFeatureType.STOPGAIN, typeOf(forward.annotate(202, "A", "T", 3)));
        // 1-based 106 is c.1, the A of ATG. CTG loses the start.
        assertEquals(VarGeneFeatureType.STARTLOSS, typeOf(forward.annotate(106, "A", "C", 3)));
        // One inserted base shifts the frame, while three inserted bases keep it.
        assertEquals(VarGeneFeatureType.FRAMESHIFT, typeOf(forward.annotate(202, "A", "AT", 3)));
        assertEquals(VarGeneFeatureType.NONFRAMESHIFT, typeOf(forward.annotate(202, "A", "ATTT", 3)));

        // on the minus strand the last coding base is the first base of the coding sequence (TTA, L)
        Transcript.Feature reverse = transcript('-').annotate(310, "A", "C", 3);
        assertEquals(VarGeneFeatureType.MISSENSE, typeOf(reverse));
        // Genomic 309 is c.1 on the minus strand. The A>C change reads as T>G there, and TTA
        // becomes GTA, so L changes to V.
        assertEquals(":c.1T>G:p.L1V", reverse.sequencePos);
    }

    @Test
    void nonCodingPositionsGetTheirRegions() {
        Transcript forward = transcript('+');
        // 1-based 103 lies in exon 1 before the coding start 105, and 315 lies in exon 3 after the
        // coding end 310.
        assertEquals(VarGeneFeatureType.UTR5, typeOf(forward.annotate(103, "C", "T", 3)));
        assertEquals(VarGeneFeatureType.UTR3, typeOf(forward.annotate(315, "G", "T", 3)));
        // Genomic 110 is the first intron base after exon 1 ends.
        assertEquals(VarGeneFeatureType.SPLICING, typeOf(forward.annotate(111, "C", "T", 3)));

        // Genomic 150 is deep in the intron [110,200), away from both splice sites.
        Transcript.Feature intron = forward.annotate(151, "C", "T", 3);
        assertEquals(VarGeneFeatureType.INTRONIC, typeOf(intron));
        assertEquals(11, intron.regionType);
        // Genomic 50 lies before the transcript start at 100. That is upstream on '+', but
        // downstream on '-' because transcription runs the other way.
        assertEquals(VarGeneFeatureType.UPSTREAM, typeOf(forward.annotate(51, "C", "T", 3)));
        assertEquals(VarGeneFeatureType.DOWNSTREAM, typeOf(transcript('-').annotate(51, "C", "T", 3)));
        assertNull(forward.annotate(5000, "C", "T", 3));
    }
}
