package edu.ixlaza.pmglab.io.file;

import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class ChannelTest {
    @Parser(delegation = Channel.class)
    static class Program extends ICommandProgram {
    }

    static File put(File channel, String path) throws IOException {
        File file = new File(channel, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        return file;
    }

    @Test
    void fileIsFoundByNameInTheFirstChannelThatHasIt(@TempDir File first, @TempDir File second, @TempDir File third, @TempDir File given) throws IOException {
        File chain = put(second, "liftover/hg19ToHg38.over.chain.gz");
        put(third, "liftover/hg19ToHg38.over.chain.gz");

        Channel.addChannel(first.getPath());
        Channel.addChannel(second.getPath());
        Channel.addChannel(third.getPath());

        LiveFile found = Channel.get("hg19ToHg38", "liftover/hg19ToHg38.over.chain.gz");
        assertEquals(FileType.LOCAL, found.getFileType());
        assertEquals(chain.getCanonicalPath(), found.getPath());
        // a leading "/" still means "inside the channel"
        assertEquals(chain.getCanonicalPath(), Channel.get("hg19ToHg38", "/liftover/hg19ToHg38.over.chain.gz").getPath());
        assertNull(Channel.get("missing", "liftover/none.chain.gz"));

        // a channel given on the command line is searched first
        File givenChain = put(given, "liftover/hg19ToHg38.over.chain.gz");
        new Program().parse("--channel", given.getPath());
        try {
            assertEquals(givenChain.getCanonicalPath(), Channel.get("hg19ToHg38", "liftover/hg19ToHg38.over.chain.gz").getPath());
        } finally {
            Channel.commandLineChannels = null;
        }
    }

    @Test
    void anSFTPAddressIsShownWithoutItsPassword() throws IOException {
        SFTPFile.Path path = new SFTPFile.Path("sftp://reader:secret@localhost/data/genes.txt");
        assertEquals("sftp://reader@localhost:22/data/genes.txt", path.toString());
        assertEquals("sftp://reader:secret@localhost:22/data/genes.txt", path.path);
    }
}
