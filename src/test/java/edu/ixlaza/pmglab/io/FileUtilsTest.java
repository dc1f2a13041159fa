/*
 * Checks FileUtils extension matching and replacement, and recursive deletion inside a temporary
 * folder.
 */
package edu.ixlaza.pmglab.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class FileUtilsTest {
    @Test
    void changeExtensionCutsTheLongestOldExtension() {
        String[] variantExtensions = {".vcf", ".gz", ".bgz", ".vcf.gz", ".vcf.bgz"};
        // Both .gz and .vcf.gz end the name, and the longer one is cut, leaving out/chr1.gtb.
        assertEquals(new File("out/chr1.gtb"), FileUtils.changeExtension(new File("out/chr1.vcf.gz"), ".gtb", variantExtensions));
        assertEquals(new File("chr1.gtb"), FileUtils.changeExtension(new File("chr1.gtb"), ".gtb", variantExtensions));
        // When no listed extension ends the name, the new one is appended to the whole name.
        assertEquals(new File("chr1.txt.gtb"), FileUtils.changeExtension(new File("chr1.txt"), ".gtb", variantExtensions));
        // extensions without the dot
        assertEquals(new File("genes.xls"), FileUtils.changeExtension(new File("genes.tsv"), "xls", "tsv"));
        assertTrue(FileUtils.withExtension("a.vcf.bgz", "vcf", "vcf.bgz"));
        // A listed extension must end the name, so .tbi after it means no match.
        assertFalse(FileUtils.withExtension("a.vcf.bgz.tbi", "vcf.bgz"));
    }

    @Test
    void deleteRemovesAFolderWithItsContent(@TempDir File dir) throws IOException {
        File sub = new File(dir, "tmp/part");
        sub.mkdirs();
        Files.write(new File(sub, "part_1").toPath(), new byte[]{1});

        // The folder still holds a subfolder and a file, so the deletion has to descend into it.
        FileUtils.delete(new File(dir, "tmp"));
        assertFalse(new File(dir, "tmp").exists());
        // nothing to delete is not an error
        FileUtils.delete(new File(dir, "tmp"));
    }
}
