package edu.ixlaza.pmglab.annotation;

import edu.ixlaza.pmglab.container.list.List;

/**
 * A transcript of a gene model table: [start, end) is the transcribed region and [codingStart,
 * codingEnd) the coding region (0-based, half-open; codingStart == codingEnd for a non-coding
 * transcript). The mRNA sequence, when known, is the sequence of the exons concatenated in genomic
 * order (the + strand), as written by RefSeq2KggSeqGeneProducer.
 */
public class Transcript extends SeqSegment {
    private static final String BASES = "TCAG";
    /**
     * Amino acids of the codons in the order TTT, TTC, TTA, TTG, TCT, ... (bases in the order T, C, A, G).
     */
    private static final String CODON_TABLE = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";

    final String accession;
    final int transcriptIDIndex;
    final char strand;
    final int codingStart;
    final int codingEnd;
    final List<SeqSegment> exons;

    String mRnaSequence;
    int[] delSites;
    String delSeq;
    int[] insSites;
    String insSeq;
    String geneSymb;
    int geneSymbIndex = -1;
    int geneIDIndex = -1;

    /**
     * exon boundaries sorted by position, and the offsets of the exons in the mRNA sequence
     */
    int[] exonStarts;
    int[] exonEnds;
    int[] exonOffsets;
    int upstreamDis;
    int downstreamDis;

    public Transcript(String accession, int transcriptIDIndex, char strand, int start, int end, int codingStart, int codingEnd, List<SeqSegment> exons) {
        super(start, end);
        this.accession = accession;
        this.transcriptIDIndex = transcriptIDIndex;
        this.strand = strand;
        this.codingStart = codingStart;
        this.codingEnd = codingEnd;
        this.exons = exons;
    }

    public int getCodingStart() {
        return codingStart;
    }

    public int getCodingEnd() {
        return codingEnd;
    }

    public List<SeqSegment> getExons() {
        return exons;
    }

    public char getStrand() {
        return strand;
    }

    public void setmRnaSequence(String mRnaSequence) {
        // An empty string or "." counts as no sequence.
        this.mRnaSequence = mRnaSequence == null || mRnaSequence.isEmpty() || mRnaSequence.equals(".") ? null : mRnaSequence;
    }

    /**
     * Sites (offsets in the mRNA sequence) where the reference genome has bases that the mRNA lacks.
     */
    public void setDelSites(int[] delSites) {
        this.delSites = delSites;
    }

    public void setDelSeq(String delSeq) {
        this.delSeq = delSeq;
    }

    /**
     * Sites (offsets in the mRNA sequence) where the mRNA has bases that the reference genome lacks.
     */
    public void setInsSites(int[] insSites) {
        this.insSites = insSites;
    }

    public void setInsSeq(String insSeq) {
        this.insSeq = insSeq;
    }

    public void setGeneSymb(String geneSymb) {
        this.geneSymb = geneSymb;
    }

    public void setGeneSymbIndex(int geneSymbIndex) {
        this.geneSymbIndex = geneSymbIndex;
    }

    public void setGeneIDIndex(int geneIDIndex) {
        this.geneIDIndex = geneIDIndex;
    }

    /**
     * Prepares the lookup of positions in the exons and flanks of the transcript.
     */
    public void generateIntervalTree(int upstreamDis, int downstreamDis) {
        this.upstreamDis = upstreamDis;
        this.downstreamDis = downstreamDis;

        int size = exons.size();
        exonStarts = new int[size];
        exonEnds = new int[size];
        exonOffsets = new int[size];
        // Sorts a copy so the exons list keeps its given order.
        List<SeqSegment> sorted = new List<>(exons);
        sorted.sort((a, b) -> Integer.compare(a.start, b.start));
        int offset = 0;
        for (int i = 0; i < size; i++) {
            exonStarts[i] = sorted.fastGet(i).start;
            exonEnds[i] = sorted.fastGet(i).end;
            exonOffsets[i] = offset;
            // Offsets assume the mRNA is the exons joined in genomic order. For example, exons
            // [100,150) and [200,260) get offsets 0 and 50.
            offset += exonEnds[i] - exonStarts[i];
        }
    }

    /**
     * The gene feature of an alternative allele on this transcript.
     */
    public static final class Feature {
        public final byte typeID;
        /**
         * the exon or intron number in the order of transcription (1-based), 0 outside them
         */
        public final short subRegionID;
        /**
         * the sub-region type of the gene: 0 coding exons (or exons of a non-coding transcript), 1
         * 5'UTR, 2 3'UTR, 3 upstream, 4 downstream, 10 + n the n-th intron
         */
        public final short regionType;
        /**
         * the change in the coding sequence, such as ":c.35A>G:p.Q12R", or an empty string
         */
        public final String sequencePos;

        Feature(VarGeneFeatureType type, int subRegionID, int regionType, String sequencePos) {
            this.typeID = type.index;
            this.subRegionID = (short) subRegionID;
            this.regionType = (short) regionType;
            this.sequencePos = sequencePos;
        }
    }

    public String getAccession() {
        return accession;
    }

    public int getTranscriptIDIndex() {
        return transcriptIDIndex;
    }

    public int getGeneSymbIndex() {
        return geneSymbIndex;
    }

    public int getGeneIDIndex() {
        return geneIDIndex;
    }

    public int numOfExons() {
        return exons.size();
    }

    /**
     * The feature of the alternative allele {@code alt} of a variant at {@code position} (1-based)
     * with reference allele {@code ref}.
     *
     * @return the feature, or null when the variant is beyond the flanks of the transcript
     */
    public Feature annotate(int position, String ref, String alt, int splicingDis) {
        // trim the shared bases so that [a, b) is the changed reference stretch (a == b: insertion before a)
        int prefix = 0;
        while (prefix < ref.length() && prefix < alt.length() && ref.charAt(prefix) == alt.charAt(prefix)) prefix++;
        int suffix = 0;
        // The suffix is bounded by the remaining length so it never overlaps the prefix. For
        // example, ref "ACG" and alt "AG" give prefix 1 and suffix 1, so refCore is "C" and
        // altCore is "".
        while (suffix < ref.length() - prefix && suffix < alt.length() - prefix
                && ref.charAt(ref.length() - 1 - suffix) == alt.charAt(alt.length() - 1 - suffix)) suffix++;
        String refCore = ref.substring(prefix, ref.length() - suffix);
        String altCore = alt.substring(prefix, alt.length() - suffix);
        // Converts the 1-based position to the 0-based coordinates of the exons.
        int a = position - 1 + prefix;
        int b = a + refCore.length();
        // the changed bases [a, last]; an insertion lies between a - 1 and a
        int last = refCore.isEmpty() ? a : b - 1;
        boolean forward = strand != '-';

        // flanks
        if ((refCore.isEmpty() ? a - 1 : last) < start) {
            int distance = start - (refCore.isEmpty() ? a - 1 : last);
            if (forward) {
                // Any strand other than '-' is read as forward; on '-' upstream and downstream
                // swap sides.
                return distance <= upstreamDis ? new Feature(VarGeneFeatureType.UPSTREAM, 0, 3, "") : null;
            }
            return distance <= downstreamDis ? new Feature(VarGeneFeatureType.DOWNSTREAM, 0, 4, "") : null;
        }
        // a == end gives distance 1, the first base past the transcript.
        if (a >= end) {
            int distance = a - end + 1;
            if (forward) {
                return distance <= downstreamDis ? new Feature(VarGeneFeatureType.DOWNSTREAM, 0, 4, "") : null;
            }
            return distance <= upstreamDis ? new Feature(VarGeneFeatureType.UPSTREAM, 0, 3, "") : null;
        }

        // A transcript with codingStart == codingEnd is non-coding.
        boolean coding = codingStart < codingEnd;
        int exonNum = exonStarts.length;
        int firstExon = exonIndexOf(a);
        int lastExon = exonIndexOf(last);

        if (firstExon < 0 || lastExon < 0 || firstExon != lastExon) {
            // intronic, or across an exon boundary
            if (firstExon >= 0 || lastExon >= 0 || spansExon(a, last)) {
                int exon = firstExon >= 0 ? firstExon : lastExon >= 0 ? lastExon : 0;
                return new Feature(coding ? VarGeneFeatureType.SPLICING : VarGeneFeatureType.NCRNA_SPLICING, order(exon, exonNum), 0, "");
            }

            int intron = intronIndexOf(a);
            // Intron numbers follow transcription order. With 4 exons on the '-' strand, intron
            // index 0 becomes intron 3.
            int orderedIntron = forward ? intron + 1 : exonNum - 1 - intron;
            // a - exonEnds[intron] is the distance from the previous exon's last base, so a =
            // exonEnd gives 0. The second term is the distance to the next exon's first base.
            boolean nearExon = a - exonEnds[intron] < splicingDis || exonStarts[intron + 1] - 1 - last < splicingDis;
            if (nearExon) {
                return new Feature(coding ? VarGeneFeatureType.SPLICING : VarGeneFeatureType.NCRNA_SPLICING, orderedIntron, 0, "");
            }
            return new Feature(VarGeneFeatureType.INTRONIC, orderedIntron, 10 + orderedIntron, "");
        }

        int exonOrder = order(firstExon, exonNum);
        if (!coding) {
            return new Feature(VarGeneFeatureType.NCRNA, exonOrder, 0, "");
        }

        // UTRs
        if (last < codingStart) {
            return forward ? new Feature(VarGeneFeatureType.UTR5, exonOrder, 1, "") : new Feature(VarGeneFeatureType.UTR3, exonOrder, 2, "");
        }
        if (a >= codingEnd) {
            return forward ? new Feature(VarGeneFeatureType.UTR3, exonOrder, 2, "") : new Feature(VarGeneFeatureType.UTR5, exonOrder, 1, "");
        }

        // A change that starts in the 5' flank of the coding region is placed at the first coding
        // base.
        int cdsPos = codingOffsetOf(Math.max(a, codingStart), forward);
        // The start codon is the first three coding bases on '+' and the last three on '-'; the
        // stop codon is the opposite end.
        boolean startCodon = overlaps(a, last, forward ? codingStart : codingEnd - 3, forward ? codingStart + 2 : codingEnd - 1);
        boolean stopCodon = overlaps(a, last, forward ? codingEnd - 3 : codingStart, forward ? codingEnd - 1 : codingStart + 2);

        if (refCore.length() != altCore.length()) {
            String change = ":c." + (cdsPos + 1);
            // A length change that is not a multiple of 3 shifts the frame, for example a 2-base
            // deletion.
            if ((altCore.length() - refCore.length()) % 3 != 0) {
                return new Feature(VarGeneFeatureType.FRAMESHIFT, exonOrder, 0, change);
            }
            if (startCodon) return new Feature(VarGeneFeatureType.STARTLOSS, exonOrder, 0, change);
            if (stopCodon) return new Feature(VarGeneFeatureType.STOPLOSS, exonOrder, 0, change);
            return new Feature(VarGeneFeatureType.NONFRAMESHIFT, exonOrder, 0, change);
        }

        // substitutions: translate the changed codons
        String cds = codingSequence(forward);
        // A substitution reaching outside the coding region, or one without a readable coding
        // sequence, is reported without a protein change.
        if (cds == null || b > codingEnd || a < codingStart) {
            return new Feature(VarGeneFeatureType.EXONIC, exonOrder, 0, ":c." + (cdsPos + 1));
        }

        String changedRef = forward ? refCore : reverseComplement(refCore);
        String changedAlt = forward ? altCore : reverseComplement(altCore);
        // On '-' the highest genomic base b - 1 is read first, so the offset is taken from it.
        int first = forward ? cdsPos : codingOffsetOf(b - 1, false);
        StringBuilder altCds = new StringBuilder(cds);
        // Ref and alt cores have equal length here, so the replacement keeps every later codon in
        // frame.
        altCds.replace(first, first + changedAlt.length(), changedAlt);

        // Offsets and codons are 0-based, while the c. and p. numbers are 1-based. first = 34
        // gives codon 11, printed as c.35 and p.12.
        int firstCodon = first / 3;
        int lastCodon = (first + changedAlt.length() - 1) / 3;
        String refAA = translate(cds, firstCodon, lastCodon);
        String altAA = translate(altCds, firstCodon, lastCodon);
        String change = ":c." + (first + 1) + changedRef + ">" + changedAlt + ":p." + refAA + (firstCodon + 1) + altAA;

        VarGeneFeatureType type;
        // Start loss applies only when the first codon was M and is no longer M.
        if (firstCodon == 0 && refAA.charAt(0) == 'M' && altAA.charAt(0) != 'M') {
            type = VarGeneFeatureType.STARTLOSS;
        } else if (refAA.indexOf('*') >= 0 && altAA.indexOf('*') < 0) {
            type = VarGeneFeatureType.STOPLOSS;
        } else if (altAA.indexOf('*') >= 0 && refAA.indexOf('*') < 0) {
            type = VarGeneFeatureType.STOPGAIN;
        } else if (!refAA.equals(altAA)) {
            type = VarGeneFeatureType.MISSENSE;
        } else {
            type = VarGeneFeatureType.SYNONYMOUS;
        }
        return new Feature(type, exonOrder, 0, change);
    }

    private static boolean overlaps(int a, int last, int from, int to) {
        return a <= to && last >= from;
    }

    private int order(int exonIndex, int exonNum) {
        return strand != '-' ? exonIndex + 1 : exonNum - exonIndex;
    }

    /**
     * @return the index of the exon that holds the position, or -1
     */
    private int exonIndexOf(int position) {
        int low = 0, high = exonStarts.length - 1;
        while (low <= high) {
            // The binary search requires the exons sorted and non-overlapping, as built by
            // generateIntervalTree.
            int mid = (low + high) >>> 1;
            if (position < exonStarts[mid]) high = mid - 1;
            else if (position >= exonEnds[mid]) low = mid + 1;
            else return mid;
        }
        return -1;
    }

    private boolean spansExon(int a, int last) {
        for (int i = 0; i < exonStarts.length; i++) {
            if (a < exonEnds[i] && last >= exonStarts[i]) return true;
        }
        return false;
    }

    /**
     * @return i where the position lies between exon i and exon i + 1
     */
    private int intronIndexOf(int position) {
        int i = 0;
        while (i < exonStarts.length - 2 && position >= exonStarts[i + 1]) i++;
        return i;
    }

    /**
     * @return the offset of a coding position in the coding sequence, read in the direction of transcription
     */
    private int codingOffsetOf(int position, boolean forward) {
        int offset = 0;
        for (int i = 0; i < exonStarts.length; i++) {
            int s = Math.max(exonStarts[i], codingStart);
            int e = Math.min(exonEnds[i], codingEnd);
            if (s >= e) continue;
            if (forward) {
                if (position >= e) offset += e - s;
                else if (position >= s) offset += position - s;
            } else {
                // On '-' the offset counts the coding bases above the position, since
                // transcription runs from the high end.
                if (position < s) offset += e - s;
                else if (position < e) offset += e - 1 - position;
            }
        }
        return offset;
    }

    /**
     * @return the coding sequence in the direction of transcription, or null without a usable mRNA sequence
     */
    private String codingSequence(boolean forward) {
        // Recorded insertion or deletion sites make exonOffsets no longer map genome positions
        // into the mRNA.
        if (mRnaSequence == null || (delSites != null && delSites.length > 0) || (insSites != null && insSites.length > 0)) {
            // without the sequence, or when the mRNA differs from the genome, codons cannot be read from the genome positions
            return null;
        }
        StringBuilder cds = new StringBuilder();
        for (int i = 0; i < exonStarts.length; i++) {
            int s = Math.max(exonStarts[i], codingStart);
            int e = Math.min(exonEnds[i], codingEnd);
            if (s >= e) continue;
            int from = exonOffsets[i] + s - exonStarts[i];
            int to = exonOffsets[i] + e - exonStarts[i];
            // An mRNA shorter than the exons gives null rather than an index error.
            if (to > mRnaSequence.length()) return null;
            cds.append(mRnaSequence, from, to);
        }
        return forward ? cds.toString() : reverseComplement(cds.toString());
    }

    private static String translate(CharSequence cds, int firstCodon, int lastCodon) {
        StringBuilder aa = new StringBuilder();
        for (int c = firstCodon; c <= lastCodon; c++) {
            // An incomplete trailing codon becomes X.
            if (3 * c + 3 > cds.length()) {
                aa.append('X');
                continue;
            }
            // With BASES "TCAG", ATG gives the index 2*16 + 0*4 + 3 = 35.
            int i1 = BASES.indexOf(cds.charAt(3 * c)), i2 = BASES.indexOf(cds.charAt(3 * c + 1)), i3 = BASES.indexOf(cds.charAt(3 * c + 2));
            // Any base outside TCAG, including lowercase or N, gives X.
            aa.append(i1 < 0 || i2 < 0 || i3 < 0 ? 'X' : CODON_TABLE.charAt(i1 * 16 + i2 * 4 + i3));
        }
        return aa.toString();
    }

    static String reverseComplement(String sequence) {
        StringBuilder sb = new StringBuilder(sequence.length());
        for (int i = sequence.length() - 1; i >= 0; i--) {
            char c = sequence.charAt(i);
            switch (c) {
                case 'A': sb.append('T'); break;
                case 'T': sb.append('A'); break;
                case 'C': sb.append('G'); break;
                case 'G': sb.append('C'); break;
                // Any other character, including lowercase, becomes N.
                default: sb.append('N');
            }
        }
        return sb.toString();
    }
}
