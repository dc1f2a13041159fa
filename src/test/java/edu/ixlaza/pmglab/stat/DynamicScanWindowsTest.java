/*
 * Runs one dynamic scan over nine variants of a gene against a local Rserve, with rank-sum tests,
 * windows of three variants and an FDR cut of 1 with correction off. It checks which windows the
 * scan returns. The test is skipped when no R server can be started, and the server is shut down
 * afterwards even when an assertion fails.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.analysis.GenomeRegion;
import edu.ixlaza.pmglab.analysis.TNBRegressionTest;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import org.junit.jupiter.api.Test;
import org.rosuda.REngine.Rserve.RConnection;

import java.net.InetSocketAddress;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The scan of a gene's variants for windows of the --mcvs regression.
 */
class DynamicScanWindowsTest {
    @Test
    void theVariantClosingARejectedWindowOpensTheNextOne() throws Exception {
        // A port of zero or less means no server could be started, and the assumption then skips
        // the test.
        int port = TNBRegressionTest.startRServer();
        assumeTrue(port > 0, "R with Rserve is not available");
        try {
            DynamicScanWindows scanner = DynamicScanWindows.getInstance();
            scanner.setRServer(new InetSocketAddress("127.0.0.1", port));
            scanner.setTestType("RankSum");
            scanner.setMeta("CASE", "CONTROL");
            scanner.setVarInRegion(new int[]{3});
            scanner.setLengthThreshold(10000);
            scanner.setFDRCutoff(1);
            scanner.useFDRCorrection(false);

            // windows of 3 variants at 100, 110, ..., 180; the first 3 have no mutation, so their window is rejected
            List<Variant> variants = new List<>();
            // Positions 100 to 180 in steps of 10; the first three carry zero counts in both CASE
            // and CONTROL, the rest 2 and 1.
            for (int i = 0; i < 9; i++) {
                variants.add(new Variant("1", 100 + 10 * i).setProperty("CASE", i < 3 ? 0 : 2).setProperty("CONTROL", i < 3 ? 0 : 1));
            }
            DynamicScanWindows.DynamicScanThread scan = new DynamicScanWindows.DynamicScanThread();
            scan.setTask(variants, new GenomeRegion("1", 0), true);
            scan.execute(null, null);

            List<GenomeRegion> windows = scan.getResultRegions();
            assertEquals(2, windows.size());
            // The window 100-120 is not returned; the scan yields 130-150 and 160-180, each with
            // three variants.
            assertArrayEquals(new int[]{130, 150, 3, 160, 180, 3}, new int[]{windows.get(0).getStart(), windows.get(0).getEnd(), windows.get(0).getVariants().size(),
                    windows.get(1).getStart(), windows.get(1).getEnd(), windows.get(1).getVariants().size()});
        } finally {
            // Stops Rserve even if the scan or an assertion throws.
            new RConnection("127.0.0.1", port).shutdown();
        }
    }
}
