package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.compressor.ICompressor;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.option.ICCFOptions;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.writer.IWriterStream;

import java.io.IOException;

/**
 * A codec chunk to load or save CCF {@link ICCFOptions}
 */
public class OptionCodec {
    /**
     * The {@link ICCFOptions} and {@link CCFMetaItem} is loaded using {@link CCFChunk}
     * This class is used to achieve such saving and parsing operations
     */
    private OptionCodec() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    /**
     * Get the type of chunk. Used to identify the chunk type in the file header
     *
     * @return Identifier
     */
    public static CCFChunk.Type getType() {
        return CCFChunk.Type.OPTION;
    }

    /**
     * Load a collection of options {@link ICCFOptions} from a chunk of the file.
     *
     * @return A collection of options {@link ICCFOptions} loaded from the file.
     */
    public static ICCFOptions decode(CCFChunk chunk, ISeekableReaderStream reader) throws IOException {
        // readBytes takes an int, so lengths at or near Integer.MAX_VALUE cannot be read into one
        // array and are reported as OutOfMemoryError.
        if (chunk.length >= Integer.MAX_VALUE - 2) {
            throw new OutOfMemoryError("Out Of Memory: " + chunk.length);
        }

        reader.seek(chunk.start);
        return decode(reader.readBytes((int) chunk.length));
    }

    /**
     * Parse a byte array used to load options
     *
     * @param bytes Byte array
     * @return Options {@link ICCFOptions} loaded from the byte array
     */
    public static ICCFOptions decode(Bytes bytes) throws IOException {
        return ICCFOptions.decode(bytes);
    }

    /**
     * Encode a collection of options into a byte array
     *
     * @param options A collection of options {@link ICCFOptions}
     * @return Byte array
     * @throws IOException
     */
    public static Bytes encode(ICCFOptions options) throws IOException {
        return options.encode();
    }

    /**
     * Save a collection of options {@link ICCFOptions} to a file.
     *
     * @param options A collection of options {@link ICCFOptions}
     * @param output  Output file
     * @return The consumed space (bytes) of the saved options in the file
     * @throws IOException
     */
    public static int saveTo(ICCFOptions options, IWriterStream output) throws IOException {
        // Null or empty options write nothing and report 0 bytes.
        if (options != null && options.size() > 0) {
            Bytes bytes = options.encode();

            if (bytes.length() > 0) {
                // Layout is a one-byte type ordinal, the payload length in getType().length bytes,
                // then the payload; with a 100-byte payload the return value is 1 +
                // getType().length + 100.
                output.write(getType().ordinal());
                output.writeLong(bytes.length(), getType().length);
                output.write(bytes);

                return 1 + getType().length + bytes.length();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Save an option item {@link CCFMetaItem} to a file.
     *
     * @param option An option item {@link CCFMetaItem}
     * @param output Output file
     * @return The consumed space (bytes) of the saved option item in the file
     * @throws IOException
     */
    public static int saveTo(CCFMetaItem option, IWriterStream output) throws IOException {
        if (option != null) {
            ByteStream container = new ByteStream();
            container.putBytes(option.encode(), true);
            // A single item is compressed with the default compressor, whereas the collection form
            // above writes encode() as is.
            Bytes bytes = ICompressor.compress(RuntimeProperty.DEFAULT_COMPRESSOR, container.toBytes());

            if (bytes.length() > 0) {
                output.write(getType().ordinal());
                output.writeLong(bytes.length(), getType().length);
                output.write(bytes);

                return 1 + getType().length + bytes.length();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
