/*
 * Loads small PED files into GlobalPedIndividuals and checks the results through its static
 * accessors. These include phenotype names, binary detection, each subject's phenotype and
 * covariate values, and the IOException raised for a phenotype value that cannot be parsed. The
 * registry is shared static state, so after each test the subjects and the binary phenotype flags
 * are cleared and the next test starts empty.
 */
package edu.ixlaza.pmglab.kgga.io;

import edu.ixlaza.pmglab.io.file.LiveFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class GlobalPedIndividualsTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        GlobalPedIndividuals.getIndividuals().clear();
        GlobalPedIndividuals.INSTANCE.setBinaryPhenotypes(null);
    }

    /**
     * With covariate columns but no phenotype columns given, the 6th column is the phenotype.
     */
    @Test
    void covariatesWithoutPhenotypeColumnsKeepTheSixthColumnAsPhenotype() throws Exception {
        Path ped = Files.writeString(dir.resolve("in.ped"), "FID\tIID\tPID\tMID\tSEX\tDISEASE\tAGE\n" +
                "F1\tS1\t0\t0\t1\t2\t40\nF2\tS2\t0\t0\t2\t1\t50\nF3\tS3\t0\t0\t1\t2\t60\n");
        // Column index 6, zero-based, is AGE, given as the covariate with no phenotype columns
        // named. Subject 1 is S2: its DISEASE value 1 is stored as 0 in the binary phenotype, and
        // its AGE of 50 becomes its covariate.
        GlobalPedIndividuals.load(LiveFile.of(ped.toString()), null, new int[]{6}, false, "-9");

        assertEquals(3, GlobalPedIndividuals.size());
        assertArrayEquals(new String[]{"DISEASE"}, GlobalPedIndividuals.getPhenotypeNames());
        assertTrue(GlobalPedIndividuals.isBinaryPhenotypes(0));
        assertArrayEquals(new double[]{0}, GlobalPedIndividuals.get(1, "phenotype"));
        assertArrayEquals(new double[]{50}, GlobalPedIndividuals.get(1, "covarTraits"));
    }

    @Test
    void aRowThatCannotBeParsedStopsTheLoad() throws Exception {
        Path ped = Files.writeString(dir.resolve("in.ped"), "FID\tIID\tPID\tMID\tSEX\tDISEASE\n" +
                "F1\tS1\t0\t0\t1\t2\nF2\tS2\t0\t0\t2\tsick\nF3\tS3\t0\t0\t1\t1\n");
        // S2's sixth column holds sick, which is not a number. The load must fail with a message
        // quoting that value.
        IOException thrown = assertThrows(IOException.class, () -> GlobalPedIndividuals.load(LiveFile.of(ped.toString()), null, null, false, null));
        assertTrue(thrown.getMessage().contains("sick"), thrown.getMessage());
    }
}
