/*
 * Reads and writes OPTION chunks with the same type byte, length field and payload layout as the
 * other codecs, leaving the option format to ICCFOptions. The first saveTo overload frames a whole
 * option set and writes nothing for a null, empty, or zero-byte encoding. The second frames a
 * single CCFMetaItem. That item's encoding is put into a fresh ByteStream and compressed with
 * RuntimeProperty.DEFAULT_COMPRESSOR before framing, so its payload is compressed bytes rather
 * than a plain ICCFOptions encoding.
 */
package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.compressor.ICompressor;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.writer.IWriterStream;

import java.io.IOException;

@SuppressWarnings("DuplicatedCode")
public class OptionCodec {
    private OptionCodec() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    public static CCFChunk.Type getType() {
        return CCFChunk.Type.OPTION;
    }

    @SuppressWarnings("all")
    public static ICCFOptions decode(CCFChunk chunk, ISeekableReaderStream reader) throws IOException {
        // reject chunks that cannot fit into a single byte array
        if (chunk.length >= 2147483645L) {
            throw new OutOfMemoryError("Out Of Memory: " + chunk.length);
        }
        reader.seek(chunk.start);
        // The length check above keeps this int cast from truncating.
        return decode(reader.readBytes((int) chunk.length));
    }

    public static ICCFOptions decode(Bytes bytes) throws IOException {
        return ICCFOptions.decode(bytes);
    }

    public static Bytes encode(ICCFOptions options) throws IOException {
        return options.encode();
    }

    public static int saveTo(ICCFOptions options, IWriterStream output) throws IOException {
        if (options != null && options.size() > 0) {
            Bytes bytes = options.encode();

            if (bytes.length() > 0) {
                output.write(getType().ordinal());
                output.writeLong(bytes.length(), getType().length);
                output.write(bytes);
                return 1 + getType().length + bytes.length();
            }
        }
        return 0;
    }

    public static int saveTo(CCFMetaItem option, IWriterStream output) throws IOException {
        if (option != null) {
            ByteStream container = new ByteStream();
            container.putBytes(option.encode(), true);

            // The length written below is the compressed size, so the record's extent in the file
            // follows the compressor output, not the item's raw encoding.
            Bytes bytes = ICompressor.compress(RuntimeProperty.DEFAULT_COMPRESSOR, container.toBytes());

            if (bytes.length() > 0) {
                output.write(getType().ordinal());
                output.writeLong(bytes.length(), getType().length);
                output.write(bytes);
                return 1 + getType().length + bytes.length();
            }
        }
        // Returns 0 both for a null option and for an empty compressed result, so a zero count
        // means no bytes reached the output.
        return 0;
    }
}
