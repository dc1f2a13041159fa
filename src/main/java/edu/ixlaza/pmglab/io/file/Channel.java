package edu.ixlaza.pmglab.io.file;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.container.array.StringArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The places where resource files (gene models, databases, liftover chains ...) are looked for, in
 * the order they were added: local folders, or remote folders given by an "http://", "https://"
 * or "sftp://" address. Those given on the command line come first.
 */
public class Channel {
    private static final Logger logger = LoggerFactory.getLogger(Channel.class);
    private static final List<String> channels = new ArrayList<>();

    @Option(names = "--channel", type = FieldType.stringArray)
    @OptionUsage(
            description = "Add folders or remote addresses in which resource files are looked for before the default ./resources.",
            format = "--channel <path>,<path>,..."
    )
    static StringArray commandLineChannels = null;

    /**
     * Adds a folder to search; a folder added twice keeps its first place.
     */
    public static synchronized void addChannel(String channel) {
        if (channel != null && !channels.contains(channel)) {
            channels.add(channel);
        }
    }

    /**
     * Finds a resource file.
     *
     * @param name the resource's name, for the log
     * @param path the file's path relative to a channel, e.g. "gene/refGene_hg38_kggseq_v2.txt.gz"
     * @return the file in the first channel that has it, or null when no channel has it
     */
    public static synchronized LiveFile get(String name, String path) {
        String relativePath = path.startsWith("/") ? path.substring(1) : path;

        List<String> searched = new ArrayList<>();
        if (commandLineChannels != null) {
            for (String channel : commandLineChannels) {
                searched.add(channel);
            }
        }
        searched.addAll(channels);

        for (String channel : searched) {
            if (LiveFile.getProtocol(channel) == FileType.LOCAL) {
                File file = new File(channel, relativePath);
                if (file.isFile()) {
                    try {
                        logger.debug("Resource {} found at {}", name, file);
                        return LiveFile.of(file);
                    } catch (IOException e) {
                        logger.debug("Resource {} not readable at {}: {}", name, file, e.getMessage());
                    }
                }
            } else {
                String address = channel.endsWith("/") ? channel + relativePath : channel + "/" + relativePath;
                try {
                    LiveFile file = LiveFile.of(address);
                    logger.debug("Resource {} found at {}", name, file);
                    return file;
                } catch (IOException e) {
                    logger.debug("Resource {} not found at {}: {}", name, address, e.getMessage());
                }
            }
        }

        return null;
    }
}
