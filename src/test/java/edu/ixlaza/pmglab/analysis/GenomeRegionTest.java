/*
 * Checks that a region's reference mutation number comes out the same at each call, in both the
 * full and the cutoff model. That number is summed from the reference frequencies of mutations
 * that carry no score (NaN).
 */
package edu.ixlaza.pmglab.analysis;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GenomeRegionTest {
    @Test
    void theReferenceFrequenciesOfUnscoredMutationsAddUpAtEveryCall() {
        // a gene shared by two interacting pairs is asked twice
        GenomeRegion region = new GenomeRegion("1", 0);
        region.addRefFreqScore(0.1f, Float.NaN);
        region.addRefFreqScore(0.3f, Float.NaN);
        // 0.1 + 0.3 = 0.4. The repeated call shows that asking again neither adds the frequencies
        // a second time nor clears them.
        assertEquals(0.4, region.getRefMutNumFull(0), 1e-6);
        assertEquals(0.4, region.getRefMutNumFull(0), 1e-6);
        // weighted by scores, of which there are none
        assertEquals(0, region.getRefMutNumFull(0.5));
    }

    @Test
    void theReferenceFrequenciesOfUnscoredMutationsAddUpAtEveryCallInTheCutoffModel() {
        GenomeRegion region = new GenomeRegion("1", 0);
        region.addRefFreqScore(0.1f, Float.NaN);
        region.addRefFreqScore(0.3f, Float.NaN);
        // The cutoff model must give the same 0.4 on a second call as well.
        assertEquals(0.4, region.getRefMutNumCutoff(0), 1e-6);
        assertEquals(0.4, region.getRefMutNumCutoff(0), 1e-6);
    }
}
